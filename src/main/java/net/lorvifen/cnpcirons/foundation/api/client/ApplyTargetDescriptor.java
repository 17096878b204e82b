/*
 * Describes one apply target: a button label and action name, an optional server JSON kind,
 * optional editor action ids for applying and removing, and an optional binding group. Optional
 * ids are trimmed and lowercased, with empty meaning absent, and the has methods test for that.
 * The shorter constructor leaves the binding group empty.
 */
package net.lorvifen.cnpcirons.foundation.api.client;

import java.util.Locale;

public record ApplyTargetDescriptor(
        String id,
        String buttonLabel,
        String actionName,
        String serverJsonKind,
        String editorId,
        String applyActionId,
        String removeActionId,
        String bindingGroup,
        int sortOrder) {

    public ApplyTargetDescriptor(
            String id,
            String buttonLabel,
            String actionName,
            String serverJsonKind,
            String editorId,
            String applyActionId,
            String removeActionId,
            int sortOrder) {
        this(id, buttonLabel, actionName, serverJsonKind, editorId, applyActionId, removeActionId, "", sortOrder);
    }

    public ApplyTargetDescriptor {
        id = normalizeId(id);
        // The fallbacks chain: a blank label takes the normalized id, and a blank action name then
        // takes that label, so an id alone fills all three fields.
        buttonLabel = buttonLabel == null || buttonLabel.isBlank() ? id : buttonLabel.trim();
        actionName = actionName == null || actionName.isBlank() ? buttonLabel : actionName.trim();
        serverJsonKind = normalizeOptional(serverJsonKind);
        editorId = normalizeOptional(editorId);
        applyActionId = normalizeOptional(applyActionId);
        removeActionId = normalizeOptional(removeActionId);
        bindingGroup = normalizeOptional(bindingGroup);
    }

    public boolean hasServerJson() {
        return !serverJsonKind.isBlank();
    }

    public boolean hasGenericApplyAction() {
        // Needs both the editor id and the action id; either one alone does not count.
        return !editorId.isBlank() && !applyActionId.isBlank();
    }

    public boolean hasGenericRemoveAction() {
        return !editorId.isBlank() && !removeActionId.isBlank();
    }

    public boolean sharesBindingWith(ApplyTargetDescriptor other) {
        // An empty group never matches, not even another empty group, so only explicitly grouped
        // targets share a binding.
        return other != null && !bindingGroup.isBlank() && bindingGroup.equals(other.bindingGroup());
    }

    private static String normalizeId(String value) {
        String clean = normalizeOptional(value).replaceAll("[^a-z0-9_.:-]", "_");
        if (clean.isBlank()) {
            throw new IllegalArgumentException("apply target id is blank");
        }
        return clean;
    }

    private static String normalizeOptional(String value) {
        return value == null ? "" : value.trim().toLowerCase(java.util.Locale.ROOT);
    }
}
