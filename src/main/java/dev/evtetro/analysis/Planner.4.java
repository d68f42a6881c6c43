package dev.evtetro.analysis;

import dev.evtetro.Config;
import dev.evtetro.book.Book;
import dev.evtetro.reference.ReferenceHints;
import dev.evtetro.scan.PackData;
import dev.evtetro.util.Names;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class Planner {

    private static final Set<String> ARMOR = Set.of("helmet", "chestplate", "leggings", "boots", "cap",
            "tunic", "pants", "hat", "hood", "robe", "mask", "crown", "greaves", "chestpiece", "gauntlets");
    private static final Set<String> TOOLS = Set.of("sword", "pickaxe", "axe", "shovel", "hoe", "paxel",
            "knife", "hammer", "spear", "dagger", "scythe", "mace", "sickle");

    private final Config cfg;
    private final PackData data;
    private final Progression prog;
    private final ReferenceHints hints;
    private final Set<String> excludedItems;
    private final Text text;
    private final WorldIndex world;
    private final Set<String> foodItems = new HashSet<>();
    private final Guides guides;
    private final Relations relations;
    private Map<String, String[]> upgrades;

    private final Map<String, Integer> biomeCountCache = new HashMap<>();
    private final Map<Book.Quest, String> actionOf = new IdentityHashMap<>();

    private Set<String> candidatesCache;
    private List<String> candidatesCacheKey;

    /**
     * Caches by list identity, not contents, so the set is rebuilt only when a different list
     * object is passed. Callers must not change a list after it has been cached. planItems sorts
     * its candidates before the first call, so that order is safe.
     */
    private Set<String> candSetOf(List<String> candidates) {
        if (candidatesCacheKey != candidates) {
            candidatesCache = new HashSet<>(candidates);
            candidatesCacheKey = candidates;
        }
        return candidatesCache;
    }

    private int biomeCount(String item) {
        // Memoized count of biomes whose natural set contains the item. An item found in no biome
        // caches 0.
        return biomeCountCache.computeIfAbsent(item, i -> {
            int n = 0;
            for (Set<String> s : world.biomeNatural.values()) {
                if (s.contains(i)) n++;
            }
            return n;
        });
    }

    private List<String> lootPreview(ModPlan p, Set<String> items) {
        List<String> names = new ArrayList<>();
        for (String i : lootItems(p, items)) names.add(text.item(i));
        // Different items can share a display name, so names are deduplicated while keeping
        // first-seen order.
        return new ArrayList<>(new LinkedHashSet<>(names));
    }

    /**
     * Items the mod owns come first, then the rest, each group in the order of the input set.
     * Unknown and technical items are dropped.
     */
    private List<String> lootItems(ModPlan p, Set<String> items) {
        List<String> own = new ArrayList<>();
        List<String> other = new ArrayList<>();
        for (String i : items) {
            if (!prog.knownItems.contains(i) || Taxonomy.isTechnical(i)) continue;
            (p.owns(i) ? own : other).add(i);
        }
        own.addAll(other);
        return own;
    }

    private static void listNote(Book.Quest q, String line, List<String> items) {
        q.description.add(line);
        // Visuals are keyed by the exact description line, so the same line added twice shares one
        // entry. A null or empty item list adds the line without visuals.
        if (items != null && !items.isEmpty()) q.visuals.put(line, new ArrayList<>(items));
    }

    private void planCreatures(ModPlan p) {
        int budget = cfg.maxCreatureQuestsPerMod;
        List<String> creatures = new ArrayList<>();
        for (String nsName : p.ns) creatures.addAll(world.creaturesByNs.getOrDefault(nsName, List.of()));
        // Bosses sort first because false orders before true, then by id. This way bosses use the
        // budget before ordinary creatures.
        creatures.sort(Comparator.comparing((String e) -> !world.bosses.contains(e)).thenComparing(e -> e));
        for (String e : creatures) {
            // Short-circuit order matters: creatures that already have a quest and minions are
            // skipped before the budget is decremented, so they cost nothing.
            if (p.placeQuest.containsKey(e) || minion(e) || budget-- <= 0) continue;
            boolean boss = world.bosses.contains(e);
            Boolean said = guideHostility(e);
            // A boss is always hostile. Otherwise a non-null guide verdict overrides the world's
            // own hostility check.
            boolean hostile = boss || (said != null ? said : world.isHostile(e));
            Book.Quest q = Book.Quest.of(p.key("creature", e));
            if (hostile) {
                q.tasks.add(new Book.Task(Book.TaskKind.KILL, e)); q.title = "Defeat " + text.entity(e);
            } else {
                q.tasks.add(new Book.Task(Book.TaskKind.OBSERVE_ENTITY, e));
                q.title = "Encounter " + text.entity(e);
            }
            q.subtitle = boss ? "Boss" : hostile ? "Hostile creature" : "Creature";
            q.icon = world.spawnEggs.get(e);
            q.shape = boss ? "gear" : "hexagon";
            q.size = boss ? 1.5 : 0;
            q.xp = scaledXp(boss ? 300 : hostile ? 40 : 25);
            q.tier = boss ? 8 : 2;

            Set<String> biomes = world.spawnBiomes.getOrDefault(e, Set.of());
            Book.Quest home = null;
            List<String> where = new ArrayList<>();
            for (String b : biomes) {
                // The first spawn biome with a place quest becomes the prerequisite. Which one
                // that is follows the biome set's iteration order.
                if (home == null && p.placeQuest.containsKey(b)) home = p.placeQuest.get(b);
                where.add(text.biome(b));
            }
            if (home != null) q.dependencies.add(home);

            addGuideText(q, e);
            // Biomes are listed only for 1 to 10 of them. A non-boss with none or more than 10
            // gets no location line.
            if (!where.isEmpty() && where.size() <= 10)
                q.description.add("Found in: " + Text.join(where, 4) + ".");
            else if (boss) q.description.add("A boss. Prepare well before taking it on.");
            List<String> drops = new ArrayList<>();
            List<String> dropIds = new ArrayList<>();
            // Only known items are named as drops. The ids are kept in step with the names for the
            // visuals.
            for (String d : data.entityDrops.getOrDefault(e, Set.of()))
                if (prog.knownItems.contains(d)) { drops.add(text.item(d)); dropIds.add(d); }
            if (!drops.isEmpty()) listNote(q, "Drops: " + Text.join(drops, 4) + ".", dropIds);
            p.add(q, "Creatures");
            p.placeQuest.put(e, q);
        }
    }

    private void planItems(ModPlan p) {
        List<String> candidates = new ArrayList<>();
        for (String item : prog.knownItems) {
            if (!p.owns(item) || excludedItems.contains(item) || Taxonomy.isTechnical(item)) continue;
            if (p.itemProvider.containsKey(item)) continue;
            if (Taxonomy.unfinished(data.displayName(item))) continue;
            if (!isUseful(item)) continue;
            candidates.add(item);
        }
        // Highest score first, ties by id. Every later grouping keeps this order, so group.get(0)
        // is the best-scoring member.
        candidates.sort(Comparator.comparingDouble((String c) -> -score(c)).thenComparing(c -> c));

        Set<String> consumed = new HashSet<>();

        // armor families, and tool families (pickaxe, axe, shovel together)
        Map<String, List<String>> sets = new LinkedHashMap<>();
        for (String c : candidates) {
            String set = armorSet(c);
            if (set == null) {
                set = gearSet(c);
                // Only armorSet may produce an armor family. A gearSet result ending in #armor is
                // discarded, so the fallback adds tool sets only.
                if (set != null && set.endsWith("#armor")) set = null;
            }
            if (set != null) sets.computeIfAbsent(set, k -> new ArrayList<>()).add(c);
        }
        for (var s : sets.entrySet()) {
            boolean armor = s.getKey().endsWith("#armor");
            List<String> pieces = armor ? onePerSlot(s.getValue()) : new ArrayList<>(s.getValue());
            // An armor set needs 2 distinct slots and a tool set needs 3 pieces. Smaller groups
            // are left for the later passes.
            if (pieces.size() < (armor ? 2 : 3)) continue;
            pieces.sort(Comparator.comparingInt((String x) -> armor ? slotOf(x) : pieceOrder(x)).thenComparing(x -> x));
            Book.Quest q = Book.Quest.about(p.key("set", s.getKey()), pieces.get(0));
            for (String piece : pieces) q.tasks.add(Book.Task.item(piece));
            q.title = Text.lit(setName(pieces, armor));
            q.subtitle = armor ? "Armor set" : "Tool set";
            q.icon = pieces.get(0);
            q.tier = pieces.stream().mapToInt(prog::depthOf).max().orElse(0);
            // Set-level tooltips come first, keyed by the family prefix before '#'. Then piece
            // tooltips follow, deduplicated and capped at 5 lines.
            Set<String> tips = new LinkedHashSet<>(text.setTooltips(s.getKey().substring(0, s.getKey().indexOf('#'))));
            for (String piece : pieces) tips.addAll(text.tooltips(piece));
            q.description.addAll(new ArrayList<>(tips).subList(0, Math.min(5, tips.size())));
            // Guide text comes only from the first piece that has a guide.
            for (String piece : pieces) if (guides.best(piece) != null) { addGuideText(q, piece); break; }
            describeRecipe(q, pieces.get(0), pieces);
            listNote(q, (armor ? "Collect every piece: " : "Pieces: ") + Text.join(itemNames(pieces), 6) + ".", pieces);
            q.xp = xpFor(q.tier) * 2;
            p.add(q, "Equipment");
            consumed.addAll(pieces);
        }

        // material families: the same shape made from many materials
        Map<String, List<String>> families = new LinkedHashMap<>();
        for (String c : candidates) {
            if (consumed.contains(c)) continue;
            if (prog.stationTypes.containsKey(c)) continue;
            if (gearSet(c) != null || armorSet(c) != null) continue;
            if (relations.keyItems.contains(c)) continue;
            String fam = variantFamily(c);
            if (fam != null) families.computeIfAbsent(fam, k -> new ArrayList<>()).add(c);
        }
        // large families little used outside themselves fold into one kept variant
        Map<String, List<String>> foldedInto = new HashMap<>();
        for (var family : families.entrySet()) {
            var group = family.getValue();
            if (group.size() < 4) continue;
            Set<String> fam = new HashSet<>(group);
            // The base item is counted as part of the family, so that using it does not count as
            // outside use. For example, "mod:*_planks" adds "mod:planks".
            fam.add(family.getKey().replace("*_", "").replace("_*", ""));
            double maxUse = 0;
            for (String g : group) {
                long outside = prog.consumers.getOrDefault(g, Set.of()).stream().filter(c -> !fam.contains(c)).count();
                // Each variant's outside use is capped by its overall usage. Any single variant
                // above 3 keeps the whole family unfolded.
                maxUse = Math.max(maxUse, Math.min(prog.usageOf(g), outside));
            }
            if (maxUse > 3.0) continue;
            // Keeps the first variant with a preferred material word, or else the top-scoring one.
            // All others are consumed and listed on the kept quest.
            String keep = group.stream().filter(this::preferredVariant).findFirst().orElse(group.get(0));
            for (String g : group) if (!g.equals(keep)) consumed.add(g);
            foldedInto.put(keep, group);
        }

        // little-used items that share a display name
        Map<String, List<String>> sameName = new LinkedHashMap<>();
        for (String c : candidates) {
            if (consumed.contains(c) || foldedInto.containsKey(c)) continue;
            if (relations.keyItems.contains(c)) continue;
            // Only items used at most once and that are not stations are grouped by name. The
            // lowercased display name is the key, so case differences still match.
            if (prog.usageOf(c) > 1.0 || prog.stationTypes.containsKey(c)) continue;
            sameName.computeIfAbsent(data.displayName(c).toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(c);
        }
        for (var group : sameName.values()) {
            if (group.size() < 2) continue;
            String keep = group.get(0);
            for (String g : group) if (!g.equals(keep)) consumed.add(g);
            foldedInto.put(keep, group);
        }

        // tier ladders
        Map<String, List<String>> tiers = new LinkedHashMap<>();
        for (String c : candidates) {
            if (consumed.contains(c) || foldedInto.containsKey(c)) continue;
            List<String> t = Names.tokens(c);
            // The first token is a tier word, and the key is the name without it. For example,
            // "mod:advanced_circuit" goes under "mod:circuit".
            if (t.size() >= 2 && TIER_WORDS.contains(t.get(0)))
                tiers.computeIfAbsent(Names.namespace(c) + ":" + String.join("_", t.subList(1, t.size())),
                        k -> new ArrayList<>()).add(c);
        }
        for (var t : tiers.entrySet()) {
            List<String> members = new ArrayList<>(t.getValue());
            // The untiered base item joins at the front if it is still an unconsumed candidate.
            // Its tierRank of -1 also keeps it first after sorting.
            if (prog.knownItems.contains(t.getKey()) && candSetOf(candidates).contains(t.getKey()) && !consumed.contains(t.getKey()))
                members.add(0, t.getKey());
            // Ladders of 3 to 6 items only. Larger ladders fall through to other passes.
            if (members.size() < 3 || members.size() > 6) continue;
            members.sort(Comparator.comparingInt(Planner::tierRank).thenComparing(m -> m));
            Book.Quest q = Book.Quest.about(p.key("tiers", t.getKey()), members.get(0));
            for (String m : members) q.tasks.add(Book.Task.item(m));
            q.title = Text.lit(Names.prettify(t.getKey()) + ": every tier");
            q.subtitle = "Tiers";
            // The highest tier is the icon, while text and recipe describe the lowest.
            q.icon = members.get(members.size() - 1);
            q.tier = members.stream().mapToInt(prog::depthOf).max().orElse(0);
            q.description.addAll(text.tooltips(members.get(0)));
            addGuideText(q, members.get(0));
            describeRecipe(q, members.get(0));
            listNote(q, "Make each tier: " + Text.join(itemNames(members), 6) + ".", members);
            q.xp = xpFor(q.tier) * 2;
            p.add(q, sectionFor(members.get(0)));
            consumed.addAll(members);
        }

        // decorative variants fold under their base block; leftover families get a build stop
        Map<String, List<String>> variants = new LinkedHashMap<>();
        Map<String, List<String>> orphanFamilies = new LinkedHashMap<>();
        Set<String> candSet = new HashSet<>(candidates);
        for (String c : candidates) {
            // Every non-essential decorative candidate is consumed here. It goes either under a
            // non-decorative base block that is also a candidate, or into a family keyed by its
            // root path or its own path.
            if (consumed.contains(c) || !prog.decorative(c) || essential(c)) continue;
            String root = decorRoot(c);
            if (root != null && candSet.contains(root) && !root.equals(c) && !prog.decorative(root)) {
                variants.computeIfAbsent(root, k -> new ArrayList<>()).add(c);
                consumed.add(c);
            } else {
                String fam = Names.namespace(c) + ":" + (root != null ? Names.path(root) : Names.path(c));
                orphanFamilies.computeIfAbsent(fam, k -> new ArrayList<>()).add(c);
                consumed.add(c);
            }
        }

        // the one-at-a-time pass
        int budget = cfg.maxItemQuestsPerMod;
        for (String c : candidates) {
            if (consumed.contains(c)) continue;
            // Essential items pass even after the budget runs out. They still decrement it, so it
            // can go negative.
            if (budget <= 0 && !essential(c)) continue;
            Book.Quest q = new Book.Quest(p.key("item", c), c);
            q.tier = prog.depthOf(c);
            q.xp = xpFor(q.tier);
            writeItemText(p, q, c);
            List<String> fam = foldedInto.get(c);
            if (fam != null) {
                List<String> others = new ArrayList<>(fam); others.remove(c);
                boolean oneName = fam.stream().map(data::displayName).distinct().count() == 1;
                q.description.add(oneName ? "There are different ones to collect."
                        : "Also comes as " + Text.join(itemNames(others), 4) + ".");
            }
            List<String> vs = variants.get(c);
            if (vs != null)
                q.description.add("Also craft it into: " + Text.join(itemNames(vs), 6) + ".");
            p.add(q, sectionFor(c));
            budget--;
        }

        // single-block families only get a build quest while the mod has few item quests
        int itemQuests = (int) p.quests.values().stream().filter(q -> q.item != null && !q.section.equals("Journey")).count();
        orphanFamilies.values().removeIf(f -> f.size() < 2 && itemQuests >= 5);

        int buildBudget = cfg.maxBuildingQuestsPerMod;
        List<List<String>> buildFamilies = new ArrayList<>(orphanFamilies.values());
        // Largest families go first. Ties are broken by the first member in candidate order,
        // before each family is re-sorted.
        buildFamilies.sort(Comparator.comparingInt((List<String> f) -> -f.size()).thenComparing(f -> f.get(0)));
        for (var fam : buildFamilies) {
            // The budget is spent even when the representative is skipped below.
            if (buildBudget-- <= 0) break;
            // The shortest path is taken as the plainest block and becomes the representative.
            fam.sort(Comparator.comparingInt((String f) -> Names.path(f).length()).thenComparing(f -> f));
            String rep = fam.get(0);
            if (p.itemProvider.containsKey(rep)) continue;
            Book.Quest q = new Book.Quest(p.key("build", rep), rep);
            q.tier = prog.depthOf(rep);
            // The tier used for XP is capped at 4, so deep building blocks are not overpaid.
            q.xp = xpFor(Math.min(q.tier, 4));
            q.subtitle = "Building block";
            q.description.addAll(text.tooltips(rep));
            addGuideText(q, rep);
            describeRecipe(q, rep);
            if (fam.size() > 1)
                q.description.add("Part of a family of blocks, along with "
                        + Text.join(itemNames(fam.subList(1, fam.size())), 4) + ".");
            p.add(q, "Building");
        }
    }

    /** Key items and smithing templates get a quest even past the item budget. */
    private boolean essential(String item) {
        return relations.keyItems.contains(item) || smithingTemplates().contains(item);
    }

    private boolean isUseful(String item) {
        if (relations.keyItems.contains(item) || smithingTemplates().contains(item) || upgrades().containsKey(item))
            return true;
        String path = Names.path(item);
        // Spawn eggs, nuggets and storage blocks count only when they are popular. Recipes or
        // usage alone do not qualify them.
        if (path.endsWith("_spawn_egg") || path.endsWith("_nugget") || isStorageBlock(item))
            return hints.popularity(item) > 0;
        return prog.hasRecipe(item) || prog.natural.contains(item) || data.mobDrops.contains(item)
                || prog.usageOf(item) > 0 || hints.popularity(item) > 0 || inAnyChest(item)
                || !text.tooltips(item).isEmpty();
    }

    private boolean inAnyChest(String item) {
        for (Set<String> s : data.chestLoot.values()) if (s.contains(item)) return true;
        return false;
    }

    private Set<String> equipmentItems;

    private boolean isEquipment(String item) {
        // Built once from all tags on first use and never refreshed.
        if (equipmentItems == null) {
            equipmentItems = new HashSet<>();
            for (String tag : data.tagEntries.keySet()) {
                String ns = Names.namespace(tag), path = Names.path(tag);
                // Accessory-slot namespaces count whole. Enchantable tags count except vanishing
                // and equippable ones. && binds tighter than ||, so those two exclusions apply
                // only to the enchantable test.
                boolean eq = ns.equals("curios") || ns.equals("trinkets") || ns.equals("accessories")
                        || path.startsWith("enchantable/") && !path.contains("vanishing") && !path.contains("equippable")
                        || path.matches("(tools|armors?|weapons?|swords|axes|pickaxes|shovels|hoes|bows|crossbows|shields|spears|maces|head_armor|chest_armor|leg_armor|foot_armor|melee_weapons|ranged_weapons|tools/.*|armors/.*|armor/.*)");
                if (eq) equipmentItems.addAll(data.tagMembers(tag));
            }
        }
        return equipmentItems.contains(item);
    }

    private String sectionFor(String item) {
        // The order of these checks decides the section. Equipment wins over everything, and
        // stations are checked before food and machines.
        if (Taxonomy.isGear(item) || TOOLS.contains(last(item)) || ARMOR.contains(last(item)) || isEquipment(item))
            return "Equipment";
        if (prog.stationTypes.containsKey(item)) return "Workstations";
        if (foodItems.contains(item) || producedByCooking(item)) return "Food and Farming";
        // Machine-named items that occur naturally fall through to the later checks.
        if (Taxonomy.hasMachineWord(item) && !prog.natural.contains(item)) return "Workstations";
        if (prog.decorative(item) && !essential(item)) return "Building";
        boolean crafted = prog.hasRecipe(item) && !prog.natural.contains(item);
        return crafted ? "Crafting" : "Resources and Loot";
    }

    private boolean producedByCooking(String item) {
        Progression.Recipe r = prog.best.get(item);
        if (r == null) return false;
        // Decided by the type path of the best recipe only. Other recipes for the item are
        // ignored.
        String t = Names.path(r.info.type);
        return t.contains("cooking") || t.contains("smoking") || t.contains("campfire") || t.contains("fermenting");
    }

    private static final Set<String> TIER_WORDS = Set.of(
            "common", "uncommon", "rare", "epic", "legendary", "mythic",
            "basic", "advanced", "elite", "ultimate", "improved", "reinforced",
            "lesser", "greater", "small", "medium", "large", "huge", "simple",
            "superior", "perfect", "tier1", "tier2", "tier3", "tier4", "t1", "t2", "t3", "t4");
    private static final List<String> TIER_ORDER = List.of(
            "small", "lesser", "simple", "basic", "common", "medium", "uncommon",
            "improved", "advanced", "rare", "reinforced", "large", "greater",
            "elite", "superior", "epic", "huge", "ultimate", "legendary", "mythic",
            "perfect", "tier1", "t1", "tier2", "t2", "tier3", "t3", "tier4", "t4");
    private static int tierRank(String item) {
        String first = Names.tokens(item).get(0);
        int i = TIER_ORDER.indexOf(first);
        // Names outside the ladder list rank -1, before every tier word. TIER_ORDER holds the same
        // words as TIER_WORDS, so within a ladder only the base item gets -1.
        return i < 0 ? -1 : i;
    }
    private static final Set<String> PREFERRED_MATERIALS = Set.of(
            "oak", "white", "iron", "stone", "wooden", "plain");

    private boolean preferredVariant(String item) {
        for (String t : Names.tokens(item))
            if (PREFERRED_MATERIALS.contains(t)) return true;
        return false;
    }

    private static final Set<String> WOODS = Set.of("oak", "spruce", "birch", "jungle", "acacia",
            "dark_oak", "mangrove", "cherry", "bamboo", "crimson", "warped", "azalea", "pale_oak");

    private boolean isMaterial(String run) {
        if (Names.COLORS.contains(run) || WOODS.contains(run)) return true;
        Map<String, List<String>> paths = data.itemsByPath();
        return paths.containsKey(run)
                || paths.containsKey(run + "_planks") || paths.containsKey(run + "_log")
                || paths.containsKey(run + "_ingot") || paths.containsKey(run + "_wool")
                || paths.containsKey(run + "_stem") || paths.containsKey(run + "_block")
                || paths.containsKey(run + "s");
    }

    private String variantFamily(String item) {
        String path = Names.path(item);
        // Only the last path segment is tokenised, so folder prefixes do not take part.
        List<String> t = Names.tokens(path.substring(path.lastIndexOf('/') + 1));
        if (t.size() < 2) return null;
        // try every contiguous run as a potential material
        for (int start = 0; start < t.size() - 1; start++) {
            // Tries the longest run first, up to 3 tokens, and never the final token as a start.
            // So "red_brick_wall" can be tested as a material before "red".
            for (int len = Math.min(3, t.size() - 1); len >= 1; len--) {
                if (start + len > t.size() || (start == 0 && len == t.size())) continue;
                String run = String.join("_", t.subList(start, start + len));
                if (!isMaterial(run)) continue;
                List<String> rest = new ArrayList<>(t.subList(0, start));
                rest.add("*");
                rest.addAll(t.subList(start + len, t.size()));
                // At least one token besides "*" must remain. For tokens red, brick, wall, the run
                // "red" gives "mod:*_brick_wall".
                if (rest.size() >= 2) return Names.namespace(item) + ":" + String.join("_", rest);
            }
        }
        return null;
    }

    private static String last(String item) {
        // Returns an empty string for a name with no tokens, so the set lookups simply miss.
        List<String> t = Names.tokens(item); return t.isEmpty() ? "" : t.get(t.size() - 1);
    }

    private static String gearSet(String item) {
        List<String> t = Names.tokens(item);
        if (t.size() < 2) return null;
        String l = t.get(t.size() - 1);
        // All tokens but the last form the set prefix. For example, "mod:copper_pickaxe" gives
        // "mod:copper#tools".
        String prefix = Names.namespace(item) + ":" + String.join("_", t.subList(0, t.size() - 1));
        if (ARMOR.contains(l)) return prefix + "#armor";
        if (TOOLS.contains(l)) return prefix + "#tools";
        return null;
    }

    /**
     * Slot words in head, chest, legs, feet order.
     */
    private static final List<Set<String>> SLOT_WORDS = List.of(
            Set.of("helmet", "hat", "hood", "cap", "crown", "mask", "helm", "heaume", "tiara", "circlet", "coif", "headband", "goggles", "visor", "headpiece", "cowl", "headgear", "headdress"),
            Set.of("chestplate", "tunic", "robe", "robes", "coat", "chestpiece", "brigandine", "cuirass", "vest", "jacket", "breastplate", "hauberk", "chestguard"),
            Set.of("leggings", "pants", "greaves", "trousers", "waders", "skirt", "chausses", "tassets", "leggins"),
            Set.of("boots", "shoes", "sandals", "sabatons", "slippers", "treads", "footwear"));
    private static final Set<String> WEAK_CHEST = Set.of("suit", "plate", "mail", "garb", "armor", "armour");
    private static final Set<String> STANDARD_PIECES = Set.of("helmet", "chestplate", "leggings", "boots");
    private Map<String, Integer> slotTagged;
}
