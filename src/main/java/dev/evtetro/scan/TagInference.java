package dev.evtetro.scan;

import dev.evtetro.util.Names;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Name-based heuristics that suggest items for item tags.
 * Pure function of the tag id and pack content.
 *
 * <p>Conventions implemented:
 * <ul>
 *   <li>{@code c:} (and the {@code forge:} / {@code neoforge:} / {@code fabric:} /
 *       {@code quilt:} namespaces) category paths: a category table maps a plural
 *       category to candidate item patterns, a special table maps known paths to literal
 *       item ids. Paths may be {@code category/material} or {@code material_category}.</li>
 *   <li>A few vanilla item tags such as {@code minecraft:planks} → {@code *_planks}, suggested
 *       only when vanilla's data isn't loaded.</li>
 * </ul>
 */
final class TagInference {

    private TagInference() {}

    /** Namespaces whose paths follow the common-tag category conventions. */
    private static final Set<String> CONVENTION_NAMESPACES =
            Set.of("c", "forge", "neoforge", "fabric", "quilt");

    /** Plural category → item patterns; {@code %} is the material slot (pattern order = priority). */
    private static final Map<String, List<String>> CATEGORY = Map.ofEntries(
            Map.entry("ingots", List.of("%_ingot")),
            Map.entry("nuggets", List.of("%_nugget")),
            Map.entry("dusts", List.of("%_dust", "%")),
            Map.entry("plates", List.of("%_plate", "%_sheet")),
            Map.entry("sheets", List.of("%_sheet", "%_plate")),
            Map.entry("gears", List.of("%_gear")),
            Map.entry("rods", List.of("%_rod", "%_stick")),         // wooden → stick is in SPECIAL
            Map.entry("wires", List.of("%_wire")),
            Map.entry("gems", List.of("%", "%_gem")),
            Map.entry("ores", List.of("%_ore", "deepslate_%_ore", "nether_%_ore", "end_%_ore")),
            Map.entry("storage_blocks", List.of("%_block", "block_of_%")),
            Map.entry("raw_materials", List.of("raw_%")),
            Map.entry("raw_blocks", List.of("raw_%_block")),
            Map.entry("dyes", List.of("%_dye")),                    // dyes/black → black_dye
            Map.entry("crops", List.of("%")),                       // /wheat /potato
            Map.entry("seeds", List.of("%_seeds", "%_seed")),
            Map.entry("glass_blocks", List.of("%_glass", "glass")),
            Map.entry("glass_panes", List.of("%_glass_pane", "glass_pane")),
            Map.entry("coins", List.of("%_coin")),                  // coins/copper → copper_coin
            Map.entry("silicon", List.of("silicon")),
            Map.entry("clay", List.of("clay_ball")),
            Map.entry("stripped_logs", List.of("*stripped_*_log", "*stripped_*_stem")),
            Map.entry("stripped_woods", List.of("*stripped_*_wood", "*stripped_*_hyphae")),
            Map.entry("concretes", List.of("%_concrete")),         // concretes/black → black_concrete
            Map.entry("concrete_powders", List.of("%_concrete_powder")),
            Map.entry("glazed_terracottas", List.of("%_glazed_terracotta")),
            Map.entry("chests", List.of("chest", "trapped_chest")));

    /**
     * Tag paths whose items the generic patterns don't find (plurals, renames, wood types).
     * Keys are tag paths, either {@code category/material} or bare; values are literal item ids.
     */
    private static final Map<String, String> SPECIAL = Map.ofEntries(
            Map.entry("gems/lapis", "minecraft:lapis_lazuli"),
            Map.entry("gems/quartz", "minecraft:quartz"),
            Map.entry("gems/amethyst", "minecraft:amethyst_shard"),
            Map.entry("gems/prismarine", "minecraft:prismarine_crystals"),
            Map.entry("dusts/redstone", "minecraft:redstone"),
            Map.entry("dusts/glowstone", "minecraft:glowstone_dust"),
            Map.entry("rods/wooden", "minecraft:stick"),
            Map.entry("rods/blaze", "minecraft:blaze_rod"),
            Map.entry("rods/breeze", "minecraft:breeze_rod"),
            Map.entry("storage_blocks/raw_iron", "minecraft:raw_iron_block"),
            Map.entry("storage_blocks/raw_copper", "minecraft:raw_copper_block"),
            Map.entry("storage_blocks/raw_gold", "minecraft:raw_gold_block"),
            Map.entry("storage_blocks/lapis", "minecraft:lapis_block"),
            Map.entry("storage_blocks/quartz", "minecraft:quartz_block"),
            Map.entry("storage_blocks/redstone", "minecraft:redstone_block"),
            Map.entry("storage_blocks/coal", "minecraft:coal_block"),
            Map.entry("chests/wooden", "minecraft:chest"),
            Map.entry("glass_blocks/colorless", "minecraft:glass"),
            Map.entry("glass_panes/colorless", "minecraft:glass_pane"),
            Map.entry("slime_balls", "minecraft:slime_ball"),
            Map.entry("slimeballs", "minecraft:slime_ball"),
            Map.entry("leathers", "minecraft:leather"),
            Map.entry("leather", "minecraft:leather"),
            Map.entry("strings", "minecraft:string"),
            Map.entry("string", "minecraft:string"),
            Map.entry("feathers", "minecraft:feather"),
            Map.entry("bones", "minecraft:bone"),
            Map.entry("gunpowders", "minecraft:gunpowder"),
            Map.entry("gunpowder", "minecraft:gunpowder"),
            Map.entry("ender_pearls", "minecraft:ender_pearl"),
            Map.entry("eggs", "minecraft:egg"),
            Map.entry("obsidians", "minecraft:obsidian"),
            Map.entry("obsidian", "minecraft:obsidian"),
            Map.entry("cobblestones", "minecraft:cobblestone"),
            Map.entry("cobblestone", "minecraft:cobblestone"),
            Map.entry("stones", "minecraft:stone"),
            Map.entry("stone", "minecraft:stone"),
            Map.entry("gravels", "minecraft:gravel"),
            Map.entry("gravel", "minecraft:gravel"),
            Map.entry("netherracks", "minecraft:netherrack"),
            Map.entry("netherrack", "minecraft:netherrack"),
            Map.entry("end_stones", "minecraft:end_stone"),
            Map.entry("bricks/normal", "minecraft:brick"),
            Map.entry("bricks/nether", "minecraft:nether_brick"),
            Map.entry("wooden_rods", "minecraft:stick"),
            Map.entry("redstone_dusts", "minecraft:redstone"),
            Map.entry("diamonds", "minecraft:diamond"),
            Map.entry("emeralds", "minecraft:emerald"),
            Map.entry("lapis", "minecraft:lapis_lazuli"),
            Map.entry("quartz", "minecraft:quartz"),
            Map.entry("glass", "minecraft:glass"),
            Map.entry("glass_panes", "minecraft:glass_pane"),
            Map.entry("wooden_chests", "minecraft:chest"),
            Map.entry("sands", "minecraft:sand"),
            Map.entry("sand", "minecraft:sand"),
            Map.entry("buckets/empty", "minecraft:bucket"),
            Map.entry("buckets/water", "minecraft:water_bucket"),
            Map.entry("buckets/lava", "minecraft:lava_bucket"),
            Map.entry("buckets/milk", "minecraft:milk_bucket"),
            Map.entry("buckets/powder_snow", "minecraft:powder_snow_bucket"),
            Map.entry("cobblestones/normal", "minecraft:cobblestone"),
            Map.entry("cobblestones/deepslate", "minecraft:cobbled_deepslate"),
            Map.entry("cobblestones/mossy", "minecraft:mossy_cobblestone"),
            Map.entry("obsidians/normal", "minecraft:obsidian"),
            Map.entry("obsidians/crying", "minecraft:crying_obsidian"),
            Map.entry("stones/normal", "minecraft:stone"),
            Map.entry("player_workstations/crafting_tables", "minecraft:crafting_table"),
            Map.entry("player_workstations/furnaces", "minecraft:furnace"),
            Map.entry("workbenches", "minecraft:crafting_table"),
            Map.entry("workbench", "minecraft:crafting_table"),
            Map.entry("barrels/wooden", "minecraft:barrel"),
            Map.entry("barrels", "minecraft:barrel"),
            Map.entry("bookshelves", "minecraft:bookshelf"),
            Map.entry("glass_blocks/cheap", "minecraft:glass"),
            Map.entry("glass_blocks", "minecraft:glass"),
            Map.entry("sandstone/blocks", "minecraft:sandstone"),
            Map.entry("sandstone/red_blocks", "minecraft:red_sandstone"),
            Map.entry("ender_pearls/normal", "minecraft:ender_pearl"),
            Map.entry("nether_stars", "minecraft:nether_star"),
            Map.entry("dusts/sugar", "minecraft:sugar"),
            Map.entry("crops/wheat", "minecraft:wheat"),
            Map.entry("crops/carrot", "minecraft:carrot"),
            Map.entry("crops/potato", "minecraft:potato"),
            Map.entry("crops/beetroot", "minecraft:beetroot"),
            Map.entry("crops/nether_wart", "minecraft:nether_wart"),
            Map.entry("crops/sugar_cane", "minecraft:sugar_cane"),
            Map.entry("seeds/wheat", "minecraft:wheat_seeds"),
            Map.entry("mushrooms", "minecraft:brown_mushroom"),
            Map.entry("fences/wooden", "minecraft:oak_fence"),
            Map.entry("fence_gates/wooden", "minecraft:oak_fence_gate"),
            Map.entry("heads", "minecraft:skeleton_skull"),
            Map.entry("magma_cream", "minecraft:magma_cream"),
            Map.entry("flint", "minecraft:flint"),
            Map.entry("clay_balls", "minecraft:clay_ball"));

    /** Vanilla item tags → item patterns, used only when vanilla's data isn't loaded. */
    private static final Map<String, List<String>> VANILLA = Map.ofEntries(
            Map.entry("minecraft:planks", List.of("*_planks")),
            Map.entry("minecraft:logs", List.of("*_log", "*_wood", "*_stem", "*_hyphae")),
            Map.entry("minecraft:logs_that_burn", List.of("*_log", "*_wood")),
            Map.entry("minecraft:wool", List.of("*_wool")),
            Map.entry("minecraft:wooden_slabs", List.of("*_slab")),
            Map.entry("minecraft:coals", List.of("coal", "charcoal")),
            Map.entry("minecraft:stone_crafting_materials", List.of("cobblestone", "blackstone", "cobbled_deepslate")),
            Map.entry("minecraft:stone_tool_materials", List.of("cobblestone", "blackstone", "cobbled_deepslate")),
            Map.entry("minecraft:sand", List.of("sand", "red_sand")));

    /**
     * Returns suggested item ids in insertion order, never null; an empty set means nothing was
     * inferred. A SPECIAL hit is added before any pattern hit, and LinkedHashSet keeps that first
     * position even if a pattern later adds the same id again.
     */
    static Set<String> infer(String tag, PackData data) {
        Set<String> out = new LinkedHashSet<>();
        String ns = Names.namespace(tag);
        String path = Names.path(tag);

        if (ns.equals("minecraft")) {
            // Vanilla tags are only suggested when vanilla's data isn't loaded.
            if (!data.vanillaLoaded && VANILLA.containsKey(tag)) {
                for (String pattern : VANILLA.get(tag)) match(pattern, data, out);
            }
            // The minecraft namespace always stops here, so vanilla tag paths never reach the
            // convention tables, even when vanilla's data is loaded.
            return out;
        }
        if (!CONVENTION_NAMESPACES.contains(ns)) return out;

        String special = SPECIAL.get(path);
        // The SPECIAL id is added without checking that the pack contains it.
        if (special != null) out.add(special);

        // Resolve category + material. Path may be category-first (chests/wooden) or
        // material-first (iron_ingots); any other path is taken as a bare category with no material.
        String category;
        String material;
        int slash = path.indexOf('/');
        // A slash at index 0 is not a separator, so a path such as "/x" is handled as a bare path.
        // For example, "dyes/black" gives category "dyes" and material "black".
        if (slash > 0) {
            category = path.substring(0, slash);
            material = path.substring(slash + 1);
        } else {
            category = path;
            material = null;
            // Map.ofEntries has no defined key order, and the first matching key wins. For
            // example, "iron_ingots" gives category "ingots" and material "iron".
            for (String cat : CATEGORY.keySet()) {            // material-first suffix
                // The length guard rejects a path that is only "_" plus the category, such as
                // "_ingots" (7 chars, not more than 6 + 1), which would otherwise give an empty
                // material.
                if (path.endsWith("_" + cat) && path.length() > cat.length() + 1) {
                    category = cat;
                    material = path.substring(0, path.length() - cat.length() - 1);
                    break;
                }
            }
        }

        List<String> patterns = CATEGORY.get(category);
        // Paths that are not categories, such as "leathers", return with only their SPECIAL id, if
        // one exists.
        if (patterns == null) return out;

        if (material == null) {
            // Bare category: "%_x" patterns become suffix globs, literal patterns match as is,
            // and patterns needing a material elsewhere are skipped.
            for (String p : patterns) {
                // For example, "%_ingot" becomes "*_ingot" and matches every ingot. Literal
                // patterns such as "glass" are matched unchanged. "%", "raw_%" and
                // "deepslate_%_ore" are dropped because they have no suffix form.
                if (p.startsWith("%_")) {
                    match("*" + p.substring(1), data, out);
                } else if (!p.contains("%")) {
                    match(p, data, out);
                }
            }
            return out;
        }
        if (material.contains("/")) {                         // keep only the last path segment
            // Only the text after the last slash is kept. For example, "storage_blocks/a/iron"
            // uses "iron".
            material = material.substring(material.lastIndexOf('/') + 1);
        }
        for (String p : patterns) {
            // Every % is replaced. For example, "ores/iron" tries iron_ore, deepslate_iron_ore,
            // nether_iron_ore and end_iron_ore, in that order.
            match(p.replace("%", material), data, out);
        }
        return out;
    }

    /** Appends items whose id path matches {@code pattern}: exact, a leading-* suffix glob, or a
     *  glob with a * further in ({@code *stripped_*_log}). Glob matches skip paths containing
     *  {@code /}. An exact miss falls back to a {@code minecraft:} id when vanilla's data isn't
     *  loaded. */
    private static void match(String pattern, PackData data, Set<String> out) {
        // Keys are item id paths without a namespace. Values are the full ids that share that
        // path.
        Map<String, List<String>> byPath = data.itemsByPath();
        // The search starts at index 1, so a lone leading * is not counted here. "*_planks" goes
        // to the suffix branch, while "*stripped_*_log" comes here.
        int mid = pattern.indexOf('*', 1);
        if (mid > 0) {
            // Pattern.quote wraps the text in \Q...\E. Each * closes the quote, inserts
            // [a-z0-9_]*, and reopens it. The whole key must match, so "*stripped_*_log" accepts
            // both "stripped_oak_log" and "oak_stripped_log".
            Pattern re = Pattern.compile(
                    Pattern.quote(pattern).replace("*", "\\E[a-z0-9_]*\\Q"));
            var hits = new java.util.ArrayList<String>();
            for (var e : byPath.entrySet()) {
                // Glob matches skip nested paths that contain /. The exact branch does not skip
                // them.
                if (e.getKey().indexOf('/') < 0 && re.matcher(e.getKey()).matches()) {
                    hits.addAll(e.getValue());
                }
            }
            // Sorting makes the order of glob hits independent of the map's iteration order.
            hits.sort(null);
            out.addAll(hits);
        } else if (pattern.startsWith("*")) {
            String suffix = pattern.substring(1);
            var hits = new java.util.ArrayList<String>();
            for (var e : byPath.entrySet()) {
                // With suffix "_planks", "oak_planks" matches. "block/oak_planks" is skipped
                // because it contains a slash.
                if (!e.getKey().endsWith(suffix) || e.getKey().indexOf('/') >= 0) continue;
                hits.addAll(e.getValue());
            }
            hits.sort(null);
            out.addAll(hits);
        } else {
            List<String> exact = byPath.get(pattern);
            if (exact != null) {
                // Vanilla items first, then alphabetical.
                List<String> sorted = new java.util.ArrayList<>(exact);
                // Ids starting with "minecraft:" sort ahead of the others, and the rest compare
                // alphabetically.
                sorted.sort((a, b) -> a.startsWith("minecraft:") ? -1
                        : b.startsWith("minecraft:") ? 1 : a.compareTo(b));
                out.addAll(sorted);
            } else if (!data.vanillaLoaded) {
                // The minecraft: id is added without checking that it exists. Each missed exact
                // pattern adds one such guess. For example, "%_ingot" with material "tin" adds
                // "minecraft:tin_ingot".
                out.add("minecraft:" + pattern);
            }
        }
    }
}
