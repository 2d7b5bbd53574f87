// Stand-in of the Paper API for NorneNix: an online player, recording what they are shown.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryType;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Scoreboard;

/**
 * Host side: chat lines, action bars and opened books are recorded as plain text (chatLog, actionBarLog,
 * bookLog) and, when the server has a player output sink, printed there as "[Name] text": every chat
 * line, an action bar only when its text differs from the one before, and a book's title and pages.
 */
public class Player implements HumanEntity {
    private final Server server;
    private final String name;
    private final UUID uuid;
    private final PlayerInventory inventory;
    private final Inventory craftingInventory;
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final List<String> chatLog = Collections.synchronizedList(new ArrayList<>());
    private final List<String> actionBarLog = Collections.synchronizedList(new ArrayList<>());
    private final List<ItemStack> bookLog = Collections.synchronizedList(new ArrayList<>());
    private Location location;
    private ItemStack cursor;
    private InventoryView openView;
    private Scoreboard scoreboard;
    private boolean op;
    private boolean online;
    private boolean sneaking;
    private boolean dead;
    private String shownActionBar;

    public Player(Server server, String name, UUID uuid, Location location) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.location = location.clone();
        this.inventory = new PlayerInventory(this);
        this.craftingInventory = new Inventory(this, InventoryType.CRAFTING, 5, Component.text("Crafting"));
        this.scoreboard = server.getScoreboardManager().getMainScoreboard();
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public boolean isOnline() {
        return online;
    }

    /** Host side: set by the server on join and quit. */
    public void setOnline(boolean online) {
        this.online = online;
        if (!online) {
            shownActionBar = null;
        }
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean teleport(Location target) {
        if (target == null || target.getWorld() == null) {
            throw new IllegalArgumentException("Cannot teleport to a location without a world");
        }
        this.location = target.clone();
        return true;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public boolean isDead() {
        return dead;
    }

    /** Host side: set when the player dies and cleared when they respawn (see org.bukkit.standin.PlayerActions). */
    public void setDead(boolean dead) {
        this.dead = dead;
    }

    // ---- permissions ----

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** Explicitly set permissions win; otherwise the permission's declared default decides (undeclared ones need op). */
    @Override
    public boolean hasPermission(String permission) {
        Boolean explicit = permissions.get(permission.toLowerCase(Locale.ROOT));
        return explicit != null ? explicit : server.getPluginManager().defaultPermissionValue(permission, op);
    }

    /** Host side: grants or denies a permission, like a permission attachment. */
    public void setPermission(String permission, boolean value) {
        permissions.put(permission.toLowerCase(Locale.ROOT), value);
    }

    // ---- inventory ----

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    /** The live cursor stack, or an air stack when the cursor is empty. */
    @Override
    public ItemStack getItemOnCursor() {
        if (cursor == null || cursor.isEmpty()) {
            cursor = null;
            return new ItemStack(Material.AIR, 0);
        }
        return cursor;
    }

    public void setItemOnCursor(ItemStack item) {
        this.cursor = item == null || item.isEmpty() ? null : item.clone();
    }

    /** The open view, or the player's own inventory view when nothing is open. */
    public InventoryView getOpenInventory() {
        return openView != null ? openView : new InventoryView(craftingInventory, inventory, this);
    }

    /** Host side: whether a container view (not the player's own inventory) is open. */
    public boolean hasContainerOpen() {
        return openView != null;
    }

    public InventoryView openInventory(Inventory top) {
        if (openView != null) {
            closeInventory();
        }
        if (top == inventory) {
            return getOpenInventory();
        }
        openView = new InventoryView(top, inventory, this);
        return openView;
    }

    /** Closes the open view; an item on the cursor goes back into the inventory, or is dropped when it is full. */
    public void closeInventory() {
        openView = null;
        if (cursor != null && !cursor.isEmpty()) {
            ItemStack held = cursor;
            cursor = null;
            for (ItemStack left : inventory.addItem(held).values()) {
                getWorld().dropItemNaturally(getLocation(), left);
            }
        }
        cursor = null;
    }

    // ---- effects ----

    /** Adds the effect, replacing one of the same type. */
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    public PotionEffect getPotionEffect(PotionEffectType type) {
        return effects.get(type);
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }

    /** Host side: one tick passes; timed effects count down and expire. */
    public void tickEffects() {
        effects.replaceAll((type, effect) -> effect.isInfinite() ? effect : effect.withDuration(effect.getDuration() - 1));
        effects.values().removeIf(effect -> !effect.isInfinite() && effect.getDuration() <= 0);
    }

    // ---- scoreboard ----

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public void setScoreboard(Scoreboard scoreboard) {
        if (scoreboard == null) {
            throw new IllegalArgumentException("Scoreboard cannot be null");
        }
        this.scoreboard = scoreboard;
    }

    // ---- what the player is shown ----

    @Override
    public void sendMessage(String message) {
        chat(ChatColor.stripColor(message));
    }

    @Override
    public void sendMessage(Component message) {
        chat(plain(message));
    }

    public void sendActionBar(Component message) {
        String text = plain(message);
        actionBarLog.add(text);
        Consumer<String> sink = server.getPlayerOutput();
        synchronized (actionBarLog) {
            if (text.equals(shownActionBar)) {
                return;
            }
            shownActionBar = text;
        }
        if (sink != null) {
            sink.accept("[" + name + "] (action bar) " + text);
        }
    }

    public void openBook(ItemStack book) {
        bookLog.add(book == null ? null : book.clone());
        Consumer<String> sink = server.getPlayerOutput();
        if (sink == null) {
            return;
        }
        if (book == null || !(book.getItemMeta() instanceof BookMeta meta)) {
            sink.accept("[" + name + "] (book opened)");
            return;
        }
        sink.accept("[" + name + "] (book opened) " + (meta.hasTitle() ? plain(meta.title()) : ""));
        List<Component> pages = meta.pages();
        for (int page = 0; page < pages.size(); page++) {
            String text = plain(pages.get(page)).stripTrailing().replaceAll("[ \t]+\n", "\n");
            sink.accept("[" + name + "] (page " + (page + 1) + ") " + text.replaceAll("\n(?!\n)", "\n    "));
        }
    }

    public void playSound(Location at, Sound sound, float volume, float pitch) {
    }

    /** Runs a command line (without or with a leading slash) as this player. */
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    private void chat(String text) {
        chatLog.add(text);
        Consumer<String> sink = server.getPlayerOutput();
        if (sink != null) {
            sink.accept("[" + name + "] " + text);
        }
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component == null ? Component.empty() : component);
    }

    /** Host side: the chat lines received, as plain text, oldest first. */
    public List<String> chatLog() {
        synchronized (chatLog) {
            return new ArrayList<>(chatLog);
        }
    }

    /** Host side: the last action bar received, or null. */
    public String lastActionBar() {
        synchronized (actionBarLog) {
            return actionBarLog.isEmpty() ? null : actionBarLog.get(actionBarLog.size() - 1);
        }
    }

    /** Host side: copies of the books opened for this player, oldest first. */
    public List<ItemStack> bookLog() {
        synchronized (bookLog) {
            return new ArrayList<>(bookLog);
        }
    }

    /** Host side: forgets the recorded chat, action bars and books. */
    public void clearLogs() {
        chatLog.clear();
        actionBarLog.clear();
        bookLog.clear();
    }

    @Override
    public String toString() {
        return "Player{name=" + name + "}";
    }
}
