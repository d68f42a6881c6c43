/*
 * Builds a fixed "Getting Started" chapter by turning each row of a static step table into a
 * quest, in table order. Rows keyed "dimension:<id>" become diamond-shaped dimension-entry quests;
 * all other rows become item quests. Dependencies are resolved by looking up quests already built,
 * so a row can only depend on rows above it. The chapter is returned together with the Nether and
 * End quests so callers can attach further content to them.
 */
package dev.evtetro.analysis;

import dev.evtetro.book.Book;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A fixed opening chapter walking a player from an empty world to the End.
 */
final class VanillaChapter {

    private VanillaChapter() {}

    /** {quest item id or "dimension:<id>", comma-separated dependencies ("" for none), description}. */
    private static final List<String[]> STEPS = List.of(
        new String[]{"minecraft:crafting_table", "", "Punch a tree, turn the logs into planks and build a crafting table."},
        new String[]{"minecraft:wooden_pickaxe", "minecraft:crafting_table", "Your first tool. Use it to mine some stone."},
        new String[]{"minecraft:stone_pickaxe", "minecraft:wooden_pickaxe", "Stone tools last longer and can mine iron ore."},
        new String[]{"minecraft:furnace", "minecraft:stone_pickaxe", "Eight cobblestone make a furnace for smelting ore and cooking food."},
        new String[]{"minecraft:torch", "minecraft:wooden_pickaxe", "Coal or charcoal and a stick keep monsters away."},
        new String[]{"minecraft:bread", "minecraft:crafting_table", "Three wheat make bread. Keep some food with you."},
        new String[]{"minecraft:iron_ingot", "minecraft:furnace", "Smelt raw iron in a furnace."},
        new String[]{"minecraft:iron_pickaxe", "minecraft:iron_ingot", "Needed to mine diamonds and other valuable ores."},
        new String[]{"minecraft:shield", "minecraft:iron_ingot", "Blocks arrows and melee attacks."},
        new String[]{"minecraft:bucket", "minecraft:iron_ingot", "Carries water and lava."},
        new String[]{"minecraft:diamond", "minecraft:iron_pickaxe", "Diamonds are found deep underground."},
        new String[]{"minecraft:diamond_pickaxe", "minecraft:diamond", "The only pickaxe that can mine obsidian."},
        new String[]{"minecraft:obsidian", "minecraft:diamond_pickaxe,minecraft:bucket", "Pour water on lava, then mine it. You need ten for a Nether portal."},
        new String[]{"minecraft:flint_and_steel", "minecraft:iron_ingot", "Lights the Nether portal."},
        new String[]{"dimension:minecraft:the_nether", "minecraft:obsidian,minecraft:flint_and_steel", "Build a portal frame of obsidian, light it, and step through."},
        new String[]{"minecraft:blaze_rod", "dimension:minecraft:the_nether", "Defeat blazes in a Nether fortress."},
        new String[]{"minecraft:ender_pearl", "minecraft:iron_pickaxe", "Dropped by endermen."},
        new String[]{"minecraft:ender_eye", "minecraft:blaze_rod,minecraft:ender_pearl", "Throw these to find a stronghold and the End portal."},
        new String[]{"dimension:minecraft:the_end", "minecraft:ender_eye", "Follow the eyes to a stronghold, fill the End portal and jump in."},
        new String[]{"minecraft:elytra", "dimension:minecraft:the_end", "Found in End cities after defeating the dragon."}
    );

    /** The built chapter together with its Nether and End quests. */
    static final class Result {
        /**
         * The quests for entering the Nether and the End, taken from the same map that holds every
         * quest in the chapter.
         */
        final Book.Chapter chapter; final Book.Quest nether; final Book.Quest end;
        Result(Book.Chapter chapter, Book.Quest nether, Book.Quest end) {
            this.chapter = chapter; this.nether = nether; this.end = end; }
    }

    static Result build(Progression prog, Planner planner) {
        Book.Chapter ch = new Book.Chapter("vanilla/getting_started");
        ch.title = "Getting Started";
        ch.filename = "getting_started";
        ch.icon = "minecraft:crafting_table";
        ch.subtitle.add("The basics of Minecraft, from your first tree to the End.");

        // Keyed by each row's first column, whether an item id or the full "dimension:..." string,
        // because dependency lists use exactly those strings.
        Map<String, Book.Quest> byItem = new HashMap<>();
        int i = 0;
        for (String[] step : STEPS) {
            String key = step[0];
            Book.Quest q;
            if (key.startsWith("dimension:")) {
                // For example, "dimension:minecraft:the_nether" leaves "minecraft:the_nether" as
                // the task target.
                String dim = key.substring("dimension:".length());
                q = Book.Quest.of(ch.key + "/" + key);
                q.tasks.add(new Book.Task(Book.TaskKind.DIMENSION, dim));
                // Only a Nether suffix is tested, so any other dimension row is titled and iconed
                // as the End.
                q.title = dim.endsWith("nether") ? "Enter the Nether" : "Enter the End";
                q.icon = dim.endsWith("nether") ? "minecraft:netherrack" : "minecraft:end_stone";
                q.shape = "diamond";
                q.size = 1.25;
            } else {
                q = new Book.Quest(ch.key + "/" + key, key);
            }
            q.description.add(step[2]);
            // Tier is simply the row index, from 0 to 19.
            q.tier = i++;
            // XP band is tier / 3, capped at 6: the iron pickaxe at index 7 gets band 2, and the
            // elytra at index 19 gets band 6.
            q.xp = planner.xpFor(Math.min(q.tier / 3, 6));
            // The first row's empty string splits to a single "" entry that matches no quest, so
            // it gets no dependencies. A name that is not yet in the map is skipped without error.
            for (String k : step[1].split(",")) {
                Book.Quest d = byItem.get(k);
                if (d != null) q.dependencies.add(d);
            }
            // Registered only after its own dependencies are resolved, so a row cannot depend on
            // itself.
            byItem.put(key, q);
            ch.quests.add(q);
        }
        // This relies on an elytra row being in the table; without it the lookup returns null and
        // the next line throws.
        Book.Quest finale = byItem.get("minecraft:elytra");
        finale.shape = "gear";
        finale.size = 1.5;
        finale.optional = true;
        // These lookups must match the table's dimension keys exactly, otherwise the result
        // carries null quests.
        return new Result(ch, byItem.get("dimension:minecraft:the_nether"),
                byItem.get("dimension:minecraft:the_end"));
    }
}
