package dev.evtetro.analysis;

import dev.evtetro.Config;
import dev.evtetro.book.Book;
import dev.evtetro.scan.Conditions;
import dev.evtetro.scan.PackData;
import dev.evtetro.util.Json;
import dev.evtetro.util.Names;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Planner {

    /**
     * Items that are never used as quest icons.
     */
    public static final Set<String> NOT_ICONS = Set.of("minecraft:barrier", "minecraft:air", "minecraft:structure_void",
            "minecraft:light", "minecraft:command_block", "minecraft:debug_stick", "minecraft:jigsaw",
            "minecraft:structure_block");
    private final Config cfg;
    private final PackData data;
    private final Progression prog;
    private final Text text;
    private final WorldIndex world;
    private final Conditions.Context conditions;
    private final Guides guides;
    private final Codex codex;
    private final Relations relations;
    /**
     * Lowercase namespace:path ids embedded in arbitrary text.
     */
    private static final Pattern ID_IN_TEXT = Pattern.compile("([a-z0-9_.-]+:[a-z0-9_./-]+)");
    /** The advancement id behind each advancement quest, keyed by quest identity. */
    private final Map<Book.Quest, String> actionOf = new IdentityHashMap<>();

    // ---- guides ----
    private void planGuides(ModPlan p) {
        List<Guides.Overview> all = new ArrayList<>();
        for (String ns : p.ns) all.addAll(guides.overviews(ns));
        Book.Quest prev = null; int i = 0;
        for (Guides.Overview o : all) {
            Book.Quest q = Book.Quest.of(p.key("guide", String.valueOf(i++)));
            q.title = Text.lit(o.title);
            q.subtitle = Text.lit("From " + o.book);
            for (String line : paragraphs(o.text)) q.description.add(Text.lit(line));
            if (guides.readable(o.book)) q.description.add("&8Read more in " + Text.lit(o.book) + ".&r");
            // A guide icon is used only when it is a known item.
            q.icon = (o.icon != null && prog.knownItems.contains(o.icon)) ? o.icon : "minecraft:book";
            q.shape = "rsquare"; q.xp = scaledXp(10);
            q.tier = 0;
            if (prev != null) q.dependencies.add(prev);                           // reads in order
            p.add(q, "Journey");
            // The first guide never records mentions. Later guides use putIfAbsent, so the
            // earliest guide mentioning an id keeps it.
            if (p.firstGuide == null) p.firstGuide = q;
            else for (String m : o.mentions) p.guideMentions.putIfAbsent(m, q);
            prev = q;
        }
    }

    private static List<String> paragraphs(String text) {
        List<String> out = new ArrayList<>();
        // The lookarounds keep the punctuation on its sentence. A split only happens before a
        // capital, digit, quote or parenthesis, so "e.g. foo" stays whole.
        String[] sentences = text.split("(?<=[.!?])\\s+(?=[A-Z0-9\"'(])");
        StringBuilder cur = new StringBuilder();
        for (String s : sentences) {
            // A chunk is flushed when the next sentence would take it past 220 characters, for
            // example 150 + 100 = 250. One sentence longer than 220 still stays whole. An empty
            // line separates the paragraphs.
            if (cur.length() > 0 && cur.length() + s.length() > 220) {
                out.add(cur.toString()); out.add(""); cur.setLength(0);
            }
            if (cur.length() > 0) cur.append(' ');
            cur.append(s.trim());
        }
        if (cur.length() > 0) out.add(cur.toString());
        return out;
    }

    // ---- codex ----
    private void planCodex(ModPlan p) {
        List<String> kinds = new ArrayList<>();
        for (Codex.Group g : codex.groups(p.ns)) {
            // Potions are skipped entirely when the mod has brewed potions.
            if (g.kind.equals("Potions") && !p.brewedPotions.isEmpty()) continue;
            kinds.add(g.kind);
            boolean described = false;
            // One entry with a description is enough to give the group per-entry listings.
            for (Codex.Entry e : g.entries) described |= e.desc != null;

            // One bare node summarizing the whole category.
            if (!described) {
                Book.Quest q = codexQuest(p, g, "all", Text.lit(g.kind), g.icon);
                List<String> names = new ArrayList<>();
                for (Codex.Entry e : g.entries) names.add(e.name);
                q.description.add(Text.lit(p.name + " adds these " + g.kind.toLowerCase() + ":"));
                q.description.add(Text.join(names, 40) + ".");
                p.add(q, "Codex");
            } else {
                // Enchantments are grouped by the item they apply to when that works out;
                // everything else is listed in chunks.
                if (g.kind.equals("Enchantments") && planEnchantmentsByItem(p, g)) continue;
                chunked(p, g, g.entries, "all", Text.lit(g.kind), g.icon, null, true);
            }
        }
        if (!kinds.isEmpty()) {
            // Three or more kinds join as "Blocks, Items and Mobs".
            p.codexTitle = kinds.size() == 1 ? kinds.get(0)
                : kinds.size() == 2 ? kinds.get(0) + " and " + kinds.get(1)
                : String.join(", ", kinds.subList(0, kinds.size() - 1)) + " and " + kinds.get(kinds.size() - 1);
        }
    }

    /**
     * Group enchantments by an item of this mod that they apply to and that has a quest.
     * Returns false when fewer than two such items exist, leaving the plain chunking to the caller.
     */
    private boolean planEnchantmentsByItem(ModPlan p, Codex.Group g) {
        Map<String, List<Codex.Entry>> byItem = new LinkedHashMap<>();
        List<Codex.Entry> general = new ArrayList<>();
        for (Codex.Entry e : g.entries) {
            String target = null;
            for (String t : e.targets) {
                if (p.owns(t) && p.itemProvider.containsKey(t)) { target = t; break; }
            }
            // Entries for more than three targets go to the general list even when one of those
            // targets is an owned item with a quest.
            if (target == null || e.targets.size() > 3) general.add(e);
            else byItem.computeIfAbsent(target, k -> new ArrayList<>()).add(e);
        }
        // Nothing has been added to the plan yet, so returning false leaves the caller free to
        // chunk the whole group.
        if (byItem.size() < 2) return false;

        List<String> items = new ArrayList<>(byItem.keySet());
        items.sort(Comparator.comparingInt((String i) -> p.itemProvider.get(i).tier).thenComparing(i -> i));
        for (String item : items) {
            List<Codex.Entry> list = byItem.get(item);
            Book.Quest t = p.itemProvider.get(item);
            chunked(p, g, list, Names.path(item), text.item(item) + " Enchantments", item, t, false);
            // Also list them on the quest for the item itself.
            List<String> names = new ArrayList<>();
            for (Codex.Entry e : list) names.add(e.name);
            // The provider quest may be about some other item; the note is only added when the
            // quest's own item is this one.
            if (t.item != null && t.item.equals(item))
                t.description.add("Enchantments for it: " + Text.join(names, 8) + ".");
        }
        if (!general.isEmpty())
            chunked(p, g, general, "other",
                Text.lit(general.size() == g.entries.size() ? "Enchantments" : "Other Enchantments"),
                g.icon, null, true);
        return true;
    }

    private void chunked(ModPlan p, Codex.Group g, List<Codex.Entry> entries, String sub,
                         String title, String icon, Book.Quest after, boolean withTarget) {
        int perQuest = 10;
        // This is ceiling division capped at 12 parts. For example, 25 entries give 3 parts (10,
        // 10, 5), while 130 entries give 12 parts of 10 with the last 10 named only in the "Also"
        // line.
        int parts = Math.min(12, (entries.size() + perQuest - 1) / perQuest);
        Book.Quest firstPart = null;
        for (int part = 0; part < parts; part++) {
            List<Codex.Entry> chunk = entries.subList(part * perQuest,
                Math.min(entries.size(), (part + 1) * perQuest));
            Book.Quest q = codexQuest(p, g, sub + "/" + part,
                title + (parts > 1 ? " " + Codex.roman(part + 1) : ""), icon);
            // Parts step one tier each, starting one tier past the after quest or at tier 1; for
            // example, an after quest at tier 2 puts part 1 at tier 4.
            q.tier = (after != null ? after.tier + 1 : 1) + part;
            for (Codex.Entry e : chunk) {
                StringBuilder line = new StringBuilder("&e").append(e.name).append("&r");
                String detail = e.detail(withTarget);
                if (detail != null) line.append(" &7(").append(detail).append(")&r");
                if (e.desc != null) line.append(": ").append(e.desc);
                q.description.add(line.toString());
            }
            if (part == parts - 1 && entries.size() > parts * perQuest) {
                List<String> rest = new ArrayList<>();
                for (Codex.Entry e : entries.subList(parts * perQuest, entries.size())) rest.add(e.name);
                q.description.add("");
                q.description.add("Also: " + Text.join(rest, 60) + ".");
            }
            // Every later part depends on the first part rather than on the part before it. The
            // first part depends on the after quest, if there is one.
            Book.Quest parent = firstPart != null ? firstPart : after;
            if (parent != null) q.dependencies.add(parent);
            p.add(q, "Codex");
            if (firstPart == null) firstPart = q;
        }
    }

    private Book.Quest codexQuest(ModPlan p, Codex.Group g, String sub, String title, String icon) {
        Book.Quest q = Book.Quest.of(p.key("codex", g.kind.toLowerCase() + "/" + sub));
        q.title = title;
        String kind = g.kind.toLowerCase();
        // The kind is singularised only for a single entry: "entities" becomes "entity" and
        // "enchantments" becomes "enchantment".
        if (g.entries.size() == 1 && kind.endsWith("s")) kind = kind.endsWith("ies")
            ? kind.substring(0, kind.length() - 3) + "y" : kind.substring(0, kind.length() - 1);
        q.subtitle = Text.lit((g.entries.size() == 1 ? "The " : "All the ") + kind + " in " + p.name);
        q.icon = icon; q.shape = "rsquare"; q.xp = scaledXp(10); q.tier = 1;
        return q;
    }

    /** Attach the best guide note for an id to a quest, with a pointer to its book when readable. */
    private void addGuideText(Book.Quest q, String id) {
        if (!cfg.includeGuidebooks || id == null) return;
        // The flag tells guides.best whether this is an advancement quest.
        Guides.Note n = guides.best(id, actionOf.containsKey(q));
        if (n == null) return;
        // For vanilla ids on advancement quests, only take notes from a book of the quest's
        // own namespace or of a namespace owned by the same mod.
        if (actionOf.containsKey(q) && Names.namespace(id).equals("minecraft")) {
            String questNs = Names.namespace(actionOf.get(q));
            String bookNs = n.book == null ? null : guides.bookNamespace(n.book);
            String owner = bookNs == null ? null : data.namespaceOwner.get(bookNs);
            // A note whose book has no known namespace is always rejected for vanilla ids on
            // advancement quests.
            if (bookNs == null || (!bookNs.equals(questNs)
                    && !(owner != null && owner.equals(data.namespaceOwner.get(questNs)))))
                return;
        }
        // Skip when the description already holds this text.
        String note = Guides.plain(n.text).toLowerCase(Locale.ROOT);
        for (String line : q.description) {
            String l = line;
            // A line of the form {key} is compared using its lang text when the key exists.
            if (l.startsWith("{") && l.endsWith("}") && data.lang.containsKey(l.substring(1, l.length() - 1)))
                l = data.lang.get(l.substring(1, l.length() - 1));
            l = Guides.plain(l).toLowerCase(Locale.ROOT);
            // Lines of 15 characters or fewer are ignored, so short words do not count as a match.
            // Containment in either direction counts as a duplicate.
            if (l.length() > 15 && (note.contains(l) || l.contains(note))) return;
        }
        if (n.stats != null) q.description.add("&7" + Text.lit(n.stats) + "&r");
        q.description.add("&7&o" + Text.lit(n.text) + "&r");
        if (n.priority < 2 && guides.readable(n.book)) {
            // A blank entry, or one containing a dot, gets no ": entry" suffix.
            String entry = (n.entry == null || n.entry.isBlank() || n.entry.contains("."))
                ? "" : ": " + Text.lit(n.entry);
            q.description.add("&8More in " + Text.lit(n.book) + entry + "&r");
        }
    }

    private static final Pattern PASSIVE_WORDS = Pattern.compile("\\b(passive|peaceful|docile|harmless|can be tamed|tameable|timid|neutral|herbivores?|if provoked|when provoked|unless provoked|if attacked|when attacked|does not harbor malice|won't attack|will not attack|never attack)\\b");
    private static final Pattern HOSTILE_WORDS = Pattern.compile("\\b(hostile|aggressive|will attack|attacks? (players|anything|on sight|intruders)|predators?|predatory|on sight)\\b");

    /**
     * Does a guide describe this mob as passive or hostile? Only notes with priority 1 or
     * better count.
     *
     *  @return null when the guides say nothing, else the hostile flag
     */
    private Boolean guideHostility(String entity) {
        Guides.Note n = guides.best(entity);
        // Priority above 1 is ignored, as is a missing note.
        if (n == null || n.priority > 1) return null;
        // The full entry text decides first; otherwise fall back to the note itself.
        String full = guides.entryText(entity);
        // The full entry decides only when it settles something; a null from it falls through to
        // the note text.
        Boolean byFull = full == null ? null : temper(full.toLowerCase(Locale.ROOT));
        return byFull != null ? byFull : temper(n.text.toLowerCase(Locale.ROOT));
    }

    /** Temperament word counts over lowercased guide text; null when it settles nothing. */
    private static Boolean temper(String t) {
        int passive = count(PASSIVE_WORDS, t);
        int hostile = count(HOSTILE_WORDS, t);
        if (passive == 0 && hostile == 0) return null;
        // The larger count wins outright.
        if (passive != hostile) return hostile > passive;
        // A tie: the first claim wins.
        Matcher pm = PASSIVE_WORDS.matcher(t), hm = HOSTILE_WORDS.matcher(t);
        // At a tie both counts are nonzero, so both finds succeed. Hostile wins only when its
        // first match starts strictly earlier; equal starts count as passive.
        return hm.find() && pm.find() && hm.start() < pm.start();
    }

    private static int count(Pattern p, String t) {
        Matcher m = p.matcher(t);
        int n = 0;
        while (m.find()) n++;
        return n;
    }

    // ---- advancements ----
    @SuppressWarnings("unchecked")
    private void planAdvancements(ModPlan p) {
        // Keep maps ordered so the journey tree keeps the pack's order.
        Map<String, Map<String, Object>> advs = new LinkedHashMap<>();
        for (var e : data.advancements.entrySet()) {
            if (!p.owns(e.getKey())) continue;
            List<Object> conds = advConditions(e.getValue());
            // A null list means there are no conditions, so the advancement stays active.
            if (conds != null && !Conditions.evalAll(conds, conditions)) continue;   // inactive
            advs.put(e.getKey(), e.getValue());
        }
        Map<String, List<String>> children = new HashMap<>();
        List<String> roots = new ArrayList<>();
        for (var e : advs.entrySet()) {
            String parent = Json.str(e.getValue(), "parent");
            parent = parent == null ? null : Names.normalize(parent);
            // A parent that is outside this mod, inactive or missing makes the advancement a root
            // of its own tree.
            if (parent != null && advs.containsKey(parent)) children.computeIfAbsent(parent, k -> new ArrayList<>()).add(e.getKey());
            else roots.add(e.getKey());
        }
        // Walk the trees depth-first with an explicit stack; the quest budget is shared by all roots.
        roots.sort(String::compareTo);
        Deque<Object[]> todo = new ArrayDeque<>();
        // Roots go in sorted ascending and are pushed in reverse, so the stack pops them in
        // ascending id order.
        for (int i = roots.size() - 1; i >= 0; i--) todo.push(new Object[]{roots.get(i), null, 0});
        int added = 0;
        while (!todo.isEmpty()) {
            Object[] cur = todo.pop();
            String id = (String) cur[0];
            Book.Quest parentQuest = (Book.Quest) cur[1];
            int depth = (Integer) cur[2];
            Map<String, Object> adv = advs.get(id);
            Map<String, Object> display = Json.asMap(adv.get("display"));
            Book.Quest made = null;
            // When there is no display or the shared budget is spent, no quest is made, but the
            // children are still walked. They attach to the nearest ancestor that did get a quest,
            // at that ancestor's depth plus one. Once the budget is used up, the rest of the tree
            // is visited without adding anything.
            if (display != null && added < cfg.maxAdvancementQuestsPerMod) {
                made = advancementQuest(p, id, adv, display, depth);
                if (parentQuest != null) made.dependencies.add(parentQuest);
                else if (p.firstGuide != null) made.dependencies.add(p.firstGuide);
                p.add(made, "Journey"); added++;
            }
            List<String> kids = children.getOrDefault(id, List.of());
            List<String> sorted = new ArrayList<>(kids);
            sorted.sort(String::compareTo);
            for (int i = sorted.size() - 1; i >= 0; i--)     // reversed so branches keep order
                todo.push(new Object[]{sorted.get(i),
                    made != null ? (Object) made : parentQuest, made != null ? depth + 1 : depth});
        }
        p.advancementCount = added;

        // Extra dependencies on advancements that a criterion requires.
        for (var e : advs.entrySet()) {
            Book.Quest q = p.quests.get(p.key("adv", e.getKey()));
            if (q == null) continue;
            for (String need : requiredAdvancements(Json.asMap(e.getValue().get("criteria")))) {
                Book.Quest dq = p.quests.get(p.key("adv", need));
                // Self-dependencies and duplicates are skipped, as are pairs where dependsOn(dq,
                // q) already holds. Quests missing through the budget or a missing display are
                // simply ignored.
                if (dq != null && dq != q && !dependsOn(dq, q) && !q.dependencies.contains(dq)) q.dependencies.add(dq);
            }
        }
    }

    /** All conditions lists an advancement can carry (vanilla, NeoForge, Forge and Fabric keys). */
    private static List<Object> advConditions(Map<String, Object> adv) {
        List<Object> out = null;
        // Lists under all four keys are merged. Null is returned only when none of the keys is
        // present.
        for (String k : new String[]{"conditions", "neoforge:conditions", "forge:conditions", "fabric:load_conditions"}) {
            List<Object> c = Json.asList(adv.get(k));
            if (c != null) { if (out == null) out = new ArrayList<>(); out.addAll(c); }
        }
        return out;
    }

    private Book.Quest advancementQuest(ModPlan p, String id, Map<String, Object> adv,
                                        Map<String, Object> display, int depth) {
        Book.Quest q = Book.Quest.about(p.key("adv", id), null);
        actionOf.put(q, id);
        // Fall back to a title made from the id.
        String fallbackTitle = Names.prettify(Names.path(id));
        q.title = text.component(display.get("title"), fallbackTitle);
        String desc = text.component(display.get("description"), "");
        if (!desc.isBlank()) q.description.add(desc);

        // Tasks: item tasks when every criterion is a plain item pickup, otherwise one
        // advancement task.
        Map<String, Object> criteria = Json.asMap(adv.get("criteria"));
        List<String> items = itemCriteria(adv, criteria);
        if (items != null && !items.isEmpty()) {
            for (String it : items) q.tasks.add(Book.Task.item(it));
        } else {
            q.tasks.add(new Book.Task(Book.TaskKind.ADVANCEMENT, id));
        }

        Map<String, Object> icon = Json.asMap(display.get("icon"));
        // "id" takes precedence over "item".
        String iconId = icon == null ? null : Json.str(icon, "id") != null ? Json.str(icon, "id") : Json.str(icon, "item");
        String iid = iconId == null ? null : Names.normalize(iconId);
        // A known item id named in the icon's nbt/components beats the icon item itself.
        String iconData = icon == null ? "" : icon.get("nbt") != null ? String.valueOf(icon.get("nbt"))
            : icon.get("components") != null ? String.valueOf(icon.get("components")) : "";
        Matcher shownM = ID_IN_TEXT.matcher(iconData);
        while (shownM.find()) {
            String shown = Names.normalize(shownM.group(1));
            // The first id in the icon data wins if it differs from the icon id and is a known,
            // non-technical item that is not in NOT_ICONS.
            if (!shown.equals(iid) && prog.knownItems.contains(shown) && !Taxonomy.isTechnical(shown) && !NOT_ICONS.contains(shown)) { iid = shown; break; }
        }
        boolean usable = iid != null && prog.knownItems.contains(iid) && !Taxonomy.isTechnical(iid) && !NOT_ICONS.contains(iid);
        if (usable) q.icon = iid;
        // Otherwise fall back to the first collected item, then to a spawn egg for an id
        // in the icon data, then to a book.
        else if (items != null && !items.isEmpty()) q.icon = items.get(0);
        else if (iid != null) {
            String egg = null;
            // icon is non-null here, since iid can only be non-null when an icon map exists.
            String nbt = icon.get("nbt") != null ? String.valueOf(icon.get("nbt"))
                : icon.get("components") != null ? String.valueOf(icon.get("components")) : "";
            Matcher m = ID_IN_TEXT.matcher(nbt);
            while (egg == null && m.find()) egg = world.spawnEggs.get(Names.normalize(m.group(1)));
            q.icon = egg != null ? egg : "minecraft:book";
        }
        // Find what the quest is about (its single item first, then a killed or mentioned
        // place/creature) for guide text.
        Set<String> mentioned = new LinkedHashSet<>();
        collectIds(criteria, mentioned);
        int nCriteria = criteria == null ? 0 : criteria.size();
        String about = (items != null && items.size() == 1) ? items.get(0) : null;
        // Kill advancements are placed by the entities they name.
        Set<String> killed = killTargets(criteria);
        // More than three kill targets means the quest is placed by none of them.
        if (!killed.isEmpty() && killed.size() <= 3) {
            for (String e : killed) {
                // putIfAbsent means the first quest visited claims a place or creature, so the
                // walk order decides ownership.
                p.placeQuest.putIfAbsent(e, q);
                if (about == null && guides.best(e) != null) about = e;
            }
        }
        // Advancements with few criteria are placed by the biomes, structures, dimensions
        // and creatures they mention.
        if (nCriteria <= 3) for (String m : mentioned) {
            if (data.biomes.containsKey(m) || data.structures.containsKey(m)
                    || data.dimensions.containsKey(m) || isCreature(m)) {
                p.placeQuest.putIfAbsent(m, q);
                if (about == null && guides.best(m) != null) about = m;
            }
        }
        if (about != null) {
            addGuideText(q, about);
        }

        String frame = Json.str(display, "frame");
        q.tier = depth;
        // The depth passed to xpFor is capped at 12: depth 0 uses 1, and depth 11 and deeper all
        // use 12.
        q.xp = xpFor(Math.min(depth + 1, 12));
        // The multiplier applies after the depth scaling, so a challenge at depth 0 gets three
        // times xpFor(1).
        if ("challenge".equals(frame)) { q.shape = "gear"; q.size = 1.5; q.xp *= 3; }
        else if ("goal".equals(frame)) { q.shape = "rsquare"; q.size = 1.25; q.xp *= 2; }
        // Hidden advancements become optional quests.
        if (Json.bool(display, "hidden", false)) { q.optional = true; q.subtitle = "Secret"; }
        return q;
    }

    /** Creatures and entities named in the conditions of player_killed_entity criteria. */
    private Set<String> killTargets(Map<String, Object> criteria) {
        Set<String> out = new LinkedHashSet<>();
        if (criteria == null) return out;
        for (Object c : criteria.values()) {
            Map<String, Object> cm = Json.asMap(c);
            String trigger = Json.str(cm, "trigger");
            // endsWith matches the trigger with or without a namespace prefix.
            if (trigger == null || !trigger.endsWith("player_killed_entity")) continue;
            Set<String> ids = new LinkedHashSet<>();
            collectIds(cm.get("conditions"), ids);
            for (String id : ids) {
                if (isCreature(id) || relations.isEntity(id)) out.add(id);
            }
        }
        return out;
    }

    /** Advancements set to true under an "advancements" predicate anywhere in the criteria. */
    private static Set<String> requiredAdvancements(Map<String, Object> criteria) {
        Set<String> out = new LinkedHashSet<>();
        if (criteria != null) findAdvancementPredicates(criteria, out);
        return out;
    }

    @SuppressWarnings("unchecked")
    private static void findAdvancementPredicates(Object node, Set<String> out) {
        if (node instanceof Map<?, ?> m) {
            for (var e : m.entrySet()) {
                // Only entries set to true are collected; the contents of an "advancements" map
                // are not searched further.
                if ("advancements".equals(e.getKey()) && e.getValue() instanceof Map<?, ?> am) {
                    for (var a : am.entrySet()) if (Boolean.TRUE.equals(a.getValue()))
                        out.add(Names.normalize(String.valueOf(a.getKey())));
                } else findAdvancementPredicates(e.getValue(), out);
            }
        } else if (node instanceof List<?> l) {
            for (Object o : l) findAdvancementPredicates(o, out);
        }
    }

    /** If every criterion watches inventory_changed for one known item, return those items. */
    @SuppressWarnings("unchecked")
    private List<String> itemCriteria(Map<String, Object> adv, Map<String, Object> criteria) {
        if (criteria == null || criteria.isEmpty()) return null;
        List<Object> req = Json.asList(adv.get("requirements"));
        // A requirements group with more than one criterion is an OR, and item tasks cannot
        // express that, so the whole advancement keeps its advancement task.
        if (req != null) for (Object group : req) {           // only OR groups matter here
            List<Object> g = Json.asList(group); if (g != null && g.size() > 1) return null;
        }
        List<String> items = new ArrayList<>();
        for (Object c : criteria.values()) {
            Map<String, Object> cm = Json.asMap(c);
            String trigger = Json.str(cm, "trigger");
            if (trigger == null || !trigger.endsWith("inventory_changed")) return null;
            Map<String, Object> cond = Json.asMap(cm.get("conditions"));
            List<Object> preds = cond == null ? null : Json.asList(cond.get("items"));
            // The criterion must carry exactly one item predicate, and that predicate must name
            // exactly one concrete item.
            if (preds == null || preds.size() != 1) return null;   // composite predicates: keep advancement task
            Map<String, Object> pred = Json.asMap(preds.get(0));
            Object it = pred == null ? null : pred.get("items");
            if (it == null && pred != null) it = pred.get("item");
            String one = null;
            // Tag references ("#...") are rejected. A list only counts when it holds a single
            // string.
            if (it instanceof String s && !s.startsWith("#")) one = s;
            else if (Json.asList(it) != null && Json.asList(it).size() == 1 && Json.asList(it).get(0) instanceof String s) one = s;
            if (one == null || !prog.knownItems.contains(Names.normalize(one))) return null; // tag or unknown item
            if (!items.contains(Names.normalize(one))) items.add(Names.normalize(one));
        }
        // More than 8 distinct items counts as too broad; duplicates across criteria are added
        // once.
        return items.size() <= 8 ? items : null;   // too broad means not really an item quest
    }

    /** Id-like strings from nested maps and lists, tag markers dropped, in order found. */
    private static void collectIds(Object node, Set<String> out) {
        if (node instanceof String s) {
            // The tag marker is dropped, so tag ids are collected like plain ids.
            if (s.startsWith("#")) s = s.substring(1);
            s = Names.normalize(s);
            if (Names.looksLikeId(s)) out.add(s);
        } else if (node instanceof Map<?, ?> m) for (Object v : m.values()) collectIds(v, out);
        else if (node instanceof List<?> l) for (Object v : l) collectIds(v, out);
    }

    private boolean isCreature(String id) {
        // Exact membership in the creature list for the id's namespace.
        return world.creaturesByNs.getOrDefault(Names.namespace(id), List.of()).contains(id);
    }

}
