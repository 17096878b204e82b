/* Stand-in for Minecraft's EntityTypeTest: a filter that casts an entity to a type when it is one. */
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> type) {
        return new EntityTypeTest<>() {
            @Override public T tryCast(B entity) { return type.isInstance(entity) ? type.cast(entity) : null; }
            @Override public Class<? extends B> getBaseClass() { return type; }
        };
    }

    T tryCast(B entity);

    Class<? extends B> getBaseClass();
}
