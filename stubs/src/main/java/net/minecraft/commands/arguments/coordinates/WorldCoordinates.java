/* Stand-in for Minecraft's WorldCoordinates: x y z, each absolute or relative to the source (~). */
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

/**
 * Only the position is read: unlike Minecraft's WorldCoordinates, this record has no rotation.
 */
public record WorldCoordinates(Part x, Part y, Part z) implements Coordinates {
    private static final SimpleCommandExceptionType INCOMPLETE = new SimpleCommandExceptionType(new LiteralMessage("Incomplete (expected 3 coordinates)"));

    @Override
    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 origin = source.getPosition();
        return new Vec3(x.get(origin.x), y.get(origin.y), z.get(origin.z));
    }

    /** Reads three coordinates; whole absolute x and z get +0.5 when centring is asked for. */
    public static WorldCoordinates parse(StringReader reader, boolean centerCorrect) throws CommandSyntaxException {
        int start = reader.getCursor();
        Part x = Part.parse(reader, centerCorrect);
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw INCOMPLETE.createWithContext(reader);
        }
        reader.skip();
        Part y = Part.parse(reader, false);
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw INCOMPLETE.createWithContext(reader);
        }
        reader.skip();
        Part z = Part.parse(reader, centerCorrect);
        return new WorldCoordinates(x, y, z);
    }

    /** One coordinate: a number, or an offset from the source's own coordinate when relative. */
    public record Part(boolean relative, double value) {
        public double get(double origin) {
            return relative ? origin + value : value;
        }

        static Part parse(StringReader reader, boolean centerCorrect) throws CommandSyntaxException {
            // A leading ^ is not recognised here, so it fails as a malformed number, where
            // Minecraft reports that world and local coordinates cannot be mixed.
            boolean relative = reader.canRead() && reader.peek() == '~';
            if (relative) reader.skip();
            if (relative && (!reader.canRead() || reader.peek() == ' ')) return new Part(true, 0.0);
            int start = reader.getCursor();
            double value = reader.readDouble();
            String typed = reader.getString().substring(start, reader.getCursor());
            if (!relative && centerCorrect && !typed.contains(".")) value += 0.5;
            return new Part(relative, value);
        }
    }
}
