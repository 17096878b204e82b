/*
 * Builds the action-specific parts of the battlework editor's inspector and opens the pickers
 * those fields use. The action's type string selects the fields to show. Each field writes its
 * edits straight into the action's params map. A boolean splits every action's fields between a
 * primary panel and a modifiers panel. Picker buttons store a BattleworkChoicePicker in the shared
 * picker field and then call rebuild. Particle-file selection instead parks a callback in
 * pendingParticleSelection and sends a network request.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;
import net.lorvifen.cnpcirons.battleworks.BattleworkNetwork;
import net.lorvifen.cnpcirons.battleworks.BattleworkParticleEffect;
import net.lorvifen.cnpcirons.foundation.LorvifenGameEditorText;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;
import net.lorvifen.cnpcirons.foundation.layout.EditorControlStyle;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;

/**
 * Editor screen for battlework documents; the methods shown all read or write the three fields
 * below and add widgets through helpers such as field, numberField, intField, actionOption and
 * actionToggle.
 */
public final class BattleworkEditorScreen extends DrmScreen
{
    /**
     * Document being edited; its particleEffects list resolves legacy effect ids, and its patterns
     * are scanned when the projectile group picker is built.
     */
    private BattleworkDocument document;
    /**
     * Callback holding what to do with a chosen particle file path; the particle-file button sets
     * it before sending the request, and nothing in the code shown runs it.
     */
    private Consumer<String> pendingParticleSelection;
    /**
     * The currently open choice picker; each open* method below replaces it and then calls
     * rebuild.
     */
    private BattleworkChoicePicker picker;

    /**
     * Adds the fields for one action, starting at row y and threading the returned y through each
     * helper so rows stack. Each field starts from the stored param or a default and writes back
     * through a lambda on a.params. The last call in a branch drops its return value because
     * nothing follows it. When modifiers is false the primary fields are built, and when true the
     * secondary ones; types with no split show the same fields in both panels. An unknown type
     * only shows the no-modifiers label.
     */
    private void buildExtendedActionFields(BattleworkEditorLayout l, BattleworkDocument.Action a, int x, int y, int w, boolean modifiers) {
        if ("lorvifen_battleworks:heal".equals(a.type)) {
            // Heal defaults to an amount of 4.0 and a health ratio of 0.0 until the user edits
            // either field.
            y = this.numberField("action_heal_amount", t("action_field.amount"), x, y, w, a.decimal("amount", 4.0), value -> a.params.put("amount", value));
            this.numberField("action_heal_ratio", t("action_field.health_ratio"), x, y, w, a.decimal("ratio", 0.0), value -> a.params.put("ratio", value));
        } else if ("lorvifen_battleworks:apply_effect".equals(a.type)) {
            // apply_effect targets the target unless recipient is switched to self; the effect id
            // field is limited to 160 characters.
            y = this.actionOption(l, a, "recipient", "target", new String[]{"target", "self"}, y);
            y = this.field("action_effect_id", t("action_field.effect_id"), x, y, w, a.text("effectId", "minecraft:slowness"), 160, value -> a.params.put("effectId", value));
            y = this.intField("action_effect_duration", t("action_field.duration"), x, y, w, a.integer("durationTicks", 100), value -> a.params.put("durationTicks", value));
            y = this.intField("action_effect_amplifier", t("action_field.amplifier"), x, y, w, a.integer("amplifier", 0), value -> a.params.put("amplifier", value));
            this.actionToggle(l, a, "showParticles", true, y);
        } else if ("lorvifen_battleworks:set_state".equals(a.type)) {
            y = this.field("action_state_key", t("action_field.state_key"), x, y, w, a.text("key", "state"), 96, value -> a.params.put("key", value));
            y = this.actionOption(l, a, "operation", "set", new String[]{"set", "add", "multiply", "random"}, y);
            y = this.numberField("action_state_value", t("action_field.value"), x, y, w, a.decimal("value", 1.0), value -> a.params.put("value", value));
            // The min and max rows appear only for the random operation; the value row stays
            // visible for every operation.
            if ("random".equals(a.text("operation", "set"))) {
                y = this.numberField("action_state_min", t("action_field.minimum"), x, y, w, a.decimal("min", 0.0), value -> a.params.put("min", value));
                this.numberField("action_state_max", t("action_field.maximum"), x, y, w, a.decimal("max", 1.0), value -> a.params.put("max", value));
            }
        } else if ("lorvifen_battleworks:launch_target".equals(a.type)) {
            // Launch direction is away or toward; the defaults are a strength of 1.0 and a
            // vertical push of 0.4.
            y = this.actionOption(l, a, "direction", "away", new String[]{"away", "toward"}, y);
            y = this.numberField("action_launch_strength", t("action_field.strength"), x, y, w, a.decimal("strength", 1.0), value -> a.params.put("strength", value));
            this.numberField("action_launch_vertical", t("action_field.vertical"), x, y, w, a.decimal("vertical", 0.4), value -> a.params.put("vertical", value));
        } else if ("lorvifen_battleworks:tether_target".equals(a.type)) {
            y = this.numberField("action_tether_distance", t("action_field.front_distance"), x, y, w, a.decimal("frontDistance", 2.0), value -> a.params.put("frontDistance", value));
            y = this.numberField("action_tether_strength", t("action_field.strength"), x, y, w, a.decimal("strength", 0.22), value -> a.params.put("strength", value));
            y = this.numberField("action_tether_speed", t("action_field.max_speed"), x, y, w, a.decimal("maxSpeed", 2.6), value -> a.params.put("maxSpeed", value));
            this.intField("action_tether_duration", t("action_field.duration"), x, y, w, a.integer("durationTicks", 20), value -> a.params.put("durationTicks", value));
        } else if ("lorvifen_battleworks:ignite".equals(a.type)) {
            this.intField("action_ignite_seconds", t("action_field.seconds"), x, y, w, a.integer("seconds", 3), value -> a.params.put("seconds", value));
        } else if ("lorvifen_battleworks:shield_punish".equals(a.type)) {
            // Edited as a percentage, stored as a fraction.
            y = this.numberField("action_shield_break", t("action_field.break_chance"), x, y, w, a.decimal("breakChance", 0.0) * 100.0, value -> a.params.put("breakChance", value / 100.0));
            // The cooldown is stored in ticks and defaults to 100, unlike the percentage
            // conversion used for the break chance above.
            this.intField("action_shield_cooldown", t("action_field.cooldown"), x, y, w, a.integer("cooldownTicks", 100), value -> a.params.put("cooldownTicks", value));
        } else if ("lorvifen_battleworks:spawn_projectile".equals(a.type)) {
            // The impact mode is read once from the current params, defaulting to legacy, and this
            // snapshot controls which fields appear in both panels. For example, with native there
            // is no item id field in the primary panel and no damage field in the modifiers panel.
            String impact = a.text("projectileImpactMode", "legacy");
            if (!modifiers) {
                y = this.projectileIdField("action_projectile_entity", "action_field.entity_id", "projectile.find_entity", x, y, w, a.text("entityId", "minecraft:snowball"), 160, value -> a.params.put("entityId", value), this::openProjectileEntityPicker);
                if (!"native".equals(impact)) {
                    // The item picker receives the current item id; on selection it passes the
                    // value to the field's responder and then rebuilds the screen.
                    y = this.projectileIdField("action_projectile_item", "action_field.item_id", "projectile.find_item", x, y, w, a.text("itemId", ""), 160, value -> a.params.put("itemId", value), selected -> BattleworkProjectileItemPicker.open(this, a.text("itemId", ""), value -> {
                        selected.accept(value);
                        rebuild();
                    }));
                }
                y = this.projectileGroupField(a, x, y, w);
                y = this.actionOption(l, a, "spawnAt", "caster", new String[]{"caster", "target", "position"}, y);
                // The position id row is shown only when spawnAt is position; caster and target
                // need no saved position.
                if ("position".equals(a.text("spawnAt", "caster"))) {
                    y = this.field("action_projectile_position", t("action_field.position_id"), x, y, w, a.text("positionId", "main"), 96, value -> a.params.put("positionId", value));
                }
                y = this.projectileNumberField(a, "offsetX", "field.offset_x", "0", x, y, w);
                y = this.projectileNumberField(a, "offsetY", "field.offset_y", "0", x, y, w);
                y = this.projectileNumberField(a, "offsetZ", "field.offset_z", "0", x, y, w);
                y = this.actionOption(l, a, "direction", "target", new String[]{"target", "facing", "velocity"}, y);
                // Yaw and pitch rows appear only for the velocity direction. Yaw has an empty
                // default, while pitch defaults to "0".
                if ("velocity".equals(a.text("direction", "target"))) {
                    y = this.projectileNumberField(a, "yaw", "action_field.projectile_yaw", "", x, y, w);
                    y = this.projectileNumberField(a, "pitch", "field.pitch", "0", x, y, w);
                }
                y = this.actionOption(l, a, "pattern", "fan", new String[]{"fan", "radial"}, y);
                y = this.actionOption(l, a, "placement", "point", new String[]{"point", "line", "ring", "arc", "grid"}, y);
                this.intField("action_projectile_count", t("action_field.count"), x, y, w, a.integer("count", 1), value -> a.params.put("count", value));
            } else {
                y = this.numberField("action_projectile_speed", t("action_field.speed"), x, y, w, a.decimal("speed", 1.0), value -> a.params.put("speed", value));
                y = this.numberField("action_projectile_spread", t("action_field.spread_yaw"), x, y, w, a.decimal("spreadYaw", 0.0), value -> a.params.put("spreadYaw", value));
                y = this.intField("action_projectile_hold", t("action_field.hold_ticks"), x, y, w, a.integer("holdTicks", 0), value -> a.params.put("holdTicks", value));
                y = this.intField("action_projectile_lifetime", t("action_field.lifetime"), x, y, w, a.integer("lifetimeTicks", 100), value -> a.params.put("lifetimeTicks", value));
                y = this.actionOption(l, a, "projectileImpactMode", "legacy", new String[]{"legacy", "impact", "native"}, y);
                // Damage is hidden for native impact and shown for both legacy and impact.
                if (!"native".equals(impact)) {
                    y = this.numberField("action_projectile_damage", t("action_field.damage"), x, y, w, a.decimal("damage", 0.0), value -> a.params.put("damage", value));
                }
                // Legacy impact only needs a hit radius, defaulting to 0.35; impact and native
                // hand off to buildProjectileCollisionFields, which returns the next row.
                if ("legacy".equals(impact)) {
                    y = this.numberField("action_projectile_radius", t("action_field.hit_radius"), x, y, w, a.decimal("hitRadius", 0.35), value -> a.params.put("hitRadius", value));
                } else {
                    y = this.buildProjectileCollisionFields(l, a, impact, x, y, w);
                }
                y = this.field("action_projectile_trail", t("action_field.trail_particle"), x, y, w, a.text("trailParticle", ""), 160, value -> a.params.put("trailParticle", value));
                y = this.projectileTextField(a, "trailParticleData", "action_field.trail_particle_data", 512, x, y, w);
                y = this.projectileNumberField(a, "trailIntervalTicks", "action_field.trail_interval", "1", x, y, w);
                this.projectileNumberField(a, "trailSpeed", "action_field.trail_speed", "0", x, y, w);
            }
        } else if ("lorvifen_battleworks:release_projectiles".equals(a.type) || "lorvifen_battleworks:remove_projectiles".equals(a.type) || "lorvifen_battleworks:dismiss_summons".equals(a.type)) {
            // Summons are dismissed by a plain group id text field, while the two projectile
            // actions get the group field with a picker button.
            if ("lorvifen_battleworks:dismiss_summons".equals(a.type)) {
                y = this.field("action_group", t("action_field.group_id"), x, y, w, a.text("groupId", "main"), 96, value -> a.params.put("groupId", value));
            } else {
                y = this.projectileGroupField(a, x, y, w);
            }
            // Only remove_projectiles and dismiss_summons get the all toggle; release_projectiles
            // shows just the group.
            if (!"lorvifen_battleworks:release_projectiles".equals(a.type)) {
                this.actionToggle(l, a, "all", false, y);
            }
        } else if ("lorvifen_battleworks:summon_clone".equals(a.type)) {
            if (!modifiers) {
                // The template field is narrowed by 28 pixels, with a floor of 48, to leave room
                // for the 24-wide choose button at the row's right edge. For example, w = 200
                // gives a 172-wide field and a button at x + 176. Because the field's return value
                // is dropped here, y is advanced by a fixed 26 below.
                this.field("action_template", t("action_field.template"), x, y, Math.max(48, w - 28), a.text("template", ""), 256, value -> a.params.put("template", value));
                // The template picker writes the chosen id into the template param; this callback
                // does not rebuild the screen.
                this.addButton(x + w - 24, y, 24, EditorControlStyle.findLabel(t("template.choose")), b -> this.openTemplatePicker(id -> a.params.put("template", id)));
                y += 26;
                y = this.field("action_summon_group", t("action_field.group_id"), x, y, w, a.text("groupId", "main"), 96, value -> a.params.put("groupId", value));
                y = this.intField("action_summon_count", t("action_field.count"), x, y, w, a.integer("count", 1), value -> a.params.put("count", value));
                y = this.actionOption(l, a, "spawnAt", "caster", new String[]{"caster", "target", "position"}, y);
                this.field("action_summon_file", t("action_field.battlework_file"), x, y, w, a.text("battleworkFile", ""), 256, value -> a.params.put("battleworkFile", value));
            } else {
                y = this.numberField("action_summon_radius", t("action_field.radius"), x, y, w, a.decimal("radius", 0.0), value -> a.params.put("radius", value));
                y = this.intField("action_summon_lifetime", t("action_field.lifetime"), x, y, w, a.integer("lifetimeTicks", 0), value -> a.params.put("lifetimeTicks", value));
                y = this.numberField("action_summon_health", t("action_field.max_health"), x, y, w, a.decimal("maxHealth", 0.0), value -> a.params.put("maxHealth", value));
                y = this.numberField("action_summon_speed", t("action_field.movement_speed"), x, y, w, a.decimal("movementSpeed", 0.0), value -> a.params.put("movementSpeed", value));
                this.actionToggle(l, a, "inheritTarget", true, y);
            }
        } else if ("lorvifen_battleworks:save_position".equals(a.type)) {
            // These three rows are built in both panels, because they sit outside the modifiers
            // check.
            y = this.field("action_position_id", t("action_field.position_id"), x, y, w, a.text("positionId", "main"), 96, value -> a.params.put("positionId", value));
            y = this.actionOption(l, a, "source", "target", new String[]{"caster", "target"}, y);
            y = this.actionOption(l, a, "mode", "exact", new String[]{"exact", "random_ring", "random_box"}, y);
            if (modifiers) {
                // The world-bounds toggle exists only in random_box mode; when it is on, explicit
                // X and Z bounds are shown.
                if ("random_box".equals(a.text("mode", "exact"))) {
                    y = this.actionToggle(l, a, "useWorldBounds", false, y);
                    if (a.bool("useWorldBounds", false)) {
                        y = this.numberField("action_position_min_x", t("action_field.min_x"), x, y, w, a.decimal("minX", 0.0), value -> a.params.put("minX", value));
                        y = this.numberField("action_position_max_x", t("action_field.max_x"), x, y, w, a.decimal("maxX", 0.0), value -> a.params.put("maxX", value));
                        y = this.numberField("action_position_min_z", t("action_field.min_z"), x, y, w, a.decimal("minZ", 0.0), value -> a.params.put("minZ", value));
                        y = this.numberField("action_position_max_z", t("action_field.max_z"), x, y, w, a.decimal("maxZ", 0.0), value -> a.params.put("maxZ", value));
                    }
                }
                // The radius rows are shown whenever useWorldBounds is false, defaulting to a
                // range of 0.0 to 6.0.
                if (!a.bool("useWorldBounds", false)) {
                    y = this.numberField("action_position_min_radius", t("action_field.min_radius"), x, y, w, a.decimal("minRadius", 0.0), value -> a.params.put("minRadius", value));
                    y = this.numberField("action_position_max_radius", t("action_field.max_radius"), x, y, w, a.decimal("maxRadius", 6.0), value -> a.params.put("maxRadius", value));
                }
                y = this.intField("action_position_vertical", t("action_field.vertical_search"), x, y, w, a.integer("verticalSearch", 4), value -> a.params.put("verticalSearch", value));
                this.actionToggle(l, a, "safe", false, y);
            }
        } else if ("lorvifen_battleworks:clear_position".equals(a.type) || "lorvifen_battleworks:move_to_position".equals(a.type)) {
            y = this.field("action_position_id", t("action_field.position_id"), x, y, w, a.text("positionId", "main"), 96, value -> a.params.put("positionId", value));
            // The same position id row serves both types; clear_position adds an all toggle and
            // move_to_position adds the recipient choice.
            if ("lorvifen_battleworks:clear_position".equals(a.type)) {
                this.actionToggle(l, a, "all", false, y);
            } else {
                this.actionOption(l, a, "recipient", "caster", new String[]{"caster", "target"}, y);
            }
        } else if ("lorvifen_battleworks:particle_shape".equals(a.type)) {
            if (!modifiers) {
                // The particle file path is captured when the panel is built; the edit button
                // below opens the editor with this value even if params change later.
                final String current = a.text("particleFile", "");
                this.addButton(l.inspector.x() + 12, y, l.inspector.width() - 24, t("particle_maker.choose_file"), b -> {
                    // The callback is stored before the request is sent. It sets particleFile,
                    // removes effectId so only one particle source remains, and rebuilds.
                    this.pendingParticleSelection = path -> { a.params.put("particleFile", path); a.params.remove("effectId"); this.rebuild(); };
                    BattleworkNetwork.requestParticles();
                }); y += 24;
                this.addButton(l.inspector.x() + 12, y, l.inspector.width() - 24, t("particle_maker.edit_effect"), b -> {
                    // Looks up the legacy effect whose id matches effectId; the result is null
                    // when none matches or no effectId is set.
                    BattleworkParticleEffect legacy = this.document.particleEffects.stream().filter(e -> e.id.equals(a.text("effectId", ""))).findFirst().orElse(null);
                    // Saving from the particle editor also replaces effectId with the file path,
                    // but this callback does not call rebuild, unlike the file chooser's.
                    this.openParticleEditor(current, legacy, path -> { a.params.put("particleFile", path); a.params.remove("effectId"); });
                }); y += 24;
                // With a particle file set, the panel shows its path, the origin and an optional
                // position id. It adds a button that removes the file, then returns early so the
                // inline particle fields below are never built.
                if (!current.isBlank()) {
                    this.labelLimited(l.inspector.x() + 12, y + 4, l.inspector.width() - 24, current, BattleworkEditorUi.primary());
                    y += 24;
                    y = this.actionOption(l, a, "origin", "caster", new String[]{"caster","target","position"}, y);
                    if ("position".equals(a.text("origin", "caster"))) y = this.field("particle_anchor", t("action_field.position_id"), x, y, w, a.text("positionId", "main"), 96, v -> a.params.put("positionId", v));
                    this.addButton(l.inspector.x() + 12, y, l.inspector.width() - 24, t("particle_maker.single"), b -> { a.params.remove("particleFile"); this.rebuild(); });
                    return;
                }
                String legacyId = a.text("effectId", "");
                // A legacy effectId shows the matching effect's name, or the missing-choice text
                // if no effect in the document has that id. The button removes the id and
                // rebuilds, which brings back the inline fields.
                if (!legacyId.isBlank()) {
                    this.labelLimited(l.inspector.x() + 12, y + 6, l.inspector.width() - 24, this.document.particleEffects.stream().filter(e -> e.id.equals(legacyId)).map(e -> e.name).findFirst().orElse(t("choice.missing")), BattleworkEditorUi.primary());
                    y += 24;
                    this.addButton(l.inspector.x() + 12, y, l.inspector.width() - 24, t("particle_maker.single"), b -> { a.params.remove("effectId"); this.rebuild(); });
                    return;
                }
                // Inline particle fields are used only when neither a particle file nor a legacy
                // effect id is set.
                y = this.field("action_particle_id", t("action_field.particle_id"), x, y, w, a.text("particleId", "minecraft:end_rod"), 160, value -> a.params.put("particleId", value));
                y = this.actionOption(l, a, "shape", "point", new String[]{"point", "line", "ring", "arc", "sector", "pillar"}, y);
                y = this.actionOption(l, a, "origin", "caster", new String[]{"caster", "target", "position"}, y);
                // In inline mode the position id row is always shown, whatever the origin.
                this.field("action_position_id", t("action_field.position_id"), x, y, w, a.text("positionId", "main"), 96, value -> a.params.put("positionId", value));
            } else {
                // These modifier rows appear whether or not a particle file or legacy effect is
                // set, since this branch checks neither. The default arc runs from -60 to 60
                // degrees.
                y = this.intField("action_particle_samples", t("action_field.samples"), x, y, w, a.integer("samples", 24), value -> a.params.put("samples", value));
                y = this.intField("action_particle_count", t("action_field.count"), x, y, w, a.integer("count", 1), value -> a.params.put("count", value));
                y = this.numberField("action_particle_radius", t("action_field.radius"), x, y, w, a.decimal("radius", 2.0), value -> a.params.put("radius", value));
                y = this.numberField("action_particle_height", t("action_field.height"), x, y, w, a.decimal("height", 3.0), value -> a.params.put("height", value));
                y = this.numberField("action_particle_start", t("action_field.start_angle"), x, y, w, a.decimal("startAngle", -60.0), value -> a.params.put("startAngle", value));
                this.numberField("action_particle_end", t("action_field.end_angle"), x, y, w, a.decimal("endAngle", 60.0), value -> a.params.put("endAngle", value));
            }
        } else {
            this.labelLimited(l.inspector.x() + 12, y + 6, l.inspector.width() - 24, t("event.no_modifiers"), BattleworkEditorUi.secondary());
        }
    }

    /**
     * Lays out a text field followed by a 24-wide find button, separated by a 4-pixel gap. This is
     * why 28 is taken from the width before boundedFieldWidth caps it by maxLength. The button
     * passes the field's own responder to the picker, so a pick updates the same param the field
     * writes. Returns the field's next row.
     */
    private int projectileIdField(String key, String labelKey, String buttonKey, int x, int y, int width, String value, int maxLength, Consumer<String> responder, Consumer<Consumer<String>> picker) {
        int fieldWidth = BattleworkEditorLayout.boundedFieldWidth(width - 28, maxLength);
        int next = this.field(key, t(labelKey), x, y, fieldWidth, value, maxLength, responder);
        String buttonLabel = EditorControlStyle.findLabel(t(buttonKey));
        this.addButton(x + fieldWidth + 4, y, 24, buttonLabel, button -> picker.accept(responder));
        return next;
    }

    private int projectileGroupField(BattleworkDocument.Action action, int x, int y, int width) {
        // Shared by spawn, release and remove projectile actions; the group id defaults to main,
        // is limited to 96 characters and uses the group picker.
        return this.projectileIdField("action_projectile_group", "action_field.group_id", "projectile.find_group", x, y, width, action.text("groupId", "main"), 96, value -> action.params.put("groupId", value), this::openProjectileGroupPicker);
    }

    /**
     * Lists every built-in entity type, sorted by its full id string, so the picker order does not
     * depend on registry order.
     */
    private void openProjectileEntityPicker(Consumer<String> selected) {
        List<BattleworkChoicePicker.Choice> choices = BuiltInRegistries.ENTITY_TYPE.keySet().stream()
                .sorted(Comparator.comparing(Object::toString))
                .map(id -> {
                    // Builds a translation key from the id, turning path slashes into dots; for
                    // example, minecraft:snowball gives entity.minecraft.snowball.
                    String key = "entity." + id.getNamespace() + "." + id.getPath().replace('/', '.');
                    String translated = LorvifenGameEditorText.translate(key);
                    // If the translated text still starts with the entity. prefix, the raw id is
                    // used as the display name instead.
                    String displayName = translated.startsWith("entity.") ? id.toString() : translated;
                    return new BattleworkChoicePicker.Choice(id.toString(), displayName, id.getNamespace(), id.toString());
                })
                .toList();
        this.picker = new BattleworkChoicePicker(t("projectile.find_entity"), choices, selected);
        // Turns on the picker's mod filter, using the namespace passed as the third Choice
        // argument.
        this.picker.modFilter = true;
        this.rebuild();
    }

    private void openProjectileDamageTypePicker(Consumer<String> selected) {
        ClientLevel level = Minecraft.getInstance().level;
        // Damage types are read from the client level's registry access rather than a built-in
        // registry. With no level loaded the list is empty, and lookupOrThrow throws if the level
        // has no damage type registry.
        Set<Identifier> ids = level == null ? Set.of() : level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).keySet();
        this.openProjectileRegistryPicker("projectile.find_damage_type", ids, "", selected);
    }

    private void openProjectileStatusEffectPicker(Consumer<String> selected) {
        // Mob effects come from the built-in registry and get names from keys under the effect.
        // prefix.
        this.openProjectileRegistryPicker("projectile.find_status_effect", BuiltInRegistries.MOB_EFFECT.keySet(), "effect.", selected);
    }

    /**
     * Builds a sorted choice list from registry ids and opens it as the current picker. The label
     * is the raw id unless a non-empty prefix is given and translating the built key returns
     * something other than the key.
     */
    private void openProjectileRegistryPicker(String titleKey, Set<Identifier> ids, String translationPrefix, Consumer<String> selected) {
        List<BattleworkChoicePicker.Choice> choices = ids.stream().sorted(Comparator.comparing(Object::toString)).map(id -> {
            String value = id.toString();
            String namespace = id.getNamespace();
            String label = value;
            if (!translationPrefix.isEmpty()) {
                // For example, the prefix effect. and minecraft:speed give the key
                // effect.minecraft.speed; damage types pass an empty prefix and so always show raw
                // ids.
                String key = translationPrefix + namespace + "." + id.getPath().replace('/', '.');
                String translated = LorvifenGameEditorText.translate(key);
                if (!translated.equals(key)) label = translated;
            }
            return new BattleworkChoicePicker.Choice(value, label, namespace, value);
        }).toList();
        this.picker = new BattleworkChoicePicker(t(titleKey), choices, selected);
        this.picker.modFilter = true;
        this.rebuild();
    }

    private void openProjectileGroupPicker(Consumer<String> selected) {
        // The TreeSet sorts and removes duplicates, and seeding it with main means the picker
        // always offers main even when no action uses a group.
        TreeSet<String> groups = new TreeSet<>();
        groups.add("main");
        // Collects group ids from spawn_projectile actions across the windup, action and recovery
        // stages of every pattern. Other action types, including release and remove, add nothing.
        for (BattleworkDocument.Pattern pattern : this.document.patterns) for (BattleworkDocument.Stage stage : List.of(pattern.windup,pattern.action,pattern.recovery)) for (BattleworkDocument.TimelineEvent event : stage.events) for (BattleworkDocument.Action action : event.actions) if ("lorvifen_battleworks:spawn_projectile".equals(action.type)) groups.add(action.text("groupId", "main"));
        // Group choices use the id as both value and label, and descriptions are turned off
        // because there is nothing beyond the id to show.
        this.picker = new BattleworkChoicePicker(t("projectile.find_group"), groups.stream().map(id -> new BattleworkChoicePicker.Choice(id, id)).toList(), selected);
        this.picker.showDescriptions = false;
        this.rebuild();
    }
}
