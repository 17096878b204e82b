/*
 * Client hooks that the renderer mixins call while a Custom NPCs entity is drawn.
 * shouldBypassRenderVisibility reports true only for an entity whose class is in the
 * noppes.npcs.entity package and that NpcSpellClientAnimation reports as actively casting. The
 * texture hooks return either null or the texture they were given. clientState builds a diagnostic
 * snapshot through reflective lookups, and logStageThrottled rate-limits messages per entity and
 * stage through the shared STAGE_LOG_MS map.
 */
package net.lorvifen.cnpcirons.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

import net.lorvifen.cnpcirons.CnpcIronsSpellBridgeMod;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

public final class NpcSpellRenderGuard {
    private static final long STAGE_LOG_INTERVAL_MS = 500L;
    /**
     * Last log time for each "entityId|stage" key; the map is not synchronized, so it is correct
     * only when used from one thread.
     */
    private static final HashMap<String, Long> STAGE_LOG_MS = new HashMap<>();

    private NpcSpellRenderGuard() {
    }

    public static void beginRender(LivingEntity entity) {
    }

    public static void endRender(LivingEntity entity) {
    }

    public static Identifier preemptTextureLookup(LivingEntity entity) {
        return null;
    }

    public static Identifier guardTexture(LivingEntity entity, Identifier texture) {
        return texture;
    }

    public static Identifier guardRenderTypeTexture(LivingEntity entity, Identifier texture) {
        return null;
    }

    public static boolean shouldBypassRenderVisibility(LivingEntity entity) {
        return isGuarded(entity);
    }

    public static void logRenderStage(LivingEntity entity, String stage, String detail) {
    }

    /**
     * Uses a class-name prefix test instead of instanceof, so no Custom NPCs class has to be
     * loaded. A null entity is never guarded.
     */
    private static boolean isGuarded(LivingEntity entity) {
        return entity != null
                && entity.getClass().getName().startsWith("noppes.npcs.entity.")
                && NpcSpellClientAnimation.hasActiveCast(entity);
    }

    /**
     * Each lookup yields null when the member is absent or fails, and a null display makes all
     * four display values null. Only a null entity stops the string from being built.
     */
    private static String clientState(LivingEntity entity) {
        Object display = readMember(entity, "display");
        Object textureLocation = readMember(entity, "textureLocation");
        Object skinType = readMember(display, "skinType");
        Object skinTexture = callNoArg(display, "getSkinTexture");
        Object skinUrl = callNoArg(display, "getSkinUrl");
        Object visible = callNoArg(display, "getVisible");
        return "entity=" + entity.getClass().getSimpleName()
                + "#" + entity.getId()
                + " invisible=" + entity.isInvisible()
                + " autoSpin=" + entity.isAutoSpinAttack()
                + " alive=" + entity.isAlive()
                + " textureLocation=" + stringValue(textureLocation)
                + " skinType=" + stringValue(skinType)
                + " skinTexture=" + stringValue(skinTexture)
                + " skinUrl=" + stringValue(skinUrl)
                + " visible=" + stringValue(visible);
    }

    /**
     * Example: entity 42 with stage "before-buffer" logged at t=1000 stores key
     * "42|before-buffer". A call at t=1300 is dropped (300 < 500 ms), while one at t=1500 is
     * logged and moves the mark to 1500. The mark moves only when a line is actually written.
     */
    private static void logStageThrottled(LivingEntity entity, String stage, String message) {
        if (entity == null || stage == null) {
            return;
        }
        long now = System.currentTimeMillis();
        String key = entity.getId() + "|" + stage;
        Long last = STAGE_LOG_MS.get(key);
        if (last != null && now - last < STAGE_LOG_INTERVAL_MS) {
            return;
        }
        STAGE_LOG_MS.put(key, now);
        CnpcIronsSpellBridgeMod.log(message);
    }

    private static String stringValue(Object value) {
        return value == null ? "null" : String.valueOf(value);
    }

    /**
     * Searches declared no-arg methods from the runtime class up through its superclasses (not its
     * interfaces), so private inherited methods are found. Returns null on missing input, when no
     * class declares the method, or when access or the call itself throws.
     */
    private static Object callNoArg(Object target, String methodName) {
        if (target == null || methodName == null || methodName.isBlank()) {
            return null;
        }
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Method method = type.getDeclaredMethod(methodName);
                method.setAccessible(true);
                return method.invoke(target);
            } catch (NoSuchMethodException ignored) {
                type = type.getSuperclass();
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Field version of callNoArg. The nearest declaring class wins, so a subclass field shadows a
     * superclass field of the same name.
     */
    private static Object readMember(Object target, String fieldName) {
        if (target == null || fieldName == null || fieldName.isBlank()) {
            return null;
        }
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }
}
