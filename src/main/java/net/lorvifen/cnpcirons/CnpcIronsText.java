/*
 * Creates chat text components by resolving Component.literal and MutableComponent.withStyle
 * through ReflectionAccess on every call and invoking them. literal turns a null value into an
 * empty component. gold builds on literal and applies ChatFormatting.GOLD. Reflective failures
 * surface as IllegalStateException with the cause attached, so callers never receive null.
 */
package net.lorvifen.cnpcirons;

import java.lang.reflect.Method;

import net.lorvifen.cnpcirons.platform.ReflectionAccess;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class CnpcIronsText {
    private CnpcIronsText() {}

    public static MutableComponent literal(String value) {
        try {
            Method literal = findComponentLiteral();
            // Invoked with a null receiver because literal is a static factory on Component.
            return (MutableComponent) literal.invoke(null, value == null ? "" : value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create literal component", e);
        }
    }

    public static MutableComponent gold(String value) {
        MutableComponent text = literal(value);
        try {
            Method withStyle = findWithStyle();
            return (MutableComponent) withStyle.invoke(text, ChatFormatting.GOLD);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not style literal component", e);
        }
    }

    /**
     * The method is looked up afresh on each call; nothing is cached between calls.
     */
    private static Method findComponentLiteral() throws NoSuchMethodException {
        try {
            return ReflectionAccess.getMethod(Component.class, "literal", String.class);
        } catch (NoSuchMethodException ignored) {
            return ReflectionAccess.getMethod(Component.class, "literal", String.class);
        }
    }

    /**
     * Resolves the single-argument withStyle(ChatFormatting) overload, which gold invokes on the
     * component returned by literal.
     */
    private static Method findWithStyle() throws NoSuchMethodException {
        try {
            return ReflectionAccess.getMethod(MutableComponent.class, "withStyle", ChatFormatting.class);
        } catch (NoSuchMethodException ignored) {
            return ReflectionAccess.getMethod(MutableComponent.class, "withStyle", ChatFormatting.class);
        }
    }
}
