/*
 * Loads pet templates from the pets section of pets.yml into a map keyed by lower-cased id, then
 * serves lookups, random picks, and changes to a profile's pet levels and equipped slots. A
 * profile holds up to two normal pets and one hero pet. Boosts are summed over those three
 * equipped ids: each pet adds boost-per-level times its owned level when its boost name matches
 * the one asked for. The multiplier methods add that sum to 1.0, so a profile with nothing
 * equipped gets 1.0. Lookups find nothing until reload has run, and each reload replaces every
 * template.
 */
package ro.nornenix.pet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

import ro.nornenix.NorneNixPlugin;
import ro.nornenix.profile.PlayerProfile;
import ro.nornenix.util.MaterialUtil;

public final class PetService {
    private final NorneNixPlugin plugin;
    /**
     * Insertion-ordered, so pets() and random picks follow the order of keys in the config
     * section. Keys are lower-cased, so ids that differ only by case end up as one entry holding
     * the last one read.
     */
    private final Map<String, PetDefinition> pets = new LinkedHashMap<>();
    private final Random random = new Random();

    public PetService(NorneNixPlugin plugin) {
        this.plugin = plugin;
    }

    public void reload() {
        // Cleared first so pets removed from the file disappear; if the section is missing, the
        // map stays empty.
        pets.clear();
        ConfigurationSection section = plugin.getConfigManager().get("pets.yml").getConfigurationSection("pets");
        if (section == null) {
            return;
        }
        for (String id : section.getKeys(false)) {
            ConfigurationSection petSection = section.getConfigurationSection(id);
            if (petSection == null) {
                continue;
            }
            // Missing values fall back to the raw key for display, normal slot, common rarity,
            // BONE when the material doesn't match, tokens boost, 0.01 per level and max level
            // 100. Only boost is lower-cased here; rarity and slot keep their case and are
            // compared case-insensitively later.
            pets.put(id.toLowerCase(Locale.ROOT), new PetDefinition(
                id.toLowerCase(Locale.ROOT),
                petSection.getString("display", id),
                petSection.getString("slot", "normal"),
                petSection.getString("rarity", "common"),
                MaterialUtil.match(petSection.getString("material"), Material.BONE),
                petSection.getString("boost", "tokens").toLowerCase(Locale.ROOT),
                petSection.getDouble("boost-per-level", 0.01D),
                petSection.getInt("max-level", 100),
                petSection.getString("head-texture", "")
            ));
        }
    }

    public Optional<PetDefinition> pet(String id) {
        // Null is looked up as the empty string, so toLowerCase is never called on null.
        return Optional.ofNullable(pets.get(id == null ? "" : id.toLowerCase(Locale.ROOT)));
    }

    public Collection<PetDefinition> pets() {
        // Returns the map's live values view, so a later reload changes what callers see.
        return pets.values();
    }

    public Optional<PetDefinition> randomByRarity(String rarity) {
        if (pets.isEmpty()) {
            return Optional.empty();
        }
        // Hyphens become underscores, so "ultra-rare" matches a configured rarity of ultra_rare;
        // the comparison below ignores case.
        String normalized = rarity == null ? "" : rarity.toLowerCase(Locale.ROOT).replace('-', '_');
        List<PetDefinition> matching = new ArrayList<>(pets.values().stream()
            .filter(pet -> pet.rarity().equalsIgnoreCase(normalized))
            .toList());
        // When no pet has that rarity, the pick is uniform over every pet, so the result is empty
        // only when no pets are loaded.
        if (matching.isEmpty()) {
            matching = new ArrayList<>(pets.values());
        }
        return Optional.of(matching.get(random.nextInt(matching.size())));
    }

    public boolean give(PlayerProfile profile, String petId, int levelGain) {
        Optional<PetDefinition> petOpt = pet(petId);
        if (petOpt.isEmpty()) {
            return false;
        }
        // Gains below 1, including zero and negatives, become 1.
        int safeGain = Math.max(1, levelGain);
        // merge stores safeGain directly for a pet not yet owned. For an owned pet the remapping
        // sums the levels and clamps to maxLevel, e.g. level 98 plus 5 with max 100 gives 100.
        profile.getPetLevels().merge(petOpt.get().id(), safeGain, (current, added) -> Math.min(petOpt.get().maxLevel(), current + added));
        return true;
    }

    public boolean equip(PlayerProfile profile, String petId) {
        Optional<PetDefinition> petOpt = pet(petId);
        // Only pets present in the profile's level map can be equipped; pet() normalizes the id
        // first.
        if (petOpt.isEmpty() || !profile.getPetLevels().containsKey(petOpt.get().id())) {
            return false;
        }
        PetDefinition pet = petOpt.get();
        // A hero pet replaces the single hero slot, and calling again with the same hero keeps it
        // equipped instead of toggling it.
        if (pet.hero()) {
            profile.setActiveHeroPet(pet.id());
            return true;
        }
        // For normal pets, equipping one that already sits in a slot clears that slot, so the call
        // toggles.
        if (profile.getActiveNormalPetOne().equalsIgnoreCase(pet.id())) {
            profile.setActiveNormalPetOne("");
            return true;
        }
        if (profile.getActiveNormalPetTwo().equalsIgnoreCase(pet.id())) {
            profile.setActiveNormalPetTwo("");
            return true;
        }
        if (profile.getActiveNormalPetOne().isBlank()) {
            profile.setActiveNormalPetOne(pet.id());
            return true;
        }
        if (profile.getActiveNormalPetTwo().isBlank()) {
            profile.setActiveNormalPetTwo(pet.id());
            return true;
        }
        // With both slots full, the new pet overwrites slot one and slot two is kept.
        profile.setActiveNormalPetOne(pet.id());
        return true;
    }

    public boolean upgrade(PlayerProfile profile, String petId) {
        Optional<PetDefinition> petOpt = pet(petId);
        if (petOpt.isEmpty() || !profile.getPetLevels().containsKey(petOpt.get().id())) {
            return false;
        }
        int level = profile.getPetLevels().get(petOpt.get().id());
        if (level >= petOpt.get().maxLevel()) {
            return false;
        }
        // Cost grows linearly with the current level: upgrading from level 7 to 8 costs 700 gems.
        long cost = 100L * level;
        // The withdrawal comes before the level write, so a failed payment leaves the level
        // unchanged.
        if (!plugin.getEconomyService().withdraw(profile, "gems", cost)) {
            return false;
        }
        profile.getPetLevels().put(petOpt.get().id(), level + 1);
        return true;
    }

    /**
     * The currency name is compared case-insensitively with each pet's boost. For example, two
     * equipped tokens pets at level 10 with 0.01 per level give 1.2.
     */
    public double currencyMultiplier(PlayerProfile profile, String currency) {
        return 1.0D + boost(profile, currency);
    }

    public double sellMultiplier(PlayerProfile profile) {
        return 1.0D + boost(profile, "money");
    }

    public double pickaxeXpMultiplier(PlayerProfile profile) {
        return 1.0D + boost(profile, "pickaxe_xp");
    }

    public double procPowerMultiplier(PlayerProfile profile) {
        return 1.0D + boost(profile, "proc_power");
    }

    public int virtualBlocks(PlayerProfile profile) {
        // Here the boost sum is a count rounded to the nearest int, so a sum of 2.5 becomes 3.
        return (int) Math.round(boost(profile, "virtual_blocks"));
    }

    private double boost(PlayerProfile profile, String boost) {
        double total = 0.0D;
        total += boostFrom(profile, profile.getActiveNormalPetOne(), boost);
        total += boostFrom(profile, profile.getActiveNormalPetTwo(), boost);
        total += boostFrom(profile, profile.getActiveHeroPet(), boost);
        return total;
    }

    private double boostFrom(PlayerProfile profile, String petId, String boost) {
        if (petId == null || petId.isBlank()) {
            return 0.0D;
        }
        // Ids saved on the profile may no longer exist after a reload, and an unknown id adds
        // nothing.
        PetDefinition pet = pets.get(petId.toLowerCase(Locale.ROOT));
        if (pet == null || !pet.boost().equalsIgnoreCase(boost)) {
            return 0.0D;
        }
        // An equipped pet missing from the level map counts as level 1.
        int level = profile.getPetLevels().getOrDefault(pet.id(), 1);
        return pet.boostPerLevel() * level;
    }
}
