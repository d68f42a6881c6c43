package dev.evtetro.analysis;

import dev.evtetro.Config;
import dev.evtetro.book.Book;
import dev.evtetro.reference.ReferenceHints;
import dev.evtetro.render.Pictures;
import dev.evtetro.scan.Conditions;
import dev.evtetro.scan.ModInfo;
import dev.evtetro.scan.PackData;
import dev.evtetro.util.Log;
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
import java.util.regex.Pattern;

public final class Planner {

    private Describe describe;
    public Pictures pictures;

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
    static final List<String> SECTION_ORDER = List.of(JOURNEY, EXPLORATION, CREATURES, RESOURCES, WORKSTATIONS,
            MATERIALS, EQUIPMENT, BREWING, CODEX, FOOD, BUILDING);
    /** Items never used as an icon. */
    public static final Set<String> NOT_ICONS = Set.of("minecraft:barrier", "minecraft:air", "minecraft:structure_void",
            "minecraft:light", "minecraft:command_block", "minecraft:debug_stick", "minecraft:jigsaw",
            "minecraft:structure_block");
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
    private final Conditions.Context conditions;
    /** Items in tags whose names mark them as food. */
    private final Set<String> foodItems = new HashSet<>();

    private final Guides guides;

    private final Codex codex;
    private final Relations relations;
    /**
     * Adds bosses named by language keys and guides, strong creatures that
     * fight, and hostile mobs summoned by items rather than spawning naturally.
     */
    private void findMoreBosses() {
        // Insertion order is kept; a later source replaces the reason but not the position.
        Map<String, String> found = new LinkedHashMap<>();
        // Language keys of the form boss.<namespace>.<path>.
        for (String k : data.lang.keySet()) {
            if (k.startsWith("boss.")) {
                // Only the second and third dot parts form the id; keys with fewer than three
                // parts are skipped.
                String[] parts = k.split("\\.");
                if (parts.length >= 3 && relations.isEntity(parts[1] + ":" + parts[2]))
                    found.put(parts[1] + ":" + parts[2], "boss lang");
            }
        }
        for (String e : guides.bossHints) if (relations.isEntity(e))
            found.put(e, "guide");
        for (List<String> l : world.creaturesByNs.values())
            for (String e : l) if (guides.health(e) >= 200 && fights(e))
                found.put(e, "health " + guides.health(e));
        for (var e : relations.summons.entrySet()) {
            String ent = e.getKey();
            boolean natural = !world.spawnBiomes.getOrDefault(ent, Set.of()).isEmpty();
            // Only links from an item that is not held in hand count. Text naming the creature
            // only in the plural does not count either.
            boolean byItem = e.getValue().stream().anyMatch(l -> l.from != null && !wielded(l.from)
                    && !pluralMention(l.text, data.displayName(ent)));
            if (!natural && byItem && hostile(ent)
                    && !Names.namespace(ent).equals("minecraft"))
                found.put(ent, "summoned");
        }
        // Creatures already known as bosses are dropped, so addBoss and the log see only new ones.
        found.keySet().removeIf(world.bosses::contains);
        for (String e : found.keySet()) world.addBoss(e);
        if (!found.isEmpty()) Log.debug("Bosses found in guide and language text: " + found);
    }

    /** Whether a creature fights: the guide's word first, then spawn and task data. */
    private boolean fights(String e) {
        // A guide answer wins even when it is false.
        Boolean said = guideHostility(e);
        if (said != null) return said;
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
        // Any link with no item, or with an item not held in hand, rules the mob out. So does
        // having no summon links at all.
        if (how == null || world.bosses.contains(e)
                || !world.spawnBiomes.getOrDefault(e, Set.of()).isEmpty()) return false;
        for (Relations.Link l : how)
            if (l.from == null || !wielded(l.from)) return false;
        return true;
    }

    /** Is this a thing you hold in hand? */
    private boolean wielded(String item) {
        return Taxonomy.isGear(item) || isEquipment(item) || TOOLS.contains(last(item))
                || WIELDED.contains(last(item));
    }

    /** True when the text names the creature only in plural form. */
    private static boolean pluralMention(String text, String name) {
        if (text == null || name == null || name.isEmpty()) return false;
        String q = Pattern.quote(name.toLowerCase(Locale.ROOT));
        String t = text.toLowerCase(Locale.ROOT);
        // The name is quoted, so its characters match literally. "summons zombies" with name
        // "Zombie" is true, because \b does not fall between "zombie" and "s". "a zombie and
        // zombies" is false.
        return Pattern.compile("\\b" + q + "(s|es)\\b").matcher(t).find()
                && !Pattern.compile("\\b" + q + "\\b").matcher(t).find();
    }

    /** Hostility asks the guide first, then the world data. */
    private boolean hostile(String e) {
        Boolean said = guideHostility(e);
        return said != null ? said : world.isHostile(e);
    }

    public final Set<String> covered = new HashSet<>();

    public Planner(Config cfg, PackData data, Progression prog, ReferenceHints hints) {
        this.cfg = cfg;
        this.data = data;
        this.prog = prog;
        this.hints = hints;
        this.excludedItems = new HashSet<>();
        for (String s : cfg.excludeItems) excludedItems.add(Names.normalize(s));
        this.text = new Text(data);
        this.world = new WorldIndex(data, prog.knownItems);
        this.conditions = prog.conditionContext();
        long t0 = System.currentTimeMillis();
        this.guides = new Guides(data, prog.knownItems);
        // Both timings start at t0, so the second one includes the guide time.
        Log.debug("Guidebooks read in " + (System.currentTimeMillis() - t0) + " ms");
        this.codex = new Codex(data, text, prog.knownItems);
        Log.debug("  planner setup (text, world, guides, codex) took "
                + (System.currentTimeMillis() - t0) + " ms");
        // Relations reads the guides, and findMoreBosses reads relations, guides and world, so
        // this order is required.
        this.relations = new Relations(data, prog.knownItems, guides);
        findMoreBosses();
        if (Log.isDebug()) {
            Log.debug("Relations:\n" + relations.describe());
            Log.debug("Bosses: " + world.bosses);
        }
        // Members of any tag with a food word in its name count as food.
        for (var t : data.tagEntries.entrySet())
            for (String w : Names.tokens(t.getKey()))
                if (FOOD_TAG_WORDS.contains(w)) {
                    foodItems.addAll(data.tagMembers(t.getKey()));
                    // A tag is added once even when several of its words are food words.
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
        final ModInfo mod;
        final String name;
        final Set<String> ns;
        final Map<String, Book.Quest> quests = new LinkedHashMap<>();
        /** Item -> first quest with a plain item task for it, for prerequisite lookups. */
        final Map<String, Book.Quest> itemProvider = new HashMap<>();
        final Map<String, Book.Quest> placeQuest = new HashMap<>();
        int advancementCount;
        Book.Quest firstGuide;
        String codexTitle;
        final Set<String> brewedPotions = new LinkedHashSet<>();
        final Map<String, Book.Quest> guideMentions = new HashMap<>();

        ModPlan(ModInfo mod) {
            this.mod = mod;
            this.name = cleanName(mod.name);
            // The namespaces are copied with their order kept and duplicates dropped.
            this.ns = new LinkedHashSet<>(mod.namespaces);
        }

        /**
         * Ownership goes by namespace alone.
         */
        boolean owns(String id) { return ns.contains(Names.namespace(id)); }

        Book.Quest add(Book.Quest q, String section) {
            q.section = section;
            // A repeated key replaces the earlier quest but keeps its position in the map.
            quests.put(q.key, q);
            for (Book.Task t : q.tasks)
                if (t.kind == Book.TaskKind.ITEM && t.components == null)
                    itemProvider.putIfAbsent(t.target, q);
            return q;
        }

        /**
         * Example: kind "start" and id "a:b" for mod "m" give "mod/m/start/a:b". plan() looks for
         * "/start/" in keys.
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
            if (mod.namespaces.isEmpty()) continue;
            if (mod.id.equals("minecraft")) continue;
            if (isExcludedMod(mod)) continue;
            long tMod = System.nanoTime();
            ModPlan p = planMod(mod);
            long ms = (System.nanoTime() - tMod) / 1_000_000;
            if (ms > 150) Log.debug("  planning " + mod.id + " took " + ms + " ms");
            if (p.quests.isEmpty()) continue;
            // Mods with few quests share one chapter.
            if (p.quests.size() < cfg.minQuestsPerChapter) small.add(p);
            else plans.add(p);
        }

        // Links are made before sorting, among full-size mods only.
        if (cfg.crossChapterDependencies) linkAcrossMods(plans);

        // Chapters go by dimension, then by the median tier, then by name.
        Map<ModPlan, Integer> realm = new IdentityHashMap<>();
        for (ModPlan p : plans) realm.put(p, realmOf(p));
        plans.sort(Comparator.comparingInt((ModPlan p) -> realm.get(p))
                .thenComparingDouble(this::entryTier)
                .thenComparing(p -> p.name.toLowerCase()));
        // Chapter order is how-to, vanilla, mod chapters, shared chapter, then station guides.
        if (cfg.includeHowToChapter) book.chapters.add(HowToChapter.build(cfg, this));
        VanillaChapter.Result vanilla = null;
        if (cfg.includeVanillaChapter) {
            vanilla = VanillaChapter.build(prog, this);
            book.chapters.add(vanilla.chapter);
            // Entry quests of Nether and End chapters depend on reaching that
            // dimension in the vanilla chapter.
            for (ModPlan p : plans) {
                Book.Quest gate = realm.get(p) == 1 ? vanilla.nether
                        : realm.get(p) == 2 ? vanilla.end : null;
                if (gate == null) continue;
                for (Book.Quest q : p.quests.values())
                    if (q.dependencies.isEmpty() && (q == p.firstGuide
                            || q.section.equals(JOURNEY) || q.key.contains("/start/")))
                        q.dependencies.add(gate);
            }
        }
        if (cfg.includeModsTogether) {
            List<ModPlan> all = new ArrayList<>(plans);
            all.addAll(small);
            // Grouping runs before toChapters builds the chapters.
            togetherInChapters(all);
        }
        long tCh = System.nanoTime();
        for (ModPlan p : plans) book.chapters.addAll(toChapters(p));
        Log.debug("  chapters took " + (System.nanoTime() - tCh) / 1_000_000 + " ms");
        if (!small.isEmpty()) book.chapters.add(oddsAndEnds(small));
        // Layout must run before logos are placed, because placement reads quest positions.
        for (Book.Chapter c : book.chapters) Layout.apply(c);

        if (cfg.includeStationGuides && !covered.isEmpty()) {
            Book.Chapter guidesCh = coveredStationGuides();
            if (guidesCh != null) {
                Layout.apply(guidesCh);
                book.chapters.add(guidesCh);
            }
        }

        // Icons are given after every chapter exists, including the station guides.
        giveIcons(book);
        if (cfg.modLogos && pictures != null) {
            Map<String, Pictures.Logo> logos = new HashMap<>();
            for (Book.Chapter c : book.chapters) {
                if (c.modId == null || c.quests.isEmpty()) continue;
                // computeIfAbsent stores no null result, so a mod without a logo is looked up
                // again for each of its chapters.
                var logo = logos.computeIfAbsent(c.modId, pictures::modLogo);
                if (logo == null) continue;
                // The mod logo sits centred above the chapter's quests.
                double minX = Double.MAX_VALUE;
                double maxX = -Double.MAX_VALUE;
                double minY = Double.MAX_VALUE;
                for (Book.Quest q : c.quests) {
                    minX = Math.min(minX, q.x);
                    maxX = Math.max(maxX, q.x);
                    minY = Math.min(minY, q.y - Math.max(q.size, 1) / 2.0);
                }
                double aspect = (double) logo.width() / logo.height();
                double w, h;
                if (aspect >= 1.6) {
                    // Wide logos follow the chapter's width, within limits.
                    w = Math.min(7.0, Math.max(4.0, (maxX - minX) * 0.6));
                    h = w / aspect;
                } else {
                    // Other logos get a fixed height.
                    h = 2.6;
                    // Example: aspect 1 gives a 2.6 by 2.6 logo.
                    w = h * aspect;
                }
                // The logo's bottom sits 0.8 above the top of the highest quest.
                c.images.add(new Book.Image(logo.texture(), (minX + maxX) / 2.0,
                        minY - 0.8 - h / 2.0, w, h));
            }
        }
        // The page logo goes above and to the right of each chapter's content.
        String logo = cfg.pageLogo && pictures != null ? pictures.pageLogo() : null;
        if (logo != null)
            for (Book.Chapter c : book.chapters) {
                double maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE;
                for (Book.Quest q : c.quests) {
                    maxX = Math.max(maxX, q.x + Math.max(q.size, 1) / 2.0);
                    minY = Math.min(minY, q.y - Math.max(q.size, 1) / 2.0);
                }
                for (Book.Link l : c.links) {
                    maxX = Math.max(maxX, l.x + 0.5);
                    minY = Math.min(minY, l.y - 0.5);
                }
                // Chapters with no quests and no links get no page logo.
                if (minY == Double.MAX_VALUE) continue;
                // The 1.2 square is centred 2.2 right of the rightmost edge and 1.8 above the top
                // edge.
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
                // Only the first task decides. Kinds other than these leave the icon null.
                if (q.icon != null || q.tasks.isEmpty()) continue;
                Book.Task t = q.tasks.get(0);
                switch (t.kind) {
                    case KILL, OBSERVE_ENTITY -> q.icon = creatureIcon(t.target);
                    case BIOME -> q.icon = biomeIcon(t.target);
                    case STRUCTURE -> q.icon = structureIcon(t.target);
                    default -> {}
                }
            }
            if (c.icon == null) for (Book.Quest q : c.quests) {
                // A quest's icon comes before its item; chapters without either stay without an
                // icon.
                String i = q.icon != null ? q.icon : q.item;
                if (i != null) { c.icon = i; break; }
            }
        }
    }

    /** The spawn egg if known, else a known drop, preferring the creature's own mod. */
    private String creatureIcon(String entity) {
        String egg = world.spawnEggs.get(entity);
        if (egg != null && prog.knownItems.contains(egg)) return egg;
        String best = null;
        // The first eligible drop is kept. It is replaced only by one from the creature's own
        // namespace while the current choice is from another.
        for (String d : data.entityDrops.getOrDefault(entity, Set.of()))
            if (prog.knownItems.contains(d) && !Taxonomy.isTechnical(d) && !NOT_ICONS.contains(d)
                    && (best == null || Names.namespace(d).equals(Names.namespace(entity))
                            && !Names.namespace(best).equals(Names.namespace(entity))))
                best = d;
        // Fallback when there is neither a known egg nor a usable drop.
        return best != null ? best : "minecraft:spawner";
    }

    private static final java.util.regex.Pattern PLANT =
            java.util.regex.Pattern.compile(
                    ".*(sapling|flower|_log$|leaves|mushroom|fungus|grass|moss|sand$|coral|vine|cactus|fern|bush|lily|tulip|rose|orchid|daisy|poppy|bamboo|kelp|shroom).*");

    private String biomeIcon(String biome) {
        // Items of the biome's own mod first, then plants, then the rarest.
        List<String> natural = new ArrayList<>();
        for (String i : world.biomeNatural.getOrDefault(biome, Set.of()))
            if (prog.knownItems.contains(i) && !Taxonomy.isTechnical(i) && !NOT_ICONS.contains(i)) natural.add(i);
        // Ties after namespace and plant shape go to the item found in the fewest biomes, then to
        // the smallest id, so the choice is stable.
        natural.sort(Comparator.<String>comparingInt(i -> Names.namespace(i).equals(Names.namespace(biome)) ? 0 : 1)
                .thenComparingInt(i -> PLANT.matcher(Names.path(i)).matches() ? 0 : 1)
                .thenComparingInt(this::biomeCount).thenComparing(i -> i));
        if (!natural.isEmpty()) return natural.get(0);
        String dim = world.biomeDimension.get(biome);
        // With no usable item, the block falls back to the biome's dimension; unknown dimensions
        // get grass.
        return "minecraft:the_nether".equals(dim) ? "minecraft:netherrack"
                : "minecraft:the_end".equals(dim) ? "minecraft:end_stone" : "minecraft:grass_block";
    }

    private String structureIcon(String structure) {
        String best = null;
        for (String i : world.structureLoot.getOrDefault(structure, Set.of()))
            if (prog.knownItems.contains(i) && Names.namespace(i).equals(Names.namespace(structure))
                    && !Taxonomy.isTechnical(i) && !NOT_ICONS.contains(i))
                if (best == null || i.compareTo(best) < 0) best = i;
        return best != null ? best : "minecraft:filled_map";
    }

    private Set<String> netherBiomes, endBiomes;
    /**
     * The dimension a mod's quests mostly take place in: 0 for the Overworld,
     * 1 for the Nether, 2 for the End.
     */
    private int realmOf(ModPlan p) {
        // The biome sets are built once, on first use, and shared by every mod.
        if (netherBiomes == null) {
            netherBiomes = new HashSet<>();
            endBiomes = new HashSet<>();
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
            for (Book.Task t : q.tasks) switch (t.kind) {
                case BIOME -> biomes.add(t.target);
                case STRUCTURE -> biomes.addAll(world.structureBiomes.getOrDefault(t.target, Set.of()));
                case KILL, OBSERVE_ENTITY -> biomes.addAll(world.spawnBiomes.getOrDefault(t.target, Set.of()));
                case DIMENSION -> {
                    if (t.target.equals("minecraft:the_nether")) nether++;
                    else if (t.target.equals("minecraft:the_end")) end++;
                }
                default -> {}
            }
            if (biomes.isEmpty()) continue;
            total++;
            // A quest with biomes in both dimensions counts only for the Nether.
            if (biomes.stream().anyMatch(netherBiomes::contains)) nether++;
            else if (biomes.stream().anyMatch(endBiomes::contains)) end++;
        }
        // No located quest and no dimension task means the Overworld.
        if (total + nether + end == 0) return 0;
        // A dimension wins only with more than half of the located quests.
        int all = Math.max(total, 1);
        // End is tested before Nether, and each needs more than half. Example: 4 located quests
        // with 3 in the Nether gives 6 > 4, so 1. A 2-of-4 split gives 4 > 4, false, so 0.
        // Dimension tasks count toward nether or end but not toward total, so one Nether dimension
        // task alone gives 2 > 1, so 1.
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
        // Configured exclusions ignore case; the utility list does not.
        for (String s : cfg.excludeMods) if (s.equalsIgnoreCase(m.id)) return true;
        return utility(m.id);
    }

    /** Known utility mods, and library or API mods recognised by their id. */
    static boolean utility(String modId) {
        if (UTILITY_MODS.contains(modId)) return true;
        String id = modId.toLowerCase();
        // The prefix and suffix checks ignore case, so "SomeLib" and "LibThing" both count.
        return id.endsWith("lib") || id.endsWith("_lib") || id.endsWith("api") || id.endsWith("_core")
                || id.startsWith("lib");
    }

    /** The median tier of a mod's item quests outside the Journey section. */
    private double entryTier(ModPlan p) {
        List<Integer> tiers = new ArrayList<>();
        for (Book.Quest q : p.quests.values())
            if (q.item != null && !q.section.equals(JOURNEY)) tiers.add(q.tier);
        tiers.sort(Integer::compare);
        // For an even count this takes the upper middle: [1,2,3,4] gives 3. No item quests gives
        // 0.
        return tiers.isEmpty() ? 0 : tiers.get(tiers.size() / 2);
    }

    static String cleanName(String n) {
        // Example: "my_mod " gives "My mod".
        String s = n.replace('_', ' ').trim();
        if (!s.isEmpty() && Character.isLowerCase(s.charAt(0)))
            s = Character.toUpperCase(s.charAt(0)) + s.substring(1);
        return s;
    }

    ModPlan planMod(ModInfo mod) {
        ModPlan p = new ModPlan(mod);
        if (cfg.includeGuidebooks) planGuides(p);
        if (cfg.includeAdvancements) planAdvancements(p);
        if (cfg.includeExploration) planExploration(p);
        if (cfg.includeCreatures) planCreatures(p);
        planItems(p);
        if (cfg.includeStationGuides) planStationGuides(p);
        planBrewing(p);
        if (cfg.includeCodex) planCodex(p);
        applyRelations(p);
        finishPlan(p);
        // connectOrphans returns the quest passed to addRoadmap, so it must run first.
        Book.Quest start = connectOrphans(p);
        addRoadmap(p, start);
        addRewards(p);
        explainActions(p);
        // Full descriptions are written only for the "guide" style, in any case.
        if ("guide".equalsIgnoreCase(cfg.descriptionStyle)) describeAll(p);
        return p;
    }

}
