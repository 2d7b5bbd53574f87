// Stand-in of the Paper API for NorneNix: a scoreboard of objectives kept in memory.
package org.bukkit.scoreboard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.ChatColor;

public final class Scoreboard {
    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    private final Map<DisplaySlot, Objective> slots = new LinkedHashMap<>();

    public Objective registerNewObjective(String name, Criteria criteria, Component displayName) {
        if (objectives.containsKey(name)) {
            throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        }
        Objective objective = new Objective(this, displayName == null ? Component.empty() : displayName);
        objectives.put(name, objective);
        return objective;
    }

    void moveToSlot(Objective objective, DisplaySlot slot) {
        slots.values().remove(objective);
        if (slot != null) {
            slots.put(slot, objective);
        }
    }

    /**
     * Host side: the sidebar as a player sees it: the title, then the entries from the highest score
     * down, as plain text without colour codes. Empty when no objective is in the sidebar.
     */
    public List<String> renderSidebar() {
        List<String> lines = new ArrayList<>();
        Objective objective = slots.get(DisplaySlot.SIDEBAR);
        if (objective == null) {
            return lines;
        }
        lines.add(PlainTextComponentSerializer.plainText().serialize(objective.displayName()));
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(objective.scores().entrySet());
        entries.sort(Comparator.comparing((Map.Entry<String, Integer> entry) -> entry.getValue()).reversed()
                .thenComparing(Map.Entry::getKey));
        for (Map.Entry<String, Integer> entry : entries) {
            lines.add(ChatColor.stripColor(entry.getKey()));
        }
        return lines;
    }
}
