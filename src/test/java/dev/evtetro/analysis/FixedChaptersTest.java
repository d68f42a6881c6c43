package dev.evtetro.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.evtetro.Config;
import dev.evtetro.book.Book;
import dev.evtetro.reference.ReferenceHints;
import dev.evtetro.scan.ModInfo;
import dev.evtetro.scan.PackData;

import java.util.List;
import org.junit.jupiter.api.Test;

class FixedChaptersTest {

    private static List<String> chapterKeys(boolean howTo) {
        PackData d = new PackData();
        ModInfo m = new ModInfo("gears", "Gears", "fabric", "gears.jar");
        m.namespaces.add("gears");
        d.mods.put("gears", m);
        d.namespaceOwner.put("gears", "gears");
        d.loadedModIds.add("gears");
        d.itemDefinitions.add("gears:cog");
        Config cfg = new Config();
        cfg.includeHowToChapter = howTo;
        cfg.includeVanillaChapter = false;
        Book book = new Planner(cfg, d, Progression.build(d), ReferenceHints.EMPTY).plan();
        return book.chapters.stream().map(c -> c.key).toList();
    }

    @Test
    void theHowToChapterComesFirstOnlyWhenTheSettingIsOn() {
        List<String> on = chapterKeys(true);
        assertEquals("howto/how_this_book_works", on.get(0), on.toString());
        assertTrue(chapterKeys(false).stream().noneMatch(k -> k.startsWith("howto/")));
    }

    @Test
    void questlineNamesComeByNumberByTextOrFromTheSeed() {
        Config cfg = new Config();
        cfg.mainQuestlineNames.put("beginning", "2");
        cfg.mainQuestlineNames.put("late", "The Big Finish");
        cfg.mainQuestlineNames.put("early", "99");
        assertEquals(JourneyNames.POOLS.get("beginning").get(1), JourneyNames.pick("beginning", cfg, "the pack"));
        assertEquals("The Big Finish", JourneyNames.pick("late", cfg, "the pack"));
        // A number past the list is taken as the name itself.
        assertEquals("99", JourneyNames.pick("early", cfg, "the pack"));
        // "random" keeps its draw for a seed and names the pack where the name has a place for it.
        cfg.mainQuestlineSeed = 42;
        String drawn = JourneyNames.pick("questline", cfg, "Skyblock");
        assertEquals(drawn, JourneyNames.pick("questline", cfg, "Skyblock"));
        assertTrue(!drawn.contains("{pack}"));
        boolean differs = false;
        for (long seed = 1; seed < 20 && !differs; seed++) {
            cfg.mainQuestlineSeed = seed;
            differs = !JourneyNames.pick("questline", cfg, "Skyblock").equals(drawn);
        }
        assertTrue(differs, "another seed draws another name");
    }
}
