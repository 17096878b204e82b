/*
 * Formats a tick count as exact seconds next to the raw ticks, through a localized template.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.math.BigDecimal;

import net.minecraft.client.resources.language.I18n;

/** Editor time display in seconds alongside the integer game tick count. */
final class BattleworkTime {
    private BattleworkTime() {
    }

    /** Returns the exact seconds value together with the tick count. */
    static String format(int ticks) {
        // Dividing by 20 always terminates, so no rounding context is needed: 30 ticks give 1.5
        // and 40 ticks give 2 after trailing zeros are stripped.
        String seconds = BigDecimal.valueOf(ticks)
                .divide(BigDecimal.valueOf(20L))
                .stripTrailingZeros()
                .toPlainString();
        return I18n.get("editor.lorvifen_battleworks.time.value", seconds, ticks);
    }
}
