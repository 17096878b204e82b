/*
 * Asks the gameeditor client model cache whether a model can render and which model and animation
 * resources to use, with local fallbacks.
 */
package net.lorvifen.cnpcirons.foundation.client.npcmodel;

import net.lorvifen.cnpcirons.foundation.DrmAccess;
import net.lorvifen.cnpcirons.foundation.DrmValues;
import net.lorvifen.cnpcirons.foundation.npcmodel.NpcModelRenderReadiness;
import net.lorvifen.cnpcirons.foundation.npcmodel.NpcModelSettings;
import net.minecraft.resources.Identifier;

/**
 * renderReadiness first converts settings with DrmValues.core. A null result means FAILED.
 * Otherwise the result's toString must name an NpcModelRenderReadiness constant, because valueOf
 * throws IllegalArgumentException for any other name. The resource lookups return the caller's
 * fallback whenever the result is not an Identifier.
 */
public final class NpcModelClientCache{private NpcModelClientCache(){}public static NpcModelRenderReadiness renderReadiness(NpcModelSettings settings){Object value=DrmAccess.call("net.lorvifen.gameeditor.client.npcmodel.NpcModelClientCache","renderReadiness",DrmValues.core(settings));return value==null?NpcModelRenderReadiness.FAILED:NpcModelRenderReadiness.valueOf(value.toString());}public static Identifier modelResource(String path,Identifier fallback){Object value=DrmAccess.call("net.lorvifen.gameeditor.client.npcmodel.NpcModelClientCache","modelResource",path,fallback);return value instanceof Identifier identifier?identifier:fallback;}public static Identifier animationResource(String path,Identifier fallback){Object value=DrmAccess.call("net.lorvifen.gameeditor.client.npcmodel.NpcModelClientCache","animationResource",path,fallback);return value instanceof Identifier identifier?identifier:fallback;}}
