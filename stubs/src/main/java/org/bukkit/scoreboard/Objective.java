// Stand-in of the Paper API for NorneNix: a named objective holding scores by entry.
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;

public final class Objective {
    private final Scoreboard scoreboard;
    private final Map<String, Integer> scores = new LinkedHashMap<>();
    private Component displayName;

    Objective(Scoreboard scoreboard, Component displayName) {
        this.scoreboard = scoreboard;
        this.displayName = displayName;
    }

    Map<String, Integer> scores() {
        return scores;
    }

    public Component displayName() {
        return displayName;
    }

    public void setDisplaySlot(DisplaySlot slot) {
        scoreboard.moveToSlot(this, slot);
    }

    /**
     * A null entry is not rejected in this stub, unlike Bukkit, which throws
     * IllegalArgumentException for it.
     */
    public Score getScore(String entry) {
        return new Score(this, entry);
    }
}
