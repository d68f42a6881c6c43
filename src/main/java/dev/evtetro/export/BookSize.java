package dev.evtetro.export;

import dev.evtetro.util.Json;
import dev.evtetro.util.Log;
import dev.evtetro.util.Snbt;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Estimates how large an exported quest book is, from the parsed files in its
 * quests folder, so a book that may be too big can be flagged.
 */
public final class BookSize {

    /** The size limit, in bytes. */
    public static final long LIMIT = 1_048_576L;

    /** Books estimated above this many bytes are flagged. */
    public static volatile long WARN = 891289L;

    /** Mods that lift the size limit. */
    public static final Set<String> FIXERS = Set.of("packetfixer", "connectivity", "xlpackets");

    /** Where to get Packet Fixer. */
    public static final String PACKET_FIXER =
            "https://www.curseforge.com/minecraft/mc-mods/packet-fixer";

    private BookSize() {}

    /**
     * The book's estimated size: the larger of the book files and the biggest
     * single language. Unreadable files are skipped; read errors are logged and
     * yield the estimate so far.
     */
    public static long estimate(Path questsDir) {
        // A missing folder, or a path that is not a directory, estimates as 0, the same as an
        // empty book.
        if (questsDir == null || !Files.isDirectory(questsDir)) return 0;
        long book = 0;
        Map<String, Long> text = new HashMap<>();
        try (Stream<Path> st = Files.walk(questsDir)) {
            for (Path f : st.filter(Files::isRegularFile).toList()) {
                String name = f.getFileName().toString();
                // Only .snbt and .json5 files are counted; anything else in the tree is ignored.
                if (!name.endsWith(".snbt") && !name.endsWith(".json5")) continue;
                Path rel = questsDir.relativize(f);
                // A read error, including bytes that aren't valid UTF-8, ends the walk and goes to
                // the catch below, which keeps the sizes summed so far.
                String s = Files.readString(f, StandardCharsets.UTF_8);
                Object o = name.endsWith(".json5") ? Json.tryParse(s) : Snbt.tryParse(s);
                // A file that fails to parse adds nothing.
                if (o == null) continue;
                if (rel.getNameCount() > 1 && rel.getName(0).toString().equals("lang")) {
                    // Everything under lang/<locale> counts towards that locale: lang/en_us.snbt
                    // and lang/en_us/chapters/a.json5 both add to "en_us".
                    String lang = rel.getName(1).toString().replaceAll("\\.(snbt|json5)$", "");
                    text.merge(lang, size(o, true), Long::sum);
                } else {
                    book += size(o, false);
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.debug("Could not size the quest book: " + e);
        }
        // Languages are not added to the book total. The result is the largest of the book and
        // each single language, so book 300000 with en_us 500000 gives 500000.
        long most = book;
        for (long v : text.values()) most = Math.max(most, v);
        return most;
    }

    /**
     * Is this book likely to exceed the limit? Only when none of the
     * {@link #FIXERS} is among the installed mods.
     */
    public static boolean tooBig(long bytes, Set<String> mods) {
        // The estimate must be strictly above WARN. Mod ids must match a FIXERS entry exactly,
        // including case.
        return bytes > WARN && mods.stream().noneMatch(FIXERS::contains);
    }

    public static String megabytes(long bytes) {
        // Binary megabytes with one decimal, and a dot separator under any locale: 1572864 bytes
        // gives "1.5 MB".
        return String.format(Locale.ROOT, "%.1f MB", bytes / (double) 1024 / 1024);
    }

    /**
     * A rough serialised cost. A string is its UTF-8 bytes plus 2, a number 8, a boolean 1, a list
     * 2 plus its elements, and anything else 0. Map keys are never counted. A book map adds 40 per
     * map and a lang map adds 12 per entry, so the lang map {"k": "Hi"} sizes 2 + 2 + 12 = 16.
     */
    private static long size(Object o, boolean lang) {
        if (o instanceof Snbt.Inline i) o = i.map; // an inline compound is sized by its body
        if (o instanceof String v) return v.getBytes(StandardCharsets.UTF_8).length + 2;
        if (o instanceof Number) return 8;
        if (o instanceof Boolean) return 1;
        if (o instanceof Map<?, ?> m) {
            long n = lang ? 0 : 40;
            for (Object v : m.values()) n += size(v, lang) + (lang ? 12 : 0);
            return n;
        }
        if (o instanceof List<?> l) {
            long n = 2;
            for (Object v : l) n += size(v, lang);
            return n;
        }
        return 0;
    }
}
