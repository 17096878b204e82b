/*
 * Builds the inspector rows for a hitbox preview: the target dummy's offset, yaw, scale and
 * visibility, the preview model's yaw, and collapse toggles for combat simulator panels. The
 * builders lay rows out top-down from y 24 in fixed steps and return the next free y. Field edits
 * write back into this screen's fields through setter lambdas. Switches, resets and toggles change
 * state and then call rebuildWidgets, so every widget is recreated from the current values.
 */
package net.lorvifen.cnpcirons.client;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;

final class MobEditorScreen extends DrmScreen {
    private boolean hitboxTargetDummyVisible;
    /**
     * The preview model starts turned 90 degrees.
     */
    private float hitboxPreviewModelYaw = 90.0F;
    private double hitboxTargetDummyOffsetX;
    private double hitboxTargetDummyOffsetY;
    /**
     * The dummy starts 1 along Z and at 0 on X and Y.
     */
    private double hitboxTargetDummyOffsetZ = 1;
    private double hitboxTargetDummyScale = 1;
    private float hitboxTargetDummyYaw;
    /**
     * Loaded once when the screen is built and shared by every panel toggle, which saves it back
     * after each change.
     */
    private final MobCombatSimulatorState combatSimulatorState = MobCombatSimulatorLayoutStore.load();

    /**
     * Returns the y below its last row. Trace: section at 24, X/Y pair at 46, Z/yaw at 72, scale
     * at 98, visible switch at 124, transform section at 156, reset at 178, returning 208.
     */
    private int buildHitboxTargetInspector(int labelX, int fieldX, int fieldW,
                                           int leftLabelX, int leftFieldX, int rightLabelX, int rightFieldX, int pairFieldW) {
        int cy = 24;
        addHitboxInspectorSection(cy, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.section_target"));
        cy += 22;
        addHitboxInspectorDoubleField("hitbox_target_x", leftLabelX, leftFieldX, cy, pairFieldW, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.offset_x_short"), hitboxTargetDummyOffsetX, -32.0, 32.0, value -> hitboxTargetDummyOffsetX = value);
        addHitboxInspectorDoubleField("hitbox_target_y", rightLabelX, rightFieldX, cy, pairFieldW, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.offset_y_short"), hitboxTargetDummyOffsetY, -32.0, 32.0, value -> hitboxTargetDummyOffsetY = value);
        cy += 26;
        addHitboxInspectorDoubleField("hitbox_target_z", leftLabelX, leftFieldX, cy, pairFieldW, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.offset_z_short"), hitboxTargetDummyOffsetZ, -32.0, 32.0, value -> hitboxTargetDummyOffsetZ = value);
        // Yaw accepts -360 to 360 and is narrowed to float because the field is a float.
        addHitboxInspectorDoubleField("hitbox_target_yaw", rightLabelX, rightFieldX, cy, pairFieldW, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.yaw_short"), hitboxTargetDummyYaw, -360.0, 360.0, value -> hitboxTargetDummyYaw = (float) value);
        cy += 26;
        // Scale has tighter bounds (0.25 to 4) than the offsets, and its field is capped at 96
        // pixels wide.
        addHitboxInspectorDoubleField("hitbox_target_scale", labelX, fieldX, cy, Math.min(fieldW, 96), tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.model_scale_short"), hitboxTargetDummyScale, 0.25, 4.0, value -> hitboxTargetDummyScale = value);
        cy += 26;
        // The label is picked from the current flag, so it only updates once the widgets are
        // rebuilt.
        addHitboxInspectorSwitch(fieldX, cy, Math.min(fieldW, 96), hitboxTargetDummyVisible
             ? tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.target_steve_compact_on")
             : tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.target_steve_compact_off"), hitboxTargetDummyVisible, b -> {
            // Flips the screen's own flag rather than reading the switch, then rebuilds so the
            // on/off label matches.
            hitboxTargetDummyVisible = !hitboxTargetDummyVisible;
            rebuildWidgets();
        });
        // The +6 moves the label down to line up with the switch beside it.
        addHitboxInspectorRowText(labelX, cy + 6, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.visible_short"), 0xFFAEB7C5);

        cy += 32;
        addHitboxInspectorSection(cy, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.section_transform"));
        cy += 22;
        addHitboxInspectorButton(fieldX, cy, Math.min(fieldW, 76), tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.reset_target"), b -> {
            resetHitboxTargetDummy();
            rebuildWidgets();
        });
        addHitboxInspectorRowText(labelX, cy + 6, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.reset"), 0xFFAEB7C5);
        return cy + 30;
    }

    /**
     * Same layout scheme: section at 24, yaw at 46, reset at 72, returning 102.
     */
    private int buildHitboxModelInspector(int labelX, int fieldX, int fieldW,
                                          int leftLabelX, int leftFieldX, int rightLabelX, int rightFieldX, int pairFieldW) {
        int cy = 24;
        addHitboxInspectorSection(cy, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.section_model"));
        cy += 22;
        addHitboxInspectorDoubleField("hitbox_model_yaw", labelX, fieldX, cy, Math.min(fieldW, 96), tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.yaw_short"), hitboxPreviewModelYaw, -360.0, 360.0, value -> hitboxPreviewModelYaw = (float) value);
        cy += 26;
        addHitboxInspectorButton(fieldX, cy, Math.min(fieldW, 76), tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.reset_model_short"), b -> {
            resetHitboxPreviewModelView();
            rebuildWidgets();
        });
        addHitboxInspectorRowText(labelX, cy + 6, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.reset"), 0xFFAEB7C5);
        return cy + 30;
    }

    private void addSimulatorPanelToggle(MobCombatSimulatorState.Panel panel, MobCombatSimulatorLayout.Rect p) {
        // A missing panel or an empty rectangle adds no toggle.
        if (panel == null || p == null || p.w() <= 0 || p.h() <= 0) return;
        boolean collapsed = combatSimulatorState.panelCollapsed(panel);
        // A 20-wide button placed 22 from the right edge leaves a 2-pixel margin; it shows "+"
        // when the panel is collapsed and "-" when it is open.
        addButton(p.right() - 22, p.y() + 1, 20, collapsed ? "+" : "-", b -> {
            combatSimulatorState.togglePanel(panel);
            // Saving before the rebuild stores the new collapse state even if the screen closes
            // right after.
            MobCombatSimulatorLayoutStore.save(combatSimulatorState);
            rebuildWidgets();
        });
    }

}
