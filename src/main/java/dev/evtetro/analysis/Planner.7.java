package dev.evtetro.analysis;

import dev.evtetro.Config;
import dev.evtetro.book.Book;
import dev.evtetro.render.Pictures;
import dev.evtetro.scan.ModInfo;
import dev.evtetro.scan.PackData;
import dev.evtetro.util.Log;
import dev.evtetro.util.Names;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Planner {
    private static final Set<String> ARMOR = Set.of(
            "helmet", "chestplate", "leggings", "boots",
            "cap", "tunic", "pants", "hat", "hood", "robe", "mask", "crown",
            "greaves", "chestpiece", "gauntlets");
    private static final Set<String> TOOLS = Set.of(
            "sword", "pickaxe", "axe", "shovel", "hoe", "paxel", "knife", "hammer",
            "spear", "dagger", "scythe", "mace", "sickle");

    private final Config cfg;
    private final PackData data;
    private final Progression prog;
    private final Set<String> excludedItems;

    private final Text text;
    private final WorldIndex world;
    private final Relations relations;

    /** Created on first use. */
    private Describe describe;

    /** Optional pictures handed on to {@link Describe}. */
    public Pictures pictures;

    private Set<String> bossDrops;

    /** Whether an item may be handed out as a reward for the given quest. */
    private boolean rewardable(String item, Book.Quest q) {
        // An item the quest itself asks for is never its reward.
        for (Book.Task t : q.tasks) if (item.equals(t.target)) return false;
        if (!prog.knownItems.contains(item) || data.missingItems.contains(item) || excludedItems.contains(item))
            return false;
        String path = Names.path(item);
        // Gear, stations, key items and the like are goals, not rewards.
        if (Taxonomy.isGear(item) || isEquipment(item) || path.contains("bucket") || path.contains("potion")
                || path.endsWith("_spawn_egg") || path.contains("template")
                || prog.stationTypes.containsKey(item) || relations.keyItems.contains(item)
                || TOOLS.contains(last(item)) || ARMOR.contains(last(item))) return false;
        if (bossDrops().contains(item)) return false;
        // Never reward something whose recipe takes what the quest asks for.
        for (Book.Task t : q.tasks) {
            // The recipe looked up is always the reward item's own best recipe. Only the task
            // target changes from one iteration to the next, and tasks with no target are skipped.
            Progression.Recipe r = t.target == null ? null : prog.best.get(item);
            if (r == null) continue;
            for (Set<String> slot : r.inputs) if (slot.contains(t.target)) return false;
        }
        if (valuable(item) || filler(item)) return false;
        // Vanilla items return here, so they skip the currency-word check and need not be natural.
        // They only need to be at depth two or less.
        if (Names.namespace(item).equals("minecraft")) return prog.depthOf(item) <= 2;
        for (String t : Names.tokens(path)) if (CURRENCY_WORDS.contains(t)) return false;
        // Modded items must be found naturally and sit at depth one or less.
        return prog.natural.contains(item) && prog.depthOf(item) <= 1;
    }

    /** Common blocks too plentiful to make a reward. */
    private static final Set<String> FILLER = Set.of(
            "minecraft:stick", "minecraft:dirt", "minecraft:coarse_dirt", "minecraft:grass_block",
            "minecraft:stone", "minecraft:cobblestone", "minecraft:cobbled_deepslate", "minecraft:deepslate",
            "minecraft:sand", "minecraft:red_sand", "minecraft:gravel", "minecraft:netherrack", "minecraft:end_stone",
            "minecraft:blackstone", "minecraft:basalt", "minecraft:andesite", "minecraft:diorite",
            "minecraft:granite", "minecraft:tuff", "minecraft:calcite", "minecraft:snowball", "minecraft:wheat_seeds");

    private boolean filler(String item) {
        String path = Names.path(item);
        // Only vanilla planks, logs, wood and leaves count as filler. Modded ones with the same
        // endings do not.
        return FILLER.contains(item) || (Names.namespace(item).equals("minecraft")
                && (path.endsWith("_planks") || path.endsWith("_log") || path.endsWith("_wood") || path.endsWith("_leaves")));
    }

    /** Tokens that mark a path as a raw material or a currency, rarely a reward. */
    private static final Set<String> CURRENCY_WORDS = Set.of("ore", "raw", "nugget", "ingot",
            "gem", "shard", "crystal", "dust", "essence", "scrap", "alloy", "orb", "core",
            "fragment", "soul", "rune", "pearl", "scale", "heart");
    /** Tokens that betray something genuinely valuable (diamond tools, stars, netherite…). */
    private static final Set<String> VALUABLE_WORDS = Set.of("diamond", "emerald", "netherite",
            "debris", "star", "totem", "elytra", "enchanted", "golden_apple", "beacon", "dragon",
            "shulker", "trident", "heart", "echo", "skull", "head", "egg_shell");

    /** Things the data says are valuable by tag (not just by path word). */
    private Set<String> valuableTagged;

    /** Ranking value of a quest: its item's score, or its tier when it has no item. */
    private double questScore(Book.Quest q) {
        return q.item != null ? score(q.item) : q.tier;
    }

    /** Whether an item is too valuable to hand out, by path word or by tag. */
    private boolean valuable(String item) {
        for (String t : Names.tokens(Names.path(item))) if (VALUABLE_WORDS.contains(t)) return true;
        // A substring test catches golden_apple anywhere in the path, however the path splits into
        // tokens.
        if (Names.path(item).contains("golden_apple")) return true;
        // Members of gem, storage block, nether star, beacon payment and netherite ingot tags count too.
        if (valuableTagged == null) {
            valuableTagged = new HashSet<>();
            for (String tag : data.tagEntries.keySet()) {
                String tp = Names.path(tag);
                // startsWith also takes sub-tags such as "gems/…" and "storage_blocks/…".
                if (tp.startsWith("gems") || tp.startsWith("storage_blocks") || tp.startsWith("nether_stars")
                        || tp.equals("beacon_payment_items") || tp.startsWith("ingots/netherite"))
                    valuableTagged.addAll(data.tagMembers(tag));
            }
        }
        return valuableTagged.contains(item);
    }

    /** Fewest quests a root must lead to before it serves as the start. */
    private static final int START_MIN_REACH = 2;

    /**
     * The chapter's entry point: the first guide, else the Journey root most other quests
     * descend from, else a synthetic welcome quest. Null for small chapters.
     */
    private Book.Quest startQuest(ModPlan p) {
        if (p.firstGuide != null) return p.firstGuide;
        // Count, for each Journey root, how many quests depend on it.
        Map<Book.Quest, Integer> reach = new IdentityHashMap<>();
        for (Book.Quest q : p.quests.values())
            if (q.section.equals("Journey") && q.dependencies.isEmpty()) reach.put(q, 0);
        if (!reach.isEmpty()) {
            for (Book.Quest q : p.quests.values())
                for (Book.Quest root : reach.keySet())
                    if (q != root && dependsOn(q, root)) reach.merge(root, 1, Integer::sum);
            Book.Quest best = null;
            for (var e : reach.entrySet())
                if (best == null || e.getValue() > reach.get(best)) best = e.getKey();
            // best is non-null here because the map is non-empty.
            if (reach.get(best) >= START_MIN_REACH) return best;
        }
        // Small chapters get no start quest.
        if (p.quests.size() < 8) return null;
        Book.Quest w = Book.Quest.of(p.key("start", "welcome"));
        w.title = Text.lit(p.name);
        w.subtitle = Text.lit("Start here");
        w.description.add(Text.lit(
                "A tour of everything " + p.name + " adds, from the first things you can find and make to its late-game gear."));
        w.icon = chapterIcon(new ArrayList<>(p.quests.values()), null);
        w.shape = "rsquare"; w.size = 1.5; w.xp = scaledXp(10); w.tier = 0;
        p.add(w, "Journey");
        return w;
    }

    /** The quest this quest's subject turns up beside; null when it has no findable home. */
    private Book.Quest anchorFor(ModPlan p, Book.Quest q) {
        String creature = null, structure = null, biome = null;
        for (Book.Task t : q.tasks) switch (t.kind) {
            // When there are several tasks of one kind, the last one wins.
            case KILL, OBSERVE_ENTITY -> creature = t.target;
            case STRUCTURE -> structure = t.target;
            case BIOME -> biome = t.target;
            default -> {
            }
        }
        Book.Quest found = null;
        // The subject is chosen in this order: creature, then structure, then biome, then the
        // quest's item.
        String subject = creature != null ? creature : structure != null ? structure
                : biome != null ? biome : q.item;
        // An item dropped by another block belongs with the quest for that block.
        if (q.item != null) {
            for (var e : data.blockDrops.entrySet())
                if (!e.getKey().equals(q.item) && e.getValue().contains(q.item)
                        && p.itemProvider.containsKey(e.getKey())) {
                    Book.Quest b = p.itemProvider.get(e.getKey());
                    // A block quest that depends on q is passed over, so the anchor never points
                    // into q's own descendants.
                    if (b != q && !dependsOn(b, q)) return b;
                }
        }
        if (creature != null)
            found = placeOf(p, world.spawnBiomes.getOrDefault(creature, Set.of()), q);
        else if (structure != null)
            found = placeOf(p, world.structureBiomes.getOrDefault(structure, Set.of()), q);
        else if (biome != null && world.biomeDimension.containsKey(biome))
            found = placeOf(p, Set.of(world.biomeDimension.get(biome)), q);
        // An item is placed by where it drops, is looted or grows.
        else if (q.item != null) {
            String item = q.item;
            List<String> sources = new ArrayList<>();
            for (var e : data.entityDrops.entrySet()) if (e.getValue().contains(item)) sources.add(e.getKey());
            for (var e : world.structureLoot.entrySet()) if (e.getValue().contains(item)) sources.add(e.getKey());
            for (var e : world.biomeNatural.entrySet()) if (e.getValue().contains(item)) sources.add(e.getKey());
            // The LinkedHashSet removes duplicate places while keeping this order: entity,
            // structure, biome.
            found = placeOf(p, new LinkedHashSet<>(sources), q);
        }
        // A guide mention is used only when no place quest was found.
        if (found == null && subject != null && p.guideMentions.containsKey(subject))
            found = p.guideMentions.get(subject);
        return found != null ? found : mentionedBy(p, q);
    }

    /** The place quest with the smallest depth among the given places, other than {@code self}. */
    private Book.Quest placeOf(ModPlan p, Set<String> places, Book.Quest self) {
        Book.Quest best = null;
        for (String place : places) {
            Book.Quest c = p.placeQuest.get(place);
            // Strict '<' means the first place found wins a tie in depth.
            if (c != null && c != self && (best == null || depthOf(c) < depthOf(best))) best = c;
        }
        return best;
    }

    /** Per plan, each Journey quest with its lower-cased English text. */
    private Map<ModPlan, List<Object[]>> advTexts = new IdentityHashMap<>();

    /**
     * The Journey quest whose text names {@code q}'s subject: the shallowest such quest, and
     * never one that depends on {@code q}.
     */
    private Book.Quest mentionedBy(ModPlan p, Book.Quest q) {
        String name = subjectName(q);
        // Names under four characters are skipped, because they would match inside too many
        // unrelated descriptions.
        if (name == null || name.length() < 4) return null;
        // The text list is built once per plan on first use. Journey quests added to the plan
        // afterwards are never searched here.
        List<Object[]> texts = advTexts.computeIfAbsent(p, k -> {
            List<Object[]> l = new ArrayList<>();
            for (Book.Quest quest : p.quests.values()) {
                if (!quest.section.equals("Journey")) continue;
                StringBuilder sb = new StringBuilder(english(quest.title));
                for (String d : quest.description) sb.append(' ').append(english(d));
                l.add(new Object[]{quest, sb.toString().toLowerCase(Locale.ROOT)});
            }
            return l;
        });
        // Whole-word match, allowing a plural ending.
        Pattern pat = Pattern.compile(
                "\\b" + Pattern.quote(name.toLowerCase(Locale.ROOT)) + "(s|es)?\\b");
        Book.Quest best = null;
        for (Object[] t : texts) {
            Book.Quest a = (Book.Quest) t[0];
            if (a == q || !pat.matcher((String) t[1]).find() || dependsOn(a, q)) continue;
            if (best == null || depthOf(a) < depthOf(best)) best = a;
        }
        return best;
    }

    private String subjectName(Book.Quest q) {
        if (q.item != null) return data.displayName(q.item);
        for (Book.Task t : q.tasks) switch (t.kind) {
            case KILL, OBSERVE_ENTITY -> { return data.nameOf("entity", t.target); }
            case BIOME -> { return data.nameOf("biome", t.target); }
            case STRUCTURE -> { return Text.structureFallback(t.target); }
            default -> {}
        }
        return null;
    }

    /** Plain text of a raw line: lang keys in braces resolved, formatting codes stripped. */
    private String english(String raw) {
        if (raw == null) return "";
        String s = raw;
        Matcher m = Pattern.compile("\\{([^{}]+)}").matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String v = data.lang.get(m.group(1));
            // quoteReplacement stops a '$' or '\' in a lang value from being read as a group
            // reference. Unknown keys become empty.
            m.appendReplacement(sb, Matcher.quoteReplacement(v != null ? v : ""));
        }
        m.appendTail(sb);
        // This drops '&' or '§' together with the following character, so "&eGold" becomes "Gold".
        return sb.toString().replaceAll("[&\u00a7].", "");
    }

    private Book.Quest sourceQuest(ModPlan p, String item) {
        for (var e : data.entityDrops.entrySet())
            if (e.getValue().contains(item) && p.placeQuest.containsKey(e.getKey()))
                return p.placeQuest.get(e.getKey());
        // Crafted items that are not also found naturally have no place quest.
        if (prog.hasRecipe(item) && !prog.natural.contains(item)) return null;
        for (var e : world.biomeNatural.entrySet())
            if (e.getValue().contains(item) && p.placeQuest.containsKey(e.getKey())) return p.placeQuest.get(e.getKey());
        for (var e : world.structureLoot.entrySet())
            if (e.getValue().contains(item) && p.placeQuest.containsKey(e.getKey())) return p.placeQuest.get(e.getKey());
        return null;
    }

    /**
     * Mark endgame quests: important end-of-line item quests get the finale shape and size
     * and doubled xp.
     */
    private void markFinales(ModPlan p) {
        Set<Book.Quest> hasDependents = new HashSet<>();
        for (Book.Quest q : p.quests.values()) hasDependents.addAll(q.dependencies);
        // Threshold at the top ~15% of the unshaped item quests' tiers.
        List<Integer> tiers = new ArrayList<>();
        for (Book.Quest q : p.quests.values()) if (q.item != null && q.shape == null) tiers.add(q.tier);
        tiers.sort(Integer::compare);
        if (tiers.isEmpty()) return;
        // The threshold is the tier at index floor(n * 0.85) of the sorted list. With 20 tiers
        // that is index 17, the 18th lowest, and with one tier it is index 0. floor(n * 0.85) is
        // always below n, so the index is in range once the list is known to be non-empty.
        int threshold = tiers.get((int) Math.floor(tiers.size() * 0.85));
        for (Book.Quest q : p.quests.values()) {
            if (q.item == null || q.shape != null || q.section.equals("Journey")) continue;
            // A finale is a late end point that is also a station, gear, a machine or a multi-task quest.
            boolean endPoint = !hasDependents.contains(q) && !q.dependencies.isEmpty() && q.tier >= threshold
                    && q.tier > 2;
            boolean important = prog.stationTypes.containsKey(q.item) || Taxonomy.isGear(q.item)
                    || Taxonomy.hasMachineWord(q.item) || q.tasks.size() > 1;
            // Setting the shape also removes this quest from later shape-null filters.
            if (endPoint && important) { q.shape = "gear"; q.size = 1.5; q.xp *= 2; }
        }
    }

    private record Together(String item, String modA, String modB, String partA, String partB) {
    }

    /** Whether mod {@code a} depends on mod {@code b}, directly or through other mods. */
    private boolean needs(String a, String b) {
        // This is a breadth-first walk over declared dependencies. The seen set ends dependency
        // cycles, and ids with no ModInfo are skipped.
        Deque<String> todo = new ArrayDeque<>(List.of(a));
        Set<String> seen = new HashSet<>();
        while (!todo.isEmpty()) {
            ModInfo m = data.mods.get(todo.pop());
            if (m == null || !seen.add(m.id)) continue;
            if (m.depends.contains(b)) return true;
            todo.addAll(m.depends);
        }
        return false;
    }

    /**
     * Items that only two unrelated mods make together: their quests get a note and depend
     * on both parts, and such an item without a quest gets one in a host mod's chapter.
     * Returns how many items were marked.
     */
    private int togetherInChapters(List<ModPlan> plans) {
        Map<String, Book.Quest> provider = new HashMap<>();
        for (ModPlan p : plans)
            for (var e : p.itemProvider.entrySet()) provider.putIfAbsent(e.getKey(), e.getValue());
        Set<String> elsewhere = new HashSet<>(prog.natural);
        elsewhere.addAll(data.mobDrops);
        elsewhere.addAll(data.fishing);
        data.entityDrops.values().forEach(elsewhere::addAll);
        data.chestLoot.values().forEach(elsewhere::addAll);
        List<Together> found = new ArrayList<>();
        for (var e : prog.producers.entrySet()) {
            String item = e.getKey();
            // Only items obtainable no other way than by crafting.
            if (elsewhere.contains(item) || !prog.knownItems.contains(item) || prog.decorative(item)
                    || Taxonomy.isTechnical(item) || e.getValue().isEmpty()
                    || excludedItems.contains(Names.normalize(item))) continue;
            // Every recipe must need two mods.
            Together first = null; boolean every = true;
            // Every recipe for the item must yield a pair. The pair from the first recipe is the
            // one that gets reported.
            for (Progression.Recipe r : e.getValue()) {
                Together t = twoMods(item, r);
                if (t == null) { every = false; break; }
                if (first == null) first = t;
            }
            // The lang key is built from namespace and path with '/' turned into '.'. For example,
            // "mod:gear/big" looks up "item.mod.gear.big" and "block.mod.gear.big".
            boolean named = provider.containsKey(item)
                    || data.lang.containsKey("item." + Names.namespace(item) + "." + Names.path(item).replace('/', '.'))
                    || data.lang.containsKey("block." + Names.namespace(item) + "." + Names.path(item).replace('/', '.'));
            if (every && first != null && named
                    && known(provider, first.partA()) && known(provider, first.partB()))
                found.add(first);
        }
        Function<String, String> modName = id -> {
            ModInfo m = data.mods.get(id); return m == null ? id : cleanName(m.name);
        };
        Map<String, ModPlan> planOf = new HashMap<>();
        for (ModPlan p : plans) planOf.put(p.mod.id, p);
        int marked = 0, added = 0;
        Set<Book.Quest> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Together t : found) {
            // The "&e" and "&r" codes colour only the lead-in, and english() strips both.
            String line = "&eOnly made with "
                    + Text.lit(modName.apply(t.modA())) + " and "
                    + Text.lit(modName.apply(t.modB())) + " together:"
                    + "&r neither can make it on its own.";
            Book.Quest a = provider.get(t.partA()), b = provider.get(t.partB());
            Book.Quest q = provider.get(t.item());
            // No quest exists yet: add one beside a part's quest in that part's mod chapter.
            if (q == null) {
                // A part's chapter is used only if that plan's quest under the part's key is the
                // very same quest, so the new quest lands where the part really lives. Mod A's
                // chapter is tried before mod B's.
                ModPlan home = a != null && planOf.containsKey(t.modA()) && planOf.get(t.modA()).quests.get(a.key) == a
                        ? planOf.get(t.modA())
                        : b != null && planOf.containsKey(t.modB()) && planOf.get(t.modB()).quests.get(b.key) == b
                        ? planOf.get(t.modB()) : null;
                if (home == null) continue;
                // The new quest sits beside the part whose mod chapter was chosen as home.
                Book.Quest beside = home == planOf.get(t.modA()) ? a : b;
                q = new Book.Quest(home.key("together", Names.path(t.item())), t.item());
                writeItemText(home, q, t.item());
                if ("guide".equalsIgnoreCase(cfg.descriptionStyle)) {
                    if (describe == null)
                        describe = new Describe(data, prog, text, world, pictures);
                    describe.layout(q, List.of());
                }
                q.mainDependency = beside;
                q.tier = beside.tier + 1;
                q.xp = scaledXp(25);
                home.add(q, beside.section);
                home.itemProvider.put(t.item(), q);
                provider.put(t.item(), q);
                added++;
            } else if (!seen.add(q)) {
                continue; // already handled for another entry of this item
            }
            if (!q.description.contains(line)) {
                // The contains check keeps the note from being added twice. The note goes first,
                // followed by a blank line whenever the next line has text.
                q.description.add(0, line);
                if (q.description.size() > 1 && !q.description.get(1).isEmpty()) q.description.add(1, "");
            }
            // A part that already depends on q is skipped so that no dependency cycle forms.
            // Either part may be null.
            for (Book.Quest part : new Book.Quest[]{a, b})
                if (part != null && part != q && !q.dependencies.contains(part) && !dependsOn(part, q))
                    q.dependencies.add(part);
            marked++;
        }
        Log.info("Things only two mods make together: " + marked + " (" + added + " new quests in those mods' chapters)");
        return marked;
    }

    /** Whether an item has a quest or a lang name. */
    private boolean known(Map<String, Book.Quest> provider, String item) {
        return provider.containsKey(item)
                || data.lang.containsKey("item." + Names.namespace(item) + "." + Names.path(item).replace('/', '.'))
                || data.lang.containsKey("block." + Names.namespace(item) + "." + Names.path(item).replace('/', '.'));
    }

    /**
     * The first two non-vanilla mods a recipe needs, neither depending on the other, each with
     * an item of its own from the recipe; null when there is no such pair.
     */
    private Together twoMods(String item, Progression.Recipe r) {
        // Insertion order defines "first two". The station or recipe-type mod comes first, then
        // mods in slot order. A null value means the mod is counted but has no item of its own
        // yet.
        Map<String, String> part = new LinkedHashMap<>(); // owner -> a representative item
        // The station or the recipe type's mod counts too.
        if (r.station != null) {
            String m = data.namespaceOwner.get(Names.namespace(r.station));
            if (m != null && !m.equals("minecraft")) part.put(m, r.station);
        } else if (!r.info.isCrafting() && !Names.namespace(r.info.type).equals("minecraft")) {
            String m = data.namespaceOwner.get(Names.namespace(r.info.type));
            if (m != null && !m.equals("minecraft")) part.putIfAbsent(m, null);
        }
        for (Set<String> slot : r.inputs) {
            String owner = null;
            for (String i : slot) {
                String m = data.namespaceOwner.get(Names.namespace(i));
                // One vanilla or unowned item makes the whole slot count for no mod, even if its
                // other options are modded.
                if (m == null || m.equals("minecraft")) { owner = null; break; }
                if (owner == null || owner.equals(m)) { owner = m; continue; }
                owner = null; break; // the slot spans two mods
            }
            if (owner == null) continue;
            // A mod added from the recipe type has a null representative. This replaces the null
            // with the slot's first item, so that mod can still take part in a pair.
            if (part.get(owner) == null) part.put(owner, slot.iterator().next());
        }
        List<String> mods = new ArrayList<>(part.keySet());
        for (int i = 0; i < mods.size(); i++)
            for (int j = i + 1; j < mods.size(); j++) {
                String a = mods.get(i), b = mods.get(j);
                // A mod that never got a representative item, because it was known only from the
                // recipe type, cannot form a pair.
                if (part.get(a) == null || part.get(b) == null) continue;
                // A pair in which one mod builds on the other is not "together".
                if (needs(a, b) || needs(b, a)) continue; // one mod builds on the other
                return new Together(item, a, b, part.get(a), part.get(b));
            }
        return null;
    }

    /**
     * One guide quest per non-vanilla workstation the mod owns and has a quest for, placed
     * right after that station's quest.
     */
    private void planStationGuides(ModPlan p) {
        for (var e : prog.stationTypes.entrySet()) {
            String station = e.getKey();
            // Only stations whose namespace is not minecraft and that this plan owns get a guide.
            if (!p.owns(station) || Names.namespace(station).equals("minecraft")) continue;
            Book.Quest sq = p.itemProvider.get(station);
            if (sq == null) continue;
            List<String> lines = stationGuide(station, e.getValue(), sq);
            if (lines.isEmpty()) continue;
            Book.Quest q = Book.Quest.of(p.key("station", Names.path(station)));
            q.tasks.add(new Book.Task(Book.TaskKind.CHECKMARK, ""));
            q.title = "How to use: " + text.item(station);
            q.subtitle = "Workstation guide";
            q.icon = station;
            q.shape = "rsquare";
            q.size = 0.85;
            q.description.addAll(lines);
            q.dependencies.add(sq);
            q.mainDependency = sq;
            // The guide shares the station's tier, so it sits level with the station rather than
            // after it.
            q.tier = sq.tier;
            q.xp = scaledXp(10);
            p.add(q, sq.section);
        }
    }

}
