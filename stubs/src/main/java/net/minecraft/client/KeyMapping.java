/*
 * Stand-in for Minecraft's KeyMapping: a named control bound to a native key. Every registered
 * mapping bound to a key counts a click when that key is pressed while no screen is open.
 */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final String name;
    private final InputConstants.Type type;
    private final int key;
    private int clickCount;

    /** The category only sorts the controls screen, which the stand-in does not have. */
    public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
        this.name = name;
        this.type = type;
        this.key = key;
    }

    public String getName() { return name; }

    /** Takes one counted press, if there is one. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** Adds the mapping to those that react to keys; Fabric's KeyMappingHelper does this. */
    public static void register(KeyMapping mapping) {
        synchronized (ALL) {
            if (!ALL.contains(mapping)) ALL.add(mapping);
        }
    }

    /** A press of the native key: every mapping bound to it counts a click; those mappings are returned. */
    public static List<KeyMapping> click(int key) {
        List<KeyMapping> clicked = new ArrayList<>();
        synchronized (ALL) {
            for (KeyMapping mapping : ALL) {
                if (mapping.key == key && mapping.type == InputConstants.Type.KEYBOARD) {
                    mapping.clickCount++;
                    clicked.add(mapping);
                }
            }
        }
        return clicked;
    }

    public record Category(Identifier id) {
        private static final List<Category> CATEGORIES = new ArrayList<>();

        public static Category register(Identifier id) {
            Category category = new Category(id);
            synchronized (CATEGORIES) {
                if (CATEGORIES.contains(category)) throw new IllegalArgumentException("Category '" + id + "' is already registered.");
                CATEGORIES.add(category);
            }
            return category;
        }
    }
}
