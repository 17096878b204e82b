/*
 * Forwards model-animation queries and scene-preview control to the same-named static methods of
 * the gameeditor GeckoLibCompat class. It turns their untyped results into booleans and string
 * lists.
 */
package net.lorvifen.cnpcirons.foundation.client.npcmodel;

import java.util.Collection;
import java.util.List;

import net.lorvifen.cnpcirons.foundation.DrmAccess;
import net.lorvifen.cnpcirons.foundation.DrmValues;
import net.lorvifen.cnpcirons.foundation.npcmodel.NpcModelSettings;
import net.minecraft.world.entity.LivingEntity;

/**
 * call packs its varargs through DrmValues.args before the reflective call. isAvailable and
 * renderScenePreview pass the result through DrmAccess.yes, and the void methods drop it.
 * animationNames keeps only the String elements of a Collection result, so ["idle", 3, "walk"]
 * becomes [idle, walk]. Any non-collection result, null included, gives an empty immutable list.
 */
public final class GeckoLibCompat{private GeckoLibCompat(){}private static Object call(String name,Object... args){return DrmAccess.call("net.lorvifen.gameeditor.client.npcmodel.GeckoLibCompat",name,DrmValues.args(args));}public static boolean isAvailable(){return DrmAccess.yes(call("isAvailable"));}public static void requestSettings(NpcModelSettings settings){call("requestSettings",settings);}public static List<String> animationNames(NpcModelSettings settings){Object value=call("animationNames",settings);return value instanceof Collection<?> values?values.stream().filter(String.class::isInstance).map(String.class::cast).toList():List.of();}public static void reload(String modelPath){call("reload",modelPath);}public static void scenePreviewTime(LivingEntity npc,String model,String animation,double seconds){call("scenePreviewTime",npc,model,animation,seconds);}public static void releaseScenePreview(LivingEntity npc){call("releaseScenePreview",npc);}public static boolean renderScenePreview(Object... args){return DrmAccess.yes(call("renderScenePreview",args));}}
