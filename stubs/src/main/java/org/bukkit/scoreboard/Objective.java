// Stand-in of the Paper API for NorneNix: a named objective holding scores by entry.
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;

public final class Objective {
    private final Scoreboard scoreboard;
    private final String name;
    private final Criteria criteria;
    private final Map<String, Integer> scores = new LinkedHashMap<>();
    private Component displayName;
    private DisplaySlot displaySlot;
    private boolean registered = true;

    Objective(Scoreboard scoreboard, String name, Criteria criteria, Component displayName) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.criteria = criteria;
        this.displayName = displayName;
    }

    Map<String, Integer> scores() {
        return scores;
    }

    void checkRegistered() {
        if (!registered) {
            throw new IllegalStateException("Objective " + name + " is unregistered");
        }
    }

    public String getName() {
        return name;
    }

    public Criteria getTrackedCriteria() {
        return criteria;
    }

    public Component displayName() {
        return displayName;
    }

    public void displayName(Component name) {
        this.displayName = name == null ? Component.empty() : name;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public DisplaySlot getDisplaySlot() {
        return displaySlot;
    }

    public void setDisplaySlot(DisplaySlot slot) {
        checkRegistered();
        scoreboard.moveToSlot(this, slot);
        this.displaySlot = slot;
    }

    void clearDisplaySlot() {
        this.displaySlot = null;
    }

    public Score getScore(String entry) {
        checkRegistered();
        return new Score(this, entry);
    }

    public void unregister() {
        checkRegistered();
        scoreboard.remove(this);
        registered = false;
    }

    /** Host side: a copy of the scores by entry, in the order they were first set. */
    public Map<String, Integer> getScores() {
        return new LinkedHashMap<>(scores);
    }
}
