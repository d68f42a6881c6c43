/*
 * Checks how ModRebuild.apply names files when it rebuilds one mod's chapters in a book it wrote.
 * A chapter whose id is already in the book keeps its file name, even when the export lists a new
 * chapter first that asks for the same name. The new chapter gets a numbered name instead, and the
 * Outcome reports the replaced and added names separately.
 */
package dev.evtetro.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.evtetro.TestPack;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rebuilding the chapters Evtetro wrote in a book kept in the mod's files. */
class ModRebuildTest {

    /**
     * Every chapter built here has filename "alpha", so any two of them ask for the same file.
     */
    private static String chapter(String id) {
        return "{\n\tid: \"" + id + "\"\n\tfilename: \"alpha\"\n\torder_index: 0\n\tquests: [ ]\n}\n";
    }

    @Test
    void aNewChapterNeverTakesTheNameARebuiltOneKeeps(@TempDir Path q) throws IOException {
        TestPack.write(q.resolve("chapters/alpha.snbt"), chapter("0000000000000C01"));
        // The new chapter comes first in the export and asks for the rebuilt chapter's name.
        Map<String, String> exported = new LinkedHashMap<>();
        exported.put("chapters/alpha_new.snbt", chapter("0000000000000C02"));
        exported.put("chapters/alpha.snbt", chapter("0000000000000C01"));
        // The second set holds only 0000000000000C01, the chapter already on disk, and that is the
        // one reported as replaced.
        ModRebuild.Outcome out = ModRebuild.apply(q, exported, FtbFormat.LANG_SNBT,
            Set.of("0000000000000C01", "0000000000000C02"), Set.of("0000000000000C01"), null);
        assertEquals(List.of("alpha"), out.replaced);
        // The new chapter cannot take "alpha", so it gets the suffix _2.
        assertEquals(List.of("alpha_2"), out.added);
        assertTrue(Files.readString(q.resolve("chapters/alpha.snbt")).contains("0000000000000C01"));
        assertTrue(Files.readString(q.resolve("chapters/alpha_2.snbt")).contains("0000000000000C02"));
    }
}
