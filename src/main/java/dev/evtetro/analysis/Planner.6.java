package dev.evtetro.analysis;

import dev.evtetro.Config;
import dev.evtetro.book.Book;
import dev.evtetro.scan.PackData;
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

public final class Planner {
    private final Config cfg;
    private final PackData data;
    private final Progression prog;
    private final Text text;
    private final WorldIndex world;
    private final Relations relations;
    private Map<String, String[]> upgrades;

    /**
     * Adds notes and dependency edges from the relations index to the quests, then enriches the
     * boss quests.
     */
    private void applyRelations(ModPlan p) {
        for (var e : relations.summons.entrySet()) {
            var bq = p.placeQuest.get(e.getKey());
            if (bq == null || !p.owns(e.getKey())) {
                continue;
            }
            boolean boss = world.bosses.contains(e.getKey());
            boolean natural = !world.spawnBiomes.getOrDefault(e.getKey(), Set.of()).isEmpty();
            Book.Quest summoner = null;
            String summonerItem = null;
            List<String> how = new ArrayList<>();
            for (var l : e.getValue()) {
                // At most two how-to lines, skipping any whose start the quest already shows.
                if (l.text != null && how.size() < 2 && !mentionsText(bq, l.text)) {
                    how.add(l.text);
                }
                if (l.from != null && prog.knownItems.contains(l.from)) {
                    var sq = p.itemProvider.get(l.from);
                    // The first provider that does not itself depend on this quest becomes the summoner.
                    if (summoner == null && sq != null && sq != bq && !dependsOn(sq, bq)) {
                        summoner = sq;
                        summonerItem = l.from;
                    } else if (summonerItem == null) {
                        summonerItem = l.from;
                    }
                }
            }
            if (summonerItem != null) {
                listNote(bq, (Relations.altarLike(summonerItem) ? "Summon it at: " : "Summon it with: ")
                        + text.item(summonerItem) + ".", List.of(summonerItem));
            }
            for (String h : how) {
                bq.description.add(note(h));
            }
            // Only bosses and creatures that never spawn naturally are made to wait for their summoner.
            if (summoner != null && (boss || !natural)) {
                if (!bq.dependencies.contains(summoner)) {
                    bq.dependencies.add(summoner);
                }
                bq.mainDependency = summoner;
                summoner.description.add("Use it to summon: " + text.entity(e.getKey()) + ".");
            }
        }
        for (var e : relations.advSummons.entrySet()) {
            var aq = p.quests.get(p.key("adv", e.getKey()));
            var bq = p.placeQuest.get(e.getValue());
            // Skips pairs where linking would close a cycle.
            if (aq == null || bq == null || aq == bq || dependsOn(aq, bq)) {
                continue;
            }
            if (!bq.dependencies.contains(aq)) {
                bq.dependencies.add(aq);
            }
            bq.mainDependency = aq;
        }
        for (var e : relations.opens.entrySet()) {
            var kq = p.itemProvider.get(e.getKey());
            if (kq == null || !p.owns(e.getKey())) {
                continue;
            }
            Set<String> targets = new LinkedHashSet<>();
            String line = null;
            boolean vault = false;
            for (var l : e.getValue()) {
                if (l.to != null) {
                    targets.add(l.to);
                }
                if (l.text != null) {
                    // Case-insensitive. One matching line is enough to set the flag for all
                    // targets of this key.
                    vault |= l.text.toLowerCase(Locale.ROOT).contains("vault");
                    if (line == null && !mentionsText(kq, l.text)) {
                        line = l.text;
                    }
                }
            }
            List<String> names = new ArrayList<>();
            for (String t : targets) {
                names.add(placeName(t));
            }
            if (!names.isEmpty()) {
                kq.description.add("Opens: " + Text.join(names, 3) + ".");
            }
            if (line != null) {
                kq.description.add(note(line));
            }
            List<String> inside = lootPreview(p, keyLoot(targets, vault));
            if (!inside.isEmpty()) {
                listNote(kq, "Inside: " + Text.join(inside, 5) + ".", lootItems(p, keyLoot(targets, vault)));
            }
            // A subtitle other than "Resource" is kept.
            if (kq.subtitle == null || kq.subtitle.equals("Resource")) {
                kq.subtitle = "Key";
            }
        }
        // Usage notes for altars, at most two per altar.
        for (var e : relations.altarUse.entrySet()) {
            var aq = p.itemProvider.get(e.getKey());
            if (aq == null || !p.owns(e.getKey())) {
                continue;
            }
            int n = 0;
            for (var l : e.getValue()) {
                if (l.text != null && n < 2 && !mentionsText(aq, l.text)) {
                    aq.description.add("How to use it: " + Text.lit(l.text));
                    n++;
                }
            }
            // Only empty, "Resource" and "Workstation" subtitles are replaced.
            if (aq.subtitle == null || aq.subtitle.equals("Resource") || aq.subtitle.equals("Workstation")) {
                aq.subtitle = "Altar";
            }
        }
        // Items an advancement is used on become dependencies of that advancement's quest.
        for (var e : relations.advUsedOn.entrySet()) {
            var aq = p.quests.get(p.key("adv", e.getKey()));
            if (aq == null) {
                continue;
            }
            for (String id : e.getValue()) {
                var dq = p.itemProvider.get(id);
                // Each dependency is added once and never one that would close a cycle.
                if (dq != null && dq != aq && !dependsOn(dq, aq) && !aq.dependencies.contains(dq)) {
                    aq.dependencies.add(dq);
                }
            }
        }
        // How to reach a destination. A source that depends on the destination but also lives
        // outside it is cut loose from the destination before it can become the route in.
        for (var e : relations.travel.entrySet()) {
            var dq = p.placeQuest.get(e.getKey());
            if (dq == null) {
                continue;
            }
            Book.Quest via = null;
            String line = null;
            for (var l : e.getValue()) {
                if (line == null && l.text != null && !mentionsText(dq, l.text)) {
                    line = l.text;
                }
                if (via == null && l.from != null) {
                    var fq = p.itemProvider.containsKey(l.from)
                            ? p.itemProvider.get(l.from)
                            : p.placeQuest.get(l.from);
                    if (fq != null && fq != dq && dependsOn(fq, dq)
                            && livesOutside(l.from, e.getKey())) {
                        // Drops the source's dependencies on the destination, including indirect
                        // ones, so the check below can accept it as the route without making a
                        // cycle. A main dependency removed here is cleared as well.
                        fq.dependencies.removeIf(d -> d == dq || dependsOn(d, dq));
                        if (fq.mainDependency != null && !fq.dependencies.contains(fq.mainDependency)) {
                            fq.mainDependency = null;
                        }
                    }
                    if (fq != null && fq != dq && !dependsOn(fq, dq)) {
                        via = fq;
                    }
                }
            }
            if (line != null) {
                // Strips a leading label of 3 to 40 characters with no sentence punctuation,
                // ending in a colon before a capital. "Getting there: Walk east" becomes "Walk
                // east".
                dq.description.add("How to get there: " + Text.lit(line.replaceFirst("^[^.:!?]{3,40}:\\s+(?=[A-Z])", "")));
            }
            if (via != null) {
                if (!dq.dependencies.contains(via)) {
                    dq.dependencies.add(via);
                }
                dq.mainDependency = via;
            }
        }
        // An item task whose item only one boss drops makes the quest depend on that boss.
        for (var q : p.quests.values()) {
            for (var t : q.tasks) {
                if (t.kind != Book.TaskKind.ITEM) {
                    continue;
                }
                String boss = soleBossDropper(t.target);
                var cq = boss == null ? null : p.placeQuest.get(boss);
                // Never adds the boss quest to itself or to a quest it depends on.
                if (cq != null && cq != q && !dependsOn(cq, q) && !q.dependencies.contains(cq)) {
                    q.dependencies.add(cq);
                }
            }
        }
        // An advancement whose criteria name an item only one boss drops depends on that boss.
        // Taken from what the advancement demands, not from its title.
        for (var e : data.advancements.entrySet()) {
            var aq = p.quests.get(p.key("adv", e.getKey()));
            if (aq == null) {
                continue;
            }
            Set<String> ids = new LinkedHashSet<>();
            collectIds(e.getValue().get("criteria"), ids);
            for (String id : ids) {
                String boss = prog.knownItems.contains(id) ? soleBossDropper(id) : null;
                var bq = boss == null ? null : p.placeQuest.get(boss);
                if (bq == null || bq == aq || dependsOn(bq, aq)) {
                    continue;
                }
                // A boss with no dependencies of its own inherits the advancement's.
                if (bq.dependencies.isEmpty()) {
                    for (var d : aq.dependencies) {
                        if (d != bq && !dependsOn(d, bq)) {
                            bq.dependencies.add(d);
                        }
                    }
                }
                if (!aq.dependencies.contains(bq)) {
                    aq.dependencies.add(bq);
                }
            }
        }
        // Bosses are grouped by quest, in sorted order, and each quest is enriched once.
        Map<Book.Quest, List<String>> bossQuests = new IdentityHashMap<>();
        List<Book.Quest> order = new ArrayList<>();
        List<String> bosses = new ArrayList<>(world.bosses);
        bosses.sort(String::compareTo);
        for (String ent : bosses) {
            // Bosses of namespaces the plan does not own are not enriched.
            var bq = p.owns(ent) ? p.placeQuest.get(ent) : null;
            if (bq != null) {
                // Identity keys and the order list make each quest enriched once, in the order of
                // its first boss by sorted id. Several bosses sharing a quest are passed together.
                if (!bossQuests.containsKey(bq)) {
                    order.add(bq);
                }
                bossQuests.computeIfAbsent(bq, k -> new ArrayList<>()).add(ent);
            }
        }
        for (var bq : order) {
            enrichBoss(p, bq, bossQuests.get(bq));
        }
    }

    /** True if the creature spawns in a biome outside the given dimension. */
    private boolean livesOutside(String creature, String dimension) {
        for (String b : world.spawnBiomes.getOrDefault(creature, Set.of())) {
            // A biome whose dimension is unknown also counts as outside, since equals against null
            // is false.
            if (!dimension.equals(world.biomeDimension.get(b))) {
                return true;
            }
        }
        return false;
    }

    /** The boss that drops this item, if no other creature drops it. */
    private String soleBossDropper(String item) {
        String found = null;
        for (var e : data.entityDrops.entrySet()) {
            // Any second creature dropping the item, or any non-boss creature, gives null. The
            // result therefore does not depend on map iteration order.
            if (e.getValue().contains(item) && isCreature(e.getKey())) {
                if (found == null && world.bosses.contains(e.getKey())) {
                    found = e.getKey();
                } else {
                    return null;
                }
            }
        }
        return found;
    }

    /** Turns a quest into a boss fight and adds its lairs, drops and unlocks. */
    private void enrichBoss(ModPlan p, Book.Quest q, List<String> ents) {
        q.shape = "gear";
        q.size = Math.max(q.size, 1.5);
        if (q.subtitle == null || q.subtitle.isEmpty() || q.subtitle.equals("Hostile creature")
                || q.subtitle.equals("Creature")) {
            q.subtitle = ents.size() > 1 ? "Bosses" : "Boss";
        }
        for (int i = 0; i < q.tasks.size(); i++) {
            var t = q.tasks.get(i);
            if (t.kind == Book.TaskKind.OBSERVE_ENTITY && ents.contains(t.target)) {
                q.tasks.set(i, new Book.Task(Book.TaskKind.KILL, t.target));
                if (q.title != null && q.title.startsWith("Encounter ")) {
                    // Drops the ten characters of "Encounter ".
                    q.title = "Defeat " + q.title.substring(10);
                }
            }
        }
        q.description.removeIf(d -> d.equals("A boss. Prepare well before taking it on."));
        // Lairs; a single lair also becomes a dependency of the boss.
        List<String> lairs = new ArrayList<>();
        Book.Quest lairQuest = null;
        for (String ent : ents) {
            String arena = arenaOf(p, ent);
            // Lairs are deduplicated by display name. lairQuest ends as the last one found and is
            // used only when there is exactly one lair.
            if (arena != null && !lairs.contains(text.structure(arena))) {
                lairs.add(text.structure(arena));
                lairQuest = p.placeQuest.get(arena);
            }
        }
        if (!lairs.isEmpty()) {
            q.description.add((lairs.size() == 1 ? "Its lair: " : "Lairs: ") + Text.join(lairs, 4) + ".");
            if (lairs.size() == 1 && lairQuest != null && lairQuest != q
                    && !dependsOn(lairQuest, q) && !q.dependencies.contains(lairQuest)) {
                q.dependencies.add(lairQuest);
                // The lair becomes the main dependency only when it is the boss's sole dependency
                // and none was set.
                if (q.mainDependency == null && q.dependencies.size() == 1) {
                    q.mainDependency = lairQuest;
                }
            }
        }
        // Known, non-technical drops.
        List<String> drops = new ArrayList<>();
        for (String ent : ents) {
            for (String d : data.entityDrops.getOrDefault(ent, Set.of())) {
                if (prog.knownItems.contains(d) && !Taxonomy.isTechnical(d) && !drops.contains(d)) {
                    drops.add(d);
                }
            }
        }
        // Written only where the description has no drop list yet.
        if (!drops.isEmpty() && q.description.stream().noneMatch(d -> d.startsWith("Drops: "))) {
            listNote(q, "Drops: " + Text.join(itemNames(drops), 5) + ".", drops);
        }
        // Owned items made from rare drops that cannot be crafted or found naturally.
        List<String> unlocks = new ArrayList<>();
        for (String d : drops) {
            // Counts every dropping entity, creature or not. Items with a recipe or a natural
            // source unlock nothing here.
            if (droppers(d) <= 2 && !prog.hasRecipe(d) && !prog.natural.contains(d)) {
                for (String c : prog.consumers.getOrDefault(d, Set.of())) {
                    if (p.owns(c) && !drops.contains(c) && !unlocks.contains(c)
                            && (p.itemProvider.containsKey(c) || score(c) > 3.0)) {
                        unlocks.add(c);
                    }
                }
            }
        }
        if (!unlocks.isEmpty()) {
            // Highest score first, so the four shown are the strongest.
            unlocks.sort(Comparator.comparingDouble((String a) -> score(a)).reversed());
            listNote(q, "Its drops let you make: " + Text.join(itemNames(unlocks), 4) + ".", unlocks);
        }
    }

    private int droppers(String item) {
        int n = 0;
        for (var e : data.entityDrops.entrySet()) {
            if (e.getValue().contains(item)) {
                n++;
            }
        }
        return n;
    }

    /** All items dropped by all bosses in the pack, computed once. */
    private Set<String> bossDrops() {
        // Filled on first use and never refreshed, so bosses or drops added afterwards are not
        // seen.
        if (bossDrops == null) {
            bossDrops = new HashSet<>();
            for (String b : world.bosses) {
                bossDrops.addAll(data.entityDrops.getOrDefault(b, Set.of()));
            }
        }
        return bossDrops;
    }

    private Set<String> bossDrops;

    /** A structure of the plan's namespaces whose name holds all of the creature's name tokens, if any. */
    private String arenaOf(ModPlan p, String ent) {
        List<String> mine = Names.tokens(Names.path(ent));
        for (String ns : p.ns) {
            for (String st : world.structuresOf(ns)) {
                List<String> t = Names.tokens(Names.path(st));
                // The structure name must hold every creature token plus at least one more.
                // "ice_golem" matches "ice_golem_lair" but not "golem_ice". The first match in
                // namespace order wins.
                if (t.containsAll(mine) && t.size() > mine.size()) {
                    return st;
                }
            }
        }
        return null;
    }

    /** Chest loot of the same namespace whose table name holds the target's name tokens. */
    private Set<String> keyLoot(Set<String> targets, boolean vault) {
        Set<String> out = new LinkedHashSet<>();
        for (String t : targets) {
            List<String> want = new ArrayList<>(Names.tokens(Names.path(t)));
            // Tokens under three characters are ignored. A target with no longer token yields no
            // loot.
            want.removeIf(w -> w.length() < 3);
            if (want.isEmpty()) {
                continue;
            }
            for (var l : data.chestLoot.entrySet()) {
                if (!Names.namespace(l.getKey()).equals(Names.namespace(t))) {
                    continue;
                }
                List<String> lt = Names.tokens(Names.path(l.getKey()));
                // When any open line mentions a vault, only tables with a vault token qualify,
                // unless the target's own name has one.
                if (lt.containsAll(want) && (!vault || lt.contains("vault") || want.contains("vault"))) {
                    out.addAll(l.getValue());
                }
            }
        }
        return out;
    }

    /** A reference by which the player can recognise a key's target. */
    private String placeName(String id) {
        // Checked as structure, then biome, then dimension. Anything else is named as an item.
        if (data.structures.containsKey(id)) {
            return text.structure(id);
        }
        if (data.biomes.containsKey(id)) {
            return text.biome(id);
        }
        if (data.dimensions.containsKey(id)) {
            return text.dimension(id);
        }
        return text.item(id);
    }

    /** True if a description line of the quest already holds the start of this sentence. */
    private boolean mentionsText(Book.Quest q, String sentence) {
        String want = Guides.plain(sentence).toLowerCase(Locale.ROOT);
        // Only the first 40 characters of the plain, lower-cased sentence are compared.
        want = want.substring(0, Math.min(40, want.length()));
        for (String d : q.description) {
            if (english(d).toLowerCase(Locale.ROOT).contains(want)) {
                return true;
            }
        }
        return false;
    }

    private static String note(String sentence) {
        return "&7&o" + Text.lit(sentence) + "&r";
    }

    /**
     * Lists the milestones that follow the starting quest as a numbered path on it, when there
     * are at least three of them.
     */
    private void addRoadmap(ModPlan p, Book.Quest start) {
        if (start == null) {
            return;
        }
        Map<Book.Quest, Integer> depth = new IdentityHashMap<>();
        List<Book.Quest> milestones = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Dimension quests always count as milestones.
        Map<Book.Quest, String> kind = new IdentityHashMap<>();
        for (var e : p.placeQuest.entrySet()) {
            if (data.dimensions.containsKey(e.getKey())) {
                // Marks dimension quests before the scan so they count as milestones whatever
                // their subtitle.
                kind.put(e.getValue(), "dimension");
            }
        }
        for (Book.Quest q : p.quests.values()) {
            // Short-circuit order matters: a title is recorded in seen only for quests that
            // already qualify, so a non-milestone never hides a milestone of the same title.
            if (q != start && (milestone(q) || kind.containsKey(q)) && dependsOn(q, start)
                    // Milestones with the same title count once.
                    && seen.add(english(milestoneTitle(q)).toLowerCase(Locale.ROOT))) {
                milestones.add(q);
                if (q.subtitle != null && MILESTONE_KINDS.contains(q.subtitle)) {
                    // A subtitle kind replaces the "dimension" label set above.
                    kind.put(q, q.subtitle.toLowerCase(Locale.ROOT));
                }
            }
        }
        // With fewer than three milestones, the start quest gets no roadmap.
        if (milestones.size() < 3) {
            return;
        }
        milestones.sort(Comparator
                .comparingInt((Book.Quest q) -> localDepth(q, depth))
                .thenComparingInt(q -> q.tier));
        if (milestones.size() > 10) {
            // Bosses and dimensions are kept first, up to seven; the rest are picked evenly
            // spread over the remaining milestones.
            List<Book.Quest> must = new ArrayList<>();
            List<Book.Quest> rest = new ArrayList<>();
            for (Book.Quest m : milestones) {
                String k = kind.get(m);
                ("boss".equals(k) || "bosses".equals(k)
                        || "dimension".equals(k) || "new dimension".equals(k) ? must : rest).add(m);
            }
            // Bosses and dimensions past the seventh are not moved to rest, so they are left out
            // of the roadmap.
            if (must.size() > 7) {
                must = new ArrayList<>(must.subList(0, 7));
            }
            int room = 10 - must.size();
            List<Book.Quest> picked = new ArrayList<>(must);
            for (int i = 0; i < room && !rest.isEmpty(); i++) {
                // Spreads the picks evenly over rest, first and last included. With 11 left over
                // and room 4, indices 0, 3, 6 and 10 are taken. Because must is capped at seven,
                // room is never below three, so room - 1 is never zero.
                Book.Quest r = rest.get(room == 1 ? rest.size() - 1 : i * (rest.size() - 1) / (room - 1));
                // When rest is shorter than room, the formula repeats indices (2 left over and
                // room 5 give 0, 0, 0, 1, 1), so repeats are skipped and fewer than ten may be
                // shown.
                if (!picked.contains(r)) {
                    picked.add(r);
                }
            }
            // Re-sorted because picked holds the must group ahead of the rest.
            picked.sort(Comparator.comparingInt((Book.Quest q) -> localDepth(q, depth))
                    .thenComparingInt(q -> q.tier));
            milestones = picked;
        }
        start.description.add("&6Your path through " + Text.lit(p.name) + ":&r");
        int i = 1;
        for (Book.Quest m : milestones) {
            start.description.add("&e" + i++ + ".&r " + milestoneTitle(m)
                    + (kind.containsKey(m) ? " &8(" + kind.get(m) + ")&r" : ""));
        }
    }

    /** Subtitles that mark a quest as a milestone. */
    private static final Set<String> MILESTONE_KINDS = Set.of(
            "Boss", "Bosses", "Workstation", "Armor set", "Tool set", "Key",
            "Smithing template", "Altar", "New dimension");

    private boolean milestone(Book.Quest q) {
        if (q.tasks.isEmpty() || q.tasks.get(0).kind == Book.TaskKind.CHECKMARK) {
            return false;
        }
        return (q.subtitle != null && MILESTONE_KINDS.contains(q.subtitle))
                || "gear".equals(q.shape)
                || q.tasks.get(0).kind == Book.TaskKind.DIMENSION;
    }

    private String milestoneTitle(Book.Quest q) {
        if (q.title != null) {
            return q.title;
        }
        return q.item != null ? text.item(q.item) : Text.lit(q.key);
    }

    private int localDepth(Book.Quest q, Map<Book.Quest, Integer> memo) {
        Integer d = memo.get(q);
        if (d != null) {
            return d;
        }
        // Seeds the memo with 0 before recursing, so a dependency cycle ends instead of recursing
        // forever. A quest met again mid-walk counts as depth 0.
        memo.put(q, 0);
        int best = 0;
        for (Book.Quest dep : q.dependencies) {
            best = Math.max(best, localDepth(dep, memo) + 1);
        }
        memo.put(q, best);
        return best;
    }

    /** Sets the XP and item rewards of every quest. */
    private void addRewards(ModPlan p) {
        // Who depends on whom: a quest's item reward comes from what its dependents are made of.
        Map<Book.Quest, List<Book.Quest>> dependents = new IdentityHashMap<>();
        for (var q : p.quests.values()) {
            for (var d : q.dependencies) {
                // Inverts the dependency lists: each quest maps to the quests that require it.
                dependents.computeIfAbsent(d, k -> new ArrayList<>()).add(q);
            }
        }
        for (var q : p.quests.values()) {
            // Quests with no tasks keep their XP and rewards untouched.
            if (q.tasks.isEmpty()) {
                continue;
            }
            var kind = q.tasks.get(0).kind;
            // XP by kind of quest: bosses most, then dimensions, gear-shaped quests and sets.
            if ("Boss".equals(q.subtitle) || "Bosses".equals(q.subtitle)) {
                q.xpLevels = 5;
            } else if (kind == Book.TaskKind.DIMENSION) {
                q.xpLevels = 3;
            } else if ("gear".equals(q.shape)) {
                q.xpLevels = 2;
            } else if ("Armor set".equals(q.subtitle) || "Tool set".equals(q.subtitle)) {
                q.xpLevels = 1;
            }
            // Scales the XP by the config multiplier. A multiplier of zero or less clears it.
            // Otherwise a nonzero base never rounds down to zero: 5 × 0.05 rounds to 0 but is kept
            // at 1.
            q.xpLevels = cfg.xpRewardMultiplier <= 0
                    ? 0
                    : (int) Math.max(q.xpLevels > 0 ? 1 : 0, Math.round(q.xpLevels * cfg.xpRewardMultiplier));
            if (cfg.itemRewards && kind != Book.TaskKind.CHECKMARK) {
                // The deepest rewardable ingredient of the first dependent, by tier, that has a recipe.
                String best = null;
                int bestDepth = -1;
                int count = 0;
                List<Book.Quest> next = new ArrayList<>(dependents.getOrDefault(q, List.of()));
                // Dependents in ascending tier, so the lowest-tier one with a usable recipe
                // decides.
                next.sort(Comparator.comparingInt(x -> x.tier));
                for (var d : next) {
                    // Dependents whose item is an upgrade key, or that have no item, give no
                    // reward.
                    if (d.item == null || upgrades().containsKey(d.item)) {
                        continue;
                    }
                    // Naturally obtained items are not traced back to a recipe.
                    var r = prog.natural.contains(d.item) ? null : prog.best.get(d.item);
                    if (r == null) {
                        continue;
                    }
                    // Count consumption: each slot spends one crafting item; the station is not
                    // spent. Cheapest member stands in for the tag.
                    Map<String, Integer> slots = new LinkedHashMap<>();
                    for (Set<String> slot : r.inputs) {
                        String c = prog.cheapest(slot);
                        // A slot whose cheapest member is the station itself is not counted.
                        if (c != null && !c.equals(r.station)) {
                            // Repeated ingredients add up. Iron in two slots counts 2.
                            slots.merge(c, 1, Integer::sum);
                        }
                    }
                    for (var c : slots.entrySet()) {
                        if (!rewardable(c.getKey(), q)) {
                            continue;
                        }
                        int dd = prog.depthOf(c.getKey());
                        // Only a strictly deeper ingredient replaces the current pick, so on equal
                        // depth the first in slot order stays.
                        if (best != null && dd <= bestDepth) {
                            continue;
                        }
                        best = c.getKey();
                        bestDepth = dd;
                        // Two per slot, four for base ingredients, kept between 2 and 8.
                        count = Math.min(8, Math.max(2, c.getValue() * (dd <= 0 ? 4 : 2)));
                    }
                    if (best != null) {
                        break; // nearest dependent wins
                    }
                }
                if (best != null) {
                    q.rewardItem = best;
                    q.rewardCount = count;
                }
            }
        }
    }

}
