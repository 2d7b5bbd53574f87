// Stand-in of the Paper API for NorneNix: handler order, lowest first (only NORMAL is used).
package org.bukkit.event;

public enum EventPriority {
    NORMAL
}
