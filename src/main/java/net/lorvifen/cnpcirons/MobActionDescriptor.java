/*
 * Describes one NPC Action for the editor: its namespaced type, category, label key, an optional
 * required mod and a typed parameter list. Instances are only made through the Builder, which
 * cleans the inputs and rejects types without a namespace. MobActionRegistry stores descriptors
 * beside their handlers, checks isAvailable before running a handler, and lists descriptors by
 * category for the editor. applyDefaults copies each parameter's default into a MobAction's
 * params. Parameter cleans its own fields, so every default already matches its kind.
 */
package net.lorvifen.cnpcirons;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Editor-facing metadata for NPC Actions.  Runtime execution still lives in
 * {@link MobActionRegistry}; this model records the action category, localized
 * label, optional dependency, and typed parameters used by the GUI/defaults.
 */
public final class MobActionDescriptor {
    private final String actionType;
    private final String category;
    private final String labelKey;
    private final String requiredModId;
    /**
     * Read-only copy taken when the descriptor is built, so later Builder.parameter calls do not
     * change it.
     */
    private final List<Parameter> parameters;

    private MobActionDescriptor(Builder builder) {
        actionType = builder.actionType;
        category = builder.category;
        labelKey = builder.labelKey;
        requiredModId = builder.requiredModId;
        // Copying the builder's list first means a Builder that is reused after build() cannot
        // change descriptors it has already produced.
        parameters = Collections.unmodifiableList(new ArrayList<>(builder.parameters));
    }

    public static Builder builder(String type, String category, String labelKey) {
        return new Builder(type, category, labelKey);
    }

    public String actionType() {
        return actionType;
    }

    public String category() {
        return category;
    }

    public String labelKey() {
        return labelKey;
    }

    public String requiredModId() {
        return requiredModId;
    }

    public List<Parameter> parameters() {
        return parameters;
    }

    public boolean isAvailable() {
        // A blank mod id means the action has no dependency. Otherwise the action is offered only
        // while Fabric reports that mod as loaded.
        return requiredModId.isBlank() || FabricLoader.getInstance().isModLoaded(requiredModId);
    }

    /** Fills only missing keys, so existing values are kept. */
    public void applyDefaults(MobProfileDocument.MobAction action) {
        if (action == null)
            return;
        for (Parameter parameter : parameters) {
            // containsKey is checked rather than the value, so a key already present with a null
            // or empty value keeps that value. Null parameters are skipped.
            if (parameter != null && !action.params.containsKey(parameter.key()))
                action.put(parameter.key(), parameter.defaultValue());
        }
    }

    public enum ParameterKind {
        TEXT,
        INTEGER,
        DECIMAL,
        BOOLEAN,
        OPTION
    }

    public record Parameter(
            String key,
            String labelKey,
            ParameterKind kind,
            Object defaultValue,
            double min,
            double max,
            List<String> options) {
        /**
         * Compact constructor: a null key or label becomes an empty string and a null kind becomes
         * TEXT, so the getters never return null for these.
         */
        public Parameter {
            key = key == null ? "" : key.trim();
            labelKey = labelKey == null ? "" : labelKey.trim();
            kind = kind == null ? ParameterKind.TEXT : kind;
            options = options == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(options));
            // A non-finite min becomes 0 and a non-finite max takes the value of min. Reversed
            // bounds are swapped, so min 10 with max 1 is stored as 1..10.
            if (!Double.isFinite(min))
                min = 0.0;
            if (!Double.isFinite(max))
                max = min;
            if (max < min) {
                double swap = min;
                min = max;
                max = swap;
            }
            // Coerces the default to the declared kind. An INTEGER default of "7.9" is parsed to
            // 7.9 and truncated to 7. A BOOLEAN default of "yes" becomes false, because only
            // "true" in any case parses as true.
            if (kind == ParameterKind.INTEGER)
                defaultValue = numericDefault(defaultValue, 0).intValue();
            else if (kind == ParameterKind.DECIMAL)
                defaultValue = numericDefault(defaultValue, 0.0).doubleValue();
            else if (kind == ParameterKind.BOOLEAN)
                defaultValue = defaultValue instanceof Boolean value ? value : Boolean.parseBoolean(String.valueOf(defaultValue));
            else {
                defaultValue = defaultValue == null ? "" : String.valueOf(defaultValue);
                // An OPTION default outside a non-empty option list falls back to the first
                // option. For example, "run" with options idle and walk becomes "idle".
                if (kind == ParameterKind.OPTION && !options.isEmpty() && !options.contains(String.valueOf(defaultValue)))
                    defaultValue = options.get(0);
            }
        }

        /**
         * Finite numbers pass through unchanged. Anything else is parsed from its string form, and
         * null, unparseable text, NaN or infinity all yield the fallback.
         */
        private static Number numericDefault(Object value, Number fallback) {
            if (value instanceof Number number && Double.isFinite(number.doubleValue()))
                return number;
            try {
                double parsed = Double.parseDouble(String.valueOf(value));
                return Double.isFinite(parsed) ? parsed : fallback;
            } catch (RuntimeException ignored) {
                return fallback;
            }
        }

        public static Parameter text(String key, String labelKey, String defaultValue) {
            return new Parameter(key, labelKey, ParameterKind.TEXT, defaultValue, 0, 0, List.of());
        }

        public static Parameter integer(String key, String labelKey, int defaultValue, int min, int max) {
            return new Parameter(key, labelKey, ParameterKind.INTEGER, defaultValue, min, max, List.of());
        }

        public static Parameter decimal(String key, String labelKey, double defaultValue, double min, double max) {
            return new Parameter(key, labelKey, ParameterKind.DECIMAL, defaultValue, min, max, List.of());
        }

        public static Parameter bool(String key, String labelKey, boolean defaultValue) {
            // Booleans are given the range 0..1 so range-based editors still have usable bounds.
            return new Parameter(key, labelKey, ParameterKind.BOOLEAN, defaultValue, 0, 1, List.of());
        }

        public static Parameter option(String key, String labelKey, String defaultValue,
                String... options) {
            // Null varargs become an empty list, which turns off the first-option fallback for the
            // default.
            return new Parameter(key, labelKey, ParameterKind.OPTION, defaultValue, 0, 0,
                    options == null ? List.of() : List.of(options));
        }
    }

    public static final class Builder {
        private final String actionType;
        private final String category;
        private final String labelKey;
        private String requiredModId = "";
        private final List<Parameter> parameters = new ArrayList<>();

        private Builder(String type, String category, String labelKey) {
            // Types are trimmed and lower-cased with Locale.ROOT, so "Drm:Play" and "drm:play"
            // produce the same descriptor type.
            actionType = type == null ? "" : type.trim().toLowerCase(Locale.ROOT);
            // A null category becomes "general". MobActionRegistry.descriptors(category) matches
            // categories against this lower-cased form.
            this.category = category == null ? "general" : category.trim().toLowerCase(Locale.ROOT);
            this.labelKey = labelKey == null ? "" : labelKey.trim();
        }

        public Builder requiredMod(String modId) {
            requiredModId = modId == null ? "" : modId.trim().toLowerCase(Locale.ROOT);
            return this;
        }

        public Builder parameter(Parameter parameter) {
            // Parameters with a blank key are dropped, because applyDefaults could not store them
            // under a usable key.
            if (parameter != null && !parameter.key().isBlank())
                parameters.add(parameter);
            return this;
        }

        public MobActionDescriptor build() {
            // The type must contain a colon. MobActionRegistry.normalize would otherwise give a
            // bare type a default namespace, and it would no longer match the descriptor.
            if (actionType.isBlank() || !actionType.contains(":"))
                throw new IllegalArgumentException("Namespaced mob action type is required");
            return new MobActionDescriptor(this);
        }
    }
}
