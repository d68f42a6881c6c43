/*
 * Holds a pool of candidate names for each part of the journey questline and turns a setting into
 * one name. pick reads the setting for a kind, then draws from the pool with the seed, takes a
 * 1-based entry or uses the text as written. In every case it fills in "{pack}" before returning.
 */
package dev.evtetro.analysis;

import dev.evtetro.Config;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The names of the journey style's Main Questline and of its four chapters.
 */
public final class JourneyNames {

    private JourneyNames() {}

    /** The named parts, in the order the settings file lists them. */
    public static final List<String> KINDS = List.of("questline", "beginning", "early", "middle", "late");

    /** The names a setting can choose from, per kind; "{pack}" stands for the pack's name. */
    public static final Map<String, List<String>> POOLS = pools();

    private static Map<String, List<String>> pools() {
        Map<String, List<String>> m = new LinkedHashMap<>();
        m.put("questline", List.of("Main Questline", "The Long Road", "The Journey Through {pack}",
                "A Tale of {pack}", "The Way Onward"));
        m.put("beginning", List.of("First Steps", "The First Days", "A New World", "Humble Beginnings"));
        m.put("early", List.of("Iron and Diamonds", "Digging Deeper", "Settling In", "The Forge Is Lit"));
        m.put("middle", List.of("Other Worlds", "Through the Portal", "Beyond the Overworld", "Far Realms"));
        m.put("late", List.of("The End", "The Final Frontier", "Past the Dragon", "The Last Door"));
        return m;
    }

    /**
     * The name the settings give a kind: "random" draws from its pool with mainQuestlineSeed, so
     * the draw stays until the seed changes; a number picks that entry, counting from 1; any
     * other text is the name itself.
     */
    static String pick(String kind, Config cfg, String pack) {
        // kind must be a key of POOLS; an unknown kind gives a null pool, which the random and
        // number branches then use.
        List<String> pool = POOLS.get(kind);
        // A kind missing from the settings counts as "random".
        String choice = cfg.mainQuestlineNames.getOrDefault(kind, "random");
        String name;
        if (choice == null || choice.isBlank() || choice.equalsIgnoreCase("random")) {
            // Each kind draws on its own, so the chapters do not all take the same position.
            name = pool.get(new Random(cfg.mainQuestlineSeed ^ kind.hashCode()).nextInt(pool.size()));
        } else if (choice.trim().matches("\\d{1,9}") && Integer.parseInt(choice.trim()) >= 1
                && Integer.parseInt(choice.trim()) <= pool.size()) {
            name = pool.get(Integer.parseInt(choice.trim()) - 1);
        } else {
            // Custom text is kept untrimmed.
            name = choice;
        }
        // "{pack}" is replaced in custom text as well, so "A Tale of {pack}" with pack "Skyblock"
        // becomes "A Tale of Skyblock".
        return name.replace("{pack}", pack);
    }
}
