/*
 * Keeps the profiles of online players in a concurrent map keyed by UUID and moves them between
 * storage and memory. load fetches asynchronously, then on the server thread fills defaults,
 * registers the profile and runs join-time setup such as pickaxe, menu items, first-join reward
 * and scoreboard. unload removes and saves one profile; saveAll and saveAllAndWait write every
 * loaded profile, the latter blocking until all writes finish.
 */
package ro.nornenix.profile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import ro.nornenix.NorneNixPlugin;

public final class ProfileService {
    private final NorneNixPlugin plugin;
    private final Map<UUID, PlayerProfile> profiles = new ConcurrentHashMap<>();

    public ProfileService(NorneNixPlugin plugin) {
        this.plugin = plugin;
    }

    public void load(Player player) {
        // On a storage error only a log line is written and nothing is registered, so get returns
        // empty for that player.
        plugin.getStorageService().loadProfile(player.getUniqueId(), player.getName()).whenComplete((profile, error) -> {
            if (error != null) {
                plugin.getLogger().severe("Could not load profile for " + player.getName() + ": " + error.getMessage());
                return;
            }
            // Switches back to the main server thread through the Bukkit scheduler before touching
            // the player or other services.
            Bukkit.getScheduler().runTask(plugin, () -> {
                // A player who quit before the load finished was already unloaded, so the profile
                // is not registered for them.
                if (!player.isOnline()) return;
                // Defaults are applied before the put, so the profile is normalized before other
                // services can fetch it.
                applyDefaults(profile);
                profiles.put(player.getUniqueId(), profile);
                plugin.getPickaxeService().ensurePickaxe(player, profile);
                plugin.getPrisonItemService().ensurePermanentMenuItems(player, profile);
                grantFirstJoinReward(player, profile);
                plugin.getTutorialService().giveFirstJoinBook(player, profile);
                plugin.getPickaxeHeldEffectService().updateNow(player);
                plugin.getMilestoneService().checkAutoClaim(player, profile);
                plugin.getPrisonItemService().tryAutoClaim(player, profile);
                plugin.getScoreboardService().update(player, profile);
            });
        });
    }

    public void unload(Player player) {
        // Removing before saving means a second unload finds nothing and does not save again.
        PlayerProfile profile = profiles.remove(player.getUniqueId());
        if (profile != null) {
            plugin.getStorageService().saveProfile(profile);
        }
    }

    public Optional<PlayerProfile> get(Player player) {
        return Optional.ofNullable(profiles.get(player.getUniqueId()));
    }

    public Optional<PlayerProfile> get(UUID uuid) {
        return Optional.ofNullable(profiles.get(uuid));
    }

    public Collection<PlayerProfile> all() {
        return profiles.values();
    }

    public void saveAll() {
        for (PlayerProfile profile : profiles.values()) {
            plugin.getStorageService().saveProfile(profile);
        }
    }

    /**
     * Collects every save future and joins them all, blocking the caller until each finishes; join
     * throws if any save failed.
     */
    public void saveAllAndWait() {
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (PlayerProfile profile : profiles.values()) {
            futures.add(plugin.getStorageService().saveProfile(profile));
        }
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
    }

    private void applyDefaults(PlayerProfile profile) {
        String normalizedRank = plugin.getRankService().normalizeRankId(profile.getRank());
        // Rewrites the rank when it is blank or when normalizing changes it.
        if (profile.getRank() == null || profile.getRank().isBlank() || !profile.getRank().equals(normalizedRank)) {
            profile.setRank(normalizedRank);
        }
        // A rank id the rank service does not know falls back to getFirstRankId.
        if (plugin.getRankService().getRank(profile.getRank()).isEmpty()) {
            profile.setRank(plugin.getRankService().getFirstRankId());
        }
        // A capacity of zero or below, as the constructor allows, is replaced by the backpack
        // default.
        if (profile.getBackpackCapacity() <= 0) {
            profile.setBackpackCapacity(plugin.getBackpackService().getDefaultCapacity());
        }
        plugin.getSettingsService().applyDefaults(profile);
        plugin.getAbilityService().applyDefaults(profile);
    }

    private void grantFirstJoinReward(Player player, PlayerProfile profile) {
        String marker = "system:first_join_reward";
        // The marker lives among the milestones and is added before the grant, so a later load
        // that finds it skips the reward.
        if (profile.getClaimedMilestones().contains(marker)) return;
        profile.getClaimedMilestones().add(marker);
        // The reward set name comes from first-join-reward-set in config.yml, defaulting to
        // starter.
        String rewardSet = plugin.getConfigManager().get("config.yml").getString("first-join-reward-set", "starter");
        plugin.getRewardService().grantRewardSet(player, profile, rewardSet);
    }
}
