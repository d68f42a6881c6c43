package dev.evtetro.analysis;

import dev.evtetro.scan.PackData;
import dev.evtetro.util.Json;
import dev.evtetro.util.Names;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds a searchable world model from dimensions, biomes, structures,
 * spawners, biome modifiers, loot tables, advancements and entity tags:
 * which dimension a biome belongs to, where entities spawn, what a structure's
 * chests hold, which items occur naturally in a biome, and which entities are
 * creatures or bosses.
 */
public final class WorldIndex {

    /** Spawner categories that mark an entity as hostile. */
    private static final Set<String> HOSTILE_CATEGORIES = Set.of("monster");

    /** Words too generic to prove a match between a structure and a loot
     *  table name (a "rare_chest" is not the chest of every ruin). */
    private static final Set<String> GENERIC_LOOT_WORDS = Set.of(
        "chest", "chests", "loot", "common", "rare", "uncommon", "epic", "legendary",
        "treasure", "basic", "normal", "default", "main", "room", "small", "large",
        "big", "barrel", "pot", "vault", "reward", "rewards", "secret", "storage",
        "supply", "supplies", "house", "village", "dungeon", "ruins", "ruin", "tower",
        "camp", "end", "nether", "overworld", "structure", "structures", "underground");

    private final PackData data;
    private final Set<String> knownItems;

    public final Map<String, String> biomeDimension = new HashMap<>();       // biome -> dimension id
    public final Map<String, Set<String>> structureBiomes = new HashMap<>(); // structure -> biomes
    /** Structure -> item ids named by its own chest loot-table family. */
    public final Map<String, Set<String>> structureLoot = new HashMap<>();
    public final Map<String, Set<String>> spawnCategories = new HashMap<>(); // entity -> spawner categories seen
    public final Map<String, Set<String>> spawnBiomes = new HashMap<>();     // entity -> biomes it spawns in
    public final Map<String, Set<String>> biomeNatural = new HashMap<>();    // biome -> natural blocks/items (ores, plants)
    public final Set<String> bosses = new HashSet<>();
    /** Entity types named in the kill conditions of the pack's advancements. */
    public final Set<String> killTargets = new HashSet<>();
    /** Kill targets from advancements shown with the "challenge" frame. */
    public final Set<String> challengeTargets = new HashSet<>();
    public final Map<String, String> spawnEggs = new HashMap<>();            // entity -> spawn egg item
    /** namespace -> entity ids from that namespace that have evidence of being real creatures. */
    public final Map<String, List<String>> creaturesByNs = new LinkedHashMap<>();

    public WorldIndex(PackData data, Set<String> knownItems) {
        this.data = data;
        this.knownItems = knownItems;
        // mergeVariantLoot runs first so merged drops are already in entityDrops when
        // indexCreatures reads them for living evidence and music-disc drops.
        mergeVariantLoot();
        indexDimensions();
        indexBiomeSpawns();
        indexModifiers();
        indexStructures();
        indexBiomeFeatures();
        // Must stay before indexCreatures, where killTargets count as living evidence and
        // challengeTargets as boss evidence.
        learnFromAdvancements();
        indexCreatures();   // last: challenge kills + sound evidence feed boss detection
    }

    /**
     * Drops recorded under an entity id that has no entity.* localization are
     * copied onto the nearest shorter id (trailing "_" tokens removed) that
     * does have one, so variant drop tables count for their family.
     */
    private void mergeVariantLoot() {
        // Matches are collected separately and merged afterwards, because adding keys to
        // data.entityDrops while iterating its entry set risks a ConcurrentModificationException.
        // The source entry is kept, so drops are copied, not moved. For example,
        // mymod:wolf_snow_big without a lang key tries mymod:wolf_snow, then mymod:wolf, and stops
        // at the first that has one.
        Map<String, Set<String>> copied = new LinkedHashMap<>();
        for (Map.Entry<String, Set<String>> e : data.entityDrops.entrySet()) {
            String k = e.getKey();
            if (data.lang.containsKey("entity." + Names.namespace(k) + "." + Names.path(k))) continue;
            List<String> t = new ArrayList<>(List.of(Names.path(k).split("_")));
            // A single-token path has no shorter form and is never merged.
            while (t.size() > 1) {
                t.remove(t.size() - 1);
                String id = Names.namespace(k) + ":" + String.join("_", t);
                if (data.lang.containsKey("entity." + Names.namespace(id) + "." + Names.path(id))) {
                    copied.computeIfAbsent(id, x -> new LinkedHashSet<>()).addAll(e.getValue());
                    break;
                }
            }
        }
        for (Map.Entry<String, Set<String>> e : copied.entrySet()) {
            data.entityDrops.computeIfAbsent(e.getKey(), x -> new LinkedHashSet<>()).addAll(e.getValue());
        }
    }

    private void indexDimensions() {
        for (Map.Entry<String, Map<String, Object>> e : data.dimensions.entrySet()) {
            Map<String, Object> gen = Json.asMap(e.getValue().get("generator"));
            Object source = gen == null ? null : gen.get("biome_source");
            // Collect every "biome" value anywhere in the biome_source.
            Set<String> biomes = new LinkedHashSet<>();
            // Only keys spelled biome (in any case) match here; the plural biomes key is handled
            // separately below.
            collectStringValues(source, "biome", biomes);
            // Explicit biomes list (string IDs or '#tag').
            Map<String, Object> sm = Json.asMap(source);
            if (sm != null && sm.get("biomes") != null) {
                biomes.addAll(data.resolveHolderSet("worldgen/biome", sm.get("biomes")));
            }
            // A biome placed by several dimensions keeps the first one iterated. Generator
            // placements always win over the tag fallback below, because it runs later and also
            // uses putIfAbsent.
            for (String b : biomes) biomeDimension.putIfAbsent(b, e.getKey());
        }
        // Standard dimension biome tags, for biomes not placed by any
        // generator biome_source above.
        String[][] tags = {
            {"is_nether", "minecraft:the_nether"},
            {"is_end", "minecraft:the_end"},
            {"is_overworld", "minecraft:overworld"}
        };
        // Tag order matters under putIfAbsent: a biome in both is_nether and is_overworld gets
        // the_nether.
        for (String[] t : tags) {
            for (String ns : new String[]{"minecraft", "c", "forge"}) {
                for (String b : data.registryTagMembers("worldgen/biome", ns + ":" + t[0])) {
                    biomeDimension.putIfAbsent(b, t[1]);
                }
            }
        }
    }

    private void indexBiomeSpawns() {
        for (Map.Entry<String, Map<String, Object>> e : data.biomes.entrySet()) {
            Map<String, Object> spawners = Json.asMap(e.getValue().get("spawners"));
            if (spawners == null) continue;
            for (Map.Entry<String, Object> cat : spawners.entrySet()) {
                List<Object> list = Json.asList(cat.getValue());
                if (list == null) continue;
                for (Object o : list) {
                    String type = Json.str(Json.asMap(o), "type");
                    if (type == null) continue;
                    String id = Names.normalize(type);
                    // Only the path of the category key is stored (minecraft:monster as monster),
                    // and that is what HOSTILE_CATEGORIES is matched against.
                    spawnCategories.computeIfAbsent(id, k -> new LinkedHashSet<>()).add(Names.path(cat.getKey()));
                    spawnBiomes.computeIfAbsent(id, k -> new LinkedHashSet<>()).add(e.getKey());
                }
            }
        }
    }

    /** The biomes a biome modifier applies to: its biome set plus any allowed
     *  biomes, minus any denied biomes. */
    static Set<String> modifierBiomes(PackData data, Map<String, Object> m) {
        Set<String> biomes = new LinkedHashSet<>(data.resolveHolderSet("worldgen/biome", m.get("biomes")));
        if (m.get("allowed_biomes") != null) {
            biomes.addAll(data.resolveHolderSet("worldgen/biome", m.get("allowed_biomes")));
        }
        if (m.get("denied_biomes") != null) {
            // Denied biomes are removed last, so a biome that is both allowed and denied is
            // excluded.
            biomes.removeAll(data.resolveHolderSet("worldgen/biome", m.get("denied_biomes")));
        }
        return biomes;
    }

    private void indexModifiers() {
        for (Map<String, Object> m : data.biomeModifiers) {
            String type = Json.str(m, "type");
            if (type == null) continue;
            Set<String> biomes = modifierBiomes(data, m);
            if (type.endsWith("add_spawns") || type.contains("add_spawns")) {
                Object spawners = m.get("spawners");
                List<Object> list = Json.asList(spawners);
                // spawners may be a single object rather than a list; it is wrapped so that one
                // entry is still read.
                if (list == null) list = spawners == null ? List.of() : List.of(spawners);
                for (Object o : list) {
                    String t = Json.str(Json.asMap(o), "type");
                    if (t == null) continue;
                    String id = Names.normalize(t);
                    // modifier is not a hostile category, so spawns added only by a modifier never
                    // make an entity hostile by category in isHostile.
                    spawnCategories.computeIfAbsent(id, k -> new LinkedHashSet<>()).add("modifier");
                    spawnBiomes.computeIfAbsent(id, k -> new LinkedHashSet<>()).addAll(biomes);
                }
            } else if (type.endsWith("add_features") || type.contains("add_features")) {
                Set<String> blocks = featureBlocks(m.get("features"));
                for (String b : biomes) {
                    biomeNatural.computeIfAbsent(b, k -> new LinkedHashSet<>()).addAll(blocks);
                }
            }
        }
    }

    /** Structure -> biome tag named by its biomes field, when that tag resolves to no biomes. */
    public final Map<String, String> structureBiomeTag = new HashMap<>();

    private void indexStructures() {
        for (Map.Entry<String, Map<String, Object>> e : data.structures.entrySet()) {
            Object field = e.getValue().get("biomes");
            Set<String> biomes = data.resolveHolderSet("worldgen/biome", field);
            structureBiomes.put(e.getKey(), biomes);
            // Only a bare '#tag' string that resolves to nothing is recorded, stored without its
            // '#'. structureBiomes still gets the empty set.
            if (biomes.isEmpty() && field instanceof String s && s.startsWith("#"))
                structureBiomeTag.put(e.getKey(), s.substring(1));
        }
        // Bind each structure to loot tables named by the same family, so a
        // structure-only item can be placed inside (not just near) its ruin.
        for (String s : data.structures.keySet()) {
            Set<String> sTokens = significant(Names.path(s));
            // A structure path made only of generic words, digit runs or tokens of 2 characters or
            // fewer has nothing to match on, so it gets no loot.
            if (sTokens.isEmpty()) continue;
            Set<String> items = new LinkedHashSet<>();
            for (Map.Entry<String, Set<String>> loot : data.chestLoot.entrySet()) {
                // Only loot tables in the structure's own namespace.
                if (!Names.namespace(loot.getKey()).equals(Names.namespace(s))) continue;
                // chests/ is removed wherever it appears before tokenizing.
                Set<String> lTokens = significant(Names.path(loot.getKey()).replace("chests/", ""));
                // Exact significant-token containment either way, plus a
                // distinctive-first-token agreement (at least 6 characters).
                String sHead = sTokens.iterator().next();
                boolean sameHead = !lTokens.isEmpty()
                    && lTokens.iterator().next().equals(sHead) && sHead.length() >= 6;
                // Example: a structure with significant tokens {frozen, citadel} binds a table
                // with {frozen, citadel, keep}. The reverse direction needs two loot tokens, so a
                // one-word table cannot attach to every structure containing that word. The head
                // rule needs at least 6 characters, so short shared first words do not bind.
                if (!lTokens.isEmpty() && (lTokens.containsAll(sTokens)
                        || (lTokens.size() >= 2 && sTokens.containsAll(lTokens))
                        || sameHead)) {
                    items.addAll(loot.getValue());
                }
            }
            if (!items.isEmpty()) structureLoot.put(s, items);
        }
    }

    private static Set<String> significant(String path) {
        Set<String> out = new LinkedHashSet<>();
        for (String t : Names.tokens(path)) {
            if (!GENERIC_LOOT_WORDS.contains(t) && !t.matches("\\d+") && t.length() > 2) out.add(t);
        }
        return out;
    }

    private void indexBiomeFeatures() {
        for (Map.Entry<String, Map<String, Object>> e : data.biomes.entrySet()) {
            Set<String> blocks = featureBlocks(e.getValue().get("features"));
            if (!blocks.isEmpty()) biomeNatural.computeIfAbsent(e.getKey(), k -> new LinkedHashSet<>()).addAll(blocks);
        }
    }

    /** Known items referenced directly, or reached by breaking a referenced block. */
    Set<String> featureBlocks(Object features) {
        Set<String> out = new LinkedHashSet<>();
        for (String b : featureRawBlocks(features)) {
            // The block itself counts only if it is a known item, and each of its block drops is
            // kept only if it is known too.
            if (knownItems.contains(b)) out.add(b);
            for (String d : data.blockDrops.getOrDefault(b, Set.of())) {
                if (knownItems.contains(d)) out.add(d);   // mining it yields the item
            }
        }
        return out;
    }

    /** Every block referenced by the given features (worldgen), recursing
     *  through nested placements and configured features, kept only if it is
     *  a known item or has block drops. */
    Set<String> featureRawBlocks(Object features) {
        Set<String> blocks = new LinkedHashSet<>();
        Set<String> ids = new LinkedHashSet<>();
        collectIds(features, ids);
        Set<String> seen = new HashSet<>();
        List<String> todo = new ArrayList<>(ids);
        // seen caps the walk at 2000 distinct ids, and seen.add skips ids already visited, so
        // cyclic or very large feature graphs still end. Tag references (#...) are never expanded.
        while (!todo.isEmpty() && seen.size() < 2000) {
            // Taking from the end makes this a depth-first walk. One id can be both a placed and a
            // configured feature, so both lookups below run for it.
            String id = todo.remove(todo.size() - 1);
            if (id.startsWith("#") || !seen.add(id)) continue;
            Object placed = data.placedFeatures.get(id);
            if (placed != null) {
                // A placed feature is either an inline object or a bare
                // reference to its configured feature — follow either shape.
                if (placed instanceof String s) todo.add(Names.normalize(s));
                else {
                    Set<String> nested = new LinkedHashSet<>();
                    collectIds(placed, nested);
                    // Every id in an inline placed feature is queued, whether or not it is a
                    // feature. Non-features find nothing in either lookup but still count toward
                    // the 2000 cap.
                    todo.addAll(nested);
                    // A filter or decorator can plant its own block ("name":
                    // "minecraft:grass") without any feature reference.
                    collectStringValues(placed, "name", blocks);
                }
            }
            Set<String> b = data.configuredFeatureBlocks.get(id);
            if (b != null) {
                blocks.addAll(b);
                // Follow nested references only when they are themselves
                // a placed or configured feature.
                Set<String> nested = new LinkedHashSet<>();
                collectIds(data.configuredFeatures.get(id), nested);
                for (String n : nested) {
                    if (data.placedFeatures.containsKey(n) || data.configuredFeatures.containsKey(n)) todo.add(n);
                }
            }
        }
        Set<String> out = new LinkedHashSet<>();
        for (String b : blocks) {
            // Any block that is a real item or breaks into one.
            if (knownItems.contains(b) || data.blockDrops.containsKey(b)) out.add(b);
        }
        return out;
    }

    /** String leaves that look like namespace:path ids, recursively. */
    private void collectIds(Object node, Set<String> out) {
        if (node instanceof String s) {
            s = Names.normalize(s);
            if (Names.looksLikeId(s)) out.add(s);
        } else if (node instanceof Map) {
            // Only map values are searched; map keys are never taken as ids.
            for (Object v : ((Map<?, ?>) node).values()) collectIds(v, out);
        } else if (node instanceof List) {
            for (Object v : (List<?>) node) collectIds(v, out);
        }
    }

    /** String values of a specific key, recursively. */
    private static void collectStringValues(Object node, String key, Set<String> out) {
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                // Key matching ignores case. A matching key whose value is not a string is
                // searched further, like any other key.
                if (String.valueOf(e.getKey()).equalsIgnoreCase(key) && e.getValue() instanceof String s) {
                    s = Names.normalize(s);
                    if (Names.looksLikeId(s)) out.add(s);
                } else collectStringValues(e.getValue(), key, out);
            }
        } else if (node instanceof List) {
            for (Object o : (List<?>) node) collectStringValues(o, key, out);
        }
    }

    private void indexCreatures() {
        // Tag members only; heuristic bosses are added per candidate below.
        for (String t : new String[]{"c:bosses", "forge:bosses", "neoforge:bosses", "c:boss", "minecraft:bosses"}) {
            bosses.addAll(data.registryTagMembers("entity_type", t));
        }
        // Spawn eggs: item <x>_spawn_egg (or legacy spawn_egg_<x>) -> entity id <x>.
        for (String item : knownItems) {
            String p = Names.path(item);
            // When two items map to the same entity id, the first in knownItems iteration order
            // keeps it. Example: mymod:frost_giant_spawn_egg gives mymod:frost_giant.
            if (p.endsWith("_spawn_egg")) spawnEggs.putIfAbsent(Names.namespace(item) + ":" + p.substring(0, p.length() - "_spawn_egg".length()), item);
            else if (p.startsWith("spawn_egg_")) spawnEggs.putIfAbsent(Names.namespace(item) + ":" + p.substring("spawn_egg_".length()), item);
        }
        // Candidate entities: every id with an entity.<namespace>.<path> lang key.
        Set<String> candidates = new LinkedHashSet<>();
        for (String k : data.lang.keySet()) {
            if (!k.startsWith("entity.")) continue;
            String[] parts = k.split("\\.");
            // Keys must have exactly three dot-separated parts, so entity.mymod.frost_giant counts
            // while entity.mymod.frost_giant.hurt does not.
            if (parts.length == 3) candidates.add(parts[1] + ":" + parts[2]);
        }

        // An egg whose entity id has no lang is given to the first candidate
        // that extends that id at a token boundary, is not a part name and
        // has no egg of its own.
        for (Map.Entry<String, String> egg : new ArrayList<>(spawnEggs.entrySet())) {
            String e = egg.getKey();
            if (candidates.contains(e)) continue;
            for (String c : candidates) {
                if (c.startsWith(e + "_") && !PART_WORD.matcher(Names.path(c)).matches()
                        && !spawnEggs.containsKey(c)) {
                    spawnEggs.put(c, egg.getValue());
                    break;
                }
            }
        }

        for (String e : candidates) {
            // An entity with only a lang name and none of this evidence is never listed.
            boolean living = data.entityDrops.containsKey(e) || spawnEggs.containsKey(e)
                    || spawnBiomes.containsKey(e) || bosses.contains(e) || killTargets.contains(e);
            // Only non-vanilla ids from a known namespace owner with a finished lang name.
            if (!living || !data.namespaceOwner.containsKey(Names.namespace(e))
                    || Names.namespace(e).equals("minecraft")
                    || Taxonomy.unfinished(data.lang.get("entity." + Names.namespace(e) + "." + Names.path(e)))) continue;
            // Boss evidence beyond the tags: "boss" in the id, a challenge-frame
            // kill advancement, a boss-flavored sound word, or a music disc drop.
            if (Names.path(e).contains("boss") || challengeTargets.contains(e)
                    || soundWords(e).stream().anyMatch(BOSS_SOUNDS::contains)
                    || dropsMusicDisc(e)) bosses.add(e);
            creaturesByNs.computeIfAbsent(Names.namespace(e), k -> new ArrayList<>()).add(e);
        }

        // Drop multipart pieces of another creature, then sort each namespace.
        for (List<String> l : creaturesByNs.values()) {
            l.removeIf(e -> partOf(e, l));
            // Lists are sorted after filtering, and addBoss keeps that order when inserting.
            l.sort(String::compareTo);
        }
    }

    /**
     * Group 1 is the parent prefix, and a trailing s is allowed, so wyrm_tail and wyrm_tails both
     * give wyrm.
     */
    private static final Pattern PART_WORD = Pattern.compile(
        "(.+)_(part|parts|segment|body|tail|piece|bone|link)s?$");

    /** Whether an entity without egg, spawns or boss status is a part of another
     *  entity in the same list: its lang name extends the other's name by a word,
     *  or its id is a part word on the other's id. */
    private boolean partOf(String e, List<String> same) {
        // Any evidence of its own rules an entity out as a part.
        if (spawnEggs.containsKey(e) || spawnBiomes.containsKey(e) || bosses.contains(e)) return false;
        String name = data.lang.get("entity." + Names.namespace(e) + "." + Names.path(e));
        Matcher m = PART_WORD.matcher(Names.path(e));
        for (String o : same) {
            // Possible parents: entities with evidence, or that are not part names themselves.
            if (o.equals(e) || (!spawnEggs.containsKey(o) && !spawnBiomes.containsKey(o)
                    && !bosses.contains(o) && PART_WORD.matcher(Names.path(o)).matches())) continue;
            String other = data.lang.get("entity." + Names.namespace(o) + "." + Names.path(o));
            // "Frost Giant Arm" is a part of "Frost Giant".
            if (name != null && other != null && name.startsWith(other + " ")) return true;
            // "<parent>_tail" and the like are parts of <parent> or <parent>_<...>.
            if (m.matches() && (Names.path(o).equals(m.group(1))
                    || Names.path(o).startsWith(m.group(1) + "_"))) return true;
        }
        return false;
    }

    /** Admit a boss found elsewhere, unless its lang name is unfinished. */
    public void addBoss(String e) {
        if (Taxonomy.unfinished(data.lang.get("entity." + Names.namespace(e) + "." + Names.path(e)))) return;
        bosses.add(e);
        // A boss added here joins creaturesByNs even without living evidence or a namespace owner.
        // The list stays sorted and free of duplicates.
        List<String> l = creaturesByNs.computeIfAbsent(Names.namespace(e), k -> new ArrayList<>());
        if (!l.contains(e)) { l.add(e); l.sort(String::compareTo); }
    }

    private static final Set<String> AGGRESSIVE_SOUNDS = Set.of("attack", "bite",
            "roar", "growl", "hiss", "screech", "shoot", "cast", "charge",
            "slam", "spit", "strike", "swipe", "stab", "scream", "angry",
            "rage", "slash", "smash", "shriek", "snarl", "lunge", "sting");

    /** Boss-flavored sound-file words; any one of them marks a boss. */
    private static final Set<String> BOSS_SOUNDS = Set.of("rage", "enrage", "phase", "boss");

    private Map<String, List<String>> soundsByNs;
    private Set<String> hostileTagged;

    /**
     * Words appearing after the entity-name run in sound events of the
     * entity's namespace (entity.<x>.<word>), with trailing digits removed.
     */
    Set<String> soundWords(String entity) {
        // Built once, on first use, from data.soundEvents; later changes to soundEvents are not
        // seen.
        if (soundsByNs == null) {
            soundsByNs = new HashMap<>();
            for (String s : data.soundEvents) {
                soundsByNs.computeIfAbsent(Names.namespace(s), k -> new ArrayList<>()).add(Names.path(s));
            }
        }
        Set<String> out = new LinkedHashSet<>();
        List<String> mine = Names.tokens(Names.path(entity));
        for (String s : soundsByNs.getOrDefault(Names.namespace(entity), List.of())) {
            List<String> t = Names.tokens(s.replace('.', '_'));
            // Only the first occurrence of the run is tested. If it fails the entity/mob check,
            // later occurrences in the same path are not tried.
            int at = indexOfRun(t, mine);
            // The entity-name run must start the sound path or directly follow
            // an "entity" or "mob" token.
            if (at < 0 || (at > 0 && !t.get(at - 1).equals("entity") && !t.get(at - 1).equals("mob"))) continue;
            for (int i = at + mine.size(); i < t.size(); i++) {
                out.add(t.get(i).replaceAll("\\d+$", ""));   // variants: attack_1, attack_2
            }
        }
        return out;
    }

    /**
     * Returns the first start index of needle inside hay, or -1. An empty needle matches at 0.
     */
    private static int indexOfRun(List<String> hay, List<String> needle) {
        outer:
        for (int i = 0; i + needle.size() <= hay.size(); i++) {
            for (int j = 0; j < needle.size(); j++) {
                if (!hay.get(i + j).equals(needle.get(j))) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** A music_disc among an entity's own drops. */
    private boolean dropsMusicDisc(String entity) {
        for (String d : data.entityDrops.getOrDefault(entity, Set.of())) {
            if (Names.path(d).contains("music_disc")) return true;
        }
        return false;
    }

    /** Hostile with evidence: a hostile spawner category, a hostile entity
     *  tag, an advancement kill target, an aggressive sound word, or a
     *  death-message key for the entity. */
    public boolean isHostile(String entity) {
        Set<String> cats = spawnCategories.getOrDefault(entity, Set.of());
        for (String c : cats) if (HOSTILE_CATEGORIES.contains(c)) return true;
        // Built lazily once. It includes the boss tags, so tag-listed bosses count as hostile, but
        // bosses found only by the heuristics in indexCreatures are not checked here.
        if (hostileTagged == null) {
            hostileTagged = new HashSet<>();
            for (String t : new String[]{
                    "minecraft:undead", "minecraft:raiders", "minecraft:skeletons", "minecraft:zombies",
                    "minecraft:illager", "minecraft:arthropod", "minecraft:sensitive_to_smite",
                    "c:bosses", "forge:bosses", "c:hostile", "forge:hostile"}) {
                hostileTagged.addAll(data.registryTagMembers("entity_type", t));
            }
        }
        if (hostileTagged.contains(entity) || killTargets.contains(entity)) return true;
        for (String w : soundWords(entity)) if (AGGRESSIVE_SOUNDS.contains(w)) return true;
        // Death-attack message keys by path, namespace.path or namespace_path.
        String path = Names.path(entity);
        // For mymod:frost_giant the keys tried are death.attack.frost_giant,
        // death.attack.mymod.frost_giant and death.attack.mymod_frost_giant.
        return data.lang.containsKey("death.attack." + path)
                || data.lang.containsKey("death.attack." + Names.namespace(entity) + "." + path)
                || data.lang.containsKey("death.attack." + Names.namespace(entity) + "_" + path);
    }

    /** Entity types named ("type") in the conditions of kill-related
     *  advancement criteria; those of challenge-frame advancements are also
     *  recorded as challenge targets. */
    void learnFromAdvancements() {
        for (Map<String, Object> adv : data.advancements.values()) {
            Map<String, Object> criteria = Json.asMap(adv.get("criteria"));
            if (criteria == null) continue;
            Map<String, Object> display = Json.asMap(adv.get("display"));
            boolean challenge = display != null && "challenge".equals(Json.str(display, "frame"));
            for (Object c : criteria.values()) {
                Map<String, Object> cm = Json.asMap(c);
                String trigger = Json.str(cm, "trigger");
                // endsWith accepts any namespace prefix on the trigger id.
                if (trigger == null || !(trigger.endsWith("player_killed_entity")
                        || trigger.endsWith("entity_killed_player")
                        || trigger.endsWith("killed_by_arrow")
                        || trigger.endsWith("kill_mob_near_sculk_catalyst"))) continue;
                Set<String> ids = new LinkedHashSet<>();
                // Every id-like type value at any depth under conditions is taken, not only the
                // killed entity's own.
                collectStringValues(cm.get("conditions"), "type", ids);
                for (String id : ids) {
                    killTargets.add(id);
                    if (challenge) challengeTargets.add(id);
                }
            }
        }
    }

    // --- Lookups by namespace ---

    public List<String> biomesOf(String ns) {
        // Each of these lookups returns a fresh list in the key order of the source map.
        List<String> out = new ArrayList<>();
        for (String b : data.biomes.keySet()) if (Names.namespace(b).equals(ns)) out.add(b);
        return out;
    }

    public List<String> structuresOf(String ns) {
        List<String> out = new ArrayList<>();
        for (String s : data.structures.keySet()) if (Names.namespace(s).equals(ns)) out.add(s);
        return out;
    }

    public List<String> dimensionsOf(String ns) {
        List<String> out = new ArrayList<>();
        for (String d : data.dimensions.keySet()) if (Names.namespace(d).equals(ns)) out.add(d);
        return out;
    }
}
