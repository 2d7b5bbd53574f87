/*
 * Holds one rank's settings; a null or blank next id marks it as the final rank.
 */
package ro.nornenix.rank;

import java.util.List;

public record RankDefinition(String id, String display, String next, double cost, long blocksRequired, String mineId, int mineLevel, List<String> rewards) {

    public boolean finalRank() {
        return next == null || next.isBlank();
    }
}
