/*
 * Turns the particleId and particleData params of a particle action into the particle options the
 * game sends. Types without options are used as they are and ignore any data. Types with options
 * read their data as plain text: dust takes "red green blue scale", dust_color_transition takes
 * "red green blue scale red green blue" (from colour, scale, to colour), the block particles take a
 * block id, item takes an item id, sculk_charge a roll and shriek a delay in ticks. Anything that
 * cannot be resolved throws IllegalArgumentException with a message fit for the editor.
 */
package net.lorvifen.cnpcirons.battleworks;

import java.util.Locale;
import java.util.Set;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SculkChargeParticleOptions;
import net.minecraft.core.particles.ShriekParticleOption;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Resolves BattleWorks particle params into particle options. */
public final class ParticleTypes {
    public static final String DEFAULT_PARTICLE = "minecraft:end_rod";
    private static final Set<String> BLOCK_TYPES = Set.of("minecraft:block", "minecraft:block_marker",
            "minecraft:falling_dust", "minecraft:dust_pillar", "minecraft:block_crumble");
    /**
     * The ids the editor's option picker has choices for; the other block types still resolve but
     * are edited through the raw data field.
     */
    private static final Set<String> SUGGESTED = Set.of("minecraft:block", "minecraft:block_marker",
            "minecraft:falling_dust", "minecraft:item", "minecraft:dust", "minecraft:dust_color_transition",
            "minecraft:sculk_charge", "minecraft:shriek");

    private ParticleTypes() {
    }

    public static ParticleOptions resolve(BattleworkDocument.Action action) {
        if (action == null) {
            throw new IllegalArgumentException("Particle action is missing.");
        }
        return resolve(action.text("particleId", DEFAULT_PARTICLE), action.text("particleData", ""));
    }

    public static boolean isValid(String particleId, String data) {
        try {
            resolve(particleId, data);
            return true;
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    /**
     * True for registered types that cannot be sent without options; unknown ids need no data.
     */
    public static boolean requiresData(String particleId) {
        ParticleType<?> type = type(particleId);
        return type != null && !(type instanceof ParticleOptions);
    }

    public static boolean hasSuggestedOptions(String particleId) {
        return SUGGESTED.contains(clean(particleId));
    }

    /**
     * Data a freshly chosen type starts with; "" for types that take none.
     */
    public static String defaultData(String particleId) {
        String id = clean(particleId);
        if (BLOCK_TYPES.contains(id) || "minecraft:item".equals(id)) {
            return "minecraft:stone";
        }
        return switch (id) {
            case "minecraft:dust" -> "1 1 1 1";
            case "minecraft:dust_color_transition" -> "1 0.2 0.1 1 0.1 0.3 1";
            case "minecraft:sculk_charge", "minecraft:shriek" -> "0";
            default -> "";
        };
    }

    @SuppressWarnings("unchecked")
    private static ParticleOptions resolve(String particleId, String data) {
        String id = clean(particleId);
        ParticleType<?> type = type(id);
        if (type == null) {
            throw new IllegalArgumentException("Unknown particle type: " + particleId);
        }
        if (type instanceof ParticleOptions simple) {
            return simple;
        }
        String value = data == null ? "" : data.trim();
        if (BLOCK_TYPES.contains(id)) {
            Block block = BuiltInRegistries.BLOCK.getOptional(identifier(value, "block")).orElse(null);
            if (block == null) {
                throw new IllegalArgumentException("Unknown block for " + id + ": " + value);
            }
            BlockState state = block.defaultBlockState();
            if (state.isAir()) {
                throw new IllegalArgumentException("Air cannot be used for " + id + ".");
            }
            return new BlockParticleOption((ParticleType<BlockParticleOption>) type, state);
        }
        switch (id) {
            case "minecraft:item" -> {
                Item item = BuiltInRegistries.ITEM.getOptional(identifier(value, "item")).orElse(null);
                ItemStack stack = item == null ? ItemStack.EMPTY : new ItemStack(item);
                if (stack.isEmpty()) {
                    throw new IllegalArgumentException("Unknown or empty item for " + id + ": " + value);
                }
                return new ItemParticleOption((ParticleType<ItemParticleOption>) type, stack);
            }
            case "minecraft:dust" -> {
                double[] values = numbers(value, 4, id, "red green blue scale");
                return new DustParticleOptions(color(values, 0, id), scale(values[3], id));
            }
            case "minecraft:dust_color_transition" -> {
                double[] values = numbers(value, 7, id, "red green blue scale red green blue");
                return new DustColorTransitionOptions(color(values, 0, id), color(values, 4, id),
                        scale(values[3], id));
            }
            case "minecraft:sculk_charge" -> {
                return new SculkChargeParticleOptions((float) numbers(value, 1, id, "roll")[0]);
            }
            case "minecraft:shriek" -> {
                double delay = numbers(value, 1, id, "delay")[0];
                if (delay < 0 || delay > Integer.MAX_VALUE || delay != Math.rint(delay)) {
                    throw new IllegalArgumentException("The shriek delay must be a whole number of ticks, 0 or more.");
                }
                return new ShriekParticleOption((int) delay);
            }
            default -> throw new IllegalArgumentException("Particle type " + id + " needs options BattleWorks cannot set.");
        }
    }

    private static ParticleType<?> type(String particleId) {
        String value = clean(particleId);
        Identifier id = value.isEmpty() ? null : Identifier.tryParse(value);
        return id == null ? null : BuiltInRegistries.PARTICLE_TYPE.getOptional(id).orElse(null);
    }

    private static Identifier identifier(String value, String kind) {
        Identifier id = value.isBlank() ? null : Identifier.tryParse(value.toLowerCase(Locale.ROOT));
        if (id == null) {
            throw new IllegalArgumentException("Particle data needs a " + kind + " ID, e.g. minecraft:stone.");
        }
        return id;
    }

    private static double[] numbers(String value, int count, String id, String layout) {
        String[] parts = value.isBlank() ? new String[0] : value.split("[\\s,]+");
        if (parts.length != count) {
            throw new IllegalArgumentException("Particle data for " + id + " needs " + count + " numbers: " + layout + ".");
        }
        double[] result = new double[count];
        for (int index = 0; index < count; index++) {
            try {
                result[index] = Double.parseDouble(parts[index]);
            } catch (NumberFormatException invalid) {
                throw new IllegalArgumentException("Particle data for " + id + " is not a number: " + parts[index]);
            }
            if (!Double.isFinite(result[index])) {
                throw new IllegalArgumentException("Particle data for " + id + " is not a finite number: " + parts[index]);
            }
        }
        return result;
    }

    /**
     * Packs three 0..1 components starting at offset into a 0xRRGGBB colour.
     */
    private static int color(double[] values, int offset, String id) {
        int result = 0;
        for (int index = offset; index < offset + 3; index++) {
            if (values[index] < 0 || values[index] > 1) {
                throw new IllegalArgumentException("Colour values for " + id + " must be from 0 to 1.");
            }
            result = result << 8 | (int) Math.round(values[index] * 255.0);
        }
        return result;
    }

    private static float scale(double value, String id) {
        if (value < 0.01 || value > 4.0) {
            throw new IllegalArgumentException("The " + id + " scale must be from 0.01 to 4.");
        }
        return (float) value;
    }

    /**
     * A bare path gets the minecraft namespace, as the game's ids do, so "dust" and
     * "minecraft:dust" name the same type.
     */
    private static String clean(String particleId) {
        String value = particleId == null ? "" : particleId.trim().toLowerCase(Locale.ROOT);
        Identifier id = value.isEmpty() ? null : Identifier.tryParse(value);
        return id == null ? value : id.toString();
    }
}
