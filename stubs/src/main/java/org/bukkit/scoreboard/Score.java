// Stand-in of the Paper API for NorneNix: the score of one entry in an objective.
package org.bukkit.scoreboard;

public final class Score {
    private final Objective objective;
    private final String entry;

    Score(Objective objective, String entry) {
        this.objective = objective;
        this.entry = entry;
    }

    public void setScore(int score) {
        objective.scores().put(entry, score);
    }
}
