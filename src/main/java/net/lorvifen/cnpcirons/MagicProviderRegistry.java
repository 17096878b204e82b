/*
 * Keeps the magic providers that NPC spell casting goes through, keyed by id in the order they
 * were registered. bootstrap runs lazily from every id lookup and loads the irons_spellbooks
 * provider class by reflection only when that mod is present. The static methods resolve a
 * provider by id, with a blank id meaning irons_spellbooks, and check available(). When a provider
 * is missing they fall back to an empty list, level 20, false, or a failure report, and provider
 * exceptions are logged rather than thrown.
 */
package net.lorvifen.cnpcirons;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lorvifen.cnpcirons.platform.ReflectionAccess;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.world.entity.LivingEntity;

/** Core-owned magic provider facade. Implementations are loaded reflectively. */
public final class MagicProviderRegistry {
    public static final String IRONS_SPELLBOOKS = "irons_spellbooks";

    /**
     * Filled only by loadProvider during bootstrap.
     */
    private static final Map<String, MagicProvider> PROVIDERS = new LinkedHashMap<>();
    private static boolean bootstrapped;

    private MagicProviderRegistry() { }

    public static synchronized void bootstrap() {
        if (bootstrapped) return;
        bootstrapped = true;
        if (isModLoaded(IRONS_SPELLBOOKS)) {
            loadProvider("net.lorvifen.cnpcirons.IronSpellProvider");
        } else {
            CnpcIronsSpellBridgeMod.log("Iron's Spellbooks not loaded; magic provider will no-op.");
        }
    }

    public static boolean isAvailable(String providerId) {
        MagicProvider provider = provider(providerId);
        return provider != null && provider.available();
    }

    public static List<SpellEntry> listSpells(String providerId) {
        MagicProvider provider = provider(providerId);
        if (provider == null || !provider.available()) return List.of();
        try { return provider.listSpells(); }
        catch (Throwable throwable) {
            CnpcIronsSpellBridgeMod.log("magic provider spell list failed provider=" + providerId + " error=" + throwable.getClass().getSimpleName());
            return List.of();
        }
    }

    public static int maxLevel(String providerId, String spellId) {
        MagicProvider provider = provider(providerId);
        // 20 is returned when the provider is missing, unavailable, or throws.
        if (provider == null || !provider.available()) return 20;
        try { return provider.maxLevel(spellId); }
        catch (Throwable ignored) { return 20; }
    }

    public static boolean isCasting(LivingEntity npc) {
        // Reads PROVIDERS without calling bootstrap, so it returns false until some lookup or
        // bootstrap has run.
        for (MagicProvider provider : PROVIDERS.values()) if (provider.available() && provider.isCasting(npc)) return true;
        return false;
    }

    public static void interrupt(LivingEntity npc) {
        for (MagicProvider provider : PROVIDERS.values()) {
            if (!provider.available()) continue;
            try { provider.interrupt(npc); }
            catch (Throwable throwable) {
                CnpcIronsSpellBridgeMod.log("magic provider interrupt failed provider=" + provider.id() + " error=" + throwable.getClass().getSimpleName());
            }
        }
    }

    public static NpcSpellCaster.CastReport castPrimarySpell(
            LivingEntity npc,
            LivingEntity target,
            MobProfileDocument profile,
            boolean ignoreCooldown) {
        if (profile == null) return NpcSpellCaster.CastReport.fail(null, "NO_PROFILE", "Mob profile is missing.");
        // Clamping comes first, so both the failure report and the provider see clamped settings.
        profile.clamp();
        NpcSpellConfig config = profile.primarySpellConfig();
        // A null combat section selects irons_spellbooks; provider() does the same for a null or
        // blank magicProvider.
        String providerId = profile.combat == null ? IRONS_SPELLBOOKS : profile.combat.magicProvider;
        MagicProvider provider = provider(providerId);
        if (provider == null || !provider.available()) {
            return NpcSpellCaster.CastReport.fail(config, "PROVIDER_MISSING", "Magic provider is not loaded: " + providerId);
        }
        return provider.castPrimarySpell(npc, target, profile, ignoreCooldown);
    }

    public static List<String> availableProviderIds() { return new ArrayList<>(PROVIDERS.keySet()); }

    private static MagicProvider provider(String providerId) {
        bootstrap();
        // Ids are trimmed, so " irons_spellbooks " still matches.
        String id = providerId == null || providerId.isBlank() ? IRONS_SPELLBOOKS : providerId.trim();
        return PROVIDERS.get(id);
    }

    /**
     * Expects a static no-argument create method; a result that is not a MagicProvider is ignored
     * without a log line, and any Throwable is logged.
     */
    private static void loadProvider(String className) {
        try {
            Class<?> type = ReflectionAccess.forName(className);
            Method create = ReflectionAccess.getDeclaredMethod(type, "create");
            Object value = create.invoke(null);
            if (value instanceof MagicProvider provider) {
                PROVIDERS.put(provider.id(), provider);
                CnpcIronsSpellBridgeMod.log("registered magic provider: " + provider.id());
            }
        } catch (Throwable throwable) {
            CnpcIronsSpellBridgeMod.log("magic provider load failed class=" + className
                    + " error=" + throwable.getClass().getName() + ": " + throwable.getMessage());
        }
    }

    private static boolean isModLoaded(String modId) {
        // Any Throwable from the loader query is treated as the mod not being loaded.
        try { return FabricLoader.getInstance().isModLoaded(modId); }
        catch (Throwable ignored) { return false; }
    }
}
