/*
 * Drives the command-line entry point Main.run from start to finish against pack instances that
 * TestPack builds in a JUnit temporary folder. Each check looks at the exit code, the console
 * text, the quest files under config/ftbquests/quests, and the evtetro folder with its report,
 * backups, staging and dry-run output. A test often calls run several times in a row, and each
 * call sees what the earlier ones left on disk, so the order of calls inside a test matters. As
 * the assertions show, exit code 0 means the job was done, 2 means the arguments were wrong, and 1
 * means the job was refused or found nothing to act on.
 */
package dev.evtetro.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.evtetro.TestPack;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class MainTest {

    /**
     * Status lines end with the platform's separator, so checking "made by Evtetro" + NL matches
     * only that exact line and not "made by Evtetro and edited by hand".
     */
    private static final String NL = System.lineSeparator();

    /**
     * JUnit gives each test its own empty folder, so instances and backups never carry over from
     * one test to the next.
     */
    @TempDir
    Path dir;

    /**
     * Holds the exit code of Main.run and everything it printed to both streams, in the order it
     * was printed, because both streams share one buffer.
     */
    private record Out(int code, String text) {}

    /** Main.run with its standard output and error captured together. */
    private static Out run(Object... args) {
        // The real streams are kept so that the finally block can put them back; without that,
        // every later test and JUnit's own output would keep writing into this call's buffer.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush is on so every println has reached the buffer by the time it is read after
        // Main.run returns.
        PrintStream p = new PrintStream(buf, true, StandardCharsets.UTF_8);
        System.setOut(p);
        System.setErr(p);
        try {
            // The arguments are typed as Object so tests can pass a Path straight in;
            // String.valueOf turns each one into its text, so a Path becomes its path string.
            return new Out(Main.run(Arrays.stream(args).map(String::valueOf).toArray(String[]::new)), buf.toString(StandardCharsets.UTF_8));
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
    }

    private static String read(Path f) throws IOException {
        return Files.readString(f, StandardCharsets.UTF_8);
    }

    private static List<Path> list(Path folder) throws IOException {
        try (Stream<Path> s = Files.list(folder)) {
            // Files.list gives no fixed order, so the entries are sorted to make comparisons with
            // List.of stable and to put timestamp-named backups oldest first.
            return s.sorted().toList();
        }
    }

    private static Path quests(Path inst) {
        return inst.resolve("config/ftbquests/quests");
    }

    @Test
    void helpAndUsageErrors() {
        Out help = run("--help");
        assertEquals(0, help.code);
        assertTrue(help.text.contains("Usage: java -jar evtetro.jar"));
        // Each key is the message fragment expected in the output, and each value is the arguments
        // that should produce it; every entry must exit with code 2. An empty argument list prints
        // the usage text, and a path that doesn't exist is reported as "Not a folder: " followed
        // by the path.
        Map<String, Object[]> bad = Map.of(
            "Unknown option --bogus", new Object[] {"--bogus", dir},
            "Missing value after --mc", new Object[] {dir, "--mc"},
            "Not a Minecraft version: x1", new Object[] {"--mc", "x1", dir},
            "Unknown format: nope", new Object[] {"--format", "nope", dir},
            "Not a folder: ", new Object[] {dir.resolve("missing")},
            "Usage:", new Object[] {});
        bad.forEach((message, args) -> {
            Out o = run(args);
            // The message is passed along so that a failing case names which entry went wrong.
            assertEquals(2, o.code, message);
            assertTrue(o.text.contains(message), o.text);
        });
    }

    /**
     * Each row holds the instance's Minecraft version, an optional option written as name=value,
     * the format name expected in the report, a file that must exist and a file that must not
     * exist under the quests folder. An empty option cell arrives as null. In the fourth row, for
     * example, the instance is 1.21.1 but --mc=1.20.1 overrides it, so the book is inline_snbt,
     * with chapters/alpha.snbt present and no lang folder.
     */
    @ParameterizedTest
    @CsvSource({
        "1.20.1, , inline_snbt, chapters/alpha.snbt, lang",
        "1.21.1, , lang_snbt, lang/en_us.snbt, data.json5",
        "26.1, , json5, lang/en_us/chapter.json5, lang/en_us.snbt",
        "1.21.1, --mc=1.20.1, inline_snbt, chapters/alpha.snbt, lang",
        "1.21.1, --format=json5, json5, chapters/alpha.json5, data.snbt"})
    void plainRunWritesTheFormatTheVersionAsksFor(String mc, String option, String format, String has, String hasNot)
            throws IOException {
        Path inst = TestPack.instance(dir, mc);
        // The option is split at "=" into two separate arguments, so "--format=json5" becomes
        // "--format" and "json5", and the instance path comes last; a null option adds nothing.
        Out o = run(Stream.concat(option == null ? Stream.of() : Arrays.stream(option.split("=")), Stream.of(inst)).toArray());
        assertEquals(0, o.code, o.text);
        assertTrue(Files.isRegularFile(quests(inst).resolve(has)), has);
        assertFalse(Files.exists(quests(inst).resolve(hasNot)), hasNot);
        // Only the text up to " - " is fixed; whatever the report prints after the dash is not
        // checked.
        assertTrue(read(inst.resolve("evtetro/report.txt")).contains("FTB Quests format: " + format + " - "));
    }

    @Test
    void secondRunBacksUpAndAPackBookIsStaged() throws IOException {
        // This instance lives in subfolder "a" so that a second, separate instance "b" can share
        // the same temporary folder later in the test.
        Path inst = TestPack.instance(dir.resolve("a"));
        assertTrue(run("--status", inst).text.contains("Quest book: none yet"));
        assertEquals(0, run(inst).code);
        // The first run replaces nothing, so it makes no backups folder at all.
        assertFalse(Files.exists(inst.resolve("evtetro/backups")));
        // The second run replaces Evtetro's own earlier book, so it first copies the old files
        // into exactly one new backup folder.
        assertEquals(0, run(inst).code);
        List<Path> backups = list(inst.resolve("evtetro/backups"));
        assertEquals(1, backups.size());
        assertTrue(Files.isRegularFile(backups.get(0).resolve("chapters/alpha.snbt")));
        Out status = run("--status", inst);
        assertTrue(status.text.contains("Quest book: made by Evtetro" + NL), status.text);
        assertTrue(status.text.contains("Last backup: "), status.text);

        Path own = TestPack.instance(dir.resolve("b"));
        // Once the pack has a book of its own, a plain run must not touch it. The new book goes to
        // evtetro/output instead, the chapters folder keeps only alpha_tools.snbt, and that file
        // keeps its exact content.
        TestPack.packBook(own);
        String chapter = read(quests(own).resolve("chapters/alpha_tools.snbt"));
        Out staged = run(own);
        assertEquals(0, staged.code);
        assertTrue(staged.text.contains("so they were left alone"), staged.text);
        assertTrue(Files.isRegularFile(own.resolve("evtetro/output/quests/chapters/alpha.snbt")));
        assertEquals(List.of(quests(own).resolve("chapters/alpha_tools.snbt")), list(quests(own).resolve("chapters")));
        assertEquals(chapter, read(quests(own).resolve("chapters/alpha_tools.snbt")));
        status = run("--status", own);
        assertTrue(status.text.contains("Quest book: the pack's own"), status.text);
        // The pack's book has a chapter for Alpha Tools but none for Beta Foods, so status lists
        // Beta Foods as not covered.
        assertTrue(status.text.contains("Mods the book doesn't cover: Beta Foods"), status.text);
    }

    @Test
    void dryRunAndOutLeaveThePackBookUnlessForced() throws IOException {
        Path inst = TestPack.instance(dir);
        TestPack.packBook(inst);
        Path own = quests(inst).resolve("chapters/alpha_tools.snbt");
        // This first plain run only stages its book, because the quest folder holds the pack's
        // book.
        run(inst);
        // A dry run writes its files under evtetro/dry-run and leaves the real chapters folder as
        // it was.
        assertEquals(0, run("--dry-run", inst).code);
        assertTrue(Files.isRegularFile(inst.resolve("evtetro/dry-run/chapters/alpha.snbt")));
        assertEquals(List.of(own), list(own.getParent()));

        // Pointing --out at the pack's own quest folder is refused with exit code 1, and the
        // folder is left unchanged.
        Out refused = run("--out", quests(inst), inst);
        assertEquals(1, refused.code);
        assertTrue(refused.text.contains("Use --force to overwrite"), refused.text);
        assertEquals(List.of(own), list(own.getParent()));

        // With --force, the pack's book is first backed up (the backup holds alpha_tools.snbt) and
        // then replaced by Evtetro's own.
        assertEquals(0, run("--out", quests(inst), "--force", inst).code);
        assertTrue(Files.isRegularFile(quests(inst).resolve("chapters/alpha.snbt")));
        Path backup = list(inst.resolve("evtetro/backups")).get(0);
        assertTrue(Files.isRegularFile(backup.resolve("chapters/alpha_tools.snbt")));
        // The mods the pack's book left out no longer matter once the book is Evtetro's.
        Out status = run("--status", inst);
        assertTrue(status.text.contains("Quest book: made by Evtetro" + NL), status.text);
        assertFalse(status.text.contains("doesn't cover"), status.text);
    }

    @Test
    void fillGapsAddsChaptersAndUndoTakesThemOut() throws IOException {
        Path inst = TestPack.instance(dir);
        TestPack.packBook(inst);
        // A language setting is written first so the test can later check that undo-fill keeps it
        // while it adds fillGaps.
        TestPack.write(inst.resolve("config/evtetro.json"), "{\"language\": \"german\"}");
        // qw_beta is the file name the fill is expected to give the Beta Foods chapter.
        Path added = quests(inst).resolve("chapters/qw_beta.snbt");
        Out fill = run("--fill-gaps", inst);
        assertEquals(0, fill.code, fill.text);
        assertTrue(fill.text.contains("chapters to the pack's own quest book, for Beta Foods."), fill.text);
        assertTrue(Files.isRegularFile(added));
        // The fill adds to the pack's existing lang file, so the pack's own entries such as "Gears
        // and Presses" stay in it.
        assertTrue(read(quests(inst).resolve("lang/en_us.snbt")).contains("Gears and Presses"));
        Out status = run("--status", inst);
        assertTrue(status.text.contains("Chapters Evtetro added for: Beta Foods" + NL), status.text);
        assertFalse(status.text.contains("doesn't cover"), status.text);

        Out undo = run("--undo-fill", inst);
        assertEquals(0, undo.code, undo.text);
        assertFalse(Files.exists(added));
        assertTrue(Files.isRegularFile(quests(inst).resolve("chapters/alpha_tools.snbt")));
        // Undo also takes out the lang entries the fill inserted, not only the chapter file.
        assertFalse(read(quests(inst).resolve("lang/en_us.snbt")).contains("Beta"));
        String settings = read(inst.resolve("config/evtetro.json"));
        // After undo the settings file holds fillGaps "no", so the fill is not offered again, and
        // the language key written before is still there.
        assertTrue(settings.contains("\"fillGaps\": \"no\"") && settings.contains("\"language\": \"german\""), settings);
        status = run("--status", inst);
        assertFalse(status.text.contains("Chapters Evtetro added"), status.text);
        assertTrue(status.text.contains("Mods the book doesn't cover: Beta Foods"), status.text);
        // A second undo finds nothing to take out, says so, and still exits with code 0.
        Out again = run("--undo-fill", inst);
        assertEquals(0, again.code);
        assertTrue(again.text.contains("Evtetro hasn't added any chapters"), again.text);
    }

    @Test
    void rebuildReplacesOneModsChaptersInAnEditedBook() throws IOException {
        Path inst = TestPack.instance(dir);
        // Before any book has been written there is nothing to rebuild, so this exits with code 1.
        assertEquals(1, run("--rebuild", "alpha", inst).code);
        run(inst);
        Path lang = quests(inst).resolve("lang/en_us.snbt"), alpha = quests(inst).resolve("chapters/alpha.snbt");
        // The title is changed in the lang file so the test can check that a rebuild keeps hand
        // edits to the lang file.
        Files.writeString(lang, read(lang).replace("\"Getting Started\"", "\"My Own Start\""));
        String fresh = read(alpha);
        // (?m) lets ^ and $ match at every line, and the single leading tab picks only the
        // chapter's top-level id and order_index lines. The cut chapter therefore keeps its
        // identity but loses all its quests.
        Matcher top = Pattern.compile("(?m)^\t(id|order_index): (\\S+)$").matcher(fresh);
        StringBuilder cut = new StringBuilder("{\n\tfilename: \"alpha\"\n");
        while (top.find()) cut.append(top.group()).append('\n');
        // Writing this cut chapter is the hand edit that makes status report the book as "edited
        // by hand".
        Files.writeString(alpha, cut.append("\tquests: [ ]\n}\n"));
        assertTrue(run("--status", inst).text.contains("made by Evtetro and edited by hand"));

        Out o = run("--rebuild", "Alpha Tools", inst);
        assertEquals(0, o.code, o.text);
        assertTrue(o.text.contains("Rebuilt the chapters of Alpha Tools (alpha)."), o.text);
        // The rebuilt chapter matches the freshly generated one byte for byte, while the lang file
        // keeps the edited title.
        assertEquals(fresh, read(alpha));
        assertTrue(read(lang).contains("\"My Own Start\""));
        Out none = run("--rebuild", "nosuch", inst);
        assertEquals(1, none.code);
        assertTrue(none.text.contains("There's no mod called nosuch in this pack."), none.text);
    }

    @Test
    void referenceBooksFromZipAndFolderAreLearnedFrom() throws IOException {
        Path ref = dir.resolve("ref");
        TestPack.packBook(ref);
        // The zip holds the chapter under overrides/, and the folder holds it directly; both are
        // counted as reference books.
        Path zip = TestPack.jar(dir.resolve("pack.zip"), Map.of("overrides/config/ftbquests/quests/chapters/alpha_tools.snbt",
            read(quests(ref).resolve("chapters/alpha_tools.snbt"))));
        Out o = run("--reference", zip, "--reference", ref, TestPack.instance(dir.resolve("inst")));
        assertEquals(0, o.code);
        assertTrue(o.text.contains("Learned from 2 reference quest book(s): 3 quest items"), o.text);
    }

    @Test
    void explainListsQuestsAndWhyShowsRecipesAndStations() {
        Out o = run("--explain", "--why", "alpha:gear_press", "--why", "minecraft:iron_ingot", "--why", "Minecraft:Stick",
            TestPack.instance(dir));
        assertEquals(0, o.code);
        // The pattern accepts any amount of spacing and any tier number, so only the item and its
        // station are fixed.
        assertTrue(Pattern.compile("tier +\\d+ +alpha:pressed_plate +<- alpha:gear_press").matcher(o.text).find(), o.text);
        assertTrue(o.text.contains("machine for: [alpha:pressing]"), o.text);
        // The built-in station table: smelting happens at a furnace, crafting needs no station.
        assertTrue(o.text.contains("* minecraft:iron_ingot [minecraft:smelting] minecraft:raw_iron(t0) minecraft:furnace(t"), o.text);
        assertTrue(o.text.contains("== minecraft:stick (Stick)"), o.text);
        assertFalse(o.text.contains("crafting_table(t"), o.text);
    }

    @Test
    void settingsChooseBookStyleAndLanguage() throws IOException {
        Path inst = TestPack.instance(dir.resolve("inst"));
        TestPack.write(inst.resolve("config/evtetro.json"), "{\"bookStyle\": \"mods\", \"language\": \"german\"}");
        TestPack.write(inst.resolve("config/evtetro/lang/de_de.json"), "{\"book\": {\"Getting Started\": \"Erste Schritte\"}}");
        Out mods = run(inst);
        assertEquals(0, mods.code);
        assertTrue(mods.text.contains("Quest text written in Deutsch"), mods.text);
        assertTrue(read(quests(inst).resolve("lang/en_us.snbt")).contains("\"Erste Schritte\""));
        assertFalse(Files.exists(quests(inst).resolve("chapters/journey_main_beginning.snbt")));

        Path journey = dir.resolve("journey.json");
        TestPack.write(journey, "{\"bookStyle\": \"journey\"}");
        // --config points at another settings file, which is used instead of the instance's own.
        // That file asks for the journey style and sets no language, so the text is back in
        // English.
        assertEquals(0, run("--config", journey, inst).code);
        assertTrue(Files.isRegularFile(quests(inst).resolve("chapters/journey_main_beginning.snbt")));
        assertTrue(read(quests(inst).resolve("lang/en_us.snbt")).contains("\"Getting Started\""));
    }
}
