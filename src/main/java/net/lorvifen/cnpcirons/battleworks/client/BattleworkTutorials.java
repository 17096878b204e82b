/*
 * Registers the Battlework tutorial scene, the fundamentals lesson catalog read from a bundled
 * JSON resource, and one availability check per optional lesson, then opens lessons by id under
 * the lorvifen_battleworks namespace. A flag makes registration run once. Every lesson open calls it
 * first, so lessons work even when nothing registered them earlier.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import net.lorvifen.cnpcirons.client.DrmGeckoScenePreview;
import net.lorvifen.cnpcirons.platform.ReflectionAccess;
import net.lorvifen.cnpcirons.tutorial.TutorialCatalog;
import net.lorvifen.cnpcirons.tutorial.client.Tutorials;
import net.minecraft.client.gui.screens.Screen;

/**
 * Bundled Battlework guide. Registers the tutorial scene and catalog, and marks lessons as available
 * only when their owning provider and preview runtime are present.
 */
public final class BattleworkTutorials {
    /**
     * Set only after every registration has run, and read and written only inside the synchronized
     * register method.
     */
    private static boolean registered;

    private BattleworkTutorials() {}

    /**
     * Synchronized so two concurrent callers cannot both pass the flag check and register the
     * scene and catalog twice.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        Tutorials.registerScene("lorvifen_battleworks:combat", BattleworkTutorialScene::new);
        Tutorials.CATALOG.register("lorvifen_battleworks:fundamentals",
                () -> TutorialCatalog.readResource(BattleworkTutorials.class,
                        "/assets/lorvifen_battleworks/tutorials/fundamentals.json"));
        Tutorials.registerAvailability("lorvifen_battleworks:gecko_models",
                () -> available("geckolib") ? "" : "lorvifen_battleworks.tutorial.requires_gecko");
        Tutorials.registerAvailability("lorvifen_battleworks:better_combat",
                () -> available("better_combat") ? "" : "lorvifen_battleworks.tutorial.requires_better_combat");
        Tutorials.registerAvailability("lorvifen_battleworks:better_combat_combo",
                () -> available("better_combat") ? "" : "lorvifen_battleworks.tutorial.requires_better_combat");
        // Each row's first entry forms the lesson id and the message key suffix, and its second is
        // the skill id checked when availability is queried. Each lambda captures its own row, so
        // the three checks stay distinct.
        for (String[] skill : new String[][]{
                {"irons_skills", "irons_spellbooks:icicle", "irons_spellbooks:icicle"},
                {"mowzie_skills", "mowziesmobs:sunstrike", "mowziesmobs:sunstrike"},
                {"cataclysm_skills", "cataclysm:ignis_fireball", "cataclysm:ignis_fireball"}
        }) {
            Tutorials.registerAvailability("lorvifen_battleworks:" + skill[0],
                    () -> BattleworkSkillPreview.available(skill[1]) ? "" : "lorvifen_battleworks.tutorial.requires_" + skill[0]);
        }
        registered = true;
    }

    /**
     * A provider counts only if the animation catalog reports it. Geckolib then also needs scene
     * API support. Any other provider also needs the named animator class to resolve through a
     * reflective lookup, and a missing class or linkage failure gives false.
     */
    static boolean available(String provider) {
        if (!BattleworkAnimationCatalog.providerAvailable(provider)) return false;
        if (provider.equals("geckolib")) return DrmGeckoScenePreview.supportsSceneApi();
        try {
            ReflectionAccess.forName("me.Thelnfamous1.mobplayeranimator.api.MobAnimationAccess",
                    false, BattleworkTutorials.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError unavailable) {
            return false;
        }
    }

    /**
     * The particles flag chooses between the particle_basics and first_attack lessons.
     */
    public static void open(Screen parent, boolean particles) {
        if (particles) openLesson(parent, "particle_basics");
        else openFirstAttack(parent);
    }

    static void openFirstAttack(Screen parent) {
        openLesson(parent, "first_attack");
    }

    static void openLesson(Screen parent, String lesson) {
        register();
        Tutorials.open(parent, "lorvifen_battleworks:" + lesson);
    }
}
