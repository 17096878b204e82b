/* Stand-in for the renderer's FilterMode: nearest or linear texture filtering. */
package com.mojang.renderpearl.api.textures;

public enum FilterMode { NEAREST, LINEAR }
