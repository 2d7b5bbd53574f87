/*
 * Holds the built-in defaults for player on/off settings and applies them to profiles; every
 * default set in the constructor is true.
 */
package ro.nornenix.settings;

import java.util.LinkedHashMap;
import java.util.Map;

import ro.nornenix.profile.PlayerProfile;

public final class SettingsService {
    private final Map<String, Boolean> defaults = new LinkedHashMap<>();

    public SettingsService() {
        defaults.put("autosell", true); defaults.put("auto_rankup", true); defaults.put("auto_claim_milestones", true); defaults.put("auto_deposit_keys", true);
        defaults.put("auto_register_pets", true); defaults.put("auto_equip_new_pets", true); defaults.put("auto_claim_overflow", true);
        defaults.put("hide_chat_messages", true); defaults.put("rankup_notifications", true); defaults.put("enchant_notifications", true);
        defaults.put("enchant_animations", true); defaults.put("mine_welcome_messages", true); defaults.put("crate_announcements", true);
        defaults.put("speed_enchant", true); defaults.put("hide_maxed_enchants", true); defaults.put("pet_visuals", true); defaults.put("backpack_visibility", true);
        defaults.put("ability_proc_messages", true);
    }
    /**
     * putIfAbsent fills only the keys the profile lacks, so values a player already chose, or that
     * were loaded from storage, are kept.
     */
    public void applyDefaults(PlayerProfile profile) { defaults.forEach(profile.getSettings()::putIfAbsent); }
    public Map<String, Boolean> defaults() { return defaults; }
    /**
     * The fallback passed to profile.setting is the key's default, or false for a key outside the
     * defaults; the negated result is written into the profile's settings and returned.
     */
    public boolean toggle(PlayerProfile profile, String key) { boolean next = !profile.setting(key, defaults.getOrDefault(key, false)); profile.getSettings().put(key, next); return next; }
}
