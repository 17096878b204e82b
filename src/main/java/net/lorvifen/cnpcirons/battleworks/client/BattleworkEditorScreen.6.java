/*
 * Builds the editing pages of a battle editor screen that change a BattleworkDocument in place:
 * combat targeting and engagement, hit regions, mob BGM, parry, the selected phase, and the death
 * sequence. Each build method lays out rows from top to bottom by passing a running y through
 * layout helpers, each of which returns the y of the next row. Edits are written straight into the
 * document through callbacks. Toggles, list changes and pickers call rebuild() after they change
 * state. Selection indices for phases, death events and hit regions are kept in fields, and the
 * hit-region and death-event indices are clamped before use because their lists can shrink between
 * builds.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.lorvifen.cnpcirons.battleworks.BattleworkBgm;
import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;
import net.lorvifen.cnpcirons.client.EditorChoiceMenu;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;
import net.minecraft.client.gui.components.Button;

public final class BattleworkEditorScreen extends DrmScreen
{
    /**
     * Document being edited; every page reads its values from here and every control callback
     * writes back into it directly.
     */
    private BattleworkDocument document;
    /**
     * Index into document.phases of the phase shown on the phase page.
     */
    private int selectedPhase;
    /**
     * Index of the death event being edited; -1 means none is chosen, and buildDeathPage treats
     * any negative value as the first event.
     */
    private int selectedDeathEvent = -1;
    /**
     * Index of the hit region being edited; buildHitRegionsPage clamps it into range before
     * reading, and adding a region points it at the new entry.
     */
    private int selectedHitRegion;
    /**
     * Active choice picker; openPicker and the BGM sound button assign it and then call rebuild().
     */
    private BattleworkChoicePicker picker;
    /**
     * Plays and stops BGM previews for the Play and Stop buttons on the BGM page.
     */
    private final BattleworkSoundCatalog soundPreview = new BattleworkSoundCatalog();
    
    /**
     * Pairs a button label with its press handler, for addSidebarActions to lay out as one row of
     * actions.
     */
    private record SidebarAction(String label, Button.OnPress press) { }

    /**
     * Left column edits targeting and right column edits engagement timing; switch handlers flip
     * their boolean and rebuild, while number fields only store the new value.
     */
    private void buildCombatPage(BattleworkEditorLayout.ManagerColumns columns)
    {
        BattleworkDocument.CombatRules c = document.combat;
        BattleworkEditorLayout.Form left = activateForm(columns.left());
        
        // Starts at the section header; every following helper returns the y where the next row
        // goes.
        int y = columnSection(columns.left(), columns.left().y(), "combat_targeting");
        y = compactSwitch(columns.left(), y, t("field.scan_no_target"), c.targeting.scanWhenNoTarget, b -> {
            c.targeting.scanWhenNoTarget = !c.targeting.scanWhenNoTarget;
            rebuild();
        });
        y = compactSwitch(columns.left(), y, t("field.require_los"), c.targeting.requireLineOfSight, b -> {
            c.targeting.requireLineOfSight = !c.targeting.requireLineOfSight;
            rebuild();
        });
        y = numberField("scan_range", t("field.scan_range"), left.controlX(), y, left.controlWidth(), c.targeting.scanRange,
                value -> c.targeting.scanRange = value);
        y = numberField("fov", t("field.fov"), left.controlX(), y, left.controlWidth(), c.targeting.fovDegrees,
                value -> c.targeting.fovDegrees = value);
        y = compactSwitch(columns.left(), y, t("field.chase_target"), c.targeting.chaseTarget, b -> {
            c.targeting.chaseTarget = !c.targeting.chaseTarget;
            rebuild();
        });
        y = compactSwitch(columns.left(), y, t("field.face_idle_target"), c.targeting.faceTarget, b -> {
            c.targeting.faceTarget = !c.targeting.faceTarget;
            rebuild();
        });
        y = numberField("chase_speed", t("field.chase_speed"), left.controlX(), y, left.controlWidth(), c.targeting.chaseSpeed,
                value -> c.targeting.chaseSpeed = value);
        // Return value is dropped because nothing else follows in the left column.
        numberField("preferred_distance", t("field.preferred_distance"), left.controlX(), y, left.controlWidth(),
                c.targeting.preferredDistance, value -> c.targeting.preferredDistance = value);
        
        BattleworkEditorLayout.Form right = activateForm(columns.right());
        // Right column starts again from the top of its own rectangle rather than continuing the
        // left column's y.
        y = columnSection(columns.right(), columns.right().y(), "combat_engagement");
        y = compactSwitch(columns.right(), y, t("field.suppress_native"), c.suppressNativeAttacks, b -> {
            c.suppressNativeAttacks = !c.suppressNativeAttacks;
            rebuild();
        });
        y = intField("engage_min", t("field.engage_min"), right.controlX(), y, right.controlWidth(), c.engageDelayMin,
                value -> c.engageDelayMin = value);
        y = intField("engage_max", t("field.engage_max"), right.controlX(), y, right.controlWidth(), c.engageDelayMax,
                value -> c.engageDelayMax = value);
        y = intField("combat_reset", t("field.combat_reset"), right.controlX(), y, right.controlWidth(),
                c.combatResetDelayTicks, value -> c.combatResetDelayTicks = value);
        intField("retry_delay", t("field.retry_delay"), right.controlX(), y, right.controlWidth(), c.retryDelayTicks,
                value -> c.retryDelayTicks = value);
    }

    /**
     * Always shows the detection mode choice; the region list, the selected region's fields and
     * its response settings appear only when advanced detection is on.
     */
    private void buildHitRegionsPage(BattleworkEditorLayout.ManagerColumns columns)
    {
        BattleworkDocument.CombatRules combat = document.combat;
        BattleworkEditorLayout.Form left = activateForm(columns.left());
        int y = columnSection(columns.left(), columns.left().y(), "hit_regions");
        labelLimited(left.labelX(), y + 6, left.labelTextWidth(), t("hit_region.mode"), BattleworkEditorUi.primary());
        // The label key is the prefix plus the current id, for example "hit_region.mode.advanced",
        // and chooseCycle moves between the two ids shown here.
        addChoice(left.controlX(), y, left.controlWidth(), t("hit_region.mode." + combat.hitDetectionType), b ->
                chooseCycle(new String[] { "disabled", "advanced" }, combat.hitDetectionType, "hit_region.mode.", id -> {
                    combat.hitDetectionType = id;
                    rebuild();
                }));
        // When combat.advancedHitDetection() is false, the page stops after the mode row.
        if (!combat.advancedHitDetection()) return;
        y += left.rowHeight();
        // Add is offered only while there are fewer than 16 regions; once there are 16, the row
        // holds Delete alone.
        if (combat.hitRegions.size() < 16)
        {
            y = addSidebarActions(columns.left(), y, new SidebarAction(t("add"), b -> {
                BattleworkDocument.HitRegion newRegion = new BattleworkDocument.HitRegion();
                java.util.Set<String> ids = new java.util.HashSet<>();
                combat.hitRegions.forEach(region -> ids.add(region.id));
                // Pick the first free "part_N" id
                int number = 1;
                while (ids.contains("part_" + number)) number++;
                // With existing ids part_1 and part_3, the loop skips 1, stops at 2 and names the
                // new region part_2.
                newRegion.id = "part_" + number;
                // Size read before the add equals the new region's index, so the new region
                // becomes the selection.
                selectedHitRegion = combat.hitRegions.size();
                combat.hitRegions.add(newRegion);
                rebuild();
            }), new SidebarAction(t("delete"), b -> deleteHitRegion()));
        }
        else y = addSidebarActions(columns.left(), y, new SidebarAction(t("delete"), b -> deleteHitRegion()));
        // With no regions, the page ends after the action row, so the clamp below never sees size
        // 0.
        if (combat.hitRegions.isEmpty()) return;
        // Keeps the selection valid after deletions; for example, with 2 regions left and
        // selection 2, it becomes 1.
        selectedHitRegion = Math.max(0, Math.min(selectedHitRegion, combat.hitRegions.size() - 1));
        BattleworkDocument.HitRegion region = combat.hitRegions.get(selectedHitRegion);
        // Region selector: choice ids are list indices as strings, which the callback parses back
        // into selectedHitRegion.
        addChoice(left.labelX(), y, columns.left().width() - 8, region.id, b -> {
            java.util.ArrayList<BattleworkChoicePicker.Choice> options = new java.util.ArrayList<>();
            for (int i = 0; i < combat.hitRegions.size(); i++)
            {
                options.add(new BattleworkChoicePicker.Choice(Integer.toString(i), combat.hitRegions.get(i).id));
            }
            openDropdownPicker(t("hit_region.select"), options,
                    Integer.toString(selectedHitRegion), id -> selectedHitRegion = Integer.parseInt(id));
        });
        y += left.rowHeight();
        // A rename is silently dropped unless it is one or more lowercase letters, digits,
        // underscores or hyphens and no other region already uses it, so an empty id is never
        // accepted.
        y = field("region_id", t("hit_region.id"), left.controlX(), y, left.controlWidth(), region.id, 48,
                value -> {
                    // Old id is captured before the assignment so patterns triggered by it can be
                    // moved to the new name.
                    String old = region.id;
                    if (!value.matches("[a-z0-9_-]+")) return;
                    // Compares by identity so the region being renamed does not count as a
                    // duplicate of itself.
                    if (combat.hitRegions.stream().anyMatch(other -> other != region && other.id.equals(value))) return;
                    region.id = value;
                    // Keep pattern triggers pointing at the renamed region
                    document.patterns.stream().filter(pattern -> pattern.trigger.hitRegion.equals(old))
                            .forEach(pattern -> pattern.trigger.hitRegion = value);
                });
        y = numberField("region_x", t("hit_region.x"), left.controlX(), y, left.controlWidth(), region.x,
                value -> region.x = value);
        y = numberField("region_y", t("hit_region.y"), left.controlX(), y, left.controlWidth(), region.y,
                value -> region.y = value);
        y = numberField("region_z", t("hit_region.z"), left.controlX(), y, left.controlWidth(), region.z,
                value -> region.z = value);
        // Replacement settings continue the left column under the position fields, with 4 extra
        // pixels of spacing.
        y = columnSection(columns.left(), y + 4, "hit_region_replacement");
        y = field("region_replacement_model", t("hit_region.replacement_model"), left.controlX(), y,
                left.controlWidth(), region.replacementModel, 512, value -> region.replacementModel = value);
        field("region_replacement_animation", t("hit_region.replacement_animation"), left.controlX(), y,
                left.controlWidth(), region.replacementAnimation, 512, value -> region.replacementAnimation = value);
        BattleworkEditorLayout.Form right = activateForm(columns.right());
        // Right column holds the region's size, bone, break threshold and the animations played on
        // hit and on break.
        y = columnSection(columns.right(), columns.right().y(), "hit_region_response");
        y = numberField("region_width", t("hit_region.width"), right.controlX(), y, right.controlWidth(), region.width,
                value -> region.width = value);
        y = numberField("region_height", t("hit_region.height"), right.controlX(), y, right.controlWidth(),
                region.height, value -> region.height = value);
        y = numberField("region_depth", t("hit_region.depth"), right.controlX(), y, right.controlWidth(), region.depth,
                value -> region.depth = value);
        y = field("region_bone", t("hit_region.bone"), right.controlX(), y, right.controlWidth(), region.bone, 96,
                value -> region.bone = value);
        y = numberField("region_break_damage", t("hit_region.break_damage"), right.controlX(), y,
                right.controlWidth(), region.breakDamage, value -> region.breakDamage = value);
        y = field("region_hit_animation", t("hit_region.hit_animation"), right.controlX(), y,
                right.controlWidth(), region.hitAnimation, 160, value -> region.hitAnimation = value);
        y = field("region_break_animation", t("hit_region.break_animation"), right.controlX(), y,
                right.controlWidth(), region.breakAnimation, 160, value -> region.breakAnimation = value);
        timeField("region_animation_time", t("hit_region.animation_time"), right.controlX(), y, right.controlWidth(),
                region.animationTicks, value -> region.animationTicks = value);
    }

    /**
     * Removes the selected hit region and clears any pattern trigger that named it; an
     * out-of-range selection does nothing and skips the rebuild.
     */
    private void deleteHitRegion()
    {
        java.util.List<BattleworkDocument.HitRegion> regions = document.combat.hitRegions;
        if (selectedHitRegion < 0 || selectedHitRegion >= regions.size()) return;
        // The index is left unchanged, and the next page build clamps it; deleting index 2 of 3
        // leaves 2, which becomes 1.
        String removed = regions.remove(selectedHitRegion).id;
        // Clear pattern triggers that referenced the removed region
        document.patterns.stream().filter(pattern -> pattern.trigger.hitRegion.equals(removed))
                .forEach(pattern -> pattern.trigger.hitRegion = "");
        rebuild();
    }

    /**
     * Lays out one form across both columns so the sound id row has room for its three buttons.
     */
    private void buildBgmPage(BattleworkEditorLayout.ManagerColumns columns)
    {
        BattleworkBgm.Config bgm = document.combat.bgm;
        // Bounds run from the left column's x to the right column's right edge, using the left
        // column's height.
        BattleworkEditorLayout.Rect bounds = new BattleworkEditorLayout.Rect(columns.left().x(), columns.left().y(),
                columns.right().right() - columns.left().x(), columns.left().height());
        BattleworkEditorLayout.Form form = activateForm(bounds);
        int y = columnSection(bounds, bounds.y(), "mob_bgm");
        y = compactSwitch(bounds, y, t("bgm.enabled"), bgm.enabled, b -> {
            bgm.enabled = !bgm.enabled;
            rebuild();
        });
        // 164 reserves the 8-pixel gap plus buttons at x (60 wide), x+64 and x+112 (44 wide each),
        // which end 156 pixels after x; the field is never wider than 240.
        int soundWidth = Math.min(240, bounds.right() - form.controlX() - 164);
        field("bgm_sound", t("fx.sound_id"), form.controlX(), y, soundWidth, bgm.soundId, 160, value -> bgm.soundId = value);
        int x = form.controlX() + soundWidth + 8;
        // Opens a sound picker fed by BattleworkSoundCatalog::choices with mod filtering on and
        // entries grouped by mod name; the choice is written to bgm.soundId.
        addButton(x, y, 60, t("sound.select"), b -> {
            picker = new BattleworkChoicePicker(t("fx.sound_choose"), BattleworkSoundCatalog::choices,
                    id -> bgm.soundId = id);
            picker.modFilter = true;
            picker.groupName = BattleworkSoundCatalog::modName;
            rebuild();
        });
        // Previews with the stored volume and pitch, so edits to those fields are heard on the
        // next press.
        addButton(x + 64, y, 44, t("fx.play"), b -> soundPreview.play(bgm.soundId, bgm.volume, bgm.pitch));
        addButton(x + 112, y, 44, t("fx.stop"), b -> soundPreview.stop());
        // These rows sit at fixed offsets below the sound row; volume is clamped to 0–1, so an
        // entry of 1.5 is stored as 1.0.
        numberField("bgm_volume", t("fx.volume"), form.controlX(), y + 24, form.controlWidth(), bgm.volume,
                value -> bgm.volume = Math.max(0.0D, Math.min(1.0D, value)));
        // Pitch is clamped to 0.5–2.0, so an entry of 0.2 is stored as 0.5.
        numberField("bgm_pitch", t("fx.pitch"), form.controlX(), y + 46, form.controlWidth(), bgm.pitch,
                value -> bgm.pitch = Math.max(0.5D, Math.min(2.0D, value)));
    }

    /**
     * Left column edits which parry modes are on and the input window; right column edits stagger,
     * riposte and posture.
     */
    private void buildParryPage(BattleworkEditorLayout.ManagerColumns columns)
    {
        BattleworkDocument.Parry p = document.combat.parry;
        BattleworkEditorLayout.Form left = activateForm(columns.left());
        int y = columnSection(columns.left(), columns.left().y(), "parry_modes");
        y = compactSwitch(columns.left(), y, t("field.magic_parry"), p.magicProjectileDeflect, b -> {
            p.magicProjectileDeflect = !p.magicProjectileDeflect;
            rebuild();
        });
        y = compactSwitch(columns.left(), y, t("field.melee_parry"), p.betterCombatMelee, b -> {
            p.betterCombatMelee = !p.betterCombatMelee;
            rebuild();
        });
        // Section headers after the first add 4 pixels of spacing to the running y.
        y = columnSection(columns.left(), y + 4, "parry_window");
        y = intField("parry_window", t("field.parry_window"), left.controlX(), y, left.controlWidth(),
                p.inputWindowTicks, value -> p.inputWindowTicks = value);
        y = intField("parry_cooldown", t("field.cooldown"), left.controlX(), y, left.controlWidth(), p.cooldownTicks,
                value -> p.cooldownTicks = value);
        y = numberField("front_angle", t("field.front_angle"), left.controlX(), y, left.controlWidth(),
                p.frontAngleDegrees, value -> p.frontAngleDegrees = value);
        numberField("parry_distance", t("field.max_range"), left.controlX(), y, left.controlWidth(),
                p.maxDistance, value -> p.maxDistance = value);
        BattleworkEditorLayout.Form right = activateForm(columns.right());
        y = columnSection(columns.right(), columns.right().y(), "parry_counter");
        y = intField("stagger_ticks", t("field.stagger_ticks"), right.controlX(), y, right.controlWidth(),
                p.staggerTicks, value -> p.staggerTicks = value);
        y = intField("riposte_window", t("field.riposte_window"), right.controlX(), y, right.controlWidth(),
                p.riposteWindowTicks, value -> p.riposteWindowTicks = value);
        y = numberField("riposte_multiplier", t("field.riposte_multiplier"), right.controlX(), y,
                right.controlWidth(), p.riposteDamageMultiplier, value -> p.riposteDamageMultiplier = value);
        y = columnSection(columns.right(), y + 4, "parry_posture");
        y = compactSwitch(columns.right(), y, t("field.use_posture"), p.usePosture, b -> {
            p.usePosture = !p.usePosture;
            rebuild();
        });
        numberField("max_posture", t("field.max_posture"), right.controlX(), y, right.controlWidth(),
                p.maxPosture, value -> p.maxPosture = value);
    }

    /**
     * Edits only the phase at selectedPhase; an empty phase list shows a message and adds no
     * controls.
     */
    private void buildPhasePage(BattleworkEditorLayout.ManagerColumns columns)
    {
        int y = columns.left().y();
        if (document.phases.isEmpty())
        {
            label(columns.left().x(), y + 8, t("phase.empty"), BattleworkEditorUi.secondary());
            return;
        }
        BattleworkDocument.Phase p = document.phases.get(selectedPhase);
        BattleworkEditorLayout.Form form = activateForm(columns.left());
        y = columnSection(columns.left(), y, "phase_definition");
        y = field("phase_name", t("field.phase_name"), form.controlX(), y, form.controlWidth(), p.name, 64,
                value -> p.name = value);
        // Health threshold is edited as a percentage but stored as a ratio
        y = numberField("phase_health", t("field.phase_health_percent"), form.controlX(), y, form.controlWidth(),
                p.enterAtHealthRatio * 100.0D, value ->
                p.enterAtHealthRatio = Math.max(0.0D, Math.min(100.0D, value)) / 100.0D);
        labelLimited(form.labelX(), y + 5, form.labelTextWidth(), t("field.transition_pattern"),
                BattleworkEditorUi.primary());
        // The button shows the name of the pattern whose id matches; if none matches, it shows
        // "choice.none" for a blank id and "choice.missing" for an id that no longer names a
        // pattern.
        String transition = document.patterns.stream().filter(pattern -> pattern.id.equals(p.transitionPatternId))
                .map(pattern -> pattern.name).findFirst().orElse(t(p.transitionPatternId.isBlank() ? "choice.none" : "choice.missing"));
        addButton(form.controlX(), y, form.controlWidth(), transition, b -> {
            List<BattleworkChoicePicker.Choice> choices = new ArrayList<>();
            // The empty-id entry comes first so the transition can be cleared, which makes the
            // label read as none.
            choices.add(new BattleworkChoicePicker.Choice("", t("choice.none")));
            for (BattleworkDocument.Pattern pattern : document.patterns)
            {
                choices.add(new BattleworkChoicePicker.Choice(pattern.id, pattern.name));
            }
            openPicker(t("field.transition_pattern"), choices, id -> p.transitionPatternId = id);
        });
        // Fixed 24-pixel step, because addButton's result is not used to advance y.
        y += 24;
        compactSwitch(columns.left(), y, t("field.enabled"), p.enabled, b -> {
            p.enabled = !p.enabled;
            rebuild();
        });
    }

    /**
     * Left column holds the sequence switches, duration and Add/Delete buttons; right column edits
     * one selected timeline event and its first action.
     */
    private void buildDeathPage(BattleworkEditorLayout.ManagerColumns columns)
    {
        BattleworkDocument.DeathSequence death = document.death;
        BattleworkEditorLayout.Form left = activateForm(columns.left());
        int y = columnSection(columns.left(), columns.left().y(), "death_setup");
        y = compactSwitch(columns.left(), y, t("field.enabled"), death.enabled, b -> {
            death.enabled = !death.enabled;
            rebuild();
        });
        y = compactSwitch(columns.left(), y, t("field.lock_corpse"), death.lockCorpse, b -> {
            death.lockCorpse = !death.lockCorpse;
            rebuild();
        });
        y = intField("death_duration", t("field.duration"), left.controlX(), y, left.controlWidth(),
                death.durationTicks, value -> death.durationTicks = value);
        int actionGap = 4;
        // Each button gets half the column, capped at 280, minus the gap, with a floor of 68; a
        // 400-wide column gives (280-4)/2 = 138, and a 100-wide one gives 68.
        int actionWidth = Math.max(68, (Math.min(280, columns.left().width()) - actionGap) / 2);
        addButton(columns.left().x(), y, actionWidth, t("death.add_event"), b -> addDeathEvent(death));
        addButton(columns.left().x() + actionWidth + actionGap, y, actionWidth, t("death.delete_event"),
                b -> deleteDeathEvent(death));
        
        BattleworkEditorLayout.Form right = activateForm(columns.right());
        y = columnSection(columns.right(), columns.right().y(), "death_timing");
        if (death.events.isEmpty())
        {
            label(columns.right().x(), y + 8, t("death.empty"), BattleworkEditorUi.secondary());
            return;
        }
        // A negative selection becomes 0, then the index is clamped to the list, so a list that
        // shrank after the last build is handled.
        selectedDeathEvent = clamp(selectedDeathEvent < 0 ? 0 : selectedDeathEvent, 0, death.events.size() - 1);
        // The label is 1-based; Previous and Next clamp, so pressing Previous on the first event
        // keeps it at 0.
        y = columnNavigationRow(columns.right(), y, t("death.index", selectedDeathEvent + 1, death.events.size()),
                b -> { selectedDeathEvent = clamp(selectedDeathEvent - 1, 0, death.events.size() - 1); rebuild(); },
                b -> { selectedDeathEvent = clamp(selectedDeathEvent + 1, 0, death.events.size() - 1); rebuild(); });
        BattleworkDocument.TimelineEvent event = death.events.get(selectedDeathEvent);
        y = intField("death_at", t("field.event_at"), right.controlX(), y, right.controlWidth(), event.at,
                value -> event.at = value);
        y = intField("death_interval", t("field.interval"), right.controlX(), y, right.controlWidth(), event.interval,
                value -> event.interval = value);
        y = intField("death_count", t("field.count"), right.controlX(), y, right.controlWidth(), event.count,
                value -> event.count = value);
        y = numberField("death_chance", t("field.chance"), right.controlX(), y, right.controlWidth(),
                event.chancePercent, value -> event.chancePercent = value);
        y = columnSection(columns.right(), y + 4, "death_action");
        // Gives the event an action if it has none, so the first action can always be edited; this
        // changes the document while the page is laid out.
        if (event.actions.isEmpty()) event.actions.add(new BattleworkDocument.Action());
        // Only the first action of an event can be edited here.
        BattleworkDocument.Action action = event.actions.get(0);
        String[] types = { "lorvifen_battleworks:animation", "lorvifen_battleworks:skill", "lorvifen_battleworks:hitbox",
                "lorvifen_battleworks:hold" };
        addChoice(columns.right().x(), y, Math.min(280, columns.right().width()),
                t("field.action") + ": " + shortAction(action.type), b ->
                chooseCycle(types, action.type, "action.", id -> {
                    action.type = id;
                    rebuild();
                }));
        y += 24;
        // Chooses the params key for the action's reference: skillId for skill, hitboxId for
        // hitbox, and animation otherwise.
        String refKey = "lorvifen_battleworks:skill".equals(action.type) ? "skillId"
                : "lorvifen_battleworks:hitbox".equals(action.type) ? "hitboxId" : "animation";
        // Hold actions have no reference, so they get no picker button.
        if (!"lorvifen_battleworks:hold".equals(action.type))
        {
            String ref = action.text(refKey, "");
            // Hitbox references show the matching hitbox's name, or "choice.missing" if no hitbox
            // has that id; other types show the raw id, and a blank one shows as none.
            String display = "lorvifen_battleworks:hitbox".equals(action.type)
                    ? document.hitboxes.stream().filter(h -> h.id.equals(ref)).map(h -> h.name)
                            .findFirst().orElse(t("choice.missing")) : ref;
            addButton(columns.right().x(), y, Math.min(240, columns.right().width()), display.isBlank() ? t("choice.none") : display, b -> {
                if ("lorvifen_battleworks:skill".equals(action.type))
                    openSkillPicker(id -> action.params.put(refKey, id));
                else if ("lorvifen_battleworks:hitbox".equals(action.type))
                    openPicker(t("hitboxes.title"), document.hitboxes.stream()
                            .map(h -> new BattleworkChoicePicker.Choice(h.id, h.name)).toList(),
                            id -> action.params.put(refKey, id));
                else
                    openPicker(t("field.animation"), BattleworkAnimationCatalog.available(previewEntity(),
                            BattleworkAnimationCatalog.sourceProvider(previewEntity())).stream()
                            .map(clip -> new BattleworkChoicePicker.Choice(clip, clip)).toList(),
                            id -> {
                                // Animation choices also record a provider, derived from the
                                // preview entity's source provider and the chosen clip.
                                action.params.put("provider", BattleworkAnimationCatalog.selectionProvider(BattleworkAnimationCatalog.sourceProvider(previewEntity()), id));
                                action.params.put(refKey, id);
                            });
            });
        }
    }
    
    /**
     * Appends an event at tick 0 holding one animation action that plays "death", selects it and
     * rebuilds.
     */
    private void addDeathEvent(BattleworkDocument.DeathSequence death)
    {
        BattleworkDocument.TimelineEvent event = new BattleworkDocument.TimelineEvent();
        event.id = "death_event";
        event.at = 0;
        BattleworkDocument.Action action = new BattleworkDocument.Action();
        action.type = "lorvifen_battleworks:animation";
        action.params.put("animation", "death");
        event.actions.add(action);
        death.events.add(event);
        selectedDeathEvent = death.events.size() - 1;
        rebuild();
    }

    /**
     * Removes the selected event, with a negative selection treated as the first, then resets the
     * selection to -1, which the next build turns into 0; on an empty list it only resets and
     * rebuilds.
     */
    private void deleteDeathEvent(BattleworkDocument.DeathSequence death)
    {
        if (!death.events.isEmpty())
        {
            death.events.remove(clamp(selectedDeathEvent < 0 ? 0 : selectedDeathEvent, 0, death.events.size() - 1));
        }
        selectedDeathEvent = -1;
        rebuild();
    }

    // Choices with a namespaced id and no description get the id's path as their help text
    private void openPicker(String title, List<BattleworkChoicePicker.Choice> choices, java.util.function.Consumer<String> selected)
    { picker = new BattleworkChoicePicker(title, choices.stream().map(choice -> choice.description().isBlank() && choice.id().startsWith("lorvifen_battleworks:")
                    ? describedChoice(choice.id(), choice.label(), choice.id().substring("lorvifen_battleworks:".length())) : choice).toList(), selected); rebuild();
    }

    /**
     * Each string serves as both the id and the label; EditorChoiceMenu.open returns whether the
     * menu opened, and true ends the method here.
     */
    private void openStringPicker(String title, List<String> choices, Consumer<String> selected)
    {
        // Prefer the shared choice menu and fall back to the picker when it does not open
        if (EditorChoiceMenu.open(this, font,
                choices.stream().map(id -> new EditorChoiceMenu.Option(id, id)).toList(),
                "", editorWidth(), editorHeight(), renderScale(), selected)) return;
        openPicker(title, choices.stream().map(id -> new BattleworkChoicePicker.Choice(id, id)).toList(), selected);
    }
}
