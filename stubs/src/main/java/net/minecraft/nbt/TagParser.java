/* Stand-in for Minecraft's TagParser: reads NBT written as text (SNBT). */
package net.minecraft.nbt;

public final class TagParser {
    private final String text;
    private int pos;

    private TagParser(String text) {
        this.text = text;
    }

    public static CompoundTag parseCompoundFully(String text) {
        TagParser parser = new TagParser(text);
        Tag tag = parser.value();
        parser.skip();
        if (parser.pos != text.length()) throw parser.error("Trailing data");
        if (!(tag instanceof CompoundTag compound)) throw parser.error("Expected a compound");
        return compound;
    }

    /**
     * Parse failures come out as IllegalArgumentException carrying the position, where the game's
     * TagParser throws CommandSyntaxException.
     */
    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException(message + " at: " + pos);
    }

    private void skip() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    private boolean peek(char c) {
        skip();
        return pos < text.length() && text.charAt(pos) == c;
    }

    private void expect(char c) {
        if (!peek(c)) throw error("Expected '" + c + "'");
        pos++;
    }

    private Tag value() {
        skip();
        if (peek('{')) return compound();
        if (peek('[')) return list();
        if (peek('"') || peek('\'')) return StringTag.valueOf(quoted());
        return scalar(unquoted());
    }

    private CompoundTag compound() {
        expect('{');
        CompoundTag tag = new CompoundTag();
        if (peek('}')) {
            pos++;
            return tag;
        }
        do {
            skip();
            String key = peek('"') || peek('\'') ? quoted() : unquoted();
            expect(':');
            tag.put(key, value());
        } while (consume(','));
        expect('}');
        return tag;
    }

    /**
     * Reads only plain lists: a typed array such as [I;1,2] stops at the semicolon and fails at
     * expect(']'), while the game reads it as an array tag.
     */
    private ListTag list() {
        expect('[');
        ListTag list = new ListTag();
        if (peek(']')) {
            pos++;
            return list;
        }
        do {
            list.add(value());
        } while (consume(','));
        expect(']');
        return list;
    }

    private boolean consume(char c) {
        if (peek(c)) {
            pos++;
            return true;
        }
        return false;
    }

    private String quoted() {
        char quote = text.charAt(pos++);
        StringBuilder out = new StringBuilder();
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (c == '\\' && pos < text.length()) out.append(text.charAt(pos++));
            else if (c == quote) return out.toString();
            else out.append(c);
        }
        throw error("Unterminated string");
    }

    private String unquoted() {
        int start = pos;
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "._+-".indexOf(text.charAt(pos)) >= 0)) pos++;
        if (start == pos) throw error("Expected a value");
        return text.substring(start, pos);
    }

    private static Tag scalar(String token) {
        try {
            char last = Character.toLowerCase(token.charAt(token.length() - 1));
            String body = token.substring(0, token.length() - 1);
            switch (last) {
                case 'b': return NumericTag.ofByte(Byte.parseByte(body));
                case 's': return NumericTag.ofShort(Short.parseShort(body));
                case 'l': return NumericTag.ofLong(Long.parseLong(body));
                case 'f': return NumericTag.ofFloat(Float.parseFloat(body));
                case 'd': return NumericTag.ofDouble(Double.parseDouble(body));
                default:
                    if (token.equals("true")) return NumericTag.ofByte((byte) 1);
                    if (token.equals("false")) return NumericTag.ofByte((byte) 0);
                    if (token.contains(".")) return NumericTag.ofDouble(Double.parseDouble(token));
                    return NumericTag.ofInt(Integer.parseInt(token));
            }
        } catch (NumberFormatException e) {
            return StringTag.valueOf(token);
        }
    }
}
