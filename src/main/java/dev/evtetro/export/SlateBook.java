package dev.evtetro.export;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The contract with the Slate Quests mod. Slate reads {@code config/slate/quests/} as a book, with
 * chapter files under {@code chapters/} and the conversion's stamp {@code ftb-source.json} — so "the
 * pack's own quests" is a question about that one directory: did a conversion write it, or did the pack
 * arrive with quests already in it? An unconverted example set is told apart by its chapter names.
 */
public final class SlateBook {

    public static final String MOD_ID = "slate_quests";

    /** The conversion's stamp. */
    public static final String CONVERTED = "ftb-source.json";

    /** The command that converts the quests again. */
    public static final String RECONVERT = "slatequests import ftb install";

    /**
     * The 1.1 examples' chapters — the answer when the jar can't be read or lists none.
     */
    private static final Set<String> EXAMPLE_1_1 = Set.of(
            "arcana", "arms_and_armour", "bastion", "brewing", "enchanting", "end_cities", "feats",
            "field_and_kitchen", "first_steps", "fortress", "into_the_deep", "nether", "ores", "redstone",
            "the_end", "together", "tools");

    private SlateBook() {}

    public static Path dir(Path instanceDir) {
        return instanceDir.resolve("config/slate/quests");
    }

    public static boolean converted(Path instanceDir) {
        return Files.isRegularFile(dir(instanceDir).resolve(CONVERTED));
    }

    /** The chapter ids present on disk. Empty when there is no book yet. */
    static Set<String> chapters(Path bookDir) {
        Set<String> out = new TreeSet<>();
        Path ch = bookDir.resolve("chapters");
        if (!Files.isDirectory(ch)) {
            return out;
        }
        // Only .json files count, and the id is the name without its extension, so "ores.json"
        // becomes "ores".
        try (Stream<Path> s = Files.list(ch)) {
            s.map(p -> p.getFileName().toString())
                    .filter(n -> n.endsWith(".json"))
                    .forEach(n -> out.add(n.substring(0, n.length() - ".json".length())));
        } catch (IOException ignored) {}
        return out;
    }

    /**
     * Which chapters the examples folder ships, read from Slate's own jar; any reason it can't be read
     * answers with the 1.1 list instead.
     */
    static Set<String> exampleChapters(Path slateJar) {
        if (slateJar == null || !Files.isRegularFile(slateJar)) {
            return EXAMPLE_1_1;
        }
        Set<String> out = new TreeSet<>();
        try (ZipFile zip = new ZipFile(slateJar.toFile())) {
            for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements(); ) {
                String n = en.nextElement().getName();
                String pre = "slate_quests/examples/chapters/";
                // Only files directly in the examples chapters folder count:
                // ".../chapters/ores.json" gives "ores", while ".../chapters/sub/x.json" is
                // skipped.
                if (n.startsWith(pre) && n.endsWith(".json") && n.indexOf('/', pre.length()) < 0) {
                    out.add(n.substring(pre.length(), n.length() - ".json".length()));
                }
            }
        } catch (IOException | RuntimeException e) {
            return EXAMPLE_1_1;
        }
        // A jar with no such entries falls back to the 1.1 list rather than to an empty set, which
        // could never equal an existing book.
        return out.isEmpty() ? EXAMPLE_1_1 : out;
    }

    /**
     * True when the book present on disk is one a pack shipped rather than one a conversion wrote:
     * chapters that exist, no conversion stamp, and not just the bundled examples.
     */
    public static boolean packsOwn(Path instanceDir, Path slateJar) {
        Path d = dir(instanceDir);
        Set<String> chapters = chapters(d);
        // The empty check comes first, so the jar is only opened when a book exists; the examples
        // must match exactly, so examples plus one extra chapter count as the pack's own.
        return !chapters.isEmpty()
                && !converted(instanceDir)
                && !chapters.equals(exampleChapters(slateJar));
    }
}
