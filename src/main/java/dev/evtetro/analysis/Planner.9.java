package dev.evtetro.analysis;

import dev.evtetro.Config;
import dev.evtetro.book.Book;
import dev.evtetro.reference.ReferenceHints;
import dev.evtetro.scan.PackData;
import dev.evtetro.util.Names;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plans the quest book. Decides what gets a quest, how quests chain
 * together, and how they are grouped into chapters. Works mod by mod: each
 * mod gets its own chapter (or several, if it is large), and the small mods
 * are pooled into a shared chapter.
 */
public final class Planner {
    /** Canonical order followed by the section dividers. */
    static final List<String> SECTION_ORDER = List.of("Journey", "Exploration", "Creatures", "Resources and Loot",
            "Workstations", "Crafting", "Equipment", "Brewing", "Codex", "Food and Farming", "Building");


    private final Config cfg;
    private final PackData data;
    private final Progression prog;
    private final ReferenceHints hints;
    private final Text text;
    private final Relations relations;

   

    private Map<String, String[]> upgrades;
    private Map<String, List<String>> templateUses;



    /**
     * Picks one parent per quest: its main dependency if that is usable,
     * otherwise the deepest dependency, preferring non-hub quests on ties.
     */
    private Map<Book.Quest, Book.Quest> mainParents(List<Book.Quest> all) {
        // Identity sets, so membership depends on the quest object and not on equals.
        Set<Book.Quest> in = Collections.newSetFromMap(new IdentityHashMap<>());
        in.addAll(all);
        Map<Book.Quest, Book.Quest> parent = new IdentityHashMap<>();
        for (Book.Quest q : all) {
            // The main dependency is used only if it is in this list and still among the quest's
            // dependencies.
            if (q.mainDependency != null && in.contains(q.mainDependency) && q.dependencies.contains(q.mainDependency)) {
                parent.put(q, q.mainDependency);
                continue;
            }
            Book.Quest best = null;
            for (Book.Quest d : q.dependencies) {
                // Dependencies outside this list, and self-dependencies, cannot be parents.
                if (!in.contains(d) || d == q) continue;
                if (best == null || depthOf(d) > depthOf(best)
                        || (depthOf(d) == depthOf(best) && best.key.contains("/hub/") && !d.key.contains("/hub/")))
                    best = d;
            }
            if (best != null) parent.put(q, best);
        }
        return parent;
    }


    /**
     * Splits an oversized mod into sub-chapters. Codex quests and area
     * anchors become heads first, then the best-scoring branches of parts
     * that are still too large are split off, and finally what remains too
     * large is split by the sections of its branches. Chapters with the same
     * name are merged while they stay small enough.
     */
    private List<Map.Entry<String, List<Book.Quest>>> branchSplit(ModPlan p, List<Book.Quest> all, int limit) {
        Map<Book.Quest, Book.Quest> parent = mainParents(all);
        Map<Book.Quest, List<Book.Quest>> kids = new IdentityHashMap<>();
        for (var e : parent.entrySet()) kids.computeIfAbsent(e.getValue(), k -> new ArrayList<>()).add(e.getKey());

        Set<Book.Quest> heads = Collections.newSetFromMap(new IdentityHashMap<>());
        // Heads that share a grouped chapter, mapped to their group name.
        Map<Book.Quest, String> groupOf = new IdentityHashMap<>();
        // For example, a limit of 40 gives 10 and a limit of 80 gives 20.
        int minPart = Math.max(10, limit / 4);


        List<Book.Quest> codexHeads = new ArrayList<>();
        int codexSize = 0;
        for (Book.Quest q : all) {
            Book.Quest par = parent.get(q);
            // A codex quest counts as top level when it has no parent, or its parent is not a
            // codex quest and is either item-less or a hub.
            boolean topLevel = q.key.contains("/codex/")
                    && (par == null || !par.key.contains("/codex/") && (par.item == null || par.key.contains("/hub/")));
            if (topLevel) {
                codexHeads.add(q);
                codexSize += branchSize(q, kids, heads);
            }
        }
        // Codex heads are only grouped when their branches add up to at least 4 quests.
        if (codexSize >= 4)
            for (Book.Quest q : codexHeads) {
                heads.add(q);
                groupOf.put(q, "Codex");
            }

        Map<Book.Quest, String> areas = areaAnchors(p);
        List<Book.Quest> areaOrder = new ArrayList<>(areas.keySet());
        // Anchors are taken shallowest first with the key as tie-break, so results are repeatable.
        // A deeper anchor's size is measured after shallower anchors have become heads.
        areaOrder.sort(Comparator.comparingInt(this::depthOf).thenComparing(q -> q.key));
        for (Book.Quest a : areaOrder) {
            int size = branchSize(a, kids, heads);
            // Skips anchors that are too small and those covering three quarters or more of the
            // mod, e.g. 75 or more of 100 quests.
            if (size >= minPart && size < all.size() * 0.75) heads.add(a);
        }


        // Each pass adds at most one head, and the loop stops when no candidate scores above zero.
        // The guard caps the work at 200 heads.
        for (int guard = 0; guard < 200; guard++) {
            Map<Book.Quest, List<Book.Quest>> members = members(all, parent, heads);
            Book.Quest bestHead = null;
            double bestScore = 0;
            for (var part : members.entrySet()) {
                int n = part.getValue().size();
                // Parts up to 15% over the limit are left alone, e.g. up to 46 quests for a limit
                // of 40.
                if (n <= limit * 1.15) continue;
                for (Book.Quest c : part.getValue()) {
                    if (c == part.getKey() || heads.contains(c) || !kids.containsKey(c)) continue;
                    int size = branchSize(c, kids, heads);
                    // A split must take at least minPart quests and leave at least minPart / 2
                    // behind, so neither side becomes a tiny chapter.
                    if (size < minPart || n - size < minPart / 2) continue;
                    // Balanced splits score highest because of the smaller half. Area anchors gain
                    // a full limit, and hubs, Journey quests and stations gain 3 each.
                    double sc = Math.min(size, n - size) + (areas.containsKey(c) ? limit : 0)
                            + ((c.key.contains("/hub/") || c.section.equals("Journey")) ? 3 : 0)
                            + (c.item != null && prog.stationTypes.containsKey(c.item) ? 3 : 0);
                    // Penalises branches that would be oversized themselves, e.g. size 60 with
                    // limit 40 loses 10.
                    if (size > limit * 1.15) sc -= (size - limit) * 0.5;
                    if (sc > bestScore) {
                        bestScore = sc;
                        bestHead = c;
                    }
                }
            }
            if (bestHead == null) break;
            heads.add(bestHead);
        }


        Map<Book.Quest, List<Book.Quest>> members = members(all, parent, heads);
        for (var part : new ArrayList<>(members.entrySet())) {
            if (part.getValue().size() <= limit * 1.15) continue;
            Set<Book.Quest> inPart = Collections.newSetFromMap(new IdentityHashMap<>());
            inPart.addAll(part.getValue());
            List<Book.Quest> branches = new ArrayList<>();
            Book.Quest fan = part.getKey();
            // The null key holds quests whose parent chain reaches no head.
            if (fan == null) { // the part without a head starts from its single root, if any
                List<Book.Quest> roots = new ArrayList<>();
                for (Book.Quest q : part.getValue()) if (!parent.containsKey(q)) roots.add(q);
                fan = roots.size() == 1 ? roots.get(0) : null;
                if (fan == null) branches.addAll(roots);
            }
            // Follows a chain of single children down to the first quest that fans out, so the
            // fan's children become the branches.
            while (fan != null) {
                List<Book.Quest> ks = new ArrayList<>();
                for (Book.Quest c : kids.getOrDefault(fan, List.of()))
                    if (inPart.contains(c)) ks.add(c);
                // Stops at the first quest without exactly one child in this part, or at one whose
                // only child has no children.
                if (ks.size() != 1 || !kids.containsKey(ks.get(0))) { // a fan, or the end of the spine
                    branches.addAll(ks);
                    break;
                }
                // Descend the spine to find the real fan.
                fan = ks.get(0);
            }
            // Branches of large enough sections become grouped chapters.
            Map<String, List<Book.Quest>> bySection = new LinkedHashMap<>();
            Map<String, Integer> sizeOf = new HashMap<>();
            for (Book.Quest b : branches) {
                String sec = mainSection(b, kids, heads);
                bySection.computeIfAbsent(sec, k -> new ArrayList<>()).add(b);
                sizeOf.merge(sec, branchSize(b, kids, heads), Integer::sum);
            }
            int remaining = part.getValue().size();
            List<String> secs = new ArrayList<>(bySection.keySet());
            // Largest sections are split off first.
            secs.sort(Comparator.comparingInt(s -> -sizeOf.get(s)));
            for (String sec : secs) {
                int n = sizeOf.get(sec);
                // Splitting stops once what remains fits the limit.
                if (n < minPart || remaining - n < minPart / 2 || remaining <= limit) continue;
                for (Book.Quest b : bySection.get(sec)) {
                    heads.add(b);
                    groupOf.put(b, sec);
                }
                remaining -= n;
            }
        }


        members = members(all, parent, heads);
        Map<Object, List<Book.Quest>> chapters = new LinkedHashMap<>();
        Map<Object, Book.Quest> firstHead = new HashMap<>();
        Map<Object, String> names = new HashMap<>();
        List<Book.Quest> order = new ArrayList<>(members.keySet());
        // Boolean false sorts before true, so quests without a head (the null key) and non-heads
        // come first and "start" becomes the first chapter; a null key sorts at depth -1.
        order.sort(Comparator.comparing((Book.Quest h) -> h != null && heads.contains(h))
                .thenComparingInt(h -> h == null ? -1 : depthOf(h))
                .thenComparing(h -> h == null ? "" : h.key));
        for (Book.Quest h : order) {
            // Grouped heads share a chapter only when both the group name and the parent quest
            // match, so sibling branches of one section merge but branches of the same section
            // under different parents stay apart.
            Object key = (h == null || !heads.contains(h)) ? "start"
                    : groupOf.containsKey(h) ? "group:" + groupOf.get(h) + "|" + System.identityHashCode(parent.get(h)) : h;
            chapters.computeIfAbsent(key, k -> new ArrayList<>()).addAll(members.get(h));
            firstHead.putIfAbsent(key, h);
            if (!names.containsKey(key))
                names.put(key, h == null || !heads.contains(h) ? "Getting Started"
                        : groupOf.containsKey(h) ? sectionTitle(p, groupOf.get(h))
                        : chapterName(p, h, areas));
        }
        Map<String, List<Book.Quest>> byName = new LinkedHashMap<>();
        List<Map.Entry<String, List<Book.Quest>>> out = new ArrayList<>();
        for (var e : chapters.entrySet()) {
            String name = names.get(e.getKey());

            // A chapter named after the mod itself would repeat the book's title, so it is
            // renamed.
            if (english(name).equalsIgnoreCase(p.name)) name = "Milestones";
            List<Book.Quest> same = byName.get(name.toLowerCase());
            // A chapter whose name is already taken is merged into the earlier one while the total
            // stays within 1.3 times the limit, e.g. up to 52 quests for a limit of 40. Otherwise
            // it gets a numbered name.
            if (same != null && same.size() + e.getValue().size() <= limit * 1.3) {
                same.addAll(e.getValue());
                continue;
            }
            String unique = name;
            int n = 2;
            while (byName.containsKey(unique.toLowerCase()))
                unique = name + " " + Codex.roman(n++);
            List<Book.Quest> qs = new ArrayList<>(e.getValue());
            // Names are stored lowercased, so chapter names clash regardless of case.
            byName.put(unique.toLowerCase(), qs);
            out.add(Map.entry(unique, qs));

        }

        return out;
    }

    /**
     * The section most quests of a branch belong to. Guide quests count as
     * Journey, and Journey votes weigh less than the others.
     */
    private String mainSection(Book.Quest b, Map<Book.Quest, List<Book.Quest>> kids, Set<Book.Quest> heads) {
        Map<String, Double> votes = new HashMap<>();
        Deque<Book.Quest> todo = new ArrayDeque<>(List.of(b));
        while (!todo.isEmpty()) {
            Book.Quest x = todo.poll();
            String sec = x.key.contains("/guide/") ? "Journey" : x.section;
            // Journey votes weigh 0.6. For example, 3 Journey quests (1.8) lose to 2 Crafting
            // quests (2.0).
            votes.merge(sec, sec.equals("Journey") ? 0.6 : 1.0, Double::sum);
            for (Book.Quest c : kids.getOrDefault(x, List.of()))
                if (!heads.contains(c)) todo.add(c);
        }
        // The branch root always votes, so the fallback is not reached.
        return votes.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(b.section);
    }

    private String sectionTitle(ModPlan p, String section) {
        if (section.equals("Codex")) return p.codexTitle != null ? p.codexTitle : "Codex";
        if (section.equals("Journey")) return "Milestones";
        String[] hub = HUBS.get(section);
        return hub != null ? hub[0] : section;
    }

    private static Map<Book.Quest, List<Book.Quest>> members(List<Book.Quest> all, Map<Book.Quest, Book.Quest> parent, Set<Book.Quest> heads) {
        Map<Book.Quest, List<Book.Quest>> out = new LinkedHashMap<>();
        for (Book.Quest q : all) {
            Book.Quest x = q;
            int guard = 0;
            while (x != null && !heads.contains(x) && parent.containsKey(x) && guard++ < 500) x = parent.get(x);
            Book.Quest head = (x != null && heads.contains(x)) ? x : null;
            out.computeIfAbsent(head, k -> new ArrayList<>()).add(q);
        }
        return out;
    }

    /**
     * Recursive. Counts the quest itself and stops at other heads, so a head's branch excludes the
     * branches split off below it.
     */
    private static int branchSize(Book.Quest q, Map<Book.Quest, List<Book.Quest>> kids, Set<Book.Quest> heads) {
        int n = 1;
        for (Book.Quest c : kids.getOrDefault(q, List.of()))
            if (!heads.contains(c)) n += branchSize(c, kids, heads);
        return n;
    }

    /** Names a branch chapter after what it is about, best evidence first. */
    private String chapterName(ModPlan p, Book.Quest head, Map<Book.Quest, String> areas) {
        if (areas.containsKey(head)) return areas.get(head);
        for (Book.Task t : head.tasks) {
            switch (t.kind) {
                case KILL, OBSERVE_ENTITY -> { return text.entity(t.target); }
                case BIOME -> { return text.biome(t.target); }
                case STRUCTURE -> { return text.structure(t.target); }
                case DIMENSION -> { return text.dimension(t.target); }
                default -> {}
            }
        }
        // Journey quests are named by their title before their item.
        if (head.item != null && !head.section.equals("Journey")) return text.item(head.item);
        return head.title != null ? head.title
                : head.item != null ? text.item(head.item)
                : Text.lit(p.name);
    }

    private Book.Chapter newChapter(String key, String title, String modId, ModPlan p) {
        Book.Chapter ch = new Book.Chapter(key);
        ch.title = title;
        ch.modId = modId;
        ch.filename = Names.filename(modId);
        ch.icon = chapterIcon(new ArrayList<>(p.quests.values()), null);
        return ch;
    }

    private String chapterIcon(List<Book.Quest> quests, String fallback) {
        String best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (Book.Quest q : quests) {
            String icon = q.icon != null ? q.icon : q.item;
            if (icon == null) continue;
            // Journey quests get a 2 point edge for the chapter icon.
            double s = score(icon) + (q.section.equals("Journey") ? 2 : 0);
            if (s > bestScore) {
                bestScore = s;
                best = icon;
            }
        }
        return best != null ? best : fallback;
    }

    private String summary(ModPlan p) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Book.Quest q : p.quests.values()) counts.merge(q.section, 1, Integer::sum);
        List<String> parts = new ArrayList<>();
        for (String s : SECTION_ORDER) {
            if (counts.containsKey(s)) {
                String name = s.equals("Codex") && p.codexTitle != null ? p.codexTitle : s;
                parts.add(name);
            }
        }
        return Text.lit("A guided tour of " + p.name + ": " + String.join(", ", parts) + ".");
    }

    private Book.Chapter oddsAndEnds(List<ModPlan> small) {
        Book.Chapter ch = new Book.Chapter("misc");
        ch.title = "Odds and Ends";
        ch.filename = "misc";
        ch.subtitle.add("Smaller mods with just a few things to try.");
        for (ModPlan p : small)
            for (Book.Quest q : p.quests.values()) {
                // The mod name is appended to any existing subtitle. The section is replaced by
                // the mod name, so the shared chapter sorts quests by mod.
                q.subtitle = q.subtitle == null ? Text.lit(p.name) : q.subtitle + " - " + Text.lit(p.name);
                q.section = Text.lit(p.name);
                ch.quests.add(q);
            }
        ch.icon = chapterIcon(ch.quests, null);
        return ch;
    }

    /**
     * Gives quests without dependencies links to the quests of other mods
     * that provide their item's nearest ancestors (diamond pickaxe -> diamond).
     * Only ancestors that are themselves quest items count, intermediates are
     * skipped past.
     */
    private void linkAcrossMods(List<ModPlan> plans) {
        Map<String, Book.Quest> global = new HashMap<>();
        for (ModPlan p : plans)
            for (var e : p.itemProvider.entrySet())
                global.putIfAbsent(e.getKey(), e.getValue());

        for (ModPlan p : plans)
            for (Book.Quest q : p.quests.values()) {
                // Only root quests with an item get cross-mod links.
                if (!q.dependencies.isEmpty() || q.item == null) continue;
                for (String a : nearestChosenAncestors(q.item, global.keySet())) {
                    Book.Quest dep = global.get(a);
                    // Quests of the same mod are skipped, so only links across mods are added.
                    if (dep == null || dep == q || p.quests.containsValue(dep)) continue;
                    // dependsOn is true when dep already leads back to q, and adding it would
                    // close a cycle.
                    if (dependsOn(dep, q)) continue; // keep the graph acyclic
                    q.dependencies.add(dep);
                }
            }
    }

    /** Whether an item is a storage block crafted from 4 or 9 of one ingredient. */
    boolean isStorageBlock(String item) {
        String p = Names.path(item);
        // The cheap name test runs before the recipe lookup.
        if (!p.endsWith("_block") && !p.startsWith("block_of_") && !p.contains("compressed")
                && !p.endsWith("_storage")) return false;
        var rs = prog.producers.get(item);
        if (rs == null) return false;
        for (Progression.Recipe r : rs)
            if (r.info.isCrafting() && (r.info.slots == 9 || r.info.slots == 4) && r.inputs.size() >= 1) {
                Set<String> distinct = new HashSet<>();
                for (Set<String> s : r.inputs) distinct.add(prog.cheapest(s));
                if (distinct.size() == 1) return true;
            }
        return false;
    }

    double score(String item) {
        double s = 0;
        // Log base 2 of usage plus one, e.g. usage 7 adds 1.6 * 3 = 4.8.
        s += 1.6 * (Math.log1p(prog.usageOf(item)) / Math.log(2));
        // Depth is capped at 10, so it adds at most 4.5.
        s += 0.45 * Math.min(prog.depthOf(item), 10);
        // Stations gain 4 plus 0.5 per station type, capped at 2 extra, reached at 4 types.
        if (prog.stationTypes.containsKey(item)) s += 4.0 + Math.min(2.0, prog.stationTypes.get(item).size() * 0.5);
        else if (Taxonomy.hasMachineWord(item)) s += 2.5;
        if (Taxonomy.isGear(item)) s += 1.5;


        if (!prog.hasRecipe(item) || prog.natural.contains(item)) s -= 1.0;
        if (prog.decorative(item)) s -= 2.0;

        s += 6.0 * hints.popularity(item);
        if (relations != null && relations.keyItems.contains(item)) s += 4.0;
        if (smithingTemplates().contains(item)) s += 3.0;
        return s;
    }

    /** Smithing upgrades found in the recipes, as output -> [template, base, addition]. */
    Map<String, String[]> upgrades() {
        // Built once on first use. templateUses is filled in the same pass, so it is only valid
        // after this has run.
        if (upgrades == null) {
            upgrades = new HashMap<>();
            templateUses = new LinkedHashMap<>();
            for (Progression.Recipe r : prog.recipes)
                if (Names.path(r.info.type).contains("smithing") && r.info.roles.containsKey("base")
                        && r.info.roles.containsKey("addition")) {
                    String base = roleItem(r, "base"), addition = roleItem(r, "addition"), template = roleItem(r, "template");
                    for (String out : r.outputs)
                        if (base != null && addition != null && !out.equals(base)) {
                            upgrades.putIfAbsent(out, new String[]{template, base, addition});
                            if (template != null)
                                templateUses.computeIfAbsent(template, k -> new ArrayList<>()).add(out);
                        }
                }
        }
        return upgrades;
    }

    Set<String> smithingTemplates() {
        upgrades();
        return templateUses.keySet();
    }

    private String roleItem(Progression.Recipe r, String role) {
        Integer i = r.info.roles.get(role);
        // A role index past the inputs yields null, like a missing role.
        return i == null || i >= r.inputs.size() ? null : prog.cheapest(r.inputs.get(i));
    }

    /** The line telling how to smith an item from its base, or null if it is no smithing upgrade. */
    private String upgradeLine(String item, List<String> setPieces) {
        String[] u = upgrades().get(item);
        if (u == null) return null;
        String base;
        // Pieces of a set with different bases get one combined wording instead of each base item.
        if (setPieces != null && setPieces.size() > 1) {

            List<String> bases = new ArrayList<>();
            for (String piece : setPieces) {
                String[] pu = upgrades().get(piece);
                if (pu != null && !bases.contains(pu[1])) bases.add(pu[1]);
            }
            boolean armor = setPieces.stream().anyMatch(x -> slotOf(x) >= 0);
            base = bases.size() > 1 ? (armor ? "each piece of " : "each of your ") + Text.lit(setName(bases, armor)) : text.item(u[1]);
        } else base = text.item(u[1]);
        return "Upgrade: put " + base + " in a " + text.item("minecraft:smithing_table") + " with "
                + (u[0] != null ? text.item(u[0]) + " and " : "") + text.item(u[2]) + ".";
    }


    /** Zero when XP rewards are disabled, otherwise between 1 and 500. */
    int xpFor(int tier) {
        if (cfg.xpRewardMultiplier <= 0) return 0;
        // For example, tier 3 with multiplier 1 gives 10 + 45 = 55. Tiers above 15 give no more,
        // and multiplier 3 at tier 15 gives 705, clamped to 500.
        double xp = (10 + 15 * Math.min(tier, 15)) * cfg.xpRewardMultiplier;
        return (int) Math.max(1, Math.min(500, Math.round(xp)));
    }

    int scaledXp(int xp) {
        if (cfg.xpRewardMultiplier <= 0) return 0;
        // Small results round up to 1, e.g. 20 * 0.01 = 0.2 gives 1. The ceiling is 1000.
        return (int) Math.max(1, Math.min(1000, Math.round(xp * cfg.xpRewardMultiplier)));
    }

    static boolean dependsOn(Book.Quest a, Book.Quest b) {
        // A quest counts as depending on itself.
        if (a == b) return true;
        Deque<Book.Quest> todo = new ArrayDeque<>(a.dependencies);
        // The seen set stops cycles and shared ancestors from being walked twice.
        Set<Book.Quest> seen = new HashSet<>();
        while (!todo.isEmpty()) {
            Book.Quest x = todo.poll();
            if (x == b) return true;
            if (seen.add(x)) todo.addAll(x.dependencies);
        }
        return false;
    }

    /**
     * Walks an item's chosen recipe tree and returns the closest ancestors
     * that are quest items. Quest items on different branches are all
     * returned, so multi-input recipes get all their ingredients as
     * prerequisites, not just the one cheapest branch.
     */
    Set<String> nearestChosenAncestors(String item, Set<String> chosen) {
        Set<String> out = new LinkedHashSet<>();
        // Natural items and items without a chosen recipe have no ancestors.
        Progression.Recipe r = prog.natural.contains(item) ? null : prog.best.get(item);
        if (r == null) return out;
        int myDepth = prog.depthOf(item);
        // Work queue of [item, steps away from the quest item] pairs.
        Deque<String[]> todo = new ArrayDeque<>();
        Set<String> seen = new HashSet<>();
        seen.add(item);
        // Steps travel as a string in the pair and are parsed back when polled.
        for (Set<String> slot : r.inputs) todo.add(new String[]{pickInput(slot, chosen), "1"});
        while (!todo.isEmpty()) {
            String[] cur = todo.poll();
            String x = cur[0];
            int steps = Integer.parseInt(cur[1]);
            // Breadth first with a seen set, so each item is visited once, by its shortest route.
            if (x == null || !seen.add(x)) continue;
            if (chosen.contains(x)) {
                // Only ancestors strictly shallower than the item count.
                if (prog.depthOf(x) < myDepth) out.add(x);
                continue; // a chosen ancestor covers everything above it
            }
            // Beyond 6 recipe steps the search stops expanding.
            if (steps >= 6) continue;
            Progression.Recipe xr = prog.natural.contains(x) ? null : prog.best.get(x);
            if (xr == null) continue;
            for (Set<String> slot : xr.inputs) todo.add(new String[]{pickInput(slot, chosen), String.valueOf(steps + 1)});
        }
        return out;
    }

    private String pickInput(Set<String> slot, Set<String> chosen) {
        // Prefer the shallowest alternative that already has a quest, then the cheapest.
        String chosenAlt = null;
        for (String a : slot)
            if (chosen.contains(a) && (chosenAlt == null || prog.depthOf(a) < prog.depthOf(chosenAlt))) chosenAlt = a;
        return chosenAlt != null ? chosenAlt : prog.cheapest(slot);
    }

    Progression progression() {
        return prog;
    }

    PackData data() {
        return data;
    }

    Text text() {
        return text;
    }
}
