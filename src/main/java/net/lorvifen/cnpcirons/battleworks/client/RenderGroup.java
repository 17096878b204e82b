package net.lorvifen.cnpcirons.battleworks.client;

import net.minecraft.resources.ResourceLocation;

record RenderGroup(ResourceLocation texture, boolean additive) {}
