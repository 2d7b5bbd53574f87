// Stand-in of the Paper API for NorneNix: the value types a persistent data container stores.
package org.bukkit.persistence;

public final class PersistentDataType<P, C> {
    public static final PersistentDataType<String, String> STRING = new PersistentDataType<>(String.class);
    public static final PersistentDataType<Integer, Integer> INTEGER = new PersistentDataType<>(Integer.class);

    private final Class<C> type;

    private PersistentDataType(Class<C> type) {
        this.type = type;
    }

    /** Whether a stored value is of this type. */
    boolean holds(Object value) {
        return type.isInstance(value);
    }

    C cast(Object value) {
        return type.cast(value);
    }

    @Override
    public String toString() {
        return type.getSimpleName();
    }
}
