package dev.evtetro.scan;

import dev.evtetro.util.McVersion;
import dev.evtetro.util.Names;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Everything extracted from the scanned pack. */
public final class PackData {

    public final Map<String, ModInfo> mods = new LinkedHashMap<>();
    /**
     * Maps a namespace to a key of mods. Whether a namespace is a key here decides if it counts as
     * loaded in knownItems, isRealItem and langKeys.
     */
    public final Map<String, String> namespaceOwner = new HashMap<>();
    public final Set<String> loadedModIds = new HashSet<>();

    /** lang key -> translated text. */
    public final Map<String, String> lang = new HashMap<>();

    public final Set<String> itemDefinitions = new HashSet<>(); // assets/*/items/*.json → true items
    /** Registered item ids; empty when no registry data is available. */
    public final Set<String> registeredItems = new HashSet<>();
    public final Set<String> itemModels = new HashSet<>();    // assets/<ns>/models/item/*.json
    public final Set<String> missingItems = new HashSet<>();  // referenced but not defined anywhere
    public final Map<String, RecipeInfo> recipes = new LinkedHashMap<>();   // recipe id → recipe
    public final Set<String> removedRecipes = new HashSet<>(); // disabled by recipe conditions

    /** tag id (e.g. "c:ores/tin") → raw value entries (no preprocessing). */
    public final Map<String, List<String>> tagEntries = new HashMap<>();
    /** tag → entries removed from it; filtered out while resolving. */
    public final Map<String, Set<String>> tagRemovals = new HashMap<>();

    // ---- mining / placement ----
    public final Set<String> featureBlocks = new HashSet<>();
    /** block id → items it drops. */
    public final Map<String, Set<String>> blockDrops = new HashMap<>();

    // ---- mobs / loot / world ----
    /** items some mob drops. */
    public final Set<String> mobDrops = new HashSet<>();

    /** advancement id → parsed advancement data. */
    public final Map<String, Map<String, Object>> advancements = new LinkedHashMap<>();
    public final Map<String, Map<String, Object>> biomes = new LinkedHashMap<>();      // id → parsed biome data
    public final Map<String, Map<String, Object>> structures = new LinkedHashMap<>();  // id → parsed structure data
    /** dimension id → parsed dimension data. */
    public final Map<String, Map<String, Object>> dimensions = new LinkedHashMap<>();
    /** placed-feature id → parsed data. */
    public final Map<String, Object> placedFeatures = new HashMap<>();
    /** configured-feature id → parsed data. */
    public final Map<String, Object> configuredFeatures = new HashMap<>();
    /** configured feature id → blocks its config names. */
    public final Map<String, Set<String>> configuredFeatureBlocks = new HashMap<>();
    /** entity id → items it drops. */
    public final Map<String, Set<String>> entityDrops = new LinkedHashMap<>();
    public final Map<String, Set<String>> chestLoot = new LinkedHashMap<>();

    /** registry → tag id → raw entries; resolved by {@code registryTagMembers}. */
    public final Map<String, Map<String, List<String>>> registryTags = new HashMap<>();
    /** Parsed biome modifiers. */
    public final List<Map<String, Object>> biomeModifiers = new ArrayList<>();
    public final Set<String> soundEvents = new HashSet<>();
    public final Map<String, Map<String, Object>> enchantments = new LinkedHashMap<>();

    /** Guide-book pages found in the pack. */
    public final List<GuidePage> guidePages = new ArrayList<>();
    public final Map<String, Map<String, Object>> guideBooks = new LinkedHashMap<>();
    public final List<Brew> brewing = new ArrayList<>();
    /** potion id → name and effects. */
    public final Map<String, PotionInfo> potions = new LinkedHashMap<>();

    /** Status of the registry snapshot, or null. */
    public String snapshotStatus;
    public final Set<String> recipesFromGame = new LinkedHashSet<>();
    public final Map<String, Set<String>> noiseBlocks = new HashMap<>();
    public final Set<String> fishing = new HashSet<>();
    public final Map<String, Set<String>> fishingTables = new HashMap<>();
    public final Set<String> recipesChangedByGame = new LinkedHashSet<>();
    /** Asset locations by key. */
    public final Map<String, Asset> assets = new HashMap<>();
    /** modId -> logo path. */
    public final Map<String, String> modLogos = new HashMap<>();

    /**
     * Exactly one source is set by each factory: archive plus entry, a folder file, or raw bytes.
     * The other fields stay null.
     */
    public static final class Asset {
        public final Path archive; public final String entry; public final Path file;
        public final byte[] bytes;
        private Asset(Path archive, String entry, Path file, byte[] bytes) { this.archive=archive; this.entry=entry; this.file=file; this.bytes=bytes; }
        public static Asset inArchive(Path archive, String entry) { return new Asset(archive, entry, null, null); }
        public static Asset inFolder(Path file) { return new Asset(null, null, file, null); }
        public static Asset ofBytes(byte[] bytes) { return new Asset(null, null, null, bytes); }
    }

    /** A brewing step: base potion + ingredient -> result. */
    public static final class Brew {
        public final String from; public final java.util.Set<String> ingredient; public final String to;
        public Brew(String from, java.util.Set<String> ingredient, String to) { this.from=from; this.ingredient=ingredient; this.to=to; }
        @Override public String toString() { return from + " + " + ingredient + " -> " + to; }
    }

    public static final class PotionInfo {
        public final String name; public final List<String> effects;
        public PotionInfo(String name, List<String> effects) { this.name=name; this.effects=effects; }
    }

    // ---- analysis state ----
    public boolean sawSingularFolders;   // data_pack_format hints
    public boolean sawPluralFolders;
    public boolean sawComponentResults;  // weak signal
    public boolean vanillaLoaded;

    /** How many jars were scanned. */
    public int jarsScanned;
    public int recipeFiles;

    // ---- derived caches ----
    private Map<String, Set<String>> resolvedTags;
    private Set<String> knownItems;
    private Map<String, List<String>> itemsByPath;
    private Map<String, List<String>> langIndex;      // namespace -> lang keys mentioning it
    private Map<String, Integer> langOrder;

    /**
     * Null when no mod owns the namespace or the owning id is absent from mods.
     */
    public ModInfo ownerOf(String itemId) {
        String ns = Names.namespace(itemId);
        String mod = namespaceOwner.get(ns);
        return mod == null ? null : mods.get(mod);
    }

    public String displayName(String itemId) {
        String ns = Names.namespace(itemId);
        String path = Names.path(itemId);
        // Slashes become dots, so "ns:tools/axe" looks up "item.ns.tools.axe", then
        // "block.ns.tools.axe".
        String key = ns + "." + path.replace('/', '.');
        String n = lang.get("item." + key);
        if (n == null) n = lang.get("block." + key);
        // Text that is missing, blank or contains "%" is not used; the id is prettified instead.
        if (n == null || n.isBlank() || n.contains("%")) n = Names.prettify(itemId);
        return stripFormatting(n);
    }

    private static String stripFormatting(String s) {
        // Removes each "§" together with the one character after it.
        return s.replaceAll("§.", "").trim();
    }

    /**
     * Built once and cached until invalidateCaches. Callers get the cached set itself.
     */
    public Set<String> knownItems() {
        if (knownItems != null) return knownItems;
        Set<String> s = new HashSet<>(itemDefinitions);

        // Lang-only ids count, unless their namespace has item models and the id
        // is not among them.
        Set<String> modelNamespaces = new HashSet<>();
        for (String m : itemModels) modelNamespaces.add(Names.namespace(m));
        for (String key : lang.keySet()) {
            boolean item = key.startsWith("item.");
            boolean block = key.startsWith("block.");
            if (!item && !block) continue;
            String[] parts = key.split("\\.");
            // Only three-segment keys become ids, so "item.ns.tools.axe" adds nothing and lang
            // never yields ids whose path has a slash.
            if (parts.length != 3) continue;
            String id = parts[1] + ":" + parts[2];
            // A namespace with no item models at all is trusted from lang alone; otherwise the id
            // needs its own model.
            if (itemModels.contains(id) || !modelNamespaces.contains(parts[1])) {
                s.add(id);
            }
        }
        // Recipe outputs count as items.
        for (RecipeInfo r : recipes.values()) s.addAll(r.outputs);
        // Tag entries that look like explicit item IDs.
        for (List<String> entries : tagEntries.values())
            for (String e : entries)
                if (!e.startsWith("#") && !e.endsWith("?")) s.add(e);

        // Every filter runs after all sources are added, so a missing or unregistered id is
        // dropped whatever source added it.
        s.removeAll(missingItems);
        // Registry data, when present, is authoritative.
        if (!registeredItems.isEmpty()) s.retainAll(registeredItems);
        // Drop ids whose namespace no loaded mod provides; minecraft ids are kept
        // when vanilla itself was not scanned.
        s.removeIf(i -> {
            // Minecraft ids survive unowned only while vanilla was not scanned. Once vanillaLoaded
            // is set, "minecraft" must be in namespaceOwner like any other namespace.
            String ns = Names.namespace(i);
            return !namespaceOwner.containsKey(ns)
                    && (!ns.equals("minecraft") || vanillaLoaded);
        });
        return knownItems = s;
    }

    /** Flatten a tag to concrete item ids. Returns cached result. */
    public Set<String> tagMembers(String tag) {
        // Results are cached per exact tag string and returned as the live set. The seen set stops
        // cyclic tag references from looping.
        if (resolvedTags == null) resolvedTags = new HashMap<>();
        Set<String> cached = resolvedTags.get(tag);
        if (cached != null) return cached;

        Set<String> out = new LinkedHashSet<>();
        Deque<String> todo = new ArrayDeque<>();
        Set<String> seen = new HashSet<>();
        todo.add(tag);
        while (!todo.isEmpty()) {
            String t = todo.poll();
            if (!seen.add(t)) continue;
            // Removals apply only to the tag that lists the entry. Removing a nested tag needs the
            // "#"-prefixed form.
            Set<String> removed = tagRemovals.getOrDefault(t, Set.of());
            List<String> entries = tagEntries.get(t);
            // An empty list counts the same as no list: members are inferred rather than left
            // empty.
            if (entries == null || entries.isEmpty()) {
                // No entries in the pack's data: infer the members instead.
                out.addAll(TagInference.infer(t, this));
                continue;
            }
            for (String e : entries) {
                // A trailing "?" marks an optional entry. It is stripped before the removal check
                // and before use.
                String clean = e.endsWith("?") ? e.substring(0, e.length() - 1) : e;
                if (removed.contains(clean)) continue;          // explicitly removed
                if (clean.startsWith("#")) todo.add(clean.substring(1));
                else out.add(clean);
            }
        }
        resolvedTags.put(tag, out);
        return out;
    }

    /** Flatten a registry tag (e.g. entity_type "#forge:bosses"): same `#`-indirection
     *  walk as items, over the registry's own tag map. Missing tags resolve to an
     *  empty set. */
    public Set<String> registryTagMembers(String registry, String tag) {
        // Unlike tagMembers, there is no cache, no removal list, no inference and no "?"
        // stripping. Only the starting tag is normalized.
        Map<String, List<String>> reg = registryTags.getOrDefault(registry, Map.of());
        Set<String> out = new LinkedHashSet<>();
        Deque<String> todo = new ArrayDeque<>();
        Set<String> seen = new HashSet<>();
        todo.add(dev.evtetro.util.Names.normalize(tag.startsWith("#") ? tag.substring(1) : tag));
        while (!todo.isEmpty()) {
            String t = todo.poll();
            if (!seen.add(t)) continue;
            for (String e : reg.getOrDefault(t, List.of())) {
                if (e.startsWith("#")) todo.add(e.substring(1));
                else out.add(e);
            }
        }
        return out;
    }

    /** Resolve a holder set to concrete ids: an id, an #tag (expanded), a list, or
     *  an object with biomes/values/biome/tag fields. */
    public Set<String> resolveHolderSet(String registry, Object field) {
        Set<String> out = new LinkedHashSet<>();
        // A plain string is normalized and kept only if it looks like an id. Values other than
        // strings, lists and maps, including null, give an empty set.
        if (field instanceof String s) {
            if (s.startsWith("#")) out.addAll(registryTagMembers(registry, s));
            else if (dev.evtetro.util.Names.looksLikeId(dev.evtetro.util.Names.normalize(s)))
                out.add(dev.evtetro.util.Names.normalize(s));
        } else if (field instanceof List<?> l) {
            for (Object o : l) out.addAll(resolveHolderSet(registry, o));
        } else if (field instanceof Map<?, ?> m) {
            Object type = m.get("type");
            // Any type ending in "any" returns empty even if id fields are also present.
            if (type != null && String.valueOf(type).endsWith("any")) return out; // matches anything: no concrete ids
            // Every present key contributes and results are unioned. A bare "tag" value gets "#"
            // prepended so it expands as a tag.
            for (String k : new String[]{"biomes", "values", "biome", "tag"})
                if (m.containsKey(k)) out.addAll(resolveHolderSet(registry,
                        k.equals("tag") ? "#" + m.get(k) : m.get(k)));
        }
        return out;
    }

    /** Localized display under an arbitrary key prefix (entity.minecraft.zombie,
     *  effect.minecraft.speed) — fallback prettifies. */
    public String nameOf(String langPrefix, String id) {
        // Same key shape as displayName. For example, ("entity", "minecraft:zombie") looks up
        // "entity.minecraft.zombie".
        String n = lang.get(langPrefix + "." + Names.namespace(id) + "." + Names.path(id).replace('/', '.'));
        if (n == null || n.isBlank() || n.contains("%")) return Names.prettify(id);
        return stripFormatting(n);
    }

    /** Lookup helper: known item ids grouped by their path. */
    public Map<String, List<String>> itemsByPath() {
        // Groups ids sharing a path: "a:tin_ingot" and "b:tin_ingot" both land under "tin_ingot".
        // Cleared together with knownItems.
        if (itemsByPath == null) {
            Map<String, List<String>> m = new HashMap<>();
            for (String i : knownItems())
                m.computeIfAbsent(Names.path(i), k -> new ArrayList<>()).add(i);
            itemsByPath = m;
        }
        return itemsByPath;
    }

    /** Best-effort version guess from data-layer clues (all weak except singular). */
    public McVersion guessVersionFromData() {
        // Checked in this order because singular folders are the only strong clue. Null means no
        // clue was seen.
        if (sawSingularFolders) return McVersion.V1_21;
        if (sawComponentResults) return McVersion.V1_20_5;
        if (sawPluralFolders)    return McVersion.V1_20_1;
        return null;
    }

    public List<ModInfo> contentMods() {
        List<ModInfo> l = new ArrayList<>();
        // Mods that provide no namespace are left out.
        for (ModInfo m : mods.values()) if (!m.namespaces.isEmpty()) l.add(m);
        return l;
    }

    // ---- the one shared existence rule -------------------------------------

    /**
     * Whether an id names a real item: it must not be logged missing, and it must be
     * registered when registry data exists; otherwise its namespace must be minecraft
     * or one a loaded mod provides.
     */
    public boolean isRealItem(String id) {
        if (id == null || missingItems.contains(id)) return false;
        // With registry data, only the registry decides. Without it, minecraft passes even when
        // vanilla was scanned, unlike the knownItems filter.
        if (!registeredItems.isEmpty()) return registeredItems.contains(id);
        String ns = Names.namespace(id);
        return ns.equals("minecraft") || namespaceOwner.containsKey(ns);
    }

    /** Stricter than isRealItem: also requires registry data, a known item, or the
     *  minecraft namespace. */
    public boolean isSureItem(String id) {
        // With registry data this is the same as isRealItem.
        return isRealItem(id) && (!registeredItems.isEmpty()
                || knownItems().contains(id)
                || Names.namespace(id).equals("minecraft"));
    }

    /** Mutations invalidate derived caches (tag flattening, known items). */
    public void invalidateCaches() {
        // The collections are public and mutable. Code that changes them must call this, or cached
        // views go stale.
        resolvedTags = null;
        knownItems = null;
        itemsByPath = null;
        langIndex = null;
        langOrder = null;
        // Cleared rather than nulled because the field is final.
        langKeysByPrefix.clear();
    }

    /** Lang keys that start with a prefix; cached per prefix. */
    public List<String> langKeysStartingWith(String prefix) {
        // The cached list per prefix follows lang's HashMap key order and is shared between
        // callers.
        return langKeysByPrefix.computeIfAbsent(prefix, p -> {
            List<String> out = new ArrayList<>();
            for (String k : lang.keySet()) if (k.startsWith(p)) out.add(k);
            return out;
        });
    }

    private final Map<String, List<String>> langKeysByPrefix = new HashMap<>();

    /** Lang keys mentioning any of the given namespaces, in lang order.
     *  Uses a prebuilt namespace index rather than substring search. */
    public List<String> langKeys(Set<String> namespaces) {
        if (langIndex == null) {
            langIndex = new HashMap<>();
            langOrder = new HashMap<>();
            int i = 0;
            for (String k : lang.keySet()) {
                // The positions come from the same pass that fills the buckets, so each bucket is
                // already in langOrder order.
                langOrder.put(k, i++);
                // Index the key under each owned namespace among its first three
                // segments, once per distinct segment.
                String[] p = k.split("\\.", 4);
                for (int j = 0; j < Math.min(3, p.length); j++) {
                    if (!namespaceOwner.containsKey(p[j])) continue;
                    // Skips repeated segments so "item.create.create" is indexed once under
                    // "create".
                    if (j > 0 && p[j].equals(p[0])) continue;
                    if (j >= 2 && p[j].equals(p[1])) continue;
                    langIndex.computeIfAbsent(p[j], x -> new ArrayList<>()).add(k);
                }
            }
        }
        // Single namespace: the bucket is ALREADY lang-order — no per-key map lookups.
        if (namespaces.size() == 1)
            return langIndex.getOrDefault(namespaces.iterator().next(), List.of());
        // The LinkedHashSet drops keys indexed under more than one requested namespace before
        // sorting.
        Set<String> all = new LinkedHashSet<>();
        for (String ns : namespaces) all.addAll(langIndex.getOrDefault(ns, List.of()));
        List<String> out = new ArrayList<>(all);
        out.sort(Comparator.comparingInt(langOrder::get));
        return out;
    }
}
