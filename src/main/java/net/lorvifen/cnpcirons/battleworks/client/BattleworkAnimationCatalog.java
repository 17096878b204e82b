/*
 * Collects the clip names the editor can offer for an actor. The source is chosen from the actor's
 * model settings: GeckoLib resources, a temporary instance of a modded entity type, behavior keys,
 * or the player animator and Better Combat catalogs. Static state shared across calls remembers
 * the last load failure, so emptyHint can explain an empty list and a repeated failure is logged
 * once. A bounded set holds diagnostic lines already logged, and reload clears all of it.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import net.lorvifen.cnpcirons.CnpcIronsSpellBridgeMod;
import net.lorvifen.cnpcirons.battleworks.BattleworkAnimationPolicy;
import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;
import net.lorvifen.cnpcirons.foundation.DrmAccess;
import net.lorvifen.cnpcirons.foundation.client.npcmodel.ClientAnimationCatalog;
import net.lorvifen.cnpcirons.foundation.client.npcmodel.GeckoLibCompat;
import net.lorvifen.cnpcirons.foundation.client.npcmodel.NpcModelClientState;
import net.lorvifen.cnpcirons.foundation.npcmodel.ModdedEntityAnimationSupport;
import net.lorvifen.cnpcirons.foundation.npcmodel.NpcModelApi;
import net.lorvifen.cnpcirons.foundation.npcmodel.NpcModelSettings;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/** Lists the animation clips available for an actor's model provider. */
final class BattleworkAnimationCatalog {
    /**
     * Holds the last failure text and the asset it came from. A successful load or reload clears
     * both, and emptyHint only uses them while the asset still matches the actor's current one.
     */
    private static String lastFailure = "";
    private static String failureSource = "";
    /**
     * Insertion-ordered, so the oldest message is the one evicted once more than 64 are stored.
     */
    private static final LinkedHashSet<String> diagnostics = new LinkedHashSet<>();

    private BattleworkAnimationCatalog() {
    }

    /**
     * Folds any model provider into one of three clip sources. Anything other than geckolib or
     * entity, including the empty string modelProvider returns for an actor without settings,
     * reads humanoid clips.
     */
    static String sourceProvider(String modelProvider) {
        if ("geckolib".equals(modelProvider)) {
            return "geckolib";
        }
        if ("entity".equals(modelProvider)) {
            return "entity";
        }
        return "better_combat";
    }

    static String sourceProvider(LivingEntity actor) {
        return sourceProvider(modelProvider(actor));
    }

    /**
     * A check that throws or a class that fails to link counts as unavailable, so a missing
     * optional mod yields false rather than an error. Providers not named here are assumed
     * present.
     */
    static boolean providerAvailable(String provider) {
        try {
            if ("geckolib".equals(provider)) {
                return GeckoLibCompat.isAvailable();
            }
            if ("better_combat".equals(provider)
                || "player_animator".equals(provider)) {
                return DrmAccess.type("com.zigythebird.playeranim.animation.PlayerAnimResources") != null;
            }
            return true;
        } catch (RuntimeException | LinkageError unavailable) {
            return false;
        }
    }

    private static boolean loaded(String id) {
        return FabricLoader.getInstance() != null && FabricLoader.getInstance().isModLoaded(id);
    }

    /**
     * Chooses the hint key in priority order: no actor, then a source whose integration is
     * missing, then a recorded failure for this same asset, and otherwise a plain empty list for
     * that source.
     */
    static String emptyHint(LivingEntity actor) {
        if (actor == null) {
            return "animation.actor_unavailable";
        }
        String source = sourceProvider(actor);
        if (!providerAvailable(source)) {
            return "animation.unavailable." + source;
        }
        if (failureSource.equals(sourceDescription(actor)) && !lastFailure.isEmpty()) {
            return "animation.load_failed";
        }
        return "animation.empty." + source;
    }

    /** Binds a clip as an explicit selection, with the provider resolved for that clip. */
    static void bind(BattleworkDocument.Animation animation, String provider, String clip) {
        animation.explicitSelection = true;
        animation.provider = selectionProvider(provider, clip);
        animation.id = clip;
        animation.playback = "once";
    }

    /**
     * Returns an unmodifiable list of distinct, non-blank clip names. The list is empty when the
     * actor or provider is missing, no branch matches the provider, or loading throws. Paths other
     * than vanilla_swing and a thrown failure end in report, so each distinct outcome is logged
     * once.
     */
    static List<String> available(LivingEntity actor, String providerValue) {
        String provider = BattleworkAnimationPolicy.normalizeProvider(providerValue);
        if (actor == null || !providerAvailable(provider)) {
            report(actor, provider, 0, actor == null ? "actor unavailable" : "optional provider unavailable");
            return List.of();
        }
        if ("vanilla_swing".equals(provider)) {
            return List.of("main_hand");
        }
        NpcModelSettings settings = actor == null ? null : NpcModelClientState.settings(actor);
        if (settings == null && actor != null) {
            settings = NpcModelApi.settings(actor);
        }
        List<String> values = new ArrayList<>();
        try {
            if ("drm_behavior".equals(provider)) {
                if (settings != null) {
                    values.addAll(settings.behaviors.keySet());
                }
            } else if ("geckolib".equals(provider)) {
                if (settings != null && settings.usesGeckoLib()) {
                    // The settings are handed to the compat layer before reading. Clips come from
                    // the animation resource when its location resolves, and otherwise from the
                    // names the compat layer reports.
                    GeckoLibCompat.requestSettings(settings);
                    Identifier resource = BattleworkAnimationResources.location(settings.animation);
                    if (resource != null) {
                        values.addAll(BattleworkAnimationResources.read(resource));
                    } else {
                        values.addAll(GeckoLibCompat.animationNames(settings));
                    }
                }
            } else if ("entity".equals(provider)) {
                if (actor != null && settings != null && settings.usesModdedEntity()) {
                    // The model string is trimmed and lower-cased before parsing. An id that does
                    // not parse or is not registered leaves model null; otherwise a throwaway
                    // entity is created in the actor's level only to list the animations it
                    // supports.
                    Identifier id = Identifier.tryParse(settings.model.trim().toLowerCase(Locale.ROOT));
                    EntityType<?> type = id == null ? null
                        : BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
                    Entity model = type == null ? null : type.create(actor.level(), EntitySpawnReason.COMMAND);
                    values.addAll(ModdedEntityAnimationSupport.animations(model));
                }
            } else if ("better_combat".equals(provider)) {
                values.addAll(humanoidAnimations().clips());
            } else if ("player_animator".equals(provider)) {
                values.addAll(ClientAnimationCatalog.available(provider));
            }
            // No exception was thrown, so any earlier failure is forgotten, and a later failure
            // with the same text is logged again.
            lastFailure = "";
            failureSource = "";
        } catch (IOException | ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            String source = sourceDescription(actor);
            String failure = source + ": " + unavailable.getClass().getSimpleName()
                + ": " + unavailable.getMessage();
            // Logs only when the failure text changes, so a load that fails on every refresh
            // writes one line until the text or asset differs.
            if (!failure.equals(lastFailure)) {
                CnpcIronsSpellBridgeMod.log("Battleworks animation catalog: " + failure);
            }
            lastFailure = failure;
            failureSource = source;
            return List.of();
        }
        // Drop blank names, remove duplicates and sort, with equipped_weapon first for humanoid clips.
        values.removeIf(value -> value == null || value.isBlank());
        List<String> result = new ArrayList<>(new LinkedHashSet<>(values));
        // For humanoid clips equipped_weapon always sorts first. All other names compare
        // case-insensitively, for example Attack, block, Dash.
        result.sort((left, right) -> {
            if ("better_combat".equals(provider)) {
                if ("equipped_weapon".equals(left)) {
                    return "equipped_weapon".equals(right) ? 0 : -1;
                }
                if ("equipped_weapon".equals(right)) {
                    return 1;
                }
            }
            return String.CASE_INSENSITIVE_ORDER.compare(left, right);
        });
        report(actor, provider, result.size(),
            result.isEmpty() ? "empty or awaiting DRM asset response" : "ready");
        return result.isEmpty() ? List.of() : List.copyOf(result);
    }

    /** Combines player animator clips with Better Combat clips when that mod is loaded. */
    private static BattleworkHumanoidAnimations humanoidAnimations() {
        boolean withWeapon = loaded("bettercombat");
        return new BattleworkHumanoidAnimations(
            ClientAnimationCatalog.available("player_animator"),
            withWeapon ? ClientAnimationCatalog.available("better_combat")
                : List.of(), withWeapon
        );
    }

    /**
     * A concrete humanoid clip takes whatever provider the combined humanoid set reports for it.
     * equipped_weapon, blank or null clips, and every other source keep the given provider.
     */
    static String selectionProvider(String sourceProvider, String clip) {
        if ("better_combat".equals(sourceProvider)
            && clip != null && !clip.isBlank() && !"equipped_weapon".equals(clip)) {
            return humanoidAnimations().providerFor(clip);
        }
        return sourceProvider;
    }

    private static void report(LivingEntity actor, String provider, int count, String state) {
        String message = "actor=" + (actor == null ? "none" : actor.getId())
            + " model=" + modelProvider(actor)
            + " provider=" + provider
            + " asset=" + sourceDescription(actor)
            + " clips=" + count
            + " state=" + state;
        // add returns false for a message already stored, so identical reports are logged once.
        // Once the oldest entry is evicted past 64, that message can be logged again.
        if (diagnostics.add(message)) {
            CnpcIronsSpellBridgeMod.log("Battleworks animation catalog: " + message);
            if (diagnostics.size() > 64) {
                diagnostics.remove(diagnostics.iterator().next());
            }
        }
    }

    static String modelProvider(LivingEntity actor) {
        NpcModelSettings settings = actor == null ? null : NpcModelClientState.settings(actor);
        if (settings == null && actor != null) {
            settings = NpcModelApi.settings(actor);
        }
        return settings == null ? "" : settings.provider;
    }

    /**
     * Names the asset a load depends on: the animation for geckolib models, the model id for
     * entity models, and a fixed label otherwise. Failure tracking compares against this value.
     */
    static String sourceDescription(LivingEntity actor) {
        NpcModelSettings settings = actor == null ? null : NpcModelClientState.settings(actor);
        if (settings == null && actor != null) {
            settings = NpcModelApi.settings(actor);
        }
        if (settings != null && "geckolib".equals(settings.provider)) {
            return settings.animation;
        }
        if (settings != null && "entity".equals(settings.provider)) {
            return settings.model;
        }
        return "PAL / Better Combat";
    }

    /**
     * Clears failure and diagnostic state so the next available call logs afresh. Only for
     * GeckoLib sources does it also ask the compat layer to reload the current asset.
     */
    static void reload(LivingEntity actor) {
        lastFailure = "";
        failureSource = "";
        diagnostics.clear();
        if ("geckolib".equals(sourceProvider(actor))) {
            GeckoLibCompat.reload(sourceDescription(actor));
        }
    }
}
