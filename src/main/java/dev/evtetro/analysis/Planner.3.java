package dev.evtetro.analysis;

import dev.evtetro.Config;
import dev.evtetro.book.Book;
import dev.evtetro.reference.ReferenceHints;
import dev.evtetro.scan.Conditions;
import dev.evtetro.scan.PackData;
import dev.evtetro.scan.RecipeInfo;
import dev.evtetro.util.Json;
import dev.evtetro.util.Names;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns pack data into a quest plan.
 */
public final class Planner {

    private final Config cfg;
    private final PackData data;
    private final Progression prog;
    private final ReferenceHints hints;
    private final Text text;
    private final WorldIndex world;
    private final Conditions.Context conditions;
    private final Guides guides;

    private final Relations relations;
    /**
     * Identity keys: a quest is found by the object itself, not by equals.
     */
    private final Map<Book.Quest, String> actionOf = new IdentityHashMap<>();

    /** Trigger names whose conditions are about a creature. */
    private static final Pattern ENTITY_TRIGGER = Pattern.compile("killed|kill|tame|bred|breed|riding|ride|summon|interact|hurt|lightning|cured|channeled|fishing_rod_hooked");
    /** A namespaced id inside free text such as icon nbt. */
    private static final Pattern ID_IN_TEXT = Pattern.compile("([a-z0-9_.-]+:[a-z0-9_./-]+)");

    /**
     * Pulls the loot-table ids out of an advancement's conditions. The loot table
     * names the structure, so this is a lead to where a quest happens.
     */
    private static void lootTablesIn(Object node, Set<String> out, int depth) {
        // Recursion stops past depth 6, so a loot table nested deeper is not found.
        if (depth > 6 || node == null) return;
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                // A loot_table key whose value is not a string is searched like any other value.
                if ("loot_table".equals(e.getKey()) && e.getValue() instanceof String) {
                    out.add(Names.normalize((String) e.getValue()));
                } else {
                    lootTablesIn(e.getValue(), out, depth + 1);
                }
            }
        } else if (node instanceof List) {
            for (Object o : (List<?>) node) lootTablesIn(o, out, depth + 1);
        }
    }

    /** Folders a loot table lives under, none of which name the structure. */
    private static final Set<String> LOOT_FOLDERS = Set.of(
            "chests", "chest", "loot", "structures", "structure", "gameplay", "containers");

    /**
     * The structure of the same namespace whose name best matches the loot table's
     * first non-folder part, or null when none or several match equally.
     */
    private String structureOfLoot(String table) {
        String tail = null;
        // The first part that is not a folder.
        for (String part : Names.path(table).split("/")) {
            // Leading folder parts are skipped. A path made only of folders leaves tail null.
            if (!LOOT_FOLDERS.contains(part)) { tail = part; break; }
        }
        if (tail == null) return null;
        Set<String> want = new HashSet<>();
        // Words under four letters are dropped so short joining words do not count. For example,
        // the tail "sunken_temple_vault" gives {sunken, temple, vault}, and the structure path
        // "sunken_temple" scores 2.
        for (String w : tail.split("_")) if (w.length() >= 4) want.add(w);
        String best = null;
        int bestScore = 0;
        boolean tie = false;
        for (String st : data.structures.keySet()) {
            // Only structures in the loot table's own namespace are candidates.
            if (!Names.namespace(st).equals(Names.namespace(table))) continue;
            int score = 0;
            // Slashes count as word breaks, so a nested structure path is scored word by word.
            for (String w : Names.path(st).replace('/', '_').split("_"))
                if (want.contains(w)) score++;
            // A later, higher score clears an earlier tie. Scores of zero never make a tie, and
            // when every structure scores zero the result stays null.
            if (score > bestScore) { best = st; bestScore = score; tie = false; }
            else if (score == bestScore && score > 0) tie = true;
        }
        // A tie is not an answer. Send a guess and the quest doubles for a
        // different place and points the player the wrong way.
        return tie ? null : best;
    }

    /**
     * Adds where-and-how lines to quests made from advancements, and guide text
     * when guidebooks are enabled.
     */
    private void explainActions(ModPlan p) {
        // Iterates over a copy, so changes to the plan's quests during the loop do not disturb it.
        for (Book.Quest q : new ArrayList<>(p.quests.values())) {
            String advId = actionOf.get(q);
            Map<String, Object> adv = advId == null ? null : data.advancements.get(advId);
            if (adv == null) continue;
            Map<String, Object> criteria = Json.asMap(adv.get("criteria"));
            Map<String, Object> display = Json.asMap(adv.get("display"));
            // Taken before any line is added here, so the "Found in" and "Look for" checks see
            // only what the quest already said.
            String said = String.join(" ", q.description);
            String what = english(display == null ? null : display.get("description"));

            Set<String> creatures = new LinkedHashSet<>();
            Set<String> places = new LinkedHashSet<>();
            Set<String> things = new LinkedHashSet<>();
            Set<String> hints = new LinkedHashSet<>();
            // Criteria with more than six entries are skipped whole. The sets then stay empty, and
            // only the icon can supply a subject.
            if (criteria == null || criteria.size() > 6) {
                // No conditions to read, or so many that it is one of the catch-alls.
            } else for (Object c : criteria.values()) {
                Map<String, Object> condSource = Json.asMap(c);
                // A missing trigger becomes the text "null" through String.valueOf, so the calls
                // below get a string rather than null.
                String trigger = condSource == null ? "" : String.valueOf(Json.str(condSource, "trigger"));
                if (!Names.namespace(Names.normalize(trigger)).equals("minecraft"))
                    hints.add(Names.path(Names.normalize(trigger)));
                conditionWords(condSource == null ? null : condSource.get("conditions"), hints, 0);
                // A loot table names the structure an advancement sends you to.
                Set<String> tables = new LinkedHashSet<>();
                lootTablesIn(condSource == null ? null : condSource.get("conditions"), tables, 0);
                for (String t : tables) {
                    String st = structureOfLoot(t);
                    if (st != null) places.add(st);
                }
                // A creature trigger makes an entity id a creature even when it is also an item.
                boolean aboutCreatures = ENTITY_TRIGGER.matcher(
                        Names.path(Names.normalize(trigger))).find();
                Set<String> ids = new LinkedHashSet<>();
                collectIds(condSource == null ? null : condSource.get("conditions"), ids);
                for (String id : ids) {
                    boolean entity = isCreature(id) || relations.isEntity(id)
                            || world.spawnBiomes.containsKey(id);
                    // An entity id counts as a creature only when the trigger is about creatures
                    // or the id is not a known item. Otherwise it is tried as a place and then as
                    // an item.
                    if (entity && (aboutCreatures || !prog.knownItems.contains(id))) creatures.add(id);
                    else if (data.biomes.containsKey(id) || data.structures.containsKey(id)
                            || data.dimensions.containsKey(id)) places.add(id);
                    else if (prog.knownItems.contains(id) && !Taxonomy.isTechnical(id)) things.add(id);
                }
            }

            Map<String, Object> icon = display == null ? null : Json.asMap(display.get("icon"));
            String iconItem = icon == null ? null : Json.str(icon, "id") != null
                    ? Json.str(icon, "id") : Json.str(icon, "item");
            iconItem = iconItem == null ? null : Names.normalize(iconItem);
            // A spawn egg names the mob it spawns, in the nbt or components. Read it, so the
            // quest can say where to find the thing rather than leave you guessing.
            String iconNbt = icon == null ? null : icon.get("nbt") != null
                    ? String.valueOf(icon.get("nbt")) : icon.get("components") != null
                    ? String.valueOf(icon.get("components")) : null;
            if (iconNbt != null) {
                Matcher m = ID_IN_TEXT.matcher(iconNbt);
                // Every namespaced id in the text is checked, but only creature-like ones are
                // kept.
                while (m.find()) {
                    String id = Names.normalize(m.group(1));
                    if (isCreature(id) || relations.isEntity(id) || world.spawnBiomes.containsKey(id))
                        creatures.add(id);
                }
            }
            // The icon item when this mod owns it; only a fallback subject.
            String ownIcon = iconItem != null && prog.knownItems.contains(iconItem)
                    && !Taxonomy.isTechnical(iconItem)
                    && !Names.namespace(iconItem).equals("minecraft") && p.owns(iconItem)
                    ? iconItem : null;

            boolean itemTask = q.tasks.stream().anyMatch(t -> t.kind == Book.TaskKind.ITEM);
            List<String> how = new ArrayList<>();
            String recipeLine = recipeAction(q, criteria);
            if (recipeLine != null) how.add(recipeLine);
            // One cap of two "Where" lines covers creatures and places together. Creatures are
            // tried first and can use both.
            int named = 0;
            for (String e : creatures) {
                if (named >= 2) break;
                List<String> where = new ArrayList<>();
                for (String b : world.spawnBiomes.getOrDefault(e, Set.of()))
                    where.add(text.biome(b));
                // Skip when the description already says where it is found.
                if (!where.isEmpty() && where.size() <= 10 && !said.contains("Found in: ")) {
                    how.add("Where: " + text.entity(e) + " lives in " + Text.join(where, 4) + ".");
                    named++;
                }
            }
            for (String pl : places) {
                if (named >= 2) break;
                String line = null;
                if (data.structures.containsKey(pl)) {
                    List<String> where = new ArrayList<>();
                    for (String b : world.structureBiomes.getOrDefault(pl, Set.of()))
                        where.add(text.biome(b));
                    if (!where.isEmpty() && where.size() <= 12)
                        line = "Look for " + text.structure(pl) + " in " + Text.join(where, 4) + ".";
                    else if (world.structureBiomeTag.containsKey(pl)) {
                        String tag = world.structureBiomeTag.get(pl);
                        line = "Look for " + text.structure(pl) + " in " + text.key("tag.worldgen.biome."
                                + Names.namespace(tag) + "." + Names.path(tag).replace('/', '.'),
                                Names.prettify(tag)) + ".";
                    }
                } else if (data.biomes.containsKey(pl)) {
                    String dim = world.biomeDimension.get(pl);
                    // Overworld biomes get no line, and neither do biomes with no known dimension.
                    if (dim != null && !dim.equals("minecraft:overworld"))
                        line = text.biome(pl) + " is in " + text.dimension(dim) + ".";
                } else {
                    // Reuse the directions the place's own quest gives.
                    Book.Quest dq = p.placeQuest.get(pl);
                    if (dq != null && dq != q) for (String d : dq.description) {
                        // The 18 is the length of "How to get there: ", so only the directions are
                        // kept. When the place quest has several such lines, the last one wins.
                        if (d.startsWith("How to get there: ")) line = d.substring(18);
                    }
                }
                // A place line is dropped when the quest already gives directions. A dropped line
                // does not count toward the cap.
                if (line != null && !said.contains("Look for it in: ") && !said.contains("How to get there: ")) {
                    how.add("Where: " + line);
                    named++;
                }
            }
            // What to bring, falling back to the icon item.
            // But not when the quest already has an item task.
            Set<String> needs = new LinkedHashSet<>(things);
            // The icon stands in only when no creature, place or item was found.
            if (needs.isEmpty() && creatures.isEmpty() && places.isEmpty() && ownIcon != null)
                needs.add(ownIcon);
            // An item task already says what to bring. More than four items gives no line at all.
            if (!itemTask && !needs.isEmpty() && needs.size() <= 4)
                how.add("Needs: " + String.join(" ", needs));
            q.description.addAll(how);

            // The where-and-how lines are already added by now; only the guide text depends on the
            // setting. english returns "" rather than null, so isBlank needs no null check.
            if (!cfg.includeGuidebooks || what.isBlank()) continue;
            Set<String> subjects = new LinkedHashSet<>(creatures);
            subjects.addAll(places);
            subjects.addAll(things);
            List<String> names = new ArrayList<>();
            for (String c : creatures) {
                String en = data.lang.get("entity." + Names.namespace(c) + "." + Names.path(c).replace('/', '.'));
                names.add(en == null ? Names.prettify(c) : en);
            }
            for (String t : things) names.add(data.displayName(t));
            Guides.Note n = guides.forAction(Names.namespace(advId), what,
                    String.join(" | ", names), subjects, hints);
            // A guide line already under the description means the author did the
            // work. Beat it only if ours says more about the job.
            int had = -1;
            // The first line starting with "&7&o" is taken as the existing guide line.
            for (int i = 0; i < q.description.size(); i++)
                if (q.description.get(i).startsWith("&7&o")) { had = i; break; }
            // A guide note that never names the place is not about this quest.
            if (n != null && creatures.isEmpty() && things.isEmpty() && !places.isEmpty()) {
                boolean namesPlace = false;
                for (String pl : places) {
                    String kind = data.biomes.containsKey(pl) ? "biome"
                            : data.dimensions.containsKey(pl) ? "dimension" : "structure";
                    String en = data.lang.get(kind + "." + Names.namespace(pl) + "."
                            + Names.path(pl).replace('/', '.'));
                    // Both the translated name and the prettified id are tried. A missing
                    // translation and names of three characters or fewer are ignored.
                    for (String name : new String[]{en, Names.prettify(pl)})
                        namesPlace |= name != null && name.length() > 3
                                && n.text.toLowerCase(Locale.ROOT)
                                    .contains(name.toLowerCase(Locale.ROOT));
                }
                if (!namesPlace) n = null;
            }
            // A note that only repeats the description, once formatting is stripped, is not added.
            // Such a quest falls through to the subject guide text below.
            if (n != null && !Guides.plain(n.text)
                    .equalsIgnoreCase(Guides.plain(what))) {
                String line = "&7&o" + Text.lit(n.text) + "&r";
                if (had >= 0) {
                    // The author already wrote something. Keep theirs unless ours
                    // shares more words with what the quest asks; then replace it.
                    Set<String> ask = Guides.words(what + " "
                            + String.join(" ", hints).replace('_', ' '));
                    Set<String> before = Guides.words(Guides.plain(q.description.get(had)));
                    Set<String> after = Guides.words(n.text);
                    before.retainAll(ask);
                    after.retainAll(ask);
                    // Ties keep the author's line.
                    if (after.size() > before.size()) {
                        q.description.set(had, line);
                        // An entry containing a dot is left out, and the pointer names only the
                        // book.
                        String entry = n.entry == null || n.entry.isBlank()
                                || n.entry.contains(".") ? ""
                                : ": " + Text.lit(n.entry);
                        String more = "&8More in " + Text.lit(n.book) + entry + "&r";
                        boolean pointed = false;
                        // Every existing "More in" line is rewritten to point at the new book.
                        for (int i = 0; i < q.description.size(); i++) {
                            if (q.description.get(i).startsWith("&8More in ")) {
                                q.description.set(i, more);
                                pointed = true;
                            }
                        }
                        // Do not point at a book the player cannot read.
                        if (!pointed && guides.readable(n.book))
                            q.description.add(had + 1, more);
                    }
                    // With an existing guide line, nothing is ever appended, whether it was
                    // replaced or kept.
                    continue;
                }
                q.description.add(line);
                if (guides.readable(n.book)) {
                    String entry = n.entry == null || n.entry.isBlank() || n.entry.contains(".")
                            ? "" : ": " + Text.lit(n.entry);
                    q.description.add("&8More in " + Text.lit(n.book) + entry + "&r");
                }
                continue;
            }
            // Without a usable note and without a guide line yet, add guide text
            // for the first modded subject a guide covers.
            if (had >= 0) continue;
            List<String> about = new ArrayList<>(creatures);
            about.addAll(things);
            if (ownIcon != null) about.add(ownIcon);
            for (String a : about) {
                // Vanilla ids and ids no guide covers are passed over. Only the first subject that
                // qualifies gets text.
                if (Names.namespace(a).equals("minecraft") || guides.best(a, true) == null) continue;
                addGuideText(q, a);
                break;
            }
        }
    }

    /**
     * For a modded trigger, a line naming the ingredients of the recipes that best
     * match the criterion. Returns the line added, or null.
     */
    private String recipeAction(Book.Quest q, Map<String, Object> criteria) {
        if (criteria == null) return null;
        for (Object c : criteria.values()) {
            Map<String, Object> cm = Json.asMap(c);
            String trigger = cm == null ? null : Json.str(cm, "trigger");
            // Vanilla triggers are skipped. A modded trigger id is used as a recipe type.
            if (trigger == null || Names.namespace(Names.normalize(trigger)).equals("minecraft")) continue;

            String type = Names.normalize(trigger);
            // Every recipe of this type whose conditions hold in this pack.
            List<RecipeInfo> ofType = new ArrayList<>();
            for (RecipeInfo r : data.recipes.values())
                if (r.type.equals(type) && r.words != null
                        && (r.conditions == null || Conditions.evalAll(r.conditions, conditions)))
                    ofType.add(r);
            if (ofType.isEmpty()) continue;

            // Match against every word in the criterion and let the best matches win.
            Set<String> want = new LinkedHashSet<>();
            conditionWords(cm.get("conditions"), want, 0);
            List<RecipeInfo> matching = new ArrayList<>();
            int bestScore = 0;
            for (RecipeInfo r : ofType) {
                int score = 0;
                for (String w : want) if (r.words.contains(w)) score++;
                // All recipes tied at the best score are kept. With no wanted words every recipe
                // scores 0, so all of them match.
                if (score > bestScore) { bestScore = score; matching.clear(); }
                if (score == bestScore) matching.add(r);
            }
            // A specific ask that matches no recipe names nothing.
            if (bestScore == 0 && !want.isEmpty()) continue;
            // Recipes whose id path ends with a wanted word come first, then shorter ids.
            matching.sort(Comparator
                    .comparingInt((RecipeInfo r) -> want.stream()
                            .anyMatch(w -> Names.path(r.id).endsWith(w)) ? 0 : 1)
                    .thenComparingInt(r -> r.id.length()));

            // A specific ask names one thing the ingredients can honestly make
            // for; guessing among several is worse than saying nothing. A vague
            // ask is only a lead, so it may show a short menu.
            int show = want.isEmpty() ? 4 : 1;
            List<String> items = new ArrayList<>();
            for (RecipeInfo r : matching.subList(0, Math.min(show, matching.size())))
                for (RecipeInfo.Ingredient in : r.inputs) {
                    // Each ingredient shows its first alternative the pack knows. Ingredients with
                    // none add nothing.
                    String it = in.items.stream().filter(prog.knownItems::contains)
                            .findFirst().orElse(null);
                    // Duplicates are skipped. The four-item cap applies only to a vague ask, where
                    // up to four recipes are read.
                    if (it != null && !items.contains(it)
                            && (!want.isEmpty() || items.size() < 4))
                        items.add(it);
                }
            if (items.isEmpty()) continue;
            List<String> names = new ArrayList<>();
            for (String it : items) names.add(text.item(it));
            String kind = Describe.recipeKind(text, type);
            String line = "With: " + (want.isEmpty()
                    ? kind + "s, such as " + Text.join(names, 4)
                    : kind + ": " + Text.join(names, 3)) + ".";
            // The item list is stored under the exact line text.
            q.visuals.put(line, items);
            // The first modded criterion that yields a line wins; later criteria are not tried.
            return line;
        }
        return null;
    }

    /** The text of a text component, however it is stored. */
    private String english(Object component) {
        if (component instanceof String) return (String) component;
        Map<String, Object> m = Json.asMap(component);
        // Anything that is neither a string nor a map gives "", never null.
        if (m == null) return "";
        if (Json.str(m, "translate") != null) {
            String v = text.english(Json.str(m, "translate"));
            // A translation that is missing or equals its key falls back to "fallback", then to
            // "".
            return v == null || v.equals(Json.str(m, "translate")) ? Json.str(m, "fallback") == null
                    ? "" : Json.str(m, "fallback") : v;
        }
        return Json.str(m, "text") == null ? "" : Json.str(m, "text");
    }

    /**
     * Condition keys that only name identity or plumbing, never what is asked for.
     */
    private static final Set<String> PLAIN_CONDITION_KEYS = Set.of(
            "player", "conditions", "min", "max", "trigger", "items", "item", "tag", "count",
            "entity", "location", "type", "predicate", "nbt", "position", "x", "y", "z", "durability",
            "enchantments", "levels", "potion", "block", "state", "fluid", "biome",
            "structure", "dimension", "feature", "condition", "terms", "term");

    /** Lowercase keys and plain values in a criterion's conditions: the words a recipe names. */
    private static void conditionWords(Object node, Set<String> out, int depth) {
        // Recursion stops past depth 6.
        if (depth > 6 || node == null) return;
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                String k = String.valueOf(e.getKey()).toLowerCase(Locale.ROOT);
                // Keys that only name plumbing are skipped.
                if (!PLAIN_CONDITION_KEYS.contains(k)) out.add(k);
                conditionWords(e.getValue(), out, depth + 1);
            }
        } else if (node instanceof List) {
            for (Object o : (List<?>) node) conditionWords(o, out, depth + 1);
        } else if (node instanceof String && ((String) node).length() <= 64
                && !((String) node).contains(":")) {
            // Only strings of at most 64 characters without a colon count, so namespaced ids never
            // become words. Numbers and booleans are ignored.
            out.add(((String) node).toLowerCase(Locale.ROOT));
        }
    }

    /** One quest per mod dimension, biome and structure, within the budget. */
    private void planExploration(ModPlan p) {
        // One budget covers dimensions, then biomes, then structures, in that order. A mod with
        // many biomes can use it all up before any structure gets a quest.
        int budget = cfg.maxExplorationQuestsPerMod;
        for (String nsName : p.ns) {
            for (String d : world.dimensionsOf(nsName)) {
                // The budget is spent only when the place has no quest yet, because the && stops
                // before budget-- otherwise. Once it reaches zero, every later place is skipped.
                if (p.placeQuest.containsKey(d) || budget-- <= 0) continue;
                Book.Quest q = Book.Quest.of(p.key("dimension", d));
                q.tasks.add(new Book.Task(Book.TaskKind.DIMENSION, d));
                q.title = "Enter " + text.dimension(d);
                q.subtitle = "New dimension";
                q.description.add("A whole new dimension added by " + Text.lit(p.name) + ".");
                List<String> biomes = new ArrayList<>();
                for (Map.Entry<String, String> e : world.biomeDimension.entrySet())
                    if (e.getValue().equals(d)) biomes.add(text.biome(e.getKey()));
                if (!biomes.isEmpty()) q.description.add("Biomes there: " + Text.join(biomes, 6) + ".");
                q.shape = "diamond";
                q.size = 1.5;
                q.xp = scaledXp(150);
                q.tier = 3;
                p.add(q, "Exploration");
                // Registered at once so biome quests below can depend on this dimension.
                p.placeQuest.put(d, q);
            }
        }
        for (String nsName : p.ns) {
            for (String b : world.biomesOf(nsName)) {
                if (p.placeQuest.containsKey(b) || budget-- <= 0) continue;
                Book.Quest q = Book.Quest.of(p.key("biome", b));
                q.tasks.add(new Book.Task(Book.TaskKind.BIOME, b));
                q.title = "Visit " + text.biome(b);
                q.subtitle = "Biome";
                q.shape = "diamond";
                q.xp = scaledXp(50);
                q.tier = 2;
                String dim = world.biomeDimension.get(b);
                // A biome depends on its dimension only when that dimension has a quest.
                if (dim != null && p.placeQuest.containsKey(dim)) {
                    q.dependencies.add(p.placeQuest.get(dim));
                    q.description.add("Found in " + text.dimension(dim) + ".");
                }
                addGuideText(q, b);
                List<String> mobs = new ArrayList<>();
                for (Map.Entry<String, Set<String>> e : world.spawnBiomes.entrySet())
                    // Only this mod's creatures that spawn here.
                    if (e.getValue().contains(b) && p.owns(e.getKey()) && isCreature(e.getKey()))
                        mobs.add(text.entity(e.getKey()));
                if (!mobs.isEmpty()) q.description.add("Creatures living here: " + Text.join(mobs, 5) + ".");
                // What the place grows or is made of, limited to this mod's non-technical items.
                // Rarest first: those are the ones worth hunting for.
                List<String> naturalItems = new ArrayList<>();
                for (String m : world.biomeNatural.getOrDefault(b, Set.of()))
                    if (p.owns(m) && !Taxonomy.isTechnical(m)) naturalItems.add(m);
                // Rarest first by biome count, ties by id, so the order is stable.
                naturalItems.sort(Comparator.comparingInt(this::biomeCount).thenComparing(m -> m));
                // Items with the same display name are listed once, in first-seen order.
                List<String> natural = new ArrayList<>(new LinkedHashSet<>(itemNames(naturalItems)));
                if (!natural.isEmpty()) listNote(q, "Natural resources: " + Text.join(natural, 5) + ".", naturalItems);
                p.add(q, "Exploration");
                p.placeQuest.put(b, q);
            }
        }
        // Exploration quests go one per structure name; the first definition
        // found for a name is the one that gets the quest.
        Map<String, String> structureByName = new LinkedHashMap<>();
        for (String nsName : p.ns)
            for (String s : world.structuresOf(nsName))
                structureByName.putIfAbsent(Text.structureFallback(s).toLowerCase(), s);
        for (String s : structureByName.values()) {
            if (p.placeQuest.containsKey(s) || budget-- <= 0) continue;
            Book.Quest q = Book.Quest.of(p.key("structure", s));
            q.tasks.add(new Book.Task(Book.TaskKind.STRUCTURE, s));
            q.title = "Discover " + text.structure(s);
            q.subtitle = "Structure";
            q.shape = "diamond";
            q.xp = scaledXp(80);
            q.tier = 3;
            // Depend on the quest of the first biome it spawns in that has one.
            Set<String> biomes = world.structureBiomes.getOrDefault(s, Set.of());
            Book.Quest home = null;
            List<String> where = new ArrayList<>();
            for (String b : biomes) {
                // The first biome in iteration order that has a quest becomes the parent, but
                // every biome is still listed.
                if (home == null && p.placeQuest.containsKey(b)) home = p.placeQuest.get(b);
                where.add(text.biome(b));
            }
            // Otherwise depend on the quest of one of those biomes' dimensions.
            if (home == null) for (String b : biomes) {
                String dim = world.biomeDimension.get(b);
                if (dim != null && p.placeQuest.containsKey(dim)) { home = p.placeQuest.get(dim); break; }
            }
            if (home != null) q.dependencies.add(home);
            // Say the biomes when there are few, the biome tag when there are many.
            if (!where.isEmpty() && where.size() <= 12)
                q.description.add("Look for it in: " + Text.join(where, 4) + ".");
            else if (world.structureBiomeTag.containsKey(s)) {
                String tag = world.structureBiomeTag.get(s);
                String tagName = text.key("tag.worldgen.biome." + Names.namespace(tag)
                        + "." + Names.path(tag).replace('/', '.'), Names.prettify(tag));
                q.description.add("Look for it in: " + tagName + ".");
            }
            addGuideText(q, s);
            // Loot the player can expect inside.
            List<String> loot = lootPreview(p, world.structureLoot.getOrDefault(s, Set.of()));
            if (!loot.isEmpty()) listNote(q, "Its loot can include: " + Text.join(loot, 5) + ".",
                    lootItems(p, world.structureLoot.getOrDefault(s, Set.of())));
            p.add(q, "Exploration");
            p.placeQuest.put(s, q);
        }
        // Secondary definitions of an already-kept name resolve to that name's quest.
        for (String nsName : p.ns)
            for (String s : world.structuresOf(nsName)) {
                // When the kept structure got no quest, for example because the budget ran out,
                // this is null and nothing is mapped.
                Book.Quest q = p.placeQuest.get(structureByName.get(Text.structureFallback(s).toLowerCase()));
                // putIfAbsent keeps any quest a definition already has.
                if (q != null) p.placeQuest.putIfAbsent(s, q);
            }
    }

}
