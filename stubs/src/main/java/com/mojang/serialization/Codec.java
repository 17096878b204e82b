/* Stand-in for DataFixerUpper's Codec: a two-way mapping between a value and its stored form (here an NBT tag). */
package com.mojang.serialization;

import java.util.function.Function;

public interface Codec<A> {
    Object encode(A value);

    A decode(Object stored);

    static <A> Codec<A> of(Function<A, Object> encoder, Function<Object, A> decoder) {
        return new Codec<>() {
            @Override public Object encode(A value) { return encoder.apply(value); }
            @Override public A decode(Object stored) { return decoder.apply(stored); }
        };
    }

    default <B> Codec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        Codec<A> self = this;
        return of(value -> self.encode(from.apply(value)), stored -> {
            A decoded = self.decode(stored);
            return decoded == null ? null : to.apply(decoded);
        });
    }
}
