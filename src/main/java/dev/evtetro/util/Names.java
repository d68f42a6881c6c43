package dev.evtetro.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Helpers for resource ids ("namespace:path") and the names made from them. */
public final class Names {

    /** The sixteen dye colours as they appear in item ids. */
    public static final Set<String> COLORS = Set.of("white", "light_gray", "gray", "black", "brown", "red",
            "orange", "yellow", "lime", "green", "cyan", "light_blue", "blue", "purple", "magenta", "pink");

    private Names() {}

    /** The part before the first ':'; an id without one is a vanilla id. A leading '#' is dropped. */
    public static String namespace(String id) {
        String clean = id.startsWith("#") ? id.substring(1) : id;
        int c = clean.indexOf(':');
        return c < 0 ? "minecraft" : clean.substring(0, c);
    }

    /** The part after the first ':', or the whole id when it has none. */
    public static String path(String id) {
        int c = id.indexOf(':');
        return c < 0 ? id : id.substring(c + 1);
    }

    /**
     * The canonical key form: trimmed, lower case, "minecraft:" added to a bare id as the game does.
     * A tag's leading '#' stays first.
     */
    public static String normalize(String id) {
        String s = id.trim().toLowerCase(Locale.ROOT);
        boolean tag = s.startsWith("#");
        if (tag) s = s.substring(1);
        if (!s.isEmpty() && s.indexOf(':') < 0) s = "minecraft:" + s;
        return tag ? "#" + s : s;
    }

    /** "minecraft:iron_ingot" → "Iron Ingot": the path's words in title case, namespace dropped. */
    public static String prettify(String id) {
        StringBuilder sb = new StringBuilder();
        for (String w : path(id).split("[_/.\\s]+")) {
            if (w.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return sb.toString();
    }

    /** The lower-case words of an id's path, split at '_' and '/'; digits stay with their word. */
    public static List<String> tokens(String id) {
        List<String> out = new ArrayList<>();
        for (String t : path(id).toLowerCase(Locale.ROOT).split("[_/]+")) if (!t.isEmpty()) out.add(t);
        return out;
    }

    /**
     * Whether the text has the shape of an id, "ns:path" or a bare path, optionally a tag with '#'.
     * Blank text, spaces, braces, '=' and an empty namespace or path are refused.
     */
    public static boolean looksLikeId(String s) {
        if (s == null) return false;
        String t = s.startsWith("#") ? s.substring(1) : s;
        return t.matches("(?:[A-Za-z0-9_.-]+:)?[A-Za-z0-9_./-]+");
    }

    /** A file name made of [a-z0-9_], never empty; applying it twice changes nothing. */
    public static String filename(String s) {
        String f = s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]+", "_").replaceAll("_+", "_")
                .replaceAll("^_|_$", "");
        return f.isEmpty() ? "chapter" : f;
    }
}
