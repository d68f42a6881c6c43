package dev.evtetro.scan;

import dev.evtetro.util.Json;
import dev.evtetro.util.Log;
import dev.evtetro.util.Names;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

/**
 * What the game recorded from a live world: items, tags, recipes, brewing
 * and potions, read from {@link #FILE} in the instance directory.
 *
 * <p>Valid only while the same mod set is installed ({@link #modsKey}).
 */
public final class GameSnapshot {
    public static final String FILE = "evtetro/game_snapshot.json";
    /**
     * Snapshots whose "format" differs from this value are reported as unreadable and not used.
     */
    public static final int FORMAT = 1;

    private GameSnapshot() {}

    /** Key built from the name and file size of each mod jar. */
    public static String modsKey(Path modsDir) {
        // Each entry is "<jar name>:<size>", or "<jar name>:?" when the size can't be read. Only
        // the name and size count, so a replaced jar of the same name and size gives the same key.
        var entries = new ArrayList<String>();
        if (modsDir != null && Files.isDirectory(modsDir)) {
            try (var s = Files.list(modsDir)) {
                s.filter(p -> p.getFileName().toString().endsWith(".jar")).forEach(p -> {
                    try {
                        entries.add(p.getFileName() + ":" + Files.size(p));
                    } catch (IOException e) {
                        entries.add(p.getFileName() + ":?");
                    }
                });
            } catch (IOException e) {
                // A directory that can't be listed gives "?" instead of a hash.
                return "?";
            }
        }
        // Sorted so the order Files.list returns doesn't change the key.
        Collections.sort(entries);
        String all = String.join(";", entries);
        // The hash of all entries plus their count, e.g. two jars give "<hex>-2". A null or
        // missing directory gives a count of 0.
        return Integer.toHexString(all.hashCode()) + "-" + entries.size();
    }

    /**
     * Whether two snapshot files describe the same content. The timestamp
     * and generator are ignored; otherwise values are canonicalised: keys
     * sorted and lists sorted. The recipe map is compared as its sorted ids
     * and its sorted bodies, the lists inside each body keeping their order.
     */
    public static boolean sameContent(String a, String b) {
        // Quick path: the texts are equal once the timestamp and generator are cut out. Only
        // string values of those two keys are removed.
        if (strip(a).equals(strip(b))) {
            return true;
        }
        try {
            String ca = canonical(a);
            String cb = canonical(b);
            // canonical gives null when the text isn't a JSON object, so such input never matches.
            return ca != null && ca.equals(cb);
        } catch (RuntimeException e) {
            return false;           // unparseable: not the same
        }
    }

    static String canonical(String json) {
        var m = Json.asMap(Json.parse(json));
        if (m == null) return null;
        var out = new StringBuilder();
        var keys = new ArrayList<>(m.keySet());
        Collections.sort(keys);
        for (var key : keys) {
            // These two keys differ on every run and are left out of the comparison.
            if (key.equals("takenAt") || key.equals("generator")) continue;
            Object v = m.get(key);
            out.append(key).append('=');
            // The recipe map is handled separately. List order inside each body still counts, so
            // bodies whose ingredients differ only in order compare as different.
            if (key.equals("recipes") && v instanceof Map<?, ?> recipes) {
                var ids = new ArrayList<String>();
                var bodies = new ArrayList<String>();
                for (var e : recipes.entrySet()) {
                    ids.add(String.valueOf(e.getKey()));
                    bodies.add(sorted(e.getValue(), false));
                }
                Collections.sort(ids);
                Collections.sort(bodies);
                out.append(ids).append(bodies);
            } else {
                out.append(sorted(v, true));
            }
            out.append('\n');
        }
        return out.toString();
    }

    /**
     * With lists false, list order is kept; map keys are always sorted so key order never matters.
     */
    private static String sorted(Object v, boolean lists) {
        if (v instanceof Map<?, ?> map) {
            var parts = new ArrayList<String>();
            for (var e : map.entrySet())
                parts.add(Json.write(String.valueOf(e.getKey())) + ":" + sorted(e.getValue(), lists));
            Collections.sort(parts);
            return "{" + String.join(",", parts) + "}";
        }
        if (v instanceof List<?> list) {
            var parts = new ArrayList<String>();
            for (var o : list) parts.add(sorted(o, lists));
            if (lists) Collections.sort(parts);
            return "[" + String.join(",", parts) + "]";
        }
        return Json.write(v);
    }

    private static String strip(String s) {
        return s.replaceAll("\"takenAt\":\\s*\"[^\"]*\"", "")
                .replaceAll("\"generator\":\\s*\"[^\"]*\"", "").trim();
    }

    /**
     * Applies the snapshot to the data read from the files: items, tags,
     * recipes the game has or changed, recipes it doesn't use, brewing and
     * potions. Leaves {@code data.snapshotStatus} describing what happened.
     */
    public static void apply(Path instanceDir, Path modsDir, PackData data) {
        Path file = instanceDir.resolve(FILE);
        if (!Files.isRegularFile(file)) { data.snapshotStatus = "none"; return; }
        try {
            var snap = Json.asMap(Json.parse(Files.readString(file, StandardCharsets.UTF_8)));
            // A missing "format" reads as 0 and also counts as unreadable.
            if (snap == null || Json.num(snap, "format", 0) != FORMAT) { data.snapshotStatus = "unreadable"; return; }
            String taken = Json.str(snap, "takenAt");
            // A snapshot taken with other mods is left unused entirely and data stays as read from
            // the files.
            if (!modsKey(modsDir).equals(Json.str(snap, "mods"))) {
                // Status strings are '|'-separated: "stale|takenAt", or
                // "used|takenAt|added|removed|brews|changed|tags".
                data.snapshotStatus = "stale|" + taken;
                Log.info("The game snapshot from " + taken + " was taken with different mods; it will be refreshed the next time a world loads.");
                return;
            }

            List<Object> items = Json.asList(snap.get("items"));
            // Fewer than 10 items is not taken as a real list. Items are only added here, never
            // cleared.
            if (items != null && items.size() >= 10) {
                for (Object o : items) data.registeredItems.add(Names.normalize(String.valueOf(o)));
                data.invalidateCaches();
            }

            // Tags go in before recipes and brewing, because sameItems and items() expand tags
            // through data.tagMembers.
            int tagCount = liveTags(Json.asMap(snap.get("itemTags")), data);

            var recipes = Json.asMap(snap.get("recipes"));
            int added = 0, changed = 0;
            if (recipes != null) {
                for (var e : recipes.entrySet()) {
                    String id = Names.normalize(e.getKey());
                    RecipeInfo fromFile = data.recipes.get(id);
                    // A recipe the files already have is never counted as added, whether or not it
                    // is replaced.
                    if (fromFile != null) {
                        // A recipe the files have: the game's version replaces it only when its items differ.
                        RecipeInfo game = RecipeReader.read(id, e.getValue(), fromFile.source, data.loadedModIds::contains);
                        if (game != null && !game.outputs.isEmpty() && !sameItems(fromFile, game, data)) {
                            game.conditions = null;
                            keepShape(fromFile, game);
                            // The file's roles are kept only when the game's version has none of
                            // its own.
                            if (game.roles.isEmpty()) game.roles.putAll(fromFile.roles);
                            data.recipes.put(id, game);
                            data.recipesChangedByGame.add(id);
                            changed++;
                        }
                        continue;
                    }
                    String ns = Names.namespace(id);
                    // The source is the mod owning the namespace, or the namespace itself when no
                    // owner is known.
                    RecipeInfo r = RecipeReader.read(id, e.getValue(), data.namespaceOwner.getOrDefault(ns, ns), data.loadedModIds::contains);
                    if (r != null && !r.outputs.isEmpty()) {
                        r.conditions = null;
                        data.recipes.put(id, r);
                        data.recipesFromGame.add(id);
                        added++;
                    }
                }
            }

            // Recipes the game doesn't list are removed, except evtetro's own;
            // only when the list is large enough to be trusted.
            int removed = 0;
            List<Object> ids = Json.asList(snap.get("recipeIds"));
            // The id list has to hold at least 50 ids and at least half the recipes now known,
            // including those just added. For example, 3000 recipes need 1500 ids.
            if (ids != null && ids.size() >= Math.max(50, data.recipes.size() / 2)) {
                var present = new HashSet<String>();
                for (var o : ids) present.add(Names.normalize(String.valueOf(o)));
                // Iterates a copy because recipes are removed from the map inside the loop.
                for (String id : new ArrayList<>(data.recipes.keySet())) {
                    // Anything under "evtetro:" is always kept, whether or not the game lists
                    // it.
                    if (present.contains(id) || id.startsWith("evtetro:")) continue;
                    data.recipes.remove(id);
                    data.removedRecipes.add(id);
                    removed++;
                }
            }

            int brews = 0;
            List<Object> brewing = Json.asList(snap.get("brewing"));
            if (brewing != null) {
                for (Object o : brewing) {
                    var b = Json.asMap(o);
                    if (b == null) continue;
                    String kind = Json.str(b, "kind");
                    // A potion entry is used only when its ingredient yields items and both "from"
                    // and "to" are present.
                    if ("potion".equals(kind)) {
                        var ing = items(b.get("ingredient"), data);
                        String from = Json.str(b, "from"), to = Json.str(b, "to");
                        if (!ing.isEmpty() && from != null && to != null) {
                            data.brewing.add(new PackData.Brew(Names.normalize(from), ing, Names.normalize(to)));
                            brews++;
                        }
                    } else if ("recipe".equals(kind)) {
                        brews += customBrew(b, data);
                    }
                }
            }

            var potions = Json.asMap(snap.get("potions"));
            // A potion whose value isn't an object is still recorded, with a null name and no
            // effects.
            if (potions != null) for (var e : potions.entrySet()) {
                var p = Json.asMap(e.getValue());
                var effects = new ArrayList<String>();
                var el = p == null ? null : Json.asList(p.get("effects"));
                if (el != null) for (var x : el) effects.add(Names.normalize(String.valueOf(x)));
                data.potions.put(Names.normalize(e.getKey()), new PackData.PotionInfo(p == null ? null : Json.str(p, "name"), effects));
            }

            data.snapshotStatus = "used|" + taken + "|" + added + "|" + removed + "|" + brews + "|" + changed + "|" + tagCount;
            Log.info("Game snapshot from " + taken + ": " + added + " recipes no mod file has, "
                    + changed + " changed by scripts, "
                    + removed + " recipes the game doesn't use, "
                    + brews + " brewing recipes"
                    + (tagCount > 0 ? ", " + tagCount + " item tags as the game has them" : ""));
        } catch (Throwable t) {
            data.snapshotStatus = "unreadable";
            Log.warn("Could not read " + file + ": " + t);
        }
    }

    /**
     * Replaces the tags read from the files with the game's, when the
     * snapshot has at least half as many. Returns the number of tags used.
     */
    static int liveTags(Map<String, Object> tags, PackData data) {
        // The game's tags are used only when there are at least half as many as the files give.
        // For example, 400 file tags need 200 in the snapshot. Returning 0 leaves the file tags
        // untouched.
        if (tags == null || tags.isEmpty() || tags.size() * 2 < data.tagEntries.size()) return 0;
        data.tagEntries.clear();
        // Removals are cleared too, since the game's member lists replace everything read from
        // files.
        data.tagRemovals.clear();
        for (var e : tags.entrySet()) {
            var members = Json.asList(e.getValue());
            var list = new ArrayList<String>();
            if (members != null) for (var o : members) list.add(Names.normalize(String.valueOf(o)));
            data.tagEntries.put(Names.normalize(e.getKey()), list);
        }
        data.invalidateCaches();
        return tags.size();
    }

    /** Same outputs and count, and the same inputs with tags expanded. */
    static boolean sameItems(RecipeInfo a, RecipeInfo b, PackData data) {
        // Outputs are compared as sets, so their order and any repeats don't matter.
        if (!new HashSet<>(a.outputs).equals(new HashSet<>(b.outputs)) || a.outputCount != b.outputCount) return false;
        boolean shapedA = a.pattern != null && a.key != null, shapedB = b.pattern != null && b.key != null;
        // Both shaped: cells must match position by position, including empty ones and row breaks.
        if (shapedA && shapedB) return grid(a, data).equals(grid(b, data));
        if (!shapedA && !shapedB) return sorted(a.inputs, data).equals(sorted(b.inputs, data));
        // One shaped, one not: compare the filled cells, ignoring their position.
        return sorted(cells(a), data).equals(sorted(cells(b), data));
    }

    private static String grid(RecipeInfo r, PackData data) {
        var grid = new StringBuilder();
        for (String row : r.pattern) {
            for (char c : row.toCharArray()) {
                // A character missing from the key, such as a space, is an empty cell and is
                // written as "_". Each cell ends in ';' and each row in '/', so rows "AB","C "
                // never match "A","BC".
                var i = r.key.get(c);
                grid.append(i == null ? "_" : String.join("|", resolved(i, data))).append(';');
            }
            grid.append('/');
        }
        return grid.toString();
    }

    /** What the game will ask of the crafting grid, whatever shape that takes. */
    static List<RecipeInfo.Ingredient> cells(RecipeInfo r) {
        // Shapeless recipes return their own inputs list, not a copy.
        if (r.pattern == null || r.key == null) return r.inputs;
        var out = new ArrayList<RecipeInfo.Ingredient>();
        for (String row : r.pattern) for (char c : row.toCharArray()) {
            var i = r.key.get(c);
            if (i != null) out.add(i);
        }
        return out;
    }

    private static List<String> sorted(List<RecipeInfo.Ingredient> ings, PackData data) {
        var out = new ArrayList<String>();
        for (var i : ings) out.add(String.join("|", resolved(i, data)));
        Collections.sort(out);
        return out;
    }

    /**
     * When the game's recipe is shapeless and the file's is shaped with as
     * many filled cells, the game's recipe takes the file's shape.
     */
    static void keepShape(RecipeInfo fromFile, RecipeInfo game) {
        // Only a shapeless game recipe takes a shape, and only from a file recipe with both a
        // pattern and a key.
        if (game.pattern != null || fromFile.pattern == null || fromFile.key == null) return;
        var filled = game.inputs;
        // The game's inputs must fill exactly the file's filled cells.
        if (filled.size() != cells(fromFile).size()) return;
        var symbols = new LinkedHashMap<String, Character>();
        var key = new HashMap<Character, RecipeInfo.Ingredient>();
        var pattern = new ArrayList<String>();
        int n = 0;
        for (String row : fromFile.pattern) {
            var out = new StringBuilder();
            for (char c : row.toCharArray())
                if (fromFile.key.get(c) == null) out.append(' ');
                else {
                    // Inputs fill the filled cells in reading order: left to right, then top to
                    // bottom.
                    var ing = filled.get(n++);
                    // Equal ingredients, judged by toString, share a letter. New ones get 'A', 'B'
                    // and so on, so inputs plank, plank, stick give "AAB".
                    char sym = symbols.computeIfAbsent(ing.toString(), k -> (char) ('A' + symbols.size()));
                    key.put(sym, ing);
                    out.append(sym);
                }
            pattern.add(out.toString());
        }
        game.pattern = pattern;
        game.key = key;
    }

    /** An ingredient's items with its tags expanded, sorted. */
    private static List<String> resolved(RecipeInfo.Ingredient i, PackData data) {
        // A TreeSet sorts and removes duplicates, so the same items listed in another order still
        // compare equal.
        var items = new TreeSet<>(i.items);
        for (String t : i.tags) items.addAll(data.tagMembers(t));
        return new ArrayList<>(items);
    }

    /**
     * A custom brewing entry: an output holding a potion becomes a brew,
     * any other output a {@code evtetro:brewing/} recipe.
     */
    private static int customBrew(Map<String, Object> b, PackData data) {
        var out = Json.asMap(b.get("output"));
        var ing = items(b.get("ingredient"), data);
        // Returns how many brews or recipes it added, 0 or 1.
        if (out == null || ing.isEmpty()) return 0;
        String outId = Json.str(out, "id");
        String potion = potionIn(out.get("components"));
        if (potion != null) {
            String from = potionIn(b.get("input"));
            // When the input holds no potion, the brew starts from minecraft:awkward.
            data.brewing.add(new PackData.Brew(from == null ? "minecraft:awkward" : Names.normalize(from),
                    ing, Names.normalize(potion)));
            return 1;
        }
        if (outId == null) return 0;
        // The id comes from the output path with '/' turned into '_', e.g. "mod:foo/bar" gives
        // "evtetro:brewing/foo_bar".
        String id = "evtetro:brewing/" + Names.path(outId).replace('/', '_');
        var r = new RecipeInfo(id, "minecraft:brewing", "minecraft");
        var i = new RecipeInfo.Ingredient();
        i.items.addAll(ing);
        r.inputs.add(i);
        r.outputs.add(Names.normalize(outId));
        // When two outputs map to the same id, the first recipe stays, yet each call still counts
        // 1.
        data.recipes.putIfAbsent(id, r);
        data.recipesFromGame.add(id);
        return 1;
    }

    /** The first {@code potion} string found anywhere in the node. */
    private static String potionIn(Object node) {
        // Depth-first, following the map's own iteration order. A "potion" key whose value isn't a
        // string is searched into instead.
        if (node instanceof Map<?, ?> m) {
            for (var e : m.entrySet()) {
                if (e.getKey().equals("potion") && e.getValue() instanceof String s) return s;
                String p = potionIn(e.getValue());
                if (p != null) return p;
            }
        } else if (node instanceof List<?> l) {
            for (var o : l) {
                String p = potionIn(o);
                if (p != null) return p;
            }
        }
        return null;
    }

    /**
     * The items of an ingredient: a bare id, {@code "#namespace:tag"}, a list,
     * or an object with {@code item}/{@code id}, {@code tag}, {@code items} or {@code children}.
     */
    static Set<String> items(Object node, PackData data) {
        var out = new LinkedHashSet<String>();
        if (node instanceof String s) {
            if (s.startsWith("#")) out.addAll(data.tagMembers(Names.normalize(s.substring(1))));
            else out.add(Names.normalize(s));
        } else if (node instanceof List<?> l) {
            for (Object o : l) out.addAll(items(o, data));
        } else if (node instanceof Map<?, ?>) {
            var m = Json.asMap(node);
            // "item" takes precedence over "id" when both are present.
            Object item = m.get("item") != null ? m.get("item") : m.get("id");
            if (item instanceof String s) out.add(Names.normalize(s));
            if (m.get("tag") instanceof String s) out.addAll(data.tagMembers(Names.normalize(s)));
            if (m.get("items") != null) out.addAll(items(m.get("items"), data));
            if (m.get("children") != null) out.addAll(items(m.get("children"), data));
        }
        // Air is dropped at every level, so an ingredient made only of air yields an empty set.
        out.removeIf(i -> i.equals("minecraft:air"));
        return out;
    }
}
