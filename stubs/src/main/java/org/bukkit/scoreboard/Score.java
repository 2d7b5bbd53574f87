// Stand-in of the Paper API for NorneNix: the score of one entry in an objective.
package org.bukkit.scoreboard;

public final class Score {
    private final Objective objective;
    private final String entry;

    Score(Objective objective, String entry) {
        this.objective = objective;
        this.entry = entry;
    }

    public String getEntry() {
        return entry;
    }

    public Objective getObjective() {
        return objective;
    }

    public int getScore() {
        Integer value = objective.scores().get(entry);
        return value == null ? 0 : value;
    }

    public void setScore(int score) {
        objective.checkRegistered();
        objective.scores().put(entry, score);
    }

    public boolean isScoreSet() {
        return objective.scores().containsKey(entry);
    }

    public void resetScore() {
        objective.scores().remove(entry);
    }
}
