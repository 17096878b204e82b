/*
 * A single builder lays out the hitbox tab of a mob profile editor as a combat simulator: an
 * outliner, a scene preview, a toolbar, a playback transport, a timeline and an inspector. It
 * first computes panel rectangles from the shared MobCombatSimulatorState, then adds widgets for
 * each visible panel. Each widget's callback changes the profile document or that state, and most
 * then call rebuildWidgets so everything is laid out again from the new values. The builder also
 * writes the list, preview and inspector geometry fields at the bottom of the class, which later
 * code reads as the current screen rectangles.
 */
package net.lorvifen.cnpcirons.client;

import net.lorvifen.cnpcirons.MobProfileDocument;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;

/**
 * Holds editor selection as plain indices (pattern, hitbox, sweep/polygon point) and clamps them
 * each time the controls are built, so a shrunk list never leaves an index out of range for the
 * widgets made here.
 */
final class MobEditorScreen extends DrmScreen {

    /**
     * Document being edited; hitbox fields and point coordinates are written into it directly by
     * the inspector field callbacks.
     */
    private final MobProfileDocument profile;
    private String labelOwner = "";
    private final Scrollbar hitboxInspectorScroll = new Scrollbar();
    /**
     * Loaded once at construction and shared by every simulator button callback; it is saved back
     * to the layout store only when the layout is reset or reported as recovered.
     */
    private final MobCombatSimulatorState combatSimulatorState = MobCombatSimulatorLayoutStore.load();
    /**
     * Index into profile.patterns, stepped with modulo arithmetic by the outliner buttons so it
     * wraps at both ends.
     */
    private int activePattern;
    private int activeHitbox;
    /**
     * Starts empty and is replaced on every build with the rectangles computed from the current
     * workspace and state.
     */
    private MobCombatSimulatorLayout.Layout combatSimulatorLayout = MobCombatSimulatorLayout.Layout.empty();
    /**
     * Set when the target row in the outliner is chosen.
     */
    private boolean hitboxTargetDummyVisible;

    /**
     * Screen geometry passed into the builder; here it is only used to derive the section and
     * floating workspaces.
     */
    private record Layout(int left, int top, int width, int height, int mainX, int mainW, int contentY, int contentH) {}

    /**
     * Builds all hitbox-tab widgets in a fixed order: layout, panel toggles, outliner, toolbar,
     * transport, then the inspector. The inspector comes last because it may return early when
     * hidden and must leave its geometry fields zeroed.
     */
    private void buildHitboxesControls(Layout l, int x, int y, int w) {
        ensureHitboxList();
        // With an empty list the upper bound is max(0, -1) = 0, so the index becomes 0. If no
        // definition is selected after that, the method returns before creating any widgets.
        activeHitbox = clamp(activeHitbox, 0, Math.max(0, profile.hitboxes.size() - 1));
        MobProfileDocument.HitboxDefinition hitbox = selectedHitboxDefinition();
        if (hitbox == null) {
            return;
        }
        normalizeHitboxDefinitionForEditor(hitbox);
        MobCombatSimulatorLayout.Rect workspace = sectionPanelWorkspace(l);
        MobCombatSimulatorLayout.Rect floatingWorkspace = floatingPanelWorkspace(l);
        boolean sceneFocused = combatSimulatorState.sceneFocused();
        boolean leftPanelCollapsed = combatSimulatorState.leftPanelCollapsed();
        boolean rightPanelCollapsed = combatSimulatorState.rightPanelCollapsed();
        // Panels are placed in the docked section workspace, while floating panels get their own
        // area; the state decides which panels are collapsed, focused or floating.
        combatSimulatorLayout = MobCombatSimulatorLayout.compute(
                workspace.x(), workspace.y(), workspace.w(), workspace.h(),
                floatingWorkspace.x(), floatingWorkspace.y(), floatingWorkspace.w(), floatingWorkspace.h(),
                combatSimulatorState);
        // When the compute step reports that the panel layout was recovered, the corrected state
        // is persisted immediately so the stored layout matches what is shown.
        if (combatSimulatorState.consumePanelLayoutRecovered()) {
            MobCombatSimulatorLayoutStore.save(combatSimulatorState);
        }
        MobCombatSimulatorLayout.Rect outliner = combatSimulatorLayout.outliner();
        MobCombatSimulatorLayout.Rect scene = combatSimulatorLayout.scene();
        MobCombatSimulatorLayout.Rect toolbarFrame = combatSimulatorLayout.sceneToolbar();
        MobCombatSimulatorLayout.Rect transportFrame = combatSimulatorLayout.transport();
        MobCombatSimulatorLayout.Rect timelineFrame = combatSimulatorLayout.timeline();
        MobCombatSimulatorLayout.Rect toolbar = combatSimulatorLayout.content(MobCombatSimulatorState.Panel.TOOLBAR);
        MobCombatSimulatorLayout.Rect transport = combatSimulatorLayout.content(MobCombatSimulatorState.Panel.TRANSPORT);
        MobCombatSimulatorLayout.Rect inspector = combatSimulatorLayout.inspector();
        MobProfileDocument.MobPattern previewPattern = previewPatternForHitbox(hitbox);

        // Outliner and inspector toggles are hidden in scene focus mode; toolbar, transport and
        // timeline toggles are always added.
        if (!sceneFocused) {
            addSimulatorPanelToggle(MobCombatSimulatorState.Panel.OUTLINER, outliner);
            addSimulatorPanelToggle(MobCombatSimulatorState.Panel.INSPECTOR, inspector);
        }
        addSimulatorPanelToggle(MobCombatSimulatorState.Panel.TOOLBAR, toolbarFrame);
        addSimulatorPanelToggle(MobCombatSimulatorState.Panel.TRANSPORT, transportFrame);
        addSimulatorPanelToggle(MobCombatSimulatorState.Panel.TIMELINE, timelineFrame);

        // Outliner content is only built when the scene is not focused and the left panel is open;
        // otherwise the list geometry is zeroed in the else branch.
        if (!sceneFocused && !leftPanelCollapsed) {
            // Labels added while building the outliner belong to it; the previous owner is restored afterwards.
            String previousOwner = labelOwner;
            labelOwner = "outliner";
            try {
                // patternCount is captured by the three button callbacks at build time; each
                // rebuild captures a fresh count, and a count of 0 makes every click do nothing.
                int patternCount = profile.patterns == null ? 0 : profile.patterns.size();
                int patternButtonY = outliner.y() + 24;
                addButton(outliner.x() + 6, patternButtonY, 24,
                        tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.previous"),
                        b -> {
                            if (patternCount > 0) {
                                // Adding patternCount before the modulo keeps the result
                                // non-negative, e.g. active 0 with 3 patterns gives (0 - 1 + 3) %
                                // 3 = 2.
                                activePattern = (activePattern - 1 + patternCount) % patternCount;
                                // Switching pattern rewinds simulator time to 0 within the newly
                                // selected pattern's duration.
                                combatSimulatorState.setTime(0.0D, selectedPattern().durationTicks);
                                rebuildWidgets();
                            }
                        });
                // The middle button shows the previewed pattern's name and, when clicked, advances
                // to the next pattern just like the right arrow.
                addButton(outliner.x() + 34, patternButtonY, Math.max(54, outliner.w() - 68),
                        previewPattern == null ? tr("editor.lorvifen_battleworks.mob_profile_editor.none") : previewPattern.name,
                        b -> {
                            if (patternCount > 0) {
                                activePattern = (activePattern + 1) % patternCount;
                                combatSimulatorState.setTime(0.0D, selectedPattern().durationTicks);
                                rebuildWidgets();
                            }
                        });
                addButton(outliner.right() - 30, patternButtonY, 24,
                        tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.next"),
                        b -> {
                            if (patternCount > 0) {
                                activePattern = (activePattern + 1) % patternCount;
                                combatSimulatorState.setTime(0.0D, selectedPattern().durationTicks);
                                rebuildWidgets();
                            }
                        });

                int modeY = outliner.y() + 52;
                addSwitchButton(outliner.x() + 6, modeY, outliner.w() - 12,
                        combatSimulatorState.libraryEditMode()
                                ? tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.mode_edit")
                                : tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.mode_pattern"),
                        combatSimulatorState.libraryEditMode(),
                        b -> {
                            // Flips between the two modes: in library edit mode the click switches
                            // to PATTERN_RUN, otherwise to HITBOX_EDIT. The label above is chosen
                            // from the same flag.
                            combatSimulatorState.setMode(combatSimulatorState.libraryEditMode()
                                    ? MobCombatSimulatorState.Mode.PATTERN_RUN
                                    : MobCombatSimulatorState.Mode.HITBOX_EDIT);
                            rebuildWidgets();
                        });

                int sceneRowsY = outliner.y() + 78;
                // Splits the row into two buttons with a 6-pixel gap and 6-pixel margins, e.g.
                // width 180 gives (180 - 18) / 2 = 81 for each half, each at least 48.
                int halfSceneButton = Math.max(48, (outliner.w() - 18) / 2);
                addButton(outliner.x() + 6, sceneRowsY, halfSceneButton, tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.npc"),
                        b -> {
                            // Selecting the NPC row switches the inspector to the model inspector
                            // on rebuild.
                            hitboxSceneSelection = HitboxSceneSelection.NPC;
                            rebuildWidgets();
                        });
                addButton(outliner.x() + 12 + halfSceneButton, sceneRowsY, Math.max(48, outliner.w() - 18 - halfSceneButton),
                        tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.target"),
                        b -> {
                            // Selecting the target also makes the target dummy visible, and the
                            // inspector then shows the target builder.
                            hitboxSceneSelection = HitboxSceneSelection.TARGET;
                            hitboxTargetDummyVisible = true;
                            rebuildWidgets();
                        });

                int libraryY = sceneRowsY + 44;
                // The list geometry is stored in fields before completeList is called, so other
                // code can read where the hitbox list was drawn. It starts two rows below the
                // library button row.
                hitboxListX = outliner.x() + 6;
                hitboxListY = libraryY + 20 + 6;
                hitboxListW = outliner.w() - 12;
                hitboxListVisibleRows = 0;
                // The library button is only added if its 20-pixel row fits 4 pixels above the
                // outliner bottom. When it does not fit, the visible row count stays 0.
                if (libraryY + 20 <= outliner.bottom() - 4) {
                    addButton(outliner.x() + 6, libraryY, outliner.w() - 12,
                            tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.list"),
                            b -> openFlyout("hitbox_library", outliner.x() + 6, libraryY + 20 + 2, Math.max(160, outliner.w() - 12)));
                    // Rows are 20 pixels high and capped by the number of hitboxes, e.g. outliner
                    // bottom 300 and list top 188 give (300 - 188 - 8) / 20 = 5 rows.
                    hitboxListVisibleRows = Math.min(profile.hitboxes.size(), Math.max(0, (outliner.bottom() - hitboxListY - 8) / 20));
                }
                // Null entries are listed with an empty name. The height is at least 1 even when
                // no rows fit.
                completeList("hitbox", profile.hitboxes.stream().map(entry -> entry == null ? "" : entry.name).toList(),
                        hitboxListX, hitboxListY, hitboxListW, Math.max(1, hitboxListVisibleRows * 20));
            } finally {
                // Runs in finally so the previous owner is restored even if building the outliner
                // throws.
                labelOwner = previousOwner;
            }
        } else {
            hitboxListX = 0;
            hitboxListY = 0;
            hitboxListW = 0;
            hitboxListVisibleRows = 0;
        }

        // The preview area always mirrors the scene rectangle, whether or not the side panels are
        // shown.
        hitboxPreviewX = scene.x();
        hitboxPreviewY = scene.y();
        hitboxPreviewW = scene.w();
        hitboxPreviewH = scene.h();
        // A zero-width toolbar means the panel is collapsed, and none of its buttons are added.
        if (toolbar.w() > 0) {
            int cameraX = toolbar.x() + 4;
            int focusW = 52;
            // Focus and layout-reset buttons are anchored from the right edge; camera and toggle
            // buttons grow from the left into the space between.
            int focusX = toolbar.right() - focusW - 4;
            int layoutW = 58;
            int layoutX = focusX - layoutW - 4;
            // Camera buttons narrow with the toolbar: under 430 pixels they are 30 wide, under 520
            // they are 36, otherwise 44.
            int cameraW = toolbar.w() < 430 ? 30 : (toolbar.w() < 520 ? 36 : 44);
            addButton(cameraX, toolbar.y() + 1, cameraW,
                    tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.front"),
                    b -> combatSimulatorState.frontView());
            addButton(cameraX + cameraW + 4, toolbar.y() + 1, cameraW,
                    tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.side"),
                    b -> combatSimulatorState.sideView());
            addButton(cameraX + (cameraW + 4) * 2, toolbar.y() + 1, cameraW,
                    tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.top"),
                    b -> combatSimulatorState.topView());
            addButton(cameraX + (cameraW + 4) * 3, toolbar.y() + 1, cameraW,
                    tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.fit"),
                    b -> combatSimulatorState.resetView());
            int sceneToggleX = cameraX + (cameraW + 4) * 4;
            // Grid and collider toggles share the gap before the layout button, clamped to 44..68.
            // For example, a 500-wide toolbar at x 0 gives layoutX 382 and sceneToggleX 164, and
            // (382 - 164 - 8) / 2 = 105 is capped to 68.
            int sceneToggleW = Math.max(44, Math.min(68, (layoutX - sceneToggleX - 8) / 2));
            addToggleButton(sceneToggleX, toolbar.y() + 1, sceneToggleW, tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.grid"),
                    combatSimulatorState.showGrid(), b -> {
                        combatSimulatorState.toggleGrid();
                        rebuildWidgets();
                    });
            addToggleButton(sceneToggleX + sceneToggleW + 4, toolbar.y() + 1, sceneToggleW,
                    tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.colliders"),
                    combatSimulatorState.showBounds(), b -> {
                        combatSimulatorState.toggleBounds();
                        rebuildWidgets();
                    });
            addButton(layoutX, toolbar.y() + 1, layoutW,
                    tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.layout_reset"), b -> {
                        // Reset is saved to the store right away, unlike camera changes, which
                        // only update the in-memory state.
                        combatSimulatorState.resetPanelLayout();
                        MobCombatSimulatorLayoutStore.save(combatSimulatorState);
                        rebuildWidgets();
                    });
            addButton(focusX, toolbar.y() + 1, focusW,
                    tr(sceneFocused
                            ? "editor.lorvifen_battleworks.mob_profile_editor.simulator.focus_exit"
                            : "editor.lorvifen_battleworks.mob_profile_editor.simulator.focus"), b -> {
                        combatSimulatorState.toggleSceneFocused();
                        rebuildWidgets();
                    });
        }

        // At least 1 tick, even with no previewed pattern or a zero duration, so the step, play
        // and restart calls always receive a positive length.
        int duration = Math.max(1, previewPattern == null ? 1 : previewPattern.durationTicks);
        if (transport.w() > 0) {
            int tx = transport.x() + 4;
            addButton(tx, transport.y() + 1, 32, tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.restart"),
                    b -> {
                        // Restart rewinds the simulator and then replays the humanoid animation
                        // for the hitbox's preview action over the same duration.
                        combatSimulatorState.restart(false);
                        previewHumanoidAnimation(previewActionForHitbox(hitbox), duration);
                    });
            addButton(tx + 36, transport.y() + 1, 30, tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.step_back"),
                    b -> combatSimulatorState.step(-1, duration));
            addButton(tx + 70, transport.y() + 1, 50,
                    combatSimulatorState.playing()
                            ? tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.pause")
                            : tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.play"),
                    b -> {
                        // The playing flag is read before toggling, so the animation preview
                        // starts only when play begins, not when pausing.
                        boolean starting = !combatSimulatorState.playing();
                        combatSimulatorState.togglePlaying(duration);
                        if (starting) {
                            previewHumanoidAnimation(previewActionForHitbox(hitbox), duration);
                        }
                        rebuildWidgets();
                    });
            addButton(tx + 124, transport.y() + 1, 30, tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.step_forward"),
                    b -> combatSimulatorState.step(1, duration));
            // The label shows the current speed multiplier, and cycling speed rebuilds so the
            // label updates.
            addButton(tx + 158, transport.y() + 1, 46, format(combatSimulatorState.speed()) + "x",
                    b -> {
                        combatSimulatorState.cycleSpeed();
                        rebuildWidgets();
                    });
            // Loop switch width follows leftover transport width, clamped between 58 and 74.
            addSwitchButton(tx + 208, transport.y() + 1, Math.max(58, Math.min(74, transport.w() - 300)),
                    tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.loop"), combatSimulatorState.loop(),
                    b -> {
                        combatSimulatorState.toggleLoop();
                        rebuildWidgets();
                    });
        }

        // In scene focus the inspector rectangle and content height are zeroed, but the scroll
        // offset is kept.
        if (sceneFocused) {
            hitboxInspectorX = 0;
            hitboxInspectorY = 0;
            hitboxInspectorW = 0;
            hitboxInspectorH = 0;
            hitboxInspectorContentH = 0;
            return;
        }
        // A collapsed right panel zeroes the inspector and also resets the scroll offset to the
        // top.
        if (rightPanelCollapsed) {
            hitboxInspectorX = 0;
            hitboxInspectorY = 0;
            hitboxInspectorW = 0;
            hitboxInspectorH = 0;
            hitboxInspectorContentH = 0;
            hitboxInspectorScroll.value = 0;
            return;
        }
        hitboxInspectorX = inspector.x();
        // Content starts 22 pixels below the inspector top, leaving room for the panel header row.
        hitboxInspectorY = inspector.y() + 22;
        hitboxInspectorW = inspector.w();
        hitboxInspectorH = Math.max(0, inspector.h() - 22);
        // This clamp uses the content height from the previous build, so widgets are placed with
        // an offset that was valid then. The height measured in this build is applied by the clamp
        // at the end.
        hitboxInspectorScroll.value = clamp(hitboxInspectorScroll.value, 0, Math.max(0, hitboxInspectorContentH - hitboxInspectorH));
        int labelX = hitboxInspectorX + 12;
        // Leaves 26 pixels on the right for the scrollbar and padding. For example, an inspector
        // at x 0 that is 300 wide gives contentRight 274, fieldX min(88, 198) = 88 and fieldW 186.
        int contentRight = hitboxInspectorX + hitboxInspectorW - 16 - 10;
        int fieldX = Math.min(hitboxInspectorX + 88, contentRight - 76);
        int fieldW = Math.max(58, contentRight - fieldX);
        int pairGap = 12;
        int pairLabelW = 44;
        int pairInnerW = Math.max(0, contentRight - labelX);
        // Two label/field pairs share one row. With pairInnerW 262 the result is (262 - 12 - 88) /
        // 2 = 81, kept within 54..86, so the right field ends at 193 + 81 = 274.
        int pairFieldW = Math.min(86, Math.max(54, (pairInnerW - pairGap - pairLabelW * 2) / 2));
        int leftLabelX = labelX;
        int leftFieldX = leftLabelX + pairLabelW;
        int rightLabelX = leftFieldX + pairFieldW + pairGap;
        int rightFieldX = rightLabelX + pairLabelW;
        // If the right field would pass contentRight, the pair width is recomputed with a lower
        // floor of 50 and the right column is shifted left.
        if (rightFieldX + pairFieldW > contentRight) {
            pairFieldW = Math.max(50, (pairInnerW - pairGap - pairLabelW * 2) / 2);
            rightLabelX = leftFieldX + pairFieldW + pairGap;
            rightFieldX = rightLabelX + pairLabelW;
        }

        // cy is a content-space offset that grows by row height. Whatever its final value is
        // becomes the scrollable content height.
        int cy = 24;
        if (hitboxSceneSelection == HitboxSceneSelection.TARGET) {
            // Target and NPC inspectors lay out their own rows and return the content height they
            // used.
            cy = buildHitboxTargetInspector(labelX, fieldX, fieldW, leftLabelX, leftFieldX, rightLabelX, rightFieldX, pairFieldW);
        } else if (hitboxSceneSelection == HitboxSceneSelection.NPC) {
            cy = buildHitboxModelInspector(labelX, fieldX, fieldW, leftLabelX, leftFieldX, rightLabelX, rightFieldX, pairFieldW);
        } else {
            addHitboxInspectorSection(cy, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.section_identity"));
            cy += 22;
            addHitboxInspectorTextField("hitbox_definition_id", labelX, fieldX, cy, fieldW,
                    tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.id"), hitbox.id, value -> renameHitboxDefinition(hitbox, value));
            cy += 26;
            addHitboxInspectorTextField("hitbox_definition_name", labelX, fieldX, cy, fieldW,
                    tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.name"), hitbox.name, value -> hitbox.name = value == null ? "" : value);
            cy += 30;
            addHitboxInspectorSection(cy, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.section_transform"));
            cy += 22;
            // Each double field carries its allowed range: damage 0..2048, angles -360..360 and
            // offsets -32..32.
            addHitboxInspectorDoubleField("hitbox_definition_damage", leftLabelX, leftFieldX, cy, pairFieldW,
                    tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.damage_short"), hitbox.attackDamage, 0.0D, 2048.0D, value -> hitbox.attackDamage = value);
            addHitboxInspectorDoubleField("hitbox_definition_yaw", rightLabelX, rightFieldX, cy, pairFieldW,
                    tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.yaw_short"), hitbox.yaw, -360.0D, 360.0D, value -> hitbox.yaw = value);
            cy += 26;
            addHitboxInspectorDoubleField("hitbox_definition_offset_x", leftLabelX, leftFieldX, cy, pairFieldW,
                    tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.offset_x_short"), hitbox.offsetX, -32.0D, 32.0D, value -> hitbox.offsetX = value);
            addHitboxInspectorDoubleField("hitbox_definition_offset_y", rightLabelX, rightFieldX, cy, pairFieldW,
                    tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.offset_y_short"), hitbox.offsetY, -32.0D, 32.0D, value -> hitbox.offsetY = value);
            cy += 26;
            addHitboxInspectorDoubleField("hitbox_definition_offset_z", leftLabelX, leftFieldX, cy, pairFieldW,
                    tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.offset_z_short"), hitbox.offsetZ, -32.0D, 32.0D, value -> hitbox.offsetZ = value);
            addHitboxInspectorDoubleField("hitbox_definition_pitch", rightLabelX, rightFieldX, cy, pairFieldW,
                    tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.pitch_short"), hitbox.pitch, -360.0D, 360.0D, value -> hitbox.pitch = value);
            cy += 30;
            addHitboxInspectorSection(cy, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.section_shape"));
            cy += 22;
            // A copy of cy is needed because cy keeps changing and the lambda may only capture an
            // effectively final variable. It converts to a screen y so the shape flyout opens just
            // under the button.
            int shapeContentY = cy;
            addHitboxInspectorButton(fieldX, cy, fieldW, hitboxShapeLabel(hitbox.shape),
                    b -> openFlyout("hitbox_shape_type", fieldX, hitboxInspectorScreenY(shapeContentY) + 20 + 2, fieldW));
            addHitboxInspectorRowText(labelX, cy + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.shape"), 0xFFAEB7C5);
            cy += 26;
            // Shape-specific fields follow. Shapes that match no branch only get the shape
            // selector.
            if ("box".equals(hitbox.shape)) {
                addHitboxInspectorDoubleField("hitbox_definition_width", leftLabelX, leftFieldX, cy, pairFieldW,
                        tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.width_short"), hitbox.width, 0.05D, 64.0D, value -> hitbox.width = value);
                addHitboxInspectorDoubleField("hitbox_definition_depth", rightLabelX, rightFieldX, cy, pairFieldW,
                        tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.depth_short"), hitbox.depth, 0.05D, 64.0D, value -> hitbox.depth = value);
                cy += 26;
                addHitboxInspectorDoubleField("hitbox_definition_height", leftLabelX, leftFieldX, cy, pairFieldW,
                        tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.height_short"), hitbox.height, 0.05D, 64.0D, value -> hitbox.height = value);
                cy += 26;
            } else if ("capsule".equals(hitbox.shape)) {
                addHitboxInspectorDoubleField("hitbox_definition_thickness", leftLabelX, leftFieldX, cy, pairFieldW,
                        tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.thickness_short"), hitbox.thickness, 0.05D, 16.0D, value -> hitbox.thickness = value);
                addHitboxInspectorDoubleField("hitbox_definition_height", rightLabelX, rightFieldX, cy, pairFieldW,
                        tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.height_short"), hitbox.height, 0.05D, 64.0D, value -> hitbox.height = value);
                cy += 26;
            } else if ("sphere".equals(hitbox.shape)) {
                addHitboxInspectorDoubleField("hitbox_definition_radius", leftLabelX, leftFieldX, cy, pairFieldW,
                        tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.radius_short"), hitbox.radius, 0.05D, 32.0D, value -> hitbox.radius = value);
                cy += 26;
            } else if ("cylinder".equals(hitbox.shape)) {
                addHitboxInspectorDoubleField("hitbox_definition_radius", leftLabelX, leftFieldX, cy, pairFieldW,
                        tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.radius_short"), hitbox.radius, 0.05D, 32.0D, value -> hitbox.radius = value);
                addHitboxInspectorDoubleField("hitbox_definition_height", rightLabelX, rightFieldX, cy, pairFieldW,
                        tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.height_short"), hitbox.height, 0.05D, 64.0D, value -> hitbox.height = value);
                cy += 26;
            } else if ("sweep".equals(hitbox.shape)) {
                // Sweep reach is stored in the radius field, so it shares radius's 0.05..32 range.
                addHitboxInspectorDoubleField("hitbox_definition_reach", leftLabelX, leftFieldX, cy, pairFieldW,
                        tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.reach"), hitbox.radius, 0.05D, 32.0D, value -> hitbox.radius = value);
                addHitboxInspectorDoubleField("hitbox_definition_thickness", rightLabelX, rightFieldX, cy, pairFieldW,
                        tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.thickness_short"), hitbox.thickness, 0.05D, 16.0D, value -> hitbox.thickness = value);
                cy += 26;
                addHitboxInspectorIntegerField("hitbox_definition_steps", leftLabelX, leftFieldX, cy, pairFieldW,
                        tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.steps"), hitbox.sweepSteps, 2, 12, value -> {
                            // Steps are clamped to 2..12 again inside the callback, and the sweep
                            // points are seeded again to match the new count.
                            hitbox.sweepSteps = clamp(value, 2, 12);
                            seedSweepPoints(hitbox, true);
                        });
                cy += 26;
                addHitboxInspectorDoubleField("hitbox_definition_arc_sh", leftLabelX, leftFieldX, cy, pairFieldW,
                        tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.arc_start_h_short"), hitbox.arcStartH, -360.0D, 360.0D, value -> hitbox.arcStartH = value);
                addHitboxInspectorDoubleField("hitbox_definition_arc_sv", rightLabelX, rightFieldX, cy, pairFieldW,
                        tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.arc_start_v_short"), hitbox.arcStartV, -360.0D, 360.0D, value -> hitbox.arcStartV = value);
                cy += 26;
                addHitboxInspectorDoubleField("hitbox_definition_arc_eh", leftLabelX, leftFieldX, cy, pairFieldW,
                        tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.arc_end_h_short"), hitbox.arcEndH, -360.0D, 360.0D, value -> hitbox.arcEndH = value);
                addHitboxInspectorDoubleField("hitbox_definition_arc_ev", rightLabelX, rightFieldX, cy, pairFieldW,
                        tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.arc_end_v_short"), hitbox.arcEndV, -360.0D, 360.0D, value -> hitbox.arcEndV = value);
                cy += 26;
                // Two extra pixels of space before the points row.
                cy += 2;
                int pointCount = hitbox.points == null ? 0 : hitbox.points.size();
                // Clamped before use so get(activeHitboxPoint) below is in range; with no points
                // it becomes 0 and the fields are skipped.
                activeHitboxPoint = clamp(activeHitboxPoint, 0, Math.max(0, pointCount - 1));
                addHitboxInspectorRowText(labelX, cy + 6,
                        tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.points_count",
                                Integer.toString(Math.max(0, activeHitboxPoint + (pointCount == 0 ? 0 : 1))),
                                Integer.toString(pointCount)),
                        0xFFAEB7C5);
                addHitboxInspectorButton(fieldX, cy, 28, "<", b -> {
                    // Size is read again at click time rather than using pointCount, so the wrap
                    // uses the current list.
                    int size = hitbox.points == null ? 0 : hitbox.points.size();
                    if (size > 0) {
                        activeHitboxPoint = (activeHitboxPoint - 1 + size) % size;
                        rebuildWidgets();
                    }
                });
                addHitboxInspectorButton(fieldX + 34, cy, 28, ">", b -> {
                    int size = hitbox.points == null ? 0 : hitbox.points.size();
                    if (size > 0) {
                        activeHitboxPoint = (activeHitboxPoint + 1) % size;
                        rebuildWidgets();
                    }
                });
                addHitboxInspectorButton(fieldX + 68, cy, Math.max(54, fieldW - 68),
                        tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.points_reset"), b -> {
                            seedSweepPoints(hitbox, true);
                            rebuildWidgets();
                        });
                cy += 26;
                if (pointCount > 0) {
                    // The callbacks capture this Vec3Def object, so edits write straight into the
                    // point in the hitbox's list.
                    MobProfileDocument.Vec3Def point = hitbox.points.get(activeHitboxPoint);
                    addHitboxInspectorDoubleField("hitbox_definition_point_x", labelX, fieldX, cy, fieldW,
                            tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.point_x"), point.x, -32.0D, 32.0D, value -> point.x = value);
                    cy += 26;
                    addHitboxInspectorDoubleField("hitbox_definition_point_y", labelX, fieldX, cy, fieldW,
                            tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.point_y"), point.y, -32.0D, 32.0D, value -> point.y = value);
                    cy += 26;
                    addHitboxInspectorDoubleField("hitbox_definition_point_z", labelX, fieldX, cy, fieldW,
                            tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.point_z"), point.z, -32.0D, 32.0D, value -> point.z = value);
                    cy += 26;
                }
            } else if ("polygon".equals(hitbox.shape)) {
                // A polygon's height is a single full-width field, separate from its points.
                addHitboxInspectorDoubleField("hitbox_definition_height", labelX, fieldX, cy, fieldW,
                        tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.height"), hitbox.height, 0.05D, 64.0D, value -> hitbox.height = value);
                cy += 26;
                int pointCount = hitbox.points == null ? 0 : hitbox.points.size();
                activeHitboxPoint = clamp(activeHitboxPoint, 0, Math.max(0, pointCount - 1));
                addHitboxInspectorRowText(labelX, cy + 6,
                        tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.points_count",
                                Integer.toString(Math.max(0, activeHitboxPoint + (pointCount == 0 ? 0 : 1))),
                                Integer.toString(pointCount)),
                        0xFFAEB7C5);
                addHitboxInspectorButton(fieldX, cy, 28, "<", b -> {
                    int size = hitbox.points == null ? 0 : hitbox.points.size();
                    if (size > 0) {
                        activeHitboxPoint = (activeHitboxPoint - 1 + size) % size;
                        rebuildWidgets();
                    }
                });
                addHitboxInspectorButton(fieldX + 34, cy, 28, ">", b -> {
                    int size = hitbox.points == null ? 0 : hitbox.points.size();
                    if (size > 0) {
                        activeHitboxPoint = (activeHitboxPoint + 1) % size;
                        rebuildWidgets();
                    }
                });
                addHitboxInspectorButton(fieldX + 68, cy, Math.max(54, fieldW - 68),
                        tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.points_reset"), b -> {
                            // Points are seeded again in polygon form, unlike the sweep reset
                            // above.
                            seedPolygonPoints(hitbox, true);
                            rebuildWidgets();
                        });
                cy += 26;
                if (pointCount > 0) {
                    MobProfileDocument.Vec3Def point = hitbox.points.get(activeHitboxPoint);
                    // Polygon points only expose x and z; y is not edited here.
                    addHitboxInspectorDoubleField("hitbox_definition_point_x", labelX, fieldX, cy, fieldW,
                            tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.point_x"), point.x, -32.0D, 32.0D, value -> point.x = value);
                    cy += 26;
                    addHitboxInspectorDoubleField("hitbox_definition_point_z", labelX, fieldX, cy, fieldW,
                            tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.point_z"), point.z, -32.0D, 32.0D, value -> point.z = value);
                    cy += 26;
                }
            }
            // Bottom padding, added only after the hitbox definition sections.
            cy += 8;
        }

        // Stored so the next build and the scrollbar know the total inspector content height.
        hitboxInspectorContentH = cy;
        // Clamps again against the height just measured, e.g. content 400 in a 300-high view
        // allows offsets 0..100.
        hitboxInspectorScroll.value = clamp(hitboxInspectorScroll.value, 0, Math.max(0, hitboxInspectorContentH - hitboxInspectorH));
    }

    /**
     * Decides which inspector is built: the hitbox definition, the NPC model or the target.
     */
    private enum HitboxSceneSelection { HITBOX, NPC, TARGET }

    /**
     * Starts on the hitbox definition; only the outliner's NPC and target buttons change it here.
     */
    private HitboxSceneSelection hitboxSceneSelection = HitboxSceneSelection.HITBOX;

    /**
     * Index into the selected hitbox's points, shared by sweep and polygon editing and clamped
     * each build.
     */
    private int activeHitboxPoint;
    /**
     * The hitbox list rectangle and row count, written on every build and zeroed whenever the
     * outliner content is hidden.
     */
    private int hitboxListX;
    private int hitboxListY;
    private int hitboxListW;
    private int hitboxListVisibleRows;
    /**
     * Scene preview rectangle, copied from the computed scene rect on every build.
     */
    private int hitboxPreviewX;
    private int hitboxPreviewY;
    private int hitboxPreviewW;
    private int hitboxPreviewH;
    /**
     * Inspector viewport in screen space, zeroed when it is hidden or the scene is focused.
     */
    private int hitboxInspectorX;
    private int hitboxInspectorY;
    private int hitboxInspectorW;
    private int hitboxInspectorH;
    /**
     * Inspector content height in content space, starting from the 24-pixel initial offset, used
     * to limit the scroll offset.
     */
    private int hitboxInspectorContentH;
}
