/*
 * Forwards NPC model settings lookups, animation signals and preview overrides to the gameeditor
 * client state class. It falls back to locally stored explicit settings when the lookup returns
 * nothing.
 */
package net.lorvifen.cnpcirons.foundation.client.npcmodel;

import net.lorvifen.cnpcirons.foundation.DrmAccess;
import net.lorvifen.cnpcirons.foundation.DrmValues;
import net.lorvifen.cnpcirons.foundation.npcmodel.NpcModelSettings;
import net.lorvifen.cnpcirons.foundation.npcmodel.NpcModelSettingsStore;
import net.minecraft.world.entity.LivingEntity;

/**
 * settings returns NpcModelSettingsStore.loadExplicit(npc) when the delegate yields null, and
 * otherwise converts the result with DrmValues.settings. previewSettings converts its argument
 * with DrmValues.core before passing it on. receive hands its settings string over unchanged.
 * animation returns the delegate's result untyped, and the other methods discard theirs. The actor
 * int is passed through as given.
 */
public final class NpcModelClientState{private NpcModelClientState(){}public static NpcModelSettings settings(LivingEntity npc){Object value=DrmAccess.call("net.lorvifen.gameeditor.client.npcmodel.NpcModelClientState","settings",npc);return value==null?NpcModelSettingsStore.loadExplicit(npc):DrmValues.settings(value);}public static Object animation(Object... args){return DrmAccess.call("net.lorvifen.gameeditor.client.npcmodel.NpcModelClientState","animation",args);}public static void signalAnimation(Object... args){DrmAccess.call("net.lorvifen.gameeditor.client.npcmodel.NpcModelClientState","signalAnimation",args);}public static void clearAnimation(int actor){DrmAccess.call("net.lorvifen.gameeditor.client.npcmodel.NpcModelClientState","clearAnimation",actor);}public static void receive(int actor,String settings){DrmAccess.call("net.lorvifen.gameeditor.client.npcmodel.NpcModelClientState","receive",actor,settings);}public static void previewSettings(LivingEntity npc,NpcModelSettings settings){DrmAccess.call("net.lorvifen.gameeditor.client.npcmodel.NpcModelClientState","previewSettings",npc,DrmValues.core(settings));}public static void clearPreviewSettings(LivingEntity npc){DrmAccess.call("net.lorvifen.gameeditor.client.npcmodel.NpcModelClientState","clearPreviewSettings",npc);}}
