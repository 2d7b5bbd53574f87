/*
 * Shows each online player a sidebar with their prestige, rank, block count, backpack fill and
 * currency balances, rebuilt about once a second. start schedules a repeating task that calls
 * update for every player with a loaded profile. update builds a brand-new scoreboard for that
 * player each time rather than editing the old one. stop cancels the task and puts every online
 * player back on the main scoreboard, and start calls stop first, so repeated starts never leave
 * two tasks running.
 */
package ro.nornenix.scoreboard;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

import ro.nornenix.NorneNixPlugin;
import ro.nornenix.mine.Mine;
import ro.nornenix.profile.PlayerProfile;
import ro.nornenix.util.Text;

public final class ScoreboardService {
    /**
     * The English locale keeps weekday abbreviations the same whatever the server's default locale
     * is.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("EEE, dd.MM.yyyy", Locale.ENGLISH);

    private final NorneNixPlugin plugin;
    /**
     * -1 means no task is scheduled; start and stop keep it in step with the scheduler.
     */
    private int taskId = -1;

    public ScoreboardService(NorneNixPlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        stop();
        // First run comes after 20 ticks, then every 20 ticks, which is about once a second at
        // full tick rate.
        taskId = Bukkit.getScheduler().runTaskTimer(plugin, this::updateAll, 20L, 20L).getTaskId();
    }

    public void stop() {
        if (taskId != -1) {
            Bukkit.getScheduler().cancelTask(taskId);
            taskId = -1;
        }
        Bukkit.getOnlinePlayers().forEach(player -> clear(player));
    }

    public void updateAll() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Players without a loaded profile are skipped and keep whatever board they have.
            plugin.getProfileService().get(player).ifPresent(profile -> update(player, profile));
        }
    }

    public void update(Player player, PlayerProfile profile) {
        ScoreboardManager manager = Bukkit.getScoreboardManager();
        // The manager can be null before worlds load, and nothing is shown then.
        if (manager == null) {
            return;
        }

        // A fresh board on each update means old lines never linger.
        Scoreboard board = manager.getNewScoreboard();
        Objective objective = board.registerNewObjective("nornenix", Criteria.DUMMY, Text.mm("<aqua><bold>UltraPrison</bold>"));
        objective.setDisplaySlot(DisplaySlot.SIDEBAR);

        List<String> lines = new ArrayList<>();
        lines.add(ChatColor.DARK_GRAY + DATE_FORMAT.format(LocalDate.now()));
        // Blank spacers differ in length ("", " ", "  ") because sidebar entries are keyed by
        // their text.
        lines.add("");
        lines.add(ChatColor.AQUA + "" + ChatColor.BOLD + "INFORMATION");
        lines.add(barLine("PRESTIGE", ChatColor.LIGHT_PURPLE + String.valueOf(profile.getPrestige())));
        lines.add(barLine("RANK", ChatColor.WHITE + profile.getRank()));
        // The block count is physical plus virtual blocks.
        lines.add(barLine("BLOCKS", ChatColor.WHITE + String.valueOf(profile.getTotalPhysicalBlocks() + profile.getTotalVirtualBlocks())));
        lines.add(barLine("BP", ChatColor.WHITE + Text.integer(backpackPercent(profile)) + "%"));
        lines.add(" ");
        lines.add(ChatColor.AQUA + "" + ChatColor.BOLD + "STATISTICS");
        lines.add(barLine("MONEY", ChatColor.GREEN + Text.integer(profile.getMoney())));
        lines.add(barLine("TOKENS", ChatColor.GOLD + Text.integer(profile.getTokens())));
        lines.add(barLine("GEMS", ChatColor.AQUA + Text.integer(profile.getGems())));
        lines.add(barLine("ESSENCE", ChatColor.DARK_PURPLE + Text.integer(profile.getEssence())));
        lines.add("  ");
        lines.add(ChatColor.AQUA + plugin.getConfigManager().get("config.yml").getString("scoreboard.footer", "NORNENIX"));

        // Scores count down from the line count, so the first line gets the highest score and sits
        // at the top; with these 15 lines, scores run from 15 down to 1.
        int score = lines.size();
        for (String line : uniqueLines(lines)) {
            objective.getScore(line).setScore(score--);
        }
        player.setScoreboard(board);
    }

    public void clear(Player player) {
        ScoreboardManager manager = Bukkit.getScoreboardManager();
        if (manager != null) {
            // Switching back to the main board drops this service's sidebar.
            player.setScoreboard(manager.getMainScoreboard());
        }
    }

    private String currentMine(PlayerProfile profile) {
        return plugin.getMineService().currentMine(profile).map(Mine::plainDisplay).orElse("none");
    }

    private String barLine(String label, String value) {
        // Every stat line shares the aqua bar prefix and the gray label.
        return ChatColor.AQUA + "| " + ChatColor.GRAY + label + ": " + value;
    }

    /**
     * Fill as a percentage capped at 100, so 750 used of 1000 gives 75. Zero or negative capacity
     * gives 0 rather than dividing by it.
     */
    private double backpackPercent(PlayerProfile profile) {
        if (profile.getBackpackCapacity() <= 0) {
            return 0.0;
        }
        return Math.min(100.0, profile.getBackpackUsed() * 100.0 / profile.getBackpackCapacity());
    }

    /**
     * Makes every entry distinct by appending ChatColor codes to repeats. The color counter runs
     * across all lines and wraps with modulo, so a repeated line keeps gaining a new suffix until
     * the text is unused.
     */
    private List<String> uniqueLines(List<String> lines) {
        List<String> unique = new ArrayList<>();
        ChatColor[] colors = ChatColor.values();
        int index = 0;
        for (String line : lines) {
            String candidate = line;
            while (unique.contains(candidate)) {
                candidate = line + colors[index++ % colors.length];
            }
            unique.add(candidate);
        }
        return unique;
    }
}
