/*
 * Resolves a bundled model texture path to an Identifier through the gameeditor client class.
 */
package net.lorvifen.cnpcirons.foundation.client.npcmodel;

import net.lorvifen.cnpcirons.foundation.DrmAccess;
import net.minecraft.resources.Identifier;

/**
 * Any result that is not an Identifier, null included, comes back as null.
 */
public final class NpcBundledModelTextures{private NpcBundledModelTextures(){}public static Identifier resolve(String path){Object value=DrmAccess.call("net.lorvifen.gameeditor.client.npcmodel.NpcBundledModelTextures","resolve",path);return value instanceof Identifier identifier?identifier:null;}}
