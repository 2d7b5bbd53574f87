/*
 * Reads, credits and debits a player profile's currency balances by mapping a currency name onto
 * the matching profile getter and setter. Every method goes through normalize, so the name is
 * case-insensitive and hyphens count as underscores: "Mine-Tokens" and "mine_tokens" reach the
 * same balance. Money keeps fractional amounts, while each other currency changes by the amount
 * rounded to the nearest whole number.
 */
package ro.nornenix.economy;

import java.util.Locale;

import ro.nornenix.profile.PlayerProfile;

public final class EconomyService {
    public double get(PlayerProfile profile, String currency) {
        return switch (normalize(currency)) {
            case "money" -> profile.getMoney();
            case "tokens" -> profile.getTokens();
            case "gems" -> profile.getGems();
            case "essence" -> profile.getEssence();
            case "credits" -> profile.getCredits();
            case "mine_tokens" -> profile.getMineTokens();
            case "prestige_shards" -> profile.getPrestigeShards();
            // A null or unrecognised currency reads as a zero balance rather than failing.
            default -> 0;
        };
    }

    public void add(PlayerProfile profile, String currency, double amount) {
        // Zero and negative amounts are ignored, so add can never be used to subtract.
        if (amount <= 0) {
            return;
        }
        switch (normalize(currency)) {
            case "money" -> profile.setMoney(profile.getMoney() + amount);
            // Math.round rounds halves up, so adding 2.5 tokens gives 3 and adding 2.4 gives 2.
            case "tokens" -> profile.setTokens(profile.getTokens() + Math.round(amount));
            case "gems" -> profile.setGems(profile.getGems() + Math.round(amount));
            case "essence" -> profile.setEssence(profile.getEssence() + Math.round(amount));
            case "credits" -> profile.setCredits(profile.getCredits() + Math.round(amount));
            case "mine_tokens" -> profile.setMineTokens(profile.getMineTokens() + Math.round(amount));
            case "prestige_shards" -> profile.setPrestigeShards(profile.getPrestigeShards() + Math.round(amount));
            default -> {
            }
        }
    }

    public boolean withdraw(PlayerProfile profile, String currency, double amount) {
        // The balance check uses the unrounded amount. With 5 tokens, withdrawing 4.6 passes
        // because 5 is not below 4.6, and then subtracts round(4.6) = 5.
        if (amount <= 0 || get(profile, currency) < amount) {
            return false;
        }
        switch (normalize(currency)) {
            case "money" -> profile.setMoney(profile.getMoney() - amount);
            case "tokens" -> profile.setTokens(profile.getTokens() - Math.round(amount));
            case "gems" -> profile.setGems(profile.getGems() - Math.round(amount));
            case "essence" -> profile.setEssence(profile.getEssence() - Math.round(amount));
            case "credits" -> profile.setCredits(profile.getCredits() - Math.round(amount));
            case "mine_tokens" -> profile.setMineTokens(profile.getMineTokens() - Math.round(amount));
            case "prestige_shards" -> profile.setPrestigeShards(profile.getPrestigeShards() - Math.round(amount));
            default -> {
                return false;
            }
        }
        return true;
    }

    private String normalize(String currency) {
        // Null becomes an empty string, which matches no case, so it falls through to each
        // method's default.
        return currency == null ? "" : currency.toLowerCase(Locale.ROOT).replace('-', '_');
    }
}
