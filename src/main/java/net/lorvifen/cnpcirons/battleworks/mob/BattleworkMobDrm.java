/*
 * Exposes BattleworkMob entities to the editor API under the lorvifen_battleworks:mob provider id.
 * register builds a factory that wraps each mob in a DrmAccess proxy for NpcActorAccess, answering
 * each method by its name, and passes it to NpcActorRegistry. registerBasicEditor passes the
 * client-side opener under the same id.
 */
package net.lorvifen.cnpcirons.battleworks.mob;

import com.google.gson.JsonObject;

import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntConsumer;

import net.lorvifen.cnpcirons.foundation.DrmAccess;

public final class BattleworkMobDrm {
    public static final String PROVIDER = "lorvifen_battleworks:mob";
    private static final String ACCESS = "net.lorvifen.gameeditor.api.npc.NpcActorAccess";

    private BattleworkMobDrm() {
    }

    public static void register() {
        Object aiControl = enumValue(
                ACCESS + "$Capability", "AI_CONTROL");
        Object neutral = enumValue(
                ACCESS + "$Relation", "NEUTRAL");
        // When either enum constant cannot be found, nothing is registered.
        if (aiControl == null || neutral == null) {
            return;
        }
        Function<BattleworkMob, Object> factory = mob -> DrmAccess.proxy(
            ACCESS, (method, args) ->
            switch (method) {
                case "editorId" -> "battleworks_mob_preset";
                // Editing through the generic actor API is refused; together with the locked
                // basicData, this keeps changes in the BattleWorks editor.
                case "applyBasic", "prepareSettings", "setHome" ->
                        throw new UnsupportedOperationException(
                                "BattleWorks native editor required");
                case "capabilities" -> Set.of(aiControl);
                case "revision" -> (long) mob.settingsRevision();
                case "settings" -> mob.settings().json();
                case "basicData" -> basicData(mob);
                case "relationTo" -> neutral;
                case "inventory", "home", "modelSettings" -> Optional.empty();
                case "ownsInteractionTool", "overridesBinding" -> false;
                case "runtimePermitted" -> true;
                case "animationBehavior" -> "";
                case "animationWalkingSpeed" -> 5;
                case "animationEventToken" -> 0L;
                // The two notification methods and any unlisted name answer null.
                case "interactionStarted", "modelSettingsChanged" -> null;
                default -> null;
            });
        DrmAccess.call(
                "net.lorvifen.gameeditor.api.npc.NpcActorRegistry", "register",
                PROVIDER, BattleworkMob.class, factory);
    }

    public static void registerBasicEditor(IntConsumer opener) {
        DrmAccess.call(
                "net.lorvifen.gameeditor.api.client.NpcActorClientRegistry",
                "registerBasicEditor", PROVIDER, opener);
    }

    private static JsonObject basicData(BattleworkMob mob) {
        var data = new JsonObject();
        data.addProperty("entityId", mob.getId());
        data.addProperty("providerId", PROVIDER);
        data.addProperty("editorId", BattleworkMobPreset.EDITOR);
        data.addProperty("editorLocked", true);
        data.addProperty("editorLockMessage", "Use the BattleWorks mob editor.");
        return data;
    }

    /**
     * Scans the constants by name instead of using Enum.valueOf, so a missing constant yields null
     * rather than an exception. A missing or non-enum type also yields null.
     */
    private static Object enumValue(String type, String name) {
        Class<?> enumType = DrmAccess.type(type);
        if (enumType == null || !enumType.isEnum()) {
            return null;
        }
        for (Object value : enumType.getEnumConstants()) {
            if (((Enum<?>) value).name().equals(name)) {
                return value;
            }
        }
        return null;
    }
}
