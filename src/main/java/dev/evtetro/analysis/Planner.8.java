package dev.evtetro.analysis;

import dev.evtetro.Config;
import dev.evtetro.book.Book;
import dev.evtetro.reference.ReferenceHints;
import dev.evtetro.scan.ModInfo;
import dev.evtetro.scan.PackData;
import dev.evtetro.util.Names;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class Planner {
    private final Config cfg;
    private final PackData data;
    private final Progression prog;
    private final ReferenceHints hints;
    private final Text text;
    private final WorldIndex world;
    private final Guides guides;
    /** Ids of the mods the book covers. */
    public final Set<String> covered = new HashSet<>();

    /** One guide quest per workstation of the covered mods: what it does and what it makes. */
    private Book.Chapter coveredStationGuides() {
        Book.Chapter ch = new Book.Chapter("evtetro/workstation_guides");
        ch.title = "Workstation Guides";
        ch.filename = "workstation_guides";
        ch.subtitle.add("How to use the workstations of your mods: what each one does and what it makes.");
        List<String> stations = new ArrayList<>();
        for (String station : prog.stationTypes.keySet()) {
            String owner = data.namespaceOwner.get(Names.namespace(station));
            if (owner != null && covered.contains(owner) && !Names.namespace(station).equals("minecraft")
                    && prog.knownItems.contains(station)) stations.add(station);
        }
        // Sorting by owning mod first keeps each mod's stations together, which the row break
        // below relies on.
        stations.sort(Comparator.comparing((String st) -> data.namespaceOwner.get(Names.namespace(st)))
                .thenComparing(data::displayName));
        // one row per mod, at most six guides wide
        String lastMod = null;
        int col = 0, row = 0;
        for (String station : stations) {
            List<String> lines = stationGuide(station, prog.stationTypes.get(station),
                    Book.Quest.of("evtetro/none"));
            // Stations with no guide text are skipped before the column counter moves, so they
            // leave no gap.
            if (lines.isEmpty()) continue;
            String mod = data.namespaceOwner.get(Names.namespace(station));
            // A new row starts when the mod changes or six guides already sit in the row. The
            // seventh guide of one mod goes to x=0 on the next row, and rows and columns are 1.6
            // apart.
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
            q.x = col * 1.6;
            q.y = row * 1.6;
            col++;
            ch.quests.add(q);
        }
        // Null, not an empty chapter, when no station yields a guide.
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
        String said = String.join(" ", stationQuest.description).toLowerCase(Locale.ROOT);
        // What it does: categories from the viewer keys, notes from the keys under them.
        List<String> names = new ArrayList<>();
        List<String> notes = new ArrayList<>();
        for (String type : types) {
            String key = viewerKey(type);
            if (key == null) continue;
            String name = text.key(key, "");
            if (!name.isBlank() && !names.contains(name)) names.add(name);
            for (Map.Entry<String, String> l : data.lang.entrySet()) {
                String v = l.getValue();
                // Only keys directly under the category key count. Values with % are format
                // templates and are skipped.
                if (!l.getKey().startsWith(key + ".") || v == null || v.contains("%")) continue;
                // A note needs at least three words and at most 80 characters. Only three notes
                // are kept across all types.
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
            // A lang key counts as viewer instructions when it contains the station's path, "jei"
            // or "emi", and "info" or "desc", and its value is over 20 characters.
            if (k.contains(Names.path(station)) && (k.contains("jei") || k.contains("emi"))
                    && (k.contains("info") || k.contains("desc")) && l.getValue() != null
                    && l.getValue().length() > 20) {
                String n = text.key(l.getKey(), "");
                // The said check is a lower-cased substring match against the quest's own
                // description.
                if (!n.isBlank() && !said.contains(Text.lit(l.getValue()).toLowerCase(Locale.ROOT)))
                    how.add(n);
            }
        }
        // Ponder scenes, if the mod has any
        String what = null;
        for (String[] scene : ponderScenes(station)) {
            // A scene whose header key is missing has null in slot 0, so the first scene that has
            // a header supplies the fallback description.
            if (what == null && scene[0] != null) what = scene[0];
            // skip steps already said in the quest
            for (int i = 1; i < scene.length && how.size() < 8; i++) {
                if (!said.contains(Text.lit(data.lang.get(scene[i])).toLowerCase(Locale.ROOT)))
                    how.add(text.key(scene[i], ""));
            }
            // a Ponder line that ends mid-list ("fill it with:") is left open: drop it
            while (!how.isEmpty() && how.size() < scene.length - 1) {
                // Entries in how are key references wrapped in braces; stripping them recovers the
                // lang key so its raw value can be checked. A missing key becomes "null", which
                // ends with none of the marks and stops the loop.
                String last = String.valueOf(data.lang.get(how.get(how.size() - 1).replaceAll("^\\{|}$", ""))).trim();
                if (last.endsWith(",") || last.endsWith(":") || last.endsWith("...")) how.remove(how.size() - 1);
                else break;
            }
        }
        // The Ponder header stands in only when no viewer category names were found. The
        // prettified type ids are the last resort, three at most.
        if (names.isEmpty() && what != null) out.add("&6What it does:&r " + text.key(what, ""));
        else if (names.isEmpty() && out.isEmpty()) {
            List<String> kinds = new ArrayList<>();
            for (String type : types) kinds.add(Text.lit(Names.prettify(type)));
            out.add("&6What it does:&r " + Text.join(kinds, 3));
        }
        // The guidebook note is used only when nothing else says how to use the station.
        if (how.isEmpty() && cfg.includeGuidebooks) {
            Set<String> hints = new LinkedHashSet<>();
            for (String type : types) hints.addAll(Names.tokens(Names.path(type)));
            String name = data.displayName(station);
            Guides.Note n = guides.forAction(Names.namespace(station), "use the " + name, name, Set.of(station), hints);
            if (n != null && !said.contains(Text.lit(n.text).toLowerCase(Locale.ROOT)))
                how.add("&7&o" + Text.lit(n.text) + "&r");
        }
        // How-to lines follow the viewer notes in one "How to use it" section.
        notes.addAll(how);
        // Key facts from the detected recipe types: what it needs and what it produces.
        List<String> needs = new ArrayList<>();
        Set<String> containers = new LinkedHashSet<>();
        boolean heat = false, fluid = false, power = false;
        List<Progression.Recipe> mine = new ArrayList<>();
        for (Progression.Recipe r : prog.recipes) {
            if (!types.contains(r.info.type)) continue;
            mine.add(r);
            Set<String> w = r.info.words == null ? Set.of() : r.info.words;
            heat |= w.contains("heated") || w.contains("superheated");
            fluid |= w.contains("fluid") || w.contains("fluids") || w.contains("fluidingredient") || w.contains("fluid_ingredient");
            power |= w.contains("energy") || w.contains("power") || w.contains("fe");
            if (r.info.container != null && !Names.path(r.info.container).equals("air")) containers.add(r.info.container);
        }
        // No recipe of these types means no guide, even if text was found above;
        // coveredStationGuides then skips the station.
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
        // Stations that don't cook loop over nothing, so no heater line is built for them.
        for (String tag : cooks ? blockTags.keySet() : Set.<String>of()) {
            if (!Names.namespace(tag).equals(Names.namespace(station)) || !Names.path(tag).contains("heat_source")) continue;
            // the mod's own heaters first, then vanilla ones, then the rest
            List<String> members = new ArrayList<>(data.registryTagMembers("block", tag));
            String home = Names.namespace(station);
            // Stable sort: the station's own mod's blocks, then vanilla, then others, each group
            // in tag order.
            members.sort(java.util.Comparator.comparingInt(m -> Names.namespace(m).equals(home) ? 0
                                : Names.namespace(m).equals("minecraft") ? 1 : 2));
            for (String blk : members) {
                String n = text.item(blk);
                // Heaters are deduplicated by display name, and only known items are listed.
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
        java.util.function.Predicate<String> mod = i -> own != null
                && own.equals(data.namespaceOwner.get(Names.namespace(i)));
        // Order: recipes with a non-decorative first output, then outputs of the station's own
        // mod, then fewer input slots, then recipe id so the pick is repeatable.
        mine.sort(java.util.Comparator.<Progression.Recipe>comparingInt(
                r -> (r.outputs.isEmpty() || prog.decorative(r.outputs.get(0))) ? 1 : 0)
                .thenComparingInt(r -> (!r.outputs.isEmpty() && mod.test(r.outputs.get(0))) ? 0 : 1)
                .thenComparingInt(r -> r.inputs.size())
                .thenComparing(r -> r.info.id));
        Set<String> shown = new HashSet<>();
        for (Progression.Recipe r : mine) {
            // At most two examples are shown.
            if (examples.size() >= 2) break;
            if (r.outputs.isEmpty()) continue;
            String outItem = r.outputs.get(0);
            // A fill/wash recipe echoes its input ("copper plate + water → copper plate") reads as nonsense. Skip them
            List<String> ins = new ArrayList<>();
            boolean same = false;
            for (Set<String> slot : r.inputs) {
                if (slot.isEmpty() || slot.contains(station)) continue;
                String first = slot.iterator().next();
                // An input echoes the result when its slot accepts the output or its first option
                // has the same display name, ignoring case.
                same |= slot.contains(outItem) || data.displayName(first)
                        .equalsIgnoreCase(data.displayName(outItem));
                String n = text.item(first);
                if (!ins.contains(n)) ins.add(n);
            }
            // shown.add runs last, so an output is marked as shown only after its ingredient
            // checks pass.
            if (same || ins.isEmpty() || ins.size() > 3 || !shown.add(outItem)) continue;
            if (!prog.knownItems.contains(outItem)) continue;
            examples.add("&7•&r " + String.join(" + ", ins) + " → " + text.item(outItem));
        }
        // Needs alone make no guide: without names, notes or examples the station is dropped.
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
        String prefix = ns + ".ponder.";
        Map<String, java.util.TreeMap<Integer, String>> texts = new java.util.TreeMap<>();
        Map<String, String> headers = new HashMap<>();
        for (String k : data.lang.keySet()) {
            if (!k.startsWith(prefix)) continue;
            String rest = k.substring(prefix.length());
            int dot = rest.lastIndexOf('.');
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
            // Names of three characters or fewer only match through the scene id, not the header
            // text. Otherwise the header must contain the name or its plural with an added "s".
            boolean about = e.getKey().equals(path)
                    || (name.length() > 3 && (h.contains(name) || h.contains(name.endsWith("s") ? name : name + "s")));
            // The two-scene cap is applied while scenes are walked in alphabetical order, so the
            // sort below only reorders the two already kept; a scene filed under the machine's own
            // path that sorts third alphabetically is never taken.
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
            // Names must be non-blank, at most 40 characters, and free of format placeholders.
            if (v == null || v.isBlank() || v.contains("%") || v.length() > 40) continue;
            if (!k.contains(ns)) continue;
            String[] parts = k.split("\\.");
            String last = parts[parts.length - 1];
            // Matching ignores underscores, so a key ending "itemapplication" matches type path
            // "item_application".
            if (!last.equals(path) && !last.replace("_", "").equals(flat)) continue;
            // the key must say that it belongs to a recipe viewer
            boolean viewer = false;
            for (String part : parts) viewer |= VIEWER_WORDS.contains(part);
            if (!viewer) continue;
            // The shortest key wins; among equal lengths, the first one met is kept.
            if (best == null || k.length() < best.length()) best = k;
        }
        return best;
    }

    private void writeItemText(ModPlan p, Book.Quest q, String item) {
        // What the title alone doesn't tell: what kind of thing this is.
        boolean station = prog.stationTypes.containsKey(item), gear = Taxonomy.isGear(item);
        // Items found naturally are treated as having no recipe.
        Progression.Recipe r = prog.natural.contains(item) ? null : prog.best.get(item);
        // Subtitle precedence: workstation, then equipment, then resource, then key component
        // (used in three or more recipes). An item fitting none keeps its subtitle.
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
            for (String type : prog.stationTypes.get(item))
                for (Progression.Recipe rr : prog.recipes) {
                    if (rr.info.type.equals(type)) made.addAll(rr.outputs);
                    if (made.size() > 12) break;
                }
            // A station that outputs itself doesn't list itself.
            made.remove(item);
            if (!made.isEmpty()) listNote(q, "Use it to make: " + Text.join(itemNames(new ArrayList<>(made)), 4) + ".",
                    new ArrayList<>(made));
        }
        // A smithing template: say what it upgrades and with what
        List<String> upgradesTo = templateUses == null ? null : templateUses.get(item);
        if (upgradesTo == null && smithingTemplates().contains(item)) upgradesTo = templateUses.get(item);
        if (upgradesTo != null) {
            q.subtitle = "Smithing template";
            if (text.templateName(item) != null) q.title = text.item(item);
            List<String> pairs = new ArrayList<>();
            for (String out : upgradesTo) {
                String[] u = upgrades().get(out);
                pairs.add(text.item(u[1]) + " → " + text.item(out));
                // At most four upgrades are listed; " and more" marks the rest.
                if (pairs.size() >= 4) break;
            }
            // Only the first upgrade's addition is named, for all listed upgrades.
            String addition = upgrades().get(upgradesTo.get(0))[2];
            q.description.add("Use it at a " + text.item("minecraft:smithing_table") + " with " + text.item(addition)
                    + " to upgrade: " + String.join(", ", pairs) + (upgradesTo.size() > 4 ? " and more" : "") + ".");
        }
        // A template that has a recipe but isn't itself an upgrade result shows where it comes
        // from instead of its recipe.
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
                // Items of this mod come first because false sorts before true; then higher scores
                // come first.
                top.sort(java.util.Comparator.comparing((String u) -> !p.owns(u))
                        .thenComparing(java.util.Comparator.<String>comparingDouble(this::score).reversed()));
                listNote(q, "Used to make: " + Text.join(itemNames(top), 3) + ".", top);
            }
        }
        // Ensures no quest is left with an empty description.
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
        if (up != null) {
            q.description.add(up);
            return;
        }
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
            if (e.getValue().contains(item) && isCreature(e.getKey())) mobs.add(text.entity(e.getKey()));
        }
        boolean fish = data.fishing.contains(item);
        if (fish) out.add("Caught by fishing.");
        if (!mobs.isEmpty()) out.add("Dropped by: " + Text.join(mobs, 3) + ".");
        List<String> places = new ArrayList<>();
        for (Map.Entry<String, Set<String>> e : world.structureLoot.entrySet()) {
            if (e.getValue().contains(item)) places.add(text.structure(e.getKey()));
        }
        // Several structures can share a display name, so names are deduplicated in order.
        if (!places.isEmpty()) out.add("Found in the chests of: " + Text.join(new ArrayList<>(new LinkedHashSet<>(places)), 3) + ".");
        List<String> biomes = new ArrayList<>();
        for (Map.Entry<String, Set<String>> e : world.biomeNatural.entrySet()) {
            if (e.getValue().contains(item)) biomes.add(text.biome(e.getKey()));
        }
        if (!biomes.isEmpty()) out.add("Found naturally in: " + Text.join(biomes, 3) + ".");
        else if (prog.natural.contains(item)) out.add("Found naturally in the world.");
        // Loot chests are mentioned only when no other source is known.
        if (out.isEmpty() && inAnyChest(item)) out.add("Look for it in loot chests.");
        return out;
    }

    /** The quests that lead into the mod's own dimensions and biomes, with the place's name; dimensions first. */
    private Map<Book.Quest, String> areaAnchors(ModPlan p) {
        Map<Book.Quest, String> out = new LinkedHashMap<>();
        for (Map.Entry<String, Book.Quest> e : p.placeQuest.entrySet())
            if (data.dimensions.containsKey(e.getKey()) && p.owns(e.getKey()))
                out.put(e.getValue(), text.dimension(e.getKey()));
        // A quest already anchoring a dimension is not relabelled with a biome.
        for (Map.Entry<String, Book.Quest> e : p.placeQuest.entrySet())
            if (data.biomes.containsKey(e.getKey()) && p.owns(e.getKey()) && !out.containsKey(e.getValue()))
                out.put(e.getValue(), text.biome(e.getKey()));
        return out;
    }

    /** A mod's quests as chapters: one chapter, or several parts when there are too many quests. */
    private List<Book.Chapter> toChapters(ModPlan p) {
        // The memo is keyed by quest identity and filled by depthOf, so each mod's chapter split
        // starts with no depths left over from earlier plans.
        depthMemo.clear();
        List<Book.Chapter> out = new ArrayList<>();
        List<Book.Quest> all = new ArrayList<>(p.quests.values());
        // Settings below 5, including zero or negative, are raised to 5.
        int limit = Math.max(5, cfg.questsPerChapter);
        if (all.size() <= limit) {
            Book.Chapter ch = newChapter("mod/" + p.mod.id, p.name, p.mod.id, p);
            ch.quests.addAll(all);
            ch.subtitle.add(summary(p));
            out.add(ch);
            return out;
        }
        List<Map.Entry<String, List<Book.Quest>>> parts = branchSplit(p, all, limit);
        // A split that yields one part is laid out exactly like an unsplit mod.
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
            // A duplicate name gets _2, then _3, and so on, until usedFiles accepts it.
            for (int n = 2; !usedFiles.add(file); n++) file = base + "_" + n;
            Book.Chapter ch = newChapter("mod/" + p.mod.id + "/" + file, title, p.mod.id, p);
            ch.filename = file;
            ch.group = p.name;
            ch.quests.addAll(e.getValue());
            // Only the first part carries the mod summary.
            if (first) {
                ch.subtitle.add(summary(p));
                first = false;
            }
            ch.icon = chapterIcon(e.getValue(), ch.icon);
            out.add(ch);
        }
        return out;
    }

    /** For each quest the length of its longest prerequisite chain. */
    private final java.util.Map<Book.Quest, Integer> depthMemo = new java.util.IdentityHashMap<>();
    private Map<String, String[]> upgrades;
    private Map<String, List<String>> templateUses;

    private int depthOf(Book.Quest q) {
        Integer d = depthMemo.get(q);
        if (d != null) return d;
        // A quest met again while its own chain is still being walked reads as depth 0, so a
        // dependency cycle ends instead of recursing forever. For A→B→A, depthOf(A) sees A as 0
        // from B, giving B=1 and A=2; depths inside a cycle depend on which quest is asked first.
        depthMemo.put(q, 0); // cycle guard
        int best = 0;
        for (Book.Quest dep : q.dependencies) best = Math.max(best, depthOf(dep) + 1);
        depthMemo.put(q, best);
        return best;
    }

}
