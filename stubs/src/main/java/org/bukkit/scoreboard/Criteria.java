// Stand-in of the Paper API for NorneNix: objective criteria (only the dummy one, set by plug-ins).
package org.bukkit.scoreboard;

public final class Criteria {
    public static final Criteria DUMMY = new Criteria("dummy");

    private final String name;

    private Criteria(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
