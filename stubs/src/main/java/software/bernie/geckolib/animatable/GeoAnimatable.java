/* Stand-in for GeckoLib's GeoAnimatable: something a GeckoLib renderer draws (the stand-in plays no GeckoLib animations). */
package software.bernie.geckolib.animatable;

public interface GeoAnimatable {
}
