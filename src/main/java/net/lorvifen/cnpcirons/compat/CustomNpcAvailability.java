/*
 * Reports whether the EntityCustomNpc class file can be found through this class's loader, without
 * loading the class.
 */
package net.lorvifen.cnpcirons.compat;

public final class CustomNpcAvailability {
    private CustomNpcAvailability() {}

    public static boolean available() {
        return CustomNpcAvailability.class.getClassLoader()
            .getResource("noppes/npcs/entity/EntityCustomNpc.class") != null;
    }
}
