/*
 * Checks how OutputGuard judges a quest folder and what it does when writing to it. inspect sorts
 * a folder into EMPTY, HAND_MADE, GENERATED_UNTOUCHED or GENERATED_EDITED. decide combines that
 * state, a mode and a fingerprint into WRITE, SKIP or STAGE. write stores the book, first backing
 * up what it replaces into timestamped folders. Every check here follows the files actually on
 * disk, so each write or hand edit changes what the next inspect sees.
 */
package dev.evtetro.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.evtetro.TestPack;
import dev.evtetro.export.OutputGuard.Decision;
import dev.evtetro.export.OutputGuard.State;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Which quest book Evtetro may overwrite, and the backup it makes first. */
class OutputGuardTest {

    @TempDir
    Path dir;

    /**
     * Quest and task ids are made from the chapter id by swapping its zeros, so each chapter's ids
     * differ from one another. For example, "1000000000000001" gives quest "1AAAAAAAAAAAAAA1" and
     * task "1BBBBBBBBBBBBBB1".
     */
    private static String chapter(String id, String item) {
        return "{\n\tid: \"" + id + "\"\n\tquests: [{ id: \"" + id.replace('0', 'A') + "\" tasks: [{ id: \"" + id.replace('0', 'B')
            + "\" type: \"item\" item: \"" + item + "\" }] }]\n}\n";
    }

    /**
     * All backups go to dir/backups, so backups() can count them. replaceAll is the only argument
     * the tests vary besides the files and the fingerprint.
     */
    private void write(Path q, Map<String, String> files, String fingerprint, boolean replaceAll) throws IOException {
        OutputGuard.write(q, files, fingerprint, "in", "lang_snbt", "1.0.0", dir.resolve("backups"), replaceAll);
    }

    private List<Path> backups() throws IOException {
        try (Stream<Path> s = Files.list(dir.resolve("backups"))) {
            return s.sorted().toList();
        }
    }

    @Test
    void inspectAndDecideTellWhoseBookItIs() throws IOException {
        Path q = dir.resolve("quests");
        assertEquals(State.EMPTY, OutputGuard.inspect(q));
        // A data.snbt with no chapters still counts as EMPTY.
        TestPack.write(q.resolve("data.snbt"), "{ version: 13 }");
        assertEquals(State.EMPTY, OutputGuard.inspect(q));
        TestPack.write(q.resolve("chapters/own.snbt"), chapter("1000000000000001", "minecraft:stick"));
        assertEquals(State.HAND_MADE, OutputGuard.inspect(q));
        // For a hand-made book, "always" stages the new book elsewhere, "once" skips it, and only
        // "replace" writes over it.
        assertEquals(Decision.STAGE, OutputGuard.decide(q, "always", "fp"));
        assertEquals(Decision.SKIP, OutputGuard.decide(q, "once", "fp"));
        assertEquals(Decision.WRITE, OutputGuard.decide(q, "replace", "fp"));

        Path ours = dir.resolve("ours");
        write(ours, Map.of("chapters/a.snbt", chapter("2000000000000001", "minecraft:stick")), "fp", false);
        assertEquals(State.GENERATED_UNTOUCHED, OutputGuard.inspect(ours));
        // For an untouched generated book, "auto" skips when the fingerprint is unchanged and
        // writes when it differs. "always" writes even with the same fingerprint, and "off" skips
        // even with a new one.
        assertEquals(Decision.SKIP, OutputGuard.decide(ours, "auto", "fp"));
        assertEquals(Decision.WRITE, OutputGuard.decide(ours, "auto", "other"));
        assertEquals(Decision.WRITE, OutputGuard.decide(ours, "always", "fp"));
        assertEquals(Decision.SKIP, OutputGuard.decide(ours, "off", "other"));
        // Changing one item in a generated chapter makes the book count as edited, and "auto" then
        // stages instead of writing.
        TestPack.write(ours.resolve("chapters/a.snbt"), chapter("2000000000000001", "minecraft:furnace"));
        assertEquals(State.GENERATED_EDITED, OutputGuard.inspect(ours));
        assertEquals(Decision.STAGE, OutputGuard.decide(ours, "auto", "fp"));
        write(ours, Map.of("chapters/a.snbt", chapter("2000000000000001", "minecraft:stick")), "fp", false);
        // Adding a chapter file to a freshly written generated book also counts as an edit.
        TestPack.write(ours.resolve("chapters/b.snbt"), chapter("3000000000000001", "minecraft:stick"));
        assertEquals(State.GENERATED_EDITED, OutputGuard.inspect(ours));
    }

    @Test
    void rewritingBacksUpAndRemovesOnlyItsOwnOldFiles() throws IOException {
        Path q = dir.resolve("quests");
        write(q, Map.of("chapters/a.snbt", chapter("1000000000000001", "minecraft:stick"),
            "chapters/b.snbt", chapter("2000000000000001", "minecraft:stick")), "fp1", false);
        // The first write replaces nothing, so no backup folder is made.
        assertFalse(Files.exists(dir.resolve("backups")));
        // notes.txt is a file OutputGuard did not write, so a normal rewrite must keep it.
        TestPack.write(q.resolve("notes.txt"), "mine");
        // This write backs up a.snbt and b.snbt, then removes b.snbt because it is an earlier file
        // of its own that the new book no longer has.
        write(q, Map.of("chapters/a.snbt", chapter("1000000000000001", "minecraft:furnace")), "fp2", false);
        write(q, Map.of("chapters/a.snbt", chapter("1000000000000001", "minecraft:iron_ingot")), "fp3", false);
        List<Path> backups = backups();
        assertEquals(2, backups.size());
        // Two backups in the same second are told apart by a suffix.
        assertTrue(backups.get(0).getFileName().toString().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d"));
        assertTrue(backups.get(1).getFileName().toString().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d(_2)?"));
        assertTrue(Files.isRegularFile(backups.get(0).resolve("chapters/b.snbt")));
        assertFalse(Files.exists(q.resolve("chapters/b.snbt")));
        assertTrue(Files.isRegularFile(q.resolve("notes.txt")));
        assertEquals(State.GENERATED_UNTOUCHED, OutputGuard.inspect(q));

        // With replaceAll true, files OutputGuard did not write go too, after being copied into a
        // third backup.
        write(q, Map.of("chapters/c.snbt", chapter("3000000000000001", "minecraft:stick")), "fp4", true);
        assertFalse(Files.exists(q.resolve("notes.txt")));
        assertTrue(Files.isRegularFile(backups().get(2).resolve("notes.txt")));
    }
}
