/* Stand-in for Blaze3D's PoseStack: a stack of transform matrices. */
package com.mojang.blaze3d.vertex;

public class PoseStack {
}
