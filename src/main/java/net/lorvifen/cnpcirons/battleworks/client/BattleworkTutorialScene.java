/*
 * Drives one tutorial lesson's combat preview. reset parses the lesson's scene JSON into a
 * simulation setup and may also build a skill pattern, a combo pattern or an animation clip.
 * render asks BattleworkTutorialSimulation for the state at the frame tick and draws up to three
 * preview actors, the skill, hitbox and particle previews, and then callouts and explanation text.
 * playback runs beside render and plays swing and hit sounds as the tick crosses contact ticks.
 * reset must run before render, playback or openExample, because all of them read setup.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;
import net.lorvifen.cnpcirons.battleworks.ParticleDocument;
import net.lorvifen.cnpcirons.client.CombatPreviewStage;
import net.lorvifen.cnpcirons.client.TutorialCombatStage;
import net.lorvifen.cnpcirons.foundation.npcmodel.NpcBundledModelCatalog;
import net.lorvifen.cnpcirons.foundation.npcmodel.NpcModelSettings;
import net.lorvifen.cnpcirons.tutorial.TutorialLesson;
import net.lorvifen.cnpcirons.tutorial.client.TutorialLayout;
import net.lorvifen.cnpcirons.tutorial.client.TutorialScene;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class BattleworkTutorialScene implements TutorialScene {
    /**
     * Index 0 is the caster, 1 the main target and 2 the second target; actor() resolves each one
     * when it is first needed.
     */
    private final BattleworkPreviewActor[] actors = {
            new BattleworkPreviewActor(), new BattleworkPreviewActor(), new BattleworkPreviewActor()
    };
    private final BattleworkDocument actorDocument = BattleworkDocument.empty();
    private final BattleworkDocument targetDocument = BattleworkDocument.empty();
    private final BattleworkScenePreview preview = new BattleworkScenePreview();
    private final BattleworkSimulationAnimation animation = preview.animation;
    private BattleworkDocument.Animation animationClip;
    private BattleworkDocument.Pattern comboPattern;
    private final BattleworkSkillPreview skillPreview = preview.skills;
    private BattleworkDocument.Pattern skillPattern;
    private String actorLabel = "";
    private final ParticleScenePreview particles = preview.lessonParticles;
    /**
     * Identity set of entities that actor() has already equipped, so their items are set only once
     * per resolved entity; reset and close empty it so newly resolved entities are configured
     * again.
     */
    private final Set<LivingEntity> configured = Collections.newSetFromMap(new IdentityHashMap<>());
    private BattleworkTutorialSimulation.Setup setup;
    private String error = "";
    private final BattleworkSoundCatalog swingSound = new BattleworkSoundCatalog();
    private final BattleworkSoundCatalog hitSound = new BattleworkSoundCatalog();
    /**
     * A negative value means no tick has been seen since reset; otherwise it is the previous tick,
     * and playback compares it with the current tick to find which contact ticks were crossed.
     */
    private double lastSoundTick = -1.0;
    private boolean soundPlaying;
    private boolean attackSounds = true;
    private boolean dualWield;
    private int soundEvents;

    @Override
    public void playback(double tick, boolean playing) {
        // On the first call after reset, playing starts from 0 so events up to the current tick
        // can still sound; paused starts at the tick itself, so nothing fires.
        if (lastSoundTick < 0.0) {
            lastSoundTick = playing ? 0.0 : tick;
        }
        // Pausing or scrubbing backward stops sounds that are already playing and never replays
        // events.
        if (!playing || tick < lastSoundTick) {
            if (soundPlaying) {
                swingSound.stop();
                hitSound.stop();
            }
        } else if (lastSoundTick >= 0.0 && attackSounds && setup.hitbox != null) {
            for (int i = 0; i < BattleworkTutorialSimulation.contacts(setup); i++) {
                int contact = BattleworkTutorialSimulation.contact(setup, i);
                // An event fires only when the range from lastSoundTick (exclusive) to tick
                // (inclusive) crosses its threshold, so each one sounds once per forward pass. The
                // swing leads its contact by three ticks, clamped at 0: for contact 40 it fires
                // when the tick reaches 37.
                if (lastSoundTick < Math.max(0, contact - 3) && tick >= Math.max(0, contact - 3)) {
                    swingSound.play("minecraft:entity.player.attack.sweep", 0.6, 1.0);
                    soundEvents++;
                }
                // The hit sound needs the hit count at the contact to exceed the count 0.01 ticks
                // earlier, so a failed miss roll, a blocked hit policy or no overlap stays silent.
                if (lastSoundTick < contact
                        && tick >= contact
                        && BattleworkTutorialSimulation.at(setup, contact).hits()
                        > BattleworkTutorialSimulation.at(setup, contact - 0.01).hits()) {
                    hitSound.play("minecraft:entity.player.attack.strong", 0.7, 1.0);
                    soundEvents++;
                }
            }
        }
        lastSoundTick = tick;
        soundPlaying = playing;
    }

    @Override
    public void reset(TutorialLesson.Step lesson) {
        swingSound.stop();
        hitSound.stop();
        lastSoundTick = -1.0;
        soundPlaying = false;
        attackSounds = true;
        dualWield = false;
        animation.reset();
        animationClip = null;
        comboPattern = null;
        actorLabel = "";
        preview.clear();
        for (BattleworkPreviewActor actor : actors) {
            actor.clear();
        }
        configured.clear();
        actorDocument.previewNpcModel = null;
        actorDocument.previewTexture = "";
        // setup is replaced on every reset; render, playback and openExample all read it without a
        // null check.
        setup = BattleworkTutorialSimulation.read(lesson.sceneJson());
        particles.clear();
        error = "";
        // The skill and combo previews both take the first pattern of the generated example
        // document; for a skill, the whole document also goes to the shared preview.
        skillPattern = setup.skill == null ? null : BattleworkTutorialExamples.document(setup).patterns.get(0);
        if (setup.skill != null) preview.document(BattleworkTutorialExamples.document(setup));
        if (setup.combo.length > 0 && !setup.combo[0].provider.isBlank())
            comboPattern = BattleworkTutorialExamples.document(setup).patterns.get(0);
        JsonObject document = JsonParser.parseString(lesson.sceneJson()).getAsJsonObject();
        if (document.has("animationDemo")) {
            JsonObject demo = document.getAsJsonObject("animationDemo");
            String provider = demo.get("provider").getAsString();
            // A clip id containing "walk" turns off attack sounds, and one containing
            // ":dual_handed_" makes actor() give the caster an offhand sword.
            attackSounds = !demo.get("clip").getAsString().contains("walk");
            dualWield = demo.get("clip").getAsString().contains(":dual_handed_");
            // Throwing here ends reset with animationClip still null, so render shows no clip for
            // that lesson.
            if (!BattleworkTutorials.available(provider)) throw new IllegalStateException("Unavailable tutorial animation: " + provider);
            animationClip = new BattleworkDocument.Animation();
            BattleworkAnimationCatalog.bind(animationClip, provider, demo.get("clip").getAsString());
            // For geckolib, the bundled preset whose id matches "model" supplies geometry,
            // animation, texture and label for the caster's preview document; orElseThrow fails on
            // an unknown id.
            if (provider.equals("geckolib")) {
                NpcBundledModelCatalog.Preset preset = NpcBundledModelCatalog.all().stream()
                        .filter(value -> value.id().equals(demo.get("model").getAsString())).findFirst().orElseThrow();
                NpcModelSettings gecko = new NpcModelSettings();
                gecko.provider = "geckolib";
                gecko.model = bundledResource(preset.geometryResource());
                gecko.animation = bundledResource(preset.animationResource());
                preset.applyTo(gecko);
                actorDocument.previewNpcModel = gecko.toJson();
                actorDocument.previewTexture = preset.textureId();
                actorLabel = I18n.get(preset.labelKey());
            }
        }
    }

    /**
     * Turns a path such as "/assets/ns/dir/file" into "ns:dir/file" by stripping the prefix and
     * replacing the first remaining slash with a colon; any other prefix throws.
     */
    private static String bundledResource(String resourcePath) {
        if (!resourcePath.startsWith("/assets/")) throw new IllegalArgumentException("Expected a bundled DRM asset");
        return resourcePath.substring("/assets/".length()).replaceFirst("/", ":");
    }

    @Override public String errorKey() { return error; }

    private static String guideText(String key, Object... arguments) {
        return I18n.get("lorvifen_battleworks.tutorial." + key, arguments);
    }

    /**
     * The caster resolves against actorDocument, which may carry the geckolib model, while both
     * targets share targetDocument. The first time a caster Mob is seen, it is made right-handed
     * and given an iron sword, or an empty hand when a skill is shown, plus an offhand sword when
     * dual-wielding.
     */
    private LivingEntity actor(int index) {
        LivingEntity entity = actors[index].resolve(-1, index == 0 ? actorDocument : targetDocument);
        if (entity instanceof Mob mob && configured.add(entity)) {
            if (index == 0) {
                mob.setLeftHanded(false);
                mob.setItemSlot(EquipmentSlot.MAINHAND, setup.skill == null ? new ItemStack(Items.IRON_SWORD) : ItemStack.EMPTY);
                if (dualWield) mob.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.IRON_SWORD));
            }
        }
        return entity;
    }

    @Override public void render(GuiGraphicsExtractor g, TutorialLayout.Rect bounds, TutorialScene.Frame frame) {
        // error is cleared on every frame, so only failures from the current frame are reported;
        // without a loaded level nothing is drawn.
        error = ""; Minecraft minecraft = Minecraft.getInstance(); if (minecraft.level == null) { error = "lorvifen_battleworks.tutorial.world_required"; return; }
        BattleworkTutorialSimulation.State state = BattleworkTutorialSimulation.at(setup, frame.tick());
        var steve = actor(0);
        // tickCount follows the frame tick, so entity-side animation tracks scrubbing instead of
        // real time.
        if (steve != null) steve.tickCount = (int) frame.tick();
        if (comboPattern != null && !animation.update(steve, comboPattern, frame.tick())) error = "lorvifen_battleworks.tutorial.animation_error";
        if (animationClip != null && !animation.updateClip(steve, animationClip, frame.tick()))
            error = "lorvifen_battleworks.tutorial.animation_error";
        List<CombatPreviewStage.Actor> actors = new ArrayList<>();
        var positions = net.lorvifen.cnpcirons.battleworks.client.BattleworkTutorialMovement.at(setup, frame.tick());
        // The simulated swing value is used only when neither a combo pattern nor a clip animates
        // the caster.
        actors.add(new CombatPreviewStage.Actor(steve, positions.actorX(), 0.0, positions.actorZ(), 180.0F, false, frame.tick(),
                animationClip == null && comboPattern == null ? (float) state.swing() : 0.0F));
        // After a hit, the target is drawn pushed back along z, ramping linearly over 12 ticks
        // from eventTick to at most 1.2 blocks. With knockback 2 and tick = eventTick + 6, the
        // push is 1.2 × 0.5 = 0.6.
        double displayedTargetZ = state.targetZ() - (state.hits() > 0
                ? Math.min(1.2, setup.knockback) * Math.min(1.0, Math.max(0.0, frame.tick() - setup.eventTick) / 12.0) : 0.0);
        if (setup.hitbox != null || setup.showTarget) actors.add(new CombatPreviewStage.Actor(actor(1), state.targetX(), displayedTargetZ, 0.0F, state.recentHit()));
        // The second target stays at (1.2, -1.8), the same point the simulation tests for
        // secondary hits.
        if (setup.secondTarget) actors.add(new CombatPreviewStage.Actor(actor(2), 1.2, -1.8, 0.0F, state.secondaryRecentHit()));
        skillPreview.caster(steve);
        if (!skillPreview.draw(skillPattern, frame.tick(), actors, false)) error = "lorvifen_battleworks.tutorial.skill_preview_error";
        boolean rendered = TutorialCombatStage.render(g, bounds, frame, actors, state.spec(), state.center(), state.active(), state.recentHit());
        if (!rendered) error = "lorvifen_battleworks.tutorial.scene_error";
        // The particle effect starts at effectStart, and its own clock counts from that tick.
        if (setup.effect != null && frame.tick() >= setup.effectStart) {
            particles.render(g, new BattleworkEditorLayout.Rect(bounds.x(), bounds.y(), bounds.w(), bounds.h()),
                    setup.effect, frame.tick() - setup.effectStart, frame.yaw(), frame.pitch(), frame.zoom(), true);
            if (!particles.error().isBlank()) error = "lorvifen_battleworks.tutorial.particle_error";
        }
        // The matrix is popped in finally, so a failure while drawing text still restores the pose
        // stack.
        g.pose().pushMatrix();
        try {
            g.nextStratum();
            String casterLabel = setup.firstAttackPractice ? guideText("first_attack.caster")
                    : actorLabel.isEmpty() ? guideText("actor") : actorLabel;
            callout(g, bounds, frame, positions.actorX(), 2.2, positions.actorZ(), casterLabel, 0xFF92D5F0);
            if (setup.hitbox != null || setup.showTarget) {
                callout(g, bounds, frame, state.targetX(), 2.3, displayedTargetZ, guideText("target", state.hits()),
                        state.hits() > 0 ? 0xFFFFAD86 : 0xFFE8DCAA);
            }
            if (setup.secondTarget) {
                callout(g, bounds, frame, 1.2, 2.65, -1.8, guideText("secondary", state.secondaryHits()), 0xFFB7A9E5);
            }
            if (state.spec() != null) {
                // Windup lasts until eventTick, active follows the simulation's 12-tick window
                // after a connecting contact, and everything else is recovery.
                String phase = frame.tick() < setup.eventTick ? "windup" : state.active() ? "active" : "recovery";
                label(g, bounds, guideText(phase) + "  |  " + guideText("damage",
                        String.format(Locale.ROOT, "%.1f", state.damage())), bounds.x() + 12, bounds.y() + 32, 0xFFF3D998);
            }
            Font font = Minecraft.getInstance().font;
            int maximum = Math.max(1, bounds.w() - 24);
            int textHeight = 0;
            // All value lines and the focus text are measured first, wrapped to the panel width
            // minus 24 (at least 1) with 4px gaps, so the block can be stacked upward from the
            // bottom edge.
            for (String key : setup.values) textHeight += font.split(Component.literal(I18n.get(key)), maximum).size() * font.lineHeight + 4;
            String focus = I18n.get(setup.focusKey);
            int focusHeight = font.split(Component.literal(focus), maximum).size() * font.lineHeight;
            // After the loop, y ends at bottom - focusHeight - 20, while the focus line sits at
            // bottom - focusHeight - 12, leaving an 8px gap.
            int y = bounds.bottom() - focusHeight - textHeight - 20;
            for (String key : setup.values) {
                String text = I18n.get(key); label(g, bounds, text, bounds.x() + 12, y, 0xFFB9D0DD);
                y += font.split(Component.literal(text), maximum).size() * font.lineHeight + 4;
            }
            label(g, bounds, focus, bounds.x() + 12, bounds.bottom() - focusHeight - 12, 0xFFF3D998);
        } finally { g.nextStratum(); g.pose().popMatrix(); }
    }

    /**
     * Projects a world point to the screen and draws a wrapped label box above it with a one-pixel
     * leader line down to the point.
     */
    private void callout(GuiGraphicsExtractor g, TutorialLayout.Rect area, TutorialScene.Frame frame, double x, double y, double z, String text, int color) {
        double[] point = TutorialCombatStage.project(area, frame, x, y, z);
        int px = (int) point[0]; int py = (int) point[1]; Font font = Minecraft.getInstance().font;
        // The box width is the text width plus 12 padding, capped at the area width minus 24.
        int w = Math.min(area.w() - 24, font.width(text) + 12);
        int h = Math.max(16, font.split(Component.literal(text), Math.max(1, w - 12)).size() * font.lineHeight + 8);
        // The box is centred on the point but clamped 6px inside the sides, at least 56px below
        // the top and at least 80px plus its height above the bottom.
        int bx = Math.max(area.x() + 6, Math.min(area.right() - w - 6, px - w / 2));
        int by = Math.max(area.y() + 56, Math.min(area.bottom() - 80 - h, py - h - 8));
        g.fill(px, by + h, px + 1, Math.max(by + h + 1, py), color);
        g.fill(bx, by, bx + w, by + h, 0xEE151E29); g.fill(bx, by, bx + 2, by + h, color);
        int ty = by + 4;
        for (FormattedCharSequence line : font.split(Component.literal(text), Math.max(1, w - 12))) {
            g.text(font, line, bx + 6, ty, color, false); ty += font.lineHeight;
        }
    }

    /**
     * Wraps text to the area width minus 24 and draws each line with a shadow, moving down one
     * font line per line.
     */
    private void label(GuiGraphicsExtractor g, TutorialLayout.Rect area, String text, int x, int y, int color) {
        Font font = Minecraft.getInstance().font;
        for (FormattedCharSequence line : font.split(Component.literal(text), Math.max(1, area.w() - 24))) {
            g.text(font, line, x, y, color, true); y += font.lineHeight;
        }
    }

    /**
     * Stops sounds and clears previews and actors like reset, but keeps setup, so openExample
     * still has data to work with.
     */
    @Override public void close() {
        preview.clear(); swingSound.stop(); hitSound.stop(); lastSoundTick = -1.0; soundPlaying = false;
        animation.reset(); particles.clear();
        for (BattleworkPreviewActor actor : actors) actor.clear(); configured.clear();
    }

    /**
     * Opens the skill example when there is a skill, the particle editor when there is only an
     * effect, or the hitbox example when there is a hitbox; with none of these, no screen opens.
     */
    @Override public void openExample(Screen returnScreen) {
        if (setup.skill != null) Minecraft.getInstance().gui.setScreen(BattleworkEditorScreen.tutorialExample(returnScreen, BattleworkTutorialExamples.document(setup)));
        else if (setup.hitbox == null && setup.effect != null) Minecraft.getInstance().gui.setScreen(BattleworkEditorScreen.particleEditor(returnScreen,
            ParticleDocument.of(setup.effect), "", false, null));
        else if (setup.hitbox != null) {
            BattleworkDocument document = BattleworkTutorialExamples.document(setup);
            // When a demo clip is active, the example takes the deepCopy of the caster's model and
            // texture, and the clip is bound to the windup, action and recovery stages of every
            // pattern.
            if (animationClip != null) {
                document.previewNpcModel = actorDocument.previewNpcModel == null ? null
                        : actorDocument.previewNpcModel.deepCopy();
                document.previewTexture = actorDocument.previewTexture;
                for (var pattern : document.patterns) {
                    for (var stage : List.of(pattern.windup, pattern.action, pattern.recovery)) BattleworkAnimationCatalog.bind(
                            stage.animation, animationClip.provider, animationClip.id);
                }
            }
            Minecraft.getInstance().gui.setScreen(setup.firstAttackPractice
                    ? BattleworkEditorScreen.firstAttackExample(returnScreen,
                    document) : BattleworkEditorScreen.tutorialExample(returnScreen, document));
        }
    }
}
