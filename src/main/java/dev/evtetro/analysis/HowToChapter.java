/*
 * Builds the fixed opening chapter as a single chain of check-mark quests, one per step in the
 * list. Each quest depends on the one before it, sits one tier further along and carries the same
 * scaled experience. The chapter text follows the settings: cfg.journey() chooses the chapters
 * wording, planner.xpFor(0) decides whether the rewards step exists, and planner.inGame adds the
 * chat-command hint.
 */
package dev.evtetro.analysis;

import dev.evtetro.Config;
import dev.evtetro.book.Book;

import java.util.ArrayList;
import java.util.List;

/**
 * A fixed first chapter telling a player how this generated book works.
 */
final class HowToChapter {

    private HowToChapter() {}

    static Book.Chapter build(Config cfg, Planner planner) {
        Book.Chapter ch = new Book.Chapter("howto/how_this_book_works");
        ch.title = "How This Book Works";
        ch.filename = "how_this_book_works";
        ch.icon = "minecraft:book";
        ch.subtitle.add("Read this first: what the quests, lines and rewards mean.");

        // {key, icon, title, text}; each step depends on the one before it.
        List<String[]> steps = new ArrayList<>();
        steps.add(new String[]{"quests", "minecraft:writable_book", "Quests",
                "Each quest asks for something: an item to get, a place to visit or a creature to find. "
                        + "Items count as soon as they are in your inventory. A quest with nothing to get is "
                        + "done with the check mark."});
        steps.add(new String[]{"lines", "minecraft:string", "Lines and order",
                "A line between two quests means the second one builds on the first. "
                        + "Quests further along need what the earlier ones gave you."});
        steps.add(new String[]{"chapters", "minecraft:bookshelf", "Chapters",
                cfg.journey() ? "The Main Questline leads through the whole pack, stage by stage. The other "
                        + "chapters tell each mod's own story."
                        : "Each mod has its own chapter, in the order you are likely to reach them."});
        // With no experience at tier 0 the rewards step is left out, so the chain has four quests
        // and "Made from your pack" then depends directly on "Chapters".
        if (planner.xpFor(0) > 0)
            steps.add(new String[]{"rewards", "minecraft:experience_bottle", "Rewards",
                    "Finished quests give experience; later quests give more. Claim it in the quest window."});
        steps.add(new String[]{"made", "minecraft:crafting_table", "Made from your pack",
                "This book was written from the pack's own recipes, tags, advancements and guide books"
                        + (planner.inGame ? ". Type /evtetro in chat to change how it looks and what it holds."
                                : ".")});

        Book.Quest prev = null;
        int i = 0;
        for (String[] s : steps) {
            // Quest keys extend the chapter key with the step key, for example
            // "howto/how_this_book_works/quests"; the step keys differ, so the quest keys do too.
            Book.Quest q = Book.Quest.of(ch.key + "/" + s[0]);
            q.tasks.add(new Book.Task(Book.TaskKind.CHECKMARK, ""));
            q.icon = s[1];
            q.title = s[2];
            q.description.add(s[3]);
            q.shape = "rsquare";
            // Tier follows list position, 0 for "quests" and 4 for the last step when rewards is
            // present.
            q.tier = i++;
            // Every step gets planner.scaledXp(10), whatever its tier.
            q.xp = planner.scaledXp(10);
            // Only the first step has no dependency, which makes the chain start there.
            if (prev != null) q.dependencies.add(prev);
            ch.quests.add(q);
            prev = q;
        }
        return ch;
    }
}
