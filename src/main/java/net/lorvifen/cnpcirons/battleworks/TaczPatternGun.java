/*
 * Holds one gun definition as plain public fields and checks it against identifier, size and count
 * limits before use. A null grip falls back to AUTO.
 */
package net.lorvifen.cnpcirons.battleworks;

import java.util.LinkedHashMap;
import java.util.Map;

/** A TaCZ gun definition used by BattleWorks patterns. */
public final class TaczPatternGun {
    /** Item id of the spawned gun. */
    public String itemId = "";
    /** TaCZ gun id. */
    public String gunId = "";
    /** Optional display id; empty means none. */
    public String displayId = "";
    /** Attachment slot → attachment item id. */
    public Map<String, String> attachments = new LinkedHashMap<>();
    /** Round count, valid from 1 to 1024. */
    public int rounds = 30;
    /** Null falls back to {@link TaczGunGrip#AUTO}. */
    public TaczGunGrip grip;

    public TaczGunGrip effectiveGrip() {
        return grip == null ? TaczGunGrip.AUTO : grip;
    }

    /**
     * Every id must be lower-case namespace:path of at most 160 characters. Up to 16 attachments
     * are allowed, keyed by upper-case slot names of 1 to 32 characters.
     */
    public boolean valid() {
        return id(itemId) && id(gunId) && displayId != null
                && (displayId.isEmpty() || id(displayId))
                && rounds >= 1 && rounds <= 1024
                && attachments != null && attachments.size() <= 16
                && attachments.entrySet().stream().allMatch(e -> e.getKey() != null
                && e.getKey().matches("[A-Z_]{1,32}") && id(e.getValue()));
    }

    private static boolean id(String value) {
        return value != null && value.length() <= 160
                && value.matches("[a-z0-9_.-]+:[a-z0-9/._-]+");
    }
}
