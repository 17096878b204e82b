/*
 * Immutable value pairing a texture identifier with an additive flag.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import net.minecraft.resources.Identifier;

/**
 * Record equality compares both components, so the same texture with a different flag counts as a
 * distinct value.
 */
record RenderGroup(Identifier texture, boolean additive) {}
