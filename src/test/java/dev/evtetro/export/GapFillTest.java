/*
 * Follows one gap fill through its whole life. GapFill.read looks at the pack's existing book,
 * apply adds exported chapters and returns a record of what it created and inserted, unedited and
 * intact check that record against the disk, and remove takes the additions out again. The same
 * record map links every step after apply, and a failing apply must leave no file behind.
 */
package dev.evtetro.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.evtetro.TestPack;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The record of chapters added to a pack's own book: what it covers, edits to it, and taking it out. */
class GapFillTest {

    /**
     * Builds what an export would give for Beta Foods: a chapter file and a lang file whose title
     * key uses the chapter id passed in, so the same export can be tried with an id that clashes
     * and with one that doesn't.
     */
    private static Map<String, String> export(String chapterId) {
        return Map.of("chapters/qw_beta.snbt", "{\n\tid: \"" + chapterId + "\"\n\tfilename: \"qw_beta\"\n\torder_index: 0\n\tquests: [{ id: "
                + "\"0000000000000B02\" tasks: [{ id: \"0000000000000B03\" type: \"item\" item: \"beta:berry\" }] }]\n}\n",
            "lang/en_us.snbt", "{\n\t\"chapter." + chapterId + ".title\": \"Beta Foods\"\n}\n");
    }

    @Test
    void addedChaptersAreRecordedCheckedAndTakenOut(@TempDir Path inst) throws IOException {
        TestPack.packBook(inst);
        Path q = inst.resolve("config/ftbquests/quests");
        // A null record means nothing has been added yet, so covers looks only at the pack's own
        // chapters.
        GapFill.ExistingBook book = GapFill.read(q, null);
        assertTrue(book.covers(Set.of("alpha"), "Alpha Tools"));
        assertFalse(book.covers(Set.of("beta"), "Beta Foods"));
        // An ID the pack already uses is refused before anything is written.
        assertThrows(IOException.class, () -> GapFill.apply(q, export("7C00000000000001"), FtbFormat.LANG_SNBT, book));
        assertFalse(Files.exists(q.resolve("chapters/qw_beta.snbt")));

        // The record lists the files apply created under "created" and, for each lang file, the
        // keys it inserted under "inserted"; remove relies on both.
        Map<String, Object> record = GapFill.apply(q, export("0000000000000B01"), FtbFormat.LANG_SNBT, book);
        assertEquals(List.of("chapters/qw_beta.snbt"), record.get("created"));
        assertEquals(Map.of("lang/en_us.snbt", List.of("chapter.0000000000000B01.title")), record.get("inserted"));
        // The chapter was exported with order_index 0, but apply writes it with order_index 1.
        assertTrue(Files.readString(q.resolve("chapters/qw_beta.snbt")).contains("order_index: 1"));
        // unedited holds while every added file still matches what apply wrote.
        assertTrue(GapFill.unedited(q, record));
        // Our own chapter never counts as the pack covering its mod.
        assertFalse(GapFill.read(q, record).covers(Set.of("beta"), "Beta Foods"));

        Path added = q.resolve("chapters/qw_beta.snbt");
        Files.writeString(added, Files.readString(added).replace("beta:berry", "beta:berry_pie"));
        // intact only asks whether the added files are still there, so a changed chapter is still
        // intact but no longer unedited.
        assertTrue(GapFill.intact(q, record));
        assertFalse(GapFill.unedited(q, record));

        GapFill.remove(q, record);
        assertFalse(Files.exists(added));
        assertFalse(GapFill.intact(q, record));
        String lang = Files.readString(q.resolve("lang/en_us.snbt"));
        // remove deletes the chapter and only the lang keys it inserted, so the pack's own entries
        // remain.
        assertTrue(lang.contains("Gears and Presses") && !lang.contains("Beta Foods"), lang);

        // A lang file that can't be read stops the fill, and the chapter written before it goes too.
        Files.writeString(q.resolve("lang/en_us.snbt"), "{ broken");
        assertThrows(IOException.class, () -> GapFill.apply(q, export("0000000000000B01"), FtbFormat.LANG_SNBT, book));
        assertFalse(Files.exists(added));
    }
}
