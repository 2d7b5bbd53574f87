/*
 * Loads ability definitions from abilities.yml and runs one timed ability per player. activate
 * checks the selected ability's enabled flag, level and cooldown, then records an active entry
 * whose power is power-per-level times level. It also plays the activation effect. While the entry
 * lives, onMine applies per-block bonuses and the multiplier methods let other code scale rewards
 * and procs. reload must run before applyDefaults or activate, since both read the definitions
 * map, and expired entries are dropped lazily when next read.
 */
package ro.nornenix.ability;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

import ro.nornenix.NorneNixPlugin;
import ro.nornenix.mine.Mine;
import ro.nornenix.profile.PlayerProfile;
import ro.nornenix.util.MaterialUtil;
import ro.nornenix.util.Text;

public final class AbilityService {

    private final NorneNixPlugin plugin;
    /**
     * Keyed by lowercased id in config order; that order decides the first ability applyDefaults
     * falls back to.
     */
    private final Map<String, AbilityDefinition> abilities = new LinkedHashMap<>();
    /**
     * Holds at most one active ability per player UUID; activating again replaces the entry, and
     * reload does not clear it, so a running ability keeps its stored effect and power.
     */
    private final Map<UUID, ActiveAbility> active = new LinkedHashMap<>();
    private final Random random = new Random();

    public AbilityService(NorneNixPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Rebuilds definitions from scratch, and with no abilities section the map stays empty. A
     * section holding only a display name gets the defaults: ender eye, max level 10, cost 500 in
     * gems, 90 s cooldown, 20 s duration, currency_multiplier effect and 0.10 power per level.
     */
    public void reload() {
        abilities.clear();
        ConfigurationSection root = plugin.getConfigManager().get("abilities.yml").getConfigurationSection("abilities");
        if (root == null) {
            return;
        }
        for (String id : root.getKeys(false)) {
            ConfigurationSection section = root.getConfigurationSection(id);
            if (section == null) {
                continue;
            }
            abilities.put(id.toLowerCase(Locale.ROOT), new AbilityDefinition(
                    id.toLowerCase(Locale.ROOT),
                    section.getString("display", id),
                    section.getBoolean("enabled", true),
                    MaterialUtil.match(section.getString("material"), Material.ENDER_EYE),
                    section.getInt("max-level", 10),
                    section.getString("currency", "gems"),
                    section.getDouble("base-cost", 500),
                    section.getLong("cooldown-seconds", 90),
                    section.getLong("duration-seconds", 20),
                    section.getString("effect", "currency_multiplier"),
                    section.getDouble("power-per-level", 0.10),
                    description(section)));
        }
    }

    /**
     * Takes a description list first, then a single string split on the pipe (escaped because
     * split takes a regex), so "a|b" gives two lines, and only then a built-in line chosen by the
     * effect name.
     */
    private List<String> description(ConfigurationSection section) {
        List<String> lines = section.getStringList("description");
        if (!lines.isEmpty()) {
            return lines;
        }
        String inline = section.getString("description", "");
        if (!inline.isBlank()) {
            return List.of(inline.split("\\|"));
        }
        String effect = section.getString("effect", "");
        return switch (effect.toLowerCase(Locale.ROOT)) {
            case "currency_multiplier" -> List.of("<gray>Boosts all prison currency rewards while active.");
            case "proc_boost" -> List.of("<gray>Increases enchant proc chance while active.");
            case "virtual_miner" -> List.of("<gray>Adds safe virtual blocks to your backpack while mining.");
            case "proc_power" -> List.of("<gray>Increases enchant proc strength and pickaxe XP while active.");
            case "virtual_nuke" -> List.of("<gray>Instantly adds a capped burst of virtual mined blocks.");
            default -> List.of("<gray>Activates a temporary pickaxe power.");
        };
    }

    /**
     * Gives every enabled ability level 1 without lowering an existing level, while disabled ones
     * get no default level. A blank or unknown selection is replaced by the first loaded key,
     * which may be a disabled ability, or by an empty string when nothing is loaded.
     */
    public void applyDefaults(PlayerProfile profile) {
        for (AbilityDefinition ability : abilities.values()) {
            if (ability.enabled()) {
                profile.getAbilityLevels().putIfAbsent(ability.id(), 1);
            }
        }
        if (profile.getSelectedAbility().isBlank() || !abilities.containsKey(profile.getSelectedAbility())) {
            profile.setSelectedAbility(abilities.keySet().stream().findFirst().orElse(""));
        }
    }

    public Collection<AbilityDefinition> abilities() {
        return abilities.values();
    }

    /**
     * Matching is case-insensitive because keys are stored lowercased; a null id is mapped to an
     * empty string instead of throwing.
     */
    public Optional<AbilityDefinition> ability(String id) {
        return Optional.ofNullable(abilities.get(id == null ? "" : id.toLowerCase(Locale.ROOT)));
    }

    /**
     * Unknown ids are ignored without a message, and neither the enabled flag nor the level is
     * checked here, only in activate; the pickaxe is refreshed after the selection changes.
     */
    public void select(Player player, PlayerProfile profile, String id) {
        Optional<AbilityDefinition> ability = ability(id);
        if (ability.isEmpty()) {
            return;
        }
        profile.setSelectedAbility(ability.get().id());
        plugin.getMessages().send(player, "ability-selected", Map.of("ability", Text.plain(ability.get().display())));
        plugin.getPickaxeService().refreshPickaxe(player, profile);
    }

    public void activate(Player player, PlayerProfile profile) {
        Optional<AbilityDefinition> optional = ability(profile.getSelectedAbility());
        if (optional.isEmpty()) {
            return;
        }
        AbilityDefinition def = optional.get();
        // A disabled ability reuses the cooldown message, with the word disabled in place of the
        // seconds.
        if (!def.enabled()) {
            plugin.getMessages().send(player, "ability-cooldown", Map.of("ability", Text.plain(def.display()), "seconds", "disabled"));
            return;
        }
        int level = profile.getAbilityLevels().getOrDefault(def.id(), 0);
        if (level <= 0) {
            return;
        }
        long now = System.currentTimeMillis();
        // Cooldowns are kept in the profile under ability:<id>, while the active entry lives only
        // in this service's map.
        long ready = profile.getCooldowns().getOrDefault("ability:" + def.id(), 0L);
        if (ready > now) {
            // Remaining time is whole seconds rounded down with a minimum of 1: 1500 ms left shows
            // 1, and 400 ms also shows 1 rather than 0.
            plugin.getMessages().send(player, "ability-cooldown", Map.of("ability", Text.plain(def.display()), "seconds", String.valueOf(Math.max(1, (ready - now) / 1000))));
            return;
        }
        // With the default 0.10 per level, level 5 gives power 0.5. Duration and cooldown both
        // count from the same now, so a cooldown shorter than the duration lets a new activation
        // replace the running one.
        double power = def.powerPerLevel() * level;
        active.put(profile.getUuid(), new ActiveAbility(def.id(), Text.plain(def.display()), def.effect(), power, now + def.durationSeconds() * 1000L));
        profile.getCooldowns().put("ability:" + def.id(), now + def.cooldownSeconds() * 1000L);
        applyActivationEffects(player, profile, def, power);
        plugin.getMessages().send(player, "ability-activated", Map.of("ability", Text.plain(def.display())));
    }

    /**
     * Applies the live effect's bonus for one mining call; virtual_nuke and unknown effects do
     * nothing here, since their work happens at activation.
     */
    public void onMine(Player player, PlayerProfile profile, Mine mine) {
        ActiveAbility active = active(profile);
        if (active == null) {
            return;
        }
        switch (active.effect().toLowerCase(Locale.ROOT)) {
            case "currency_multiplier" -> {
                // Chance is 0.05 plus a quarter of power, capped at 0.35: power 0.5 gives 0.175
                // and power 1.2 hits the cap. A proc adds round(1 + 4 × power) virtual blocks, 3
                // at power 0.5.
                double procChance = Math.min(0.35, 0.05 + active.power() * 0.25);
                if (random.nextDouble() <= procChance) {
                    int amount = Math.max(1, (int) Math.round(1 + active.power() * 4));
                    plugin.getMineService().virtualMine(player, profile, mine, amount, active.id());
                    pulse(player, profile, active, Particle.PORTAL, "<light_purple>Illusion duplicated blocks.");
                }
            }
            case "proc_boost" -> {
                if (random.nextDouble() <= 0.20) {
                    pulse(player, profile, active, Particle.ENCHANT, "<aqua>Insight is sharpening enchant procs.");
                }
            }
            case "virtual_miner" -> {
                // Every call adds round(power) blocks, at least one: power 0.5 rounds to 1 and
                // power 2.3 to 2.
                int amount = (int) Math.max(1, Math.round(active.power()));
                plugin.getMineService().virtualMine(player, profile, mine, amount, active.id());
                pulse(player, profile, active, Particle.TOTEM_OF_UNDYING, "<gold>Summons mined " + amount + " virtual blocks.");
            }
            case "proc_power" -> {
                // XP is three times power with a floor of 1, so power 0.5 adds 1.5 on every call;
                // only the feedback pulse is random.
                double bonusXp = Math.max(1.0, active.power() * 3.0);
                plugin.getPickaxeService().addXp(player, profile, bonusXp);
                if (random.nextDouble() <= 0.25) {
                    pulse(player, profile, active, Particle.HAPPY_VILLAGER, "<green>Sage Mode fed your pickaxe XP.");
                }
            }
            default -> { }
        }
    }

    /**
     * Each of these three methods returns a neutral value (1.0 for the multipliers, 0.0 for the
     * boost) unless the player's live ability has the matching effect; at power 0.5 the currency
     * multiplier is 1.5.
     */
    public double currencyMultiplier(PlayerProfile profile) {
        ActiveAbility active = active(profile);
        return active != null && active.effect().equalsIgnoreCase("currency_multiplier") ? 1.0 + active.power() : 1.0;
    }

    /**
     * Returns power itself as an additive amount, not 1 plus power like the two multipliers.
     */
    public double procChanceBoost(PlayerProfile profile) {
        ActiveAbility active = active(profile);
        return active != null && active.effect().equalsIgnoreCase("proc_boost") ? active.power() : 0.0;
    }

    public double procPowerMultiplier(PlayerProfile profile) {
        ActiveAbility active = active(profile);
        return active != null && active.effect().equalsIgnoreCase("proc_power") ? 1.0 + active.power() : 1.0;
    }

    private void applyActivationEffects(Player player, PlayerProfile profile, AbilityDefinition def, double power) {
        // Potion duration in ticks, at least 20: the default 20 s gives 400 ticks. mine is null
        // when currentMine finds none, and is passed to virtualMine unchanged.
        int ticks = (int) Math.max(20L, def.durationSeconds() * 20L);
        Mine mine = plugin.getMineService().currentMine(profile).orElse(null);
        switch (def.effect().toLowerCase(Locale.ROOT)) {
            case "currency_multiplier" -> {
                player.getWorld().spawnParticle(Particle.PORTAL, player.getLocation().add(0, 1, 0), 70, 0.75, 0.9, 0.75, 0.05);
                player.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.45f, 1.65f);
            }
            case "proc_boost" -> {
                // Amplifier 0 is the first effect level; the flags mark it ambient with no
                // particles and no icon.
                player.addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION, ticks, 0, true, false, false));
                player.getWorld().spawnParticle(Particle.ENCHANT, player.getLocation().add(0, 1, 0), 90, 0.8, 0.8, 0.8, 0.1);
                player.playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.75f, 1.4f);
            }
            case "virtual_miner" -> {
                // The activation burst is round(2 × power) blocks, so power 0.5 gives 1, on top of
                // what onMine adds per block afterwards.
                int amount = (int) Math.max(1, Math.round(power * 2.0));
                plugin.getMineService().virtualMine(player, profile, mine, amount, def.id());
                player.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING, player.getLocation().add(0, 1, 0), 80, 0.9, 1.0, 0.9, 0.05);
                player.playSound(player.getLocation(), Sound.ITEM_TOTEM_USE, 0.45f, 1.25f);
            }
            case "proc_power" -> {
                player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, ticks, 0, true, false, false));
                player.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, player.getLocation().add(0, 1, 0), 60, 0.7, 0.8, 0.7, 0.05);
                player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.65f, 1.8f);
            }
            case "virtual_nuke" -> {
                // The nuke's whole effect is this single burst of round(power) blocks, at least
                // one.
                int amount = (int) Math.max(1, Math.round(power));
                plugin.getMineService().virtualMine(player, profile, mine, amount, def.id());
                player.getWorld().spawnParticle(Particle.EXPLOSION, player.getLocation().add(0, 1, 0), 8, 1.0, 1.0, 1.0, 0.0);
                player.playSound(player.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 0.45f, 1.2f);
            }
            default -> {
                player.getWorld().spawnParticle(Particle.ENCHANTED_HIT, player.getLocation().add(0, 1, 0), 40, 0.6, 0.6, 0.6, 0.05);
                player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.55f, 1.0f);
            }
        }
        player.sendActionBar(Text.mm("<aqua>" + Text.plain(def.display()) + " <gray>active for <white>" + def.durationSeconds() + "s"));
    }

    /**
     * Particles always spawn; only the action-bar text depends on the ability_proc_messages
     * setting, which defaults to on.
     */
    private void pulse(Player player, PlayerProfile profile, ActiveAbility active, Particle particle, String message) {
        player.getWorld().spawnParticle(particle, player.getLocation().add(0, 1, 0), 12, 0.45, 0.45, 0.45, 0.03);
        if (!profile.setting("ability_proc_messages", true)) {
            return;
        }
        player.sendActionBar(Text.mm(message));
    }

    /**
     * Evicts lazily: an entry is removed only when read after expiry, and at the exact expiry
     * millisecond it still counts as active because the test is strictly less than.
     */
    private ActiveAbility active(PlayerProfile profile) {
        ActiveAbility active = this.active.get(profile.getUuid());
        if (active == null) {
            return null;
        }
        if (active.expiresAtMillis() < System.currentTimeMillis()) {
            this.active.remove(profile.getUuid());
            return null;
        }
        return active;
    }

    /**
     * Copies what activate resolved, so later reads use these values rather than the current
     * definitions.
     */
    private record ActiveAbility(String id, String display, String effect, double power, long expiresAtMillis) {
    }
}
