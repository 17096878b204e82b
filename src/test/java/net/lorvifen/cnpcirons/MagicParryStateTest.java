/*
 * Drives MagicParryState with plain tick numbers. Arming opens a window, and arming again is
 * refused for a short cooldown. A success closes the window and starts a recovery that blocks both
 * deflecting and arming. facesIncoming takes a look vector and a motion vector and accepts only
 * motion that comes back against the look.
 */
package net.lorvifen.cnpcirons;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MagicParryStateTest {
    @Test
    void armingOpensAWindowThatASuccessClosesIntoARecovery() {
        MagicParryState state = new MagicParryState();
        assertFalse(state.isActive(100), "nothing armed yet");
        assertTrue(state.arm(100));
        // Armed at 100, the window covers 100 through 108 inclusive, nine ticks.
        assertTrue(state.isActive(100) && state.isActive(108));
        assertFalse(state.isActive(109));
        assertFalse(state.arm(102), "re-arm cooldown");
        // Re-arming at 103 restarts the window, so it now lasts through 111.
        assertTrue(state.arm(103));
        assertTrue(state.isActive(111));
        state.succeed(105);
        assertFalse(state.isActive(105), "a success closes the window");
        // A success at 105 blocks deflecting and arming through 112, and both work again at 113.
        assertFalse(state.canDeflect(112) || state.arm(112), "recovery blocks deflecting and arming");
        assertTrue(state.canDeflect(113) && state.arm(113));
    }

    @Test
    void onlyProjectilesComingAtTheLookAreFaced() {
        // The first three arguments are the look and the last three the projectile's motion:
        // (-2,0,0) points straight back at a look of (1,0,0).
        assertTrue(MagicParryState.facesIncoming(1, 0, 0, -2, 0, 0));
        assertFalse(MagicParryState.facesIncoming(0, 0, 1, 1, 0, 0), "side-on");
        assertFalse(MagicParryState.facesIncoming(0, 0, 1, 0, 0, 2), "from behind");
        assertFalse(MagicParryState.facesIncoming(0, 0, 1, 0, 0, 0), "not moving");
    }
}
