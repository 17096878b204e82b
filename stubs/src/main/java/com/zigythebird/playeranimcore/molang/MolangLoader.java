/*
 * Stand-in for PlayerAnimLib's MolangLoader: makes the expression engine a controller evaluates
 * keyframe values with. The stand-in engine knows numbers and query.anim_time (seconds into the
 * controller's animation); any other expression is 0.
 */
package com.zigythebird.playeranimcore.molang;

import com.zigythebird.playeranimcore.animation.AnimationController;

public final class MolangLoader {
    private MolangLoader() {
    }

    public static MolangEngine createNewEngine(AnimationController controller) {
        return new MolangEngine(controller);
    }

    /** Evaluates keyframe expressions for one controller. */
    public static final class MolangEngine {
        private final AnimationController controller;

        MolangEngine(AnimationController controller) {
            this.controller = controller;
        }

        public double eval(String expression) {
            String text = expression.trim().toLowerCase(java.util.Locale.ROOT);
            if (text.equals("query.anim_time") || text.equals("q.anim_time")) return controller.getAnimationTime() / 20.0;
            try {
                return Double.parseDouble(text);
            } catch (NumberFormatException unknown) {
                return 0;
            }
        }
    }
}
