package dev.evtetro.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.evtetro.Config;
import dev.evtetro.book.Book;
import dev.evtetro.reference.ReferenceHints;
import dev.evtetro.scan.ModInfo;
import dev.evtetro.scan.PackData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

class CodexTest {

    /** A mod "frost" with two swords, a data-driven enchantment for swords, and a lang-only one. */
    private static PackData pack() {
        PackData d = new PackData();
        ModInfo m = new ModInfo("frost", "Frost", "fabric", "frost.jar");
        m.namespaces.add("frost");
        d.mods.put("frost", m);
        d.namespaceOwner.put("frost", "frost");
        d.loadedModIds.add("frost");
        d.itemDefinitions.addAll(List.of("frost:ice_sword", "frost:snow_sword"));
        d.tagEntries.put("minecraft:enchantable/sword", List.of("frost:ice_sword", "frost:snow_sword"));
        d.enchantments.put("frost:frostbite", Map.of(
                "description", Map.of("translate", "enchantment.frost.frostbite"),
                "supported_items", "#minecraft:enchantable/sword", "max_level", 3L));
        d.lang.put("enchantment.frost.frostbite", "Frostbite");
        d.lang.put("enchantment.frost.frostbite.desc", "Slows what it hits.");
        d.lang.put("enchantment.frost.chill", "Chill");
        return d;
    }

    @Test
    void anEnchantmentReachesTheCodexChapter() {
        PackData d = pack();
        Config cfg = new Config();
        cfg.includeHowToChapter = false;
        cfg.includeVanillaChapter = false;
        Book book = new Planner(cfg, d, Progression.build(d), ReferenceHints.EMPTY).plan();

        List<String> lines = new ArrayList<>();
        for (Book.Chapter c : book.chapters)
            for (Book.Quest q : c.quests) if (q.key.contains("/codex/")) lines.addAll(q.description);
        assertTrue(lines.contains("&e{enchantment.frost.frostbite}&r &7(max level III, for Ice Sword or Snow Sword)&r"
                + ": {enchantment.frost.frostbite.desc}"), lines.toString());
        assertTrue(lines.contains("&e{enchantment.frost.chill}&r"), lines.toString());
    }

    @Test
    void enchantmentTargetsComeFromTheirTagAndTheDetailNamesThemOnlyWhenAsked() {
        PackData d = pack();
        Codex codex = new Codex(d, new Text(d), d.knownItems());
        List<Codex.Group> groups = new ArrayList<>();
        codex.groups(Set.of("frost")).forEach(groups::add);
        assertEquals(1, groups.size());
        Codex.Group g = groups.get(0);
        assertEquals("Enchantments", g.kind);
        // Sorted by English name: Chill before Frostbite.
        Codex.Entry chill = g.entries.get(0), frostbite = g.entries.get(1);
        assertEquals(List.of(), List.copyOf(chill.targets));
        assertEquals(null, chill.detail(true));
        assertEquals(List.of("frost:ice_sword", "frost:snow_sword"), List.copyOf(frostbite.targets));
        assertEquals("max level III", frostbite.detail(false));
        assertEquals("IV", Codex.roman(4));
        assertEquals("XII", Codex.roman(12));
        // Another mod's namespace has nothing.
        assertTrue(!codex.groups(Set.of("other")).iterator().hasNext());
    }
}
