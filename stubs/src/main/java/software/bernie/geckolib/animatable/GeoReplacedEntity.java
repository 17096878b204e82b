/* Stand-in for GeckoLib's GeoReplacedEntity: an animatable that draws in place of an entity of another type. */
package software.bernie.geckolib.animatable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public interface GeoReplacedEntity extends GeoAnimatable {
    EntityType<?> getReplacingEntityType();

    /** The replaced entity's age in ticks. */
    @Override
    default double getTick(Object entity) {
        return ((Entity) entity).tickCount;
    }
}
