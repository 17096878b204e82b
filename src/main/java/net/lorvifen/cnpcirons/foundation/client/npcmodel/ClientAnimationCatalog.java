/*
 * Builds a sorted, de-duplicated list of animation names for an animation type by reading optional
 * registries reflectively. It then merges in names from the gameeditor client catalog.
 */
package net.lorvifen.cnpcirons.foundation.client.npcmodel;

import java.lang.reflect.Field;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lorvifen.cnpcirons.foundation.DrmAccess;

/**
 * A LinkedHashSet makes a name found by two sources appear once. "player_animator" reads the keys
 * of the map from getAnimations. "better_combat" reads the static animations field and adds
 * "equipped_weapon" when the mod class resolves. Reflective failures are swallowed, non-map
 * results add nothing, and blank names are skipped. Every type also merges the delegate's strings.
 * The sort ignores case, so walk, Attack and idle yield Attack, idle, walk.
 */
public final class ClientAnimationCatalog{private ClientAnimationCatalog(){}public static List<String> available(String type){Set<String> names=new LinkedHashSet<>();if("player_animator".equals(type))addKeys(DrmAccess.call("com.zigythebird.playeranim.animation.PlayerAnimResources","getAnimations"),names);else if("better_combat".equals(type)){Class<?> registry=DrmAccess.type("net.bettercombat.client.animation.AnimationRegistry");if(registry!=null)try{Field field=registry.getField("animations");addKeys(field.get(null),names);}catch(ReflectiveOperationException|LinkageError ignored){}if(DrmAccess.type("net.bettercombat.BetterCombatMod")!=null)names.add("equipped_weapon");}try{Object value=DrmAccess.call("net.lorvifen.gameeditor.client.npcmodel.ClientAnimationCatalog","available",type);if(value instanceof Iterable<?> values)for(Object element:values)if(element instanceof String name&&!name.isBlank())names.add(name);}catch(RuntimeException|LinkageError ignored){}return names.stream().sorted(String.CASE_INSENSITIVE_ORDER).toList();}private static void addKeys(Object value,Set<String> names){if(value instanceof Map<?,?> map)for(Object key:map.keySet())if(key!=null&&!key.toString().isBlank())names.add(key.toString());}}
