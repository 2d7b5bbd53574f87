/*
 * Turns certain mine blocks into a lift. When a player steps onto a new block that the mine
 * service reports as a lift edge, or that the demo setup reports as its floor, the player gets
 * levitation, a longer slow-falling effect, a sound and an action-bar message. Settings come from
 * config.yml during each event. A per-player cooldown stops the effect from firing again on every
 * step.
 */
package ro.nornenix.listener;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

import ro.nornenix.NorneNixPlugin;
import ro.nornenix.util.Text;

public final class DemoMineLiftListener implements Listener {
    private final NorneNixPlugin plugin;
    private final Map<UUID, Long> cooldowns = new HashMap<>();

    public DemoMineLiftListener(NorneNixPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        // Moves within the same block, such as head turns, are ignored, so the checks below run
        // only when the player crosses into a different block.
        if (event.getTo() == null || sameBlock(event)) return;
        if (!plugin.getConfigManager().get("config.yml").getBoolean("demo-setup.lift.enabled", true)) return;
        Player player = event.getPlayer();
        if (!plugin.getMineService().isStandingOnMineLiftEdge(event.getTo()) && !plugin.getDemoMineSetupService().isStandingOnDemoFloor(event.getTo())) return;
        long now = System.currentTimeMillis();
        long cooldownMillis = Math.max(0L, plugin.getConfigManager().get("config.yml").getLong("demo-setup.lift.cooldown-seconds", 2L) * 1000L);
        // The map stores each player's expiry time. It is checked and renewed only after the
        // location check, so walking elsewhere never uses up the cooldown.
        if (cooldowns.getOrDefault(player.getUniqueId(), 0L) > now) return;
        cooldowns.put(player.getUniqueId(), now + cooldownMillis);
        int amplifier = Math.max(0, plugin.getConfigManager().get("config.yml").getInt("demo-setup.lift.levitation-amplifier", 4));
        int baseTicks = Math.max(10, plugin.getConfigManager().get("config.yml").getInt("demo-setup.lift.levitation-ticks", 24));
        double targetY = plugin.getConfigManager().get("config.yml").getDouble("demo-setup.lift.target-y", -32.0D);
        double distance = Math.max(0.0D, targetY - player.getLocation().getY());
        // Levitation lasts one second plus 4.8 ticks per block still to climb. From Y -60 to the
        // default target -32, the distance is 28, which gives ceil(20 + 134.4) = 155 ticks, above
        // the 24-tick default floor.
        int ticks = Math.max(baseTicks, (int) Math.ceil(20.0D + distance * 4.8D));
        player.addPotionEffect(new PotionEffect(PotionEffectType.LEVITATION, ticks, amplifier, true, true, true));
        // Slow falling outlasts levitation by 15 ticks, with a 35-tick minimum, so the player
        // descends gently once levitation ends.
        player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, Math.max(35, ticks + 15), 0, true, false, false));
        player.playSound(player.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 0.55F, 1.6F);
        player.sendActionBar(Text.mm("<aqua>Mine lift activated."));
    }

    private boolean sameBlock(PlayerMoveEvent event) {
        return event.getFrom().getBlockX() == event.getTo().getBlockX()
                && event.getFrom().getBlockY() == event.getTo().getBlockY()
                && event.getFrom().getBlockZ() == event.getTo().getBlockZ();
    }
}
