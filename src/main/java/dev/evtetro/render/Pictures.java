package dev.evtetro.render;

import dev.evtetro.analysis.Progression;
import dev.evtetro.scan.PackData;
import dev.evtetro.scan.RecipeInfo;
import dev.evtetro.util.Log;
import dev.evtetro.util.Names;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Draws recipe pictures into the instance's evtetro/pictures folder and
 * hands back the `{image:...}` tag a quest line embeds. With
 * {@link #clickable} set, a picture opens the recipe viewer on its result
 * through the `show_recipe` click action.
 */
public final class Pictures implements AutoCloseable {

    /** Part of every picture's key, so a change to how pictures look gives
     *  new file names. */
    private static final String STYLE = "3";
    /** The pixel scale pictures are drawn at. */
    public static final int SCALE = 2;

    private static final String MARKER = ".evtetro-pictures";

    /** The texture path prefix the image tags point at. */
    public static final String RESOURCE_PREFIX = "evtetro:pictures/";

    /** Whether the recipe pictures switch is on. Unset, pictures are wanted
     *  only when the evtetro mod is present. */
    public static volatile java.util.function.Supplier<Boolean> shown;

    /** Whether pictures are wanted for this pack: the switch, or else
     *  whether the evtetro mod is installed. */
    public static boolean wanted(PackData data) {
        // Read once into a local so the null check and the get see the same supplier even if
        // another thread changes it. A supplier that returns null counts as off.
        var s = shown;
        return s != null ? Boolean.TRUE.equals(s.get()) : data.mods.containsKey("evtetro");
    }

    /** The folder the pictures go in, under the instance directory. */
    public static Path folder(Path instanceDir) {
        return instanceDir.toAbsolutePath().normalize().resolve("evtetro/pictures");
    }

    /** A tiny grey test image. */
    public static byte[] probeImage() {
        var c = new Canvas(2, 2);
        // The top byte 0xFF makes the grey fully opaque.
        Arrays.fill(c.px, 0xFF8B8B8B);
        return Png.encode(c);
    }

    /** What the last run decided, as one line: off, unavailable, or how many
     *  pictures the folder holds. */
    public static volatile String lastStatus = "off";

    /** The picture folder plus whether its marker file is still there. */
    public static String fingerprint(Path instance) {
        var dir = folder(instance);
        if (dir == null) return "none";
        // The marker is written by finish, so "missing" means no finish has completed in this
        // folder since it was last removed.
        boolean marker = Files.isRegularFile(dir.resolve(MARKER));
        return dir + ":" + (marker ? "ok" : "missing");
    }

    private final Path dir;
    private final PackData data;
    private final Progression prog;
    private final Assets assets;
    private final ItemRenderer items;
    private final Set<String> written = new HashSet<>();
    /** When set, pictures carry a click action that shows the result's
     *  recipes, and their hover text says so. */
    public boolean clickable;

    private Pictures(Path dir, PackData data, Progression prog) {
        this.dir = dir;
        this.data = data;
        this.prog = prog;
        this.assets = new Assets(data.assets);
        this.items = new ItemRenderer(assets, SCALE);
    }

    /** Pictures for this instance's folder, or null when there are no game
     *  textures or the folder cannot be created. */
    public static Pictures create(Path instanceDir, PackData data, Progression prog) {
        return createIn(folder(instanceDir), data, prog);
    }

    public static Pictures createIn(Path dir, PackData data, Progression prog) {
        // Without the vanilla block model there are no textures to draw from.
        if (!data.assets.containsKey("assets/minecraft/models/block/block.json")) {
            Log.info("No game textures here (a dedicated server?), so quests describe recipes in words.");
            lastStatus = "none: no game textures here (a dedicated server?), so recipes are written in words";
            return null;
        }
        try {
            Files.createDirectories(dir);
            return new Pictures(dir.toAbsolutePath().normalize(), data, prog);
        } catch (IOException e) {
            Log.warn("Could not create " + dir + " for recipe pictures: " + e.getMessage());
            return null;
        }
    }

    /** The picture tag for one recipe's result, cached; null when it is not
     *  pictured. */
    public String line(Progression.Recipe r, String output) {
        var key = r.info.id + "|" + output;
        // containsKey rather than a null check from get, so a recipe found to have no picture is
        // cached as null and not laid out again.
        if (lines.containsKey(key)) return lines.get(key);
        var tag = drawLine(r, output);
        lines.put(key, tag);
        return tag;
    }

    private final java.util.Map<String, String> lines = new java.util.HashMap<>();

    private String drawLine(Progression.Recipe r, String output) {
        var layout = layout(r, output);
        if (layout == null) return null;
        // The hover text names the result, then each distinct ingredient.
        var names = new ArrayList<String>();
        for (var c : layout.cells) {
            // Names are compared after lookup, so two ids with the same display name appear once.
            if (c != null && !names.contains(name(c))) names.add(name(c));
        }
        String hover = name(output) + " from " + String.join(", ", names);
        // A clickable picture says so, after a shortened hover text.
        var text = clickable ? truncate(hover, 150) + ". Click to see all its recipes." : hover;
        return write(Names.namespace(r.info.id) + "-" + Names.path(r.info.id), layout,
                text, clickable ? output : null);
    }

    private static String truncate(String s, int max) {
        // With max 150, a 200-character string becomes its first 147 characters plus "...", 150 in
        // all.
        return s.length() > max ? s.substring(0, max - 3) + "..." : s;
    }

    /** A row of items from one list in one picture. Null when none of them
     *  can be drawn. */
    public String strip(String label, List<String> itemIds) {
        // Duplicates go, order stays; items that cannot be drawn are left out.
        var kept = new ArrayList<>(new java.util.LinkedHashSet<>(itemIds));
        kept.removeIf(i -> !items.sure(i));
        if (kept.isEmpty()) return null;
        var l = new RecipePicture.Layout();
        l.kind = RecipePicture.Kind.STRIP;
        l.cells = kept;
        // The hover text names up to seven items; past that, six and a count
        // of the rest.
        int named = kept.size() > RecipePicture.STRIP_MAX ? RecipePicture.STRIP_MAX - 1 : kept.size();
        var names = new ArrayList<String>();
        for (var i : kept.subList(0, named)) if (!names.contains(name(i))) names.add(name(i));
        String text = String.join(", ", names)
                + (named < kept.size() ? " and " + (kept.size() - named) + " more" : "");
        return write("list-" + label.toLowerCase(java.util.Locale.ROOT) + "-" + kept.get(0), l, text, null);
    }

    /** Mining a block, optionally with a tool, for its drop. Null when any of
     *  them cannot be drawn. */
    public String mining(String block, String tool, String drop) {
        if (!items.sure(block) || !items.sure(drop) || (tool != null && !items.sure(tool))) return null;
        var l = new RecipePicture.Layout();
        l.kind = RecipePicture.Kind.ROW;
        l.cells = new ArrayList<>();
        l.cells.add(block);
        l.output = drop;
        l.station = tool;
        return write("mine-" + drop, l,
                "Mine " + name(block) + (tool == null ? "" : " with " + name(tool)) + " to get " + name(drop), null);
    }

    /** A brewing step: the ingredient and the starting potion, as a flask in
     *  its colour, give the resulting potion. Null when the ingredient cannot
     *  be drawn. */
    public String brew(String ingredient, String fromPotion, String toPotion) {
        var l = new RecipePicture.Layout();
        l.kind = RecipePicture.Kind.ROW;
        l.cells = new ArrayList<>();
        l.cells.add(ingredient);
        // The flask colour rides along after '#' in unpadded hex, so potions of different colours
        // give different keys and file names; name() strips it again.
        l.cells.add("minecraft:potion#" + Integer.toHexString(potionColor(fromPotion)));
        l.output = "minecraft:potion#" + Integer.toHexString(potionColor(toPotion));
        l.station = "minecraft:brewing_stand";
        if (!items.sure(ingredient)) return null;
        return write("brew-" + toPotion, l,
                name(ingredient) + " + " + potionName(fromPotion) + " = " + potionName(toPotion), null);
    }

    /** Writes one picture into the folder and returns the tag, or null when
     *  this recipe has no picture. */
    private String write(String base, RecipePicture.Layout layout, String hover, String clickItem) {
        // Same base and layout give the same file name.
        var name = base.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9_-]", "_");
        // The readable part is capped at 60 characters; the hash suffix keeps names distinct.
        if (name.length() > 60) name = name.substring(0, 60);
        // STYLE, the kind, the shaped width, cells, output, count and station all go into the
        // hashed key, so any change to them gives a new file name and the old file is deleted by
        // finish.
        var key = STYLE + "|" + base + "|" + layout.kind + (layout.kind == RecipePicture.Kind.SHAPED ? "|" + layout.cols : "")
                + "|" + layout.cells + "|" + layout.output + "|" + layout.count + "|" + layout.station;
        // Drawing runs on every call, even for a file already written this run, because the tag
        // needs the picture's width and height; only the encoding and the file write are skipped
        // for a repeat.
        var file = name + "-" + Integer.toHexString(key.hashCode()) + ".png";
        var target = dir.resolve(file);
        RecipePicture pic;
        try {
            long t0 = System.nanoTime();
            pic = RecipePicture.draw(layout, items, SCALE);
            long t1 = System.nanoTime();
            drawNanos += t1 - t0;
            if (!written.contains(file)) {
                // Each file is encoded once per run.
                byte[] png = Png.encode(pic.image);
                encodeNanos += System.nanoTime() - t1;
                // Only a missing or changed file is written.
                if (!Files.isRegularFile(target) || !java.util.Arrays.equals(Files.readAllBytes(target), png)) {
                    Files.write(target, png);
                    drawn++;
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.debug("Could not draw " + base + ": " + e);
            return null;
        }
        written.add(file);
        return "{image:" + RESOURCE_PREFIX + file + " width:" + pic.width + " height:" + pic.height
                + " align:center" + hoverText(hover) + (clickItem == null ? "" : " click_action:show_recipe:" + clickItem) + "}";
    }

    private static String hoverText(String hover) {
        if (hover == null || hover.isBlank()) return "";
        // Ampersands, formatting codes and braces are taken out, whitespace is
        // collapsed and spaces are encoded for the tag.
        var clean = hover.replace("&", "and").replace("§", "")
                .replaceAll("[{}]", "").replaceAll("\\s+", " ").trim();
        // A 250-character text becomes 197 characters plus "...", 200 in all.
        if (clean.length() > 200) clean = clean.substring(0, 197) + "...";
        // Spaces become %20 because a space would end the text: field inside the tag.
        return " text:" + clean.replace(" ", "%20");
    }

    // The item's or block's name from the pack's language data, skipping
    // entries with format placeholders; otherwise the prettified id path.
    private String name(String item) {
        // A '#' suffix, as on the potion cells, is dropped before the id is looked up.
        int hash = item.indexOf('#');
        String id = hash < 0 ? item : item.substring(0, hash);
        String ns = Names.namespace(id), path = Names.path(id);
        for (var k : new String[]{"item." + ns + "." + path, "block." + ns + "." + path}) {
            var v = data.lang.get(k);
            // The item key is tried before the block key; a value holding '%' is a format string
            // and is passed over.
            if (v != null && !v.isBlank() && !v.contains("%")) return v;
        }
        return Names.prettify(path);
    }

    private String potionName(String potion) {
        var pi = data.potions.get(potion);
        if (pi != null && pi.name != null) return pi.name;
        var v = data.lang.get("item.minecraft.potion.effect." + Names.path(potion));
        return v != null ? v : "Potion of " + Names.prettify(Names.path(potion));
    }

    /** A potion's flask colour: the average colour of its effects, each from
     *  the table below or else from the effect's icon. Without a known
     *  effect colour, the first table entry the potion's name contains, or a
     *  default blue. */
    int potionColor(String potion) {
        var pi = data.potions.get(potion);
        var effects = pi == null ? List.<String>of() : pi.effects;
        long r = 0, g = 0, b = 0;
        int n = 0;
        for (var e : effects) {
            Integer c = EFFECT_COLORS.get(e);
            if (c == null) c = iconColor(e);
            if (c == null) continue;
            r += c >> 16 & 255; g += c >> 8 & 255; b += c & 255; n++;
        }
        if (n == 0) {
            String p = Names.path(potion);
            // The table is tried in insertion order and the first entry whose path occurs in the
            // potion's path wins.
            for (var e2 : EFFECT_COLORS.entrySet()) if (p.contains(Names.path(e2.getKey()))) return e2.getValue();
            return 0x385DC6;
        }
        // Channels are averaged separately: effects 0xFF0000 and 0x0000FF give 0x7F007F.
        return (int) (r / n << 16 | g / n << 8 | b / n);
    }

    /** The average colour of an effect's icon over its opaque pixels, with
     *  saturated pixels weighted more. Null when there is no icon or it has
     *  no opaque pixels. */
    private Integer iconColor(String effect) {
        var icon = assets.image("assets/" + Names.namespace(effect) + "/textures/mob_effect/" + Names.path(effect) + ".png");
        if (icon == null) return null;
        long r = 0, g = 0, b = 0, w = 0;
        for (int p : icon.px) {
            // Pixels whose top byte, the alpha, is under 128 are skipped.
            if (p >>> 24 < 128) continue;
            int pr = p >> 16 & 255, pg = p >> 8 & 255, pb = p & 255;
            int sat = Math.max(pr, Math.max(pg, pb)) - Math.min(pr, Math.min(pg, pb));
            // Weight is one plus the channel spread, so a grey pixel counts 1 and a pure red
            // 0xFF0000 pixel counts 256.
            long wt = 1 + sat;
            r += pr * wt; g += pg * wt; b += pb * wt; w += wt;
        }
        return w == 0 ? null : (int) (r / w << 16 | g / w << 8 | b / w);
    }

    /** Fixed colours for vanilla effects and potion names, tried before an
     *  effect's icon. */
    private static final java.util.Map<String, Integer> EFFECT_COLORS = new java.util.LinkedHashMap<>();
    static {
        Object[] c = {
            "speed", 0x33EBFF, "slowness", 0x8BAFE0, "haste", 0xD9C043,
            "mining_fatigue", 0x4A4217, "strength", 0xFFC700, "instant_health", 0xF82423,
            "healing", 0xF82423, "instant_damage", 0xA9656A, "harming", 0xA9656A,
            "jump_boost", 0xFDFF84, "leaping", 0xFDFF84, "nausea", 0x551D4A, "regeneration", 0xCD5CAB,
            "resistance", 0x9146F0, "fire_resistance", 0xFF9900, "water_breathing", 0x98DAC0,
            "invisibility", 0xF6F6F6, "blindness", 0x1F1F23, "night_vision", 0xC2FF66,
            "hunger", 0x587653, "weakness", 0x484D48, "poison", 0x87A363,
            "wither", 0x736156, "health_boost", 0xF87D23, "absorption", 0x2552A5,
            "glowing", 0x94A061, "levitation", 0xCEFFFF, "luck", 0x59C106,
            "unluck", 0xC0A44D, "slow_falling", 0xF3CFB9, "turtle_master", 0x7E7280,
            "swiftness", 0x33EBFF, "conduit_power", 0x1DC2D1, "dolphins_grace", 0x88A3BE,
            "darkness", 0x292721, "infested", 0x8C9B8C, "oozing", 0x99FFA3,
            "weaving", 0x78695A, "wind_charged", 0xBDC9FF,
        };
        // The array alternates name and colour; every key gets the minecraft namespace.
        for (int i = 0; i < c.length; i += 2) EFFECT_COLORS.put("minecraft:" + c[i], (Integer) c[i + 1]);
    }

    private RecipePicture.Layout layout(Progression.Recipe r, String output) {
        var l = new RecipePicture.Layout();
        l.output = output;
        l.count = r.info.outputCount;
        var type = Names.path(r.info.type);
        // The station is no input item, so inputs holding it are left out.
        var slots = new ArrayList<java.util.Set<String>>();
        // Only slots that do not accept the station are kept, so a station that is also listed as
        // an input is drawn once, as the station.
        for (var s : r.inputs) if (r.station == null || !s.contains(r.station)) slots.add(s);
        if (type.contains("smelting") || type.contains("blasting") || type.contains("smoking")
                || type.contains("campfire")) {
            l.kind = RecipePicture.Kind.COOK;
            l.cells = new ArrayList<>();
            // A cooking picture shows just the first remaining slot, or an empty cell when none is
            // left.
            l.cells.add(slots.isEmpty() ? null : prog.cheapest(slots.get(0)));
        } else if (r.info.pattern != null && r.info.key != null && (!r.info.isCrafting() || r.station != null)) {
            // A pattern off the plain crafting table keeps its own width.
            var width = 1;
            // The widest row sets the column count; shorter rows leave their trailing cells null.
            for (var row : r.info.pattern) width = Math.max(width, row.length());
            l.kind = RecipePicture.Kind.SHAPED;
            l.cols = width;
            l.cells = new ArrayList<>(java.util.Arrays.asList(new String[width * r.info.pattern.size()]));
            for (int row = 0; row < r.info.pattern.size(); row++) {
                var line = r.info.pattern.get(row);
                for (int col = 0; col < line.length(); col++) {
                    var ing = r.info.key.get(line.charAt(col));
                    // A pattern character with no key entry, such as a space, leaves the cell
                    // empty.
                    l.cells.set(row * width + col, ing == null ? null : pick(ing));
                }
            }
            l.station = r.station;
        } else if (r.info.isCrafting() && r.station == null && !type.contains("smithing")) {
            // A crafting-table recipe fills the 3x3 grid: by its pattern, or
            // else with its inputs in order.
            l.kind = RecipePicture.Kind.GRID;
            l.cells = new ArrayList<>(java.util.Arrays.asList(new String[9]));
            if (r.info.pattern != null && r.info.key != null) {
                for (int row = 0; row < r.info.pattern.size(); row++) {
                    var line = r.info.pattern.get(row);
                    for (int col = 0; col < line.length(); col++) {
                        var ing = r.info.key.get(line.charAt(col));
                        // The pattern is laid into a fixed 3-wide grid at row * 3 + col.
                        l.cells.set(row * 3 + col, ing == null ? null : pick(ing));
                    }
                }
            } else {
                // A shapeless recipe with more than nine inputs does not fit the grid and gets no
                // picture.
                if (slots.size() > 9) return null;
                for (int i = 0; i < slots.size(); i++) l.cells.set(i, prog.cheapest(slots.get(i)));
            }
        } else {
            // Anything else is a row of inputs; smithing roles go in the order
            // template, base, addition.
            l.kind = RecipePicture.Kind.ROW;
            l.cells = new ArrayList<>();
            var order = new ArrayList<Integer>();
            for (var role : new String[]{"template", "base", "addition"}) {
                Integer i = r.info.roles.get(role);
                // Role indices point into r.inputs, not into the filtered slots; out-of-range ones
                // are skipped.
                if (i != null && i < r.inputs.size()) order.add(i);
            }
            if (order.isEmpty()) for (var s : slots) l.cells.add(prog.cheapest(s));
            else for (int i : order) l.cells.add(prog.cheapest(r.inputs.get(i)));
            // An empty row or one of more than nine cells gets no picture.
            if (l.cells.isEmpty() || l.cells.size() > 9) return null;
            l.station = r.station;
            if (l.station == null && type.contains("stonecutting")) l.station = "minecraft:stonecutter";
            else if (l.station == null && type.contains("smithing")) l.station = "minecraft:smithing_table";
        }
        // Only a picture where the result, the station and every input can
        // really be drawn; otherwise the recipe stays in words.
        if (!items.sure(output) || (l.station != null && !items.sure(l.station))) return null;
        for (var c : l.cells) if (c != null && !items.sure(c)) return null;
        return l;
    }

    /** The cheapest present item an ingredient accepts, from its items and
     *  its tags' members; null when none is present. */
    private String pick(RecipeInfo.Ingredient ing) {
        var alts = new java.util.LinkedHashSet<String>();
        for (var i : ing.items) if (prog.present(i)) alts.add(i);
        // The set keeps the first-seen order and drops an item that is listed directly and also
        // through a tag.
        for (var t : ing.tags) for (var i : data.tagMembers(t)) if (prog.present(i)) alts.add(i);
        return alts.isEmpty() ? null : prog.cheapest(alts);
    }

    @Override
    public void close() {
        assets.close();
    }

    public record Logo(String texture, int width, int height) {}

    /** A mod's logo, copied into the folder at full size. Null when there is
     *  no logo, it is no PNG, it is outside the size limits or it cannot be
     *  written. */
    public Logo modLogo(String modId) {
        var key = data.modLogos.get(modId);
        byte[] png = key == null ? null : assets.read(key);
        if (png == null) return null;
        // Only a real PNG, checked by its signature.
        if (png.length < 24 || (png[0] & 0xFF) != 0x89 || png[1] != 'P' || png[2] != 'N' || png[3] != 'G') return null;
        // Width and height from the IHDR chunk, both bounded, as is the file size.
        int w = (png[16] & 255) << 24 | (png[17] & 255) << 16 | (png[18] & 255) << 8 | (png[19] & 255);
        int h = (png[20] & 255) << 24 | (png[21] & 255) << 16 | (png[22] & 255) << 8 | (png[23] & 255);
        // Accepted: width 16 to 4096, height 8 to 4096, at most 4,000,000 bytes.
        if (w < 16 || h < 8 || w > 4096 || h > 4096 || png.length > 4_000_000) return null;
        var file = "logo-" + modId.replaceAll("[^a-z0-9_.-]", "_") + "-"
                + Integer.toHexString(java.util.Arrays.hashCode(png)) + ".png";
        try {
            var target = dir.resolve(file);
            if (!Files.exists(target)) Files.write(target, png);
        } catch (IOException e) {
            Log.debug("Could not write " + modId + "'s logo: " + e.getMessage());
            return null;
        }
        written.add(file);
        return new Logo(RESOURCE_PREFIX + file, w, h);
    }

    /** Copies the bundled page logo into the folder and returns its texture;
     *  null when it is missing or cannot be written. */
    public String pageLogo() {
        var file = "page_logo-" + STYLE + ".png";
        try (var in = Pictures.class.getResourceAsStream("page_logo.png")) {
            if (in == null) return null;
            // Written every run, unlike the logos, whose names carry a content hash.
            Files.write(dir.resolve(file), in.readAllBytes());
        } catch (IOException e) {
            Log.debug("Could not write the page logo: " + e.getMessage());
            return null;
        }
        written.add(file);
        return RESOURCE_PREFIX + file;
    }

    /** After the run: deletes every .png not written this time, writes the
     *  marker file and records the status line. */
    public void finish() {
        // The assets are closed first, so this belongs after the last picture, logo or strip call
        // of the run.
        close();
        try (var stale = Files.list(dir)) {
            for (var f : (Iterable<Path>) stale::iterator) {
                var n = f.getFileName().toString();
                // Every .png this run did not name in written is deleted, logos and the page logo
                // included, which is why those methods add their files to it too.
                if (n.endsWith(".png") && !written.contains(n)) Files.deleteIfExists(f);
            }
            // The marker holds a hash of the kept names, sorted so the order
            // does not depend on the set.
            Files.writeString(dir.resolve(MARKER),
                    Integer.toHexString(String.join(",", new java.util.TreeSet<>(written)).hashCode()) + "\n");
        } catch (IOException e) {
            Log.debug("Could not tidy " + dir + ": " + e.getMessage());
        }
        if (drawn > 0) Log.info("Drew " + drawn + " recipe pictures in " + dir);
        lastStatus = written.size() + " in " + dir
                + (drawn > 0 ? " (" + drawn + " drawn this time)" : "");
        // Time spent drawing versus encoding.
        Log.debug("Pictures: drawing " + drawNanos / 1_000_000 + " ms, saving " + encodeNanos / 1_000_000 + " ms");
    }

    private long drawNanos, encodeNanos;

    public Path folder() {
        return dir;
    }

    private int drawn;
}
