/* Stand-in for PlayerAnimLib's AnimationData: what a tick or a frame of animation is run with (movement speed, partial tick, first-person pass). */
package com.zigythebird.playeranimcore.animation;

public record AnimationData(float velocity, float partialTick, boolean isFirstPersonPass) {
}
