/*
 * Saves a TaczGunGrip as a compound under one key in an item stack's custom data, and reads it
 * back. read returns null when the tag is absent, is not a compound or holds a grip that fails
 * valid; tagged only checks that the key exists, so a tagged stack can still read as null.
 */
package net.lorvifen.cnpcirons.battleworks;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Stores a gun grip in an item stack's custom data; no tag reads as null. */
public final class TaczGunGripStack {
    private static final String KEY = "lorvifen_battleworks:gun_grip";

    private TaczGunGripStack() {}

    public static void write(ItemStack gun, TaczGunGrip grip) {
        CompoundTag tag = new CompoundTag();
        tag.putString("bone", grip.bone());
        tag.putDouble("x", grip.x());
        tag.putDouble("y", grip.y());
        tag.putDouble("z", grip.z());
        tag.putDouble("pitch", grip.pitch());
        tag.putDouble("yaw", grip.yaw());
        tag.putDouble("roll", grip.roll());
        // Updates the stack's custom data through a callback that puts the grip compound under
        // KEY, replacing any grip stored before.
        CustomData.update(DataComponents.CUSTOM_DATA, gun, data -> data.put(KEY, tag));
    }

    public static boolean tagged(ItemStack gun) {
        CustomData data = gun.get(DataComponents.CUSTOM_DATA);
        return data != null && data.contains(KEY);
    }

    public static TaczGunGrip read(ItemStack gun) {
        CustomData data = gun.get(DataComponents.CUSTOM_DATA);
        if (data == null || !data.contains(KEY)) return null;
        CompoundTag root = data.copyTag();
        // Only a compound tag under KEY is read.
        if (root.getCompound(KEY).isEmpty()) return null;
        CompoundTag tag = root.getCompoundOrEmpty(KEY);
        TaczGunGrip grip = new TaczGunGrip(
                tag.getStringOr("bone", ""),
                tag.getDoubleOr("x", 0.0D), tag.getDoubleOr("y", 0.0D),
                tag.getDoubleOr("z", 0.0D), tag.getDoubleOr("pitch", 0.0D),
                tag.getDoubleOr("yaw", 0.0D), tag.getDoubleOr("roll", 0.0D));
        // Out-of-range values from a hand-edited or foreign tag make the read return null instead
        // of a grip outside the limits.
        return grip.valid() ? grip : null;
    }
}
