/*
 * Picks the guns a preview should hold from an NPC's BattleWorks document and puts them into its
 * hands. describeTemplate and describe reduce the document to a JSON array of gun definitions, and
 * equip turns that array back into stacks for the main and off hand.
 */
package net.lorvifen.cnpcirons.battleworks;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.Map;

import net.lorvifen.cnpcirons.NpcCombatData;
import net.lorvifen.cnpcirons.foundation.LorvifenPersistentData;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_2487;

/** Native TaCZ gun preview and hand configuration. */
public final class TaczPreviewLoadout {
    private static final Gson GSON = new Gson();
    private TaczPreviewLoadout() { }

    /**
     * Returns an empty array when the stored enabled flag is set to anything other than true; a
     * blank flag counts as enabled. A store reference wins over the legacy inline document, and
     * load or parse errors also give an empty array.
     */
    static JsonArray describeTemplate(class_1309 source) {
        class_2487 data = LorvifenPersistentData.get(source);
        String enabled = data.method_10558("drm.battleworks.enabled");
        if (!enabled.isBlank() && !Boolean.parseBoolean(enabled)) return new JsonArray();
        String reference = BattleworkStore.reference(source);
        try {
            if (!reference.isBlank()) {
                return describe(NpcCombatData.files().load(reference).battlework);
            }
            String legacy = data.method_10558("drm.battleworks.document");
            if (!legacy.isBlank()) {
                return describe(BattleworkDocument.fromJson(legacy));
            }
        } catch (IOException | RuntimeException ignored) {
            return new JsonArray();
        }
        return new JsonArray();
    }

    /**
     * Uses only the first enabled pattern whose first gun slot holds a valid definition. That gun
     * becomes element 0, and with opposite grips the other valid gun follows it. Patterns with an
     * invalid main gun are skipped.
     */
    public static JsonArray describe(BattleworkDocument document) {
        JsonArray result = new JsonArray();
        if (!document.enabled) return result;
        for (BattleworkDocument.Pattern pattern : document.patterns) {
            if (!pattern.enabled || !pattern.hasGuns()) continue;
            int firstSlot = pattern.firstGunSlot();
            TaczPatternGun main = pattern.guns().get(firstSlot);
            if (!valid(main)) continue;
            result.add(GSON.toJsonTree(main));
            if (TaczPatternCombat.hasOppositeGrips(pattern)) {
                for (Map.Entry<Integer, TaczPatternGun> entry : pattern.guns().entrySet()) {
                    if (entry.getKey() != firstSlot && valid(entry.getValue())) {
                        result.add(GSON.toJsonTree(entry.getValue()));
                    }
                }
            }
            break;
        }
        return result;
    }

    /**
     * Element 0 goes to the main hand, and element 1 goes to the off hand only when showOffHand is
     * set. An empty stack leaves its slot untouched.
     */
    public static void equip(
            class_1309 entity,
            JsonArray guns,
            boolean geckoLibGrip,
            boolean showOffHand) {
        TaczPatternApi api = TaczPatternApi.get();
        if (api == null || guns == null || guns.isEmpty()) return;
        class_1799 main = stack(api, entity, guns, 0, geckoLibGrip);
        if (!main.method_7960()) entity.method_5673(class_1304.field_6173, main);
        if (showOffHand && guns.size() > 1) {
            class_1799 off = stack(api, entity, guns, 1, geckoLibGrip);
            if (!off.method_7960()) entity.method_5673(class_1304.field_6171, off);
        }
    }

    /**
     * A malformed or invalid entry yields the empty stack. The grip is written only for GeckoLib
     * display.
     */
    private static class_1799 stack(
            TaczPatternApi api,
            class_1309 entity,
            JsonArray guns,
            int index,
            boolean geckoLibGrip) {
        try {
            TaczPatternGun gun = GSON.fromJson(guns.get(index), TaczPatternGun.class);
            if (!valid(gun)) return class_1799.field_8037;
            class_1799 stack = api.createStack(gun, entity.method_37908().method_30349());
            if (geckoLibGrip && !stack.method_7960()) {
                TaczGunGripStack.write(stack, gun.effectiveGrip());
            }
            return stack;
        } catch (JsonParseException malformed) {
            return class_1799.field_8037;
        }
    }

    /**
     * Also requires the effective grip to be valid.
     */
    private static boolean valid(TaczPatternGun gun) {
        return gun != null && gun.valid() && gun.effectiveGrip().valid();
    }
}
