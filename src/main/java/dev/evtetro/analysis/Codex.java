/*
 * Collects the enchantments, effects and potions of a set of namespaces and turns them into groups
 * for a chapter's Codex section. groups() asks each of three sources for its entries, drops empty
 * lists and sorts the rest by English name. Names and descriptions are built as book text through
 * Text, while a separate English string is kept only for sorting. Enchantment targets are limited
 * to the items in knownItems, so a tag member the book does not know is never listed. Entry.detail
 * later joins the level, target and potion effects into one note.
 */
package dev.evtetro.analysis;

import dev.evtetro.scan.PackData;
import dev.evtetro.util.Json;
import dev.evtetro.util.Names;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A mod's content that is no item — enchantments, effects and potions — grouped by kind for the
 * Codex section of its chapter. Enchantments come from the data-driven definitions and, for
 * versions without those, from the lang keys; effects from the lang keys; potions from the game
 * snapshot.
 */
final class Codex {

    /** One kind of content, e.g. every enchantment of a mod. */
    static final class Group {
        /** The plural name of the kind: "Enchantments", "Effects" or "Potions". */
        final String kind;
        /** Never empty, sorted by name. */
        final List<Entry> entries;
        /**
         * The item id shown for the group, chosen per kind in groups().
         */
        final String icon;

        Group(String kind, List<Entry> entries, String icon) {
            this.kind = kind; this.entries = entries; this.icon = icon;
        }
    }

    /** One enchantment, effect or potion. */
    static final class Entry {
        /** name and desc are book text (a {key} reference or a literal); desc may be null. */
        final String name, desc;
        /** Item ids it goes on; empty for effects and potions. */
        final Collection<String> targets;
        /** Highest enchantment level, 0 when not known. */
        private final int maxLevel;
        /** What an enchantment goes on in words ("for sword items"), or null. */
        private final String on;
        /** A potion's effects, or null. */
        private final String effects;
        /** English name, for sorting. */
        private final String sortName;

        Entry(String name, String desc, Collection<String> targets, int maxLevel, String on, String effects,
              String sortName) {
            this.name = name; this.desc = desc; this.targets = targets; this.maxLevel = maxLevel; this.on = on;
            this.effects = effects; this.sortName = sortName;
        }

        /**
         * The short note after the name: the top level ("max level III"), what it goes on when
         * asked (a quest about the item itself need not say), and a potion's effects. Null when
         * there is nothing to say.
         */
        String detail(boolean withTarget) {
            // Example: maxLevel 3, on "for sword items", no effects and withTarget true give "max
            // level III, for sword items". A level of 1 or less is left out, since a one-level
            // enchantment needs no note.
            List<String> parts = new ArrayList<>();
            if (maxLevel > 1) parts.add("max level " + roman(maxLevel));
            if (withTarget && on != null) parts.add(on);
            if (effects != null) parts.add(effects);
            return parts.isEmpty() ? null : String.join(", ", parts);
        }
    }

    /**
     * The source of definitions, tags, potions and raw lang strings.
     */
    private final PackData data;
    /**
     * Turns lang keys, components and item ids into book text.
     */
    private final Text text;
    /**
     * Item ids the book can show; targets outside this set are dropped.
     */
    private final Set<String> knownItems;

    Codex(PackData data, Text text, Set<String> knownItems) {
        this.data = data;
        this.text = text;
        this.knownItems = knownItems;
    }

    /** The groups with content of these namespaces, enchantments first, then effects, then potions. */
    Iterable<Group> groups(Set<String> namespaces) {
        // The order of these calls sets the order of the groups in the chapter.
        List<Group> out = new ArrayList<>();
        add(out, "Enchantments", enchantments(namespaces), "minecraft:enchanted_book");
        add(out, "Effects", effects(namespaces), "minecraft:potion");
        add(out, "Potions", potions(namespaces), "minecraft:brewing_stand");
        return out;
    }

    private static void add(List<Group> out, String kind, List<Entry> entries, String icon) {
        // Skipping empty lists keeps the rule that a Group's entries are never empty.
        if (entries.isEmpty()) return;
        // Sorts the given list in place: by lower-cased English name, then by book-text name so
        // that equal names keep a stable order.
        entries.sort(Comparator.comparing((Entry e) -> e.sortName.toLowerCase()).thenComparing(e -> e.name));
        out.add(new Group(kind, entries, icon));
    }

    private List<Entry> enchantments(Set<String> namespaces) {
        // Insertion order and no duplicates: an enchantment that is both defined and named in lang
        // appears once, with the defined ones first.
        Set<String> ids = new LinkedHashSet<>();
        for (String id : data.enchantments.keySet()) if (namespaces.contains(Names.namespace(id))) ids.add(id);
        // Before 1.21 enchantments are code, so their lang names are all there is.
        for (String id : langIds("enchantment.", namespaces)) ids.add(id);
        List<Entry> out = new ArrayList<>();
        for (String id : ids) {
            // Path slashes become dots, so "mod:weapon/frost" looks up
            // "enchantment.mod.weapon.frost".
            String key = "enchantment." + Names.namespace(id) + "." + Names.path(id).replace('/', '.');
            Map<String, Object> def = data.enchantments.get(id);
            String fallback = Names.prettify(id);
            // A definition's description component is its display name; without one the lang key
            // is used, then the prettified id.
            String name = def != null && def.get("description") != null
                    ? text.component(def.get("description"), fallback) : text.key(key, fallback);
            // 0 when there is no definition, so detail() says nothing about the level.
            int max = def == null ? 0 : (int) Json.num(def, "max_level", 0);
            List<String> targets = new ArrayList<>();
            String on = null;
            Object supported = def == null ? null : def.get("supported_items");
            // Each tag is expanded to its known members, and plain ids are kept only when known.
            // The contains checks keep an item that is reached twice from appearing twice.
            for (String s : holders(supported)) {
                if (s.startsWith("#")) {
                    for (String m : data.tagMembers(Names.normalize(s.substring(1))))
                        if (knownItems.contains(m) && !targets.contains(m)) targets.add(m);
                } else if (knownItems.contains(Names.normalize(s)) && !targets.contains(Names.normalize(s)))
                    targets.add(Names.normalize(s));
            }
            // A few targets are named; many are told by the tag's last word ("#…/sword": "sword items").
            if (!targets.isEmpty() && targets.size() <= 3) {
                // One to three targets are named one by one: two known items give "for A or B".
                List<String> names = new ArrayList<>();
                for (String t : targets) names.add(text.item(t));
                on = "for " + String.join(" or ", names);
            } else if (supported instanceof String s && s.startsWith("#")) {
                // Only a single tag string reaches this branch: "#mod:tools/sword" has the path
                // "tools/sword", whose last segment gives "for sword items". A list of holders
                // with more than three targets leaves on null.
                String last = Names.path(s.substring(1));
                on = "for " + Names.prettify(last.substring(last.lastIndexOf('/') + 1)).toLowerCase() + " items";
            }
            // The description comes from the lang key ending in ".desc" or ".description", if one
            // exists.
            out.add(new Entry(name, description("enchantment", id), targets, max, on, null,
                    english(key, fallback)));
        }
        return out;
    }

    private List<Entry> effects(Set<String> namespaces) {
        List<Entry> out = new ArrayList<>();
        // Effects are registry content with no data file here, so the lang keys are their only
        // source.
        for (String id : langIds("effect.", namespaces)) {
            String key = "effect." + Names.namespace(id) + "." + Names.path(id);
            out.add(new Entry(text.key(key, Names.prettify(id)), effectDescription(id), List.of(), 0, null, null,
                    english(key, Names.prettify(id))));
        }
        return out;
    }

    private List<Entry> potions(Set<String> namespaces) {
        List<Entry> out = new ArrayList<>();
        // Potion ids come from the game snapshot's potion list, already read into data.potions.
        for (var p : data.potions.entrySet()) {
            if (!namespaces.contains(Names.namespace(p.getKey()))) continue;
            // The potion's own name, when it has one, picks its lang key; otherwise the id's path
            // does.
            String base = p.getValue().name != null ? p.getValue().name : Names.path(p.getKey());
            // The vanilla key form is used whatever the potion's namespace, because that is where
            // the potion items are named.
            String key = "item.minecraft.potion.effect." + base;
            String fallback = "Potion of " + Names.prettify(p.getKey());
            List<String> effects = new ArrayList<>();
            // Each effect is named through its lang key, falling back to the prettified id.
            for (String e : p.getValue().effects)
                effects.add(text.key("effect." + Names.namespace(e) + "." + Names.path(e), Names.prettify(e)));
            // One effect explains the potion; several are only named.
            String desc = p.getValue().effects.size() == 1 ? effectDescription(p.getValue().effects.get(0)) : null;
            // A potion with no effects has no detail note at all, rather than an empty one.
            out.add(new Entry(text.key(key, fallback), desc, List.of(), 0, null,
                    effects.isEmpty() ? null : String.join(", ", effects), english(key, fallback)));
        }
        return out;
    }

    /** The description some mods give an effect in lang, or null. */
    String effectDescription(String effect) {
        // Shared with callers outside the class that need an effect's text, such as a quest about
        // the effect.
        return description("effect", effect);
    }

    /** {@code <kind>.<ns>.<path>.desc} or {@code .description}, as text for the book, or null. */
    private String description(String kind, String id) {
        // Slashes become dots as in the lang keys, and ".desc" is tried before ".description"; the
        // first one present wins.
        String base = kind + "." + Names.namespace(id) + "." + Names.path(id).replace('/', '.');
        for (String k : new String[]{base + ".desc", base + ".description"})
            if (text.has(k)) return text.key(k, null);
        return null;
    }

    /** Ids from lang keys of the form prefix + ns.path, for the given namespaces. */
    private List<String> langIds(String prefix, Set<String> namespaces) {
        List<String> out = new ArrayList<>();
        for (String k : data.langKeysStartingWith(prefix)) {
            // Keys split on dots, so an id whose path contains a dot gives more than three parts
            // and is skipped.
            String[] p = k.split("\\.");
            // Exactly three parts: "enchantment.mod.frost.desc" is a description, not an enchantment.
            if (p.length == 3 && namespaces.contains(p[1]) && text.has(k)) out.add(p[1] + ":" + p[2]);
        }
        return out;
    }

    private String english(String key, String fallback) {
        // Uses the raw English lang string, not book text, so the sort order does not depend on
        // the book's language.
        String v = data.lang.get(key);
        // A blank or missing string sorts by the fallback instead.
        return v == null || v.isBlank() ? fallback : Text.lit(v);
    }

    /** The strings of a holder set: an id, a #tag, or a list of them. */
    private static List<String> holders(Object o) {
        // A map or any other shape gives an empty list, as does a list with no strings; non-string
        // elements of a list are skipped.
        List<String> out = new ArrayList<>();
        if (o instanceof String s) out.add(s);
        else if (o instanceof List<?> l) for (Object x : l) if (x instanceof String s) out.add(s);
        return out;
    }

    /**
     * Parallel to NUMERALS, largest first, with the subtractive pairs (900, 400, 90, 40, 9, 4)
     * among the values.
     */
    private static final int[] VALUES = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
    private static final String[] NUMERALS = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};

    /** A positive number in Roman numerals: 4 gives "IV". */
    static String roman(int n) {
        StringBuilder sb = new StringBuilder();
        // Greedy: 14 takes X (n = 4), then IV, giving "XIV". Zero or a negative number gives "".
        for (int i = 0; i < VALUES.length; i++)
            while (n >= VALUES[i]) { sb.append(NUMERALS[i]); n -= VALUES[i]; }
        return sb.toString();
    }
}
