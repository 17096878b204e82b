package net.lorvifen.cnpcirons;

import net.lorvifen.cnpcirons.fabric.FabricEvents.Event;
import net.minecraft.world.entity.LivingEntity;

/**
 * Stable handoff point for custom server-side follow-ups that should reuse
 * the NPC-death timing. Compat mods define and consume these event IDs.
 */
public final class MobAfterActionEvent extends Event {
    private final String eventId;
    private final LivingEntity npc;
    private final LivingEntity killer;
    private final MobProfileDocument profile;

    public MobAfterActionEvent(String eventId, LivingEntity npc, LivingEntity killer,
            MobProfileDocument profile) {
        this.eventId = eventId == null ? "" : eventId;
        this.npc = npc;
        this.killer = killer;
        this.profile = profile;
    }

    public String eventId() {
        return eventId;
    }

    public LivingEntity npc() {
        return npc;
    }

    public LivingEntity killer() {
        return killer;
    }

    public MobProfileDocument profile() {
        return profile;
    }
}
