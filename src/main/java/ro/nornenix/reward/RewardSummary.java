/*
 * Accumulates granted rewards in four insertion-ordered tallies for currencies, keys, pets and
 * items, summing the amounts of repeated names. merge folds another summary in through the same
 * adders, which is how per-reward summaries combine into a whole set's total. describe renders
 * only the non-empty groups as one markup line for messages.
 */
package ro.nornenix.reward;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import ro.nornenix.util.Text;

public final class RewardSummary {
    private final Map<String, Double> currencies = new LinkedHashMap<>();
    private final Map<String, Long> keys = new LinkedHashMap<>();
    private final Map<String, Long> pets = new LinkedHashMap<>();
    private final Map<String, Long> items = new LinkedHashMap<>();

    public void currency(String currency, double amount) {
        // Repeated names add up: two vote key grants of 1 each tally as 2.
        currencies.merge(currency, amount, Double::sum);
    }

    public void key(String key, long amount) {
        keys.merge(key, amount, Long::sum);
    }

    public void pet(String pet, long amount) {
        pets.merge(pet, amount, Long::sum);
    }

    public void item(String item, long amount) {
        items.merge(item, amount, Long::sum);
    }

    public void merge(RewardSummary other) {
        // Goes through the adders, so entries that already exist are summed, not replaced.
        other.currencies.forEach(this::currency);
        other.keys.forEach(this::key);
        other.pets.forEach(this::pet);
        other.items.forEach(this::item);
    }

    public boolean empty() {
        return currencies.isEmpty() && keys.isEmpty() && pets.isEmpty() && items.isEmpty();
    }

    public String describe() {
        // Groups are joined with a gray comma, and describe returns "none" when every group is
        // empty.
        StringJoiner joiner = new StringJoiner("<gray>, ");
        appendDouble(joiner, "Currencies", currencies);
        appendLong(joiner, "Keys", keys);
        appendLong(joiner, "Pets", pets);
        appendLong(joiner, "Items", items);
        return joiner.length() == 0 ? "none" : joiner.toString();
    }

    private void appendDouble(StringJoiner joiner, String label, Map<String, Double> values) {
        if (values.isEmpty()) {
            return;
        }
        StringJoiner part = new StringJoiner("<gray>, <white>");
        // Each entry shows as the name, " x", and the amount formatted by Text.number.
        values.forEach((key, amount) -> part.add(key + " x" + Text.number(amount)));
        joiner.add("<yellow>" + label + ": <white>" + part);
    }

    private void appendLong(StringJoiner joiner, String label, Map<String, Long> values) {
        if (values.isEmpty()) {
            return;
        }
        StringJoiner part = new StringJoiner("<gray>, <white>");
        values.forEach((key, amount) -> part.add(key + " x" + Text.number(amount)));
        joiner.add("<yellow>" + label + ": <white>" + part);
    }
}
