// Stand-in of the Paper API for NorneNix: something that happened on the server, passed to listeners.
package org.bukkit.event;

public abstract class Event {
    protected Event() {
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
