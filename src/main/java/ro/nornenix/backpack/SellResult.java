/*
 * Outcome of a sale; empty means no blocks counted and no money earned.
 */
package ro.nornenix.backpack;

public record SellResult(long blocks, double money, double multiplier) {
    public boolean empty() {
        return blocks <= 0 && money <= 0.0;
    }
}
