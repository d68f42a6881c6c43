package dev.evtetro.analysis;

import dev.evtetro.book.Book;
import dev.evtetro.render.Pictures;
import dev.evtetro.scan.PackData;
import dev.evtetro.scan.RecipeInfo;
import dev.evtetro.util.Json;
import dev.evtetro.util.Names;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** How items read in the book: where they come from, what items are called, and how recipes are worded. */
final class Describe {

    /** Which section of the page a description line belongs to. */
    private enum Part { INTRO, GET, USE, PLACE, FOOTER }

    private static final class Line {
        final Part part;
        final String text;
        /** Picture shown after the line's text, if any. */
        String picture;
        Line(Part part, String text) { this.part = part; this.text = text; }
    }

    private final PackData data;
    private final Progression prog;
    private final Text text;
    private final WorldIndex world;
    private final Pictures pictures;

    Describe(PackData data, Progression prog, Text text, WorldIndex world, Pictures pictures) {
        this.data = data;
        this.prog = prog;
        this.text = text;
        this.world = world;
        this.pictures = pictures;
    }

    /**
     * Turn one quest's notes into a readable page: pick out what each line answers, order the page
     * (what it is, then how to get it, what's there, what it's for, then the footers), and put a
     * headline on each group.
     */
    void layout(Book.Quest q, List<String> unlocks) {
        // Every later step reads the first task, so quests with no tasks, or a checkmark first
        // task, are left untouched.
        if (q.tasks.isEmpty() || q.tasks.get(0).kind == Book.TaskKind.CHECKMARK) return;
        if (q.description.isEmpty() && pictures == null) return; // nothing to sort
        // With no description, only item quests go on, since only they can gain lead, source or
        // mining lines.
        if (q.description.isEmpty() && q.tasks.get(0).kind != Book.TaskKind.ITEM) return;

        List<Line> lines = new ArrayList<>();
        List<String> roadmap = new ArrayList<>();
        boolean inRoadmap = false;
        Line previous = null;
        for (String d : q.description) {
            // From the roadmap heading on, every line is kept verbatim and moved to the very end
            // of the page, after unlocks and footers.
            if (d.startsWith("&6Your path through")) inRoadmap = true;
            if (inRoadmap) { roadmap.add(d); continue; }
            Line l = classify(q, d, previous);
            if (l == null) continue;
            // The picture is taken before the italic takeover below, which may then move it to
            // this line.
            l.picture = visual(q, d);
            // An italic follow-up line takes over the previous line's picture, so it comes after both.
            if (previous != null && previous.picture != null && l.part == previous.part
                && d.startsWith("&7&o")) {
                l.picture = previous.picture;
                previous.picture = null;
            }
            lines.add(l);
            previous = l;
        }
        String lead = lead(q);
        // Index 0 puts the lead ahead of every other INTRO line.
        if (lead != null) lines.add(0, new Line(Part.INTRO, lead));
        Line mining = miningLine(q);
        // An item quest with no line on how to get the item gets one.
        if (mining == null && q.item != null && q.tasks.get(0).kind == Book.TaskKind.ITEM
            && lines.stream().noneMatch(l -> l.part == Part.GET)) {
            String where = source(q.item);
            // The first letter is upper-cased and a full stop added: "laid by Chickens" becomes
            // "Laid by Chickens.".
            if (where != null) lines.add(new Line(Part.GET, Character.toUpperCase(where.charAt(0))
                + where.substring(1) + "."));
        }
        if (mining != null) {
            // The mining line goes right after the first run of GET lines.
            int at = 0;
            while (at < lines.size() && lines.get(at).part != Part.GET) at++;
            while (at < lines.size() && lines.get(at).part == Part.GET) at++;
            // With no GET lines, both loops run to the end, so the mining line is appended.
            lines.add(at, mining);
        }

        // Footers alone do not count as content.
        boolean hasContent = lines.stream().anyMatch(l -> l.part != Part.FOOTER);

        List<String> out = new ArrayList<>();
        section(out, null, lines, Part.INTRO);
        Book.TaskKind kind = q.tasks.get(0).kind;
        boolean creature = kind == Book.TaskKind.KILL || kind == Book.TaskKind.OBSERVE_ENTITY;
        boolean place = kind == Book.TaskKind.STRUCTURE || kind == Book.TaskKind.BIOME
            || kind == Book.TaskKind.DIMENSION;
        // The GET heading depends on the first task's kind: creature, place, advancement, or item.
        section(out, creature ? "How to find it" : place ? "How to get there"
            : kind == Book.TaskKind.ADVANCEMENT ? "How to do it" : "How to get it", lines, Part.GET);
        section(out, "What you'll find there", lines, Part.PLACE);
        section(out, creature ? "What you get" : "What it's for", lines, Part.USE);
        // Unlocks the description already names aren't repeated.
        StringBuilder saidText = new StringBuilder();
        // Image lines are left out of the text that unlocks are matched against.
        for (String d : q.description) if (!d.startsWith("{image:")) saidText.append(d).append(' ');
        String said = saidText.toString();
        List<String> fresh = new ArrayList<>();
        // This is a plain substring test, so an unlock counts as said if its text appears anywhere
        // in the description.
        for (String u : unlocks) if (!said.contains(u)) fresh.add(u);
        if (!fresh.isEmpty()) { blank(out); out.add("&6Unlocks:&r " + Text.join(fresh, 4) + "."); }
        List<String> footer = new ArrayList<>();
        for (Line l : lines) if (l.part == Part.FOOTER) footer.add(l.text);
        if (!footer.isEmpty()) { blank(out); out.addAll(footer); }
        if (!roadmap.isEmpty()) { blank(out); out.addAll(roadmap); }
        // When nothing at all is produced, the original description is left in place.
        if (hasContent || !out.isEmpty()) {
            q.description.clear();
            q.description.addAll(out);
        }
    }

    private static void section(List<String> out, String heading, List<Line> lines, Part part) {
        List<String> mine = new ArrayList<>();
        for (Line l : lines) if (l.part == part) mine.add(l.text);
        if (mine.isEmpty()) return;
        blank(out);
        if (heading != null) out.add("&6" + heading + "&r");
        // Each line is followed by its own picture, if it has one.
        for (Line l : lines) if (l.part == part) {
            // Multi-line texts such as bullet blocks become separate description lines.
            out.addAll(Arrays.asList(l.text.split("\n")));
            if (l.picture != null) out.add(l.picture);
        }
    }

    /** The picture for a description line, from the quest's visuals. */
    private String visual(Book.Quest q, String line) {
        List<String> items = pictures == null ? null : q.visuals.get(line);
        if (items == null || items.isEmpty()) return null;
        // A "brew" visual with exactly three arguments draws a brewing picture. Any other visual
        // draws a strip.
        if (items.get(0).equals("brew") && items.size() == 4)
            return pictures.brew(items.get(1), items.get(2), items.get(3));
        // The strip is labelled with the text before the first colon, such as "Made from". A line
        // without a colon, or one starting with a colon, gets "list".
        int colon = line.indexOf(':');
        return pictures.strip(colon > 0 ? line.substring(0, colon) : "list", items);
    }

    private static void blank(List<String> out) {
        // Adds at most one blank, and never at the start.
        if (!out.isEmpty() && !out.get(out.size() - 1).isEmpty()) out.add("");
    }

    /** One line saying what a quest's item is, for workstations that make several things. */
    private String lead(Book.Quest q) {
        if (q.item == null || q.tasks.get(0).kind != Book.TaskKind.ITEM) return null;
        Set<String> types = prog.stationTypes.get(q.item);
        if (types != null) { // a block that crafts rather than being crafted: say so
            Set<String> made = new LinkedHashSet<>();
            for (Progression.Recipe r : prog.recipes) if (types.contains(r.info.type)) made.addAll(r.outputs);
            // The workstation's own item is not counted among what it makes.
            made.remove(q.item);
            // Under three other outputs gives no line, 3 to 9 gives "several", and 10 or more
            // gives "many".
            if (made.size() >= 3)
                return "A workstation: it makes " + (made.size() >= 10 ? "many" : "several")
                    + " different things.";
        }
        return null;
    }

    /** Decide what a description line answers, or null when the line is dropped. */
    private Line classify(Book.Quest q, String d, Line previous) {
        if (d.isEmpty()) return null;
        // An italic line continues the previous line's part. After an INTRO or FOOTER line it
        // falls through to the prefix checks instead.
        if (d.startsWith("&7&o") && previous != null
            && previous.part != Part.INTRO && previous.part != Part.FOOTER) return new Line(previous.part, d);
        if (d.startsWith("&8More in") || d.startsWith("&8Read more in")) return new Line(Part.FOOTER, d);
        if (d.startsWith("Made from: ")) {
            String block = recipeBlock(q.item);
            return block == null ? new Line(Part.GET, d) : new Line(Part.GET, block);
        }
        // "Made in:" is dropped whenever recipeBlock produces a block, because that block already
        // covers it.
        if (d.startsWith("Made in: ")) return recipeBlock(q.item) == null
            ? new Line(Part.GET, d) : null; // the same recipe, already listed
        // 9 is the length of "Upgrade: ".
        if (d.startsWith("Upgrade: "))
            return new Line(Part.GET, upgradeBlock(q.item, d.substring(9)));
        if (d.startsWith("Get one to complete this quest.")) return null;
        // Cuts the first word and its space, so "Where: X" becomes "X".
        if (d.startsWith("Where: ") || d.startsWith("With: ")) return new Line(Part.GET, d.substring(d.indexOf(' ') + 1));
        if (d.startsWith("Needs: ")) {
            // One bullet per needed item that has a known source.
            StringBuilder sb = new StringBuilder();
            // 7 is the length of "Needs: ". Ids with no known source are skipped, and if none is
            // left the line is dropped.
            for (String id : d.substring(7).trim().split("\\s+")) {
                String where = source(id);
                if (where == null) continue;
                if (sb.length() > 0) sb.append('\n');
                sb.append("&7\u2022&r ").append(text.item(id)).append(" &7\u2014 ").append(where).append("&r");
            }
            return sb.length() == 0 ? null : new Line(Part.GET, sb.toString());
        }
        // Prefixes are tried in order and the first match wins. "Found in the chests of: " must
        // stay ahead of "Found in ". GET is checked before USE and PLACE. Example: "Dropped by:
        // Zombie" becomes "Dropped by Zombie".
        String[][] get = {
            {"Dropped by: ", "Dropped by "},
            {"Found in the chests of: ", "Found in chests in "},
            {"Found naturally in: ", "Found in the wild in "},
            {"Look for it in: ", "Look for it in "},
            {"Found in: ", "Lives in "},
            {"Summon it with: ", "Summon it with "},
            {"Summon it at: ", "Summon it at "},
            {"Its lair: ", "Its lair is the "},
            {"Lairs: ", "It guards "},
            {"How to get there: ", ""},
            {"Pieces: ", "Pieces: "},
            {"Make each tier: ", "Make each tier: "},
            {"Brew it at", "Brew it at"},
            {"Found in ", "Found in "},
            {"Found naturally in the world", "Found naturally in the world"},
            {"Look for it in loot chests", "Look for it in loot chests"},
            {"Caught by fishing", "Caught by fishing"}
        };
        for (String[] g : get) if (d.startsWith(g[0])) return new Line(Part.GET, g[1] + d.substring(g[0].length()));
        String[][] use = {
            {"Used to make: ", "You'll need it for "},
            {"Use it to make: ", "It makes "},
            {"Use it to summon: ", "Use it to summon "},
            {"Opens: ", "Opens "},
            {"Inside: ", "Inside: "},
            {"Its drops let you make: ", "Its drops let you make "},
            {"Drops: ", "Drops "},
            {"Effect: ", "Effect: "},
            {"Then ", "Then "},
            {"How to use it: ", "How to use it: "},
            {"Also craft it into: ", "Also craft it into "},
            {"Enchantments for it: ", "Enchantments for it: "},
            {"Use it at a ", "Use it at a "},
            {"Comes in ", "Comes in "},
            {"Also comes as ", "Also comes as "},
            {"There are ", "There are "},
            {"Part of a family of ", "Part of a family of "}
        };
        for (String[] u : use) if (d.startsWith(u[0])) return new Line(Part.USE, u[1] + d.substring(u[0].length()));
        String[][] place = {
            {"Creatures living here: ", "Creatures: "},
            {"Natural resources: ", "Resources: "},
            {"Its loot can include: ", "Loot: "},
            {"Biomes there: ", "Biomes: "}
        };
        for (String[] p : place) if (d.startsWith(p[0])) return new Line(Part.PLACE, p[1] + d.substring(p[0].length()));
        // Any line that matches no rule is intro text.
        return new Line(Part.INTRO, d);
    }

    /**
     * The recipe that makes the item: a heading or picture, then one bullet per ingredient with its
     * source. Null when no ingredient can be listed.
     */
    private String recipeBlock(String item) {
        if (item == null) return null;
        // A plain recipe is tried first, then any recipe, with a reverse one allowed as fallback.
        Progression.Recipe r = recipeFor(item, true, false);
        if (r == null) r = recipeFor(item, false, true);
        if (r == null) return null;
        Map<String, String> bullets = new LinkedHashMap<>();
        for (int i = 0; i < r.inputs.size(); i++) {
            String c = prog.cheapest(r.inputs.get(i));
            // Bullets are keyed by cheapest item, so repeated ingredients appear once. Slots with
            // no cheapest item, or that are the station, are skipped.
            if (c != null && !c.equals(r.station) && !bullets.containsKey(c))
                bullets.put(c, bullet(r, i));
        }
        if (bullets.isEmpty()) return null; // no listable inputs
        // A picture only when the whole recipe is understood; the bullets still follow it.
        String picture = pictures != null && prog.understood(r) ? pictures.line(r, item) : null;
        StringBuilder sb = new StringBuilder();
        if (picture == null) sb.append(heading(r));
        else {
            if (!r.info.isCrafting() || r.station != null) // a plain crafting picture needs no heading
                sb.append(heading(r).replaceAll(" from:$", ":")).append('\n');
            sb.append(picture);
        }
        int n = 0;
        for (String b : bullets.values()) {
            // Up to six bullets are written. A seventh input adds "...and more" instead, and
            // exactly six adds no marker.
            if (n++ == 6) { sb.append("\n&7\u2022&r ...and more"); break; } // at most six bullets
            sb.append('\n').append(b);
        }
        return sb.toString();
    }

    /** The upgrade sentence, its recipe picture, and bullets for the template and addition. */
    private String upgradeBlock(String item, String sentence) {
        StringBuilder sb = new StringBuilder(sentence.isEmpty() ? "" : Character.toUpperCase(sentence.charAt(0)) + sentence.substring(1));
        // Upgrades always use the progression's best recipe, not recipeFor.
        Progression.Recipe r = item == null ? null : prog.best.get(item);
        String picture = r != null && pictures != null && prog.understood(r) ? pictures.line(r, item) : null;
        if (picture != null) sb.append('\n').append(picture);
        // Only recipes that name a template role list their template and addition slots.
        if (r != null && r.info.roles.containsKey("template")) {
            for (String role : new String[]{"template", "addition"}) {
                Integer i = r.info.roles.get(role);
                // A role whose index is out of range, or whose slot has no cheapest item, gets no
                // bullet.
                if (i == null || i >= r.inputs.size() || prog.cheapest(r.inputs.get(i)) == null) continue;
                sb.append('\n').append(bullet(r, i));
            }
        }
        return sb.toString();
    }

    private String heading(Progression.Recipe r) {
        String type = Names.path(r.info.type);
        String station = r.station == null ? null : text.item(r.station);
        // Type checks run in this order, so a type containing several keywords takes the first
        // match.
        if (type.contains("smelting") || type.contains("blasting"))
            return station == null ? "Smelt it:" : "Smelt it in a " + station + ":";
        if (type.contains("smoking") || type.contains("campfire"))
            return station == null ? "Cook it:" : "Cook it on a " + station + ":";
        // Always names the vanilla stonecutter, whatever the recipe's station.
        if (type.contains("stonecutting")) return "Cut it in a " + text.item("minecraft:stonecutter") + ":";
        if (type.contains("smithing"))
            return "Make it at a " + text.item("minecraft:smithing_table") + " from:";
        // Only modded non-crafting types without a station are named by their recipe kind.
        if (station == null && !r.info.isCrafting() && !Names.namespace(r.info.type).equals("minecraft")
            && !r.info.type.startsWith("evtetro:")) {
            String kind = recipeKind(r.info.type);
            // The article depends on the first letter: "Infusion" gives "an Infusion recipe".
            return "From " + ("AEIOU".indexOf(kind.charAt(0)) >= 0 ? "an " : "a ") + kind + " recipe:";
        }
        return station != null ? "Make it " + on(r.station) + " " + station + " from:" : "Craft it from:";
    }

    /** "on a" for stations that are surfaces, "in a" for the rest. */
    private static String on(String station) {
        // Any word of the id in this list makes it a surface.
        for (String t : Names.tokens(station))
            if (Set.of("board", "table", "rack", "altar", "pedestal", "bench", "workbench",
                "anvil", "stand", "plate", "slab", "grill", "stove", "campfire").contains(t)) return "on a";
        return "in a";
    }

    /** What a recipe type is called, in the pack's own words for it. */
    private String recipeKind(String type) {
        return recipeKind(text, type);
    }

    /** The recipe type's name from the language keys recipe viewers use; the id's last word as a last resort. */
    static String recipeKind(Text text, String type) {
        String ns = Names.namespace(type);
        String p = Names.path(type);
        // The segment after the last '/', or the whole path when there is none.
        String last = p.substring(p.lastIndexOf('/') + 1);
        // Keys are tried in this order, and the first one that passes the check below wins.
        for (String k : new String[]{
            "emi.category." + ns + "." + p.replace('/', '.'), "emi.category." + ns + "." + last,
            "jei." + ns + "." + last, "jei.category." + ns + "." + last, ns + ".jei." + last,
            ns + ".jei.category." + last,
            "rei.category." + ns + "." + last, "category." + ns + "." + last,
            "recipe." + ns + "." + last, ns + ".recipe." + last, "recipe_type." + ns + "." + last,
            "gui." + ns + ".jei.category." + last}) {
            String v = Text.lit(text.english(k));
            // Only a short name that starts with a letter and has no format placeholder.
            if (!v.isEmpty() && v.length() <= 40 && !v.contains("%")
                && Character.isLetter(v.charAt(0))) return v;
        }
        return Names.prettify(last);
    }

    /** One line for a recipe input: the item, what else fits the slot, and where to get it. */
    private String bullet(Progression.Recipe r, int slotIndex) {
        Set<String> slot = r.inputs.get(slotIndex);
        // Callers only pass slots whose cheapest item is known.
        String c = prog.cheapest(slot);
        String family = family(r, slotIndex);
        // A whole family stands alone, without a single item or source.
        if (family != null && family.startsWith("any ")) return "&7\u2022&r " + family;
        String name = text.item(c);
        if (family != null) { // name the cheapest item first, the alternative in parentheses
            // 4 is the length of " or ". With the family "Oak Log or Birch Log" and the cheapest
            // "Birch Log", this gives "Birch Log (or Oak Log)".
            String other = family.startsWith(name + " or ") ? family.substring(name.length() + 4)
                : family.endsWith(" or " + name) ? family.substring(0, family.length() - name.length() - 4)
                : null;
            name = other == null ? family : name + " &7(or " + other + ")&r";
        }
        String where = source(c);
        return "&7\u2022&r " + name + (where == null ? "" : " &7\u2014 " + where + "&r");
    }

    /**
     * A reader-facing name for a slot that takes several items: "A or B" for two, the tag's name for a
     * single-tag slot, or the last word most of the items share. Null when none fits.
     */
    private String family(Progression.Recipe r, int slotIndex) {
        Set<String> slot = r.inputs.get(slotIndex);
        // A slot with fewer than two items has no family.
        if (slot == null || slot.size() < 2) return null;
        if (slot.size() == 2) {
            List<String> two = new ArrayList<>(slot);
            String a = text.item(two.get(0)), b = text.item(two.get(1));
            // Two items with the same display name collapse to one name.
            return a.equals(b) ? a : a + " or " + b;
        }
        // A slot filled from a single tag is named after the tag.
        RecipeInfo.Ingredient ing = slotIndex < r.info.inputs.size() ? r.info.inputs.get(slotIndex) : null;
        if (ing != null && ing.items.isEmpty() && ing.tags.size() == 1) {
            String name = tagName(ing.tags.get(0));
            if (name != null) return "any " + name;
        }
        // Otherwise, a last word shared by at least half the items names the family.
        Map<String, Integer> lastWords = new HashMap<>();
        for (String i : slot) {
            List<String> t = Names.tokens(i);
            String last = t.isEmpty() ? "" : t.get(t.size() - 1);
            lastWords.merge(last, 1, Integer::sum);
        }
        Map.Entry<String, Integer> top = null;
        for (var e : lastWords.entrySet()) if (top == null || e.getValue() > top.getValue()) top = e;
        // The shared last word needs at least three characters and must cover at least half the
        // slot. For example, 3 of 5 items qualifies and 2 of 5 does not.
        if (top == null || top.getKey().length() < 3 || top.getValue() * 2 < slot.size()) return null;
        String word = Names.prettify(top.getKey());
        // An "s" is added unless the word already ends in one.
        return "any " + (word.endsWith("s") ? word : word + "s");
    }

    /**
     * A tag's reader-facing name. A one-part path is its own name, a two-part path "kind/what" reads
     * "what kind"; anything deeper, blank, or longer than three words gets none.
     */
    static String tagName(String tag) {
        String path = Names.path(tag);
        // The check is > 0, so a path that starts with "_that_" keeps it.
        int that = path.indexOf("_that_"); // drop a qualifying clause
        if (that > 0) path = path.substring(0, that);
        String[] parts = path.split("/");
        String name;
        // For "ingots/iron", the name is the prettified "iron" followed by the prettified
        // "ingots".
        if (parts.length == 1) name = Names.prettify(parts[0]);
        else if (parts.length == 2) name = Names.prettify(parts[1]) + " " + Names.prettify(parts[0]);
        else return null;
        // Names of more than three words are rejected.
        return name.isBlank() || name.split(" ").length > 3 ? null : name;
    }

    /** Pretty names of a recipe's item inputs, in order, skipping the station. */
    private List<String> inputNames(Progression.Recipe r, String except) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < r.inputs.size(); i++) {
            String c = prog.cheapest(r.inputs.get(i));
            // The item being described is skipped so it is never listed as its own input. Repeated
            // names appear once.
            if (c == null || c.equals(r.station) || c.equals(except)) continue;
            // A slot that accepts a family is named as that family.
            String family = family(r, i);
            String name = family != null ? family : text.item(c);
            if (!names.contains(name)) names.add(name);
        }
        return names;
    }

    /** Items gotten by using a container on something in the world. */
    private static final Map<String, String> INTERACTIONS = Map.of(
        "minecraft:water_bucket", "fill a Bucket with water",
        "minecraft:lava_bucket", "fill a Bucket with lava",
        "minecraft:milk_bucket", "milk a Cow with a Bucket",
        "minecraft:powder_snow_bucket", "scoop Powder Snow with a Bucket",
        "minecraft:honey_bottle", "use a Glass Bottle on a full Beehive",
        "minecraft:potion", "fill a Glass Bottle with water",
        "minecraft:dragon_breath", "catch the Ender Dragon's breath in a Glass Bottle");

    Progression.Recipe recipeFor(String item, boolean plainOnly, boolean fallback) {
        return recipeFor(item, plainOnly, fallback, ns -> true);
    }

    /**
     * The lowest-scoring recipe that makes this item and isn't a reverse recipe; with {@code fallback},
     * the first non-circular reverse one when there is none. {@code ok} filters by the recipe's namespace.
     */
    private Progression.Recipe recipeFor(String item, boolean plainOnly, boolean fallback,
                                         java.util.function.Predicate<String> ok) {
        Progression.Recipe best = null;
        int bestScore = Integer.MAX_VALUE;
        Progression.Recipe last = null;
        for (Progression.Recipe r : prog.producers.getOrDefault(item, List.of())) {
            if (plainOnly && !plain(r)) continue;
            // Recipes in the evtetro namespace are filtered as if they were minecraft ones.
            if (!ok.test(Names.namespace(r.info.id).equals("evtetro") ? "minecraft" : Names.namespace(r.info.id))) continue;
            if (isReverse(r, item)) {
                // Only the first non-circular reverse recipe is kept, and it is returned only when
                // fallback is set and no other recipe qualifies.
                if (last == null && !circular(r, item)) last = r;
                continue;
            }
            int score = score(r);
            if (r == prog.best.get(item)) score--; // ties go to the progression's chosen recipe
            if (score < bestScore) { best = r; bestScore = score; }
        }
        // The sentinel from score, Integer.MAX_VALUE / 4, marks a recipe with an unsourced slot,
        // so such a recipe is never returned as best.
        if (best != null && bestScore < Integer.MAX_VALUE / 4) return best;
        return fallback ? last : null;
    }

    private static boolean plain(Progression.Recipe r) {
        // A recipe is plain when its type is not evtetro's and its station is absent or
        // vanilla.
        return !r.info.type.startsWith("evtetro:")
            && (r.station == null || Names.namespace(r.station).equals("minecraft"));
    }

    /** Lower is better: the deepest ingredient counts most, then feature-block ingredients, then blasting or smoking. */
    private int score(Progression.Recipe r) {
        // Example: deepest ingredient depth 2 and of unknown origin (+4) gives worst 6, so 60. One
        // feature-block ingredient that drops something else adds 2, and a blasting type adds 1,
        // for 63.
        int worst = 0;
        int extra = 0;
        for (Set<String> slot : r.inputs) {
            String c = prog.cheapest(slot);
            // This sentinel is what recipeFor tests for.
            if (c == null) return Integer.MAX_VALUE / 4;
            // An ingredient of unknown origin counts as deeper.
            boolean known = prog.hasRecipe(c) || prog.natural.contains(c) || Names.namespace(c).equals("minecraft");
            worst = Math.max(worst, prog.depthOf(c) + (known ? 0 : 4));
            if (data.featureBlocks.contains(c)
                && data.blockDrops.getOrDefault(c, Set.of()).stream().anyMatch(d -> !d.equals(c))) extra += 2;
        }
        String type = Names.path(r.info.type);
        boolean cooked = type.contains("blasting") || type.contains("smoking");
        return worst * 10 + extra + (cooked ? 1 : 0);
    }

    /** True when every route into this recipe goes back through the item, so it isn't a route. */
    private boolean circular(Progression.Recipe r, String item) {
        // Every ingredient of every slot must be made only from recipes that use the item and must
        // not occur naturally. One exception ends the check. A recipe with no inputs counts as
        // circular.
        for (Set<String> slot : r.inputs) for (String i : slot) {
            List<Progression.Recipe> makers = prog.producers.getOrDefault(i, List.of());
            boolean onlyFromItem = !makers.isEmpty() && !prog.natural.contains(i)
                && makers.stream().allMatch(m -> m.inputs.stream().anyMatch(sl -> sl.contains(item)));
            if (!onlyFromItem) return false;
        }
        return true;
    }

    /** Reverse recipes exist (packing, unpacking) but are never a good way to obtain an item. */
    private boolean isReverse(Progression.Recipe r, String item) {
        List<Set<String>> slots = new ArrayList<>();
        // A slot that holds the station is not an input for this test. With only station slots
        // left, the recipe is never reverse.
        for (Set<String> slot : r.inputs) if (r.station == null || !slot.contains(r.station)) slots.add(slot);
        if (slots.isEmpty()) return false;
        String type = Names.path(r.info.type);
        // A smelting or blasting recipe whose one slot takes four or more items counts as reverse.
        if (slots.size() == 1 && slots.get(0).size() >= 4 && (type.contains("smelting") || type.contains("blasting"))) return true;
        String only = null;
        for (Set<String> slot : slots) {
            // Every remaining slot must take exactly one item, and it must be the same item. Any
            // other slot means the recipe is not reverse.
            if (slot.size() == 1 && (only == null || slot.contains(only))) only = slot.iterator().next();
            else return false;
        }
        // A recipe counts as reverse when its only non-station input is the result itself or
        // something made from the result. For example, ingots from a block count, because the
        // block is among the ingot's consumers.
        return only.equals(item) || prog.consumers.getOrDefault(item, Set.of()).contains(only);
    }

    /** Sources we know well enough to state in line. */
    private static final Map<String, String> VANILLA_SOURCES = Map.ofEntries(
        Map.entry("minecraft:egg", "laid by Chickens"),
        Map.entry("minecraft:scute", "dropped by baby Turtles as they grow up"),
        Map.entry("minecraft:turtle_scute", "dropped by baby Turtles as they grow up"),
        Map.entry("minecraft:armadillo_scute", "shed by Armadillos"),
        Map.entry("minecraft:honeycomb", "shear a full Beehive"),
        Map.entry("minecraft:wheat_seeds", "break Grass"),
        Map.entry("minecraft:carved_pumpkin", "use Shears on a Pumpkin"),
        Map.entry("minecraft:cocoa_beans", "from Cocoa pods on Jungle trees"),
        Map.entry("minecraft:glowstone_dust", "from Glowstone in the Nether"),
        Map.entry("minecraft:glowstone", "found in the Nether"),
        Map.entry("minecraft:chorus_fruit", "from Chorus Plants in the End"),
        Map.entry("minecraft:chorus_flower", "found on Chorus Plants in the End"),
        Map.entry("minecraft:nether_wart", "found growing in Nether Fortresses"),
        Map.entry("minecraft:obsidian", "made where water flows onto still lava"));

    /** A short phrase saying where to get an item, or null when nothing is known. */
    String source(String item) {
        String known = VANILLA_SOURCES.get(item);
        if (known != null) return known;
        String interaction = INTERACTIONS.get(item);
        // An interaction phrase is used only when the item also has a recipe.
        if (interaction != null && prog.hasRecipe(item)) return interaction;
        if (data.featureBlocks.contains(item)) {
            String where = fewBiomes(item);
            return where == null ? "found in the world" : "found in " + where;
        }
        // Prefer sources from the item's own mod and vanilla.
        String ns = Names.namespace(item);
        Predicate<String> own = n -> n.equals(ns) || n.equals("minecraft");
        // Own-mod and vanilla sources are tried first, then own-mod and vanilla chests. The wider
        // search runs only when both find nothing.
        String found = source(item, own);
        if (found != null) return found;
        found = chests(item, own);
        if (found == null) {
            found = source(item, n -> true); // nothing from those: look anywhere
            if (found != null) return found;
            found = chests(item, n -> true);
        }
        // A crop found in chests can also be grown: say both.
        if (found != null && cropOf(item) != null) found += " (plant it to grow more)";
        return found;
    }

    /** Items hidden in generated structures, phrased for a reader. */
    private String chests(String item, java.util.function.Predicate<String> ok) {
        List<String> places = new ArrayList<>();
        for (var e : world.structureLoot.entrySet()) {
            if (e.getValue().contains(item) && ok.test(Names.namespace(e.getKey())))
                places.add(text.structure(e.getKey()));
        }
        return places.isEmpty() ? null : "in chests in " + Text.join(new ArrayList<>(new LinkedHashSet<>(places)), 2);
    }

    /** A non-feature block that drops this item and looks like its crop. */
    private String cropOf(String item) {
        for (var e : data.blockDrops.entrySet()) {
            if (e.getKey().equals(item) || data.featureBlocks.contains(e.getKey())) continue;
            if (e.getValue().contains(item) && cropLike(e.getKey(), item)) return e.getKey();
        }
        return null;
    }

    private static boolean cropLike(String block, String item) {
        String b = Names.path(block), i = Names.path(item);
        if (b.equals(i)) return false; // that is the block itself, not a crop
        if (stem(b).equals(stem(i))) return true;
        return sharesWord(block, item) && b.matches(".*(crop|crops|plant|plants|bush|stem|stems|panicles|vines?)$");
    }

    /** Where to get the item, trying mining, recipes, mob drops, growing and fishing in turn. */
    private String source(String item, java.util.function.Predicate<String> ok) {
        // The order matters: mining with a shared name, recipe or mobs, growing, any mining,
        // fishing, and last any recipe including a reverse one.
        String mined = minedFrom(item, true, ok);
        if (mined != null) return mined;
        Progression.Recipe r = recipeFor(item, true, false, ok);
        List<String> mobs = droppedBy(item, ok);
        // A recipe wins over mob drops unless it is single-kind, such as nine of one item packed
        // together. For single-kind recipes the mobs are named instead.
        if (r != null && (mobs.isEmpty() || !singleKind(r))) return made(r, item);
        if (!mobs.isEmpty()) {
            // Fishing is mentioned here only as a prefix to the mob list.
            String fished = data.fishing.contains(item) && ok.test(Names.namespace(item))
                ? "caught by fishing, or " : "";
            return fished + "dropped by " + Text.join(mobs, 3);
        }
        String grown = grownFrom(item, ok);
        if (grown != null) return grown;
        mined = minedFrom(item, false, ok);
        if (mined != null) return mined;
        if (data.fishing.contains(item) && ok.test(Names.namespace(item))) return "caught by fishing";
        r = recipeFor(item, false, true, ok);
        if (r != null) return made(r, item);
        return null;
    }

    /** A crafting recipe of two or more cells whose inputs, apart from the station, are all one item. */
    private static boolean singleKind(Progression.Recipe r) {
        // The recipe's declared slot count is used when there is one, otherwise the number of
        // resolved inputs.
        int cells = r.info.slots > 0 ? r.info.slots : r.inputs.size();
        if (!r.info.isCrafting() || cells < 2) return false;
        String only = null;
        for (Set<String> slot : r.inputs) {
            if (r.station != null && slot.contains(r.station)) continue;
            if (slot.size() == 1 && (only == null || slot.contains(only))) only = slot.iterator().next();
            else return false;
        }
        // Null only when every slot held the station, so such a recipe is not single-kind.
        return only != null;
    }

    /** Names of the creatures that drop the item, the item's own mod first. */
    private List<String> droppedBy(String item, java.util.function.Predicate<String> ok) {
        List<String> ids = new ArrayList<>();
        for (var e : data.entityDrops.entrySet()) {
            String id = e.getKey();
            // Vanilla mobs count when the language file names them; others only when they are known creatures.
            boolean vanilla = Names.namespace(id).equals("minecraft")
                && data.lang.containsKey("entity.minecraft." + Names.path(id));
            if (e.getValue().contains(item) && (vanilla || isCreature(id)) && ok.test(Names.namespace(id)))
                ids.add(id);
        }
        String ns = Names.namespace(item);
        // The item's own mod first, then vanilla, then the rest; wider-spawning mobs first within each.
        ids.sort(Comparator.<String>comparingInt(id -> Names.namespace(id).equals(ns) ? 0
                : Names.namespace(id).equals("minecraft") ? 1 : 2)
            .thenComparingInt(id -> -world.spawnBiomes.getOrDefault(id, Set.of()).size()));
        List<String> names = new ArrayList<>();
        for (String id : ids) {
            String n = text.entity(id);
            // Mobs that share a display name are listed once.
            if (!names.contains(n)) names.add(n);
        }
        return names;
    }

    private String made(Progression.Recipe r, String item) {
        List<String> names = inputNames(r, item);
        String type = Names.path(r.info.type);
        String station = r.station == null ? null : text.item(r.station);
        // When every input is the station or the item itself, only the station is named. Without a
        // station, there is no phrase.
        if (names.isEmpty()) return station == null ? null : "made " + on(r.station) + " " + station;
        // A smithing recipe with a known base reads as an upgrade of that base.
        Integer base = r.info.roles.get("base");
        if (type.contains("smithing") && base != null && base < r.inputs.size()
            && prog.cheapest(r.inputs.get(base)) != null)
            return "upgrade " + text.item(prog.cheapest(r.inputs.get(base))) + " at a "
                + text.item("minecraft:smithing_table");
        String what = Text.join(names, 3);
        if (type.contains("smelting") || type.contains("blasting"))
            return "smelt " + what + (station == null ? "" : " in a " + station);
        if (type.contains("smoking") || type.contains("campfire"))
            return "cook " + what + (station == null ? "" : " on a " + station);
        if (type.contains("stonecutting")) return "cut from " + what;
        // A modded recipe type is named in parentheses.
        if (station == null && !r.info.isCrafting() && !Names.namespace(r.info.type).equals("minecraft")
            && !r.info.type.startsWith("evtetro:"))
            return "made from " + what + " (" + recipeKind(r.info.type) + ")";
        return "made from " + what + (station == null ? "" : " " + on(r.station) + " " + station);
    }

    /**
     * Words too common to show that two names are related.
     */
    private static final Set<String> GENERIC = Set.of("raw", "ore", "deepslate", "block", "stone", "nether", "end", "the", "of");

    /** The natural block that drops this item, phrased with where it generates. */
    private String minedFrom(String item, boolean mainDrop, java.util.function.Predicate<String> ok) {
        String block = sourceBlock(item, mainDrop, ok);
        if (block == null) return null;
        String where = fewBiomes(block);
        // When the block and the item share an English name, the block reads as the item found in
        // place.
        if (english(block).equalsIgnoreCase(english(item)))
            return where == null ? "found in the world" : "found in " + where;
        return "from " + text.item(block) + (where == null ? "" : " in " + where);
    }

    /** The English name from the pack's language file, or the prettified path. */
    private String english(String id) {
        String ns = Names.namespace(id), path = Names.path(id);
        // The item key is tried before the block key.
        for (String k : new String[]{"item." + ns + "." + path, "block." + ns + "." + path}) {
            String v = data.lang.get(k);
            if (v != null && !v.isBlank()) return v;
        }
        return Names.prettify(path);
    }

    /**
     * A present feature block, other than the item itself, that drops the item. With {@code mainDrop}
     * the names must share a word. Blocks from the item's own mod win, then shorter names.
     */
    private String sourceBlock(String item, boolean mainDrop, java.util.function.Predicate<String> ok) {
        String block = null;
        for (String b : data.featureBlocks) {
            Set<String> drops = data.blockDrops.getOrDefault(b, Set.of());
            if (b.equals(item) || !drops.contains(item) || !prog.present(b) || !ok.test(Names.namespace(b))) continue;
            if (mainDrop && !sharesWord(b, item)) continue;
            // An own-mod block replaces one from another namespace. Within one namespace the
            // shorter display name wins, and otherwise the first block found is kept.
            boolean better = block == null
                || (Names.namespace(b).equals(Names.namespace(item)) && !Names.namespace(block).equals(Names.namespace(item)))
                || (Names.namespace(b).equals(Names.namespace(block)) && text.item(b).length() < text.item(block).length());
            if (better) block = b;
        }
        return block;
    }

    /**
     * The lazy group captures the shortest tier, so "needs_stone_tool" and "needs_stone_tools"
     * both give "stone".
     */
    private static final java.util.regex.Pattern NEEDS = java.util.regex.Pattern.compile("needs_([a-z_]+?)_tools?");
    /**
     * Tiers run lowest to highest.
     */
    private static final List<String> TIERS = List.of("wooden", "stone", "iron", "diamond", "netherite");

    /**
     * A GET line naming the block to break for the quest's item and the tool it needs, with a picture.
     * Null when the page already has a recipe, upgrade or brewing line.
     */
    private Line miningLine(Book.Quest q) {
        if (pictures == null || q.item == null || q.tasks.get(0).kind != Book.TaskKind.ITEM) return null;
        // Feature blocks are already described by the source line.
        if (data.featureBlocks.contains(q.item)) return null; // the source line already answers it
        for (String d : q.description) {
            // A page with a recipe, upgrade or brewing line gets no mining line.
            if (d.startsWith("Made from: ") || d.startsWith("Upgrade: ") || d.startsWith("Brew it at")) return null;
        }
        String ns = Names.namespace(q.item);
        // Blocks from the item's own mod or vanilla are tried before any namespace.
        String block = sourceBlock(q.item, true, n -> n.equals(ns) || n.equals("minecraft"));
        if (block == null) block = sourceBlock(q.item, true, n -> true);
        if (block == null) return null;
        String[] tool = tool(block);
        // Without a tier, only a pickaxe is worth naming.
        if (tool != null && tool[1] == null && !tool[0].equals("pickaxe")) tool = null;
        String sentence;
        if (tool == null) sentence = "Break " + text.item(block) + " to get it.";
        else {
            String what = (tool[1] == null ? "" : Names.prettify(tool[1]) + " ") + Names.prettify(tool[0]);
            sentence = "Mine it from " + text.item(block) + " with "
                + (what.matches("(?i)[aeiou].*") ? "an " : "a ") + what
                + (tool[1] == null ? "." : " or better.");
        }
        Line l = new Line(Part.GET, sentence);
        l.picture = pictures.mining(block, tool == null ? null : toolItem(tool), q.item);
        return l;
    }

    /** Block id to its tool type, and block id to its needed tier, built from the block tags on first use. */
    private Map<String, String> toolType, toolTier;

    private String[] tool(String block) {
        // Both maps are built together on the first call and reused after that.
        if (toolType == null) {
            toolType = new HashMap<>();
            toolTier = new HashMap<>();
            for (String type : new String[]{"pickaxe", "axe", "shovel", "hoe"})
                for (String b : data.registryTagMembers("block", "minecraft:mineable/" + type))
                    toolType.putIfAbsent(b, type);
            // The highest tier a block's tags ask for wins.
            for (String tag : data.registryTags.getOrDefault("block", Map.of()).keySet()) {
                Matcher m = NEEDS.matcher(Names.path(tag));
                if (!m.matches()) continue;
                // "wood" is treated as "wooden" so that it ranks with the listed tiers.
                String tier = m.group(1).equals("wood") ? "wooden" : m.group(1);
                for (String b : data.registryTagMembers("block", tag)) {
                    String had = toolTier.get(b);
                    if (had == null || rank(tier) > rank(had)) toolTier.put(b, tier);
                }
            }
        }
        String type = toolType.get(block);
        if (type == null) return null;
        String tier = toolTier.get(block);
        // A wooden or gold tier counts as no tier, so no tier is named.
        return new String[]{type, tier == null || tier.equals("wooden") || tier.equals("gold") ? null : tier};
    }

    /**
     * A tier not in TIERS ranks above all of them, so it overrides any known tier.
     */
    private static int rank(String tier) { int i = TIERS.indexOf(tier); return i < 0 ? TIERS.size() : i; }

    /** A tool to draw for the line: the tier if the pack has one, same-type iron otherwise. */
    private String toolItem(String[] tool) {
        // With no tier, the wooden tool is looked for. If no tool of the tier is found, the iron
        // one of the same type is drawn.
        String tier = tool[1] == null ? "wooden" : tool[1];
        String vanilla = "minecraft:" + tier + "_" + tool[0];
        if (prog.present(vanilla)) return vanilla;
        // Any known item whose path is tier_type matches, in any namespace.
        for (String i : prog.knownItems)
            if (Names.path(i).equals(tier + "_" + tool[0])) return i;
        return "minecraft:iron_" + tool[0];
    }

    private static boolean sharesWord(String a, String b) {
        Set<String> ta = new HashSet<>();
        for (String t : Names.tokens(a)) ta.add(stem(t));
        for (String t : Names.tokens(b))
            if (!GENERIC.contains(t) && t.length() > 2 && ta.contains(stem(t))) return true;
        return false;
    }

    private static String stem(String w) {
        // Requiring length over 4 leaves short words alone. "potatoes" becomes "potato".
        if (w.endsWith("oes") && w.length() > 4) return w.substring(0, w.length() - 2); // potatoes -> potato
        // A trailing "ss" is kept, as in "glass". Words of three characters or fewer are not cut.
        if (w.endsWith("s") && !w.endsWith("ss") && w.length() > 3) return w.substring(0, w.length() - 1);
        return w;
    }

    /** Name the biomes a natural block generates in when there are one or two, else its dimension if not the overworld. */
    private String fewBiomes(String thing) {
        List<String> biomes = new ArrayList<>();
        for (var e : world.biomeNatural.entrySet()) {
            if (e.getValue().contains(thing)) biomes.add(text.biome(e.getKey()));
        }
        // Only one or two biomes are named. More than that falls back to the dimension.
        if (!biomes.isEmpty() && biomes.size() <= 2) return Text.join(biomes, 2);
        Set<String> dims = new LinkedHashSet<>();
        for (var e : world.biomeNatural.entrySet()) {
            // Biomes with no known dimension count as "?".
            if (e.getValue().contains(thing)) dims.add(world.biomeDimension.getOrDefault(e.getKey(), "?"));
        }
        for (var e : data.noiseBlocks.entrySet()) {
            if (e.getValue().contains(thing)) {
                String d = noiseDimension(e.getKey());
                dims.add(d == null ? "?" : d);
            }
        }
        // No dimension, or more than one, gives no phrase.
        if (dims.size() != 1) return null;
        String dim = dims.iterator().next();
        // Unknown and overworld are never named.
        return dim.equals("?") || dim.equals("minecraft:overworld") ? null : dimensionName(dim);
    }

    /** A dimension's reader-facing name. */
    private String dimensionName(String dim) {
        return switch (dim) {
            case "minecraft:the_nether" -> "the Nether";
            case "minecraft:the_end" -> "the End";
            default -> text.dimension(dim);
        };
    }

    /** The dimension that uses a noise settings id, or null when none is known. */
    private String noiseDimension(String noise) {
        // Vanilla noise settings are fixed. Others are matched against each dimension's generator
        // settings, and the first match wins.
        return switch (noise) {
            case "minecraft:nether" -> "minecraft:the_nether";
            case "minecraft:end" -> "minecraft:the_end";
            case "minecraft:overworld", "minecraft:large_biomes", "minecraft:amplified",
                "minecraft:caves", "minecraft:floating_islands" -> "minecraft:overworld";
            default -> {
                for (var d : data.dimensions.entrySet()) {
                    Map<String, Object> gen = Json.asMap(d.getValue().get("generator"));
                    if (gen != null && gen.get("settings") instanceof String s && noise.equals(Names.normalize(s)))
                        yield d.getKey();
                }
                yield null;
            }
        };
    }

    /** "grow <seeds>" when a non-feature block named like the item drops both the item and a seed. */
    private String grownFrom(String item, java.util.function.Predicate<String> ok) {
        for (var e : data.blockDrops.entrySet()) {
            if (!data.featureBlocks.contains(e.getKey()) && e.getValue().contains(item)
                && ok.test(Names.namespace(e.getKey()))
                && sharesWord(e.getKey(), item))
                for (String other : e.getValue())
                    if (!other.equals(item) && prog.present(other)) {
                        List<String> t = Names.tokens(other);
                        // The block must also drop another present item whose id has a "seed" or
                        // "seeds" word.
                        if (t.contains("seeds") || t.contains("seed")) return "grow " + text.item(other);
                    }
        }
        return null;
    }

    /** Whether the id is a known creature of its namespace. */
    private boolean isCreature(String id) {
        return world.creaturesByNs.getOrDefault(Names.namespace(id), List.of()).contains(id);
    }
}
