/* Stand-in for playerAnimator's Ease: easing curves from progress 0..1 to 0..1. */
package dev.kosmx.playerAnim.core.util;

/**
 * Only eight curves exist in this stub, unlike playerAnimator, whose Ease also has cubic, quart,
 * back, elastic, bounce and other curves.
 */
public enum Ease {
    LINEAR,
    CONSTANT,
    INSINE,
    OUTSINE,
    INOUTSINE,
    INQUAD,
    OUTQUAD,
    INOUTQUAD;

    public float invoke(float t) {
        return switch (this) {
            case LINEAR -> t;
            case CONSTANT -> 0.0F;
            case INSINE -> 1.0F - (float) Math.cos(t * Math.PI / 2.0);
            case OUTSINE -> (float) Math.sin(t * Math.PI / 2.0);
            case INOUTSINE -> -((float) Math.cos(Math.PI * t) - 1.0F) / 2.0F;
            case INQUAD -> t * t;
            case OUTQUAD -> 1.0F - (1.0F - t) * (1.0F - t);
            case INOUTQUAD -> t < 0.5F ? 2.0F * t * t : 1.0F - (float) Math.pow(-2.0F * t + 2.0F, 2) / 2.0F;
        };
    }

    /** The ease of the given name, LINEAR when unknown. */
    public static Ease byName(String name) {
        for (Ease ease : values()) if (ease.name().equalsIgnoreCase(name)) return ease;
        return LINEAR;
    }
}
