/*
 * Orders every item of a modpack into a playthrough, recording for each item the stage and pass at
 * which it becomes obtainable and how it is obtained. build creates the world, guide and relation
 * indexes, then run works in five phases. It maps in which dimensions each item is mined, dropped
 * by creatures, found or gathered, and collects the gate items that open each dimension. It works
 * out the pickaxe tier each block needs, then loops from an empty inventory, taking everything
 * reachable and adding stages as pickaxes improve, bosses are fought and gates are reached. Last,
 * it swaps recipe inputs for vanilla alternatives and fills usedBy and creatures.
 * Biome-to-dimension lookups go through dimOf, whose guesses are cached, so the public maps hold
 * data only after build returns.
 */
package dev.evtetro.analysis;

import dev.evtetro.book.Book;
import dev.evtetro.scan.PackData;
import dev.evtetro.util.Log;
import dev.evtetro.util.Names;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * A pack's items ordered into an adventure.
 *
 * <p>Stages start at "First Days", rise when a better pickaxe is made in the
 * overworld, and add one stage per dimension entered and one per dimension
 * whose bosses are fought. Each placed item carries its stage, the step at
 * which it was reached, and how it was obtained.</p>
 */
public final class Journey {
    /**
     * Default home for vanilla gathered items, code-spawned creatures and fishing tables with no
     * dimension in their name; it is also the first stage's dimension and the only dimension in
     * which pickaxe ages start.
     */
    public static final String OVERWORLD = "minecraft:overworld";

    /**
     * One rung of the journey, with index equal to its position in stages. Only the first stage
     * and the pickaxe ages get a name here; stages for entered dimensions and for bosses are
     * created with a null name. gateText is set only for entered dimensions whose gate came with
     * travel-link text.
     */
    public static final class Stage {
        public final int index;
        public final String name;
        public final String dimension;     // dimension id
        public final String gate;          // item that opened it, null for the first stage
        public final boolean bosses;
        public String gateText;

        Stage(int index, String name, String dimension, String gate, boolean bosses) {
            this.index = index; this.name = name; this.dimension = dimension;
            this.gate = gate; this.bosses = bosses;
        }
    }

    /**
     * How one item was obtained. Which of the optional fields is filled depends on kind; the
     * others keep their defaults of null or an empty list.
     */
    public static final class Via {
        public final String kind;           // recipe, mined, gathered, creature, chest, found, boss, grown, weathered
        public List<String> dims = List.of();
        public String recipe;               // recipe id (kind=recipe)
        public String type;                 // recipe type
        public String station;
        public List<String> inputs = List.of();   // recipe inputs actually chosen
        public String tool;                 // minimum pickaxe when mined
        public String from;                 // seed for grown items, base for weathered ones
        public String structure;
        public List<String> bosses = List.of();
        Via(String kind) { this.kind = kind; }
    }

    /**
     * A creature listed in the result: the dimensions it lives in, whether it is a boss, and the
     * items it drops as read from the pack's entity loot.
     */
    public static final class Creature {
        public final String id;
        public final List<String> dims;
        public final boolean boss;
        public String structure;            // structure a boss is tied to
        public boolean modStructures;       // found in its mod's structures
        public final List<String> drops;
        Creature(String id, List<String> dims, boolean boss, List<String> drops) {
            this.id = id; this.dims = dims; this.boss = boss; this.drops = drops;
        }
    }

    /**
     * Filled in the order the stages are reached, so each stage's index is also its position here.
     */
    public final List<Stage> stages = new ArrayList<>();
    /**
     * Item to stage index; recipe outputs may take a stage lower than the one current when they
     * were made (see the commit step in run).
     */
    public final Map<String, Integer> stageOf = new HashMap<>();
    /**
     * Item to the number of the loop pass that committed it; lower steps were reached earlier, and
     * ties are broken elsewhere by preferring vanilla ids.
     */
    public final Map<String, Integer> stepOf = new HashMap<>();
    public final Map<String, Via> via = new HashMap<>();
    /**
     * Item to the items whose chosen recipe inputs or station include it; filled only in phase 5,
     * after the inputs have been swapped.
     */
    public final Map<String, List<String>> usedBy = new HashMap<>();
    /**
     * Sorted by entity id because it is a TreeMap.
     */
    public final Map<String, Creature> creatures = new TreeMap<>();
    /** Pickaxe tiers whose vanilla pickaxe has no recipe that doesn't consume itself. */
    public final Set<Integer> replacedTiers = new TreeSet<>();

    private final PackData data;
    private final WorldIndex world;

    /**
     * Only build creates instances, and run must complete before the public fields are read.
     */
    private Journey(PackData data, WorldIndex world) { this.data = data; this.world = world; }

    /** World content per namespace (namespace -> category -> count). */
    public Map<String, Map<String, Integer>> modWorld() {
        // Counts ids by namespace: two biomes under one namespace and one structure under it give
        // that namespace {biomes=2, structures=1}. Each category is keyed by its own word, so a
        // namespace lacks the keys for categories it has none of.
        Map<String, Map<String, Integer>> out = new TreeMap<>();
        BiConsumer<String, String> cnt = (id, k) ->
            out.computeIfAbsent(Names.namespace(id), x -> new TreeMap<>()).merge(k, 1, Integer::sum);
        data.biomes.keySet().forEach(b -> cnt.accept(b, "biomes"));
        data.structures.keySet().forEach(st -> cnt.accept(st, "structures"));
        world.spawnBiomes.keySet().forEach(e -> cnt.accept(e, "creatures"));
        world.bosses.forEach(e -> cnt.accept(e, "bosses"));
        data.dimensions.keySet().forEach(d -> cnt.accept(d, "dimensions"));
        // Placed features whose path contains "ore" are left out, so ore placements are not
        // counted as world features.
        data.placedFeatures.keySet().stream().filter(f -> !Names.path(f).contains("ore"))
            .forEach(f -> cnt.accept(f, "features"));
        return out;
    }

    public Stage stage(Integer i) {
        // Returns null for a null or out-of-range index rather than throwing, so lookups from
        // stageOf can be passed in directly.
        return i == null || i < 0 || i >= stages.size() ? null : stages.get(i);
    }

    public Integer stageOf(String item) { return stageOf.get(item); }

    public Integer stageOfDim(String dim) {
        // Boss stages share their dimension with the stage of entering it, so they are skipped and
        // the entry stage is returned; null when the dimension was never opened.
        for (Stage s : stages) if (Objects.equals(s.dimension, dim) && !s.bosses) return s.index;
        return null;
    }

    /**
     * WorldIndex, Guides and Relations are all built from the same pack data and known-item set;
     * Guides is used only to build Relations, and the log line reports stage and item counts with
     * the elapsed time.
     */
    public static Journey build(PackData data, Progression prog, Book book, java.nio.file.Path instanceDir) {
        long t0 = System.currentTimeMillis();
        WorldIndex world = new WorldIndex(data, prog.knownItems);
        Guides guides = new Guides(data, prog.knownItems);
        Relations rel = new Relations(data, prog.knownItems, guides);
        Journey j = new Journey(data, world);
        j.run(prog, rel, book, instanceDir);
        Log.info("Journey: " + j.stages.size() + " stages, " + j.stageOf.size()
            + " items placed (" + (System.currentTimeMillis() - t0) + " ms)");
        return j;
    }

    // Fixed homes of vanilla bosses.
    static final Map<String, String> VANILLA_BOSS_HOMES = Map.of(
        "minecraft:warden", "minecraft:overworld",
        "minecraft:elder_guardian", "minecraft:overworld",
        "minecraft:ender_dragon", "minecraft:the_end",
        "minecraft:wither", "minecraft:the_nether");

    // --- dimension resolution ----------------------------------------------------

    private final Map<String, String> dimCache = new HashMap<>();
    /**
     * Filled once, on the first guess that gets past the namespace check, then reused for every
     * later biome.
     */
    private Set<String> netherBiomes, endBiomes;

    /** Biome -> dimension: the world index's answer when it has one, else a guess. */
    String dimOf(String biome) {
        // The world index's mapping always wins; only biomes it lacks are guessed, and each guess
        // is cached so a biome is resolved once.
        String d = world.biomeDimension.get(biome);
        if (d != null) return d;
        return dimCache.computeIfAbsent(biome, this::guessDim);
    }

    /**
     * Marks biomes of namespaces no loaded mod owns; places() removes it from reported dimensions,
     * and blocks found only there are not added to placedBlocks.
     */
    static final String NONE = "evtetro:none";

    private String guessDim(String biome) {
        String ns = Names.namespace(biome);
        // A namespace no loaded mod owns has no dimension.
        if (!ns.equals("minecraft") && !data.loadedModIds.contains(ns)
                && !data.namespaceOwner.containsKey(ns)) return NONE;
        // The is_nether and is_end biome tags are read under four tag namespaces and merged, so a
        // biome tagged in any of them counts.
        if (netherBiomes == null) {
            netherBiomes = new HashSet<>(); endBiomes = new HashSet<>();
            for (String tagNs : List.of("minecraft", "c", "forge", "neoforge")) {
                netherBiomes.addAll(data.resolveHolderSet("worldgen/biome", "#" + tagNs + ":is_nether"));
                endBiomes.addAll(data.resolveHolderSet("worldgen/biome", "#" + tagNs + ":is_end"));
            }
        }
        if (netherBiomes.contains(biome)) return "minecraft:the_nether";
        if (endBiomes.contains(biome)) return "minecraft:the_end";
        // 1. A dimension sharing the namespace, preferring one named after it.
        String pick = null;
        // Dimensions are scanned in sorted order. The first dimension sharing the namespace is
        // taken, and a later one replaces it only when its path equals the namespace or its path
        // without underscores begins the namespace. With namespace "foo" and dimensions "foo:bar"
        // and "foo:foo", "foo:bar" is picked first and then replaced by "foo:foo".
        for (String dim : new TreeSet<>(data.dimensions.keySet())) {
            if (Names.namespace(dim).equals(ns)
                    && (pick == null || Names.path(dim).equals(ns)
                        || ns.startsWith(Names.path(dim).replace("_", "")))) pick = dim;
        }
        if (pick != null) return pick;
        // 2. Nether and End features or carvers named in the biome.
        Map<String, Object> b = data.biomes.get(biome);
        // The feature and carver lists are searched as their string form, so a substring match
        // anywhere in nested lists counts; a biome without the key gives the text "null", which
        // matches none of the words below.
        String features = b == null ? "" : String.valueOf(b.get("features"));
        String carvers = b == null ? "" : String.valueOf(b.get("carvers"));
        if (carvers.contains("nether_cave") || features.contains("ore_quartz_nether")
            || features.contains("ore_debris") || features.contains("ore_ancient_debris")
            || features.contains("glowstone") || features.contains("nether_"))
            return "minecraft:the_nether";
        if (features.contains("chorus_plant") || features.contains("end_gateway")
            || features.contains("end_island")) return "minecraft:the_end";
        // 3. The blocks its features place: two nether blocks mean the Nether.
        if (b != null) {
            Set<String> placed = new HashSet<>();
            Set<String> ids = new LinkedHashSet<>();
            collectIds(b.get("features"), ids);
            for (String f : ids) placed.addAll(featureCache.computeIfAbsent(f, x -> world.featureRawBlocks(x)));
            // The set holds distinct ids, so two different nether ground blocks are needed:
            // netherrack plus basalt gives the Nether, while netherrack alone falls through.
            long nether = placed.stream().filter(x -> x.matches(
                "minecraft:(netherrack|crimson_nylium|warped_nylium|soul_sand|soul_soil"
                    + "|basalt|blackstone|magma_block|nether_wart_block|warped_wart_block)")).count();
            if (nether >= 2) return "minecraft:the_nether";
            if (placed.contains("minecraft:end_stone") || placed.contains("minecraft:chorus_plant"))
                return "minecraft:the_end";
        }
        // Any biome with no sign of the Nether or the End is put in the overworld.
        return OVERWORLD;
    }

    // --- the build ---------------------------------------------------------------

    private void run(Progression prog, Relations rel, Book book, java.nio.file.Path instanceDir) {
        // ---- 1. source maps: where can each item be had? ----
        Map<String, Set<String>> naturalIn = new HashMap<>();
        // Item to the dimensions where creatures drop it; findIn holds items found in builds,
        // structures or fishing treasure; bossDrop maps an item to the bosses that drop it.
        Map<String, Set<String>> mobIn = new HashMap<>();
        Map<String, Set<String>> findIn = new HashMap<>();
        Map<String, Set<String>> bossDrop = new HashMap<>();
        // Terrain blocks of every noise setting together; isBuild ignores them, and they count as
        // world blocks for pickaxe tiers.
        Set<String> noiseAll = new HashSet<>();
        for (Set<String> v : data.noiseBlocks.values()) noiseAll.addAll(v);
        // Blocks placed by features judged to be builds, with the dimensions they appear in; they
        // and their drops become finds rather than mined items.
        Map<String, Set<String>> builtIn = new HashMap<>();
        // Blocks placed by natural (non-build) features in a known dimension.
        Set<String> placedBlocks = new HashSet<>();
        for (Map.Entry<String, Set<String>> e : biomeFeatures(prog).entrySet()) {
            String dim = dimOf(e.getKey());
            for (String f : e.getValue()) {
                // The whole feature is judged build or natural at once, so all its blocks go to
                // the same map.
                Set<String> blocks = featureBlocksOf(f, prog, noiseAll);
                boolean build = isBuild(blocks, prog, noiseAll);
                for (String it : blocks) {
                    // Blocks with no drop table are ignored, since nothing could be mined from
                    // them.
                    if (!data.blockDrops.containsKey(it)) continue;
                    if (!build && !dim.equals(NONE)) placedBlocks.add(it);
                    (build ? builtIn : naturalIn).computeIfAbsent(it, k -> new TreeSet<>()).add(dim);
                }
            }
        }
        // A dimension's noise settings supply its terrain blocks.
        for (Map.Entry<String, Map<String, Object>> e : data.dimensions.entrySet()) {
            // Only a generator whose settings are given as a string id is resolved; inline
            // settings objects add nothing here.
            Object gen = e.getValue().get("generator");
            Object settings = gen instanceof Map ? ((Map<?, ?>) gen).get("settings") : null;
            if (settings instanceof String)
                for (String it : data.noiseBlocks.getOrDefault((String) settings, Set.of()))
                    naturalIn.computeIfAbsent(it, k -> new TreeSet<>()).add(e.getKey());
        }
        // Blocks dropping five or more other items are grab bags: their contents
        // are found where the block is.
        Set<String> grabBags = new HashSet<>();
        // The block itself is not counted among its drops: a block dropping itself and five other
        // items is a grab bag, one dropping four others is not.
        for (Map.Entry<String, Set<String>> e : data.blockDrops.entrySet())
            if (e.getValue().stream().filter(item -> !item.equals(e.getKey())).count() >= 5) grabBags.add(e.getKey());
        // Each grab bag leaves naturalIn so it is never mined, and its other drops are found in
        // every dimension where it was natural or built; when it has no dimension, its drops get
        // no source here.
        for (String g : grabBags) {
            Set<String> dims = new TreeSet<>(naturalIn.getOrDefault(g, Set.of()));
            dims.addAll(builtIn.getOrDefault(g, Set.of()));
            naturalIn.remove(g);
            for (String d : data.blockDrops.get(g))
                if (!d.equals(g) && !dims.isEmpty()) findIn.computeIfAbsent(d, k -> new TreeSet<>()).addAll(dims);
        }
        // Blocks of builds, and their drops, are found.
        for (Map.Entry<String, Set<String>> e : builtIn.entrySet()) {
            findIn.computeIfAbsent(e.getKey(), k -> new TreeSet<>()).addAll(e.getValue());
            for (String d : data.blockDrops.getOrDefault(e.getKey(), Set.of()))
                findIn.computeIfAbsent(d, k -> new TreeSet<>()).addAll(e.getValue());
        }
        // A natural block's drops are natural where the block is.
        boolean grew = true;
        // Repeats until no drop gains a dimension, so chains spread: if block A is natural in the
        // Nether and drops block B, which drops C, C ends up natural in the Nether too. Sets only
        // grow and are finite, so the loop ends.
        while (grew) {
            grew = false;
            for (Map.Entry<String, Set<String>> e : data.blockDrops.entrySet()) {
                Set<String> dims = naturalIn.get(e.getKey());
                if (dims == null || grabBags.contains(e.getKey())) continue;
                for (String drop : e.getValue()) if (naturalIn.computeIfAbsent(drop, k -> new TreeSet<>()).addAll(dims)) grew = true;
            }
        }
        // Ores: blocks that drop something else (tagged ores, or blocks not
        // dropping themselves) move out of naturalIn; their drops stay in it.
        Map<String, Set<String>> oreDims = new HashMap<>();
        // Blocks tagged as ores under either common tag namespace.
        Set<String> ores = new HashSet<>(data.tagMembers("forge:ores"));
        ores.addAll(data.tagMembers("c:ores"));
        // Iterates a copy of the keys because matching blocks are removed from naturalIn inside
        // the loop. A block moves to oreDims when it drops some other item and is either tagged as
        // an ore or does not drop itself: a block dropping only its raw material moves out, and
        // the raw material stays natural.
        for (String it : new ArrayList<>(naturalIn.keySet())) {
            Set<String> dr = data.blockDrops.get(it);
            if (dr != null && dr.stream().anyMatch(item -> !item.equals(it))
                && (ores.contains(it) || !dr.contains(it)) && !grabBags.contains(it))
                oreDims.put(it, naturalIn.remove(it));
        }
        // Drops that are themselves ores are left out, so an ore dropping another ore block does
        // not make that block natural again.
        for (Map.Entry<String, Set<String>> e : oreDims.entrySet())
            for (String d : data.blockDrops.get(e.getKey()))
                if (!oreDims.containsKey(d))
                    naturalIn.computeIfAbsent(d, k -> new TreeSet<>()).addAll(e.getValue());

        // Creatures spawning in biomes live in those biomes' main dimensions.
        Map<String, Set<String>> wildDims = new HashMap<>();
        // homeDims keeps only dimensions holding a good share of a creature's spawn biomes, so a
        // stray biome elsewhere does not add a dimension.
        for (Map.Entry<String, Set<String>> e : world.spawnBiomes.entrySet())
            wildDims.put(e.getKey(), homeDims(e.getValue()));
        // Creatures from structure spawn overrides live where those structures are.
        Map<String, Set<String>> structureDims = new HashMap<>();
        Map<String, String> creatureStructure = new HashMap<>();
        // Structures are walked in sorted order, so putIfAbsent below ties each creature to the
        // alphabetically first structure that overrides its spawns.
        for (Map.Entry<String, Map<String, Object>> e : new TreeMap<>(data.structures).entrySet()) {
            Object ov = e.getValue().get("spawn_overrides");
            if (!(ov instanceof Map)) continue;
            Set<String> dims = new TreeSet<>();
            // The structure's dimensions come from the biomes it can generate in; a structure with
            // no known biome adds no spawns, because of the dims.isEmpty check below.
            for (String b : world.structureBiomes.getOrDefault(e.getKey(), Set.of())) dims.add(dimOf(b));
            for (Object cat : ((Map<?, ?>) ov).values()) {
                Object spawns = cat instanceof Map ? ((Map<?, ?>) cat).get("spawns") : null;
                if (!(spawns instanceof List)) continue;
                for (Object sp : (List<?>) spawns) {
                    Object type = sp instanceof Map ? ((Map<?, ?>) sp).get("type") : null;
                    if (!(type instanceof String) || dims.isEmpty()) continue;
                    String t = Names.normalize((String) type);
                    structureDims.computeIfAbsent(t, k -> new TreeSet<>()).addAll(dims);
                    creatureStructure.putIfAbsent(t, e.getKey());
                }
            }
        }
        // Other mobs with drops go to their namespace's dimension, vehicles and
        // projectiles aside.
        Map<String, String> modDim = new HashMap<>();
        // Each namespace maps to its alphabetically first dimension.
        for (String dim : new TreeSet<>(data.dimensions.keySet()))
            modDim.putIfAbsent(Names.namespace(dim), dim);
        // Entities with drops and no other known placement are put in structureDims, so their
        // drops count as found rather than as creature drops. Wild creatures, structure creatures,
        // bosses, entities whose namespace has no dimension and names matching VEHICLE are
        // skipped.
        for (String e : data.entityDrops.keySet()) {
            if (wildDims.containsKey(e) || structureDims.containsKey(e)
                || world.bosses.contains(e) || !modDim.containsKey(Names.namespace(e))
                || VEHICLE.matcher(Names.path(e)).matches()) continue;
            structureDims.put(e, new TreeSet<>(Set.of(modDim.get(Names.namespace(e)))));
        }
        // Living creatures with drops and no known spawn are spawned by code.
        Set<String> codeSpawned = new HashSet<>();
        // Living entities are those with a spawn egg or listed per namespace by the world index.
        Set<String> living = new HashSet<>(world.spawnEggs.keySet());
        world.creaturesByNs.values().forEach(living::addAll);
        // These creatures have drops but no spawn or structure placement; they are placed in the
        // overworld below.
        for (String e : data.entityDrops.keySet())
            if (!wildDims.containsKey(e) && !structureDims.containsKey(e)
                && !world.bosses.contains(e)
                && living.contains(e) && !VEHICLE.matcher(Names.path(e)).matches())
                codeSpawned.add(e);

        // Bosses: their spawn dimensions, vanilla's fixed homes, or else a
        // structure of their namespace sharing a word of the boss's name.
        Map<String, Set<String>> bossDims = new HashMap<>();
        Map<String, String> bossStructure = new HashMap<>();
        Set<String> bossInModStructures = new HashSet<>();
        // For each boss, spawn and structure dimensions are combined first; a vanilla home then
        // replaces them outright.
        for (String b : world.bosses) {
            Set<String> dims = new TreeSet<>(wildDims.getOrDefault(b, Set.of()));
            dims.addAll(structureDims.getOrDefault(b, Set.of()));
            String vanillaHome = VANILLA_BOSS_HOMES.get(b);
            if (vanillaHome != null) dims = new TreeSet<>(Set.of(vanillaHome));
            if (dims.isEmpty()) {
                // Words of the boss's path split on underscores; only words longer than three
                // letters are compared below.
                Set<String> bossWords = new HashSet<>(Arrays.asList(Names.path(b).split("_")));
                String where = null;
                for (Map.Entry<String, Set<String>> st : new TreeMap<>(world.structureBiomes).entrySet()) {
                    if (!Names.namespace(st.getKey()).equals(Names.namespace(b))) continue;
                    // Structures are walked in sorted order and must share the boss's namespace. A
                    // structure with no matching word still adds its biomes' dimensions to dims.
                    // The first structure whose path word matches the boss clears those, keeps
                    // only its own dimensions and stops the search: boss "ns:frost_giant" and
                    // structure "ns:giant/keep" match on "giant".
                    boolean named = Arrays.stream(Names.path(st.getKey()).split("[_/]"))
                        .anyMatch(part -> part.length() > 3 && bossWords.contains(part));
                    if (named) { dims.clear(); where = st.getKey(); }
                    for (String bi : st.getValue()) dims.add(dimOf(bi));
                    if (named) break;
                }
                // Still nowhere: the dimension of the boss's namespace.
                if (dims.isEmpty() && modDim.containsKey(Names.namespace(b)))
                    dims.add(modDim.get(Names.namespace(b)));
                // A boss tied to a named structure records it. A boss whose dimensions came only
                // from unnamed structures of a namespace without its own dimension is marked as
                // living in its mod's structures.
                if (where != null) bossStructure.put(b, where);
                else if (!dims.isEmpty() && modDim.get(Names.namespace(b)) == null) bossInModStructures.add(b);
            } else if (creatureStructure.containsKey(b)) {
                bossStructure.put(b, creatureStructure.get(b));
            }
            bossDims.put(b, dims);
        }

        // Each drop is assigned by the first matching rule in this order: boss, wild creature,
        // structure or namespace placement, code-spawned creature. Bosses without any dimension
        // contribute no drops.
        for (Map.Entry<String, Set<String>> e : data.entityDrops.entrySet()) {
            String ent = e.getKey();
            for (String it : e.getValue()) {
                if (world.bosses.contains(ent)) {
                    if (!bossDims.getOrDefault(ent, Set.of()).isEmpty())
                        bossDrop.computeIfAbsent(it, k -> new TreeSet<>()).add(ent);
                    continue;
                }
                if (wildDims.containsKey(ent)) {
                    mobIn.computeIfAbsent(it, k -> new TreeSet<>()).addAll(wildDims.get(ent));
                    continue;
                }
                if (structureDims.containsKey(ent)) {
                    findIn.computeIfAbsent(it, k -> new TreeSet<>()).addAll(structureDims.get(ent));
                    continue;
                }
                if (codeSpawned.contains(ent)) {
                    // Plain drops come from the creature; craftable or treasure-like
                    // ones are found, in the overworld.
                    boolean plain = !prog.hasRecipe(it) && !TREASURE.matcher(Names.path(it)).matches();
                    (plain ? mobIn : findIn).computeIfAbsent(it, k -> new TreeSet<>())
                        .add(OVERWORLD);
                }
            }
        }
        // Fishing tables: the dimension comes from the table's name; fish are
        // caught, everything else (and all treasure) is found.
        Map<String, Set<String>> fishTables = new TreeMap<>(data.fishingTables);
        // When no fishing table is named, the single fishing set is treated as vanilla's overworld
        // table.
        if (fishTables.isEmpty() && !data.fishing.isEmpty()) fishTables.put("minecraft:gameplay/fishing", data.fishing);
        for (Map.Entry<String, Set<String>> ft : fishTables.entrySet()) {
            String path = Names.path(ft.getKey());
            // The table's path chooses the dimension: a path containing "lava" gives the Nether;
            // "end" as a whole word, "_end_", "/end/" or a last segment starting with "end_" gives
            // the End; anything else gives the overworld.
            String dim = path.matches(".*(nether|lava|magma).*") ? "minecraft:the_nether"
                : path.matches(".*\\bend\\b.*|.*_end_.*|.*/end/.*|(.*/)?end_.*") ? "minecraft:the_end" : OVERWORLD;
            for (String it : ft.getValue()) {
                // Fish, recognised by name, count as creature drops unless the table is a treasure
                // table; all other catches are finds.
                boolean fish = Names.path(it).matches(".*(fish|cod|salmon|trout|bass|carp|perch|minnow|catfish|pike|tuna).*");
                (fish && !path.contains("treasure") ? mobIn : findIn).computeIfAbsent(it, k -> new TreeSet<>()).add(dim);
            }
        }
        // Elytra is found in the End.
        if (prog.knownItems.contains("minecraft:elytra"))
            findIn.computeIfAbsent("minecraft:elytra", k -> new TreeSet<>()).add("minecraft:the_end");
        // Carrots and potatoes grow in the overworld when the pack has structures.
        for (String crop : List.of("minecraft:carrot", "minecraft:potato"))
            if (!data.structures.isEmpty() && prog.knownItems.contains(crop))
                naturalIn.computeIfAbsent(crop, k -> new TreeSet<>()).add(OVERWORLD);
        // Eggs follow the chicken's spawn dimensions, and turtle scutes are registered under both
        // ids.
        if (wildDims.containsKey("minecraft:chicken"))
            mobIn.computeIfAbsent("minecraft:egg", k -> new TreeSet<>()).addAll(wildDims.get("minecraft:chicken"));
        if (wildDims.containsKey("minecraft:turtle")) {
            mobIn.computeIfAbsent("minecraft:turtle_scute", k -> new TreeSet<>()).addAll(wildDims.get("minecraft:turtle"));
            mobIn.computeIfAbsent("minecraft:scute", k -> new TreeSet<>()).addAll(wildDims.get("minecraft:turtle"));
        }
        // A natural source in a dimension beats a creature or find there.
        for (Map.Entry<String, Set<String>> e : naturalIn.entrySet())
            for (Map<String, Set<String>> m : List.of(mobIn, findIn)) {
                Set<String> d = m.get(e.getKey());
                if (d != null) { d.removeAll(e.getValue()); if (d.isEmpty()) m.remove(e.getKey()); }
            }
        // A creature source in a dimension beats a find there.
        for (Map.Entry<String, Set<String>> e : mobIn.entrySet()) {
            Set<String> d = findIn.get(e.getKey());
            if (d != null) { d.removeAll(e.getValue()); if (d.isEmpty()) findIn.remove(e.getKey()); }
        }

        // Every non-boss creature's dimensions; code-spawned ones live in the overworld.
        Map<String, Set<String>> entityDims = new HashMap<>();
        for (Map.Entry<String, Set<String>> e : wildDims.entrySet())
            entityDims.computeIfAbsent(e.getKey(), k -> new TreeSet<>()).addAll(e.getValue());
        for (String e : codeSpawned) entityDims.computeIfAbsent(e, k -> new TreeSet<>()).add(OVERWORLD);
        for (Map.Entry<String, Set<String>> e : structureDims.entrySet())
            entityDims.computeIfAbsent(e.getKey(), k -> new TreeSet<>()).addAll(e.getValue());

        // ---- 2. dimension gates ----
        // Items that open a dimension: vanilla's, travel links, portal tags, and
        // the dependencies of quests completed on entering a dimension.
        Map<String, Set<String>> gates = new LinkedHashMap<>();
        Map<String, String> gateText = new HashMap<>();
        gates.put("minecraft:the_nether", new LinkedHashSet<>(List.of("minecraft:obsidian")));
        gates.put("minecraft:the_end", new LinkedHashSet<>(List.of("minecraft:ender_eye")));
        // Only known items become gates; a link's text is kept per dimension and gate item under
        // the key "dimension|item", first text wins.
        for (Map.Entry<String, List<Relations.Link>> e : rel.travel.entrySet())
            for (Relations.Link l : e.getValue())
                if (l.from != null && prog.knownItems.contains(l.from)) {
                    gates.computeIfAbsent(e.getKey(), k -> new LinkedHashSet<>()).add(l.from);
                    if (l.text != null) gateText.putIfAbsent(e.getKey() + "|" + l.from, l.text);
                }
        // Portal activator/igniter tags, and portal block and frame block tags,
        // in the dimension's namespace.
        for (String dim : data.dimensions.keySet()) {
            String ns = Names.namespace(dim);
            Set<String> found = new LinkedHashSet<>();
            for (String tag : data.tagEntries.keySet()) {
                String p = Names.path(tag);
                if (!Names.namespace(tag).equals(ns) || !p.contains("portal")) continue;
                if (p.contains("activat") || p.contains("ignit"))
                    for (String it : data.tagMembers(tag))
                        if (prog.knownItems.contains(it)) found.add(it);
            }
            // Block tags may sit under "block" or "blocks": read both.
            for (String reg : new String[]{"block", "blocks"}) {
                Map<String, List<String>> tags = data.registryTags.get(reg);
                if (tags == null) continue;
                for (String blockTag : tags.keySet()) {
                    String path = Names.path(blockTag);
                    if (!Names.namespace(blockTag).equals(ns) || !path.contains("portal")
                        || !(path.endsWith("portal_blocks") || path.endsWith("frame"))) continue;
                    for (String it : data.registryTagMembers(reg, blockTag))
                        if (prog.knownItems.contains(it)) found.add(it);
                }
            }
            if (!found.isEmpty()) gates.computeIfAbsent(dim, k -> new LinkedHashSet<>()).addAll(found);
        }
        // Advancement -> dimension it is earned by entering.
        Map<String, String> entryAdv = new HashMap<>();
        for (Map.Entry<String, Map<String, Object>> e : data.advancements.entrySet()) {
            Object crit = e.getValue().get("criteria");
            if (!(crit instanceof Map)) continue;
            for (Object c : ((Map<?, ?>) crit).values())
                if (c instanceof Map && "minecraft:changed_dimension".equals(((Map<?, ?>) c).get("trigger"))) {
                    Object cond = ((Map<?, ?>) c).get("conditions");
                    Object to = cond instanceof Map ? ((Map<?, ?>) cond).get("to") : null;
                    if (to instanceof String) entryAdv.put(e.getKey(), (String) to);
                }
        }
        // Quests with a task for an entering-advancement give gates only to dimensions with no
        // gate yet. As soon as one quest adds a gate, later quests for that dimension are skipped
        // by the containsKey check.
        for (Book.Chapter c : book.chapters)
            for (Book.Quest q : c.quests)
                for (Book.Task t : q.tasks) {
                    String dim = t.kind == Book.TaskKind.ADVANCEMENT ? entryAdv.get(t.target) : null;
                    if (dim == null || gates.containsKey(dim)) continue; // known gates win
                    for (Book.Quest dep : q.dependencies)
                        for (Book.Task dt : dep.tasks) {
                            if (dt.kind == Book.TaskKind.ITEM && prog.knownItems.contains(dt.target))
                                gates.computeIfAbsent(dim, k -> new LinkedHashSet<>()).add(dt.target);
                            else if (dt.kind == Book.TaskKind.ADVANCEMENT) {
                                // Drops of creatures named in the dependency's criteria,
                                // in the dimension's namespace.
                                Object crit = data.advancements.getOrDefault(dt.target, Map.of()).get("criteria");
                                if (!(crit instanceof Map)) continue;
                                for (Object cc : ((Map<?, ?>) crit).values()) {
                                    String criterion = String.valueOf(cc);
                                    for (Map.Entry<String, Set<String>> ed : data.entityDrops.entrySet())
                                        if (criterion.contains(ed.getKey()))
                                            for (String drop : ed.getValue())
                                                if (Names.namespace(drop).equals(Names.namespace(dim)))
                                                    gates.computeIfAbsent(dim, k -> new LinkedHashSet<>()).add(drop);
                                }
                            }
                        }
                }

        // ---- 3. the pickaxe ladder ----
        // Block tiers from the mining tags, plus KubeJS block-tag edits.
        Map<String, Set<String>> kjsAdd = new HashMap<>();
        Map<String, Set<String>> kjsRemove = new HashMap<>();
        // Fills both maps as tag id to block ids added or removed by scripts; nothing is added
        // when the instance has no scripts folder.
        readKubeJsBlockTags(instanceDir, kjsAdd, kjsRemove);
        // Indexed by tier, so pick[3] is the iron pickaxe; index 0 is unused.
        String[] pick = {null, "minecraft:wooden_pickaxe", "minecraft:stone_pickaxe",
            "minecraft:iron_pickaxe", "minecraft:diamond_pickaxe", "minecraft:netherite_pickaxe"};
        Map<String, Integer> blockTier = new HashMap<>(); // 1..5: pick[tier] needed
        // Row t gives tier t+1: mineable/pickaxe means tier 1 (wood), needs_stone or
        // incorrect_for_wooden means tier 2, and so on up to netherite at tier 5.
        String[][] tierTags = {
            {"minecraft:mineable/pickaxe"},
            {"minecraft:needs_stone_tool", "minecraft:incorrect_for_wooden_tool"},
            {"minecraft:needs_iron_tool", "minecraft:incorrect_for_stone_tool"},
            {"minecraft:needs_diamond_tool", "minecraft:incorrect_for_iron_tool"},
            {"forge:needs_netherite_tool", "neoforge:needs_netherite_tool", "c:needs_netherite_tool",
                "minecraft:needs_netherite_tool", "minecraft:incorrect_for_diamond_tool"}};
        for (int t = 0; t < tierTags.length; t++)
            for (String tag : tierTags[t]) {
                Set<String> members = new HashSet<>(data.tagMembers(tag));
                for (String reg : new String[]{"block", "blocks"}) members.addAll(data.registryTagMembers(reg, tag));
                members.addAll(kjsAdd.getOrDefault(tag, Set.of()));
                members.removeAll(kjsRemove.getOrDefault(tag, Set.of()));
                // Members come from both tag sources and both block registry names, with script
                // additions included and script removals taken out.
                for (String b : members) {
                    // A block KubeJS removes from any tag doesn't count for the
                    // incorrect_for tags below netherite.
                    if (tag.contains("incorrect_for") && t < 4
                        && kjsRemove.values().stream().anyMatch(set -> set.contains(b))) continue;
                    // The highest tier among a block's tags wins: a block in mineable/pickaxe and
                    // needs_iron_tool gets max(1, 3) = 3.
                    blockTier.merge(b, t + 1, Math::max);
                }
            }
        Map<String, Integer> tierOf = new HashMap<>(); // item -> pick tier needed, 0 = none
        // Blocks that exist in the world: biome ground blocks, terrain blocks and naturally placed
        // blocks.
        Set<String> worldBlocks = new HashSet<>();
        for (Set<String> v : world.biomeNatural.values()) worldBlocks.addAll(v);
        worldBlocks.addAll(noiseAll);
        worldBlocks.addAll(placedBlocks);
        // Obsidian forms in the overworld from water and lava.
        naturalIn.computeIfAbsent("minecraft:obsidian", k -> new TreeSet<>()).add(OVERWORLD);
        worldBlocks.add("minecraft:obsidian");
        // A world block with no drop table, no tier and no placement gets no tier at all; other
        // blocks without a pickaxe tag get tier 0, meaning no pickaxe is needed.
        for (String b : worldBlocks) {
            if (!data.blockDrops.containsKey(b) && !blockTier.containsKey(b) && !placedBlocks.contains(b)) continue;
            tierOf.merge(b, blockTier.getOrDefault(b, 0), Math::min);
        }
        // A drop needs no more than the lowest tier of a block dropping it.
        boolean more = true;
        // Repeats until stable, taking the lower tier: if X drops from a tier 3 block and from a
        // tier 2 block, X gets tier 2. Tiers only fall and cannot go below 0, so the loop ends.
        while (more) {
            more = false;
            for (Map.Entry<String, Set<String>> e : data.blockDrops.entrySet()) {
                Integer t = tierOf.get(e.getKey());
                if (t == null) continue;
                for (String drop : e.getValue()) {
                    Integer old = tierOf.get(drop);
                    if (old != null && t >= old) continue;
                    tierOf.put(drop, t);
                    more = true;
                }
            }
        }
        // Built blocks join the world set only after tiers are computed, so they gain no tier but
        // still count for the bee nest check in the main loop.
        worldBlocks.addAll(builtIn.keySet());
        // Natural items with no tier that are craftable or dropped by creatures
        // aren't mined.
        for (String it : new ArrayList<>(naturalIn.keySet()))
            if (!tierOf.containsKey(it)
                && (prog.hasRecipe(it) || data.entityDrops.values().stream().anyMatch(set -> set.contains(it))))
                naturalIn.remove(it);

        // Items whose every recipe has a single-item slot of the item itself.
        Set<String> copyOnly = new HashSet<>();
        // Combined with logical AND over all recipes: an item with a copy recipe that consumes
        // itself and one real recipe is not copy-only.
        Map<String, Boolean> selfOnly = new HashMap<>();
        for (Progression.Recipe rc : prog.recipes) for (String output : rc.outputs) {
            boolean self = rc.inputs.stream().anyMatch(slot -> slot.size() == 1 && slot.contains(output));
            selfOnly.merge(output, self, Boolean::logicalAnd);
        }
        selfOnly.forEach((id, self) -> { if (self) copyOnly.add(id); });
        // Structure loot with no other source and no real recipe.
        Set<String> lootOnly = new HashSet<>();
        // Structure loot counts as loot-only when no natural, creature or boss source remains and
        // the item has no recipe or only copy recipes.
        for (Set<String> v : world.structureLoot.values())
            for (String it : v)
                if (!naturalIn.containsKey(it) && !mobIn.containsKey(it) && !bossDrop.containsKey(it)
                    && (!prog.hasRecipe(it) || copyOnly.contains(it)))
                    lootOnly.add(it);
        // Finds with a real recipe are dropped, so those items come from crafting; elytra is kept
        // as a find.
        findIn.keySet().removeIf(it -> prog.hasRecipe(it) && !copyOnly.contains(it)
            && !it.equals("minecraft:elytra"));
        // Outputs of a vanilla recipe or of one in their own namespace.
        Set<String> hasOwnRecipe = new HashSet<>();
        // Items made by a vanilla recipe or by a recipe of their own namespace; used to stop other
        // mods' recipes from claiming them.
        for (Progression.Recipe rc : prog.recipes) {
            String rns = Names.namespace(rc.info.id);
            for (String output : rc.outputs)
                if (rns.equals("minecraft") || rns.equals(Names.namespace(output)))
                    hasOwnRecipe.add(output);
        }
        // Everything the world supplies without crafting.
        Set<String> fromWorld = new HashSet<>(naturalIn.keySet());
        fromWorld.addAll(mobIn.keySet());
        fromWorld.addAll(lootOnly);
        fromWorld.addAll(findIn.keySet());
        fromWorld.addAll(bossDrop.keySet());
        Map<String, Integer> pickTier = new HashMap<>();
        for (int t = 1; t < pick.length; t++) pickTier.put(pick[t], t);
        // The golden pickaxe is rated as tier 1, the same rung as the wooden one.
        pickTier.put("minecraft:golden_pickaxe", 1); // same rung as wood
        // A vanilla pickaxe tier is replaced when no recipe makes that pickaxe
        // without consuming it.
        for (int t = 1; t < 5; t++) {
            boolean made = false;
            for (Progression.Recipe rc : prog.recipes) {
                if (!rc.outputs.contains(pick[t])) continue;
                boolean self = false;
                for (Set<String> slot : rc.inputs) if (slot.contains(pick[t])) self = true;
                if (!self) made = true;
            }
            if (!made) replacedTiers.add(t);
        }
        // Modded pickaxes fill replaced tiers, rated by their crafting recipe's
        // head material.
        if (!replacedTiers.isEmpty()) {
            // Candidates are tagged pickaxes and any known item whose path ends in "_pickaxe";
            // vanilla ids and pickaxes already rated are skipped.
            Set<String> picks = new TreeSet<>(data.tagMembers("minecraft:pickaxes"));
            for (String k : prog.knownItems) if (Names.path(k).endsWith("_pickaxe")) picks.add(k);
            for (String pk : picks) {
                if (pickTier.containsKey(pk) || pk.startsWith("minecraft:")) continue;
                int tier = Integer.MAX_VALUE; // the cheapest recipe wins
                for (Progression.Recipe rc : prog.recipes) {
                    // Only crafting-type recipes rate a pickaxe.
                    if (!rc.outputs.contains(pk) || !rc.info.type.contains("crafting")) continue;
                    int head = headTier(rc, tierOf, prog);
                    // The head material's tier plus one, capped at 4: a head mined with a stone
                    // pickaxe (tier 2) gives tier 3, and a hand-mined head (tier 0) gives tier 1.
                    // The lowest rating over all recipes wins.
                    if (head >= 0) tier = Math.min(tier, Math.min(head + 1, 4));
                }
                // A pickaxe is rated only when its tier is one of the replaced ones; one with no
                // rating keeps MAX_VALUE and is never added.
                if (replacedTiers.contains(tier)) pickTier.put(pk, tier);
            }
        }
        // Materials and gear: never gathered, never taken as creature drops.
        Set<String> resource = new HashSet<>(oreDims.keySet());
        for (String tg : List.of("forge:ingots", "forge:gems", "forge:nuggets",
            "forge:raw_materials", "forge:dusts", "forge:ores", "forge:storage_blocks",
            "c:ingots", "c:gems", "c:nuggets", "c:raw_materials", "c:dusts", "c:ores", "c:storage_blocks",
            "forge:tools", "forge:armors", "minecraft:swords", "minecraft:axes",
            "minecraft:pickaxes", "minecraft:shovels", "minecraft:hoes",
            "minecraft:trimmable_armor", "c:tools", "c:armors"))
            resource.addAll(data.tagMembers(tg));
        for (String tg : data.tagEntries.keySet())
            if (tg.startsWith("forge:tools/") || tg.startsWith("forge:armors/")
                || tg.startsWith("c:tools/") || tg.startsWith("c:armors/"))
                resource.addAll(data.tagMembers(tg));
        // Items named as gear count too.
        for (String k : prog.knownItems)
            if (GEAR_NAME.matcher(Names.path(k)).matches()) resource.add(k);
        // Gate items are kept out of gathering and creature drops so they are reached by other
        // means.
        Set<String> gateItems = new HashSet<>();
        for (Set<String> g : gates.values()) gateItems.addAll(g);

        // Natural items with no recipe and no other source are gathered in their
        // namespace's dimension (vanilla ones in the overworld).
        Map<String, Set<String>> gatheredIn = new HashMap<>();
        // A natural item is gathered only when it has no recipe, no source in any other map, is
        // not a resource, gate, treasure-like, technical or spawn-egg item; modded ones go to
        // their namespace's dimension, or the overworld when it has none.
        for (String it : prog.natural) {
            if (!prog.hasRecipe(it) && !naturalIn.containsKey(it) && !mobIn.containsKey(it) && !findIn.containsKey(it)
                && !bossDrop.containsKey(it) && !oreDims.containsKey(it) && !lootOnly.contains(it)
                && !resource.contains(it) && !gateItems.contains(it) && !TREASURE.matcher(Names.path(it)).matches()
                && !Taxonomy.isTechnical(it) && !it.endsWith("_spawn_egg")) {
                String home = Names.namespace(it).equals("minecraft") ? OVERWORLD
                    : modDim.get(Names.namespace(it));
                gatheredIn.computeIfAbsent(it, k -> new TreeSet<>()).add(home != null ? home : OVERWORLD);
            }
        }
        // Crop blocks: once one of their drops is held, the rest are grown.
        Set<String> crops = new TreeSet<>();
        // Crop blocks come from three block tags, under both registry names.
        for (String tag : List.of("minecraft:crops", "minecraft:bee_growables", "minecraft:maintains_farmland")) {
            for (String reg : new String[]{"block", "blocks"}) {
                crops.addAll(data.registryTagMembers(reg, tag));
            }
        }

        // Dimensions entered so far; the overworld starts open.
        Set<String> open = new LinkedHashSet<>(List.of(OVERWORLD));
        Set<String> have = new HashSet<>();

        stages.add(new Stage(0, "First Days", OVERWORLD, null, false));
        int s = 0, step = 0;
        // Starts at 1 so a wooden pickaxe starts no age; the first age needs tier 2 or more.
        int age = 1; // highest pickaxe tier that started an age
        String curDim = OVERWORLD;
        // Dimensions that already have a boss stage, so each gets at most one.
        Set<String> bossStageFor = new HashSet<>();

        // Each pass collects in got only what the items held at its start allow and commits all of
        // it at the end, so a new item can be used only in the next pass; step numbers the passes.
        // The guard limits the loop to 2000 passes.
        for (int guard = 0; guard < 2000; guard++) {
            boolean progress = false;
            Map<String, Via> got = new LinkedHashMap<>();

            // The tier held at the start of the pass; pickaxes made in this pass raise it only
            // next pass.
            int tierNow = bestTier(have, pickTier);
            // Mined in an open dimension, with a good enough pickaxe.
            for (Map.Entry<String, Set<String>> e : naturalIn.entrySet()) {
                String it = e.getKey();
                if (have.contains(it) || e.getValue().stream().noneMatch(open::contains)) continue;
                int t = tierOf.getOrDefault(it, 0);
                // Tier 0 blocks are mined without a pickaxe; others need a held pickaxe of at
                // least their tier.
                if (t > 0 && tierNow < t) continue;
                Via v = new Via("mined");
                v.dims = places(e.getValue());
                if (t > 0) v.tool = toolFor(have, pickTier, t, stepOf);
                // putIfAbsent keeps the first mining source; sources checked later in the pass do
                // not replace it.
                got.putIfAbsent(it, v);
            }
            for (Map.Entry<String, Set<String>> e : gatheredIn.entrySet()) {
                String it = e.getKey();
                if (!have.contains(it) && !got.containsKey(it)
                    && e.getValue().stream().anyMatch(open::contains)) {
                    Via v = new Via("gathered");
                    v.dims = places(e.getValue());
                    got.put(it, v);
                }
            }
            // Interactions that no recipe lists: milking a cow, honey and comb
            // from nests and hives.
            if (have.contains("minecraft:bucket") && !have.contains("minecraft:milk_bucket")
                && mobIn.containsKey("minecraft:leather")) {
                Via v = new Via("recipe");
                v.recipe = "minecraft:milk_a_cow";
                v.type = "minecraft:interaction";
                v.inputs = List.of("minecraft:bucket");
                got.putIfAbsent("minecraft:milk_bucket", v);
            }
            // Honey and honeycomb need a bee nest or hive among the world blocks, plus a held
            // bottle or shears.
            if ((worldBlocks.contains("minecraft:bee_nest")
                 || worldBlocks.contains("minecraft:beehive"))) {
                if (have.contains("minecraft:glass_bottle") && !have.contains("minecraft:honey_bottle")) {
                    Via v = new Via("recipe");
                    v.recipe = "minecraft:bottle_honey";
                    v.type = "minecraft:interaction";
                    v.inputs = List.of("minecraft:glass_bottle");
                    got.putIfAbsent("minecraft:honey_bottle", v);
                }
                if (have.contains("minecraft:shears") && !have.contains("minecraft:honeycomb")) {
                    Via v = new Via("recipe");
                    v.recipe = "minecraft:shear_honeycomb";
                    v.type = "minecraft:interaction";
                    v.inputs = List.of("minecraft:shears");
                    got.putIfAbsent("minecraft:honeycomb", v);
                }
            }
            // Creature drops are skipped when the item is a resource, a gate item, or still
            // natural in an open dimension, in which case it is mined instead.
            for (Map.Entry<String, Set<String>> e : mobIn.entrySet()) {
                String it = e.getKey();
                if (have.contains(it) || got.containsKey(it) || e.getValue().stream().noneMatch(open::contains)
                    || resource.contains(it)
                    // mined instead where it is also natural in an open dimension
                    || naturalIn.getOrDefault(it, Set.of()).stream().anyMatch(open::contains)) continue;
                if (gateItems.contains(it)) continue;
                Via v = new Via("creature");
                v.dims = places(e.getValue());
                got.put(it, v);
            }
            // Weathered variants of held blocks, and grown crops.
            for (String it : prog.knownItems) {
                if (have.contains(it) || got.containsKey(it)) continue;
                String p = Names.path(it);
                Matcher wm = WEATHERED.matcher(p);
                if (wm.matches()) {
                    String base = Names.namespace(it) + ":" + wm.group(2);
                    if (have.contains(base) && !prog.hasRecipe(it)) {
                        Via v = new Via("weathered");
                        v.from = base;
                        got.put(it, v);
                    }
                }
            }
            // The seed is any held drop other than the crop block itself; with it held, every
            // other unheld drop is grown: holding seeds of a crop that drops seeds and wheat makes
            // wheat grown from the seeds.
            for (String crop : crops) {
                Set<String> dr = data.blockDrops.getOrDefault(crop, Set.of());
                String seed = null;
                for (String x : dr) if (have.contains(x) && !x.equals(crop)) { seed = x; break; }
                if (seed == null) continue;
                for (String x : dr) if (!have.contains(x) && !got.containsKey(x)) {
                    Via v = new Via("grown");
                    v.from = seed;
                    got.put(x, v);
                }
            }
            // Recipes whose station and inputs are held.
            for (Progression.Recipe rc : prog.recipes) {
                String station = prog.stations.get(rc.info.type);
                if (station != null && !have.contains(station)) continue;
                // Recipes with no inputs are never taken.
                if (rc.inputs.isEmpty()) continue;
                List<String> chosen = new ArrayList<>();
                boolean ok = true;
                for (Set<String> slot : rc.inputs) {
                    // A slot holding only in-progress items is skipped, so a multi-step recipe is
                    // judged by its real materials.
                    if (slot.stream().allMatch(Journey::inProgressItem)) continue; // in-progress items are skipped
                    // The earliest held input, vanilla on ties.
                    String bestIn = null;
                    for (String i : slot) {
                        if (!have.contains(i) || inProgressItem(i)) continue;
                        // The input reached at the earliest step is chosen, with vanilla ids
                        // winning ties; an input missing from stepOf counts as step 0.
                        int si = stepOf.getOrDefault(i, 0), sb = bestIn == null ? Integer.MAX_VALUE : stepOf.getOrDefault(bestIn, 0);
                        if (bestIn == null || si < sb || (si == sb && i.startsWith("minecraft:") && !bestIn.startsWith("minecraft:")))
                            bestIn = i;
                    }
                    // One slot with no held input rules the whole recipe out.
                    if (bestIn == null) { ok = false; break; }
                    // Prefer a held vanilla alternative from no later stage.
                    if (!bestIn.startsWith("minecraft:")) {
                        int bs = stageOf.getOrDefault(bestIn, s);
                        String mc = null;
                        for (String i : slot) {
                            if (i.startsWith("minecraft:") && have.contains(i)
                                && stageOf.getOrDefault(i, s) <= bs
                                && (mc == null || stepOf.getOrDefault(i, 0) < stepOf.getOrDefault(mc, 0)))
                                mc = i;
                        }
                        if (mc != null) bestIn = mc;
                    }
                    // Repeated choices are stored once, so chosen.size() counts distinct inputs
                    // for plainness.
                    if (!chosen.contains(bestIn)) chosen.add(bestIn);
                }
                if (!ok) continue;
                String rns = Names.namespace(rc.info.id);
                boolean vanillaRecipe = rns.equals("minecraft");
                for (String out : rc.outputs) {
                    // A non-vanilla recipe doesn't make what the world already gives,
                    // nor claim another namespace's item that has its own recipe.
                    if (!vanillaRecipe && fromWorld.contains(out)) continue;
                    if (!vanillaRecipe && !rns.equals(Names.namespace(out))
                        && hasOwnRecipe.contains(out)) continue;
                    if (have.contains(out)) continue;
                    // Among recipes in one pass, the plainest wins.
                    Via old = got.get(out);
                    // A source already found this pass that is not a recipe keeps priority;
                    // between recipes, a lower plainness score replaces the earlier one and a tie
                    // keeps the earlier one.
                    if (old != null && (!"recipe".equals(old.kind) || plainness(rc.info.id, rc.info.type,
                        station, chosen.size(), out) >= plainness(old.recipe, old.type, old.station,
                        old.inputs.size(), out))) continue;
                    Via v = new Via("recipe");
                    v.recipe = rc.info.id;
                    v.type = rc.info.type;
                    v.station = station;
                    v.inputs = chosen;
                    got.put(out, v);
                }
            }
            // Vanilla netherite smithing upgrades.
            if (have.contains("minecraft:netherite_ingot"))
                for (String kind : List.of("pickaxe", "sword", "axe", "shovel", "hoe",
                    "helmet", "chestplate", "leggings", "boots")) {
                    String out = "minecraft:netherite_" + kind, from = "minecraft:diamond_" + kind;
                    if (!have.contains(out) && !got.containsKey(out) && have.contains(from)
                        && prog.knownItems.contains(out)) {
                        Via v = new Via("recipe");
                        v.recipe = "minecraft:netherite_" + kind + "_smithing";
                        v.type = "minecraft:smithing_transform";
                        v.inputs = List.of(from, "minecraft:netherite_ingot");
                        got.put(out, v);
                    }
                }

            // Commit. Grown and weathered items take their source's stage; recipe
            // outputs the latest stage of their inputs and station.
            for (Map.Entry<String, Via> e : got.entrySet()) {
                Via v = e.getValue();
                int st = s;
                if ("grown".equals(v.kind) || "weathered".equals(v.kind)) st = stageOf.getOrDefault(v.from, s);
                else if ("recipe".equals(v.kind)) {
                    st = 0;
                    for (String in : v.inputs) st = Math.max(st, stageOf.getOrDefault(in, 0));
                    if (v.station != null) st = Math.max(st, stageOf.getOrDefault(v.station, 0));
                }
                have.add(e.getKey());
                stageOf.put(e.getKey(), st);
                stepOf.put(e.getKey(), step);
                via.put(e.getKey(), v);
                progress = true;
            }
            // The step advances on every pass, even one that commits nothing, so fallback takes
            // below get a step of their own.
            step++;

            // A better pickaxe in the overworld starts an age named after it.
            int bt = bestTier(have, pickTier);
            // Ages start only while the current dimension is the overworld and the best held tier
            // exceeds the last age's tier. A stone pickaxe (tier 2) named "Stone Pickaxe" starts
            // "Stone Age", and the tool chosen is the lowest-tier held pickaxe that reaches that
            // tier.
            if (curDim.equals(OVERWORLD) && bt > age && bt >= 2) {
                age = bt;
                String tool = toolFor(have, pickTier, bt, stepOf);
                String n = data.displayName(tool);
                n = n == null ? Names.prettify(tool) : n;
                stages.add(new Stage(stages.size(), n.replace(" Pickaxe", "").replace("Pickaxe", "").trim() + " Age",
                    OVERWORLD, tool, false));
                s = stages.size() - 1;
            }

            // Any progress starts a new pass; only a pass that added nothing falls through to the
            // fallbacks below.
            if (progress) continue;
            // Blocked: take remaining creature drops, finds and structure loot.
            for (Map.Entry<String, Set<String>> e : mobIn.entrySet())
                if (!have.contains(e.getKey()) && e.getValue().stream().anyMatch(open::contains)) {
                    have.add(e.getKey()); stageOf.put(e.getKey(), s); stepOf.put(e.getKey(), step);
                    Via v = new Via("creature"); v.dims = places(e.getValue()); via.put(e.getKey(), v);
                    progress = true;
                }
            for (Map.Entry<String, Set<String>> e : findIn.entrySet())
                if (!have.contains(e.getKey()) && e.getValue().stream().anyMatch(open::contains)) {
                    have.add(e.getKey()); stageOf.put(e.getKey(), s); stepOf.put(e.getKey(), step);
                    Via v = new Via("found"); v.dims = places(e.getValue()); via.put(e.getKey(), v);
                    progress = true;
                }
            // Loot of structures in open dimensions.
            for (Map.Entry<String, Set<String>> e : world.structureLoot.entrySet()) {
                boolean here = world.structureBiomes.getOrDefault(e.getKey(), Set.of())
                    .stream().anyMatch(biome -> open.contains(dimOf(biome)));
                if (!here) continue;
                for (String it : e.getValue()) if (lootOnly.contains(it) && have.add(it)) {
                    stageOf.put(it, s); stepOf.put(it, step);
                    Via v = new Via("chest"); v.structure = e.getKey(); via.put(it, v);
                    progress = true;
                }
            }
            if (progress) continue;

            // Still blocked: drops of bosses in open dimensions that have no other source.
            Map<String, Set<String>> bossGot = new LinkedHashMap<>();
            // Boss drops are taken only when nothing else gave progress, and only items with no
            // recipe, natural or creature source whose bosses live in an open dimension.
            for (Map.Entry<String, Set<String>> e : bossDrop.entrySet()) {
                String it = e.getKey();
                if (prog.hasRecipe(it) || naturalIn.containsKey(it) || mobIn.containsKey(it)) continue;
                if (have.contains(it)) continue;
                Set<String> who = new TreeSet<>();
                for (String b : e.getValue())
                    if (bossDims.getOrDefault(b, Set.of()).stream().anyMatch(open::contains)) who.add(b);
                if (!who.isEmpty()) bossGot.put(it, who);
            }
            if (!bossGot.isEmpty()) {
                // The boss stage carries the most recently entered dimension, and at most one is
                // created per dimension; later boss drops go into whichever stage is current.
                if (bossStageFor.add(curDim)) {
                    stages.add(new Stage(stages.size(), null, curDim, null, true));
                    s = stages.size() - 1;
                }
                for (Map.Entry<String, Set<String>> e : bossGot.entrySet()) {
                    have.add(e.getKey()); stageOf.put(e.getKey(), s); stepOf.put(e.getKey(), step);
                    Via v = new Via("boss"); v.bosses = new ArrayList<>(e.getValue());
                    via.put(e.getKey(), v);
                }
                // After boss drops, the loop goes back to normal passes before any new dimension
                // is opened.
                continue;
            }
            // Otherwise open the dimension whose gate item was reached earliest.
            String next = null, nextGate = null;
            int best = Integer.MAX_VALUE;
            for (Map.Entry<String, Set<String>> e : gates.entrySet()) {
                if (open.contains(e.getKey())) continue;
                if (!data.dimensions.containsKey(e.getKey()) && !e.getKey().startsWith("minecraft:")) continue;
                for (String g : e.getValue()) {
                    Integer gs = stepOf.get(g);
                    if (gs != null && gs < best) { best = gs; next = e.getKey(); nextGate = g; }
                }
            }
            // No reachable gate is left, so the journey ends.
            if (next == null) break;
            open.add(next);
            curDim = next;
            Stage st = new Stage(stages.size(), null, next, nextGate, false);
            st.gateText = gateText.get(next + "|" + nextGate);
            stages.add(st);
            s = stages.size() - 1;
        }

        // ---- 4. preferred inputs ----
        // In slots accepting several items, swap a chosen input for oak (vanilla
        // wood) or for an earlier vanilla alternative already held by then.
        Map<String, Progression.Recipe> byId = new HashMap<>();
        // When several recipes share an id, the first one listed is used to read slots.
        for (Progression.Recipe rc : prog.recipes) byId.putIfAbsent(rc.info.id, rc);
        for (Map.Entry<String, Via> e : via.entrySet()) {
            Via v = e.getValue();
            Progression.Recipe rc = "recipe".equals(v.kind) && v.recipe != null ? byId.get(v.recipe) : null;
            if (rc == null) continue;
            List<String> ins = new ArrayList<>(v.inputs);
            // Alternatives must have been reached no later than the step at which this item was
            // made.
            int at = stepOf.getOrDefault(e.getKey(), 0);
            for (Set<String> slot : rc.inputs) {
                // Only slots accepting two or more items can be swapped, and the station is never
                // swapped.
                if (slot.size() < 2) continue;
                for (int k = 0; k < ins.size(); k++) {
                    String cur = ins.get(k);
                    if (!slot.contains(cur) || cur.equals(v.station)) continue;
                    if (cur.startsWith("minecraft:")) {
                        // A vanilla wood variant becomes its oak variant when the slot accepts it
                        // and it was held by then: "minecraft:spruce_planks" becomes
                        // "minecraft:oak_planks". A replacement already among the inputs is
                        // skipped so no input is listed twice.
                        String oak = cur.replaceFirst("^minecraft:(dark_oak|spruce|birch|jungle|acacia|mangrove|cherry)_", "minecraft:oak_");
                        if (!oak.equals(cur) && slot.contains(oak) && stepOf.containsKey(oak)
                            && stepOf.get(oak) <= at && !ins.contains(oak)) ins.set(k, oak);
                    } else {
                        // A modded input becomes the earliest held vanilla item in the slot from a
                        // stage no later than the output's, with oak preferred on equal steps;
                        // stageOf.get is non-null here because every item in stepOf also has a
                        // stage.
                        String mc = null;
                        for (String i : slot) if (i.startsWith("minecraft:") && !i.equals(e.getKey())
                            && stepOf.containsKey(i) && stepOf.get(i) <= at
                            && stageOf.get(i) <= stageOf.getOrDefault(e.getKey(), 0)
                            && !ins.contains(i) && (mc == null || stepOf.get(i) < stepOf.get(mc)
                                || stepOf.get(i).equals(stepOf.get(mc)) // same step: prefer oak
                                    && Names.path(i).startsWith("oak_") && !Names.path(mc).startsWith("oak_"))) mc = i;
                        if (mc != null) ins.set(k, mc);
                    }
                }
            }
            v.inputs = ins;
        }

        // ---- 5. assemble ----
        for (Map.Entry<String, Via> e : via.entrySet()) {
            Via v = e.getValue();
            if (!"recipe".equals(v.kind)) continue;
            // Each input counts once per recipe item; a station that is not also an input is
            // counted as well.
            for (String in : v.inputs) usedBy.computeIfAbsent(in, k -> new ArrayList<>()).add(e.getKey());
            if (v.station != null && !v.inputs.contains(v.station))
                usedBy.computeIfAbsent(v.station, k -> new ArrayList<>()).add(e.getKey());
        }
        for (Map.Entry<String, Set<String>> e : entityDims.entrySet()) {
            // Bosses are listed only from the loop below, with their boss dimensions and structure
            // data.
            if (world.bosses.contains(e.getKey())) continue; // bosses are added below
            creatures.put(e.getKey(), new Creature(e.getKey(), new ArrayList<>(e.getValue()), false,
                new ArrayList<>(data.entityDrops.getOrDefault(e.getKey(), Set.of()))));
        }
        for (String b : world.bosses) {
            if (!data.entityDrops.containsKey(b)) continue; // bosses without drops are left out
            Creature c = new Creature(b, new ArrayList<>(bossDims.getOrDefault(b, Set.of())),
                true, new ArrayList<>(data.entityDrops.get(b)));
            c.structure = bossStructure.get(b);
            c.modStructures = bossInModStructures.contains(b);
            creatures.put(b, c);
        }
    }

    /**
     * Returns the dimensions in the set's order, without the NONE marker.
     */
    private static List<String> places(Set<String> dims) {
        List<String> out = new ArrayList<>(dims);
        out.remove(NONE);
        return out;
    }

    /** The dimensions holding at least half as many of the biomes as the most common one. */
    private Set<String> homeDims(Set<String> biomes) {
        // Biomes are counted per dimension and a dimension is kept when its count is at least half
        // the largest: 6 overworld, 3 Nether and 1 End biome keep the overworld and the Nether (3
        // × 2 ≥ 6) and drop the End (1 × 2 < 6). No biomes give an empty set.
        Map<String, Integer> count = new HashMap<>();
        for (String b : biomes) count.merge(dimOf(b), 1, Integer::sum);
        int max = count.values().stream().max(Integer::compare).orElse(0);
        Set<String> home = new TreeSet<>();
        for (Map.Entry<String, Integer> c : count.entrySet())
            if (c.getValue() * 2 >= max) home.add(c.getKey());
        return home;
    }

    /** Biome -> features, from biome files and add-features biome modifiers. */
    private Map<String, Set<String>> biomeFeatures(Progression prog) {
        // Features come from each biome's own lists plus biome modifiers whose type contains
        // "add_features", applied to every biome WorldIndex.modifierBiomes resolves for them.
        Map<String, Set<String>> out = new TreeMap<>();
        for (Map.Entry<String, Map<String, Object>> e : data.biomes.entrySet()) {
            Set<String> ids = new LinkedHashSet<>();
            collectIds(e.getValue().get("features"), ids);
            out.computeIfAbsent(e.getKey(), k -> new LinkedHashSet<>()).addAll(ids);
        }
        for (Map<String, Object> m : data.biomeModifiers) {
            Object type = m.get("type");
            if (!(type instanceof String) || !((String) type).contains("add_features")) continue;
            Set<String> ids = new LinkedHashSet<>();
            collectIds(m.get("features"), ids);
            for (String b : WorldIndex.modifierBiomes(data, m))
                out.computeIfAbsent(b, k -> new LinkedHashSet<>()).addAll(ids);
        }
        return out;
    }

    /**
     * Walks nested lists and maps to every string; tag references starting with "#" and strings
     * Names.looksLikeId rejects are skipped.
     */
    private static void collectIds(Object node, Set<String> out) {
        if (node instanceof String) {
            String id = Names.normalize((String) node);
            if (!id.startsWith("#") && Names.looksLikeId(id)) out.add(id);
        } else if (node instanceof List) {
            for (Object o : (List<?>) node) collectIds(o, out);
        } else if (node instanceof Map) {
            for (Object o : ((Map<?, ?>) node).values()) collectIds(o, out);
        }
    }

    /**
     * Feature id to the blocks it places; shared by guessDim and featureBlocksOf, so each feature
     * is resolved once.
     */
    private final Map<String, Set<String>> featureCache = new HashMap<>();

    /**
     * Only the feature id decides the result; the cached block set is returned.
     */
    private Set<String> featureBlocksOf(String feature, Progression prog, Set<String> noise) {
        return featureCache.computeIfAbsent(feature, f -> world.featureRawBlocks(f));
    }

    /**
     * Recipe stations, filled on the first isBuild call.
     */
    private Set<String> stationSet;
    /**
     * Matched against the whole path, so any of these words anywhere in it counts.
     */
    static final Pattern PUT_UP = Pattern.compile(
        ".*(anvil|lantern|chest|barrel|table|bed|campfire|stand|furnace|torch|bench|crate|chair|stool|"
            + "shelf|sign|bell|cauldron|smoker|loom|grindstone|lectern|composter|tent|banner|candle|"
            + "fence_gate|door|ladder|scaffolding|sack|bag|basket).*");

    /** A feature placing at least two craftable stations or placed-furniture
     *  blocks that drop only themselves is a build, not natural ground. */
    private boolean isBuild(Set<String> blocks, Progression prog, Set<String> noise) {
        // Only blocks that are not terrain and have a recipe are counted, and they must be a
        // recipe station or have a furniture-like name.
        if (stationSet == null) { stationSet = new HashSet<>();
            for (Progression.Recipe rc : prog.recipes) if (rc.station != null) stationSet.add(rc.station); }
        int crafted = 0;
        for (String b : blocks) {
            if (noise.contains(b) || !prog.hasRecipe(b)) continue;
            if (!stationSet.contains(b) && !PUT_UP.matcher(Names.path(b)).matches()) continue;
            // A block with no drop table counts as dropping itself.
            Set<String> dr = data.blockDrops.getOrDefault(b, Set.of(b));
            if (!dr.stream().allMatch(x -> x.equals(b))) continue; // drops something else
            // Two qualifying blocks make a build: a feature placing a crafted chest and a crafted
            // lantern is one, a single crafted chest is not.
            if (++crafted >= 2) return true;
        }
        return false;
    }

    /** Intermediate items of multi-step recipes, by name prefix. */
    static boolean inProgressItem(String id) {
        String p = Names.path(id);
        return p.startsWith("incomplete_") || p.startsWith("unfinished_")
            || p.startsWith("partial_") || p.startsWith("unprocessed_");
    }

    /**
     * Group 2 is the base block's path.
     */
    static final Pattern WEATHERED = Pattern.compile("(exposed_|weathered_|oxidized_)(.+)");
    /** Entities that are vehicles, furniture or projectiles rather than creatures. */
    static final Pattern VEHICLE = Pattern.compile(
        ".*(boat|sloop|ship|raft|cart|glider|balloon|airship|cannon|seat|chair|"
            + "projectile|bolt|arrow|bullet|bomb|missile|torpedo|item_frame|painting).*");
    /** Item names that read as treasure rather than plain drops. */
    static final Pattern TREASURE = Pattern.compile(
        ".*(totem|skull|_head|music_disc|disc_|template|heart|_star|trophy|scrap|_ingot|_gem|crystal|pearl_of).*");

    /** Highest tier among a recipe's non-stick inputs, else among the smelting
     *  inputs of those inputs; -1 when none is known. */
    private static int headTier(Progression.Recipe rc, Map<String, Integer> tierOf, Progression prog) {
        // The highest tier among inputs that have a tier, skipping any id containing "stick":
        // inputs of tier 0 and tier 3 give 3.
        int head = -1;
        for (Set<String> slot : rc.inputs)
            for (String i : slot) if (!i.contains("stick") && tierOf.containsKey(i))
                head = Math.max(head, tierOf.get(i));
        // When no input has a tier, each input is rated by the easiest tier among ingredients of
        // smelting recipes that make it, and the highest of those ratings is taken.
        if (head >= 0) return head;
        // No input is a mined block: use the easiest tier each input is smelted from.
        for (Set<String> slot : rc.inputs)
            for (String i : slot) {
                if (i.contains("stick")) continue;
                int easiest = Integer.MAX_VALUE;
                for (Progression.Recipe recipe : prog.recipes)
                    if (recipe.outputs.contains(i) && recipe.info.type.contains("smelting"))
                        for (Set<String> inputSlot : recipe.inputs)
                            for (String cand : inputSlot)
                                if (tierOf.containsKey(cand)) easiest = Math.min(easiest, tierOf.get(cand));
                if (easiest != Integer.MAX_VALUE) head = Math.max(head, easiest);
            }
        return head;
    }
    private static final Pattern GEAR_NAME = Pattern.compile(
        ".*_(pickaxe|sword|axe|shovel|hoe|helmet|chestplate|leggings|boots|armor|shield|bow|crossbow)");

    /**
     * Lower is plainer: a recipe from a third namespace adds 100, blasting or smoking adds 20, a
     * station other than the furnace or crafting table adds 10, plus one per input. A
     * third-namespace blasting recipe on another station with 2 inputs scores 132; a vanilla
     * crafting-table recipe with 3 inputs scores 3.
     */
    static int plainness(String id, String type, String station, int inputs, String out) {
        int p = 0;
        if (!Names.namespace(id).equals("minecraft") && !Names.namespace(id).equals(Names.namespace(out))) p += 100;
        if (type.contains("blasting") || type.contains("smoking")) p += 20;
        if (station != null && !station.equals("minecraft:furnace") && !station.equals("minecraft:crafting_table")) p += 10;
        return p + inputs;
    }


    /** Block-tag additions and removals from KubeJS server scripts. */
    private static final Pattern KJS_TAG_EDIT = Pattern.compile(
        "event\\.(add|remove)\\(\\s*['\"]([^'\"]+)['\"]\\s*,\\s*\\[([^\\]]*)\\]");
    /**
     * An id in quotes inside the bracketed list of one add or remove call.
     */
    private static final Pattern KJS_ID = Pattern.compile(
        "['\"]([a-z0-9_.-]+:[a-z0-9_./-]+)['\"]");
    /**
     * Walks the scripts folder up to four levels deep and reads each .js file; files that cannot
     * be read are skipped, and a failed walk is only logged.
     */
    static void readKubeJsBlockTags(Path instanceDir, Map<String, Set<String>> add,
                                             Map<String, Set<String>> remove) {
        Path dir = instanceDir == null ? null : instanceDir.resolve("kubejs/server_scripts");
        if (dir == null || !Files.isDirectory(dir)) return;
        try (Stream<Path> files = Files.walk(dir, 4)) {
            for (Path f : files.filter(x -> x.toString().endsWith(".js")).toList()) {
                String js; try { js = Files.readString(f); } catch (IOException | RuntimeException e) { continue; }
                // Math.max keeps whichever spelling is found, and the later one when both appear;
                // text before that point is not searched.
                int at = Math.max(js.indexOf("tags('block'"), js.indexOf("tags(\"block\""));
                if (at < 0) continue; // no block tag edits
                Matcher m = KJS_TAG_EDIT.matcher(js.substring(at));
                while (m.find()) {
                    // Each matched call adds its quoted ids to the add or remove map, keyed by the
                    // normalized tag id.
                    Map<String, Set<String>> target = m.group(1).equals("add") ? add : remove;
                    Matcher im = KJS_ID.matcher(m.group(3));
                    while (im.find())
                        target.computeIfAbsent(Names.normalize(m.group(2)),
                            k -> new HashSet<>()).add(im.group(1));
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.debug("Could not read KubeJS scripts: " + e.getMessage());
        }
    }

    /** Highest pickaxe tier held. */
    static int bestTier(Set<String> have, Map<String, Integer> pickTier) {
        // Returns 0 when no rated pickaxe is held.
        int b = 0;
        for (Map.Entry<String, Integer> e : pickTier.entrySet()) if (e.getValue() > b && have.contains(e.getKey())) b = e.getValue();
        return b;
    }

    /** The held pickaxe of at least tier t: lowest tier first, then vanilla,
     *  then the one reached earliest. */
    static String toolFor(Set<String> have, Map<String, Integer> pickTier, int t, Map<String, Integer> stepOf) {
        // Entries are walked in sorted order so the result does not depend on map order. With
        // stone (tier 2) and iron (tier 3) pickaxes held and t = 2, the stone one is returned;
        // null when no held pickaxe reaches t.
        String best = null;
        for (Map.Entry<String, Integer> e : new TreeMap<>(pickTier).entrySet()) {
            String k = e.getKey();
            if (e.getValue() < t || !have.contains(k)) continue;
            if (best == null) { best = k; continue; }
            int c = Integer.compare(e.getValue(), pickTier.get(best));
            if (c == 0) c = Boolean.compare(!k.startsWith("minecraft:"), !best.startsWith("minecraft:"));
            if (c == 0) c = Integer.compare(stepOf.getOrDefault(k, Integer.MAX_VALUE), stepOf.getOrDefault(best, Integer.MAX_VALUE));
            if (c < 0) best = k;
        }
        return best;
    }
}
