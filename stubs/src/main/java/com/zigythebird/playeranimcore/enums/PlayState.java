/* Stand-in for PlayerAnimLib's PlayState: whether a controller keeps playing (CONTINUE) or stops (STOP). */
package com.zigythebird.playeranimcore.enums;

public enum PlayState {
    CONTINUE,
    STOP
}
