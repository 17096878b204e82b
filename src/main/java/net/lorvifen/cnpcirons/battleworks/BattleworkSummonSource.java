/*
 * Reads the summon source and template reference from a summon action's text fields and checks
 * template references. A source defaults to the template source only when a template reference is
 * present.
 */
package net.lorvifen.cnpcirons.battleworks;

/** Reads the summon source and template reference of a summon action. */
public final class BattleworkSummonSource
{
    public static final String TEMPLATE = "npc_template";

    private BattleworkSummonSource()
    {
    }

    public static String source(BattleworkDocument.Action action)
    {
        // No summonSource with template "a:b/c" yields "npc_template"; with neither set, the
        // result is "".
        return action.text("summonSource", reference(action).isBlank() ? "" : TEMPLATE).trim();
    }

    public static String reference(BattleworkDocument.Action action)
    {
        return action.text("template", "").trim();
    }

    public static boolean template(BattleworkDocument.Action action)
    {
        return TEMPLATE.equals(source(action));
    }

    public static boolean validReference(String value)
    {
        // Accepts a lowercase namespace, a colon, a lowercase folder and a slash-separated path,
        // e.g. "mod:npcs/boss", up to 256 characters, with no "..".
        return value != null && value.length() <= 256 && !value.contains("..")
                && value.matches("[a-z0-9_.-]+:[a-z0-9_.-]+/[a-zA-Z0-9_./-]+");
    }
}
