package dev.evtetro.export;

import dev.evtetro.Config;
import dev.evtetro.book.Themes;
import dev.evtetro.util.Json;
import dev.evtetro.util.Snbt;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A hidden chapter that carries the book's look, so it can be read back from the quest folder
 * alone. Each theme is stored as the name of an invisible image: one for the whole book, then
 * one per player.
 */
public final class LookNote {
    /**
     * File name without extension. The note is recognised by it in either format.
     */
    public static final String NAME = "evtetro_look";
    public static final String PREFIX = "evtetro:look/";

    /**
     * A fixed id, so every rewrite describes the same chapter.
     */
    static final String ID = "1F7E5A9C3B6D2E81";

    private LookNote() {}

    public static boolean isNote(Path p) {
        // A path with no file name part, such as a root, is not the note.
        return p != null && p.getFileName() != null && isNote(p.getFileName().toString());
    }

    public static boolean isNote(String fileName) {
        return fileName.equals(NAME + ".snbt") || fileName.equals(NAME + ".json5");
    }

    /** The image names to store: the shared theme first, then one per player. */
    public static List<String> lines(Config cfg) {
        List<String> out = new ArrayList<>();
        // The shared theme is always the first entry, even when it is plain.
        out.add(PREFIX + "all/" + cfg.theme().spec());
        cfg.playerThemes.forEach((id, p) -> {
            Themes.Theme t = p.theme();
            // Players without a theme, or with an id not matching PLAYER_ID, are left out. Ids are
            // lower-cased, as pick does.
            if (t != null && Config.PLAYER_ID.matcher(id).matches()) out.add(PREFIX + "player/" + id.toLowerCase(Locale.ROOT) + "/" + t.spec());
        });
        return out;
    }

    /** Whether the book needs this note at all: a decorated theme or any player themes. */
    public static boolean worth(Config cfg) {
        // A plain shared theme and no player themes need no note.
        return cfg.theme().decorated() || !cfg.playerThemes.isEmpty();
    }

    /**
     * Writes the note when forced, when one is already there, or when it is worth having.
     *
     * @return whether anything changed
     */
    public static boolean write(Path questsDir, FtbFormat format, Config cfg, boolean force) throws IOException {
        // Without a quests folder nothing is written.
        if (questsDir == null || !Files.isDirectory(questsDir)) return false;
        FtbFormat f = format != null ? format : FtbFormat.sniff(questsDir);
        // When the folder gives no format, LANG_SNBT is used.
        if (f == null) f = FtbFormat.LANG_SNBT;
        Path file = questsDir.resolve("chapters/" + NAME + f.extension());
        Path other = questsDir.resolve("chapters/" + NAME + (f == FtbFormat.JSON5 ? ".snbt" : ".json5"));
        // A note that already exists is kept up to date even when it is no longer worth having, so
        // it never describes an old look.
        boolean there = Files.exists(file) || Files.exists(other);
        if (!force && !there && !worth(cfg)) return false;
        String text = text(f, lines(cfg));
        // Only the note in the current format stays.
        Files.deleteIfExists(other);
        // Unchanged text is not rewritten.
        if (Files.isRegularFile(file) && Files.readString(file, StandardCharsets.UTF_8).equals(text))
            return false;
        Files.createDirectories(file.getParent());
        Files.writeString(file, text, StandardCharsets.UTF_8);
        return true;
    }

    /** The note chapter's file text. */
    static String text(FtbFormat format, List<String> lines) {
        Map<String, Object> ch = new LinkedHashMap<>();
        ch.put("always_invisible", true);
        ch.put("default_hide_dependency_lines", false);
        ch.put("default_quest_shape", "");
        ch.put("filename", NAME);
        ch.put("group", "");
        ch.put("id", ID);
        List<Object> images = new ArrayList<>();
        int i = 0;
        for (String line : lines) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("alpha", 0); // invisible
            m.put("dev", true);
            m.put("height", 0.5);
            m.put("image", line);
            m.put("rotation", 0.0);
            m.put("width", 0.5);
            m.put("x", 0.0);
            m.put("y", (double) i++); // one row per entry
            images.add(m);
        }
        ch.put("images", images);
        ch.put("order_index", 10000);
        ch.put("quest_links", new ArrayList<>());
        ch.put("quests", new ArrayList<>());
        // Only inline SNBT books keep the title in the chapter file.
        if (format == FtbFormat.INLINE_SNBT) ch.put("title", "Evtetro: the book's look (players never see this chapter)");
        return format == FtbFormat.JSON5 ? Json.write(ch) : Snbt.write(ch);
    }

    /** The theme fitting a player: their own one, else the shared one. */
    public static Themes.Theme pick(Collection<String> textures, String playerId) {
        Themes.Theme all = null;
        Themes.Theme own = null;
        // Lower-cased like the names that lines writes.
        String mine = playerId == null ? null : PREFIX + "player/" + playerId.toLowerCase(Locale.ROOT) + "/";
        for (String s : textures) {
            if (s == null || !s.startsWith(PREFIX)) continue;
            if (s.startsWith(PREFIX + "all/")) {
                Themes.Theme t = Themes.fromSpec(s.substring((PREFIX + "all/").length()));
                // A later valid entry wins. An unreadable spec keeps the earlier theme.
                all = t != null ? t : all;
            } else if (mine != null && s.startsWith(mine)) {
                Themes.Theme t = Themes.fromSpec(s.substring(mine.length()));
                own = t != null ? t : own;
            }
        }
        // Null when neither a player theme nor a shared theme is stored.
        return own != null ? own : all;
    }
}
