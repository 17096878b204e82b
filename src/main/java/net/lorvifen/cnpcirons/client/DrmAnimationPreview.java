/*
 * Starts and stops a preview animation on an NPC. Without the DRM integration, play falls back to
 * a standalone humanoid animation keyed uniquely by System.nanoTime; with it, play signals
 * NpcModelClientState and routes names starting with "bettercombat:" to the better_combat API.
 */
package net.lorvifen.cnpcirons.client;

import net.lorvifen.cnpcirons.client.animation.StandaloneHumanoidAnimations;
import net.lorvifen.cnpcirons.foundation.DrmAccess;
import net.lorvifen.cnpcirons.foundation.client.npcmodel.NpcModelClientState;
import net.minecraft.world.entity.LivingEntity;

public final class DrmAnimationPreview {
    private DrmAnimationPreview(){}
    public static boolean play(LivingEntity npc,String animation,int durationTicks,float speed,int ignoredFade){
        if(npc==null||animation==null||animation.isBlank())return false;
        if(!DrmAccess.available())return StandaloneHumanoidAnimations.play(
            npc,"player_animator",animation,speed,durationTicks,false,
            "preview:"+System.nanoTime());
        String api=animation.startsWith("bettercombat:")?"better_combat":"player_animator";
        // The duration is clamped to 1 through 600 ticks, so 0 becomes 1 and 900 becomes 600.
        NpcModelClientState.signalAnimation(
            npc.getId(),api,animation,"once",speed,Math.max(1,Math.min(600,durationTicks)));
        return true;
    }
    public static void stop(LivingEntity npc){
        // Both animation paths are cleared no matter which one play used.
        if(npc!=null)StandaloneHumanoidAnimations.stop(npc);
        if(npc!=null)NpcModelClientState.clearAnimation(npc.getId());
    }
}
