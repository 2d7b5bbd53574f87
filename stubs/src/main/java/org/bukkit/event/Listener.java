// Stand-in of the Paper API for NorneNix: marks a class that has @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}
