/*
 * Saves a TaczGunGrip as a compound under one key in an item stack's custom data, and reads it
 * back. read returns null when the tag is absent, is not a compound or holds a grip that fails
 * valid; tagged only checks that the key exists, so a tagged stack can still read as null.
 */
package net.lorvifen.cnpcirons.battleworks;

import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

/** Stores a gun grip in an item stack's custom data; no tag reads as null. */
public final class TaczGunGripStack {
    private static final String KEY = "lorvifen_battleworks:gun_grip";

    private TaczGunGripStack() {}

    public static void write(class_1799 gun, TaczGunGrip grip) {
        class_2487 tag = new class_2487();
        tag.method_10582("bone", grip.bone());
        tag.method_10549("x", grip.x());
        tag.method_10549("y", grip.y());
        tag.method_10549("z", grip.z());
        tag.method_10549("pitch", grip.pitch());
        tag.method_10549("yaw", grip.yaw());
        tag.method_10549("roll", grip.roll());
        // Updates the stack's custom data through a callback that puts the grip compound under
        // KEY, replacing any grip stored before.
        class_9279.method_57452(class_9334.field_49628, gun, data -> data.method_10566(KEY, tag));
    }

    public static boolean tagged(class_1799 gun) {
        class_9279 data = gun.method_57824(class_9334.field_49628);
        return data != null && data.method_57450(KEY);
    }

    public static TaczGunGrip read(class_1799 gun) {
        class_9279 data = gun.method_57824(class_9334.field_49628);
        if (data == null || !data.method_57450(KEY)) return null;
        class_2487 root = data.method_57461();
        // 10 is the compound tag type.
        if (!root.method_10573(KEY, 10)) return null;
        class_2487 tag = root.method_10562(KEY);
        TaczGunGrip grip = new TaczGunGrip(
                tag.method_10558("bone"),
                tag.method_10574("x"), tag.method_10574("y"),
                tag.method_10574("z"), tag.method_10574("pitch"),
                tag.method_10574("yaw"), tag.method_10574("roll"));
        // Out-of-range values from a hand-edited or foreign tag make the read return null instead
        // of a grip outside the limits.
        return grip.valid() ? grip : null;
    }
}
