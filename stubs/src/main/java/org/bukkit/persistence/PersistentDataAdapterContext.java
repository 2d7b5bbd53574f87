// Stand-in of the Paper API for NorneNix: the context handed to data type conversions.
package org.bukkit.persistence;

public interface PersistentDataAdapterContext {
    PersistentDataContainer newPersistentDataContainer();
}
