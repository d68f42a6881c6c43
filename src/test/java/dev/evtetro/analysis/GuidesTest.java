package dev.evtetro.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.evtetro.Config;
import dev.evtetro.book.Book;
import dev.evtetro.reference.ReferenceHints;
import dev.evtetro.scan.GuidePage;
import dev.evtetro.scan.ModInfo;
import dev.evtetro.scan.PackData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

class GuidesTest {

    /** A mod "frost" with a key item, a giant, and a Patchouli book the player can hold. */
    private static PackData pack() {
        PackData d = new PackData();
        ModInfo m = new ModInfo("frost", "Frost", "fabric", "frost.jar");
        m.namespaces.add("frost");
        d.mods.put("frost", m);
        d.namespaceOwner.put("frost", "frost");
        d.namespaceOwner.put("patchouli", "patchouli");
        d.loadedModIds.add("frost");
        d.itemDefinitions.addAll(List.of("frost:frost_key", "patchouli:guide_book"));
        d.lang.put("item.frost.frost_key", "Frost Key");
        d.lang.put("entity.frost.frost_giant", "Frost Giant");
        d.mobDrops.add("frost:frost_key");
        d.guideBooks.put("frost:lore", Map.of("name", "book.frost.lore"));
        d.lang.put("book.frost.lore", "Frost Lore");
        return d;
    }

    private static GuidePage page(String entry, String title, String icon, String category, int index, String text) {
        return new GuidePage(GuidePage.Format.PATCHOULI, "frost:lore", "frost", entry, title, icon, category,
                0, index, null, text, null);
    }

    @Test
    void aGuidePagesTextReachesItsItemsQuest() {
        PackData d = pack();
        GuidePage p = page("items/frost_key", "Frost Key", "frost:frost_key", "frost:items", 0,
                "A $(item)Frost Key$() opens the frozen vault under the glacier.$(br2)Keep it safe.");
        p.items.add("frost:frost_key");
        d.guidePages.add(p);
        Config cfg = new Config();
        cfg.includeHowToChapter = false;
        cfg.includeVanillaChapter = false;
        Book book = new Planner(cfg, d, Progression.build(d), ReferenceHints.EMPTY).plan();

        List<String> lines = new ArrayList<>();
        for (Book.Chapter c : book.chapters)
            for (Book.Quest q : c.quests) if ("frost:frost_key".equals(q.item)) lines.addAll(q.description);
        assertTrue(lines.contains("&7&oA Frost Key opens the frozen vault under the glacier. Keep it safe.&r"), lines.toString());
        assertTrue(lines.contains("&8More in Frost Lore: Frost Key&r"), lines.toString());
    }

    @Test
    void notesPreferTheEntryAboutAThingAndActionsTheSentenceThatExplainsThem() {
        PackData d = pack();
        GuidePage giant = page("mobs/frost_giant", "Frost Giant", null, "frost:bosses", 0,
                "The Frost Giant guards the glacier.$(br)Health: 300$(br)It will attack on sight.");
        giant.entities.add("frost:frost_giant");
        GuidePage summon = page("mobs/frost_giant", "Frost Giant", null, "frost:bosses", 1,
                "Summon the Frost Giant by placing a Frost Key on the altar.");
        GuidePage passing = page("basics/welcome", "Welcome", null, "frost:basics", 0,
                "Beware the Frost Giant and bring a Frost Key.");
        d.guidePages.addAll(List.of(giant, summon, passing));
        Guides g = new Guides(d, d.knownItems());

        Guides.Note n = g.best("frost:frost_giant");
        assertEquals(0, n.priority);
        assertEquals("The Frost Giant guards the glacier. It will attack on sight.", n.text);
        assertEquals("Health 300", n.stats);
        assertEquals(300, g.health("frost:frost_giant"));
        assertEquals(Set.of("frost:frost_giant"), Set.copyOf((Set<String>) g.bossHints));
        // The key only turns up in passing: a weak note, and none for an advancement quest.
        assertEquals(2, g.best("frost:frost_key").priority);
        assertNull(g.best("frost:frost_key", true));
        assertTrue(g.readable("Frost Lore"));
        assertEquals("frost", g.bookNamespace("Frost Lore"));

        Guides.Note how = g.forAction("frost", "Summon the Frost Giant", "Frost Giant",
                Set.of("frost:frost_giant"), Set.of("summoned_entity"));
        assertEquals("Summon the Frost Giant by placing a Frost Key on the altar.", how.text);
        assertNull(g.forAction("frost", "Frost Giant", "Frost Giant", Set.of("frost:frost_giant"), Set.of()));

        // The opening entry becomes a guide quest, with what it names.
        Guides.Overview o = g.overviews("frost").iterator().next();
        assertEquals("Welcome", o.title);
        List<String> named = new ArrayList<>();
        o.mentions.forEach(named::add);
        assertEquals(List.of("frost:frost_giant", "frost:frost_key"), named);
    }
}
