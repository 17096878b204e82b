/* Stand-in for Minecraft's DamageSource: the kind of damage with its direct and causing entities. */
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageSource(Holder<DamageType> type, Entity entity) {
        this(type, entity, entity);
    }

    public DamageSource(Holder<DamageType> type) {
        this(type, null, null);
    }

    public Holder<DamageType> typeHolder() { return type; }
    public DamageType type() { return type.value(); }
    public Entity getDirectEntity() { return directEntity; }
    public Entity getEntity() { return causingEntity; }
    /**
     * Only the direct entity gives a position here; the game's DamageSource can also carry a fixed
     * source position, which it returns before falling back to the direct entity.
     */
    public Vec3 getSourcePosition() { return directEntity == null ? null : directEntity.position(); }
    public boolean isDirect() { return directEntity == causingEntity; }
    public boolean is(ResourceKey<DamageType> key) { return type.is(key); }
    public boolean is(TagKey<DamageType> tag) { return type instanceof Holder.Reference<DamageType> ref && tag.contains(ref.key().identifier()); }
    public String getMsgId() { return type.value().msgId(); }
    @Override public String toString() { return "DamageSource (" + getMsgId() + ")"; }
}
