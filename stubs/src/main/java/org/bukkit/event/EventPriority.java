// Stand-in of the Paper API for NorneNix: handler order, lowest first; MONITOR runs last.
package org.bukkit.event;

public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
