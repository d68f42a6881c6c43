/*
 * Turns scanned pack data into a quest book, one plan per mod. The constructor builds the shared
 * indexes: text, world, guides, codex and relations. It then adds bosses found in language and
 * guide text and collects food items from food-named tags. plan() runs planMod for each mod that
 * is neither vanilla nor excluded. planMod fills a ModPlan in a fixed order of passes, because
 * later passes look up quests that earlier ones registered in the plan's itemProvider and
 * placeQuest maps. plan() then sorts the plans by dimension, median tier and name, optionally
 * links them across mods, splits each plan into chapters, lays the chapters out, and adds icons
 * and logos. Lazily built caches (biomes per realm, equipment, armour slots, smithing upgrades,
 * boss drops, quest depths) are kept on the instance and shared between mods.
 */
package dev.evtetro.analysis;

import dev.evtetro.Config;
import dev.evtetro.book.Book;
import dev.evtetro.reference.ReferenceHints;
import dev.evtetro.render.Pictures;
import dev.evtetro.scan.Conditions;
import dev.evtetro.scan.ModInfo;
import dev.evtetro.scan.PackData;
import dev.evtetro.scan.RecipeInfo;
import dev.evtetro.util.Json;
import dev.evtetro.util.Log;
import dev.evtetro.util.Names;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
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
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plans the quest book. Decides what gets a quest, how quests chain
 * together, and how they are grouped into chapters. Works mod by mod: each
 * mod gets its own chapter (or several, if it is large), and the small mods
 * are pooled into a shared chapter.
 */
public final class Planner {

    /** Created on first use. */
    private Describe describe;

    /** Optional pictures handed on to {@link Describe} and used for the mod and page logos. */
    public Pictures pictures;

    /**
     * Quests carry one of these strings in their section field. Much of the code compares against
     * the same words written as literals, such as "Journey", "Equipment" and "Building", so a
     * value changed here must also change at those literals.
     */
    public static final String JOURNEY = "Journey";
    public static final String EXPLORATION = "Exploration";
    public static final String CREATURES = "Creatures";
    public static final String WORKSTATIONS = "Workstations";
    public static final String RESOURCES = "Resources and Loot";
    public static final String MATERIALS = "Crafting";
    public static final String EQUIPMENT = "Equipment";
    public static final String FOOD = "Food and Farming";
    public static final String BUILDING = "Building";
    public static final String CODEX = "Codex";
    public static final String BREWING = "Brewing";
    /** Canonical order followed by the section dividers. */
    static final List<String> SECTION_ORDER = List.of(JOURNEY, EXPLORATION, CREATURES, RESOURCES, WORKSTATIONS,
            MATERIALS, EQUIPMENT, BREWING, CODEX, FOOD, BUILDING);
    /** Items never used as an icon. */
    public static final Set<String> NOT_ICONS = Set.of("minecraft:barrier", "minecraft:air", "minecraft:structure_void",
            "minecraft:light", "minecraft:command_block", "minecraft:debug_stick", "minecraft:jigsaw",
            "minecraft:structure_block");
    /**
     * Last name words that mark an armour piece. gearSet turns them into "#armor" family keys, and
     * sectionFor and rewardable use them to treat the item as equipment. For example,
     * "mod:steel_helmet" ends in "helmet".
     */
    private static final Set<String> ARMOR = Set.of("helmet", "chestplate", "leggings", "boots", "cap",
            "tunic", "pants", "hat", "hood", "robe", "mask", "crown", "greaves", "chestpiece", "gauntlets");
    /**
     * Last name words that mark a tool or weapon. gearSet keys them as "#tools" families, wielded
     * counts them as held in hand, and rewardable refuses them as rewards.
     */
    private static final Set<String> TOOLS = Set.of("sword", "pickaxe", "axe", "shovel", "hoe", "paxel",
            "knife", "hammer", "spear", "dagger", "scythe", "mace", "sickle");

    private final Config cfg;
    private final PackData data;
    private final Progression prog;
    private final ReferenceHints hints;
    /**
     * Filled from the config ids after Names.normalize, so lookups with the normalized ids used
     * everywhere else match.
     */
    private final Set<String> excludedItems;
    private final Text text;
    private final WorldIndex world;
    private final Conditions.Context conditions;
    /** Items in tags whose names mark them as food. */
    private final Set<String> foodItems = new HashSet<>();

    /**
     * Built before codex and relations. Relations takes it in its constructor, and its notes
     * decide hostility, guide text and extra bosses.
     */
    private final Guides guides;

    private final Codex codex;
    private final Relations relations;
    /**
     * Adds bosses named by language keys and guides, strong creatures that
     * fight, and hostile mobs summoned by items rather than spawning naturally.
     */
    private void findMoreBosses() {
        // Creature id mapped to the reason it was found. Insertion order is kept so the debug log
        // lists finds in discovery order; a later source only overwrites the reason.
        Map<String, String> found = new LinkedHashMap<>();
        // Language keys of the form boss.<namespace>.<path>.
        for (String k : data.lang.keySet()) {
            if (k.startsWith("boss.")) {
                // For a key such as "boss.mod.frost_king.name", parts[1] is "mod" and parts[2] is
                // "frost_king", giving the candidate "mod:frost_king". Keys with fewer than three
                // parts are ignored.
                String[] parts = k.split("\\.");
                if (parts.length >= 3 && relations.isEntity(parts[1] + ":" + parts[2]))
                    found.put(parts[1] + ":" + parts[2], "boss lang");
            }
        }
        for (String e : guides.bossHints) if (relations.isEntity(e))
            found.put(e, "guide");
        // Strong fighters: guide health of at least 200, and fights() says yes. A creature at 150
        // health is never added here, however hostile it is.
        for (List<String> l : world.creaturesByNs.values())
            for (String e : l) if (guides.health(e) >= 200 && fights(e))
                found.put(e, "health " + guides.health(e));
        for (var e : relations.summons.entrySet()) {
            String ent = e.getKey();
            // A creature with any spawn biome counts as natural and is never added as a summoned
            // boss.
            boolean natural = !world.spawnBiomes.getOrDefault(ent, Set.of()).isEmpty();
            // At least one summon link must come from an item that is not held in hand, and its
            // text must not name the creature only in plural. Plural wording suggests the item
            // calls up many of them.
            boolean byItem = e.getValue().stream().anyMatch(l -> l.from != null && !wielded(l.from)
                    && !pluralMention(l.text, data.displayName(ent)));
            // Vanilla creatures are left to the vanilla chapter and never become bosses here.
            if (!natural && byItem && hostile(ent)
                    && !Names.namespace(ent).equals("minecraft"))
                found.put(ent, "summoned");
        }
        // Drops creatures already known as bosses, so addBoss and the debug line only see new
        // ones.
        found.keySet().removeIf(world.bosses::contains);
        // Must run before any planning: planCreatures, applyRelations and rewardable all read
        // world.bosses.
        for (String e : found.keySet()) world.addBoss(e);
        if (!found.isEmpty()) Log.debug("Bosses found in guide and language text: " + found);
    }

    /** Whether a creature fights: the guide's word first, then spawn and task data. */
    private boolean fights(String e) {
        // A clear verdict from the guide overrides the spawn and task data.
        Boolean said = guideHostility(e);
        if (said != null) return said;
        // Without a guide verdict, a creature fights when it spawns in the monster category or is
        // named as a target of a kill or challenge task.
        return world.spawnCategories.getOrDefault(e, Set.of()).contains("monster")
                || world.killTargets.contains(e)
                || world.challengeTargets.contains(e);
    }
    /** Last words of item ids for things held in hand. */
    private static final Set<String> WIELDED = Set.of("scepter", "staff", "wand", "rod", "tome", "book",
            "spellbook", "sword", "bow", "gun", "cane", "talisman", "amulet", "ring", "charm", "trinket");
    /**
     * A mob that is no boss, has no spawn biome and is only ever summoned by
     * a held item: an ally, not a threat.
     */
    private boolean minion(String e) {
        List<Relations.Link> how = relations.summons.get(e);
        // Without summon links there is nothing to judge, so it is not a minion. Bosses and
        // anything with a spawn biome are never minions either.
        if (how == null || world.bosses.contains(e)
                || !world.spawnBiomes.getOrDefault(e, Set.of()).isEmpty()) return false;
        // One link without a source item, or from an item not held in hand, is enough to treat the
        // creature as a real encounter.
        for (Relations.Link l : how)
            if (l.from == null || !wielded(l.from)) return false;
        return true;
    }

    /** Is this a thing you hold in hand? */
    private boolean wielded(String item) {
        // True for gear, for members of equipment tags, or when the last name word is a tool word
        // or a WIELDED word. For example, "mod:frost_staff" ends in "staff".
        return Taxonomy.isGear(item) || isEquipment(item) || TOOLS.contains(last(item))
                || WIELDED.contains(last(item));
    }

    /** True when the text names the creature only in plural form. */
    private static boolean pluralMention(String text, String name) {
        if (text == null || name == null || name.isEmpty()) return false;
        String q = Pattern.quote(name.toLowerCase(Locale.ROOT));
        String t = text.toLowerCase(Locale.ROOT);
        // Example: with name "Wisp", the text "summons wisps" matches the plural. The singular
        // pattern fails because the "s" after "wisp" leaves no word boundary, so the result is
        // true. The text "a wisp leads more wisps" contains the singular, so the result is false.
        return Pattern.compile("\\b" + q + "(s|es)\\b").matcher(t).find()
                && !Pattern.compile("\\b" + q + "\\b").matcher(t).find();
    }

    /** Hostility asks the guide first, then the world data. */
    private boolean hostile(String e) {
        Boolean said = guideHostility(e);
        // Unlike fights(), the fallback here is WorldIndex's own hostility test rather than spawn
        // categories and targets.
        return said != null ? said : world.isHostile(e);
    }

    /** Ids of the mods the book covers. */
    public final Set<String> covered = new HashSet<>();

    /**
     * The order of steps matters. Relations needs guides, and findMoreBosses needs world, guides
     * and relations, so both come after the indexes they read.
     */
    public Planner(Config cfg, PackData data, Progression prog, ReferenceHints hints) {
        this.cfg = cfg;
        this.data = data;
        this.prog = prog;
        this.hints = hints;
        this.excludedItems = new HashSet<>();
        for (String s : cfg.excludeItems) excludedItems.add(Names.normalize(s));
        this.text = new Text(data);
        this.world = new WorldIndex(data, prog.knownItems);
        // Planning passes use this context to drop advancements and recipes whose load conditions
        // fail in this pack.
        this.conditions = prog.conditionContext();
        // The timings feed debug logging only; t0 is not reset, so the second figure includes the
        // guidebook time.
        long t0 = System.currentTimeMillis();
        this.guides = new Guides(data, prog.knownItems);
        Log.debug("Guidebooks read in " + (System.currentTimeMillis() - t0) + " ms");
        this.codex = new Codex(data, text, prog.knownItems);
        Log.debug("  planner setup (text, world, guides, codex) took "
                + (System.currentTimeMillis() - t0) + " ms");
        this.relations = new Relations(data, prog.knownItems, guides);
        // Must run before any mod is planned, because creature quests, boss enrichment and reward
        // checks read the boss set.
        findMoreBosses();
        if (Log.isDebug()) {
            Log.debug("Relations:\n" + relations.describe());
            Log.debug("Bosses: " + world.bosses);
        }
        // Members of any tag with a food word in its name count as food.
        for (var t : data.tagEntries.entrySet())
            for (String w : Names.tokens(t.getKey()))
                if (FOOD_TAG_WORDS.contains(w)) {
                    // A tag counts when any one of its name tokens is a food word. The break stops
                    // a tag with several food words from being added again.
                    foodItems.addAll(data.tagMembers(t.getKey()));
                    break;
                }
    }

    /** Words in tag names that mark the tag's members as food. */
    private static final Set<String> FOOD_TAG_WORDS = Set.of("food", "foods", "meals", "meal", "drinks", "drink", "crops",
        "seeds", "fruits", "vegetables", "berries", "soups", "stews", "edible", "cooked",
        "raw_meats", "feasts");

    // =========================================================================
    // Per-mod planning

    final class ModPlan {
        /**
         * Per-mod planning state. Its maps are filled by one pass and read by the later passes of
         * planMod, then by chapter splitting.
         */
        final ModInfo mod;
        final String name;
        /**
         * Copied into an insertion-ordered set, so passes walk the namespaces in the order the mod
         * declares them.
         */
        final Set<String> ns;
        /**
         * Keyed by quest key in insertion order. Adding a quest whose key is already present
         * replaces it in place.
         */
        final Map<String, Book.Quest> quests = new LinkedHashMap<>();
        /** Item -> first quest with a plain item task for it, for prerequisite lookups. */
        final Map<String, Book.Quest> itemProvider = new HashMap<>();
        /**
         * Place or creature id mapped to the quest that stands for it. Exploration, creature and
         * advancement passes fill it, and dependencies, anchors and travel notes read it.
         */
        final Map<String, Book.Quest> placeQuest = new HashMap<>();
        /**
         * Set once from the advancement pass, with the number of advancement quests actually made
         * for this mod.
         */
        int advancementCount;
        /**
         * The first guide overview quest. It roots the advancement trees, gates Nether and End
         * chapters, and becomes the start quest when present.
         */
        Book.Quest firstGuide;
        String codexTitle;
        /**
         * Filled by brewQuest. planCodex skips the Potions group when this is non-empty, which
         * only works because planBrewing runs before planCodex.
         */
        final Set<String> brewedPotions = new LinkedHashSet<>();
        /**
         * Id mapped to the first guide quest after the first one that mentions it. anchorFor uses
         * it for quests that have no better home.
         */
        final Map<String, Book.Quest> guideMentions = new HashMap<>();

        ModPlan(ModInfo mod) {
            this.mod = mod;
            this.name = cleanName(mod.name);
            // The quest's displayed title comes from cleanName, never the raw mod name.
            this.ns = new LinkedHashSet<>(mod.namespaces);
        }

        /**
         * Ownership is decided by namespace only. An item of another mod's namespace is never
         * owned, even if this mod adds it.
         */
        boolean owns(String id) { return ns.contains(Names.namespace(id)); }

        Book.Quest add(Book.Quest q, String section) {
            q.section = section;
            // Sections are set here, not by the caller, so every quest in the plan has a non-null
            // section that later string comparisons rely on.
            quests.put(q.key, q);
            for (Book.Task t : q.tasks)
                if (t.kind == Book.TaskKind.ITEM && t.components == null)
                    itemProvider.putIfAbsent(t.target, q);
            return q;
        }

        /**
         * Example: mod "frost" with kind "item" and id "frost:gem" gives
         * "mod/frost/item/frost:gem". plan() looks for "/start/" and branchSplit for "/hub/",
         * "/codex/" and "/guide/" in these keys.
         */
        String key(String kind, String id) { return "mod/" + mod.id + "/" + kind + "/" + id; }
    }

    /** Builds the whole book from the scanned data. */
    public Book plan() {
        Book book = new Book();
        book.groupName = cfg.chapterGroupName;

        List<ModPlan> plans = new ArrayList<>();
        List<ModPlan> small = new ArrayList<>();
        for (ModInfo mod : data.mods.values()) {
            // Mods with no namespaces can own nothing, so they are skipped.
            if (mod.namespaces.isEmpty()) continue;
            // Vanilla content is covered by VanillaChapter, not by a mod plan.
            if (mod.id.equals("minecraft")) continue;
            if (isExcludedMod(mod)) continue;
            long tMod = System.nanoTime();
            ModPlan p = planMod(mod);
            long ms = (System.nanoTime() - tMod) / 1_000_000;
            if (ms > 150) Log.debug("  planning " + mod.id + " took " + ms + " ms");
            // A mod that produced no quest gets no chapter and is not pooled.
            if (p.quests.isEmpty()) continue;
            // Mods with few quests share one chapter.
            if (p.quests.size() < cfg.minQuestsPerChapter) small.add(p);
            else plans.add(p);
        }

        // Runs only on the full-size plans and before the sort. Small mods never get cross-mod
        // dependencies here.
        if (cfg.crossChapterDependencies) linkAcrossMods(plans);

        // Chapters go by dimension, then by the median tier, then by name.
        Map<ModPlan, Integer> realm = new IdentityHashMap<>();
        // Computed once per plan into an identity map, since realmOf scans every quest and the
        // comparator would otherwise call it on each comparison.
        for (ModPlan p : plans) realm.put(p, realmOf(p));
        // 0 (Overworld) sorts before 1 (Nether) and 2 (End). Ties go to the lower median tier,
        // then to the case-insensitive name.
        plans.sort(Comparator.comparingInt((ModPlan p) -> realm.get(p))
                .thenComparingDouble(this::entryTier)
                .thenComparing(p -> p.name.toLowerCase()));
        if (cfg.includeHowToChapter) book.chapters.add(HowToChapter.build(cfg, this));
        VanillaChapter.Result vanilla = null;
        if (cfg.includeVanillaChapter) {
            vanilla = VanillaChapter.build(prog, this);
            book.chapters.add(vanilla.chapter);
            // Entry quests of Nether and End chapters depend on reaching that
            // dimension in the vanilla chapter.
            for (ModPlan p : plans) {
                // Only plans placed in the Nether or End get a gate. Overworld plans keep their
                // roots free.
                Book.Quest gate = realm.get(p) == 1 ? vanilla.nether
                        : realm.get(p) == 2 ? vanilla.end : null;
                if (gate == null) continue;
                // Only root quests that are the first guide, belong to Journey, or are the
                // synthetic welcome quest (whose key holds "/start/") gain the gate. Other roots
                // stay free.
                for (Book.Quest q : p.quests.values())
                    if (q.dependencies.isEmpty() && (q == p.firstGuide
                            || q.section.equals(JOURNEY) || q.key.contains("/start/")))
                        q.dependencies.add(gate);
            }
        }
        // Runs over big and small plans alike and before toChapters, so any quests it adds land in
        // their host mod's chapter.
        if (cfg.includeModsTogether) {
            List<ModPlan> all = new ArrayList<>(plans);
            all.addAll(small);
            togetherInChapters(all);
        }
        long tCh = System.nanoTime();
        // Small plans never pass through toChapters; their quests are pooled by oddsAndEnds.
        for (ModPlan p : plans) book.chapters.addAll(toChapters(p));
        Log.debug("  chapters took " + (System.nanoTime() - tCh) / 1_000_000 + " ms");
        if (!small.isEmpty()) book.chapters.add(oddsAndEnds(small));
        // Layout sets quest coordinates. It must come before the logo placement below, which reads
        // q.x and q.y.
        for (Book.Chapter c : book.chapters) Layout.apply(c);

        if (cfg.includeStationGuides && !covered.isEmpty()) {
            Book.Chapter guidesCh = coveredStationGuides();
            if (guidesCh != null) {
                // This chapter arrives with grid coordinates of its own from coveredStationGuides,
                // and is laid out separately because it is added after the loop above.
                Layout.apply(guidesCh);
                book.chapters.add(guidesCh);
            }
        }

        // Runs after every chapter exists, including the how-to, vanilla and station-guide ones,
        // so those get fallback icons too.
        giveIcons(book);
        if (cfg.modLogos && pictures != null) {
            Map<String, Pictures.Logo> logos = new HashMap<>();
            for (Book.Chapter c : book.chapters) {
                if (c.modId == null || c.quests.isEmpty()) continue;
                // Caches the logo per mod for chapters split into parts. computeIfAbsent stores
                // nothing for a null result, so a mod without a logo is asked again for each of
                // its chapters.
                var logo = logos.computeIfAbsent(c.modId, pictures::modLogo);
                if (logo == null) continue;
                // The mod logo sits centred above the chapter's quests.
                double minX = Double.MAX_VALUE;
                // The bounds are the left and right quest centres and the highest top edge. A
                // quest with size below 1 is measured as size 1.
                double maxX = -Double.MAX_VALUE;
                double minY = Double.MAX_VALUE;
                for (Book.Quest q : c.quests) {
                    minX = Math.min(minX, q.x);
                    maxX = Math.max(maxX, q.x);
                    minY = Math.min(minY, q.y - Math.max(q.size, 1) / 2.0);
                }
                double aspect = (double) logo.width() / logo.height();
                double w, h;
                // Example: a 320 by 100 logo has aspect 3.2. Quests spanning x from 0 to 10 give
                // 10 × 0.6 = 6, which stays within 4 to 7, so w = 6 and h = 6 / 3.2 = 1.875. A
                // square logo falls to the other branch and becomes 2.6 by 2.6.
                if (aspect >= 1.6) {
                    // Wide logos follow the chapter's width, within limits.
                    w = Math.min(7.0, Math.max(4.0, (maxX - minX) * 0.6));
                    h = w / aspect;
                } else {
                    // Other logos get a fixed height.
                    h = 2.6;
                    w = h * aspect;
                }
                // The image is centred horizontally on the quests, with its bottom edge 0.8 above
                // the highest quest edge: centre y = minY − 0.8 − h / 2.
                c.images.add(new Book.Image(logo.texture(), (minX + maxX) / 2.0,
                        minY - 0.8 - h / 2.0, w, h));
            }
        }
        // The page logo goes above and to the right of each chapter's content.
        String logo = cfg.pageLogo && pictures != null ? pictures.pageLogo() : null;
        if (logo != null)
            for (Book.Chapter c : book.chapters) {
                // Unlike the mod logo, these bounds use quest edges and also include link icons,
                // each treated as one unit square.
                double maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE;
                for (Book.Quest q : c.quests) {
                    maxX = Math.max(maxX, q.x + Math.max(q.size, 1) / 2.0);
                    minY = Math.min(minY, q.y - Math.max(q.size, 1) / 2.0);
                }
                for (Book.Link l : c.links) {
                    maxX = Math.max(maxX, l.x + 0.5);
                    minY = Math.min(minY, l.y - 0.5);
                }
                // A chapter with neither quests nor links leaves minY untouched and gets no page
                // logo.
                if (minY == Double.MAX_VALUE) continue;
                // A fixed 1.2 square whose centre is 2.2 right of the rightmost edge and 1.8 above
                // the top edge.
                c.images.add(new Book.Image(logo, maxX + 2.2, minY - 1.8, 1.2, 1.2));
            }
        Log.info("Planned " + book.chapters.size() + " chapters with " + book.questCount() + " quests");
        return book;
    }

    /**
     * Gives quests without an icon one from their first task, and chapters
     * without an icon the first quest icon or item.
     */
    private void giveIcons(Book book) {
        for (Book.Chapter c : book.chapters) {
            for (Book.Quest q : c.quests) {
                // Quests that already have an icon keep it. Only the first task is consulted, and
                // task kinds without a case below leave the icon unset.
                if (q.icon != null || q.tasks.isEmpty()) continue;
                Book.Task t = q.tasks.get(0);
                switch (t.kind) {
                    case KILL, OBSERVE_ENTITY -> q.icon = creatureIcon(t.target);
                    case BIOME -> q.icon = biomeIcon(t.target);
                    case STRUCTURE -> q.icon = structureIcon(t.target);
                    default -> {}
                }
            }
            // A chapter without an icon takes the first quest, in chapter order, that has an icon
            // or an item.
            if (c.icon == null) for (Book.Quest q : c.quests) {
                String i = q.icon != null ? q.icon : q.item;
                if (i != null) { c.icon = i; break; }
            }
        }
    }

    /** The spawn egg if known, else a known drop, preferring the creature's own mod. */
    private String creatureIcon(String entity) {
        String egg = world.spawnEggs.get(entity);
        // A spawn egg is used only when it is a known item, so an egg from an absent mod is never
        // shown.
        if (egg != null && prog.knownItems.contains(egg)) return egg;
        String best = null;
        // Walks the drops in set order. The first usable drop is taken, and it is replaced only by
        // a drop from the creature's own namespace when the current choice is not. Example: for
        // "mod:ghoul" with drops "minecraft:bone" then "mod:fang", the fang replaces the bone.
        for (String d : data.entityDrops.getOrDefault(entity, Set.of()))
            if (prog.knownItems.contains(d) && !Taxonomy.isTechnical(d) && !NOT_ICONS.contains(d)
                    && (best == null || Names.namespace(d).equals(Names.namespace(entity))
                            && !Names.namespace(best).equals(Names.namespace(entity))))
                best = d;
        // With no usable egg or drop, a spawner stands in for every creature.
        return best != null ? best : "minecraft:spawner";
    }

    /**
     * Tested with matches() on the item path. The leading and trailing ".*" make it a substring
     * search, except "_log$" and "sand$", which must end the path.
     */
    private static final java.util.regex.Pattern PLANT =
            java.util.regex.Pattern.compile(
                    ".*(sapling|flower|_log$|leaves|mushroom|fungus|grass|moss|sand$|coral|vine|cactus|fern|bush|lily|tulip|rose|orchid|daisy|poppy|bamboo|kelp|shroom).*");

    private String biomeIcon(String biome) {
        // Items of the biome's own mod first, then plants, then the rarest.
        List<String> natural = new ArrayList<>();
        for (String i : world.biomeNatural.getOrDefault(biome, Set.of()))
            if (prog.knownItems.contains(i) && !Taxonomy.isTechnical(i) && !NOT_ICONS.contains(i)) natural.add(i);
        // Sort keys: the biome's own namespace first, then plant-like paths, then the fewest
        // biomes the item is natural in (rarest), then the id. The first element wins.
        natural.sort(Comparator.<String>comparingInt(i -> Names.namespace(i).equals(Names.namespace(biome)) ? 0 : 1)
                .thenComparingInt(i -> PLANT.matcher(Names.path(i)).matches() ? 0 : 1)
                .thenComparingInt(this::biomeCount).thenComparing(i -> i));
        if (!natural.isEmpty()) return natural.get(0);
        // With no usable natural item, a block typical of the biome's dimension is used. Unknown
        // dimensions fall back to the Overworld grass block.
        String dim = world.biomeDimension.get(biome);
        return "minecraft:the_nether".equals(dim) ? "minecraft:netherrack"
                : "minecraft:the_end".equals(dim) ? "minecraft:end_stone" : "minecraft:grass_block";
    }

    private String structureIcon(String structure) {
        String best = null;
        // Only loot from the structure's own namespace counts, and the lexicographically smallest
        // id wins, so the icon stays the same across runs.
        for (String i : world.structureLoot.getOrDefault(structure, Set.of()))
            if (prog.knownItems.contains(i) && Names.namespace(i).equals(Names.namespace(structure))
                    && !Taxonomy.isTechnical(i) && !NOT_ICONS.contains(i))
                if (best == null || i.compareTo(best) < 0) best = i;
        // A filled map stands in for every structure without own-namespace loot.
        return best != null ? best : "minecraft:filled_map";
    }

    /**
     * Built on the first realmOf call and reused for every later plan.
     */
    private Set<String> netherBiomes, endBiomes;
    /**
     * The dimension a mod's quests mostly take place in: 0 for the Overworld,
     * 1 for the Nether, 2 for the End.
     */
    private int realmOf(ModPlan p) {
        if (netherBiomes == null) {
            netherBiomes = new HashSet<>();
            endBiomes = new HashSet<>();
            // The union of the vanilla, common and loader biome tags for each dimension, plus
            // every biome the world data places in that dimension.
            for (String t : new String[]{ "minecraft:is_nether", "c:is_nether", "forge:is_nether", "c:is_nether_forest" })
                netherBiomes.addAll(data.registryTagMembers("worldgen/biome", t));
            for (String t : new String[]{ "minecraft:is_end", "c:is_end", "forge:is_end", "c:is_outer_end_island" })
                endBiomes.addAll(data.registryTagMembers("worldgen/biome", t));
            for (var e : world.biomeDimension.entrySet()) {
                if (e.getValue().equals("minecraft:the_nether")) netherBiomes.add(e.getKey());
                else if (e.getValue().equals("minecraft:the_end")) endBiomes.add(e.getKey());
            }
        }
        int nether = 0, end = 0, total = 0;
        for (Book.Quest q : p.quests.values()) {
            Set<String> biomes = new HashSet<>();
            // Collects the biomes each task points at: biome tasks directly, structures by their
            // spawn biomes, and creatures by their spawn biomes.
            for (Book.Task t : q.tasks) switch (t.kind) {
                case BIOME -> biomes.add(t.target);
                case STRUCTURE -> biomes.addAll(world.structureBiomes.getOrDefault(t.target, Set.of()));
                case KILL, OBSERVE_ENTITY -> biomes.addAll(world.spawnBiomes.getOrDefault(t.target, Set.of()));
                case DIMENSION -> {
                    // A dimension task counts for its dimension at once, even when the quest has
                    // no located biome. Such a quest does not add to total.
                    if (t.target.equals("minecraft:the_nether")) nether++;
                    else if (t.target.equals("minecraft:the_end")) end++;
                }
                default -> {}
            }
            // Quests with no located biome neither count toward total nor vote below.
            if (biomes.isEmpty()) continue;
            total++;
            // A quest touching both Nether and End biomes counts as Nether only.
            if (biomes.stream().anyMatch(netherBiomes::contains)) nether++;
            else if (biomes.stream().anyMatch(endBiomes::contains)) end++;
        }
        // A mod with no located quest and no dimension task stays in the Overworld.
        if (total + nether + end == 0) return 0;
        // A dimension wins only with more than half of the located quests.
        int all = Math.max(total, 1);
        // Example: 4 located quests, 3 of them in the Nether, gives nether × 2 = 6 > 4, so 1. With
        // no located quest but one Nether dimension task, all = 1 and 1 × 2 = 2 > 1, so the Nether
        // again. End is checked before Nether.
        return end * 2 > all ? 2 : nether * 2 > all ? 1 : 0;
    }

    // =========================================================================
    // Utility mods to skip entirely

    private static final Set<String> UTILITY_MODS = Set.of(
            "ftbquests", "ftblibrary", "ftbteams", "ftbxmodcompat", "ftbchunks",
            "ftbessentials", "ftbranks", "ftbultimine",
            "jei", "emi", "rei", "roughlyenoughitems",
            "jade", "waila", "wthit", "curios", "trinkets", "accessories",
            "architectury", "cloth_config", "geckolib", "citadel", "moonlight",
            "bookshelf", "puzzleslib", "kotlinforforge", "fabric_language_kotlin",
            "blueprint", "zeta", "evtetro", "kubejs", "rhino",
            "patchouli", "modonomicon", "terrablender", "lithostitched",
            "balm", "cristellib", "collective", "resourcefullib", "resourcefulconfig",
            "yet_another_config_lib_v3", "yacl", "fzzy_config", "owo", "polymorph",
            "appleskin", "xaerominimap", "xaeroworldmap", "journeymap",
            "iris", "sodium", "embeddium", "modernfix", "ferritecore", "entityculling");

    private boolean isExcludedMod(ModInfo m) {
        // Config exclusions match mod ids case-insensitively. Anything else falls through to the
        // utility check.
        for (String s : cfg.excludeMods) if (s.equalsIgnoreCase(m.id)) return true;
        return utility(m.id);
    }

    /** Known utility mods, and library or API mods recognised by their id. */
    static boolean utility(String modId) {
        if (UTILITY_MODS.contains(modId)) return true;
        String id = modId.toLowerCase();
        // Catches ids by shape after lowercasing. Example: "examplelib" ends in "lib", "widgetapi"
        // ends in "api", and "libfoo" starts with "lib". Such mods are skipped entirely.
        return id.endsWith("lib") || id.endsWith("_lib") || id.endsWith("api") || id.endsWith("_core")
                || id.startsWith("lib");
    }

    /** The median tier of a mod's item quests outside the Journey section. */
    private double entryTier(ModPlan p) {
        // Journey quests and quests without an item are left out, so guides and advancements do
        // not pull the median down.
        List<Integer> tiers = new ArrayList<>();
        for (Book.Quest q : p.quests.values())
            if (q.item != null && !q.section.equals(JOURNEY)) tiers.add(q.tier);
        tiers.sort(Integer::compare);
        // The upper median: for tiers [1, 3, 5, 7] this is index 2, giving 5. A plan with no such
        // quest sorts as tier 0.
        return tiers.isEmpty() ? 0 : tiers.get(tiers.size() / 2);
    }

    static String cleanName(String n) {
        // Underscores become spaces and only the first character is capitalised. For example,
        // "my_mod" becomes "My mod", and "Frost" stays unchanged.
        String s = n.replace('_', ' ').trim();
        if (!s.isEmpty() && Character.isLowerCase(s.charAt(0)))
            s = Character.toUpperCase(s.charAt(0)) + s.substring(1);
        return s;
    }

    ModPlan planMod(ModInfo mod) {
        ModPlan p = new ModPlan(mod);
        // Guides come first, so advancement roots can hang off the first guide.
        if (cfg.includeGuidebooks) planGuides(p);
        // Advancements run before exploration and creatures. Places and creatures they claim in
        // placeQuest are skipped by those passes.
        if (cfg.includeAdvancements) planAdvancements(p);
        if (cfg.includeExploration) planExploration(p);
        if (cfg.includeCreatures) planCreatures(p);
        // Items run after advancements, so items already covered by an advancement item task are
        // not planned twice.
        planItems(p);
        // Station guides need itemProvider entries for the stations, so they follow planItems.
        if (cfg.includeStationGuides) planStationGuides(p);
        // Brewing must precede the codex: planCodex drops its Potions group once brewedPotions is
        // filled.
        planBrewing(p);
        if (cfg.includeCodex) planCodex(p);
        // Relations adds notes and edges between quests that all the earlier passes made.
        applyRelations(p);
        // Recipe dependencies, pruning and finales. This needs every quest in place and must
        // precede the orphan pass, which only looks at quests still without dependencies.
        finishPlan(p);
        // May add the welcome quest and hub quests, so the roadmap and rewards after it see the
        // final graph.
        Book.Quest start = connectOrphans(p);
        addRoadmap(p, start);
        addRewards(p);
        // Text additions come last, so checks for lines already present see everything the other
        // passes wrote.
        explainActions(p);
        // The "guide" style rewrites quest descriptions through Describe as the very last step.
        if ("guide".equalsIgnoreCase(cfg.descriptionStyle)) describeAll(p);
        return p;
    }

    /**
     * Matches runs shaped like "namespace:path" inside free text, such as the nbt or component
     * strings of advancement icons.
     */
    private static final Pattern ID_IN_TEXT = Pattern.compile("([a-z0-9_.-]+:[a-z0-9_./-]+)");
    /** The advancement id behind each advancement quest, keyed by quest identity. */
    private final Map<Book.Quest, String> actionOf = new IdentityHashMap<>();

    // ---- guides ----
    private void planGuides(ModPlan p) {
        List<Guides.Overview> all = new ArrayList<>();
        // Overviews are gathered across all of the mod's namespaces, and the counter below numbers
        // them across namespaces too.
        for (String ns : p.ns) all.addAll(guides.overviews(ns));
        Book.Quest prev = null; int i = 0;
        for (Guides.Overview o : all) {
            Book.Quest q = Book.Quest.of(p.key("guide", String.valueOf(i++)));
            q.title = Text.lit(o.title);
            q.subtitle = Text.lit("From " + o.book);
            for (String line : paragraphs(o.text)) q.description.add(Text.lit(line));
            if (guides.readable(o.book)) q.description.add("&8Read more in " + Text.lit(o.book) + ".&r");
            q.icon = (o.icon != null && prog.knownItems.contains(o.icon)) ? o.icon : "minecraft:book";
            q.shape = "rsquare"; q.xp = scaledXp(10);
            q.tier = 0;
            // Each overview depends on the one before it, forming a single reading chain that
            // starts at the first guide.
            if (prev != null) q.dependencies.add(prev);                           // reads in order
            // The first overview becomes firstGuide. Mentions are recorded only for later
            // overviews, so guideMentions never points at the first one.
            p.add(q, "Journey");
            if (p.firstGuide == null) p.firstGuide = q;
            else for (String m : o.mentions) p.guideMentions.putIfAbsent(m, q);
            prev = q;
        }
    }

    private static List<String> paragraphs(String text) {
        List<String> out = new ArrayList<>();
        // Splits after ".", "!" or "?" followed by whitespace, but only where the next sentence
        // starts with a capital, a digit, a quote or "(". Abbreviations before lowercase words
        // stay joined.
        String[] sentences = text.split("(?<=[.!?])\\s+(?=[A-Z0-9\"'(])");
        StringBuilder cur = new StringBuilder();
        for (String s : sentences) {
            // Greedy packing: a paragraph is closed once adding the next sentence would pass 220
            // characters. Example: three 100-character sentences give "s1 s2" (201 characters), an
            // empty separator line, then "s3". A single sentence longer than 220 characters is
            // never cut.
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
            // When brewing produced quests, the potion list would repeat them, so the whole
            // Potions group is skipped and is not named in the title.
            if (g.kind.equals("Potions") && !p.brewedPotions.isEmpty()) continue;
            kinds.add(g.kind);
            boolean described = false;
            // A group counts as described as soon as one entry has a description.
            for (Codex.Entry e : g.entries) described |= e.desc != null;

            // One bare node summarizing the whole category.
            if (!described) {
                // An undescribed group becomes a single quest listing entry names only, keyed
                // "<kind>/all".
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
            // Builds the Codex chapter title. Example: ["Enchantments"] stays as is; ["Effects",
            // "Enchantments"] becomes "Effects and Enchantments"; three kinds become "A, B and C".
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
                // Takes the first target that this mod owns and that already has an item quest.
                if (p.owns(t) && p.itemProvider.containsKey(t)) { target = t; break; }
            }
            // An enchantment fitting more than three items is treated as general, even if one of
            // its targets has a quest.
            if (target == null || e.targets.size() > 3) general.add(e);
            else byItem.computeIfAbsent(target, k -> new ArrayList<>()).add(e);
        }
        // One item alone is no grouping, so the caller's chunking is used instead.
        if (byItem.size() < 2) return false;

        List<String> items = new ArrayList<>(byItem.keySet());
        // Items are ordered by the tier of their quest, then by id, so earlier gear comes first.
        items.sort(Comparator.comparingInt((String i) -> p.itemProvider.get(i).tier).thenComparing(i -> i));
        for (String item : items) {
            List<Codex.Entry> list = byItem.get(item);
            Book.Quest t = p.itemProvider.get(item);
            // Passing the item quest as "after" makes each chunk depend on it and places it one
            // tier later.
            chunked(p, g, list, Names.path(item), text.item(item) + " Enchantments", item, t, false);
            // Also list them on the quest for the item itself.
            List<String> names = new ArrayList<>();
            for (Codex.Entry e : list) names.add(e.name);
            // The list is written onto the provider quest only when that quest's own item is this
            // one, not when the provider is a set or tier quest that merely contains it.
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
        // At most 10 entries per quest and 12 quests. Example: 25 entries give 3 quests with 10,
        // 10 and 5 entries. 130 entries give 12 quests, and entries 121 to 130 are named by name
        // only on the last one.
        int parts = Math.min(12, (entries.size() + perQuest - 1) / perQuest);
        Book.Quest firstPart = null;
        for (int part = 0; part < parts; part++) {
            List<Codex.Entry> chunk = entries.subList(part * perQuest,
                Math.min(entries.size(), (part + 1) * perQuest));
            Book.Quest q = codexQuest(p, g, sub + "/" + part,
                title + (parts > 1 ? " " + Codex.roman(part + 1) : ""), icon);
            // Parts climb one tier each, starting one past the "after" quest, or at tier 1.
            q.tier = (after != null ? after.tier + 1 : 1) + part;
            for (Codex.Entry e : chunk) {
                StringBuilder line = new StringBuilder("&e").append(e.name).append("&r");
                // The detail shown in grey brackets comes from Codex.Entry and may include the
                // targets when withTarget is set. The description follows after a colon.
                String detail = e.detail(withTarget);
                if (detail != null) line.append(" &7(").append(detail).append(")&r");
                if (e.desc != null) line.append(": ").append(e.desc);
                q.description.add(line.toString());
            }
            // Only the last part lists the entries beyond the 12-part cap, by name.
            if (part == parts - 1 && entries.size() > parts * perQuest) {
                List<String> rest = new ArrayList<>();
                for (Codex.Entry e : entries.subList(parts * perQuest, entries.size())) rest.add(e.name);
                q.description.add("");
                q.description.add("Also: " + Text.join(rest, 60) + ".");
            }
            // The first part hangs off "after", and every later part hangs off the first part. The
            // parts form a fan, not a chain.
            Book.Quest parent = firstPart != null ? firstPart : after;
            if (parent != null) q.dependencies.add(parent);
            p.add(q, "Codex");
            if (firstPart == null) firstPart = q;
        }
    }

    private Book.Quest codexQuest(ModPlan p, Codex.Group g, String sub, String title, String icon) {
        // Keys look like "mod/<id>/codex/<kind>/<sub>". The sub value ("all", "other", an item
        // path, or "<sub>/<part>") keeps them distinct within a kind.
        Book.Quest q = Book.Quest.of(p.key("codex", g.kind.toLowerCase() + "/" + sub));
        q.title = title;
        String kind = g.kind.toLowerCase();
        // Only single-entry groups are named in the singular. Example: "abilities" becomes
        // "ability" and "enchantments" becomes "enchantment". The count is the group's, not the
        // chunk's.
        if (g.entries.size() == 1 && kind.endsWith("s")) kind = kind.endsWith("ies")
            ? kind.substring(0, kind.length() - 3) + "y" : kind.substring(0, kind.length() - 1);
        q.subtitle = Text.lit((g.entries.size() == 1 ? "The " : "All the ") + kind + " in " + p.name);
        q.icon = icon; q.shape = "rsquare"; q.xp = scaledXp(10); q.tier = 1;
        return q;
    }

    /** Attach the best guide note for an id to a quest, with a pointer to its book when readable. */
    private void addGuideText(Book.Quest q, String id) {
        // Nothing is added when guidebooks are off or there is no subject id.
        if (!cfg.includeGuidebooks || id == null) return;
        // The flag tells Guides whether the quest came from an advancement, and may change which
        // note it picks.
        Guides.Note n = guides.best(id, actionOf.containsKey(q));
        if (n == null) return;
        // For vanilla ids on advancement quests, only take notes from a book of the quest's
        // own namespace or of a namespace owned by the same mod.
        if (actionOf.containsKey(q) && Names.namespace(id).equals("minecraft")) {
            String questNs = Names.namespace(actionOf.get(q));
            String bookNs = n.book == null ? null : guides.bookNamespace(n.book);
            String owner = bookNs == null ? null : data.namespaceOwner.get(bookNs);
            if (bookNs == null || (!bookNs.equals(questNs)
                    && !(owner != null && owner.equals(data.namespaceOwner.get(questNs)))))
                return;
        }
        // Skip when the description already holds this text.
        String note = Guides.plain(n.text).toLowerCase(Locale.ROOT);
        for (String line : q.description) {
            String l = line;
            // Lines stored as "{lang.key}" are resolved to their text before comparing.
            if (l.startsWith("{") && l.endsWith("}") && data.lang.containsKey(l.substring(1, l.length() - 1)))
                l = data.lang.get(l.substring(1, l.length() - 1));
            l = Guides.plain(l).toLowerCase(Locale.ROOT);
            // Only lines over 15 characters take part, so short labels never block a note. Either
            // text containing the other counts as a repeat.
            if (l.length() > 15 && (note.contains(l) || l.contains(note))) return;
        }
        // Stat lines come before the note itself and are set in grey.
        if (n.stats != null) q.description.add("&7" + Text.lit(n.stats) + "&r");
        q.description.add("&7&o" + Text.lit(n.text) + "&r");
        // The book pointer is only added for notes of priority 0 or 1 and books the player can
        // read. An entry name containing a dot is treated as a key and left out.
        if (n.priority < 2 && guides.readable(n.book)) {
            String entry = (n.entry == null || n.entry.isBlank() || n.entry.contains("."))
                ? "" : ": " + Text.lit(n.entry);
            q.description.add("&8More in " + Text.lit(n.book) + entry + "&r");
        }
    }

    /**
     * Matched with find() on lowercased text. Phrases like "if provoked" count as passive, so text
     * saying a mob "will attack if provoked" scores one word on each side.
     */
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
        // Notes with priority above 1 are treated as saying nothing about temper.
        if (n == null || n.priority > 1) return null;
        // The full entry text decides first; otherwise fall back to the note itself.
        String full = guides.entryText(entity);
        // The whole guide entry is weighed first. Its note alone is used only when the entry
        // settles nothing.
        Boolean byFull = full == null ? null : temper(full.toLowerCase(Locale.ROOT));
        return byFull != null ? byFull : temper(n.text.toLowerCase(Locale.ROOT));
    }

    /** Temperament word counts over lowercased guide text; null when it settles nothing. */
    private static Boolean temper(String t) {
        int passive = count(PASSIVE_WORDS, t);
        int hostile = count(HOSTILE_WORDS, t);
        if (passive == 0 && hostile == 0) return null;
        // The side with more words wins. Example: "neutral, it hurts only if provoked" counts
        // "neutral" and "if provoked" as 2 passive against 0 hostile, so false.
        if (passive != hostile) return hostile > passive;
        // A tie: the first claim wins.
        Matcher pm = PASSIVE_WORDS.matcher(t), hm = HOSTILE_WORDS.matcher(t);
        // On equal counts the earlier claim wins. Example: "hostile at night but docile by day"
        // ties 1 to 1, and "hostile" comes first, so true. Both find() calls succeed, since both
        // counts are at least 1.
        return hm.find() && pm.find() && hm.start() < pm.start();
    }

    private static int count(Pattern p, String t) {
        // Counts non-overlapping matches from left to right.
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
            // Only advancements in the mod's namespaces are planned.
            if (!p.owns(e.getKey())) continue;
            List<Object> conds = advConditions(e.getValue());
            // An advancement with no conditions list stays active. Any listed condition that fails
            // drops it.
            if (conds != null && !Conditions.evalAll(conds, conditions)) continue;   // inactive
            advs.put(e.getKey(), e.getValue());
        }
        Map<String, List<String>> children = new HashMap<>();
        List<String> roots = new ArrayList<>();
        for (var e : advs.entrySet()) {
            String parent = Json.str(e.getValue(), "parent");
            // Parent ids are normalized before lookup. A parent that was filtered out, or belongs
            // to another mod, makes the advancement a root.
            parent = parent == null ? null : Names.normalize(parent);
            if (parent != null && advs.containsKey(parent)) children.computeIfAbsent(parent, k -> new ArrayList<>()).add(e.getKey());
            else roots.add(e.getKey());
        }
        // Walk the trees depth-first with an explicit stack; the quest budget is shared by all roots.
        roots.sort(String::compareTo);
        // Each stack frame is {advancement id, nearest made ancestor quest, depth}.
        Deque<Object[]> todo = new ArrayDeque<>();
        // Roots are pushed in reverse sorted order so they pop in ascending order.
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
            // Advancements without a display block get no quest. Their children still attach to
            // the nearest made ancestor, at that ancestor's depth plus one. After the budget runs
            // out the walk continues but makes nothing.
            if (display != null && added < cfg.maxAdvancementQuestsPerMod) {
                made = advancementQuest(p, id, adv, display, depth);
                // Only root quests hang off the first guide. Children depend on their nearest made
                // ancestor.
                if (parentQuest != null) made.dependencies.add(parentQuest);
                else if (p.firstGuide != null) made.dependencies.add(p.firstGuide);
                p.add(made, "Journey"); added++;
            }
            List<String> kids = children.getOrDefault(id, List.of());
            List<String> sorted = new ArrayList<>(kids);
            sorted.sort(String::compareTo);
            // Children are pushed in reverse so the smallest id pops first. Siblings are then
            // visited depth-first in sorted order.
            for (int i = sorted.size() - 1; i >= 0; i--)     // reversed so branches keep order
                todo.push(new Object[]{sorted.get(i),
                    made != null ? made : parentQuest, made != null ? depth + 1 : depth});
        }
        p.advancementCount = added;

        // Extra dependencies on advancements that a criterion requires.
        for (var e : advs.entrySet()) {
            // Advancements over the budget have no quest and are skipped here.
            Book.Quest q = p.quests.get(p.key("adv", e.getKey()));
            if (q == null) continue;
            for (String need : requiredAdvancements(Json.asMap(e.getValue().get("criteria")))) {
                Book.Quest dq = p.quests.get(p.key("adv", need));
                // dependsOn(dq, q) rejects an edge that would close a cycle, and the contains
                // check keeps edges unique.
                if (dq != null && dq != q && !dependsOn(dq, q) && !q.dependencies.contains(dq)) q.dependencies.add(dq);
            }
        }
    }

    /** All conditions lists an advancement can carry (vanilla, NeoForge, Forge and Fabric keys). */
    private static List<Object> advConditions(Map<String, Object> adv) {
        List<Object> out = null;
        // Lists from all four keys are concatenated, so conditions written for several loaders are
        // all checked together.
        for (String k : new String[]{"conditions", "neoforge:conditions", "forge:conditions", "fabric:load_conditions"}) {
            List<Object> c = Json.asList(adv.get(k));
            if (c != null) { if (out == null) out = new ArrayList<>(); out.addAll(c); }
        }
        // Null, not an empty list, when no key is present. The caller treats that as
        // unconditionally active.
        return out;
    }

    private Book.Quest advancementQuest(ModPlan p, String id, Map<String, Object> adv,
                                        Map<String, Object> display, int depth) {
        // Advancement quests are built with no quest item, so finishPlan does not add recipe
        // dependencies to them.
        Book.Quest q = Book.Quest.about(p.key("adv", id), null);
        // Recorded so addGuideText and explainActions can recognise advancement quests and find
        // their advancement.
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
        // Every criterion must be a plain item pickup for item tasks. Otherwise the whole
        // advancement becomes one advancement task.
        if (items != null && !items.isEmpty()) {
            for (String it : items) q.tasks.add(Book.Task.item(it));
        } else {
            q.tasks.add(new Book.Task(Book.TaskKind.ADVANCEMENT, id));
        }

        Map<String, Object> icon = Json.asMap(display.get("icon"));
        // Newer advancement icons name the item under "id" and older ones under "item". Both are
        // read.
        String iconId = icon == null ? null : Json.str(icon, "id") != null ? Json.str(icon, "id") : Json.str(icon, "item");
        String iid = iconId == null ? null : Names.normalize(iconId);
        // A known item id named in the icon's nbt/components beats the icon item itself.
        String iconData = icon == null ? "" : icon.get("nbt") != null ? String.valueOf(icon.get("nbt"))
            : icon.get("components") != null ? String.valueOf(icon.get("components")) : "";
        Matcher shownM = ID_IN_TEXT.matcher(iconData);
        // The first known, usable id in the icon's nbt or component text that differs from the
        // icon item replaces it. For example, a spawn egg icon whose data names another item shows
        // that item.
        while (shownM.find()) {
            String shown = Names.normalize(shownM.group(1));
            if (!shown.equals(iid) && prog.knownItems.contains(shown) && !Taxonomy.isTechnical(shown) && !NOT_ICONS.contains(shown)) { iid = shown; break; }
        }
        boolean usable = iid != null && prog.knownItems.contains(iid) && !Taxonomy.isTechnical(iid) && !NOT_ICONS.contains(iid);
        if (usable) q.icon = iid;
        // Otherwise fall back to the first collected item, then to a spawn egg for an id
        // in the icon data, then to a book.
        else if (items != null && !items.isEmpty()) q.icon = items.get(0);
        else if (iid != null) {
            String egg = null;
            Matcher m = ID_IN_TEXT.matcher(iconData);
            while (egg == null && m.find()) egg = world.spawnEggs.get(Names.normalize(m.group(1)));
            q.icon = egg != null ? egg : "minecraft:book";
        }
        // Find what the quest is about (its single item first, then a killed or mentioned
        // place/creature) for guide text.
        Set<String> mentioned = new LinkedHashSet<>();
        collectIds(criteria, mentioned);
        int nCriteria = criteria == null ? 0 : criteria.size();
        // A quest with exactly one item task is about that item, for guide text.
        String about = (items != null && items.size() == 1) ? items.get(0) : null;
        // Kill advancements are placed by the entities they name.
        Set<String> killed = killTargets(criteria);
        // Kill advancements naming one to three creatures claim them in placeQuest. putIfAbsent
        // lets the first advancement keep the claim, and planCreatures then skips those creatures.
        if (!killed.isEmpty() && killed.size() <= 3) {
            for (String e : killed) {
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
        // Example: at depth 2 with multiplier 1, xpFor(3) = 10 + 15 × 3 = 55. A challenge frame
        // triples that to 165; a goal frame doubles it to 110.
        q.xp = xpFor(Math.min(depth + 1, 12));
        if ("challenge".equals(frame)) { q.shape = "gear"; q.size = 1.5; q.xp *= 3; }
        else if ("goal".equals(frame)) { q.shape = "rsquare"; q.size = 1.25; q.xp *= 2; }
        // Hidden advancements stay in the book but become optional and are subtitled "Secret".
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
            // endsWith lets a namespaced trigger such as "minecraft:player_killed_entity" match.
            if (trigger == null || !trigger.endsWith("player_killed_entity")) continue;
            Set<String> ids = new LinkedHashSet<>();
            collectIds(cm.get("conditions"), ids);
            for (String id : ids) {
                // Only ids known as creatures or entities are kept, never items or places named in
                // the same conditions.
                if (isCreature(id) || relations.isEntity(id)) out.add(id);
            }
        }
        return out;
    }

    /** Advancements set to true under an "advancements" predicate anywhere in the criteria. */
    private static Set<String> requiredAdvancements(Map<String, Object> criteria) {
        Set<String> out = new LinkedHashSet<>();
        // Null criteria give an empty set, so callers can loop without checks.
        if (criteria != null) findAdvancementPredicates(criteria, out);
        return out;
    }

    @SuppressWarnings("unchecked")
    private static void findAdvancementPredicates(Object node, Set<String> out) {
        if (node instanceof Map<?, ?> m) {
            for (var e : m.entrySet()) {
                // Only entries set to true count. An entry mapped to false means the advancement
                // must not be held, and it adds no dependency. Example: {"mod:a": true, "mod:b":
                // false} gives {"mod:a"}.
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
        // An OR group with more than one member means any one of several criteria completes the
        // advancement, which item tasks cannot express, so null is returned.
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
            // Exactly one item predicate per criterion. Several predicates would need all of them
            // at once, and the advancement task is kept.
            if (preds == null || preds.size() != 1) return null;   // composite predicates: keep advancement task
            Map<String, Object> pred = Json.asMap(preds.get(0));
            Object it = pred == null ? null : pred.get("items");
            // Newer data uses "items" and older data "item". Either may hold a single string or a
            // one-element list.
            if (it == null && pred != null) it = pred.get("item");
            String one = null;
            if (it instanceof String s && !s.startsWith("#")) one = s;
            else if (Json.asList(it) != null && Json.asList(it).size() == 1 && Json.asList(it).get(0) instanceof String s) one = s;
            // Tags ("#...") and items unknown to the pack end the attempt for the whole
            // advancement.
            if (one == null || !prog.knownItems.contains(Names.normalize(one))) return null; // tag or unknown item
            // The same item named by two criteria becomes one task.
            if (!items.contains(Names.normalize(one))) items.add(Names.normalize(one));
        }
        // Example: three criteria for three known items give three item tasks. More than eight
        // items give null.
        return items.size() <= 8 ? items : null;   // too broad means not really an item quest
    }

    /** Id-like strings from nested maps and lists, tag markers dropped, in order found. */
    private static void collectIds(Object node, Set<String> out) {
        if (node instanceof String s) {
            // A tag reference "#mod:logs" is recorded as "mod:logs".
            if (s.startsWith("#")) s = s.substring(1);
            s = Names.normalize(s);
            // Only strings shaped like ids after normalization are kept, in the order first seen.
            if (Names.looksLikeId(s)) out.add(s);
        } else if (node instanceof Map<?, ?> m) for (Object v : m.values()) collectIds(v, out);
        else if (node instanceof List<?> l) for (Object v : l) collectIds(v, out);
    }

    private boolean isCreature(String id) {
        // Creatures are found in the world index's list for the id's namespace. Entities outside
        // that index are not creatures here, even when relations knows them.
        return world.creaturesByNs.getOrDefault(Names.namespace(id), List.of()).contains(id);
    }

    /** Trigger names whose conditions are about a creature. */
    private static final Pattern ENTITY_TRIGGER = Pattern.compile("killed|kill|tame|bred|breed|riding|ride|summon|interact|hurt|lightning|cured|channeled|fishing_rod_hooked");

    /**
     * Pulls the loot-table ids out of an advancement's conditions. The loot table
     * names the structure, so this is a lead to where a quest happens.
     */
    private static void lootTablesIn(Object node, Set<String> out, int depth) {
        // The depth cap of 6 bounds the walk through deeply nested predicate data.
        if (depth > 6 || node == null) return;
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                // Only string values under a "loot_table" key are taken. Anything else is searched
                // further.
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
            if (!LOOT_FOLDERS.contains(part)) { tail = part; break; }
        }
        if (tail == null) return null;
        Set<String> want = new HashSet<>();
        // Only words of four letters or more are matched, so short words like "of" or "big" never
        // decide a structure.
        for (String w : tail.split("_")) if (w.length() >= 4) want.add(w);
        String best = null;
        int bestScore = 0;
        boolean tie = false;
        for (String st : data.structures.keySet()) {
            // Only structures of the table's own namespace are candidates.
            if (!Names.namespace(st).equals(Names.namespace(table))) continue;
            int score = 0;
            for (String w : Names.path(st).replace('/', '_').split("_"))
                if (want.contains(w)) score++;
            // Example: for the words {sunken, tower, vault}, "mod:sunken_tower" scores 2 and beats
            // "mod:tower_ruins" with 1. A later, strictly higher score clears an earlier tie.
            // Scores of 0 never count as a tie.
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
        // Loops over a snapshot of the plan's quests, adding lines to each advancement quest in
        // turn.
        for (Book.Quest q : new ArrayList<>(p.quests.values())) {
            String advId = actionOf.get(q);
            Map<String, Object> adv = advId == null ? null : data.advancements.get(advId);
            // Only quests recorded in actionOf whose advancement is still in the data get lines.
            if (adv == null) continue;
            Map<String, Object> criteria = Json.asMap(adv.get("criteria"));
            Map<String, Object> display = Json.asMap(adv.get("display"));
            // The text already written, checked below so "Where" lines do not repeat what the
            // description says.
            String said = String.join(" ", q.description);
            String what = componentText(display == null ? null : display.get("description"));

            Set<String> creatures = new LinkedHashSet<>();
            Set<String> places = new LinkedHashSet<>();
            Set<String> things = new LinkedHashSet<>();
            Set<String> hints = new LinkedHashSet<>();
            // Advancements with more than six criteria are read as catch-alls and get no
            // where-and-how lines from their conditions.
            if (criteria == null || criteria.size() > 6) {
                // No conditions to read, or so many that it is one of the catch-alls.
            } else for (Object c : criteria.values()) {
                Map<String, Object> condSource = Json.asMap(c);
                String trigger = condSource == null ? "" : String.valueOf(Json.str(condSource, "trigger"));
                // Modded trigger names go into the hints, for example "frost_altar_used" from
                // "mod:frost_altar_used". Vanilla triggers say too little.
                if (!Names.namespace(Names.normalize(trigger)).equals("minecraft"))
                    hints.add(Names.path(Names.normalize(trigger)));
                conditionWords(condSource == null ? null : condSource.get("conditions"), hints, 0);
                // A loot table names the structure an advancement sends you to.
                Set<String> tables = new LinkedHashSet<>();
                // A loot table in the conditions is traced to a structure with structureOfLoot,
                // which returns null on ties, so a guess never becomes a place.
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
                    // An id that is also a known item counts as a creature only under a creature
                    // trigger. Example: an id with both an entity and an item form lands in
                    // creatures for a kill trigger but in things for an inventory trigger.
                    boolean entity = isCreature(id) || relations.isEntity(id)
                            || world.spawnBiomes.containsKey(id);
                    // Order of classification: creature first, then place, then a non-technical
                    // known item.
                    if (entity && (aboutCreatures || !prog.knownItems.contains(id))) creatures.add(id);
                    else if (data.biomes.containsKey(id) || data.structures.containsKey(id)
                            || data.dimensions.containsKey(id)) places.add(id);
                    else if (prog.knownItems.contains(id) && !Taxonomy.isTechnical(id)) things.add(id);
                }
            }

            // The icon is read again here, this time for subjects rather than for the quest's own
            // icon.
            Map<String, Object> icon = display == null ? null : Json.asMap(display.get("icon"));
            String iconItem = icon == null ? null : Json.str(icon, "id") != null
                    ? Json.str(icon, "id") : Json.str(icon, "item");
            iconItem = iconItem == null ? null : Names.normalize(iconItem);
            // A spawn egg names the mob it spawns, in the nbt or components. Read it, so the
            // quest can say where to find the thing rather than leave you guessing.
            String iconNbt = icon == null ? null : icon.get("nbt") != null
                    ? String.valueOf(icon.get("nbt")) : icon.get("components") != null
                    ? String.valueOf(icon.get("components")) : null;
            // Ids in the icon's nbt or component text that name creatures join the subjects. This
            // is how a spawn-egg icon reveals its mob.
            if (iconNbt != null) {
                Matcher m = ID_IN_TEXT.matcher(iconNbt);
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

            // An item task already says what to bring, so it suppresses the "Needs" line below.
            boolean itemTask = q.tasks.stream().anyMatch(t -> t.kind == Book.TaskKind.ITEM);
            List<String> how = new ArrayList<>();
            String recipeLine = recipeAction(q, criteria);
            // A recipe line from a modded trigger comes first among the added lines.
            if (recipeLine != null) how.add(recipeLine);
            // Counts "Where" lines across creatures and places. At most two are written in total.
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
                    // A structure with 1 to 12 biomes names them. With more, or none, its biome
                    // tag is named through the tag's lang key when the index has one.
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
                    // Overworld biomes are left out. Only biomes of another dimension get a line
                    // naming that dimension.
                    if (dim != null && !dim.equals("minecraft:overworld"))
                        line = text.biome(pl) + " is in " + text.dimension(dim) + ".";
                } else {
                    // Reuse the directions the place's own quest gives.
                    Book.Quest dq = p.placeQuest.get(pl);
                    if (dq != null && dq != q) for (String d : dq.description) {
                        // Reuses the travel line of the place's own quest. substring(18) drops the
                        // 18-character "How to get there: " prefix.
                        if (d.startsWith("How to get there: ")) line = d.substring(18);
                    }
                }
                // Skipped when the quest already carries directions from the exploration or travel
                // passes.
                if (line != null && !said.contains("Look for it in: ") && !said.contains("How to get there: ")) {
                    how.add("Where: " + line);
                    named++;
                }
            }
            // What to bring, falling back to the icon item.
            // But not when the quest already has an item task.
            Set<String> needs = new LinkedHashSet<>(things);
            // The icon item is the subject only when nothing at all was found in the conditions.
            if (needs.isEmpty() && creatures.isEmpty() && places.isEmpty() && ownIcon != null)
                needs.add(ownIcon);
            // Written as raw ids separated by spaces. Quests with an item task, or with more than
            // four things, get no Needs line.
            if (!itemTask && !needs.isEmpty() && needs.size() <= 4)
                how.add("Needs: " + String.join(" ", needs));
            q.description.addAll(how);

            // Guide notes need guidebooks on and a non-blank advancement description to match
            // against.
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
            // The note is chosen from the advancement's namespace, its description, the subject
            // names joined with " | ", the subject ids and the hint words.
            Guides.Note n = guides.forAction(Names.namespace(advId), what,
                    String.join(" | ", names), subjects, hints);
            // A guide line already under the description means the author did the
            // work. Beat it only if ours says more about the job.
            int had = -1;
            // The first grey italic line is a guide line already present, from addGuideText or the
            // relation notes.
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
                    // The place's lang name and its prettified id both count when longer than
                    // three characters, searched case-insensitively in the note.
                    for (String name : new String[]{en, Names.prettify(pl)})
                        namesPlace |= name != null && name.length() > 3
                                && n.text.toLowerCase(Locale.ROOT)
                                    .contains(name.toLowerCase(Locale.ROOT));
                }
                if (!namesPlace) n = null;
            }
            // A note that only restates the advancement description is not added.
            if (n != null && !Guides.plain(n.text)
                    .equalsIgnoreCase(Guides.plain(what))) {
                String line = "&7&o" + Text.lit(n.text) + "&r";
                if (had >= 0) {
                    // The author already wrote something. Keep theirs unless ours
                    // shares more words with what the quest asks; then replace it.
                    Set<String> ask = Guides.words(what + " "
                            + String.join(" ", hints).replace('_', ' '));
                    // Only words shared with the description and hints count. Example: if the old
                    // line shares 1 such word and the new note 3, the new note replaces it. Equal
                    // counts keep the old one.
                    Set<String> before = Guides.words(Guides.plain(q.description.get(had)));
                    Set<String> after = Guides.words(n.text);
                    before.retainAll(ask);
                    after.retainAll(ask);
                    if (after.size() > before.size()) {
                        q.description.set(had, line);
                        String entry = n.entry == null || n.entry.isBlank()
                                || n.entry.contains(".") ? ""
                                : ": " + Text.lit(n.entry);
                        String more = "&8More in " + Text.lit(n.book) + entry + "&r";
                        boolean pointed = false;
                        // Every existing pointer is replaced, so the book named matches the new
                        // note.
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
                    // Ends this quest whether or not the note replaced the old line.
                    continue;
                }
                q.description.add(line);
                // A pointer to the book follows only when the player can read it.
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
            // Fallback subjects in order: creatures, items, then the icon item. The first
            // non-vanilla one with an advancement-grade note gets guide text.
            List<String> about = new ArrayList<>(creatures);
            about.addAll(things);
            if (ownIcon != null) about.add(ownIcon);
            for (String a : about) {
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
            // Vanilla triggers are skipped. A modded trigger id is looked up as a recipe type of
            // the same name.
            if (trigger == null || Names.namespace(Names.normalize(trigger)).equals("minecraft")) continue;

            String type = Names.normalize(trigger);
            // Every recipe of this type whose conditions hold in this pack.
            List<RecipeInfo> ofType = new ArrayList<>();
            // Recipes without word data, or whose load conditions fail, are never candidates.
            for (RecipeInfo r : data.recipes.values())
                if (r.type.equals(type) && r.words != null
                        && (r.conditions == null || Conditions.evalAll(r.conditions, conditions)))
                    ofType.add(r);
            if (ofType.isEmpty()) continue;

            // Match against every word in the criterion and let the best matches win.
            Set<String> want = new LinkedHashSet<>();
            // The criterion's words, from keys and plain values with plumbing keys left out.
            conditionWords(cm.get("conditions"), want, 0);
            List<RecipeInfo> matching = new ArrayList<>();
            int bestScore = 0;
            for (RecipeInfo r : ofType) {
                int score = 0;
                for (String w : want) if (r.words.contains(w)) score++;
                // Keeps every recipe tied at the best score. A new best clears the list and then
                // adds the recipe. Example: scores 1, 2, 2 keep the last two.
                if (score > bestScore) { bestScore = score; matching.clear(); }
                if (score == bestScore) matching.add(r);
            }
            // A specific ask that matches no recipe names nothing.
            if (bestScore == 0 && !want.isEmpty()) continue;
            // Among ties, recipes whose id path ends with a wanted word come first, then shorter
            // ids.
            matching.sort(Comparator
                    .comparingInt((RecipeInfo r) -> want.stream()
                            .anyMatch(w -> Names.path(r.id).endsWith(w)) ? 0 : 1)
                    .thenComparingInt(r -> r.id.length()));

            // A specific ask names one thing the ingredients can honestly make
            // for; guessing among several is worse than saying nothing. A vague
            // ask is only a lead, so it may show a short menu.
            int show = want.isEmpty() ? 4 : 1;
            List<String> items = new ArrayList<>();
            // A specific ask takes all ingredients of the top recipe. A vague ask takes up to four
            // distinct ingredients from the top four recipes.
            for (RecipeInfo r : matching.subList(0, Math.min(show, matching.size())))
                for (RecipeInfo.Ingredient in : r.inputs) {
                    // Each input shows its first alternative the pack knows. Inputs with none are
                    // skipped.
                    String it = in.items.stream().filter(prog.knownItems::contains)
                            .findFirst().orElse(null);
                    if (it != null && !items.contains(it)
                            && (!want.isEmpty() || items.size() < 4))
                        items.add(it);
                }
            if (items.isEmpty()) continue;
            List<String> names = new ArrayList<>();
            for (String it : items) names.add(text.item(it));
            String kind = Describe.recipeKind(text, type);
            // Example lines: "With: <kind>s, such as A, B." for a vague ask, or "With: <kind>: A,
            // B." for a specific one, where the kind comes from Describe.recipeKind.
            String line = "With: " + (want.isEmpty()
                    ? kind + "s, such as " + Text.join(names, 4)
                    : kind + ": " + Text.join(names, 3)) + ".";
            // The ingredient ids are stored against the line, so a renderer can draw them beside
            // it.
            q.visuals.put(line, items);
            // The first criterion that yields a line decides. The others are not read.
            return line;
        }
        return null;
    }

    /** The text of a text component, however it is stored. */
    private String componentText(Object component) {
        if (component instanceof String) return (String) component;
        Map<String, Object> m = Json.asMap(component);
        if (m == null) return "";
        if (Json.str(m, "translate") != null) {
            String v = text.english(Json.str(m, "translate"));
            // A translation is used unless it is missing or equals the key, which means it did not
            // resolve. Otherwise the component's fallback is used, or "".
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
        // The depth cap of 6 bounds recursion. Null values add nothing.
        if (depth > 6 || node == null) return;
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                String k = String.valueOf(e.getKey()).toLowerCase(Locale.ROOT);
                // Keys that only name plumbing are skipped.
                if (!PLAIN_CONDITION_KEYS.contains(k)) out.add(k);
                conditionWords(e.getValue(), out, depth + 1);
            }
        } else if (node instanceof List) {
            // Numbers and booleans add nothing. Strings containing ":" are ids and are left to
            // collectIds instead.
            for (Object o : (List<?>) node) conditionWords(o, out, depth + 1);
        } else if (node instanceof String && ((String) node).length() <= 64
                && !((String) node).contains(":")) {
            out.add(((String) node).toLowerCase(Locale.ROOT));
        }
    }

    /** One quest per mod dimension, biome and structure, within the budget. */
    private void planExploration(ModPlan p) {
        // One budget is shared by dimensions, then biomes, then structures. Dimensions can use it
        // all before any biome is considered.
        int budget = cfg.maxExplorationQuestsPerMod;
        for (String nsName : p.ns) {
            for (String d : world.dimensionsOf(nsName)) {
                // Places already claimed skip before the decrement, so they cost nothing. Example:
                // with a budget of 2, the first two unclaimed places get quests and every later
                // one is skipped.
                if (p.placeQuest.containsKey(d) || budget-- <= 0) continue;
                Book.Quest q = Book.Quest.of(p.key("dimension", d));
                q.tasks.add(new Book.Task(Book.TaskKind.DIMENSION, d));
                q.title = "Enter " + text.dimension(d);
                q.subtitle = "New dimension";
                q.description.add("A whole new dimension added by " + Text.lit(p.name) + ".");
                List<String> biomes = new ArrayList<>();
                // Lists every biome the world data places in this dimension, whatever mod adds it.
                for (Map.Entry<String, String> e : world.biomeDimension.entrySet())
                    if (e.getValue().equals(d)) biomes.add(text.biome(e.getKey()));
                if (!biomes.isEmpty()) q.description.add("Biomes there: " + Text.join(biomes, 6) + ".");
                q.shape = "diamond";
                q.size = 1.5;
                q.xp = scaledXp(150);
                q.tier = 3;
                p.add(q, "Exploration");
                // Registered so later biomes and structures of this dimension can hang off it.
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
                // A biome depends on its dimension's quest only when this mod made one, for its
                // own dimensions.
                if (dim != null && p.placeQuest.containsKey(dim)) {
                    q.dependencies.add(p.placeQuest.get(dim));
                    q.description.add("Found in " + text.dimension(dim) + ".");
                }
                addGuideText(q, b);
                List<String> mobs = new ArrayList<>();
                // Only this mod's creatures spawning in the biome are listed. Vanilla or other
                // mods' mobs are left out.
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
                // Rarest first: fewest biomes listing the item as natural, then by id.
                naturalItems.sort(Comparator.comparingInt(this::biomeCount).thenComparing(m -> m));
                // Names are deduplicated, since two ids can share a display name. The visual list
                // keeps all the ids.
                List<String> natural = new ArrayList<>(new LinkedHashSet<>(itemNames(naturalItems)));
                if (!natural.isEmpty()) listNote(q, "Natural resources: " + Text.join(natural, 5) + ".", naturalItems);
                p.add(q, "Exploration");
                p.placeQuest.put(b, q);
            }
        }
        // Exploration quests go one per structure name; the first definition
        // found for a name is the one that gets the quest.
        Map<String, String> structureByName = new LinkedHashMap<>();
        // One quest per structure name. Several definitions sharing a lowercased display name
        // (variants of one building) become one quest for the first definition found.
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
                // The first spawn biome with a quest of this mod becomes the home. Every spawn
                // biome is still named in the text.
                if (home == null && p.placeQuest.containsKey(b)) home = p.placeQuest.get(b);
                where.add(text.biome(b));
            }
            // Otherwise depend on the quest of one of those biomes' dimensions.
            if (home == null) for (String b : biomes) {
                String dim = world.biomeDimension.get(b);
                // Without a biome quest, the first spawn biome's dimension quest is used instead.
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
            // Lists the structure's known, non-technical loot, with this mod's items first.
            if (!loot.isEmpty()) listNote(q, "Its loot can include: " + Text.join(loot, 5) + ".",
                    lootItems(p, world.structureLoot.getOrDefault(s, Set.of())));
            p.add(q, "Exploration");
            p.placeQuest.put(s, q);
        }
        // Secondary definitions of an already-kept name resolve to that name's quest.
        for (String nsName : p.ns)
            for (String s : world.structuresOf(nsName)) {
                // Each alternate definition of a kept name maps to that name's quest. Kill tasks
                // and travel notes naming an alternate id then find it.
                Book.Quest q = p.placeQuest.get(structureByName.get(Text.structureFallback(s).toLowerCase()));
                if (q != null) p.placeQuest.putIfAbsent(s, q);
            }
    }

    /**
     * Item id mapped to the number of biomes listing it as natural. The world data does not change
     * between mods, so the cache lives on the planner.
     */
    private final Map<String, Integer> biomeCountCache = new HashMap<>();

    private Set<String> candidatesCache;
    private List<String> candidatesCacheKey;

    private Set<String> candSetOf(List<String> candidates) {
        // Compares list identity, not contents. The cached set is rebuilt only when a different
        // candidates list is passed, so each tier check during one planItems call reuses it.
        if (candidatesCacheKey != candidates) {
            candidatesCache = new HashSet<>(candidates);
            candidatesCacheKey = candidates;
        }
        return candidatesCache;
    }

    private int biomeCount(String item) {
        return biomeCountCache.computeIfAbsent(item, i -> {
            int n = 0;
            for (Set<String> s : world.biomeNatural.values()) {
                // Counts the biomes that list the item among their natural things. 0 means it
                // grows nowhere.
                if (s.contains(i)) n++;
            }
            return n;
        });
    }

    private List<String> lootPreview(ModPlan p, Set<String> items) {
        List<String> names = new ArrayList<>();
        for (String i : lootItems(p, items)) names.add(text.item(i));
        // Names are deduplicated in order, so two ids with one display name appear once.
        return new ArrayList<>(new LinkedHashSet<>(names));
    }

    private List<String> lootItems(ModPlan p, Set<String> items) {
        List<String> own = new ArrayList<>();
        List<String> other = new ArrayList<>();
        for (String i : items) {
            // Unknown and technical items are dropped.
            if (!prog.knownItems.contains(i) || Taxonomy.isTechnical(i)) continue;
            (p.owns(i) ? own : other).add(i);
        }
        // This mod's items come first, then other mods' items, each in set order.
        own.addAll(other);
        return own;
    }

    private static void listNote(Book.Quest q, String line, List<String> items) {
        q.description.add(line);
        // The ids are copied and stored against the exact line text. A renderer finds them by that
        // string.
        if (items != null && !items.isEmpty()) q.visuals.put(line, new ArrayList<>(items));
    }

    private void planCreatures(ModPlan p) {
        int budget = cfg.maxCreatureQuestsPerMod;
        List<String> creatures = new ArrayList<>();
        for (String nsName : p.ns) creatures.addAll(world.creaturesByNs.getOrDefault(nsName, List.of()));
        // Bosses first, then by id, so bosses take the creature budget before ordinary mobs.
        creatures.sort(Comparator.comparing((String e) -> !world.bosses.contains(e)).thenComparing(e -> e));
        for (String e : creatures) {
            // Claimed creatures and minions skip before the decrement and cost no budget.
            if (p.placeQuest.containsKey(e) || minion(e) || budget-- <= 0) continue;
            boolean boss = world.bosses.contains(e);
            Boolean said = guideHostility(e);
            // Bosses are always hostile. Others go by the guide first, then the world index.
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
            // Size 0 for ordinary creatures, 1.5 for bosses.
            q.size = boss ? 1.5 : 0;
            q.xp = scaledXp(boss ? 300 : hostile ? 40 : 25);
            q.tier = boss ? 8 : 2;

            Set<String> biomes = world.spawnBiomes.getOrDefault(e, Set.of());
            Book.Quest home = null;
            List<String> where = new ArrayList<>();
            for (String b : biomes) {
                // The first spawn biome with a quest of this mod becomes the creature's home
                // dependency.
                if (home == null && p.placeQuest.containsKey(b)) home = p.placeQuest.get(b);
                where.add(text.biome(b));
            }
            if (home != null) q.dependencies.add(home);

            addGuideText(q, e);
            // Up to 10 spawn biomes are named. A boss with more, or none, gets the placeholder
            // line that enrichBoss later removes.
            if (!where.isEmpty() && where.size() <= 10)
                q.description.add("Found in: " + Text.join(where, 4) + ".");
            else if (boss) q.description.add("A boss. Prepare well before taking it on.");
            List<String> drops = new ArrayList<>();
            List<String> dropIds = new ArrayList<>();
            for (String d : data.entityDrops.getOrDefault(e, Set.of()))
                if (prog.knownItems.contains(d)) { drops.add(text.item(d)); dropIds.add(d); }
            // Every known drop is listed, technical ones included, unlike the boss drop list in
            // enrichBoss.
            if (!drops.isEmpty()) listNote(q, "Drops: " + Text.join(drops, 4) + ".", dropIds);
            p.add(q, "Creatures");
            p.placeQuest.put(e, q);
        }
    }

    private void planItems(ModPlan p) {
        List<String> candidates = new ArrayList<>();
        for (String item : prog.knownItems) {
            // Candidates are this mod's own known items that are not excluded and not technical.
            if (!p.owns(item) || excludedItems.contains(item) || Taxonomy.isTechnical(item)) continue;
            // Items already provided, for example by an advancement item task, get no second
            // quest.
            if (p.itemProvider.containsKey(item)) continue;
            if (Taxonomy.unfinished(data.displayName(item))) continue;
            if (!isUseful(item)) continue;
            candidates.add(item);
        }
        // Highest score first, then by id. Later choices of "the first" member of a group take the
        // best-scoring one.
        candidates.sort(Comparator.comparingDouble((String c) -> -score(c)).thenComparing(c -> c));

        // Items placed in a set, family, ladder or variant list. The one-at-a-time pass skips
        // them.
        Set<String> consumed = new HashSet<>();

        // armor families, and tool families (pickaxe, axe, shovel together)
        Map<String, List<String>> sets = new LinkedHashMap<>();
        for (String c : candidates) {
            // Armour pieces key by armorSet. Others fall back to gearSet, which only keeps tool
            // keys here. Example: "mod:iron_gauntlets" has no slot word and no armour tag, so
            // armorSet returns null, gearSet gives "#armor", and the item joins no set.
            String set = armorSet(c);
            if (set == null) {
                set = gearSet(c);
                if (set != null && set.endsWith("#armor")) set = null;
            }
            if (set != null) sets.computeIfAbsent(set, k -> new ArrayList<>()).add(c);
        }
        for (var s : sets.entrySet()) {
            boolean armor = s.getKey().endsWith("#armor");
            // Armour sets keep one piece per slot, and need at least two slots. Tool sets keep all
            // members and need at least three.
            List<String> pieces = armor ? onePerSlot(s.getValue()) : new ArrayList<>(s.getValue());
            if (pieces.size() < (armor ? 2 : 3)) continue;
            pieces.sort(Comparator.comparingInt((String x) -> armor ? slotOf(x) : pieceOrder(x)).thenComparing(x -> x));
            // Example: steel_helmet, steel_chestplate and steel_boots share the key
            // "mod:steel#armor" and fill three slots, so one "Armor set" quest asks for all three.
            Book.Quest q = Book.Quest.about(p.key("set", s.getKey()), pieces.get(0));
            for (String piece : pieces) q.tasks.add(Book.Task.item(piece));
            q.title = Text.lit(setName(pieces, armor));
            q.subtitle = armor ? "Armor set" : "Tool set";
            q.icon = pieces.get(0);
            // The set's tier is that of its deepest piece.
            q.tier = pieces.stream().mapToInt(prog::depthOf).max().orElse(0);
            // Set tooltips use the family prefix without its "#" suffix. Piece tooltips follow,
            // and only the first five distinct lines are kept.
            Set<String> tips = new LinkedHashSet<>(text.setTooltips(s.getKey().substring(0, s.getKey().indexOf('#'))));
            for (String piece : pieces) tips.addAll(text.tooltips(piece));
            q.description.addAll(new ArrayList<>(tips).subList(0, Math.min(5, tips.size())));
            // Guide text comes from the first piece that has a note.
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
            // Stations, gear and key items never fold into material families.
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
            // Families of fewer than four never fold.
            if (group.size() < 4) continue;
            Set<String> fam = new HashSet<>(group);
            // Adds the family's base name, for example "mod:lamp" for "mod:*_lamp", so recipes
            // between members or into the base do not count as outside use.
            fam.add(family.getKey().replace("*_", "").replace("_*", ""));
            double maxUse = 0;
            for (String g : group) {
                long outside = prog.consumers.getOrDefault(g, Set.of()).stream().filter(c -> !fam.contains(c)).count();
                maxUse = Math.max(maxUse, Math.min(prog.usageOf(g), outside));
            }
            // One member used in more than three outside recipes keeps the whole family as
            // separate quests.
            if (maxUse > 3.0) continue;
            // Keeps the first member naming a preferred material such as oak, iron or white, else
            // the best-scoring member.
            String keep = group.stream().filter(this::preferredVariant).findFirst().orElse(group.get(0));
            for (String g : group) if (!g.equals(keep)) consumed.add(g);
            foldedInto.put(keep, group);
        }

        // little-used items that share a display name
        Map<String, List<String>> sameName = new LinkedHashMap<>();
        for (String c : candidates) {
            if (consumed.contains(c) || foldedInto.containsKey(c)) continue;
            if (relations.keyItems.contains(c)) continue;
            // Only items used at most once, and not stations or key items, merge by shared display
            // name.
            if (prog.usageOf(c) > 1.0 || prog.stationTypes.containsKey(c)) continue;
            sameName.computeIfAbsent(data.displayName(c).toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(c);
        }
        for (var group : sameName.values()) {
            if (group.size() < 2) continue;
            // Keeps the first of each name group, the best-scoring one given the candidate order.
            String keep = group.get(0);
            for (String g : group) if (!g.equals(keep)) consumed.add(g);
            foldedInto.put(keep, group);
        }

        // tier ladders
        Map<String, List<String>> tiers = new LinkedHashMap<>();
        for (String c : candidates) {
            if (consumed.contains(c) || foldedInto.containsKey(c)) continue;
            List<String> t = Names.tokens(c);
            // Items whose first name token is a tier word are grouped by the rest of the name.
            // Example: basic_battery, advanced_battery and elite_battery share the key
            // "mod:battery".
            if (t.size() >= 2 && TIER_WORDS.contains(t.get(0)))
                tiers.computeIfAbsent(Names.namespace(c) + ":" + String.join("_", t.subList(1, t.size())),
                        k -> new ArrayList<>()).add(c);
        }
        for (var t : tiers.entrySet()) {
            List<String> members = new ArrayList<>(t.getValue());
            // A plain base item with the key's id (here "mod:battery") joins the ladder at the
            // front when it is still a free candidate.
            if (prog.knownItems.contains(t.getKey()) && candSetOf(candidates).contains(t.getKey()) && !consumed.contains(t.getKey()))
                members.add(0, t.getKey());
            // Ladders of 3 to 6 members get one quest. Others are left to the later passes.
            if (members.size() < 3 || members.size() > 6) continue;
            // The base item's first token is no tier word, so tierRank gives −1 and it sorts
            // first. The rest follow TIER_ORDER.
            members.sort(Comparator.comparingInt(Planner::tierRank).thenComparing(m -> m));
            Book.Quest q = Book.Quest.about(p.key("tiers", t.getKey()), members.get(0));
            for (String m : members) q.tasks.add(Book.Task.item(m));
            q.title = Text.lit(Names.prettify(t.getKey()) + ": every tier");
            q.subtitle = "Tiers";
            // The ladder's icon is its highest tier.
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
            // Every decorative non-essential item is consumed here. It reappears either in its
            // root's note or in a build family.
            if (consumed.contains(c) || !prog.decorative(c) || essential(c)) continue;
            String root = decorRoot(c);
            // Folds under a root only when the root is a free candidate and not decorative itself.
            // Example: polished_granite_stairs folds under a plain granite block.
            if (root != null && candSet.contains(root) && !root.equals(c) && !prog.decorative(root)) {
                variants.computeIfAbsent(root, k -> new ArrayList<>()).add(c);
                consumed.add(c);
            } else {
                // Items without a usable root are grouped by their root path, or by their own path
                // when no root was found.
                String fam = Names.namespace(c) + ":" + (root != null ? Names.path(root) : Names.path(c));
                orphanFamilies.computeIfAbsent(fam, k -> new ArrayList<>()).add(c);
                consumed.add(c);
            }
        }

        // the one-at-a-time pass
        int budget = cfg.maxItemQuestsPerMod;
        for (String c : candidates) {
            if (consumed.contains(c)) continue;
            // Past the item budget only key items and smithing templates still get quests.
            if (budget <= 0 && !essential(c)) continue;
            Book.Quest q = new Book.Quest(p.key("item", c), c);
            q.tier = prog.depthOf(c);
            q.xp = xpFor(q.tier);
            writeItemText(p, q, c);
            List<String> fam = foldedInto.get(c);
            if (fam != null) {
                List<String> others = new ArrayList<>(fam); others.remove(c);
                // When every member shares one display name, a generic line replaces a list of
                // repeated names.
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
        // Once the mod has five non-Journey item quests, a family of a single block gets no build
        // quest.
        orphanFamilies.values().removeIf(f -> f.size() < 2 && itemQuests >= 5);

        int buildBudget = cfg.maxBuildingQuestsPerMod;
        List<List<String>> buildFamilies = new ArrayList<>(orphanFamilies.values());
        // Largest families first, then by first member id.
        buildFamilies.sort(Comparator.comparingInt((List<String> f) -> -f.size()).thenComparing(f -> f.get(0)));
        for (var fam : buildFamilies) {
            // The budget is spent before the skip below, so a family whose block already has a
            // quest still uses one build slot.
            if (buildBudget-- <= 0) break;
            fam.sort(Comparator.comparingInt((String f) -> Names.path(f).length()).thenComparing(f -> f));
            // The shortest path is the family's representative: the plain block rather than its
            // variants.
            String rep = fam.get(0);
            if (p.itemProvider.containsKey(rep)) continue;
            Book.Quest q = new Book.Quest(p.key("build", rep), rep);
            q.tier = prog.depthOf(rep);
            // Building blocks are rewarded as tier 4 at most.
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
        // Key items, smithing templates and smithing results always count as useful.
        if (relations.keyItems.contains(item) || smithingTemplates().contains(item) || upgrades().containsKey(item))
            return true;
        String path = Names.path(item);
        // Spawn eggs, nuggets and storage blocks count only when the reference hints say players
        // use them.
        if (path.endsWith("_spawn_egg") || path.endsWith("_nugget") || isStorageBlock(item))
            return hints.popularity(item) > 0;
        // Otherwise any sign of use counts: a recipe, natural generation, mob drops, use as an
        // ingredient, popularity, chest loot or a tooltip.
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
        // Built once from every tag and kept for the whole run.
        if (equipmentItems == null) {
            equipmentItems = new HashSet<>();
            for (String tag : data.tagEntries.keySet()) {
                String ns = Names.namespace(tag), path = Names.path(tag);
                // Accessory namespaces count whole. "enchantable/" tags count unless they are the
                // vanishing or equippable ones. Example: "c:tools/pickaxe" matches "tools/.*".
                boolean eq = ns.equals("curios") || ns.equals("trinkets") || ns.equals("accessories")
                        || path.startsWith("enchantable/") && !path.contains("vanishing") && !path.contains("equippable")
                        || path.matches("(tools|armors?|weapons?|swords|axes|pickaxes|shovels|hoes|bows|crossbows|shields|spears|maces|head_armor|chest_armor|leg_armor|foot_armor|melee_weapons|ranged_weapons|tools/.*|armors/.*|armor/.*)");
                if (eq) equipmentItems.addAll(data.tagMembers(tag));
            }
        }
        return equipmentItems.contains(item);
    }

    private String sectionFor(String item) {
        // Tests in order: equipment, workstation, food, machine, decoration, and finally crafted
        // versus found. The first match wins.
        if (Taxonomy.isGear(item) || TOOLS.contains(last(item)) || ARMOR.contains(last(item)) || isEquipment(item))
            return "Equipment";
        if (prog.stationTypes.containsKey(item)) return "Workstations";
        // Members of food-named tags and products of cooking-type recipes go to Food and Farming
        // before any machine or decoration test.
        if (foodItems.contains(item) || producedByCooking(item)) return "Food and Farming";
        // A machine-named item counts as a workstation only when it is not naturally generated.
        if (Taxonomy.hasMachineWord(item) && !prog.natural.contains(item)) return "Workstations";
        if (prog.decorative(item) && !essential(item)) return "Building";
        boolean crafted = prog.hasRecipe(item) && !prog.natural.contains(item);
        // Example: a crafted ingot goes to Crafting, while an ore that generates naturally goes to
        // Resources and Loot, even if it also has a recipe.
        return crafted ? "Crafting" : "Resources and Loot";
    }

    private boolean producedByCooking(String item) {
        Progression.Recipe r = prog.best.get(item);
        if (r == null) return false;
        String t = Names.path(r.info.type);
        // Judged on the path of the best recipe's type. Example: "minecraft:smoking" contains
        // "smoking".
        return t.contains("cooking") || t.contains("smoking") || t.contains("campfire") || t.contains("fermenting");
    }

    /**
     * Tier words that start a name. Any of them marks the item as a step on a ladder.
     */
    private static final Set<String> TIER_WORDS = Set.of(
            "common", "uncommon", "rare", "epic", "legendary", "mythic",
            "basic", "advanced", "elite", "ultimate", "improved", "reinforced",
            "lesser", "greater", "small", "medium", "large", "huge", "simple",
            "superior", "perfect", "tier1", "tier2", "tier3", "tier4", "t1", "t2", "t3", "t4");
    /**
     * The list position is the rank. "small" ranks lowest, and the numbered tiers come after all
     * the named ones.
     */
    private static final List<String> TIER_ORDER = List.of(
            "small", "lesser", "simple", "basic", "common", "medium", "uncommon",
            "improved", "advanced", "rare", "reinforced", "large", "greater",
            "elite", "superior", "epic", "huge", "ultimate", "legendary", "mythic",
            "perfect", "tier1", "t1", "tier2", "t2", "tier3", "t3", "tier4", "t4");
    private static int tierRank(String item) {
        String first = Names.tokens(item).get(0);
        int i = TIER_ORDER.indexOf(first);
        // −1 for names whose first token is unranked, which puts a plain base item ahead of every
        // tier.
        return i < 0 ? -1 : i;
    }
    private static final Set<String> PREFERRED_MATERIALS = Set.of(
            "oak", "white", "iron", "stone", "wooden", "plain");

    private boolean preferredVariant(String item) {
        // Checks each name token against the preferred materials, so "mod:oak_lamp" is preferred
        // over "mod:maple_lamp".
        for (String t : Names.tokens(item))
            if (PREFERRED_MATERIALS.contains(t)) return true;
        return false;
    }

    private static final Set<String> WOODS = Set.of("oak", "spruce", "birch", "jungle", "acacia",
            "dark_oak", "mangrove", "cherry", "bamboo", "crimson", "warped", "azalea", "pale_oak");

    private boolean isMaterial(String run) {
        // Colours and vanilla woods always count as materials.
        if (Names.COLORS.contains(run) || WOODS.contains(run)) return true;
        Map<String, List<String>> paths = data.itemsByPath();
        // Otherwise the run must name an item path in the pack, alone or with a common material
        // suffix. Example: "maple" counts when "maple_planks" exists.
        return paths.containsKey(run)
                || paths.containsKey(run + "_planks") || paths.containsKey(run + "_log")
                || paths.containsKey(run + "_ingot") || paths.containsKey(run + "_wool")
                || paths.containsKey(run + "_stem") || paths.containsKey(run + "_block")
                || paths.containsKey(run + "s");
    }

    private String variantFamily(String item) {
        String path = Names.path(item);
        // Only the last path segment is tokenised, so folders in the path never become part of the
        // family key.
        List<String> t = Names.tokens(path.substring(path.lastIndexOf('/') + 1));
        if (t.size() < 2) return null;
        // try every contiguous run as a potential material
        for (int start = 0; start < t.size() - 1; start++) {
            // Runs of up to three tokens are tried, longest first, from every start except the
            // last token. A run covering the whole name is skipped.
            for (int len = Math.min(3, t.size() - 1); len >= 1; len--) {
                if (start + len > t.size() || (start == 0 && len == t.size())) continue;
                String run = String.join("_", t.subList(start, start + len));
                if (!isMaterial(run)) continue;
                List<String> rest = new ArrayList<>(t.subList(0, start));
                rest.add("*");
                rest.addAll(t.subList(start + len, t.size()));
                // The run becomes "*". Example: "mod:maple_lamp" gives "mod:*_lamp", and every
                // lamp sharing that key forms one family.
                if (rest.size() >= 2) return Names.namespace(item) + ":" + String.join("_", rest);
            }
        }
        return null;
    }

    private static String last(String item) {
        // The last name token, or "" for a name without tokens.
        List<String> t = Names.tokens(item); return t.isEmpty() ? "" : t.get(t.size() - 1);
    }

    private static String gearSet(String item) {
        List<String> t = Names.tokens(item);
        if (t.size() < 2) return null;
        String l = t.get(t.size() - 1);
        // Example: "mod:steel_pickaxe" gives "mod:steel#tools", and "mod:steel_boots" gives
        // "mod:steel#armor".
        String prefix = Names.namespace(item) + ":" + String.join("_", t.subList(0, t.size() - 1));
        if (ARMOR.contains(l)) return prefix + "#armor";
        if (TOOLS.contains(l)) return prefix + "#tools";
        return null;
    }

    /**
     * The list index is the slot: 0 head, 1 chest, 2 legs, 3 feet.
     */
    private static final List<Set<String>> SLOT_WORDS = List.of(
            Set.of("helmet", "hat", "hood", "cap", "crown", "mask", "helm", "heaume", "tiara", "circlet", "coif", "headband", "goggles", "visor", "headpiece", "cowl", "headgear", "headdress"),
            Set.of("chestplate", "tunic", "robe", "robes", "coat", "chestpiece", "brigandine", "cuirass", "vest", "jacket", "breastplate", "hauberk", "chestguard"),
            Set.of("leggings", "pants", "greaves", "trousers", "waders", "skirt", "chausses", "tassets", "leggins"),
            Set.of("boots", "shoes", "sandals", "sabatons", "slippers", "treads", "footwear"));

    // ====================================================================
    //  Shared options and helpers
    // ====================================================================

    /** Last name words that count as a chest piece only when the item is equipment. */
    private static final Set<String> WEAK_CHEST = Set.of("suit", "plate", "mail", "garb", "armor", "armour");

    /**
     * Item id mapped to its slot, taken from armour tags. Built once; the first tag seen decides.
     */
    private Map<String, Integer> slotTagged;

    /** Armour slot of an item (0 head, 1 chest, 2 legs, 3 feet): from armour tags
     *  first, then from the last word of its name; -1 if it has none. */
    private int slotOf(String item) {
        if (slotTagged == null) {
            slotTagged = new HashMap<>();
            for (String tag : data.tagEntries.keySet()) {
                String path = Names.path(tag);
                // Tag paths decide the slot by their ending, for example "head_armor" or "helmets"
                // for the head.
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
        // Weak chest words such as "plate" or "suit" count only for items in equipment tags.
        return WEAK_CHEST.contains(l) && isEquipment(item) ? 1 : -1;
    }

    /** Key of the armour set a piece belongs to: its name without the last word;
     *  null if it has no slot or only one word. */
    private String armorSet(String item) {
        // Without a slot there is no armour set, whatever the name says.
        if (slotOf(item) < 0) return null;
        List<String> t = Names.tokens(item);
        if (t.size() < 2) return null;
        return Names.namespace(item) + ":" + String.join("_", t.subList(0, t.size() - 1)) + "#armor";
    }

    /** Keeps one piece per slot, the one betterPiece prefers, in slot order. */
    private List<String> onePerSlot(List<String> pieces) {
        // A TreeMap, so the kept pieces come back ordered by slot.
        Map<Integer, String> best = new TreeMap<>();
        for (String piece : pieces) {
            int slot = slotOf(piece);
            String cur = best.get(slot);
            if (cur == null || betterPiece(piece, cur, pieces)) best.put(slot, piece);
        }
        return new ArrayList<>(best.values());
    }

    private boolean betterPiece(String a, String b, List<String> set) {
        // Tiebreakers in order: greater use as an ingredient, a standard vanilla slot word, a slot
        // from a tag, more siblings made the same way, and finally the shorter path.
        double ua = prog.usageOf(a), ub = prog.usageOf(b);
        if (ua != ub) return ua > ub;
        boolean sa = STANDARD_PIECES.contains(last(a)), sb = STANDARD_PIECES.contains(last(b));
        if (sa != sb) return sa;
        // Safe to read here: callers reach this only through slotOf, which has already built
        // slotTagged.
        boolean ta = slotTagged.containsKey(a), tb = slotTagged.containsKey(b);
        if (ta != tb) return ta;
        int ma = sameStationCount(a, set), mb = sameStationCount(b, set);
        if (ma != mb) return ma > mb;
        return Names.path(a).length() < Names.path(b).length();
    }

    private static final Set<String> STANDARD_PIECES = Set.of("helmet", "chestplate", "leggings", "boots");

    private int sameStationCount(String piece, List<String> set) {
        Progression.Recipe r = prog.best.get(piece);
        // Pieces without a recipe share the pseudo-type "none", so recipe-less pieces count each
        // other.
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
        // Unknown last words rank 99, after every listed piece.
        return i < 0 ? 99 : i;
    }

    /** "Steel Armor" from { "Steel Helmet", "Steel Chestplate", ... }. */
    private String setName(List<String> pieces, boolean armor) {
        List<String[]> words = new ArrayList<>();
        for (String p : pieces) words.add(data.displayName(p).split(" "));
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
        // Up to four rounds. Each removes at most one known suffix and one known prefix.
        for (int i = 0; i < 4; i++) {
            String before = p;
            for (String s : new String[]{"_stairs", "_slab", "_vertical_slab", "_wall", "_fence_gate",
                    "_fence", "_button", "_pressure_plate", "_trapdoor", "_door", "_pane", "_carpet",
                    "_pillar", "_tiles", "_bricks", "_brick", "_hanging_sign", "_wall_sign", "_sign", "_post",
                    "_beam", "_column", "_mosaic", "_shingles", "_lamp", "_glass", "_layer", "_planks", "_wood", "_hyphae", "_tile", "_block"}) {
                // The first suffix in list order that the path ends with is removed.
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
            // Example: "mod:polished_granite_stairs" loses "_stairs", then "polished_", giving
            // "mod:granite", which is returned when the item is known.
            if (!cand.equals(item) && prog.knownItems.contains(cand)) return cand;
            // Failing that, common base forms are tried: "mod:granite" plus "s", "_block",
            // "_planks" or "_bricks".
            for (String suffix : new String[]{"s", "_block", "_planks", "_bricks"})
                if (prog.knownItems.contains(cand + suffix) && !(cand + suffix).equals(item))
                    return cand + suffix;
            // A round that stripped nothing ends the search.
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
        // A live view of the provider keys. Quests with an item task count as chosen.
        Set<String> chosen = p.itemProvider.keySet();
        // Depend on the nearest ancestors that have quests of their own.
        for (Book.Quest q : p.quests.values()) {
            // Journey quests keep the tree the guides and advancements gave them.
            if (q.item == null || q.section.equals("Journey")) continue;
            for (String a : nearestChosenAncestors(q.item, chosen)) {
                Book.Quest dep = p.itemProvider.get(a);
                // The dependsOn check keeps the graph free of cycles.
                if (dep != null && dep != q && !dependsOn(dep, q)) q.dependencies.add(dep);
            }
            // An item with no such ancestor hangs off its source quest instead.
            if (q.dependencies.isEmpty()) {
                // A quest with no chosen ancestor hangs off the place quest where its item drops,
                // grows or is looted.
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
                // Keeps the four highest-tier parents. The sort is stable, so equal tiers keep
                // their order.
                q.dependencies.sort(Comparator.comparingInt(d -> -d.tier));
                q.dependencies.subList(4, q.dependencies.size()).clear();
            }
            // The station that makes the item becomes the main dependency.
            Progression.Recipe r = q.item == null || prog.natural.contains(q.item)
                    ? null : prog.best.get(q.item);
            // The station's quest becomes the main dependency only when it survived the pruning.
            if (r != null && r.station != null) {
                Book.Quest machine = p.itemProvider.get(r.station);
                if (machine != null && machine != q && q.dependencies.contains(machine))
                    q.mainDependency = machine;
            }
        }
        // Runs now, before orphans get anchors, so end points are judged on recipe edges alone.
        markFinales(p);
    }

    // ====================================================================
    //  Organising hubs
    // ====================================================================

    /** Gives every quest without dependencies an anchor. The rest hang off the
     *  start quest, through a section hub when a section has five or more of them. */
    private Book.Quest connectOrphans(ModPlan p) {
        // Plans of fewer than three quests get no start and no anchors.
        if (p.quests.size() < 3) return null;
        Book.Quest start = startQuest(p);
        Map<String, List<Book.Quest>> left = new LinkedHashMap<>();
        for (Book.Quest q : new ArrayList<>(p.quests.values())) {
            // The start quest and quests that already have dependencies keep them.
            if (q == start || !q.dependencies.isEmpty()) continue;
            Book.Quest anchor = anchorFor(p, q);
            // A quest with an anchor hangs off it. The rest wait, grouped by section, for the
            // start or a hub.
            if (anchor != null && anchor != q && !dependsOn(anchor, q)) q.dependencies.add(anchor);
            else if (start != null) left.computeIfAbsent(q.section, k -> new ArrayList<>()).add(q);
        }
        for (Map.Entry<String, List<Book.Quest>> e : left.entrySet()) {
            List<Book.Quest> group = e.getValue();
            String[] hub = HUBS.get(e.getKey());
            // A section with fewer than five waiting quests, or without a hub entry (Journey,
            // Codex), hangs them straight off the start.
            if (group.size() < 5 || hub == null) {
                for (Book.Quest q : group) q.dependencies.add(start);
                continue;
            }
            // The hub key ends in "/hub/<section file name>", which branchSplit and mainParents
            // look for.
            Book.Quest h = Book.Quest.of(p.key("hub", Names.filename(e.getKey())));
            h.title = Text.lit(hub[0]);
            h.subtitle = "Discover them in any order";
            h.description.add(Text.lit(hub[1]));
            h.description.add(Text.lit("None of these needs anything else from " + p.name
                    + ", so do them in any order."));
            // The best-scoring quest of the group supplies the hub's icon.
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

    /**
     * Section mapped to {hub title, hub text}. Journey and Codex have no entry, so they never get
     * a hub.
     */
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

    public boolean inGame;

    private void describeAll(ModPlan p) {
        // Describe is created on first use and shared by all mods.
        if (describe == null)
            describe = new Describe(data, prog, text, world, pictures);
        Map<Book.Quest, List<Book.Quest>> next = new IdentityHashMap<>();
        // Reverses the dependency edges, so each quest knows what it unlocks.
        for (Book.Quest q : p.quests.values())
            for (Book.Quest d : q.dependencies)
                next.computeIfAbsent(d, k -> new ArrayList<>()).add(q);
        for (Book.Quest q : p.quests.values()) {
            List<String> titles = new ArrayList<>();
            for (Book.Quest d : next.getOrDefault(q, List.of())) {
                String t = unlockTitle(d);
                // Titles are deduplicated, since two unlocked quests can share a title.
                if (t != null && !titles.contains(t)) titles.add(t);
            }
            describe.layout(q, titles);
        }
    }

    /** Short name of a quest for the list of what another quest unlocks. */
    private String unlockTitle(Book.Quest q) {
        // The first available of: title, item name, potion task, kill, encounter or item task.
        // Quests with none are left out of unlock lists.
        if (q.title != null) return q.title;
        if (q.item != null) return text.item(q.item);
        for (Book.Task t : q.tasks) {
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
        // Nothing to do in packs without brewing recipes.
        if (data.brewing.isEmpty()) return;
        // what each potion needs: from -> to via ingredient
        Map<String, List<PackData.Brew>> into = new LinkedHashMap<>();
        for (PackData.Brew b : data.brewing) {
            // Only potions this mod owns are targets. Brews from a potion into itself are ignored.
            if (ownsPotion(p, b.to) && !b.from.equals(b.to))
                into.computeIfAbsent(b.to, k -> new ArrayList<>()).add(b);
        }
        if (into.isEmpty()) return;

        // A potion brewed from another with the same effects is a variant of it,
        // not a quest of its own.
        Map<String, String> variantOf = new LinkedHashMap<>();
        // A target potion brewed from another target with the same effects is a variant of that
        // potion. The first such source found is kept.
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
        // Up to four passes. In passes 0 to 2 a potion waits for the quest of a source that is
        // also a target. In pass 3 it is made without it. Example: if B is brewed from A and sorts
        // before A, pass 0 makes A and pass 1 makes B.
        for (int pass = 0; pass < 4 && made.size() < bases.size(); pass++) {
            for (String pot : bases) {
                if (made.containsKey(pot)) continue;
                // The chosen brew depends on what is already made, so the same potion may pick a
                // different brew in a later pass.
                PackData.Brew b = bestBrew(into.get(pot), made);
                // No options at all, so the potion gets no quest.
                if (b == null) continue;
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
        // For modded potions, owning any of the potion's effects is enough. Vanilla potions never
        // count through their effects.
        if (info != null && !Names.namespace(potion).equals("minecraft"))
            for (String e : info.effects)
                if (p.owns(e)) return true;
        return false;
    }

    private boolean sameEffects(String a, String b) {
        PackData.PotionInfo ia = data.potions.get(a), ib = data.potions.get(b);
        // With effect data, the effect sets must be equal. Without it, the name decides:
        // "long_frost" contains "frost", so it is a variant of "frost".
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
            // Example: from vanilla awkward (+2) with an ingredient at depth 1 (−1) scores 1. An
            // ingredient with no reachable source costs 10. The first option with the top score
            // wins.
            if (Names.namespace(b.from).equals("minecraft")) score += 2;
            if (made.containsKey(b.from)) score += 1;
            String ing = prog.cheapest(b.ingredient);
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
        // With no reachable ingredient, one is picked from the set in iteration order.
        if (ingredient == null) ingredient = b.ingredient.iterator().next();
        String brewLine = "Brew it at a " + text.item("minecraft:brewing_stand")
                + ": add " + text.item(ingredient) + " to " + potionName(b.from) + ".";
        q.description.add(brewLine);
        // The visual is stored as ["brew", ingredient, source, result] against the brew line.
        q.visuals.put(brewLine, List.of("brew", ingredient, b.from, potion));
        PackData.PotionInfo info = data.potions.get(potion);
        if (info != null) for (String effect : info.effects) {
            String base = "effect." + Names.namespace(effect) + "." + Names.path(effect);
            String desc = codex.effectDescription(effect);
            // Each effect is named by its lang key, with the codex description appended when
            // known.
            q.description.add("Effect: " + text.key(base, Names.prettify(effect))
                    + (desc != null ? ". " + desc : "."));
        }
        // Variants that chain back to this potion
        List<String> variants = new ArrayList<>();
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
                    // Variant wording from the path. Example: "long_frost" gives "a longer-lasting
                    // version"; "frost_ii" gives "a stronger version"; anything else gives the
                    // potion's name.
                    String what = path.matches("(long|extended)_.*|.*_(long|extended)") ? "a longer-lasting version"
                            : path.matches("(strong|enhanced)_.*|.*_(strong|enhanced|ii|iii|2|3)") ? "a stronger version"
                            : potionName(v.getKey());
                    variants.add("add " + with + " for " + what);
                    break;
                }
        }
        if (!variants.isEmpty())
            q.description.add("Then " + String.join("; or ", variants) + ".");

        // The ingredient's quest becomes the main dependency. The source potion's quest is main
        // only when there is none.
        Book.Quest iq = p.itemProvider.get(ingredient);
        if (iq != null) {
            q.dependencies.add(iq);
            q.mainDependency = iq;
        }
        if (fromQuest != null) {
            q.dependencies.add(fromQuest);
            if (q.mainDependency == null) q.mainDependency = fromQuest;
        }
        // Tier is one past the ingredient's depth, capped at 12. For example, an ingredient at
        // depth 3 gives tier 4.
        q.tier = 1 + (ingredient == null ? 1 : Math.min(prog.depthOf(ingredient), 12));
        q.xp = xpFor(q.tier);
        p.add(q, "Brewing");
        p.brewedPotions.add(potion);
        // Every known variant id is added each time, so planCodex sees that these potions were
        // covered.
        p.brewedPotions.addAll(variantOf.keySet());
        return q;
    }

    private String potionName(String potion) {
        PackData.PotionInfo info = data.potions.get(potion);
        String name = info != null && info.name != null ? info.name : Names.path(potion);
        // Lang key, with the potion's namespace when the plain one is missing
        String k = "item.minecraft.potion.effect." + name;
        // Tries the plain vanilla potion key first, then the same key with the potion's namespace
        // inserted.
        if (!data.lang.containsKey(k) && data.lang.containsKey("item.minecraft.potion.effect." + Names.namespace(potion) + "." + name))
            k = "item.minecraft.potion.effect." + Names.namespace(potion) + "." + name;
        String path = Names.path(potion);
        // Fallbacks: "Water Bottle" for water, "<Name> Potion" for awkward, mundane and thick, and
        // "Potion of <Name>" otherwise.
        String fallback = path.equals("water") ? "Water Bottle"
                : Set.of("awkward", "mundane", "thick").contains(path) ? Names.prettify(potion) + " Potion"
                : "Potion of " + Names.prettify(potion);
        return text.key(k, fallback);
    }

    /**
     * Adds notes and dependency edges from the relations index to the quests, then enriches the
     * boss quests.
     */
    private void applyRelations(ModPlan p) {
        for (var e : relations.summons.entrySet()) {
            var bq = p.placeQuest.get(e.getKey());
            // Only this mod's creatures that have a quest get summon notes.
            if (bq == null || !p.owns(e.getKey())) {
                continue;
            }
            boolean boss = world.bosses.contains(e.getKey());
            boolean natural = !world.spawnBiomes.getOrDefault(e.getKey(), Set.of()).isEmpty();
            Book.Quest summoner = null;
            String summonerItem = null;
            List<String> how = new ArrayList<>();
            for (var l : e.getValue()) {
                // Up to two summon texts are kept, skipping any whose start is already in the
                // description.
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
                // Altar-like summon items read "Summon it at:", others "Summon it with:".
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
                // The summoner quest gets a back-reference naming what it summons.
                summoner.description.add("Use it to summon: " + text.entity(e.getKey()) + ".");
            }
        }
        for (var e : relations.advSummons.entrySet()) {
            var aq = p.quests.get(p.key("adv", e.getKey()));
            var bq = p.placeQuest.get(e.getValue());
            // Skipped when either quest is missing or the edge would close a cycle.
            if (aq == null || bq == null || aq == bq || dependsOn(aq, bq)) {
                continue;
            }
            if (!bq.dependencies.contains(aq)) {
                bq.dependencies.add(aq);
            }
            // The advancement that summons the creature becomes its main dependency.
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
                    // Any text mentioning a vault narrows the loot shown below to vault tables.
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
                // Lists the places the key opens by their structure, biome, dimension or item
                // name.
                kq.description.add("Opens: " + Text.join(names, 3) + ".");
            }
            if (line != null) {
                kq.description.add(note(line));
            }
            // Loot comes from chest tables of the target's namespace whose names contain the
            // target's words.
            List<String> inside = lootPreview(p, keyLoot(targets, vault));
            if (!inside.isEmpty()) {
                listNote(kq, "Inside: " + Text.join(inside, 5) + ".", lootItems(p, keyLoot(targets, vault)));
            }
            // Only an unset or "Resource" subtitle is replaced, so a Workstation or Equipment
            // subtitle stays.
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
                // At most two usage texts, skipping any whose start is already in the description.
                if (l.text != null && n < 2 && !mentionsText(aq, l.text)) {
                    aq.description.add("How to use it: " + Text.lit(l.text));
                    n++;
                }
            }
            // Altars replace only unset, "Resource" or "Workstation" subtitles.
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
                // Each item the advancement is used on becomes a prerequisite, with cycle and
                // duplicate guards.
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
                    // A route source is looked up as an item quest first, then as a place quest.
                    var fq = p.itemProvider.containsKey(l.from)
                            ? p.itemProvider.get(l.from)
                            : p.placeQuest.get(l.from);
                    // A creature source that spawns outside the destination dimension, but
                    // currently depends on the destination, has those edges cut. It then qualifies
                    // as the way in.
                    if (fq != null && fq != dq && dependsOn(fq, dq)
                            && livesOutside(l.from, e.getKey())) {
                        // Removes every dependency that is the destination or leads to it. A main
                        // dependency among them is cleared too.
                        fq.dependencies.removeIf(d -> d == dq || dependsOn(d, dq));
                        if (fq.mainDependency != null && !fq.dependencies.contains(fq.mainDependency)) {
                            fq.mainDependency = null;
                        }
                    }
                    // The first source quest that does not depend on the destination becomes the
                    // route.
                    if (fq != null && fq != dq && !dependsOn(fq, dq)) {
                        via = fq;
                    }
                }
            }
            if (line != null) {
                // Strips a leading label of 3 to 40 characters ending in ": " before a capital.
                // For example, "Travel tip: Throw the pearl" becomes "Throw the pearl".
                dq.description.add("How to get there: " + Text.lit(line.replaceFirst("^[^.:!?]{3,40}:\\s+(?=[A-Z])", "")));
            }
            if (via != null) {
                if (!dq.dependencies.contains(via)) {
                    dq.dependencies.add(via);
                }
                // The route quest becomes the destination's main dependency.
                dq.mainDependency = via;
            }
        }
        // An item task whose item only one boss drops makes the quest depend on that boss.
        for (var q : p.quests.values()) {
            for (var t : q.tasks) {
                if (t.kind != Book.TaskKind.ITEM) {
                    continue;
                }
                // Only item tasks count. An item dropped by exactly one creature, which is a boss,
                // ties the quest to that boss's quest.
                String boss = soleBossDropper(t.target);
                var cq = boss == null ? null : p.placeQuest.get(boss);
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
                // Ids in the criteria that are known items and dropped only by one boss link the
                // advancement to that boss.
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
        // Bosses are sorted by id, so quests are enriched in a fixed order.
        List<String> bosses = new ArrayList<>(world.bosses);
        bosses.sort(String::compareTo);
        for (String ent : bosses) {
            var bq = p.owns(ent) ? p.placeQuest.get(ent) : null;
            if (bq != null) {
                if (!bossQuests.containsKey(bq)) {
                    order.add(bq);
                }
                // Several bosses can share one quest, for example an advancement claimed for two
                // kills. The quest is enriched once, with all of them.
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
            // A spawn biome whose dimension is unknown also counts as outside.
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
            if (e.getValue().contains(item) && isCreature(e.getKey())) {
                // Only creature droppers count. The first one must be a boss, and any second
                // creature dropper gives null. Example: an item from boss X alone gives X; from X
                // and mob Y gives null.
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
        // Keeps a size already larger than 1.5.
        q.size = Math.max(q.size, 1.5);
        // Only default creature subtitles are replaced. Advancement or item subtitles stay.
        if (q.subtitle == null || q.subtitle.isEmpty() || q.subtitle.equals("Hostile creature")
                || q.subtitle.equals("Creature")) {
            q.subtitle = ents.size() > 1 ? "Bosses" : "Boss";
        }
        for (int i = 0; i < q.tasks.size(); i++) {
            var t = q.tasks.get(i);
            // Encounter tasks for the bosses become kill tasks. substring(10) drops the
            // 10-character "Encounter " prefix from the title.
            if (t.kind == Book.TaskKind.OBSERVE_ENTITY && ents.contains(t.target)) {
                q.tasks.set(i, new Book.Task(Book.TaskKind.KILL, t.target));
                if (q.title != null && q.title.startsWith("Encounter ")) {
                    q.title = "Defeat " + q.title.substring(10);
                }
            }
        }
        // Removes the placeholder planCreatures writes for bosses without a biome list.
        q.description.removeIf(d -> d.equals("A boss. Prepare well before taking it on."));
        // Lairs; a single lair also becomes a dependency of the boss.
        List<String> lairs = new ArrayList<>();
        Book.Quest lairQuest = null;
        for (String ent : ents) {
            String arena = arenaOf(p, ent);
            // Lairs are compared by display name, so two bosses sharing a lair list it once.
            if (arena != null && !lairs.contains(text.structure(arena))) {
                lairs.add(text.structure(arena));
                lairQuest = p.placeQuest.get(arena);
            }
        }
        if (!lairs.isEmpty()) {
            q.description.add((lairs.size() == 1 ? "Its lair: " : "Lairs: ") + Text.join(lairs, 4) + ".");
            // A single lair with a quest becomes a dependency. It becomes the main dependency only
            // when it is the boss's only dependency.
            if (lairs.size() == 1 && lairQuest != null && lairQuest != q
                    && !dependsOn(lairQuest, q) && !q.dependencies.contains(lairQuest)) {
                q.dependencies.add(lairQuest);
                if (q.mainDependency == null && q.dependencies.size() == 1) {
                    q.mainDependency = lairQuest;
                }
            }
        }
        // Known, non-technical drops.
        List<String> drops = new ArrayList<>();
        for (String ent : ents) {
            for (String d : data.entityDrops.getOrDefault(ent, Set.of())) {
                // Known, non-technical drops of every boss on the quest, without duplicates.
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
            // Only drops with at most two dropping entities, no recipe and no natural source count
            // as what the boss unlocks.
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
            // Best-scoring items first.
            unlocks.sort(Comparator.comparingDouble((String a) -> score(a)).reversed());
            listNote(q, "Its drops let you make: " + Text.join(itemNames(unlocks), 4) + ".", unlocks);
        }
    }

    private int droppers(String item) {
        int n = 0;
        // Counts every dropping entity, creature or not.
        for (var e : data.entityDrops.entrySet()) {
            if (e.getValue().contains(item)) {
                n++;
            }
        }
        return n;
    }

    /** All items dropped by all bosses in the pack, computed once. */
    private Set<String> bossDrops() {
        // Built on first call from the bosses known then, and reused for the whole run.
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
                // The structure's name must hold every token of the creature's name plus at least
                // one more. Example: "mod:frost_giant" matches "mod:frost_giant_keep" but not a
                // structure named "mod:frost_giant".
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
            // Words shorter than three letters are dropped. A target left with no words matches
            // nothing.
            want.removeIf(w -> w.length() < 3);
            if (want.isEmpty()) {
                continue;
            }
            for (var l : data.chestLoot.entrySet()) {
                if (!Names.namespace(l.getKey()).equals(Names.namespace(t))) {
                    continue;
                }
                List<String> lt = Names.tokens(Names.path(l.getKey()));
                // Tables of the target's namespace whose name tokens include all the target's
                // words. When vault is set, the table must also mention "vault", unless the target
                // itself does.
                if (lt.containsAll(want) && (!vault || lt.contains("vault") || want.contains("vault"))) {
                    out.addAll(l.getValue());
                }
            }
        }
        return out;
    }

    /** A reference by which the player can recognise a key's target. */
    private String placeName(String id) {
        // Structures, then biomes, then dimensions. Anything else is named as an item.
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
        // Only the first 40 characters of the plain, lowercased sentence are compared, so a
        // shortened copy still counts.
        want = want.substring(0, Math.min(40, want.length()));
        for (String d : q.description) {
            // Description lines are resolved from lang keys and stripped of formatting codes
            // before matching.
            if (english(d).toLowerCase(Locale.ROOT).contains(want)) {
                return true;
            }
        }
        return false;
    }

    private static String note(String sentence) {
        // The grey italic prefix explainActions looks for when deciding whether a guide line is
        // already present.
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
        // Every dimension quest is a milestone of kind "dimension", whatever its subtitle.
        for (var e : p.placeQuest.entrySet()) {
            if (data.dimensions.containsKey(e.getKey())) {
                kind.put(e.getValue(), "dimension");
            }
        }
        for (Book.Quest q : p.quests.values()) {
            if (q != start && (milestone(q) || kind.containsKey(q)) && dependsOn(q, start)
                    // Milestones with the same title count once.
                    && seen.add(english(milestoneTitle(q)).toLowerCase(Locale.ROOT))) {
                milestones.add(q);
                if (q.subtitle != null && MILESTONE_KINDS.contains(q.subtitle)) {
                    kind.put(q, q.subtitle.toLowerCase(Locale.ROOT));
                }
            }
        }
        // Fewer than three milestones are not worth a roadmap.
        if (milestones.size() < 3) {
            return;
        }
        // Shallowest first by dependency chain length, then by tier.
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
            // At most seven bosses and dimensions are kept. The remaining room, out of ten, goes
            // to the others.
            if (must.size() > 7) {
                must = new ArrayList<>(must.subList(0, 7));
            }
            int room = 10 - must.size();
            List<Book.Quest> picked = new ArrayList<>(must);
            for (int i = 0; i < room && !rest.isEmpty(); i++) {
                // Spreads the picks evenly, including both ends. Example: 20 other milestones and
                // room for 4 give indices 0, 6, 12 and 19. With room for one, the last is taken.
                Book.Quest r = rest.get(room == 1 ? rest.size() - 1 : i * (rest.size() - 1) / (room - 1));
                if (!picked.contains(r)) {
                    picked.add(r);
                }
            }
            picked.sort(Comparator.comparingInt((Book.Quest q) -> localDepth(q, depth))
                    .thenComparingInt(q -> q.tier));
            milestones = picked;
        }
        start.description.add("&6Your path through " + Text.lit(p.name) + ":&r");
        int i = 1;
        for (Book.Quest m : milestones) {
            // Lines read "&e1.&r Title", with the kind in dark grey brackets when known.
            start.description.add("&e" + i++ + ".&r " + milestoneTitle(m)
                    + (kind.containsKey(m) ? " &8(" + kind.get(m) + ")&r" : ""));
        }
    }

    /** Subtitles that mark a quest as a milestone. */
    private static final Set<String> MILESTONE_KINDS = Set.of(
            "Boss", "Bosses", "Workstation", "Armor set", "Tool set", "Key",
            "Smithing template", "Altar", "New dimension");

    private boolean milestone(Book.Quest q) {
        // Quests without tasks, or starting with a checkmark (the station guides), are never
        // milestones.
        if (q.tasks.isEmpty() || q.tasks.get(0).kind == Book.TaskKind.CHECKMARK) {
            return false;
        }
        // Milestones have a milestone subtitle, a gear shape (bosses, challenges, finales) or a
        // dimension task first.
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
        // Set to 0 before recursing, so a cycle ends instead of looping.
        memo.put(q, 0);
        int best = 0;
        for (Book.Quest dep : q.dependencies) {
            // The length of the longest chain of dependencies below the quest.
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
                dependents.computeIfAbsent(d, k -> new ArrayList<>()).add(q);
            }
        }
        for (var q : p.quests.values()) {
            if (q.tasks.isEmpty()) {
                continue;
            }
            // Only the first task decides the reward kind.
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
            // Example: 2 levels at a multiplier of 0.2 round to 0, but any non-zero base keeps at
            // least 1. A multiplier of 0 or less clears every level.
            q.xpLevels = cfg.xpRewardMultiplier <= 0
                    ? 0
                    : (int) Math.max(q.xpLevels > 0 ? 1 : 0, Math.round(q.xpLevels * cfg.xpRewardMultiplier));
            if (cfg.itemRewards && kind != Book.TaskKind.CHECKMARK) {
                // The deepest rewardable ingredient of the first dependent, by tier, that has a recipe.
                String best = null;
                int bestDepth = -1;
                int count = 0;
                // Dependents are tried lowest tier first. The first one that yields a reward
                // decides.
                List<Book.Quest> next = new ArrayList<>(dependents.getOrDefault(q, List.of()));
                next.sort(Comparator.comparingInt(x -> x.tier));
                for (var d : next) {
                    // Smithing results and quests without an item are passed over.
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
                    // Counts slots per cheapest ingredient. The station's own input is left out,
                    // since it is not used up.
                    for (Set<String> slot : r.inputs) {
                        String c = prog.cheapest(slot);
                        if (c != null && !c.equals(r.station)) {
                            slots.merge(c, 1, Integer::sum);
                        }
                    }
                    for (var c : slots.entrySet()) {
                        if (!rewardable(c.getKey(), q)) {
                            continue;
                        }
                        int dd = prog.depthOf(c.getKey());
                        // Keeps the deepest rewardable ingredient. Equal depths keep the earlier
                        // one.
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

    /** Whether an item may be handed out as a reward for the given quest. */
    private boolean rewardable(String item, Book.Quest q) {
        // Never reward something the quest itself asks for.
        for (Book.Task t : q.tasks) if (item.equals(t.target)) return false;
        if (!prog.knownItems.contains(item) || data.missingItems.contains(item) || excludedItems.contains(item))
            return false;
        String path = Names.path(item);
        // Gear, stations, key items and the like are goals, not rewards.
        if (Taxonomy.isGear(item) || isEquipment(item) || path.contains("bucket") || path.contains("potion")
                || path.endsWith("_spawn_egg") || path.contains("template")
                || prog.stationTypes.containsKey(item) || relations.keyItems.contains(item)
                || TOOLS.contains(last(item)) || ARMOR.contains(last(item))) return false;
        // Boss drops stay the boss's reward.
        if (bossDrops().contains(item)) return false;
        // Never reward something whose recipe takes what the quest asks for.
        for (Book.Task t : q.tasks) {
            Progression.Recipe r = t.target == null ? null : prog.best.get(item);
            if (r == null) continue;
            for (Set<String> slot : r.inputs) if (slot.contains(t.target)) return false;
        }
        if (valuable(item) || filler(item)) return false;
        // Vanilla items count only up to depth 2.
        if (Names.namespace(item).equals("minecraft")) return prog.depthOf(item) <= 2;
        for (String t : Names.tokens(path)) if (CURRENCY_WORDS.contains(t)) return false;
        // A modded item must be natural and no deeper than 1, and none of its path tokens may be a
        // currency word.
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
        // All vanilla planks, logs, wood and leaves are filler too, along with the listed ids.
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
        // Quests without an item rank by tier, so hubs pick their icon from an item quest when one
        // exists.
        return q.item != null ? score(q.item) : q.tier;
    }

    /** Whether an item is too valuable to hand out, by path word or by tag. */
    private boolean valuable(String item) {
        // Checks single path tokens. Multi-word entries such as "golden_apple" are caught by the
        // substring test that follows.
        for (String t : Names.tokens(Names.path(item))) if (VALUABLE_WORDS.contains(t)) return true;
        if (Names.path(item).contains("golden_apple")) return true;
        // Members of gem, storage block, nether star, beacon payment and netherite ingot tags count too.
        if (valuableTagged == null) {
            valuableTagged = new HashSet<>();
            for (String tag : data.tagEntries.keySet()) {
                String tp = Names.path(tag);
                // Members of gem, storage block, nether star, beacon payment and netherite ingot
                // tags count as valuable. Built once.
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
        // A guide always wins as the start.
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
            // A root reaching fewer than START_MIN_REACH quests is too thin a start.
            if (reach.get(best) >= START_MIN_REACH) return best;
        }
        // Small chapters get no start quest.
        if (p.quests.size() < 8) return null;
        // The welcome key contains "/start/", which is how plan() recognises it when gating Nether
        // and End chapters.
        Book.Quest w = Book.Quest.of(p.key("start", "welcome"));
        w.title = Text.lit(p.name);
        w.subtitle = Text.lit("Start here");
        w.description.add(Text.lit(
                "A tour of everything " + p.name + " adds, from the first things you can find and make to its late-game gear."));
        // Icon from the best-scoring quest of the whole plan. The welcome quest is added after
        // this, so connectOrphans' copy of the quests, taken later, includes it.
        w.icon = chapterIcon(new ArrayList<>(p.quests.values()), null);
        w.shape = "rsquare"; w.size = 1.5; w.xp = scaledXp(10); w.tier = 0;
        p.add(w, "Journey");
        return w;
    }

    /** The quest this quest's subject turns up beside; null when it has no findable home. */
    private Book.Quest anchorFor(ModPlan p, Book.Quest q) {
        String creature = null, structure = null, biome = null;
        // The last task of each kind wins when a quest has several.
        for (Book.Task t : q.tasks) switch (t.kind) {
            case KILL, OBSERVE_ENTITY -> creature = t.target;
            case STRUCTURE -> structure = t.target;
            case BIOME -> biome = t.target;
            default -> {
            }
        }
        Book.Quest found = null;
        String subject = creature != null ? creature : structure != null ? structure
                : biome != null ? biome : q.item;
        // An item dropped by another block belongs with the quest for that block.
        if (q.item != null) {
            // An item dropped by another block's loot table hangs off that block's quest, as long
            // as this adds no cycle.
            for (var e : data.blockDrops.entrySet())
                if (!e.getKey().equals(q.item) && e.getValue().contains(q.item)
                        && p.itemProvider.containsKey(e.getKey())) {
                    Book.Quest b = p.itemProvider.get(e.getKey());
                    if (b != q && !dependsOn(b, q)) return b;
                }
        }
        // Each subject is placed by the shallowest place quest among its spawn biomes, structure
        // biomes, or the biome's dimension.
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
            // An item's candidate places are the entities dropping it, the structures looting it
            // and the biomes growing it.
            for (var e : data.entityDrops.entrySet()) if (e.getValue().contains(item)) sources.add(e.getKey());
            for (var e : world.structureLoot.entrySet()) if (e.getValue().contains(item)) sources.add(e.getKey());
            for (var e : world.biomeNatural.entrySet()) if (e.getValue().contains(item)) sources.add(e.getKey());
            found = placeOf(p, new LinkedHashSet<>(sources), q);
        }
        // Then the first guide that mentions the subject, and last the Journey quest whose text
        // names it.
        if (found == null && subject != null && p.guideMentions.containsKey(subject))
            found = p.guideMentions.get(subject);
        return found != null ? found : mentionedBy(p, q);
    }

    /** The place quest with the smallest depth among the given places, other than {@code self}. */
    private Book.Quest placeOf(ModPlan p, Set<String> places, Book.Quest self) {
        Book.Quest best = null;
        for (String place : places) {
            Book.Quest c = p.placeQuest.get(place);
            // Shallowest by dependency depth. The quest itself is never its own anchor.
            if (c != null && c != self && (best == null || depthOf(c) < depthOf(best))) best = c;
        }
        return best;
    }

    /** Per plan, each Journey quest with its lower-cased English text. */
    private Map<ModPlan, List<Object[]>> journeyTexts = new IdentityHashMap<>();

    /**
     * The Journey quest whose text names {@code q}'s subject: the shallowest such quest, and
     * never one that depends on {@code q}.
     */
    private Book.Quest mentionedBy(ModPlan p, Book.Quest q) {
        String name = subjectName(q);
        // Names shorter than four letters are too likely to match inside other words.
        if (name == null || name.length() < 4) return null;
        // Built once per plan, from the Journey quests present at the first call.
        List<Object[]> texts = journeyTexts.computeIfAbsent(p, k -> {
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
            // Skips the quest itself, texts without the name, and quests that depend on it. The
            // shallowest match wins.
            if (a == q || !pat.matcher((String) t[1]).find() || dependsOn(a, q)) continue;
            if (best == null || depthOf(a) < depthOf(best)) best = a;
        }
        return best;
    }

    private String subjectName(Book.Quest q) {
        // An item quest is named by its item. Otherwise the first creature, biome or structure
        // task names it.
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
        Matcher m = Pattern.compile("\\{([^{}]+)}").matcher(raw);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String v = data.lang.get(m.group(1));
            // Unknown keys become empty text. quoteReplacement stops "$" or "\" in lang text from
            // being read as group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(v != null ? v : ""));
        }
        m.appendTail(sb);
        // Removes "&" and "§" formatting codes together with the character after each.
        return sb.toString().replaceAll("[&\u00a7].", "");
    }

    private Book.Quest sourceQuest(ModPlan p, String item) {
        // A place quest for any dropping entity comes first, even for items that are also crafted.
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
        // Only item quests with no shape yet set the threshold, so set, tier and gear quests do
        // not skew it.
        for (Book.Quest q : p.quests.values()) if (q.item != null && q.shape == null) tiers.add(q.tier);
        tiers.sort(Integer::compare);
        if (tiers.isEmpty()) return;
        // Example: 20 tiers give index floor(17) = 17, the 18th lowest tier.
        int threshold = tiers.get((int) Math.floor(tiers.size() * 0.85));
        for (Book.Quest q : p.quests.values()) {
            if (q.item == null || q.shape != null || q.section.equals("Journey")) continue;
            // A finale is a late end point that is also a station, gear, a machine or a multi-task quest.
            boolean endPoint = !hasDependents.contains(q) && !q.dependencies.isEmpty() && q.tier >= threshold
                    && q.tier > 2;
            boolean important = prog.stationTypes.containsKey(q.item) || Taxonomy.isGear(q.item)
                    || Taxonomy.hasMachineWord(q.item) || q.tasks.size() > 1;
            if (endPoint && important) { q.shape = "gear"; q.size = 1.5; q.xp *= 2; }
        }
    }

    /**
     * An item together with the two mods whose parts it needs, and one representative item from
     * each.
     */
    private record Together(String item, String modA, String modB, String partA, String partB) {
    }

    /** Whether mod {@code a} depends on mod {@code b}, directly or through other mods. */
    private boolean needs(String a, String b) {
        Deque<String> todo = new ArrayDeque<>(List.of(a));
        Set<String> seen = new HashSet<>();
        while (!todo.isEmpty()) {
            ModInfo m = data.mods.get(todo.pop());
            // Each mod is expanded once. The seen set stops dependency cycles, and unknown ids end
            // that path.
            if (m == null || !seen.add(m.id)) continue;
            // Direct or indirect dependency through declared depends lists. Example: if a needs c
            // and c needs b, the result is true.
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
        // The first quest anywhere for each item. Plans earlier in the list win.
        for (ModPlan p : plans)
            for (var e : p.itemProvider.entrySet()) provider.putIfAbsent(e.getKey(), e.getValue());
        // Items with any non-crafting source: natural, mob drops, fishing, entity drops or chest
        // loot.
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
            // Every recipe for the item must need two unrelated mods. One single-mod recipe rules
            // the item out.
            for (Progression.Recipe r : e.getValue()) {
                Together t = twoMods(item, r);
                if (t == null) { every = false; break; }
                if (first == null) first = t;
            }
            // The item must already have a quest or a lang name, and so must both parts.
            boolean named = provider.containsKey(item)
                    || data.lang.containsKey("item." + Names.namespace(item) + "." + Names.path(item).replace('/', '.'))
                    || data.lang.containsKey("block." + Names.namespace(item) + "." + Names.path(item).replace('/', '.'));
            if (every && first != null && named
                    && known(provider, first.partA()) && known(provider, first.partB()))
                found.add(first);
        }
        // Mod ids shown as cleaned mod names. Unknown ids are shown as they are.
        Function<String, String> modName = id -> {
            ModInfo m = data.mods.get(id); return m == null ? id : cleanName(m.name);
        };
        Map<String, ModPlan> planOf = new HashMap<>();
        for (ModPlan p : plans) planOf.put(p.mod.id, p);
        int marked = 0, added = 0;
        Set<Book.Quest> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Together t : found) {
            String line = "&eOnly made with "
                    + Text.lit(modName.apply(t.modA())) + " and "
                    + Text.lit(modName.apply(t.modB())) + " together:"
                    + "&r neither can make it on its own.";
            Book.Quest a = provider.get(t.partA()), b = provider.get(t.partB());
            Book.Quest q = provider.get(t.item());
            // No quest exists yet: add one beside a part's quest in that part's mod chapter.
            if (q == null) {
                // The new quest goes to mod A's plan when part A's quest belongs to it, otherwise
                // to mod B's. An item with neither has no home and is skipped.
                ModPlan home = a != null && planOf.containsKey(t.modA()) && planOf.get(t.modA()).quests.get(a.key) == a
                        ? planOf.get(t.modA())
                        : b != null && planOf.containsKey(t.modB()) && planOf.get(t.modB()).quests.get(b.key) == b
                        ? planOf.get(t.modB()) : null;
                if (home == null) continue;
                Book.Quest beside = home == planOf.get(t.modA()) ? a : b;
                // Keyed "together/<item path>" inside the host mod, next to the part it is placed
                // beside.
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
                // Registered as provider both in the plan and in the global map, so later entries
                // find it.
                home.itemProvider.put(t.item(), q);
                provider.put(t.item(), q);
                added++;
            } else if (!seen.add(q)) {
                continue; // already handled for another entry of this item
            }
            if (!q.description.contains(line)) {
                // The line goes on top, followed by a blank line unless one is already there.
                q.description.add(0, line);
                if (q.description.size() > 1 && !q.description.get(1).isEmpty()) q.description.add(1, "");
            }
            // Depends on both parts' quests, skipping edges that would form a cycle.
            for (Book.Quest part : new Book.Quest[]{a, b})
                if (part != null && part != q && !q.dependencies.contains(part) && !dependsOn(part, q))
                    q.dependencies.add(part);
            marked++;
        }
        // Example log: "Things only two mods make together: 3 (1 new quests in those mods'
        // chapters)".
        Log.info("Things only two mods make together: " + marked + " (" + added + " new quests in those mods' chapters)");
        return marked;
    }

    /** Whether an item has a quest or a lang name. */
    private boolean known(Map<String, Book.Quest> provider, String item) {
        // Either a quest already exists, or the pack's lang has an item or block name for it.
        return provider.containsKey(item)
                || data.lang.containsKey("item." + Names.namespace(item) + "." + Names.path(item).replace('/', '.'))
                || data.lang.containsKey("block." + Names.namespace(item) + "." + Names.path(item).replace('/', '.'));
    }

    /**
     * The first two non-vanilla mods a recipe needs, neither depending on the other, each with
     * an item of its own from the recipe; null when there is no such pair.
     */
    private Together twoMods(String item, Progression.Recipe r) {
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
                // Vanilla or unknown alternatives void the slot. A slot whose alternatives span
                // two mods is also void.
                if (m == null || m.equals("minecraft")) { owner = null; break; }
                if (owner == null || owner.equals(m)) { owner = m; continue; }
                owner = null; break; // the slot spans two mods
            }
            if (owner == null) continue;
            // The first slot item from each owner becomes its representative, replacing a null
            // from the recipe type.
            if (part.get(owner) == null) part.put(owner, slot.iterator().next());
        }
        List<String> mods = new ArrayList<>(part.keySet());
        // Pairs are tried in the order mods were found. Example: slots {modA:gear} and
        // {modB:plate}, with neither mod depending on the other, give Together(item, modA, modB,
        // modA:gear, modB:plate).
        for (int i = 0; i < mods.size(); i++)
            for (int j = i + 1; j < mods.size(); j++) {
                String a = mods.get(i), b = mods.get(j);
                if (part.get(a) == null || part.get(b) == null) continue;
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
            // Vanilla stations and those of other mods are skipped.
            if (!p.owns(station) || Names.namespace(station).equals("minecraft")) continue;
            Book.Quest sq = p.itemProvider.get(station);
            if (sq == null) continue;
            // The station's own quest is passed in, so lines already said there are not repeated.
            List<String> lines = stationGuide(station, e.getValue(), sq);
            if (lines.isEmpty()) continue;
            Book.Quest q = Book.Quest.of(p.key("station", Names.path(station)));
            // A checkmark task: reading the guide is all the quest asks.
            q.tasks.add(new Book.Task(Book.TaskKind.CHECKMARK, ""));
            q.title = "How to use: " + text.item(station);
            q.subtitle = "Workstation guide";
            q.icon = station;
            q.shape = "rsquare";
            q.size = 0.85;
            q.description.addAll(lines);
            q.dependencies.add(sq);
            q.mainDependency = sq;
            q.tier = sq.tier;
            q.xp = scaledXp(10);
            // Placed in the station quest's section and tier, right after it.
            p.add(q, sq.section);
        }
    }

    /** One guide quest per workstation of the covered mods: what it does and what it makes. */
    private Book.Chapter coveredStationGuides() {
        Book.Chapter ch = new Book.Chapter("evtetro/workstation_guides");
        ch.title = "Workstation Guides";
        ch.filename = "workstation_guides";
        ch.subtitle.add("How to use the workstations of your mods: what each one does and what it makes.");
        List<String> stations = new ArrayList<>();
        for (String station : prog.stationTypes.keySet()) {
            String owner = data.namespaceOwner.get(Names.namespace(station));
            // Only stations of covered mods, known to the pack and not vanilla.
            if (owner != null && covered.contains(owner) && !Names.namespace(station).equals("minecraft")
                    && prog.knownItems.contains(station)) stations.add(station);
        }
        // Grouped by owning mod, then by display name.
        stations.sort(Comparator.comparing((String st) -> data.namespaceOwner.get(Names.namespace(st)))
                .thenComparing(data::displayName));
        // one row per mod, at most six guides wide
        String lastMod = null;
        int col = 0, row = 0;
        for (String station : stations) {
            List<String> lines = stationGuide(station, prog.stationTypes.get(station),
                    Book.Quest.of("evtetro/none"));
            // Stations with nothing to say take no grid cell.
            if (lines.isEmpty()) continue;
            String mod = data.namespaceOwner.get(Names.namespace(station));
            // A new mod or a seventh station starts a new row. Example: a mod with 8 stations
            // fills row 0 columns 0 to 5 and row 1 columns 0 to 1, and the next mod starts on row
            // 2.
            if (lastMod != null && (!mod.equals(lastMod) || col == 6)) {
                row++;
                col = 0;
            }
            lastMod = mod;
            Book.Quest q = Book.Quest.of("evtetro/workstation_guides/" + station);
            q.tasks.add(new Book.Task(Book.TaskKind.CHECKMARK, ""));
            q.title = "How to use: " + text.item(station);
            ModInfo mi = data.mods.get(mod);
            q.subtitle = mi == null ? "Workstation guide" : Text.lit(cleanName(mi.name));
            q.icon = station;
            q.shape = "rsquare";
            q.description.addAll(lines);
            q.xp = scaledXp(10);
            // A fixed grid with 1.6 spacing.
            q.x = col * 1.6;
            q.y = row * 1.6;
            col++;
            ch.quests.add(q);
        }
        if (ch.quests.isEmpty()) return null;
        ch.icon = ch.quests.get(0).icon;
        return ch;
    }

    /** Words in a lang key that mark it as a recipe viewer's (JEI/EMI/REI) category label. */
    private static final Set<String> VIEWER_WORDS =
            Set.of("jei", "emi", "rei", "recipe", "recipes", "category", "categories");

    /** A guide-quest's text: what a workstation does, and how you use it. */
    List<String> stationGuide(String station, Set<String> types, Book.Quest stationQuest) {
        List<String> out = new ArrayList<>();
        // Existing quest text, lowercased, used to skip lines the station quest already shows.
        String said = String.join(" ", stationQuest.description).toLowerCase(Locale.ROOT);
        // What it does: categories from the viewer keys, notes from the keys under them.
        List<String> names = new ArrayList<>();
        List<String> notes = new ArrayList<>();
        for (String type : types) {
            String key = viewerKey(type);
            if (key == null) continue;
            // The viewer's category label for each recipe type, deduplicated.
            String name = text.key(key, "");
            if (!name.isBlank() && !names.contains(name)) names.add(name);
            for (Map.Entry<String, String> l : data.lang.entrySet()) {
                String v = l.getValue();
                // Notes are lang values under the category key, without placeholders, of at least
                // three words and at most 80 characters. At most three are kept.
                if (!l.getKey().startsWith(key + ".") || v == null || v.contains("%")) continue;
                if (v.split("\\s+").length < 3 || v.length() > 80) continue;
                String n = text.key(l.getKey(), "");
                if (!n.isBlank() && !notes.contains(n) && notes.size() < 3) notes.add(n);
            }
        }
        if (!names.isEmpty()) out.add("&6What it does:&r " + Text.join(names, 4));
        // How to use it: viewer instructions from the same mod, then its Ponder scenes (steps in order).
        List<String> how = new ArrayList<>();
        for (Map.Entry<String, String> l : data.lang.entrySet()) {
            String k = l.getKey().toLowerCase(Locale.ROOT);
            // Viewer info or description texts that name the station's path and are longer than 20
            // characters.
            if (k.contains(Names.path(station)) && (k.contains("jei") || k.contains("emi"))
                    && (k.contains("info") || k.contains("desc")) && l.getValue() != null
                    && l.getValue().length() > 20) {
                String n = text.key(l.getKey(), "");
                if (!n.isBlank() && !said.contains(Text.lit(l.getValue()).toLowerCase(Locale.ROOT)))
                    how.add(n);
            }
        }
        // Ponder scenes, if the mod has any
        String what = null;
        for (String[] scene : ponderScenes(station)) {
            // The first scene header describes the station when no viewer category was found.
            if (what == null && scene[0] != null) what = scene[0];
            // skip steps already said in the quest
            for (int i = 1; i < scene.length && how.size() < 8; i++) {
                if (!said.contains(Text.lit(data.lang.get(scene[i])).toLowerCase(Locale.ROOT)))
                    how.add(text.key(scene[i], ""));
            }
            // a Ponder line that ends mid-list ("fill it with:") is left open: drop it
            while (!how.isEmpty() && how.size() < scene.length - 1) {
                String last = String.valueOf(data.lang.get(how.get(how.size() - 1).replaceAll("^\\{|}$", ""))).trim();
                if (last.endsWith(",") || last.endsWith(":") || last.endsWith("...")) how.remove(how.size() - 1);
                else break;
            }
        }
        // Without viewer names, the Ponder header says what the station does. Failing that, the
        // prettified recipe type ids do.
        if (names.isEmpty() && what != null) out.add("&6What it does:&r " + text.key(what, ""));
        else if (names.isEmpty() && out.isEmpty()) {
            List<String> kinds = new ArrayList<>();
            for (String type : types) kinds.add(Text.lit(Names.prettify(type)));
            out.add("&6What it does:&r " + Text.join(kinds, 3));
        }
        // With no other instructions, one guide note about using the station is tried.
        if (how.isEmpty() && cfg.includeGuidebooks) {
            Set<String> hints = new LinkedHashSet<>();
            for (String type : types) hints.addAll(Names.tokens(Names.path(type)));
            String name = data.displayName(station);
            Guides.Note n = guides.forAction(Names.namespace(station), "use the " + name, name, Set.of(station), hints);
            if (n != null && !said.contains(Text.lit(n.text).toLowerCase(Locale.ROOT)))
                how.add("&7&o" + Text.lit(n.text) + "&r");
        }
        notes.addAll(how);
        // Key facts from the detected recipe types: what it needs and what it produces.
        List<String> needs = new ArrayList<>();
        Set<String> containers = new LinkedHashSet<>();
        boolean heat = false, fluid = false, power = false;
        List<Progression.Recipe> mine = new ArrayList<>();
        // Gathers every recipe of the station's types and reads their words for heat, liquid and
        // power.
        for (Progression.Recipe r : prog.recipes) {
            if (!types.contains(r.info.type)) continue;
            mine.add(r);
            Set<String> w = r.info.words == null ? Set.of() : r.info.words;
            heat |= w.contains("heated") || w.contains("superheated");
            fluid |= w.contains("fluid") || w.contains("fluids") || w.contains("fluidingredient") || w.contains("fluid_ingredient");
            power |= w.contains("energy") || w.contains("power") || w.contains("fe");
            // Recipes whose result needs a container, other than air, name it.
            if (r.info.container != null && !Names.path(r.info.container).equals("air")) containers.add(r.info.container);
        }
        // A station with no recipes of its types gets no guide at all.
        if (mine.isEmpty()) return List.of();
        if (!containers.isEmpty()) {
            List<String> cn = new ArrayList<>();
            for (String c : containers) cn.add(text.item(c));
            needs.add("Some results need something to go into: " + Text.join(cn, 3) + ".");
        }
        // The actual heat blocks (from the pack's heat-source tag) instead of a vague word.
        Map<String, List<String>> blockTags = data.registryTags.getOrDefault("block", Map.of());
        List<String> heaters = new ArrayList<>();
        // Only cooking recipes need a heater; don't read heat_source off other machines.
        boolean cooks = types.stream().anyMatch(t -> Names.path(t).contains("cook"))
                || mine.stream().anyMatch(r -> r.info.words != null && r.info.words.contains("cookingtime"));
        for (String tag : cooks ? blockTags.keySet() : Set.<String>of()) {
            // Only heat-source tags from the station's own namespace are read.
            if (!Names.namespace(tag).equals(Names.namespace(station)) || !Names.path(tag).contains("heat_source")) continue;
            // the mod's own heaters first, then vanilla ones, then the rest
            List<String> members = new ArrayList<>(data.registryTagMembers("block", tag));
            String home = Names.namespace(station);
            // The mod's own heaters first, then vanilla, then others. Only known blocks are named.
            members.sort(java.util.Comparator.comparingInt(m -> Names.namespace(m).equals(home) ? 0
                                : Names.namespace(m).equals("minecraft") ? 1 : 2));
            for (String blk : members) {
                String n = text.item(blk);
                if (prog.knownItems.contains(blk) && !heaters.contains(n)) heaters.add(n);
            }
        }
        if (!heaters.isEmpty()) needs.add("It needs heat under it, from: " + Text.join(heaters, 4) + ".");
        else if (heat) needs.add("Some recipes need heat.");
        if (fluid) needs.add("Some recipes use a liquid.");
        if (power) needs.add("It runs on power.");
        // For example: real things this station makes (own-mod, not decoration, at most 3 ingredients).
        List<String> examples = new ArrayList<>();
        String own = data.namespaceOwner.get(Names.namespace(station));
        java.util.function.Predicate<String> ownMod = i -> own != null
                && own.equals(data.namespaceOwner.get(Names.namespace(i)));
        // Example order: non-decorative outputs first, then this mod's outputs, then fewer inputs,
        // then recipe id.
        mine.sort(java.util.Comparator.<Progression.Recipe>comparingInt(
                r -> (r.outputs.isEmpty() || prog.decorative(r.outputs.get(0))) ? 1 : 0)
                .thenComparingInt(r -> (!r.outputs.isEmpty() && ownMod.test(r.outputs.get(0))) ? 0 : 1)
                .thenComparingInt(r -> r.inputs.size())
                .thenComparing(r -> r.info.id));
        Set<String> shown = new HashSet<>();
        for (Progression.Recipe r : mine) {
            if (examples.size() >= 2) break;
            if (r.outputs.isEmpty()) continue;
            String outItem = r.outputs.get(0);
            // A fill/wash recipe echoes its input ("copper plate + water → copper plate") reads as nonsense. Skip them
            List<String> ins = new ArrayList<>();
            boolean same = false;
            for (Set<String> slot : r.inputs) {
                // Empty slots and the station itself are not listed as ingredients.
                if (slot.isEmpty() || slot.contains(station)) continue;
                String first = slot.iterator().next();
                // A recipe whose input is, or is named like, its output only repeats itself and is
                // skipped.
                same |= slot.contains(outItem) || data.displayName(first)
                        .equalsIgnoreCase(data.displayName(outItem));
                String n = text.item(first);
                if (!ins.contains(n)) ins.add(n);
            }
            // Each output is shown once, from recipes with one to three distinct named inputs.
            if (same || ins.isEmpty() || ins.size() > 3 || !shown.add(outItem)) continue;
            if (!prog.knownItems.contains(outItem)) continue;
            examples.add("&7•&r " + String.join(" + ", ins) + " → " + text.item(outItem));
        }
        // With no category name, no notes and no example, the station gets no guide.
        if (names.isEmpty() && notes.isEmpty() && examples.isEmpty()) return List.of();
        if (!notes.isEmpty()) {
            if (!out.isEmpty()) out.add("");
            out.add("&6How to use it&r");
            out.addAll(notes);
        }
        if (!needs.isEmpty()) { out.add(""); out.addAll(needs); }
        if (!examples.isEmpty()) {
            out.add("");
            out.add("&6For example&r");
            out.addAll(examples);
        }
        // Where to see every recipe in full: only when a viewer is actually in the pack.
        String viewer = data.mods.containsKey("jei") || data.loadedModIds.contains("jei") ? "JEI"
                : (data.mods.containsKey("emi") || data.loadedModIds.contains("emi") ? "EMI"
                : (data.mods.containsKey("roughlyenoughitems") || data.loadedModIds.contains("roughlyenoughitems") ? "REI" : null));
        if (viewer != null) {
            out.add("");
            out.add("&8In " + viewer + ", point at it and press U to see everything it makes.&r");
        }
        return out;
    }

    /** Up to two Ponder scenes about a workstation, each as {header key, text keys…}. */
    private List<String[]> ponderScenes(String station) {
        String ns = Names.namespace(station), path = Names.path(station);
        String name = data.displayName(station).toLowerCase(Locale.ROOT);
        // Scene keys look like "<ns>.ponder.<scene>.header" and "<ns>.ponder.<scene>.text_<n>".
        String prefix = ns + ".ponder.";
        // Scenes sorted by name, and each scene's texts sorted by number.
        Map<String, java.util.TreeMap<Integer, String>> texts = new java.util.TreeMap<>();
        Map<String, String> headers = new HashMap<>();
        for (String k : data.lang.keySet()) {
            if (!k.startsWith(prefix)) continue;
            String rest = k.substring(prefix.length());
            int dot = rest.lastIndexOf('.');
            // Keys with no dot in their remainder, or one at the start, are not scene parts.
            if (dot <= 0) continue;
            String scene = rest.substring(0, dot), part = rest.substring(dot + 1);
            if (part.equals("header")) headers.put(scene, k);
            else if (part.matches("text_\\d+")) texts.computeIfAbsent(scene, x -> new java.util.TreeMap<>())
                    .put(Integer.parseInt(part.substring(5)), k);
        }
        // About this machine: its own scene, or one whose header names it
        List<String[]> out = new ArrayList<>();
        for (Map.Entry<String, java.util.TreeMap<Integer, String>> e : texts.entrySet()) {
            String header = headers.get(e.getKey());
            String h = header == null ? "" : String.valueOf(data.lang.get(header)).toLowerCase(Locale.ROOT);
            // A scene about this station has the station's path as its name, or a header naming
            // the station (or its plural) when the name is longer than three letters.
            boolean about = e.getKey().equals(path)
                    || (name.length() > 3 && (h.contains(name) || h.contains(name.endsWith("s") ? name : name + "s")));
            if (about && out.size() < 2) {
                List<String> keys = new ArrayList<>();
                keys.add(header);
                keys.addAll(e.getValue().values());
                out.add(keys.toArray(new String[0]));
            }
        }
        // a scene filed under its own machine outranks one that merely mentions it
        out.sort(java.util.Comparator.comparingInt(
                sc -> sc[1] != null && sc[1].startsWith(prefix + path + ".") ? 0 : 1));
        return out;
    }

    /** The shortest lang key of the type's namespace that names the recipe type and belongs to a
     *  recipe viewer (JEI/EMI/REI): the mod's own name for what the station does. */
    private String viewerKey(String type) {
        String ns = Names.namespace(type);
        String path = Names.path(type).replace('/', '.');
        String flat = path.replace("_", "");
        String best = null;
        for (Map.Entry<String, String> l : data.lang.entrySet()) {
            String k = l.getKey(), v = l.getValue();
            if (v == null || v.isBlank() || v.contains("%") || v.length() > 40) continue;
            // The key must contain the type's namespace somewhere.
            if (!k.contains(ns)) continue;
            String[] parts = k.split("\\.");
            String last = parts[parts.length - 1];
            // The key's last segment must name the type, with underscores ignored. Example:
            // "mod:crushing_wheel" also matches a key ending in "crushingwheel".
            if (!last.equals(path) && !last.replace("_", "").equals(flat)) continue;
            // the key must say that it belongs to a recipe viewer
            boolean viewer = false;
            for (String part : parts) viewer |= VIEWER_WORDS.contains(part);
            if (!viewer) continue;
            // The shortest qualifying key wins.
            if (best == null || k.length() < best.length()) best = k;
        }
        return best;
    }

    private void writeItemText(ModPlan p, Book.Quest q, String item) {
        // What the title alone doesn't tell: what kind of thing this is.
        boolean station = prog.stationTypes.containsKey(item), gear = Taxonomy.isGear(item);
        Progression.Recipe r = prog.natural.contains(item) ? null : prog.best.get(item);
        // Subtitle order: workstation, equipment, found resource, then "Key component" for crafted
        // items used in three or more recipes.
        if (station) q.subtitle = "Workstation";
        else if (gear) q.subtitle = "Equipment";
        else if (r == null) q.subtitle = "Resource";
        else if (prog.usageOf(item) >= 3) q.subtitle = "Key component";
        // The card: the item's own tooltips and guide text.
        q.description.addAll(text.tooltips(item));
        addGuideText(q, item);
        // For a workstation: what it makes.
        if (station) {
            Set<String> made = new LinkedHashSet<>();
            // Gathers the outputs of every recipe of the station's types. The inner scan stops
            // once more than 12 outputs are held.
            for (String type : prog.stationTypes.get(item))
                for (Progression.Recipe rr : prog.recipes) {
                    if (rr.info.type.equals(type)) made.addAll(rr.outputs);
                    if (made.size() > 12) break;
                }
            made.remove(item);
            if (!made.isEmpty()) listNote(q, "Use it to make: " + Text.join(itemNames(new ArrayList<>(made)), 4) + ".",
                    new ArrayList<>(made));
        }
        // A smithing template: say what it upgrades and with what
        List<String> upgradesTo = templateUses == null ? null : templateUses.get(item);
        // When templateUses is still null, smithingTemplates() builds it during this test, and the
        // line then reads the filled map.
        if (upgradesTo == null && smithingTemplates().contains(item)) upgradesTo = templateUses.get(item);
        if (upgradesTo != null) {
            q.subtitle = "Smithing template";
            if (text.templateName(item) != null) q.title = text.item(item);
            List<String> pairs = new ArrayList<>();
            // Shows up to four base → result pairs. The addition item is taken from the first
            // result.
            for (String out : upgradesTo) {
                String[] u = upgrades().get(out);
                pairs.add(text.item(u[1]) + " → " + text.item(out));
                if (pairs.size() >= 4) break;
            }
            String addition = upgrades().get(upgradesTo.get(0))[2];
            q.description.add("Use it at a " + text.item("minecraft:smithing_table") + " with " + text.item(addition)
                    + " to upgrade: " + String.join(", ", pairs) + (upgradesTo.size() > 4 ? " and more" : "") + ".");
        }
        // A template that is itself crafted shows where it is found rather than how it is made.
        if (r != null && upgradesTo != null && upgrades().get(item) == null) {
            // a crafted template: say where it comes from instead of its recipe
            List<String> sources = sources(p, item);
            if (!sources.isEmpty()) q.description.addAll(sources);
        } else if (r != null) describeRecipe(q, item);
        else {
            List<String> sources = sources(p, item);
            if (!sources.isEmpty()) q.description.addAll(sources);
        }
        // And why it matters further down: which items it goes into (own mod first, then by score).
        if (!station && !gear) {
            Set<String> uses = prog.consumers.getOrDefault(item, Set.of());
            if (!uses.isEmpty()) {
                List<String> top = new ArrayList<>(uses);
                // This mod's items first, then best score first.
                top.sort(java.util.Comparator.comparing((String u) -> !p.owns(u))
                        .thenComparing(java.util.Comparator.<String>comparingDouble(this::score).reversed()));
                listNote(q, "Used to make: " + Text.join(itemNames(top), 3) + ".", top);
            }
        }
        // Every quest keeps at least one description line.
        if (q.description.isEmpty()) q.description.add("Get one to complete this quest.");
    }

    private void describeRecipe(Book.Quest q, String item) {
        describeRecipe(q, item, null);
    }

    /** The ingredient/station/upgrade line for an item. @param setPieces the set's pieces, when
     *  the item belongs to an armor set. */
    private void describeRecipe(Book.Quest q, String item, List<String> setPieces) {
        // A smithing result with a reachable base isn't "made from" that base and some material: it's
        // one upgrade from the last thing you owned.
        String up = upgradeLine(item, setPieces);
        // A smithing result shows its upgrade line in place of a recipe line.
        if (up != null) {
            q.description.add(up);
            return;
        }
        // Natural items and items without a best recipe get no recipe line.
        Progression.Recipe r = prog.natural.contains(item) ? null : prog.best.get(item);
        if (r == null) return;
        Set<String> ingredients = new LinkedHashSet<>();
        for (Set<String> slot : r.inputs) {
            String c = prog.cheapest(slot);
            // skip the station's own input
            if (c != null && !c.equals(r.station)) ingredients.add(c);
        }
        if (!ingredients.isEmpty()) {
            q.description.add("Made from: " + Text.join(itemNames(new ArrayList<>(ingredients)), 5) + ".");
        }
        if (r.station != null) q.description.add("Made in: " + text.item(r.station) + ".");
    }

    /** Acquisition, from whatever the mod and pack actually tell us. */
    private List<String> sources(ModPlan p, String item) {
        List<String> out = new ArrayList<>();
        List<String> mobs = new ArrayList<>();
        for (Map.Entry<String, Set<String>> e : data.entityDrops.entrySet()) {
            // Only creatures are named as droppers. Other entities are ignored.
            if (e.getValue().contains(item) && isCreature(e.getKey())) mobs.add(text.entity(e.getKey()));
        }
        boolean fish = data.fishing.contains(item);
        if (fish) out.add("Caught by fishing.");
        if (!mobs.isEmpty()) out.add("Dropped by: " + Text.join(mobs, 3) + ".");
        List<String> places = new ArrayList<>();
        for (Map.Entry<String, Set<String>> e : world.structureLoot.entrySet()) {
            if (e.getValue().contains(item)) places.add(text.structure(e.getKey()));
        }
        if (!places.isEmpty()) out.add("Found in the chests of: " + Text.join(new ArrayList<>(new LinkedHashSet<>(places)), 3) + ".");
        List<String> biomes = new ArrayList<>();
        for (Map.Entry<String, Set<String>> e : world.biomeNatural.entrySet()) {
            if (e.getValue().contains(item)) biomes.add(text.biome(e.getKey()));
        }
        if (!biomes.isEmpty()) out.add("Found naturally in: " + Text.join(biomes, 3) + ".");
        else if (prog.natural.contains(item)) out.add("Found naturally in the world.");
        // The chest hint is only used when no other source was found.
        if (out.isEmpty() && inAnyChest(item)) out.add("Look for it in loot chests.");
        return out;
    }

    /** The quests that lead into the mod's own dimensions and biomes, with the place's name; dimensions first. */
    private Map<Book.Quest, String> areaAnchors(ModPlan p) {
        Map<Book.Quest, String> out = new LinkedHashMap<>();
        // Dimensions are listed before biomes. A quest that stands for both keeps the dimension
        // name.
        for (Map.Entry<String, Book.Quest> e : p.placeQuest.entrySet())
            if (data.dimensions.containsKey(e.getKey()) && p.owns(e.getKey()))
                out.put(e.getValue(), text.dimension(e.getKey()));
        for (Map.Entry<String, Book.Quest> e : p.placeQuest.entrySet())
            if (data.biomes.containsKey(e.getKey()) && p.owns(e.getKey()) && !out.containsKey(e.getValue()))
                out.put(e.getValue(), text.biome(e.getKey()));
        return out;
    }

    /** A mod's quests as chapters: one chapter, or several parts when there are too many quests. */
    private List<Book.Chapter> toChapters(ModPlan p) {
        // The depth memo is cleared for each plan, so depths are measured on this plan's graph.
        depthMemo.clear();
        List<Book.Chapter> out = new ArrayList<>();
        List<Book.Quest> all = new ArrayList<>(p.quests.values());
        // Limits below 5 are raised to 5.
        int limit = Math.max(5, cfg.questsPerChapter);
        if (all.size() <= limit) {
            Book.Chapter ch = newChapter("mod/" + p.mod.id, p.name, p.mod.id, p);
            ch.quests.addAll(all);
            ch.subtitle.add(summary(p));
            out.add(ch);
            return out;
        }
        List<Map.Entry<String, List<Book.Quest>>> parts = branchSplit(p, all, limit);
        // The split can find no cut. The mod then stays one chapter under its own name.
        if (parts.size() == 1) {
            // Nothing to split into: one chapter, not a pretend subgroup.
            Book.Chapter ch = newChapter("mod/" + p.mod.id, p.name, p.mod.id, p);
            ch.quests.addAll(all);
            ch.subtitle.add(summary(p));
            out.add(ch);
            return out;
        }
        boolean first = true;
        Set<String> usedFiles = new HashSet<>();
        for (Map.Entry<String, List<Book.Quest>> e : parts) {
            String title = e.getKey();
            // A part title never reads as SNBT: unresolved lang keys like {evtetro.modpack.2.title}
            // become readable words, and every part keeps a distinct forced filename.
            String words = title.replaceAll("\\{(?:[^}]*\\.)?([a-z0-9_]+)\\.(?:title|name)}", "$1")
                    .replaceAll("\\{[^}]*\\.([a-z0-9_]+)}", "$1");
            String base = Names.filename(p.mod.id + "_" + Names.filename(words));
            String file = base;
            // Repeated file names get "_2", "_3" and so on.
            for (int n = 2; !usedFiles.add(file); n++) file = base + "_" + n;
            Book.Chapter ch = newChapter("mod/" + p.mod.id + "/" + file, title, p.mod.id, p);
            ch.filename = file;
            // Every part is grouped under the mod's name.
            ch.group = p.name;
            ch.quests.addAll(e.getValue());
            if (first) {
                ch.subtitle.add(summary(p));
                first = false;
            }
            // Each part picks its own best icon, falling back to the whole mod's icon.
            ch.icon = chapterIcon(e.getValue(), ch.icon);
            out.add(ch);
        }
        return out;
    }

    /** For each quest the length of its longest prerequisite chain. */
    private final java.util.Map<Book.Quest, Integer> depthMemo = new java.util.IdentityHashMap<>();

    private int depthOf(Book.Quest q) {
        Integer d = depthMemo.get(q);
        if (d != null) return d;
        // A cycle reads depth 0 for the quest being computed, so recursion ends.
        depthMemo.put(q, 0); // cycle guard
        int best = 0;
        for (Book.Quest dep : q.dependencies) best = Math.max(best, depthOf(dep) + 1);
        depthMemo.put(q, best);
        return best;
    }

    /**
     * Output mapped to {template, base, addition}, and template mapped to the outputs it makes.
     * Both are built together on first need by upgrades().
     */
    private Map<String, String[]> upgrades;
    private Map<String, List<String>> templateUses;

    /**
     * Picks one parent per quest: its main dependency if that is usable,
     * otherwise the deepest dependency, preferring non-hub quests on ties.
     */
    private Map<Book.Quest, Book.Quest> mainParents(List<Book.Quest> all) {
        Set<Book.Quest> in = Collections.newSetFromMap(new IdentityHashMap<>());
        in.addAll(all);
        Map<Book.Quest, Book.Quest> parent = new IdentityHashMap<>();
        for (Book.Quest q : all) {
            // The main dependency is kept only when it is in this list and still among the
            // dependencies.
            if (q.mainDependency != null && in.contains(q.mainDependency) && q.dependencies.contains(q.mainDependency)) {
                parent.put(q, q.mainDependency);
                continue;
            }
            Book.Quest best = null;
            for (Book.Quest d : q.dependencies) {
                if (!in.contains(d) || d == q) continue;
                // Otherwise the deepest dependency in the list wins. On equal depth a hub gives
                // way to a non-hub quest.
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
        // The reverse of the parent map: each quest's children in the main-parent tree.
        for (var e : parent.entrySet()) kids.computeIfAbsent(e.getValue(), k -> new ArrayList<>()).add(e.getKey());

        Set<Book.Quest> heads = Collections.newSetFromMap(new IdentityHashMap<>());
        // Heads that share a grouped chapter, mapped to their group name.
        Map<Book.Quest, String> groupOf = new IdentityHashMap<>();
        // Smallest part worth a chapter. Example: a limit of 40 gives 10; a limit of 60 gives 15.
        int minPart = Math.max(10, limit / 4);


        List<Book.Quest> codexHeads = new ArrayList<>();
        int codexSize = 0;
        for (Book.Quest q : all) {
            Book.Quest par = parent.get(q);
            // A top-level codex quest has no codex parent, and its parent is not an item quest
            // (unless it is a hub).
            boolean topLevel = q.key.contains("/codex/")
                    && (par == null || !par.key.contains("/codex/") && (par.item == null || par.key.contains("/hub/")));
            if (topLevel) {
                codexHeads.add(q);
                codexSize += branchSize(q, kids, heads);
            }
        }
        // Codex branches totalling at least four quests become heads of one grouped Codex chapter.
        if (codexSize >= 4)
            for (Book.Quest q : codexHeads) {
                heads.add(q);
                groupOf.put(q, "Codex");
            }

        Map<Book.Quest, String> areas = areaAnchors(p);
        List<Book.Quest> areaOrder = new ArrayList<>(areas.keySet());
        areaOrder.sort(Comparator.comparingInt(this::depthOf).thenComparing(q -> q.key));
        for (Book.Quest a : areaOrder) {
            // Shallow areas are tried first. A head needs at least minPart quests and under 75% of
            // all quests.
            int size = branchSize(a, kids, heads);
            if (size >= minPart && size < all.size() * 0.75) heads.add(a);
        }


        // Each round splits the best branch off any part larger than 1.15 × limit. The 200-round
        // cap keeps the loop finite.
        for (int guard = 0; guard < 200; guard++) {
            Map<Book.Quest, List<Book.Quest>> members = members(all, parent, heads);
            Book.Quest bestHead = null;
            double bestScore = 0;
            for (var part : members.entrySet()) {
                int n = part.getValue().size();
                if (n <= limit * 1.15) continue;
                for (Book.Quest c : part.getValue()) {
                    if (c == part.getKey() || heads.contains(c) || !kids.containsKey(c)) continue;
                    int size = branchSize(c, kids, heads);
                    // A cut must yield at least minPart quests and leave at least half of that
                    // behind.
                    if (size < minPart || n - size < minPart / 2) continue;
                    // Example with limit 40: in a part of 60, a branch of 25 scores min(25, 35) =
                    // 25, plus 3 if it heads a station. A branch of 50 scores min(50, 10) = 10,
                    // minus (50 − 40) × 0.5 = 5, leaving 5. Area anchors gain a whole limit.
                    double sc = Math.min(size, n - size) + (areas.containsKey(c) ? limit : 0)
                            + ((c.key.contains("/hub/") || c.section.equals("Journey")) ? 3 : 0)
                            + (c.item != null && prog.stationTypes.containsKey(c.item) ? 3 : 0);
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
            // Only parts still above 1.15 × limit are split by section.
            if (part.getValue().size() <= limit * 1.15) continue;
            Set<Book.Quest> inPart = Collections.newSetFromMap(new IdentityHashMap<>());
            inPart.addAll(part.getValue());
            List<Book.Quest> branches = new ArrayList<>();
            Book.Quest fan = part.getKey();
            // A headless part uses its single root. With several roots, each root is a branch.
            if (fan == null) { // the part without a head starts from its single root, if any
                List<Book.Quest> roots = new ArrayList<>();
                for (Book.Quest q : part.getValue()) if (!parent.containsKey(q)) roots.add(q);
                fan = roots.size() == 1 ? roots.get(0) : null;
                if (fan == null) branches.addAll(roots);
            }
            while (fan != null) {
                List<Book.Quest> ks = new ArrayList<>();
                for (Book.Quest c : kids.getOrDefault(fan, List.of()))
                    if (inPart.contains(c)) ks.add(c);
                // Descends single-child links, so a chain of one-child quests does not hide where
                // the tree fans out.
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
            secs.sort(Comparator.comparingInt(s -> -sizeOf.get(s)));
            for (String sec : secs) {
                int n = sizeOf.get(sec);
                // Largest sections first. A section splits off only with at least minPart quests,
                // leaving half of that, while the part is still above the limit.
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
        Map<Object, String> names = new HashMap<>();
        List<Book.Quest> order = new ArrayList<>(members.keySet());
        // Headless parts sort first, then heads by depth and key, so "Getting Started" comes
        // before the others.
        order.sort(Comparator.comparing((Book.Quest h) -> h != null && heads.contains(h))
                .thenComparingInt(h -> h == null ? -1 : depthOf(h))
                .thenComparing(h -> h == null ? "" : h.key));
        for (Book.Quest h : order) {
            // Grouped heads sharing a section and the same parent fill one chapter. The parent's
            // identity hash keeps groups under different parents apart.
            Object key = (h == null || !heads.contains(h)) ? "start"
                    : groupOf.containsKey(h) ? "group:" + groupOf.get(h) + "|" + System.identityHashCode(parent.get(h)) : h;
            chapters.computeIfAbsent(key, k -> new ArrayList<>()).addAll(members.get(h));
            if (!names.containsKey(key))
                names.put(key, h == null || !heads.contains(h) ? "Getting Started"
                        : groupOf.containsKey(h) ? sectionTitle(p, groupOf.get(h))
                        : chapterName(p, h, areas));
        }
        Map<String, List<Book.Quest>> byName = new LinkedHashMap<>();
        List<Map.Entry<String, List<Book.Quest>>> out = new ArrayList<>();
        for (var e : chapters.entrySet()) {
            String name = names.get(e.getKey());

            // A part titled with the mod's own name is called "Milestones" instead.
            if (english(name).equalsIgnoreCase(p.name)) name = "Milestones";
            List<Book.Quest> same = byName.get(name.toLowerCase());
            // Parts with the same name merge while the total stays within 1.3 × limit. Others are
            // numbered with Codex.roman, for example "Crafting II".
            if (same != null && same.size() + e.getValue().size() <= limit * 1.3) {
                same.addAll(e.getValue());
                continue;
            }
            String unique = name;
            int n = 2;
            while (byName.containsKey(unique.toLowerCase()))
                unique = name + " " + Codex.roman(n++);
            List<Book.Quest> qs = new ArrayList<>(e.getValue());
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
            // Guide overviews always vote Journey.
            String sec = x.key.contains("/guide/") ? "Journey" : x.section;
            // Journey votes weigh 0.6. Example: 3 Journey and 2 Crafting quests give 1.8 against
            // 2.0, so Crafting.
            votes.merge(sec, sec.equals("Journey") ? 0.6 : 1.0, Double::sum);
            for (Book.Quest c : kids.getOrDefault(x, List.of()))
                if (!heads.contains(c)) todo.add(c);
        }
        // An empty vote cannot happen, since the branch's own quest always votes. orElse returns
        // its section anyway.
        return votes.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(b.section);
    }

    private String sectionTitle(ModPlan p, String section) {
        // Codex groups take the plan's codex title, Journey groups become "Milestones", and other
        // sections take their hub title.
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
            // Quests with no head above them are grouped under the null key.
            Book.Quest head = (x != null && heads.contains(x)) ? x : null;
            out.computeIfAbsent(head, k -> new ArrayList<>()).add(q);
        }
        return out;
    }

    private static int branchSize(Book.Quest q, Map<Book.Quest, List<Book.Quest>> kids, Set<Book.Quest> heads) {
        int n = 1;
        // Counts the quest and its descendants, stopping at other heads.
        for (Book.Quest c : kids.getOrDefault(q, List.of()))
            if (!heads.contains(c)) n += branchSize(c, kids, heads);
        return n;
    }

    /** Names a branch chapter after what it is about, best evidence first. */
    private String chapterName(ModPlan p, Book.Quest head, Map<Book.Quest, String> areas) {
        // An area anchor takes its place name. Otherwise the first place, creature or dimension
        // task names the chapter.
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
        // An item head outside Journey takes the item's name. Journey heads prefer their title.
        if (head.item != null && !head.section.equals("Journey")) return text.item(head.item);
        return head.title != null ? head.title
                : head.item != null ? text.item(head.item)
                : Text.lit(p.name);
    }

    private Book.Chapter newChapter(String key, String title, String modId, ModPlan p) {
        Book.Chapter ch = new Book.Chapter(key);
        ch.title = title;
        ch.modId = modId;
        // Split parts overwrite this file name with their own.
        ch.filename = Names.filename(modId);
        // Starts with the whole plan's best icon. toChapters replaces it for split parts.
        ch.icon = chapterIcon(new ArrayList<>(p.quests.values()), null);
        return ch;
    }

    private String chapterIcon(List<Book.Quest> quests, String fallback) {
        String best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (Book.Quest q : quests) {
            String icon = q.icon != null ? q.icon : q.item;
            if (icon == null) continue;
            // Journey quests gain 2, so a guide or advancement icon tends to win.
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
        // Sections are named in SECTION_ORDER. The Codex section takes the plan's codex title.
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
                // The mod's name is added to every subtitle, and becomes the quest's section, so
                // quests from different mods in the pooled chapter stay apart.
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
        // The first provider of each item across all big plans.
        Map<String, Book.Quest> global = new HashMap<>();
        for (ModPlan p : plans)
            for (var e : p.itemProvider.entrySet())
                global.putIfAbsent(e.getKey(), e.getValue());

        for (ModPlan p : plans)
            for (Book.Quest q : p.quests.values()) {
                // Only item quests that are still roots get cross-mod links.
                if (!q.dependencies.isEmpty() || q.item == null) continue;
                for (String a : nearestChosenAncestors(q.item, global.keySet())) {
                    Book.Quest dep = global.get(a);
                    // Providers in the same plan are left out, since finishPlan already linked
                    // within the mod.
                    if (dep == null || dep == q || p.quests.containsValue(dep)) continue;
                    if (dependsOn(dep, q)) continue; // keep the graph acyclic
                    q.dependencies.add(dep);
                }
            }
    }

    /** Whether an item is a storage block crafted from 4 or 9 of one ingredient. */
    boolean isStorageBlock(String item) {
        String p = Names.path(item);
        // Only names shaped like storage blocks are tested.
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
        // Use is scored on a log scale. Example: use 3 gives log2(4) = 2, times 1.6 = 3.2.
        s += 1.6 * (Math.log1p(prog.usageOf(item)) / Math.log(2));
        // Depth adds 0.45 per step, capped at 10. For example, depth 4 adds 1.8.
        s += 0.45 * Math.min(prog.depthOf(item), 10);
        // A station gains 4 plus 0.5 per recipe type, capped at 2. Two types give 5.
        if (prog.stationTypes.containsKey(item)) s += 4.0 + Math.min(2.0, prog.stationTypes.get(item).size() * 0.5);
        else if (Taxonomy.hasMachineWord(item)) s += 2.5;
        if (Taxonomy.isGear(item)) s += 1.5;


        // Found and naturally generated items lose 1, and decorative items lose 2.
        if (!prog.hasRecipe(item) || prog.natural.contains(item)) s -= 1.0;
        if (prog.decorative(item)) s -= 2.0;

        // Popularity weighs most, at 6 per unit.
        s += 6.0 * hints.popularity(item);
        // The null check lets scoring work before relations is built.
        if (relations != null && relations.keyItems.contains(item)) s += 4.0;
        if (smithingTemplates().contains(item)) s += 3.0;
        return s;
    }

    /** Smithing upgrades found in the recipes, as output -> [template, base, addition]. */
    Map<String, String[]> upgrades() {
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
        // Forces the lazy build, which also fills templateUses.
        upgrades();
        return templateUses.keySet();
    }

    private String roleItem(Progression.Recipe r, String role) {
        Integer i = r.info.roles.get(role);
        // A role index outside the inputs gives null. Otherwise the slot's cheapest member is
        // used.
        return i == null || i >= r.inputs.size() ? null : prog.cheapest(r.inputs.get(i));
    }

    /** The line telling how to smith an item from its base, or null if it is no smithing upgrade. */
    private String upgradeLine(String item, List<String> setPieces) {
        String[] u = upgrades().get(item);
        if (u == null) return null;
        String base;
        // For a set whose pieces come from several bases, the base is named as a set, such as
        // "each piece of Diamond Armor". A single base is named directly.
        if (setPieces != null && setPieces.size() > 1) {

            List<String> bases = new ArrayList<>();
            for (String piece : setPieces) {
                String[] pu = upgrades().get(piece);
                if (pu != null && !bases.contains(pu[1])) bases.add(pu[1]);
            }
            boolean armor = setPieces.stream().anyMatch(x -> slotOf(x) >= 0);
            base = bases.size() > 1 ? (armor ? "each piece of " : "each of your ") + Text.lit(setName(bases, armor)) : text.item(u[1]);
        } else base = text.item(u[1]);
        // Example: "Upgrade: put Iron Sword in a Smithing Table with <template> and <addition>."
        // The template part is left out when there is none.
        return "Upgrade: put " + base + " in a " + text.item("minecraft:smithing_table") + " with "
                + (u[0] != null ? text.item(u[0]) + " and " : "") + text.item(u[2]) + ".";
    }


    /** Zero when XP rewards are disabled, otherwise between 1 and 500. */
    int xpFor(int tier) {
        if (cfg.xpRewardMultiplier <= 0) return 0;
        // Example: tier 3 at multiplier 1 gives 10 + 45 = 55. Tiers above 15 count as 15 (235).
        // Multiplier 3 at tier 15 gives 705, capped at 500.
        double xp = (10 + 15 * Math.min(tier, 15)) * cfg.xpRewardMultiplier;
        return (int) Math.max(1, Math.min(500, Math.round(xp)));
    }

    int scaledXp(int xp) {
        if (cfg.xpRewardMultiplier <= 0) return 0;
        // Any non-zero result is at least 1, and results are capped at 1000.
        return (int) Math.max(1, Math.min(1000, Math.round(xp * cfg.xpRewardMultiplier)));
    }

    static boolean dependsOn(Book.Quest a, Book.Quest b) {
        // A quest counts as depending on itself. Callers rely on this to reject self-edges.
        if (a == b) return true;
        Deque<Book.Quest> todo = new ArrayDeque<>(a.dependencies);
        Set<Book.Quest> seen = new HashSet<>();
        while (!todo.isEmpty()) {
            Book.Quest x = todo.poll();
            if (x == b) return true;
            // Breadth-first search over all transitive dependencies. The seen set ends cycles.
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
        // Natural items and items without a best recipe have no ancestors.
        Progression.Recipe r = prog.natural.contains(item) ? null : prog.best.get(item);
        if (r == null) return out;
        int myDepth = prog.depthOf(item);
        // Work queue of [item, steps away from the quest item] pairs.
        Deque<String[]> todo = new ArrayDeque<>();
        Set<String> seen = new HashSet<>();
        seen.add(item);
        // Each recipe slot starts a search branch one step away.
        for (Set<String> slot : r.inputs) todo.add(new String[]{pickInput(slot, chosen), "1"});
        while (!todo.isEmpty()) {
            String[] cur = todo.poll();
            String x = cur[0];
            int steps = Integer.parseInt(cur[1]);
            if (x == null || !seen.add(x)) continue;
            if (chosen.contains(x)) {
                // A chosen ancestor is returned only when it is shallower than the item. Either
                // way, the branch stops there.
                if (prog.depthOf(x) < myDepth) out.add(x);
                continue; // a chosen ancestor covers everything above it
            }
            // Branches stop six steps out.
            if (steps >= 6) continue;
            Progression.Recipe xr = prog.natural.contains(x) ? null : prog.best.get(x);
            if (xr == null) continue;
            // Unchosen intermediates are expanded through their own best recipe. Example: a
            // diamond pickaxe reaches the chosen diamond, while its stick branch keeps searching
            // through planks to logs.
            for (Set<String> slot : xr.inputs) todo.add(new String[]{pickInput(slot, chosen), String.valueOf(steps + 1)});
        }
        return out;
    }

    /**
     * Picks which alternative of a slot the search follows.
     */
    private String pickInput(Set<String> slot, Set<String> chosen) {
        // Prefer the shallowest alternative that already has a quest, then the cheapest.
        String chosenAlt = null;
        for (String a : slot)
            if (chosen.contains(a) && (chosenAlt == null || prog.depthOf(a) < prog.depthOf(chosenAlt))) chosenAlt = a;
        // Otherwise the slot's cheapest member, which may be null.
        return chosenAlt != null ? chosenAlt : prog.cheapest(slot);
    }

    /**
     * Accessors for helpers in this package, such as HowToChapter and VanillaChapter.
     */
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
