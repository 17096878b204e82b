/*
 * Drives the particle-effect page of the Battleworks editor: it lists the document's particle
 * effects, lays out a preview toolbar, a layer timeline and a paged inspector, and routes mouse
 * input back into those areas. Each rebuild runs build, which turns the current selection into
 * Host widgets whose callbacks edit BattleworkDocument objects directly and then ask the host to
 * rebuild. Each frame runs render, which draws the 3D preview, the timeline bars and the playback
 * cursor. The preview clock, camera angles, selection indices and drag state are shared by build,
 * render, click, drag, scroll and release, so build must run before render because render reads
 * the speed-control position that build records.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

import net.lorvifen.cnpcirons.CnpcIronsText;
import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;
import net.lorvifen.cnpcirons.battleworks.BattleworkParticleEffect;
import net.lorvifen.cnpcirons.battleworks.ParticleTypes;
import net.lorvifen.cnpcirons.client.PreviewSpeedControl;
import net.lorvifen.cnpcirons.foundation.api.client.EditorFlyoutUi;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelDocument;
import net.lorvifen.cnpcirons.foundation.client.DrmUiSkinRenderer;
import net.lorvifen.cnpcirons.foundation.client.GuiPoseScissor;
import net.lorvifen.cnpcirons.foundation.layout.LabelFlowLayout;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;

final class BattleworkParticleWorkspace {
    /**
     * Inspector page ids; the field page is an index into this array, and each id is also used to
     * build translation keys such as "page.timing".
     */
    static final String[] PAGES = {"timing", "source", "shape", "transform", "end", "motion"};
    /**
     * Shape ids offered by the shape picker, each turned into a label key and a "shape_help." key.
     */
    static final String[] SHAPES = {"point", "line", "ring", "arc", "sector", "pillar"};
    /**
     * Speed multipliers for the preview clock, shown through speedLabel, so 0.25 reads as "0.25"
     * and 1.0 as "1".
     */
    static final double[] PLAYBACK_SPEEDS = {0.1, 0.25, 0.5, 0.75, 1.0, 1.5, 2.0, 4.0};

    /**
     * Index into document.particleEffects; effect() clamps it into range before every read, so
     * removing an effect never leaves it pointing past the end.
     */
    int selectedEffect;
    /**
     * Index of the selected layer within the selected effect, clamped in build after the effect is
     * resolved.
     */
    int selectedLayer;
    int page;
    int layerScroll;
    int effectScroll;
    /**
     * Camera yaw and pitch in degrees, converted with Math.toRadians in dot; 35 and -22 are the
     * perspective view that the view picker restores.
     */
    double yaw = 35;
    double pitch = -22;
    /**
     * Preview zoom factor, kept between 0.25 and 4.0 by scroll.
     */
    double zoom = 1;
    /**
     * Timeline drag mode: -1 means none, 0 moves the selected layer's start handle, 1 moves its
     * end handle, and 2 only scrubs the playback cursor.
     */
    int drag = -1;
    boolean sceneDragging;
    boolean holdLastFrame = true;
    private final BattleworkPreviewPlayback clock = new BattleworkPreviewPlayback();
    final PreviewSpeedControl speedControl = new PreviewSpeedControl();

    /**
     * True while a timeline drag, a layer-scrollbar drag or a hint drag is in progress;
     * sceneDragging is not part of this test.
     */
    boolean captured() {
        return drag >= 0 || draggingLayers || draggingHint;
    }

    /**
     * Toolbar slot for the speed control, recorded during build and read by render.
     */
    private int speedX;
    private int speedY;
    private final ParticleScenePreview scene = new ParticleScenePreview();

    /**
     * Index into the selected layer's keyframes, clamped again wherever it is read because
     * keyframes can be removed underneath it.
     */
    private int selectedKey;
    /**
     * Distance from the top of the scrollbar thumb to the point where it was grabbed, so the thumb
     * does not jump when a drag starts.
     */
    private int layerGrab;
    private boolean draggingLayers;
    private boolean draggingHint;
    private final EditorLabelDocument previewHint = new EditorLabelDocument();

    /**
     * Widget callbacks that build uses to place controls; text, number and toggle return the y at
     * which the next row starts, which is why build chains their results into y.
     */
    interface Host {
        void button(int x, int y, int width, String label, Runnable action);

        int width(int minimum, String label);

        boolean singleEffect();

        void label(int x, int y, int width, String value);

        int text(
                String id,
                String label,
                int x,
                int y,
                int width,
                String value,
                Consumer<String> set
        );

        int number(
                String id,
                String label,
                int x,
                int y,
                int width,
                double value,
                DoubleConsumer set
        );

        void rebuild();

        void status(String message);

        void particles(Consumer<String> choose);

        void particleOptions(String particleId, String value, Consumer<String> set);

        void choices(
                String title,
                List<BattleworkChoicePicker.Choice> choices,
                Consumer<String> choose
        );

        int toggle(
                BattleworkEditorLayout.Rect area,
                int y,
                String label,
                boolean value,
                Runnable toggle
        );
    }

    /**
     * Clamps selectedEffect to 0..size-1 (0 when the list is empty) and returns that effect, or
     * null when the document has no particle effects.
     */
    BattleworkParticleEffect effect(BattleworkDocument document) {
        selectedEffect = clamp(selectedEffect, 0, Math.max(0, document.particleEffects.size() - 1));
        return document.particleEffects.isEmpty() ? null : document.particleEffects.get(selectedEffect);
    }

    /**
     * The loop does not break, so if several effects share effectId the last one wins, and an
     * unknown id leaves the current selection as it was. Layer selection, scroll, the simulated
     * scene and the clock are reset in every case.
     */
    void open(BattleworkDocument document, String effectId) {
        for (int index = 0; index < document.particleEffects.size(); index++) {
            if (document.particleEffects.get(index).id.equals(effectId)) {
                selectedEffect = index;
            }
        }
        selectedLayer = 0;
        layerScroll = 0;
        scene.clear();
        clock.restart(1, false);
    }

    /**
     * Rebuilds all widgets for the current state in four areas: effect list, preview toolbar,
     * timeline buttons and inspector. Any area whose layout flag is collapsed is skipped; the
     * method returns early once it finds no effect, no inspector or no layer to show.
     */
    void build(
            Host ui,
            BattleworkDocument document,
            BattleworkEditorLayout layout
    ) {
        if (!layout.listCollapsed) {
            ui.label(layout.list.x() + 10, layout.list.y() + 9, layout.list.width() - 40, t("title"));
            int y = layout.list.y() + 28;
            for (int index = 0; index < document.particleEffects.size(); index++) {
                // The loop index is copied into a final local so each button's callback captures
                // its own row.
                final int selected = index;
                ui.button(layout.list.x() + 8, y,
                        layout.list.width() - 16,
                        (index == selectedEffect ? "> " : "") + document.particleEffects.get(index).name,
                        () -> {
                            selectedEffect = selected;
                            layerScroll = 0;
                            selectedLayer = 0;
                            clock.restart(1, false);
                            ui.rebuild();
                        });
                y += 22;
            }
            // Adding and deleting effects is only offered when the host edits more than one
            // effect.
            if (!ui.singleEffect()) {
                int buttonWidth = ui.width(64, t("add_effect"));
                ui.button(layout.list.x() + 8, Math.max(layout.list.y() + 28, y) + 8,
                        buttonWidth, t("add_effect"), () -> {
                            // At most 128 effects may exist; above that the click only posts a
                            // status message.
                            if (document.particleEffects.size() >= 128) {
                                ui.status(t("limit"));
                                return;
                            }
                            BattleworkParticleEffect next = new BattleworkParticleEffect();
                            next.name = t("new_effect");
                            // Finds the smallest unused "particle_N" id, so with particle_1 and
                            // particle_3 present the new effect gets particle_2.
                            int number = 1;
                            while (contains(document, "particle_" + number)) {
                                number++;
                            }
                            next.id = "particle_" + number;
                            next.layers.add(newLayer());
                            document.particleEffects.add(next);
                            selectedEffect = document.particleEffects.size() - 1;
                            layerScroll = 0;
                            selectedLayer = 0;
                            clock.restart(next.durationTicks, false);
                            ui.rebuild();
                        });
                ui.button(layout.list.x() + 12 + buttonWidth,
                        Math.max(layout.list.y() + 28, y) + 8,
                        64, t("delete"), () -> {
                            // Deletion is refused while any pattern or death event still names
                            // this id as an effectId, so no action is left pointing at a missing
                            // effect.
                            BattleworkParticleEffect selected = effect(document);
                            if (selected == null) {
                                return;
                            }
                            if (referenced(document, selected.id)) {
                                ui.status(t("in_use"));
                            } else {
                                document.particleEffects.remove(selected);
                                ui.rebuild();
                            }
                        });
            }
        }

        BattleworkParticleEffect effect = effect(document);
        if (effect == null) {
            return;
        }
        // Layers may have been removed since the last rebuild, so the layer index is clamped
        // before any later code reads effect.layers with it.
        selectedLayer = clamp(selectedLayer, 0, Math.max(0, effect.layers.size() - 1));
        if (!layout.sceneCollapsed) {
            int controlX = layout.canvas.x() + 8;
            int controlY = layout.canvas.y() + 28;
            String play = t("play_pause");
            String restart = t("restart");
            String view = t(cameraView());
            String end = t(holdLastFrame ? "end_mode.hold" : "end_mode.disappear");
            String speed = speedLabel(clock.speed());
            // 94 pixels are held back for the speed control, which sits between restart and view.
            // Example: a 326 px canvas gives 216, then toolbarWidths takes 12 px of gaps, leaving
            // a 204 budget for the four buttons.
            int[] widths = toolbarWidths(layout.canvas.width() - 16 - 94,
                    new int[] {
                            ui.width(112, play), ui.width(84, restart),
                            ui.width(132, view), ui.width(132, end)
                    });
            int width = widths[0];
            ui.button(controlX, controlY, width, play, () -> {
                // A finished simulation cannot resume, so play then clears the scene and restarts
                // the clock instead of toggling pause.
                if (scene.finished()) {
                    scene.clear();
                    clock.restart(previewLimit(effect), true);
                } else {
                    clock.playOrPause(previewLimit(effect));
                }
            });
            controlX += width + 4;
            width = widths[1];
            ui.button(controlX, controlY, width, restart, () -> {
                scene.clear();
                clock.restart(previewLimit(effect), false);
            });
            controlX += width + 4;
            // The speed control is drawn by render rather than added as a Host widget, so only its
            // position is saved here.
            speedX = controlX;
            speedY = controlY;
            controlX += 94;
            width = widths[2];
            ui.button(controlX, controlY, width, view,
                    () -> ui.choices(t("choose_view"), cameraChoices(), id -> {
                        // Any choice other than "front" resets the camera to the default
                        // perspective angles.
                        if ("front".equals(id)) {
                            yaw = 0;
                            pitch = 0;
                        } else {
                            yaw = 35;
                            pitch = -22;
                        }
                        ui.rebuild();
                    }));
            controlX += width + 4;
            width = widths[3];
            ui.button(controlX, controlY, width, end,
                    () -> ui.choices(t("choose_end_mode"), endModeChoices(), id -> {
                        holdLastFrame = "hold".equals(id);
                        ui.rebuild();
                    }));
        }
        if (!layout.timelineCollapsed) {
            int layerAddWidth = ui.width(72, t("add_layer"));
            ui.button(layout.timeline.x() + 8, layout.timeline.y() + 5,
                    layerAddWidth,
                    t("add_layer"), () -> {
                        // At most 32 layers per effect; a new layer's endTick is set to
                        // durationTicks - 1 so it spans the whole effect.
                        if (effect.layers.size() >= 32) {
                            ui.status(t("limit"));
                            return;
                        }
                        BattleworkParticleEffect.Layer next = newLayer();
                        next.endTick = effect.durationTicks - 1;
                        effect.layers.add(next);
                        selectedLayer = effect.layers.size() - 1;
                        // The list is scrolled so the new, last row is in view, using the same 60
                        // px header allowance as render.
                        layerScroll = layerRows(effect, layout.timeline)
                                .reveal(selectedLayer, layerScroll,
                                        Math.max(1, layout.timeline.height() - 60));
                        ui.rebuild();
                    });
            ui.button(layout.timeline.x() + 12 + layerAddWidth, layout.timeline.y() + 5,
                    64, t("delete"), () -> {
                        if (!effect.layers.isEmpty()) {
                            // Removes by the index clamped earlier in build; rebuild afterwards
                            // clamps again for the shorter list.
                            effect.layers.remove(selectedLayer);
                        }
                        ui.rebuild();
                    });
        }
        if (layout.inspectorCollapsed) {
            return;
        }
        BattleworkEditorLayout.Form form = layout.inspectorForm();
        int x = form.controlX();
        int width = form.controlWidth();
        int y = layout.inspector.y() + 62;
        ui.label(layout.inspector.x() + 10, layout.inspector.y() + 9, layout.inspector.width() - 40, t("title"));
        ui.button(layout.inspector.x() + 12, layout.inspector.y() + 30, layout.inspector.width() - 24,
                t("page." + PAGES[page]), () -> ui.choices(t("choose_page"), pageChoices(), id -> {
                    // indexOf falls back to 0, so an unknown id opens the timing page.
                    page = indexOf(PAGES, id);
                    ui.rebuild();
                }));
        // Page 0 (timing) edits the effect's own name and duration before any layer fields, so
        // these two fields show even when the effect has no layers.
        if (page == 0) {
            y = ui.text("particle_name", t("name"), x, y, width,
                    effect.name, value -> effect.name = value);
            y = ui.number("particle_duration", t("duration"), x, y, width,
                    effect.durationTicks, value -> effect.durationTicks = (int) value);
        }
        // Every page below reads the selected layer, so nothing more is built for an effect with
        // no layers.
        if (effect.layers.isEmpty()) {
            return;
        }
        BattleworkParticleEffect.Layer layer = effect.layers.get(selectedLayer);
        // The layer's emission action holds the source, shape and transform settings as
        // string-keyed params, read with defaults when a key is absent.
        BattleworkDocument.Action action = layer.emission;
        if (page == 0) {
            y = ui.text("layer_name", t("layer"), x, y, width,
                    layer.name, value -> layer.name = value);
            y = ui.number("layer_start", t("start"), x, y, width,
                    layer.startTick, value -> layer.startTick = (int) value);
            y = ui.number("layer_end", t("end_tick"), x, y, width,
                    layer.endTick, value -> layer.endTick = (int) value);
            ui.number("layer_interval", t("interval"), x, y, width,
                    layer.intervalTicks, value -> layer.intervalTicks = (int) value);
        } else if (page == 1) {
            ui.button(layout.inspector.x() + 12, y, layout.inspector.width() - 24,
                    t("choose_particle"), () -> ui.particles(value -> {
                        // setParticle also resets particleData to the new type's default, so data
                        // meant for the previous type is not carried over.
                        setParticle(action, value);
                        ui.rebuild();
                    }));
            y += 24;
            y = ui.text("particle_id", t("particle_id"), x, y, width,
                    action.text("particleId", "minecraft:end_rod"),
                    value -> setParticle(action, value));
            String particleId = action.text("particleId", "minecraft:end_rod");
            String particleData = action.text("particleData", "");
            // The options picker only appears for particle types that ParticleTypes reports as
            // having suggested options.
            if (ParticleTypes.hasSuggestedOptions(particleId)) {
                ui.button(layout.inspector.x() + 12, y, layout.inspector.width() - 24,
                        t("choose_options"),
                        () -> ui.particleOptions(particleId, particleData, value -> {
                            action.params.put("particleData", value);
                            ui.rebuild();
                        }));
                y += 24;
            }
            // The raw data field shows when the type needs data or when data is already stored, so
            // existing data stays visible and editable.
            if (ParticleTypes.requiresData(particleId) || !particleData.isBlank()) {
                y = ui.text("particle_data", t("particle_data"), x, y, width,
                        particleData,
                        value -> action.params.put("particleData", value));
            }
            // The origin picker only appears when the host edits more than one effect.
            if (!ui.singleEffect()) {
                String origin = action.text("origin", "caster");
                ui.button(layout.inspector.x() + 12, y, layout.inspector.width() - 24,
                        t("origin") + ": " + t(origin),
                        () -> ui.choices(t("choose_origin"), originChoices(), value -> {
                            action.params.put("origin", value);
                            ui.rebuild();
                        }));
                y += 24;
                // Only the "position" origin uses an anchor id, which defaults to "main".
                if ("position".equals(origin)) {
                    y = ui.text("particle_anchor", t("anchor"), x, y, width,
                            action.text("positionId", "main"),
                            value -> action.params.put("positionId", value));
                }
            }
            y = number(ui, action, "count", 1, x, y, width);
            y = number(ui, action, "spread", 0, x, y, width);
            number(ui, action, "speed", 0, x, y, width);
        } else if (page == 2) {
            // The defaults passed below are what the fields show when the action has no value for
            // that key; number writes a value only when the user edits it.
            String shape = action.text("shape", "ring");
            ui.button(layout.inspector.x() + 12, y, layout.inspector.width() - 24,
                    t("shape") + ": " + t(shape),
                    () -> ui.choices(t("choose_shape"), shapeChoices(), value -> {
                        action.params.put("shape", value);
                        ui.rebuild();
                    }));
            y += 24;
            y = number(ui, action, "samples", 24, x, y, width);
            y = number(ui, action, "radius", 2, x, y, width);
            y = number(ui, action, "height", 3, x, y, width);
            y = number(ui, action, "length", 5, x, y, width);
            y = number(ui, action, "startAngle", -60, x, y, width);
            number(ui, action, "endAngle", 60, x, y, width);
        } else if (page == 3) {
            // Offsets and rotation of the emission, each defaulting to 0.
            for (String key : new String[] {"offsetX", "offsetY", "offsetZ", "yaw", "pitch"}) {
                y = number(ui, action, key, 0, x, y, width);
            }
        } else if (page == 4) {
            // Page 4 edits the layer's end values, which are used together with the interpolate
            // flag toggled here.
            y = ui.toggle(layout.inspector, y, t("interpolate"), layer.interpolate, () -> {
                layer.interpolate = !layer.interpolate;
                ui.rebuild();
            });
            y = ui.number("end_radius", t("radius"), x, y, width,
                    layer.endRadius, value -> layer.endRadius = value);
            y = ui.number("end_height", t("height"), x, y, width,
                    layer.endHeight, value -> layer.endHeight = value);
            y = ui.number("end_yaw", t("yaw"), x, y, width,
                    layer.endYaw, value -> layer.endYaw = value);
            y = ui.number("end_x", t("offsetX"), x, y, width,
                    layer.endX, value -> layer.endX = value);
            y = ui.number("end_y", t("offsetY"), x, y, width,
                    layer.endY, value -> layer.endY = value);
            ui.number("end_z", t("offsetZ"), x, y, width,
                    layer.endZ, value -> layer.endZ = value);
        } else {
            int buttonX = layout.inspector.x() + 12;
            // Page 5 manages keyframes; a layer may hold at most 64 of them.
            ui.button(buttonX, y, 80, t("add_key"), () -> {
                if (layer.keyframes.size() >= 64) {
                    ui.status(t("limit"));
                    return;
                }
                BattleworkParticleEffect.Keyframe key =
                        new BattleworkParticleEffect.Keyframe();
                // The key goes at the current preview tick, capped at durationTicks - 1. Its
                // values are sampled from layer.at for that tick, so adding a key records what the
                // layer shows at that moment.
                key.tick = Math.min(effect.durationTicks - 1,
                        (int) clock.current(previewLimit(effect)));
                BattleworkDocument.Action sampled = layer.at(key.tick);
                key.x = sampled.decimal("offsetX", 0);
                key.y = sampled.decimal("offsetY", 0);
                key.z = sampled.decimal("offsetZ", 0);
                key.radius = sampled.decimal("radius", 2);
                key.yaw = sampled.decimal("yaw", 0);
                // Any existing key at the same tick is replaced rather than duplicated.
                layer.keyframes.removeIf(candidate -> candidate.tick == key.tick);
                layer.keyframes.add(key);
                layer.clamp(effect.durationTicks);
                // The new key is looked up again after layer.clamp instead of assuming it is last,
                // so the selection follows it.
                selectedKey = layer.keyframes.indexOf(key);
                ui.rebuild();
            });
            ui.button(buttonX + ui.width(80, t("add_key")) + 4, y, 64, t("delete"), () -> {
                if (!layer.keyframes.isEmpty()) {
                    // Removes the clamped selection, so a stale selectedKey still deletes a real
                    // key.
                    layer.keyframes.remove(clamp(selectedKey, 0, layer.keyframes.size() - 1));
                }
                ui.rebuild();
            });
            y += 24;
            if (layer.keyframes.isEmpty()) {
                ui.label(buttonX, y, layout.inspector.width() - 24, t("key_hint"));
                return;
            }
            selectedKey = clamp(selectedKey, 0, layer.keyframes.size() - 1);
            ui.button(buttonX, y, layout.inspector.width() - 24,
                    t("key") + " " + (selectedKey + 1) + " / " + layer.keyframes.size(),
                    () -> ui.choices(t("choose_key"), keyChoices(layer), id -> {
                        // Choice ids are list indices written by keyChoices, parsed back and
                        // clamped in case the list changed.
                        selectedKey = clamp(Integer.parseInt(id), 0, layer.keyframes.size() - 1);
                        ui.rebuild();
                    }));
            y += 24;
            BattleworkParticleEffect.Keyframe key = layer.keyframes.get(selectedKey);
            y = ui.number("key_tick", t("start"), x, y, width,
                    key.tick, value -> key.tick = (int) value);
            y = ui.number("key_x", t("offsetX"), x, y, width,
                    key.x, value -> key.x = value);
            y = ui.number("key_y", t("offsetY"), x, y, width,
                    key.y, value -> key.y = value);
            y = ui.number("key_z", t("offsetZ"), x, y, width,
                    key.z, value -> key.z = value);
            y = ui.number("key_radius", t("radius"), x, y, width,
                    key.radius, value -> key.radius = value);
            ui.number("key_yaw", t("yaw"), x, y, width,
                    key.yaw, value -> key.yaw = value);
        }
    }

    /**
     * Draws both panels every frame. When no effect exists it only shows an empty-state message in
     * the canvas. Otherwise it advances nothing itself but reads the clock, draws the grid, origin
     * marker and simulated particles, and then the timeline rows and cursor.
     */
    void render(
            GuiGraphicsExtractor graphics,
            Font font,
            BattleworkDocument document,
            BattleworkEditorLayout layout
    ) {
        BattleworkEditorUi.innerPanel(graphics, layout.canvas);
        BattleworkEditorUi.innerPanel(graphics, layout.timeline);
        BattleworkParticleEffect effect = effect(document);
        BattleworkEditorUi.header(graphics, font, layout.canvas, t("preview"));
        if (effect == null) {
            if (!layout.sceneCollapsed) {
                BattleworkEditorUi.centeredEmpty(graphics, font, layout.canvas, t("empty"), t("add_hint"));
            }
            return;
        }
        // time is a fractional tick from the clock; tick is its whole part, capped at the last
        // tick of the effect.
        double time = clock.current(previewLimit(effect));
        int tick = Math.min(effect.durationTicks - 1, (int) time);
        if (!layout.sceneCollapsed) {
            // Uses the slot that build recorded; the clock's speed getter and setter are passed as
            // method references so the control reads and writes the clock directly.
            speedControl.render(graphics, font, speedX, speedY, -1, -1, clock::speed, clock::speed);
            BattleworkEditorLayout.Rect preview = previewBounds(layout);
            graphics.fill(preview.x(), preview.y(), preview.right(), preview.bottom(), 0xFF111820);
            // The grid runs from -6 to 6, so 13 units fit across min(width, height) / 14 at zoom
            // 1; a 280 px square preview gives 20 px per unit.
            double scale = Math.min(preview.width(), preview.height()) / 14.0 * zoom;
            for (int a = -6; a <= 6; a++) {
                for (int z = -6; z <= 6; z++) {
                    dot(graphics, preview, scale, a, 0, z, 0xFF394553, 1);
                }
            }
            dot(graphics, preview, scale, 0, 0, 0, 0xFFFFCC55, 3);
            // The scene is rendered before its finished state is checked, so finished reflects
            // this frame's simulation.
            scene.render(graphics, preview, effect, time, yaw, pitch, zoom, holdLastFrame);
            if (scene.finished()) {
                // After the simulation ends, the display time snaps to its completion time and a
                // playing clock is moved there, so the elapsed text and cursor stop where the
                // particles ended.
                time = scene.completedAt();
                if (clock.playing()) {
                    clock.seek(time, previewLimit(effect));
                }
            }
            // The hint line shows the simulation error when the scene reports one, otherwise the
            // usual preview hint.
            previewHint.text(List.of(CnpcIronsText.literal(
                    scene.error().isBlank()
                            ? t("preview_hint")
                            : t("preview_error") + ": " + scene.error()))
            );
            previewHint.bounds(font, layout.canvas.x() + 8,
                    layout.canvas.bottom() - 38, layout.canvas.width() - 16, 32);
            previewHint.draw(graphics, font, BattleworkEditorUi.secondary(), false, false);
        }
        if (!layout.timelineCollapsed) {
            BattleworkEditorLayout.Rect timeline = layout.timeline;
            int lineX = timeX(timeline);
            int width = timeWidth(timeline);
            BattleworkEditorUi.singleLineText(graphics, font,
                    t("elapsed", seconds(time), seconds(effect.durationTicks)),
                    timeline.x() + 156, timeline.y() + 7, timeline.width() - 162, 16,
                    BattleworkEditorUi.primary(), false);
            // Five ruler marks at quarters of the effect; labels use integer division of the last
            // tick, so a 40-tick effect shows 0, 9, 19, 29, 39.
            for (int mark = 0; mark <= 4; mark++) {
                int x = lineX + width * mark / 4;
                graphics.fill(x, timeline.y() + 46, x + 1, timeline.bottom() - 8, 0xFF35414C);
                graphics.text(font, Integer.toString((effect.durationTicks - 1) * mark / 4),
                        Math.min(x, timeline.right() - 26), timeline.y() + 32,
                        BattleworkEditorUi.secondary(), false);
            }

            LabelFlowLayout.Rows metrics = layerRows(effect, timeline);
            int listHeight = Math.max(1, timeline.height() - 60);
            // Scroll is clamped here against the current row heights, which also bounds the
            // unclamped value that scroll() leaves behind.
            layerScroll = metrics.clampScroll(layerScroll, listHeight);
            GuiPoseScissor.push(graphics, timeline.x() + 4, timeline.y() + 50,
                    timeline.width() - 14, listHeight);
            for (int index = 0; index < effect.layers.size(); index++) {
                int y = timeline.y() + 50 + metrics.top(index) - layerScroll;
                int rowHeight = metrics.height(index);
                // Rows wholly above the list area or starting below its bottom margin are skipped;
                // the scissor clips the rest.
                if (y + rowHeight <= timeline.y() + 50 || y >= timeline.bottom() - 10) {
                    continue;
                }
                BattleworkParticleEffect.Layer layer = effect.layers.get(index);
                BattleworkEditorUi.text(graphics, font, layer.name,
                        timeline.x() + 8, y + 5, lineX - timeline.x() - 16,
                        rowHeight - 10,
                        BattleworkEditorUi.primary(), false);
                int start = tickX(timeline, effect, layer.startTick);
                int end = tickX(timeline, effect, layer.endTick);
                int centerY = y + rowHeight / 2;
                // The bar is at least 3 px wide, so a layer whose start and end ticks are equal
                // still shows.
                graphics.fill(start, centerY - 7, Math.max(start + 3, end + 1), centerY + 7,
                        index == selectedLayer ? 0xFFBE984B : 0xFF437A9C);
                graphics.fill(start, centerY - 9, start + 2, centerY + 9, 0xFFE8DDAD);
                graphics.fill(end - 1, centerY - 9, end + 1, centerY + 9, 0xFFE8DDAD);
                for (BattleworkParticleEffect.Keyframe key : layer.keyframes) {
                    int keyX = tickX(timeline, effect, key.tick);
                    graphics.fill(keyX - 2, centerY - 3, keyX + 2, centerY + 3, 0xFFFFFFFF);
                }
            }
            graphics.nextStratum();
            graphics.disableScissor();
            // The scrollbar is drawn after the scissor is released so it is not clipped by the row
            // area.
            EditorFlyoutUi.Scrollbar scrollbar = layerBar(effect, timeline);
            if (scrollbar.visible()) {
                DrmUiSkinRenderer.drawClientScrollbar(graphics, scrollbar.x(), scrollbar.y(),
                        scrollbar.width(), scrollbar.height(), scrollbar.thumbY(),
                        scrollbar.thumbHeight(), true, draggingLayers);
            }
            // The cursor uses the capped whole tick, not the fractional time.
            int cursor = tickX(timeline, effect, tick);
            graphics.fill(cursor, timeline.y() + 46, cursor + 1, timeline.bottom() - 8, 0xFFF4F1D5);
        }
    }

    /**
     * Handles a press and reports whether it was consumed. Priority runs hint, speed control, 3D
     * preview (starts scene rotation) and then the timeline, so an earlier area wins where areas
     * overlap.
     */
    boolean click(
            Host ui,
            BattleworkDocument document,
            BattleworkEditorLayout layout,
            double x,
            double y
    ) {
        if (previewHint.mouseClicked(x, y, 0)) {
            draggingHint = true;
            return true;
        }
        if (!layout.sceneCollapsed && speedControl.click(x, y, 0)) {
            return true;
        }
        BattleworkParticleEffect effect = effect(document);
        if (effect != null
                && !layout.sceneCollapsed) {
            BattleworkEditorLayout.Rect preview = previewBounds(layout);
            if (preview.contains(x, y)) {
                sceneDragging = true;
                return true;
            }
        }
        BattleworkEditorLayout.Rect box = layout.timeline;
        // The top 30 px of the timeline hold the add and delete buttons, so presses there are left
        // to the host.
        if (effect == null
                || layout.timelineCollapsed
                || !box.contains(x, y)
                || y < box.y() + 30) {
            return false;
        }
        EditorFlyoutUi.Scrollbar scrollbar = layerBar(effect, box);
        if (scrollbar.contains(x, y)) {
            draggingLayers = true;
            // Records the grab offset and applies it at once, so a press on the track moves the
            // thumb right away.
            layerGrab = scrollbar.grabOffset(y);
            dragLayerScrollbar(effect, box, y);
            return true;
        }
        // Converts the press to content space by removing the list top (timeline y + 50) and
        // adding the scroll offset before asking which row contains it.
        int row = layerRows(effect, box).at(y - box.y() - 50 + layerScroll);
        if (y >= box.y() + 50 && row >= 0 && row < effect.layers.size()) {
            selectedLayer = row;
            BattleworkParticleEffect.Layer layer = effect.layers.get(selectedLayer);
            int startX = tickX(box, effect, layer.startTick);
            int endX = tickX(box, effect, layer.endTick);
            // Within 5 px of the start handle selects mode 0, within 5 px of the end handle mode
            // 1, and elsewhere on the row mode 2. Start is checked first, so a layer with equal
            // start and end ticks grabs the start handle.
            drag = Math.abs(x - startX) <= 5
                    ? 0
                    : Math.abs(x - endX) <= 5 ? 1 : 2;
        } else {
            // Presses in the ruler band or below the last row only scrub.
            drag = 2;
        }
        // The name column left of timeX does not move the playback cursor.
        if (x >= timeX(box)) {
            clock.seek(tickAt(box, effect, x), previewLimit(effect));
        }
        ui.rebuild();
        return true;
    }

    /**
     * Continues whatever click started: hint text drag first, then the layer scrollbar, then the
     * timeline handle or scrub. The preview rotation drag is handled through rotate instead.
     */
    void drag(
            BattleworkDocument document,
            BattleworkEditorLayout layout,
            double x,
            double y
    ) {
        if (previewHint.mouseDragged(x, y, 0)) {
            return;
        }
        BattleworkParticleEffect effect = effect(document);
        if (effect != null && draggingLayers) {
            dragLayerScrollbar(effect, layout.timeline, y);
            return;
        }
        if (effect == null || drag < 0) {
            return;
        }
        int tick = tickAt(layout.timeline, effect, x);
        if (drag < 2 && !effect.layers.isEmpty()) {
            BattleworkParticleEffect.Layer layer = effect.layers.get(selectedLayer);
            if (drag == 0) {
                // Start is capped at the end tick and end is floored at the start tick, so a drag
                // can never invert the layer's range.
                layer.startTick = Math.min(tick, layer.endTick);
            } else {
                layer.endTick = Math.max(tick, layer.startTick);
            }
        }
        // Every timeline drag mode also moves the playback cursor to the dragged tick.
        clock.seek(tick, previewLimit(effect));
    }

    /**
     * Angle math is shared with the hitbox preview; previewWidth lets the drag distance be scaled
     * to the preview size.
     */
    void rotate(double dragX, double dragY, double previewWidth) {
        BattleworkHitboxPreviewInteraction.View view =
                BattleworkHitboxPreviewInteraction.rotate(
                        (float) yaw, (float) pitch, dragX, dragY, previewWidth);
        yaw = view.yaw();
        pitch = view.pitch();
    }

    /**
     * Ends every drag at once, whichever one was active.
     */
    void release() {
        drag = -1;
        sceneDragging = false;
        draggingLayers = false;
        draggingHint = false;
        previewHint.mouseReleased(0);
    }

    /**
     * Wheel handling follows the same priority idea as click: hint, then timeline (24 px per
     * notch, floored at 0 but capped only by the next render), then the effect list, then canvas
     * zoom in steps of 0.15.
     */
    boolean scroll(BattleworkEditorLayout layout, double x, double y, double delta) {
        if (previewHint.wheel(x, y, delta)) {
            return true;
        }
        if (!layout.timelineCollapsed && layout.timeline.contains(x, y)) {
            layerScroll = Math.max(0, layerScroll - (int) Math.round(delta * 24));
            return true;
        }
        if (!layout.listCollapsed && layout.list.contains(x, y)) {
            effectScroll = Math.max(0, effectScroll - (int) Math.signum(delta));
            return true;
        }
        if (!layout.sceneCollapsed && layout.canvas.contains(x, y)) {
            zoom = Math.max(0.25, Math.min(4.0, zoom + Math.signum(delta) * 0.15));
            return true;
        }
        return false;
    }

    /**
     * Projects a world point with the current camera: it rotates around the vertical axis by yaw,
     * then tilts by pitch, and uses only the rotated x and y. The origin is placed at the
     * horizontal centre and 65% down the preview. Points within size pixels of an edge are skipped
     * rather than clipped.
     */
    private void dot(
            GuiGraphicsExtractor graphics,
            BattleworkEditorLayout.Rect preview,
            double scale,
            double x,
            double y,
            double z,
            int color,
            int size
    ) {
        double yawRadians = Math.toRadians(yaw);
        double pitchRadians = Math.toRadians(pitch);
        double rotatedX = x * Math.cos(yawRadians) + z * Math.sin(yawRadians);
        double rotatedZ = -x * Math.sin(yawRadians) + z * Math.cos(yawRadians);
        double rotatedY = y * Math.cos(pitchRadians) + rotatedZ * Math.sin(pitchRadians);
        int screenX = (int) (preview.x() + preview.width() * 0.5 + rotatedX * scale);
        int screenY = (int) (preview.y() + preview.height() * 0.65 - rotatedY * scale);
        if (screenX < preview.x() + size || screenX >= preview.right() - size
                || screenY < preview.y() + size || screenY >= preview.bottom() - size) {
            return;
        }
        graphics.fill(screenX - size, screenY - size, screenX + size, screenY + size, color);
    }

    /**
     * Number of 22 px rows that fit below the 60 px timeline header, never less than 1; a 170 px
     * timeline gives 5.
     */
    static int rows(BattleworkEditorLayout.Rect timeline) {
        return Math.max(1, (timeline.height() - 60) / 22);
    }

    void close() {
        scene.clear();
    }

    /**
     * Each row is as tall as its wrapped layer name plus 10 px, at least 22. The client font is
     * fetched here because click and build call this without a Font argument.
     */
    private LabelFlowLayout.Rows layerRows(
            BattleworkParticleEffect effect,
            BattleworkEditorLayout.Rect timeline
    ) {
        Font currentFont = Minecraft.getInstance().font;
        int textWidth = timeX(timeline) - timeline.x() - 16;
        return new LabelFlowLayout.Rows(
                effect.layers.stream().map(layer -> Math.max(
                        22,
                        BattleworkEditorUi.height(currentFont, layer.name, textWidth) + 10
                )).toList(),
                2
        );
    }

    /**
     * Thumb height is track squared over content, kept between 14 and the track. Example: a 100 px
     * track with 250 px of rows gives a 40 px thumb and 150 px of scroll, and a scroll of 75 puts
     * the thumb 30 px down.
     */
    private EditorFlyoutUi.Scrollbar layerBar(
            BattleworkParticleEffect effect,
            BattleworkEditorLayout.Rect timeline
    ) {
        int track = Math.max(1, timeline.height() - 60);
        int content = layerRows(effect, timeline).totalHeight();
        int thumb = Math.min(track, Math.max(14, track * track / Math.max(1, content)));
        int maxScroll = Math.max(0, content - track);
        int y = timeline.y() + 50 + (track - thumb) * layerScroll / Math.max(1, maxScroll);
        return new EditorFlyoutUi.Scrollbar(
                timeline.right() - 7,
                timeline.y() + 50,
                4,
                track,
                y,
                thumb,
                maxScroll > 0
        );
    }

    /**
     * Inverse of layerBar: the thumb's travel over the track's free length is mapped onto
     * 0..maxScroll, so with a 100 px track and 40 px thumb, 30 px of travel gives a scroll of 75
     * when maxScroll is 150.
     */
    private void dragLayerScrollbar(
            BattleworkParticleEffect effect,
            BattleworkEditorLayout.Rect timeline,
            double mouseY
    ) {
        EditorFlyoutUi.Scrollbar scrollbar = layerBar(effect, timeline);
        int listHeight = timeline.height() - 60;
        int maxScroll = Math.max(0, layerRows(effect, timeline).totalHeight() - listHeight);
        layerScroll = clamp(
                (int) Math.round((mouseY - scrollbar.y() - layerGrab) * maxScroll
                        / Math.max(1, scrollbar.height() - scrollbar.thumbHeight())),
                0,
                maxScroll
        );
    }

    /**
     * Inset 8 px on each side and 56 px from the top to clear the header and toolbar; the bottom
     * ends 44 px above the canvas bottom, just above the 32 px hint box at bottom - 38.
     */
    static BattleworkEditorLayout.Rect previewBounds(BattleworkEditorLayout layout) {
        return new BattleworkEditorLayout.Rect(layout.canvas.x() + 8, layout.canvas.y() + 56,
                layout.canvas.width() - 16, Math.max(1, layout.canvas.height() - 100));
    }

    /**
     * Shrinks the widest button one pixel at a time until the buttons plus 4 px gaps fit, never
     * below 48 px each. Example: available 300 with preferred 112, 84, 132, 132 gives a budget of
     * 288 and ends at 72 each. If even 48 px each does not fit, the loop stops at 48.
     */
    static int[] toolbarWidths(int available, int[] preferred) {
        int[] widths = preferred.clone();
        int budget = Math.max(
                widths.length * 48,
                available - Math.max(0, widths.length - 1) * 4
        );
        for (int index = 0; index < widths.length; index++) {
            widths[index] = Math.max(48, widths[index]);
        }
        int total = java.util.Arrays.stream(widths).sum();
        // Ties go to the lowest index because only a strictly wider entry replaces the current
        // widest.
        while (total > budget) {
            int widest = -1;
            for (int index = 0; index < widths.length; index++) {
                if (widths[index] <= 48) {
                    continue;
                }
                if (widest < 0 || widths[index] > widths[widest]) {
                    widest = index;
                }
            }
            if (widest < 0) {
                break;
            }
            widths[widest]--;
            total--;
        }
        return widths;
    }

    /**
     * The name column takes a third of the box, at most 104 px; the tick area starts after it.
     */
    static int timeX(BattleworkEditorLayout.Rect box) {
        return box.x() + Math.min(104, box.width() / 3);
    }

    /**
     * Keeps 14 px on the right for the scrollbar and is at least 1 so tick math never divides by
     * zero.
     */
    static int timeWidth(BattleworkEditorLayout.Rect box) {
        return Math.max(1, box.right() - 14 - timeX(box));
    }

    /**
     * Maps tick 0 to timeX and the last tick to the right end. Example: a 200 px track and a
     * 21-tick effect put tick 10 at timeX + 100. A one-tick effect divides by 1 instead of 0.
     */
    static int tickX(
            BattleworkEditorLayout.Rect box,
            BattleworkParticleEffect effect,
            int tick
    ) {
        return timeX(box)
                + (int) Math.round(
                        (double) (timeWidth(box) * tick) / Math.max(1, effect.durationTicks - 1));
    }

    /**
     * Inverse of tickX, rounded and clamped to 0..durationTicks - 1, so presses left of or past
     * the track snap to the first or last tick.
     */
    static int tickAt(
            BattleworkEditorLayout.Rect box,
            BattleworkParticleEffect effect,
            double x
    ) {
        return clamp(
                (int) Math.round((x - timeX(box)) / timeWidth(box) * (effect.durationTicks - 1)),
                0,
                effect.durationTicks - 1
        );
    }

    /**
     * Shared inspector field for a numeric emission param: the widget id is "particle_" plus the
     * key, the label is the key's translation, and edits are stored as a double under the same
     * key.
     */
    private static int number(
            Host ui,
            BattleworkDocument.Action action,
            String key,
            double defaultValue,
            int x,
            int y,
            int width
    ) {
        return ui.number("particle_" + key, t(key), x, y, width,
                action.decimal(key, defaultValue), value -> action.params.put(key, value));
    }

    private static BattleworkParticleEffect.Layer newLayer() {
        BattleworkParticleEffect.Layer layer = new BattleworkParticleEffect.Layer();
        layer.name = t("layer");
        return layer;
    }

    private static boolean contains(BattleworkDocument document, String id) {
        return document.particleEffects.stream().anyMatch(effect -> effect.id.equals(id));
    }

    /**
     * Scans the windup, action and recovery stages of every pattern and then the death timeline
     * for any action whose effectId equals id; actions without one read as an empty string.
     */
    static boolean referenced(BattleworkDocument document, String id) {
        for (BattleworkDocument.Pattern pattern : document.patterns) {
            for (BattleworkDocument.Stage stage : List.of(pattern.windup, pattern.action,
                    pattern.recovery)) {
                for (BattleworkDocument.TimelineEvent event : stage.events) {
                    for (BattleworkDocument.Action action : event.actions) {
                        if (id.equals(action.text("effectId", ""))) {
                            return true;
                        }
                    }
                }
            }
        }
        for (BattleworkDocument.TimelineEvent event : document.death.events) {
            for (BattleworkDocument.Action action : event.actions) {
                if (id.equals(action.text("effectId", ""))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * "front" only when both angles are within 0.01 degrees of zero; any other camera counts as
     * perspective.
     */
    private String cameraView() {
        return Math.abs(yaw) < 0.01 && Math.abs(pitch) < 0.01 ? "front" : "perspective";
    }

    private static List<BattleworkChoicePicker.Choice> pageChoices() {
        return choices(PAGES, "page.", "page_help.");
    }

    private static List<BattleworkChoicePicker.Choice> shapeChoices() {
        return choices(SHAPES, "", "shape_help.");
    }

    private static List<BattleworkChoicePicker.Choice> originChoices() {
        return choices(new String[] {"caster", "target", "position"},
                "", "origin_help.");
    }

    private static List<BattleworkChoicePicker.Choice> cameraChoices() {
        return choices(new String[] {"perspective", "front"}, "", "view_help.");
    }

    private static List<BattleworkChoicePicker.Choice> endModeChoices() {
        return choices(
                new String[] {"hold", "disappear"},
                "end_mode.",
                "end_mode_help."
        );
    }

    /**
     * Builds one choice per playback speed, using the speed as id and speedLabel for the label.
     */
    private static List<BattleworkChoicePicker.Choice> speedChoices() {
        return java.util.Arrays.stream(PLAYBACK_SPEEDS).mapToObj(speed ->
                new BattleworkChoicePicker.Choice(Double.toString(speed), speedLabel(speed), "",
                        t("speed_help"))).toList();
    }

    /**
     * The clock limit comes from ParticlePreviewSimulation for the effect's duration, so the clock
     * and the simulation agree on the end of playback.
     */
    static int previewLimit(BattleworkParticleEffect effect) {
        return ParticlePreviewSimulation.limit(effect.durationTicks);
    }

    /**
     * Converts ticks to seconds by dividing by 20, with two decimals and a fixed locale; 30 ticks
     * gives "1.50".
     */
    private static String seconds(double ticks) {
        return String.format(Locale.ROOT, "%.2f", ticks / 20);
    }

    /**
     * stripTrailingZeros removes redundant decimals, so 1.0 prints as "1" and 1.5 as "1.5".
     */
    private static String speedLabel(double speed) {
        return t(
                "speed_value",
                BigDecimal.valueOf(speed).stripTrailingZeros().toPlainString()
        );
    }

    /**
     * Choice ids are keyframe list indices, which the key picker parses back; labels show the
     * 1-based number and the key's tick.
     */
    private static List<BattleworkChoicePicker.Choice> keyChoices(
            BattleworkParticleEffect.Layer layer
    ) {
        ArrayList<BattleworkChoicePicker.Choice> choices = new ArrayList<>();
        for (int index = 0; index < layer.keyframes.size(); index++) {
            BattleworkParticleEffect.Keyframe key = layer.keyframes.get(index);
            choices.add(new BattleworkChoicePicker.Choice(
                    Integer.toString(index),
                    t("key") + " " + (index + 1) + " · " + key.tick + "t",
                    "",
                    t("key_choice_help")
            ));
        }
        return choices;
    }

    /**
     * Each value becomes a choice whose label and help text are translations of the value with the
     * given prefixes, so "ring" with "shape_help." reads key "shape_help.ring".
     */
    private static List<BattleworkChoicePicker.Choice> choices(
            String[] values,
            String labelPrefix,
            String helpPrefix
    ) {
        return java.util.Arrays.stream(values).map(value ->
                new BattleworkChoicePicker.Choice(value, t(labelPrefix + value), "",
                        t(helpPrefix + value))).toList();
    }

    /**
     * Returns 0 when current is not in values.
     */
    private static int indexOf(String[] values, String current) {
        for (int index = 0; index < values.length; index++) {
            if (values[index].equals(current)) {
                return index;
            }
        }
        return 0;
    }

    /**
     * A blank default removes particleData entirely, so the stored params only carry data the new
     * particle type provides.
     */
    private static void setParticle(BattleworkDocument.Action action, String particleId) {
        action.params.put("particleId", particleId);
        String data = ParticleTypes.defaultData(particleId);
        if (data.isBlank()) {
            action.params.remove("particleData");
        } else {
            action.params.put("particleData", data);
        }
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * All editor text keys share one prefix; arguments fill the translation's format placeholders.
     */
    private static String t(String suffix, Object... arguments) {
        return I18n.get("editor.lorvifen_battleworks.particle_maker." + suffix, arguments);
    }
}
