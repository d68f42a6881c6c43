package dev.evtetro.analysis;

import dev.evtetro.book.Book;
import dev.evtetro.render.Pictures;
import dev.evtetro.scan.PackData;
import dev.evtetro.util.Names;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class Planner {
    private final PackData data;
    private final Progression prog;
    private final Text text;
    private final WorldIndex world;
    private final Codex codex;

    // ====================================================================
    //  Shared options and helpers
    // ====================================================================

    /** Last name words that count as a chest piece only when the item is equipment. */
    private static final Set<String> WEAK_CHEST = Set.of("suit", "plate", "mail", "garb", "armor", "armour");

    private Map<String, Integer> slotTagged;

    /** Armour slot of an item (0 head, 1 chest, 2 legs, 3 feet): from armour tags
     *  first, then from the last word of its name; -1 if it has none. */
    private int slotOf(String item) {
        // The cache is built once from every tag. With putIfAbsent, the first slot tag met wins
        // for an item in several of them, so the result follows the iteration order of tagEntries.
        if (slotTagged == null) {
            slotTagged = new HashMap<>();
            for (String tag : data.tagEntries.keySet()) {
                String path = Names.path(tag);
                int slot = path.endsWith("head_armor") || path.endsWith("helmets") ? 0
                        : path.endsWith("chest_armor") || path.endsWith("chestplates") ? 1
                        : path.endsWith("leg_armor") || path.endsWith("leggings") ? 2
                        : path.endsWith("foot_armor") || path.endsWith("armors/boots") ? 3 : -1;
                if (slot >= 0) for (String m : data.tagMembers(tag)) slotTagged.putIfAbsent(m, slot);
            }
        }
        Integer t = slotTagged.get(item);
        if (t != null) return t;
        String l = last(item);
        for (int i = 0; i < 4; i++) if (SLOT_WORDS.get(i).contains(l)) return i;
        // Words such as "plate" or "mail" also end names of non-armour items, so they only count
        // as a chest piece when the item is equipment.
        return WEAK_CHEST.contains(l) && isEquipment(item) ? 1 : -1;
    }

    /** Key of the armour set a piece belongs to: its name without the last word;
     *  null if it has no slot or only one word. */
    private String armorSet(String item) {
        if (slotOf(item) < 0) return null;
        List<String> t = Names.tokens(item);
        if (t.size() < 2) return null;
        return Names.namespace(item) + ":" + String.join("_", t.subList(0, t.size() - 1)) + "#armor";
    }

    /** Keeps one piece per slot, the one betterPiece prefers, in slot order. */
    private List<String> onePerSlot(List<String> pieces) {
        // The TreeMap returns pieces in slot order, 0 head to 3 feet. A piece with no slot would
        // be grouped under -1 and come first.
        Map<Integer, String> best = new TreeMap<>();
        for (String piece : pieces) {
            int slot = slotOf(piece);
            String cur = best.get(slot);
            if (cur == null || betterPiece(piece, cur, pieces)) best.put(slot, piece);
        }
        return new ArrayList<>(best.values());
    }

    private boolean betterPiece(String a, String b, List<String> set) {
        double ua = prog.usageOf(a), ub = prog.usageOf(b);
        if (ua != ub) return ua > ub;
        boolean sa = STANDARD_PIECES.contains(last(a)), sb = STANDARD_PIECES.contains(last(b));
        if (sa != sb) return sa;
        // Reads slotTagged directly, so it relies on slotOf having filled the cache first;
        // onePerSlot does that for every piece before comparing.
        boolean ta = slotTagged.containsKey(a), tb = slotTagged.containsKey(b);
        if (ta != tb) return ta;
        int ma = sameStationCount(a, set), mb = sameStationCount(b, set);
        if (ma != mb) return ma > mb;
        // On equal path lengths this returns false, so the piece met earlier stays.
        return Names.path(a).length() < Names.path(b).length();
    }

    private static final Set<String> STANDARD_PIECES = Set.of("helmet", "chestplate", "leggings", "boots");

    private int sameStationCount(String piece, List<String> set) {
        Progression.Recipe r = prog.best.get(piece);
        String type = r == null ? "none" : r.info.type;
        int n = 0;
        for (String o : set) {
            Progression.Recipe ro = prog.best.get(o);
            if (!o.equals(piece) && (ro == null ? "none" : ro.info.type).equals(type)) n++;
        }
        return n;
    }

    private static int pieceOrder(String item) {
        List<String> order = List.of("helmet", "cap", "hat", "hood", "mask", "crown",
                "chestplate", "tunic", "chestpiece", "robe",
                "leggings", "pants", "greaves", "boots", "gauntlets",
                "sword", "pickaxe", "axe", "shovel", "hoe", "paxel", "knife",
                "hammer", "spear", "dagger", "scythe", "mace", "sickle");
        int i = order.indexOf(last(item));
        // Unknown piece words sort after all listed ones.
        return i < 0 ? 99 : i;
    }

    /** "Steel Armor" from { "Steel Helmet", "Steel Chestplate", ... }. */
    private String setName(List<String> pieces, boolean armor) {
        List<String[]> words = new ArrayList<>();
        for (String p : pieces) words.add(data.displayName(p).split(" "));
        // Counts the leading words shared by all names, never counting a name's last word. {"Steel
        // Helmet", "Steel Chestplate"} gives 1, so the base is "Steel". Needs at least one piece.
        int common = 0;
        outer:
        for (; common < words.get(0).length - 1; common++) {
            String w = words.get(0)[common];
            for (String[] ws : words)
                if (ws.length <= common + 1 || !ws[common].equalsIgnoreCase(w)) break outer;
        }
        String base = common > 0 ? String.join(" ", Arrays.copyOf(words.get(0), common))
                : Names.prettify(Names.path(pieces.get(0)).replaceAll("_[a-z]+$", ""));
        return base + (armor ? " Armor" : " Tools");
    }

    /** "mod:polished_granite" -> "mod:granite": the known base block a decorative
     *  variant is made from, or null. */
    private String decorRoot(String item) {
        String ns = Names.namespace(item), p = Names.path(item);
        // Each round strips at most one suffix and then one prefix, and tries the result.
        // "mod:polished_granite_stairs" loses "_stairs" and then "polished_", giving "mod:granite"
        // in the first round.
        for (int i = 0; i < 4; i++) {
            String before = p;
            for (String s : new String[]{"_stairs", "_slab", "_vertical_slab", "_wall", "_fence_gate",
                    "_fence", "_button", "_pressure_plate", "_trapdoor", "_door", "_pane", "_carpet",
                    "_pillar", "_tiles", "_bricks", "_brick", "_hanging_sign", "_wall_sign", "_sign", "_post",
                    "_beam", "_column", "_mosaic", "_shingles", "_lamp", "_glass", "_layer", "_planks", "_wood", "_hyphae", "_tile", "_block"}) {
                // The length check keeps the path from becoming empty when it equals a whole
                // suffix.
                if (p.endsWith(s) && p.length() > s.length()) {
                    p = p.substring(0, p.length() - s.length());
                    break;
                }
            }
            for (String s : new String[]{"polished_", "cut_", "chiseled_", "smooth_", "mossy_",
                    "cracked_", "stripped_", "tall_", "short_", "small_",
                    "framed_", "paved_", "tiled_", "ornate_", "layered_"}) {
                if (p.startsWith(s) && p.length() > s.length()) {
                    p = p.substring(s.length());
                    break;
                }
            }
            String cand = ns + ":" + p;
            if (!cand.equals(item) && prog.knownItems.contains(cand)) return cand;
            // A bare root such as "mod:oak" may exist only in a longer form, such as
            // "mod:oak_planks" or a plural.
            for (String suffix : new String[]{"s", "_block", "_planks", "_bricks"})
                if (prog.knownItems.contains(cand + suffix) && !(cand + suffix).equals(item))
                    return cand + suffix;
            // A round that changes nothing ends the search, because later rounds would repeat it.
            if (p.equals(before)) return null;
        }
        return null;
    }

    private List<String> itemNames(List<String> items) {
        List<String> out = new ArrayList<>();
        for (String i : items) out.add(text.item(i));
        return out;
    }

    // ====================================================================
    //  Making sense of the graph
    // ====================================================================

    private void finishPlan(ModPlan p) {
        Set<String> chosen = p.itemProvider.keySet();
        // Depend on the nearest ancestors that have quests of their own.
        for (Book.Quest q : p.quests.values()) {
            if (q.item == null || q.section.equals("Journey")) continue;
            for (String a : nearestChosenAncestors(q.item, chosen)) {
                Book.Quest dep = p.itemProvider.get(a);
                // The dependsOn check keeps a quest from depending on its own descendant, which
                // would close a cycle.
                if (dep != null && dep != q && !dependsOn(dep, q)) q.dependencies.add(dep);
            }
            // An item with no such ancestor hangs off its source quest instead.
            if (q.dependencies.isEmpty()) {
                Book.Quest source = sourceQuest(p, q.item);
                if (source != null && source != q && !dependsOn(source, q)) q.dependencies.add(source);
            }
        }
        for (Book.Quest q : p.quests.values()) {
            // Drop dependencies already implied by another one.
            List<Book.Quest> redundant = new ArrayList<>();
            for (Book.Quest d : q.dependencies)
                for (Book.Quest other : q.dependencies)
                    if (other != d && dependsOn(other, d)) {
                        redundant.add(d);
                        break;
                    }
            q.dependencies.removeAll(redundant);
            // Keep at most four parents, highest tiers first.
            if (q.dependencies.size() > 4) {
                // List.sort is stable, so parents of equal tier keep the order they were added in.
                q.dependencies.sort(Comparator.comparingInt(d -> -d.tier));
                q.dependencies.subList(4, q.dependencies.size()).clear();
            }
            // The station that makes the item becomes the main dependency.
            Progression.Recipe r = q.item == null || prog.natural.contains(q.item)
                    ? null : prog.best.get(q.item);
            // The station becomes the main dependency only if it is still among the dependencies,
            // which may have been dropped by the redundancy pass or the cap of four.
            if (r != null && r.station != null) {
                Book.Quest machine = p.itemProvider.get(r.station);
                if (machine != null && machine != q && q.dependencies.contains(machine))
                    q.mainDependency = machine;
            }
        }
        markFinales(p);
    }

    // ====================================================================
    //  Organising hubs
    // ====================================================================

    /** Gives every quest without dependencies an anchor. The rest hang off the
     *  start quest, through a section hub when a section has five or more of them. */
    private Book.Quest connectOrphans(ModPlan p) {
        // Plans with fewer than three quests get no anchoring, and null is returned.
        if (p.quests.size() < 3) return null;
        Book.Quest start = startQuest(p);
        Map<String, List<Book.Quest>> left = new LinkedHashMap<>();
        for (Book.Quest q : new ArrayList<>(p.quests.values())) {
            if (q == start || !q.dependencies.isEmpty()) continue;
            Book.Quest anchor = anchorFor(p, q);
            if (anchor != null && anchor != q && !dependsOn(anchor, q)) q.dependencies.add(anchor);
            else if (start != null) left.computeIfAbsent(q.section, k -> new ArrayList<>()).add(q);
        }
        for (Map.Entry<String, List<Book.Quest>> e : left.entrySet()) {
            List<Book.Quest> group = e.getValue();
            String[] hub = HUBS.get(e.getKey());
            // A hub is only made for five or more orphans in a section with a HUBS entry. Smaller
            // groups, and sections without an entry, hang straight off the start quest.
            if (group.size() < 5 || hub == null) {
                for (Book.Quest q : group) q.dependencies.add(start);
                continue;
            }
            Book.Quest h = Book.Quest.of(p.key("hub", Names.filename(e.getKey())));
            h.title = Text.lit(hub[0]);
            h.subtitle = "Discover them in any order";
            h.description.add(Text.lit(hub[1]));
            h.description.add(Text.lit("None of these needs anything else from " + p.name
                    + ", so do them in any order."));
            // Sorted so the highest-scoring orphan supplies the hub's icon.
            group.sort(Comparator.comparingDouble(this::questScore).reversed());
            h.icon = group.get(0).icon != null ? group.get(0).icon : group.get(0).item;
            h.shape = "rsquare";
            h.size = 1.25;
            h.xp = scaledXp(10);
            h.tier = 1;
            h.dependencies.add(start);
            p.add(h, e.getKey());
            for (Book.Quest q : group) q.dependencies.add(h);
        }
        return start;
    }

    private static final Map<String, String[]> HUBS = Map.of(
            "Resources and Loot", new String[]{"Things to Find", "Materials and treasures you find in the world rather than craft."},
            "Crafting", new String[]{"Crafting", "Things you can make from everyday materials."},
            "Equipment", new String[]{"Gear", "Weapons, tools, armour and trinkets."},
            "Food and Farming", new String[]{"Food and Farming", "Crops, cooking and things to eat."},
            "Building", new String[]{"Building Blocks", "Decorative blocks to build with."},
            "Creatures", new String[]{"Creatures", "Creatures to look out for."},
            "Exploration", new String[]{"Places to Explore", "Places to look for on your travels."},
            "Workstations", new String[]{"Workstations", "Blocks that craft or process things."},
            "Brewing", new String[]{"Brewing", "Potions you can brew at a Brewing Stand."});

    // ====================================================================
    //  Sentences about the world
    // ====================================================================

    /** Built on first use by describeAll. */
    private Describe describe;
    public Pictures pictures;
    public boolean inGame;
    public final Set<String> covered = new HashSet<>();

    private void describeAll(ModPlan p) {
        if (describe == null)
            describe = new Describe(data, prog, text, world, pictures);
        // The reverse edges are keyed by object identity, so each quest gets its own list of the
        // quests that depend on it.
        Map<Book.Quest, List<Book.Quest>> next = new IdentityHashMap<>();
        for (Book.Quest q : p.quests.values())
            for (Book.Quest d : q.dependencies)
                next.computeIfAbsent(d, k -> new ArrayList<>()).add(q);
        for (Book.Quest q : p.quests.values()) {
            List<String> titles = new ArrayList<>();
            for (Book.Quest d : next.getOrDefault(q, List.of())) {
                String t = unlockTitle(d);
                if (t != null && !titles.contains(t)) titles.add(t);
            }
            describe.layout(q, titles);
        }
    }

    /** Short name of a quest for the list of what another quest unlocks. */
    private String unlockTitle(Book.Quest q) {
        if (q.title != null) return q.title;
        if (q.item != null) return text.item(q.item);
        for (Book.Task t : q.tasks) {
            // A potion task is named before the kind switch. Tasks of other kinds are skipped, and
            // the next task is tried.
            if (t.potionId() != null) return potionName(t.potionId());
            switch (t.kind) {
                case KILL -> {
                    return "Defeat " + text.entity(t.target);
                }
                case OBSERVE_ENTITY -> {
                    return "Encounter " + text.entity(t.target);
                }
                case ITEM -> {
                    return text.item(t.target);
                }
            }
        }
        return null;
    }

    // ====================================================================
    //  Brewing trees
    // ====================================================================

    private void planBrewing(ModPlan p) {
        if (data.brewing.isEmpty()) return;
        // what each potion needs: from -> to via ingredient
        Map<String, List<PackData.Brew>> into = new LinkedHashMap<>();
        for (PackData.Brew b : data.brewing) {
            // A brew that leaves the potion unchanged adds nothing to plan.
            if (ownsPotion(p, b.to) && !b.from.equals(b.to))
                into.computeIfAbsent(b.to, k -> new ArrayList<>()).add(b);
        }
        if (into.isEmpty()) return;

        // A potion brewed from another with the same effects is a variant of it,
        // not a quest of its own.
        Map<String, String> variantOf = new LinkedHashMap<>();
        for (Map.Entry<String, List<PackData.Brew>> e : into.entrySet())
            for (PackData.Brew b : e.getValue())
                if (into.containsKey(b.from) && sameEffects(b.from, e.getKey()))
                    variantOf.putIfAbsent(e.getKey(), b.from);

        // Base potions get quests, in passes so a potion's source comes first;
        // from the last pass on a potion no longer waits for its source.
        List<String> bases = new ArrayList<>();
        for (String pot : into.keySet()) if (!variantOf.containsKey(pot)) bases.add(pot);
        bases.sort(String::compareTo);
        Map<String, Book.Quest> made = new HashMap<>();
        for (int pass = 0; pass < 4 && made.size() < bases.size(); pass++) {
            for (String pot : bases) {
                if (made.containsKey(pot)) continue;
                PackData.Brew b = bestBrew(into.get(pot), made);
                if (b == null) continue;
                // Until the last pass a potion waits for its source potion's quest, so the source
                // can become a dependency. From pass 3 on it is built anyway, with no source
                // quest. Potions with no usable brew never get a quest, and four passes cover at
                // most three waiting steps.
                if (into.containsKey(b.from) && !made.containsKey(b.from) && pass < 3) continue;
                made.put(pot, brewQuest(p, pot, b, made.get(b.from), into, variantOf));
            }
        }
    }

    /** A potion belongs to the mod if its id does, or, for a non-vanilla potion,
     *  if one of its effects does. */
    private boolean ownsPotion(ModPlan p, String potion) {
        if (p.owns(potion)) return true;
        PackData.PotionInfo info = data.potions.get(potion);
        // A vanilla potion belongs to the mod only through its id, never through its effects.
        if (info != null && !Names.namespace(potion).equals("minecraft"))
            for (String e : info.effects)
                if (p.owns(e)) return true;
        return false;
    }

    private boolean sameEffects(String a, String b) {
        PackData.PotionInfo ia = data.potions.get(a), ib = data.potions.get(b);
        // Compares effect sets, ignoring order and repeats. Without effect data it falls back to
        // names, so "swiftness" and "long_swiftness" count as the same.
        if (ia != null && ib != null && !ia.effects.isEmpty())
            return new HashSet<>(ia.effects).equals(new HashSet<>(ib.effects));
        String pa = Names.path(a), pb = Names.path(b);
        return pb.contains(pa) && !pa.equals(pb);
    }

    /** Prefers brews from vanilla or already planned potions whose ingredient
     *  is shallow in the progression. */
    private PackData.Brew bestBrew(List<PackData.Brew> options, Map<String, Book.Quest> made) {
        PackData.Brew best = null;
        int bestScore = Integer.MIN_VALUE;
        for (PackData.Brew b : options) {
            int score = 0;
            if (Names.namespace(b.from).equals("minecraft")) score += 2;
            if (made.containsKey(b.from)) score += 1;
            String ing = prog.cheapest(b.ingredient);
            // Vanilla source +2, already planned source +1, minus the ingredient's depth capped at
            // 10, or 10 if no ingredient is reachable. The strict comparison keeps the first of
            // equal scores, and null comes back only for an empty list.
            score -= ing == null ? 10 : Math.min(prog.depthOf(ing), 10);
            if (score > bestScore) {
                bestScore = score;
                best = b;
            }
        }
        return best;
    }

    private Book.Quest brewQuest(ModPlan p, String potion, PackData.Brew b, Book.Quest fromQuest,
                                 Map<String, List<PackData.Brew>> into, Map<String, String> variantOf) {
        Book.Quest q = Book.Quest.of(p.key("brew", potion));
        q.tasks.add(Book.Task.potion(potion));
        q.subtitle = "Potion";

        // Cheapest ingredient, or any one if none is reachable
        String ingredient = prog.cheapest(b.ingredient);
        // Assumes every brew lists at least one ingredient.
        if (ingredient == null) ingredient = b.ingredient.iterator().next();
        String brewLine = "Brew it at a " + text.item("minecraft:brewing_stand")
                + ": add " + text.item(ingredient) + " to " + potionName(b.from) + ".";
        q.description.add(brewLine);
        q.visuals.put(brewLine, List.of("brew", ingredient, b.from, potion));
        PackData.PotionInfo info = data.potions.get(potion);
        if (info != null) for (String effect : info.effects) {
            String base = "effect." + Names.namespace(effect) + "." + Names.path(effect);
            String desc = codex.effectDescription(effect);
            q.description.add("Effect: " + text.key(base, Names.prettify(effect))
                    + (desc != null ? ". " + desc : "."));
        }
        // Variants that chain back to this potion
        List<String> variants = new ArrayList<>();
        // Follows each variant up its chain to the base potion, so a variant of a variant is
        // listed under the quest of the base it ends at.
        for (Map.Entry<String, String> v : variantOf.entrySet()) {
            // does v chain up to us?
            String root = v.getValue();
            while (variantOf.containsKey(root)) root = variantOf.get(root);
            if (!root.equals(potion)) continue;
            for (PackData.Brew vb : into.get(v.getKey()))
                if (vb.from.equals(v.getValue())) {
                    String with = text.item(prog.cheapest(vb.ingredient) != null
                            ? prog.cheapest(vb.ingredient) : vb.ingredient.iterator().next());
                    String path = Names.path(v.getKey());
                    // Names that start or end with long/extended, or with strong/enhanced or a
                    // level suffix, read as longer or stronger versions; anything else uses the
                    // potion's own name.
                    String what = path.matches("(long|extended)_.*|.*_(long|extended)") ? "a longer-lasting version"
                            : path.matches("(strong|enhanced)_.*|.*_(strong|enhanced|ii|iii|2|3)") ? "a stronger version"
                            : potionName(v.getKey());
                    variants.add("add " + with + " for " + what);
                    break;
                }
        }
        if (!variants.isEmpty())
            q.description.add("Then " + String.join("; or ", variants) + ".");

        // The ingredient's quest is preferred as the main dependency over the source potion's
        // quest.
        Book.Quest iq = p.itemProvider.get(ingredient);
        if (iq != null) {
            q.dependencies.add(iq);
            q.mainDependency = iq;
        }
        if (fromQuest != null) {
            q.dependencies.add(fromQuest);
            if (q.mainDependency == null) q.mainDependency = fromQuest;
        }
        // Depth is capped at 12, so a brewing tier stays between 1 and 13.
        q.tier = 1 + (ingredient == null ? 1 : Math.min(prog.depthOf(ingredient), 12));
        q.xp = xpFor(q.tier);
        p.add(q, "Brewing");
        p.brewedPotions.add(potion);
        p.brewedPotions.addAll(variantOf.keySet());
        return q;
    }

    private String potionName(String potion) {
        PackData.PotionInfo info = data.potions.get(potion);
        String name = info != null && info.name != null ? info.name : Names.path(potion);
        // Lang key, with the potion's namespace when the plain one is missing
        String k = "item.minecraft.potion.effect." + name;
        // Some packs add the potion's namespace to the lang key, so that form is used when only it
        // is present.
        if (!data.lang.containsKey(k) && data.lang.containsKey("item.minecraft.potion.effect." + Names.namespace(potion) + "." + name))
            k = "item.minecraft.potion.effect." + Names.namespace(potion) + "." + name;
        String path = Names.path(potion);
        String fallback = path.equals("water") ? "Water Bottle"
                : Set.of("awkward", "mundane", "thick").contains(path) ? Names.prettify(potion) + " Potion"
                : "Potion of " + Names.prettify(potion);
        return text.key(k, fallback);
    }
}
