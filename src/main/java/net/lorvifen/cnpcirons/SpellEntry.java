/*
 * One spell a magic provider offers, as the editor's spell list shows it: the full spell id, the
 * display name and the highest level the spell can be cast at.
 */
package net.lorvifen.cnpcirons;

public record SpellEntry(String id, String name, int maxLevel) {
}
