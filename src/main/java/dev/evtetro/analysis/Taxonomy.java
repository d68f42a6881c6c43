/*
 * Static, stateless name classifiers over item ids. Each predicate tests either whole tokens from
 * Names.tokens against a word set, or the id's path against substring and affix lists. The
 * predicates are independent of each other, and some words appear in more than one set: "tank" is
 * both a machine word and a family, and "altar", "pedestal" and "cell" also appear among
 * Relations' altar or lock words.
 */
package dev.evtetro.analysis;

import dev.evtetro.util.Names;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public final class Taxonomy {

    private Taxonomy() {}

    /** Tokens indicating an itemized machine, energy block or terminal. */
    static final Set<String> MACHINE_WORDS = Set.of(
            "machine", "generator", "furnace", "smelter", "crusher", "grinder", "press", "mixer",
            "chamber", "factory", "assembler", "reactor", "controller", "engine",
            "turbine", "pump", "tank", "battery", "capacitor",
            "drive", "terminal", "interface", "workbench", "station", "altar", "infuser",
            "constructor", "fabricator", "compressor", "centrifuge",
            "electrolyzer", "extractor", "injector", "purifier", "enricher", "refinery",
            "solar", "boiler", "motor", "drill", "quarry", "miner",
            "crafter", "processor", "inscriber", "charger", "pulverizer", "sawmill",
            "crucible", "kiln", "oven", "condenser", "separator", "apparatus",
            "pedestal", "matrix", "core", "dynamo", "cell",
            "deployer", "spout", "basin", "millstone", "saw", "fan", "belt",
            "funnel", "chute", "depot");

    /**
     * Matched against whole tokens of the id, the same way as the machine words.
     */
    static final Set<String> GEAR_WORDS = Set.of(
            "sword", "pickaxe", "axe", "shovel", "hoe", "paxel", "hammer", "helmet",
            "chestplate", "leggings", "boots", "bow",
            "crossbow", "jetpack", "wand", "staff", "armor", "backpack",
            "wrench", "goggles", "ring", "amulet", "shield", "trident",
            "spear", "dagger", "scythe", "glove", "gauntlet", "multitool",
            "configurator", "elytra", "wings", "meka", "exoskeleton");

    /**
     * A List, but family walks the id's tokens, so the id's token order, not this order, decides
     * which family is returned.
     */
    static final List<String> FAMILIES = List.of(
            "ingot", "nugget", "dust", "plate", "sheet", "gear", "rod", "wire", "ore",
            "raw", "crushed", "chunk", "shard", "clump", "crystal", "dirty", "gem",
            "block", "seeds", "sapling", "log", "planks", "upgrade", "casing",
            "coil", "cable", "pipe", "tank", "enriched", "alloy");

    /**
     * Tested with endsWith on the last path segment only. Overlapping entries such as "_fence" and
     * "_fence_gate" are harmless, because any hit returns true.
     */
    private static final String[] DECOR_SUFFIXES = {
            "_stairs", "_slab", "_wall", "_fence", "_fence_gate", "_button", "_pressure_plate",
            "_carpet", "_pane", "_trapdoor", "_door", "_sign", "_hanging_sign", "_wall_sign",
            "_banner", "_candle", "_bed", "_vertical_slab", "_pillar", "_tiles", "_bricks",
            "_brick", "_window", "_tile", "_column", "_shingles", "_planks", "_mosaic",
            "_post", "_beam", "_bars", "_ladder", "_scaffolding", "_table_cloth", "_wood",
            "_hyphae", "_glass", "_lamp", "_layer", "_cap", "_paneling", "_siding"};
    private static final String[] DECOR_PREFIXES = {
            "polished_", "cut_", "chiseled_", "smooth_", "mossy_", "cracked_", "layered_",
            "small_", "stripped_", "potted_", "framed_", "tiled_", "ornate_",
            "horizontal_", "vertical_", "paved_"};
    /**
     * Tested as raw substrings of the whole path, so "test_" also hits in the middle of a path.
     */
    private static final String[] TECHNICAL = {
            "spawn_egg", "creative", "debug", "dummy", "placeholder", "missing",
            "unobtainable", "jei_", "_test", "test_", "fake_", "ghost_", "_filler",
            "technical", "_icon", "icon_", "_display", "incomplete_", "unfinished_",
            "partial_", "_dummy", "admin_", "_cheat"};

    /** Name containing an in-development marker. */
    private static final Pattern UNFINISHED =
            Pattern.compile("(?i)[\\[(](in dev|in development|wip|unused|"
                    + "unfinished|todo|deprecated|disabled|placeholder|not implemented)"
                    + "[\\])]|\\bWIP\\b");

    /**
     * Returns false for null. The (?i) flag applies to both alternatives, so "Crusher [WIP]",
     * "(unused)" and a standalone "wip" all match, while "swipe" does not because of the word
     * boundaries.
     */
    public static boolean unfinished(String name) {
        return name != null && UNFINISHED.matcher(name).find();
    }

    static boolean isTechnical(String item) {
        String path = Names.path(item);
        for (String t : TECHNICAL) if (path.contains(t)) return true;
        return false;
    }

    /** Decorative block variants, recognized by path suffix or prefix. */
    static boolean isDecorativeName(String item) {
        // Uses the text after the last slash, so directory prefixes in the path cannot trigger a
        // prefix match.
        String path = Names.path(item);
        int slash = path.lastIndexOf('/');
        String p = slash >= 0 ? path.substring(slash + 1) : path;
        for (String s : DECOR_SUFFIXES) if (p.endsWith(s)) return true;
        for (String s : DECOR_PREFIXES) if (p.startsWith(s)) return true;
        return false;
    }

    static boolean isGear(String item) {
        return Names.tokens(item).stream().anyMatch(GEAR_WORDS::contains);
    }

    static boolean hasMachineWord(String item) {
        return Names.tokens(item).stream().anyMatch(MACHINE_WORDS::contains);
    }

    /**
     * Returns null when no token is a family word.
     */
    static String family(String item) {
        for (String t : Names.tokens(item)) if (FAMILIES.contains(t)) return t;
        return null;
    }
}
