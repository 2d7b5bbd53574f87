// Stand-in of the Paper API for NorneNix: the block and item types the plug-in and its configuration use.
package org.bukkit;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum Material {
    // Air
    AIR(Material.AIR_KIND),
    CAVE_AIR(Material.AIR_KIND),
    VOID_AIR(Material.AIR_KIND),

    // Fluids and blocks without collision
    WATER(Material.FLUID),
    LAVA(Material.FLUID),
    TORCH(Material.PASSABLE),
    SHORT_GRASS(Material.PASSABLE),
    SUNFLOWER(Material.PASSABLE),
    TRIPWIRE_HOOK(Material.PASSABLE),

    // Solid blocks
    STONE,
    COBBLESTONE,
    MOSSY_COBBLESTONE,
    ANDESITE,
    POLISHED_ANDESITE,
    DIORITE,
    GRANITE,
    DEEPSLATE,
    COBBLED_DEEPSLATE,
    POLISHED_DEEPSLATE,
    DEEPSLATE_BRICKS,
    STONE_BRICKS,
    MOSSY_STONE_BRICKS,
    BEDROCK,
    DIRT,
    GRASS_BLOCK,
    MOSS_BLOCK,
    SAND,
    SANDSTONE,
    SMOOTH_SANDSTONE,
    SMOOTH_RED_SANDSTONE,
    GRAVEL,
    CLAY,
    GLASS,
    GLASS_PANE,
    BLACK_STAINED_GLASS_PANE,
    GRAY_STAINED_GLASS_PANE,
    LIME_STAINED_GLASS_PANE,
    RED_STAINED_GLASS_PANE,
    NETHERRACK,
    BASALT,
    BLACKSTONE,
    RED_NETHER_BRICKS,
    NETHER_BRICK_FENCE,
    MAGMA_BLOCK,
    GLOWSTONE,
    SHROOMLIGHT,
    END_STONE,
    END_STONE_BRICKS,
    PURPUR_BLOCK,
    QUARTZ_BLOCK,
    PRISMARINE,
    DARK_PRISMARINE,
    SEA_LANTERN,
    OBSIDIAN,
    CRYING_OBSIDIAN,
    TERRACOTTA,
    RED_TERRACOTTA,
    YELLOW_TERRACOTTA,
    YELLOW_GLAZED_TERRACOTTA,
    WHITE_CONCRETE,
    BLACK_CONCRETE,
    BLUE_CONCRETE,
    LIME_CONCRETE,
    PINK_CONCRETE,
    RED_CONCRETE,
    YELLOW_CONCRETE,
    YELLOW_CONCRETE_POWDER,
    WHITE_WOOL,
    PINK_WOOL,
    YELLOW_WOOL,
    OAK_LOG,
    STRIPPED_OAK_LOG,
    SPRUCE_LOG,
    DARK_OAK_LOG,
    JUNGLE_LOG,
    OAK_PLANKS,
    SPRUCE_PLANKS,
    CRIMSON_PLANKS,
    OAK_FENCE,
    IRON_BARS,
    LADDER,
    CHEST,
    ENDER_CHEST,
    BARREL,
    HOPPER,
    ANVIL,
    BEACON,
    BARRIER,
    TURTLE_EGG,
    PLAYER_HEAD,
    SKELETON_SKULL,
    ZOMBIE_HEAD,

    // Ores and storage blocks
    COAL_ORE,
    IRON_ORE,
    GOLD_ORE,
    DIAMOND_ORE,
    EMERALD_ORE,
    LAPIS_ORE,
    REDSTONE_ORE,
    COPPER_ORE,
    NETHER_QUARTZ_ORE,
    NETHER_GOLD_ORE,
    DEEPSLATE_COAL_ORE,
    DEEPSLATE_IRON_ORE,
    DEEPSLATE_GOLD_ORE,
    DEEPSLATE_DIAMOND_ORE,
    DEEPSLATE_EMERALD_ORE,
    DEEPSLATE_LAPIS_ORE,
    DEEPSLATE_REDSTONE_ORE,
    ANCIENT_DEBRIS,
    COAL_BLOCK,
    IRON_BLOCK,
    GOLD_BLOCK,
    DIAMOND_BLOCK,
    EMERALD_BLOCK,
    LAPIS_BLOCK,
    REDSTONE_BLOCK,
    COPPER_BLOCK,
    NETHERITE_BLOCK,
    AMETHYST_BLOCK,

    // Items
    COAL(Material.ITEM),
    IRON_INGOT(Material.ITEM),
    GOLD_INGOT(Material.ITEM),
    RAW_IRON(Material.ITEM),
    RAW_GOLD(Material.ITEM),
    RAW_COPPER(Material.ITEM),
    DIAMOND(Material.ITEM),
    EMERALD(Material.ITEM),
    LAPIS_LAZULI(Material.ITEM),
    REDSTONE(Material.ITEM),
    QUARTZ(Material.ITEM),
    AMETHYST_SHARD(Material.ITEM),
    NETHERITE_SCRAP(Material.ITEM),
    NETHERITE_INGOT(Material.ITEM),
    NETHER_STAR(Material.ITEM),
    ARROW(Material.ITEM),
    BONE(Material.ITEM),
    BOOK(Material.ITEM),
    PAPER(Material.ITEM),
    ENDER_EYE(Material.ITEM),
    EXPERIENCE_BOTTLE(Material.ITEM),
    GRAY_DYE(Material.ITEM),
    LIME_DYE(Material.ITEM),
    MAGMA_CREAM(Material.ITEM),
    NAME_TAG(Material.ITEM),
    EGG(Material.ITEM_16),
    FIREWORK_ROCKET(Material.ITEM),
    CLOCK(Material.ITEM),
    COMPASS(Material.ITEM),
    BLAZE_POWDER(Material.ITEM),
    GHAST_TEAR(Material.ITEM),
    SLIME_BALL(Material.ITEM),
    HONEYCOMB(Material.ITEM),
    PRISMARINE_SHARD(Material.ITEM),
    GLOW_INK_SAC(Material.ITEM),
    FEATHER(Material.ITEM),
    STRING(Material.ITEM),
    GUNPOWDER(Material.ITEM),
    ENCHANTED_BOOK(Material.SINGLE),
    /**
     * This stub gives WRITTEN_BOOK a maximum stack of 1, unlike the game, where written books
     * stack to 16.
     */
    WRITTEN_BOOK(Material.SINGLE),

    // Tools
    WOODEN_PICKAXE(Material.SINGLE),
    STONE_PICKAXE(Material.SINGLE),
    IRON_PICKAXE(Material.SINGLE),
    GOLDEN_PICKAXE(Material.SINGLE),
    DIAMOND_PICKAXE(Material.SINGLE),
    NETHERITE_PICKAXE(Material.SINGLE),

    // Armor
    LEATHER_HELMET(Material.SINGLE),
    LEATHER_CHESTPLATE(Material.SINGLE),
    LEATHER_LEGGINGS(Material.SINGLE),
    LEATHER_BOOTS(Material.SINGLE),
    CHAINMAIL_HELMET(Material.SINGLE),
    CHAINMAIL_CHESTPLATE(Material.SINGLE),
    CHAINMAIL_LEGGINGS(Material.SINGLE),
    CHAINMAIL_BOOTS(Material.SINGLE),
    IRON_HELMET(Material.SINGLE),
    IRON_CHESTPLATE(Material.SINGLE),
    IRON_LEGGINGS(Material.SINGLE),
    IRON_BOOTS(Material.SINGLE),
    GOLDEN_HELMET(Material.SINGLE),
    GOLDEN_CHESTPLATE(Material.SINGLE),
    GOLDEN_LEGGINGS(Material.SINGLE),
    GOLDEN_BOOTS(Material.SINGLE),
    DIAMOND_HELMET(Material.SINGLE),
    DIAMOND_CHESTPLATE(Material.SINGLE),
    DIAMOND_LEGGINGS(Material.SINGLE),
    DIAMOND_BOOTS(Material.SINGLE),
    NETHERITE_HELMET(Material.SINGLE),
    NETHERITE_CHESTPLATE(Material.SINGLE),
    NETHERITE_LEGGINGS(Material.SINGLE),
    NETHERITE_BOOTS(Material.SINGLE);

    // Kinds: a solid block that is also an item (the default), and the others below.
    private static final int SOLID = 0;
    private static final int AIR_KIND = 1;
    private static final int FLUID = 2;
    private static final int PASSABLE = 3;
    private static final int ITEM = 4;
    private static final int ITEM_16 = 5;
    private static final int SINGLE = 6;

    private static final Map<String, Material> BY_NAME = new HashMap<>();

    static {
        for (Material material : values()) {
            BY_NAME.put(material.name(), material);
        }
    }

    private final int kind;

    Material() {
        this(SOLID);
    }

    Material(int kind) {
        this.kind = kind;
    }

    public boolean isAir() {
        return kind == AIR_KIND;
    }

    /** Whether this type can be placed as a block (air counts as a block, as on a real server). */
    public boolean isBlock() {
        return kind == SOLID || kind == AIR_KIND || kind == FLUID || kind == PASSABLE;
    }

    /** Whether this type can exist as an item stack. */
    public boolean isItem() {
        return kind != FLUID && (kind != AIR_KIND || this == AIR);
    }

    /** Whether a block of this type has collision. */
    public boolean isSolid() {
        return kind == SOLID;
    }

    public int getMaxStackSize() {
        return switch (kind) {
            case SINGLE -> 1;
            case ITEM_16 -> 16;
            default -> 64;
        };
    }

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    public static Material getMaterial(String name) {
        return name == null ? null : BY_NAME.get(name);
    }

    /** Looks a type up by name in any case, with an optional "minecraft:" prefix; null when unknown. */
    public static Material matchMaterial(String name) {
        // A null name gives null in this stub, unlike Bukkit, which rejects it with
        // IllegalArgumentException.
        if (name == null) {
            return null;
        }
        // Unlike Bukkit, the stub trims the name and matches the prefix in any case, so "
        // Minecraft:stone " finds STONE here, while Bukkit turns it into "_MINECRAFTSTONE_" and
        // finds nothing.
        String filtered = name.trim();
        if (filtered.regionMatches(true, 0, "minecraft:", 0, 10)) {
            filtered = filtered.substring(10);
        }
        filtered = filtered.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", "");
        return BY_NAME.get(filtered);
    }
}
