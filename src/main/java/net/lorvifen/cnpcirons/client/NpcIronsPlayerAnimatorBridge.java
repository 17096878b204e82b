/*
 * Connects spell cast signals for CustomNPCs entities to the optional player-animator controller.
 * Finish phases 1 and 2 ask the controller to end after its current animation. Phase 0 looks up
 * the spell's start animation through NpcIronsAnimationResolver and starts it. Pose application
 * and debug text pass straight through to NpcOptionalPlayerAnimator.
 */
package net.lorvifen.cnpcirons.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.fabricmc.loader.api.FabricLoader;

final class NpcIronsPlayerAnimatorBridge {
    private NpcIronsPlayerAnimatorBridge() {}

    static void signal(LivingEntity entity, String spellId, int phase, int durationTicks) {
        if (!isCustomNpc(entity)) {
            return;
        }
        // Finish phases are handled before the availability check;
        // NpcOptionalPlayerAnimator.finishAfterCurrent does nothing when no controller is loaded.
        if (phase == 2 || phase == 1) {
            finishAfterCurrent(entity, spellId, phase, durationTicks);
            return;
        }
        if (!NpcOptionalPlayerAnimator.available()) {
            return;
        }

        ResolvedAnimation animation = resolveAnimation(spellId, phase);
        if (animation == null || animation.pass) {
            return;
        }

        // Arguments map positionally onto NpcOptionalPlayerAnimator.signal's priority, weight and
        // durationTicks as durationTicks, 1F, then 4. The last value is always 4 because only
        // phase 0 reaches this point with a resolved animation.
        NpcOptionalPlayerAnimator.signal(entity,
                animation.animationId.toString(),
                durationTicks,
                1F,
                phase == 0 ? 4 : 2);
    }

    static void finishAfterCurrent(LivingEntity entity, String spellId, int phase, int durationTicks) {
        NpcOptionalPlayerAnimator.finishAfterCurrent(entity);
    }

    static boolean apply(LivingEntity entity,
                         ModelPart head,
                         ModelPart body,
                         ModelPart rightArm,
                         ModelPart leftArm,
                         ModelPart rightLeg,
                         ModelPart leftLeg,
                         float partialTick) {
        return NpcOptionalPlayerAnimator.apply(entity, head, body, rightArm, leftArm, rightLeg, leftLeg, partialTick);
    }

    static String activeAnimationDebug(LivingEntity entity) {
        return NpcOptionalPlayerAnimator.activeAnimationDebug(entity);
    }

    private static ResolvedAnimation resolveAnimation(String spellId, int phase) {
        if (phase != 0 || spellId == null || spellId.isBlank()) {
            return null;
        }
        try {
            if (!FabricLoader.getInstance().isModLoaded("irons_spellbooks")) {
                return null;
            }
            // The resolver is reached by name through reflection, and only after the mod check, so
            // its references to Iron's Spellbooks types are linked only when that mod is present.
            // Linkage failures fall into the catch below and yield null.
            Class<?> resolverClass = Class.forName("net.lorvifen.cnpcirons.client.NpcIronsAnimationResolver");
            Identifier animationId = (Identifier) resolverClass
                    .getMethod("startAnimation", String.class)
                    .invoke(null, spellId);
            return animationId == null ? null : ResolvedAnimation.of(animationId);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    private static boolean isCustomNpc(LivingEntity entity) {
        // Matches by package-name prefix, so no CustomNPCs class is referenced directly.
        // Subclasses declared outside that package do not match.
        return entity != null && entity.getClass().getName().startsWith("noppes.npcs.entity.");
    }

    private record ResolvedAnimation(Identifier animationId, boolean pass) {

        static ResolvedAnimation of(Identifier animationId) {
            return new ResolvedAnimation(animationId, false);
        }

        static ResolvedAnimation passing() {
            return new ResolvedAnimation(null, true);
        }

    }

}
