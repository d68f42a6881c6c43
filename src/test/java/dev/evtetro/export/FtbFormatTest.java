/*
 * Checks the three ways the FTB Quests book format is chosen. FtbFormat.forMinecraft maps a
 * version to a format, with the switch to LANG_SNBT between 1.20.4 and 1.20.5 and to JSON5 by
 * 26.0, and gives null for no version. FtbFormat.parse reads a setting while ignoring case and
 * surrounding spaces, also accepts a version string, and gives null for "auto". FtbFormat.sniff
 * looks at files already in a quest folder.
 */
package dev.evtetro.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.evtetro.TestPack;
import dev.evtetro.util.McVersion;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Which book format a version, a setting or an existing book asks for. */
class FtbFormatTest {

    @Test
    void versionsSettingsAndBooksChooseTheFormat(@TempDir Path q) {
        assertEquals(FtbFormat.INLINE_SNBT, FtbFormat.forMinecraft(McVersion.parse("1.20.4")));
        assertEquals(FtbFormat.LANG_SNBT, FtbFormat.forMinecraft(McVersion.parse("1.20.5")));
        assertEquals(FtbFormat.LANG_SNBT, FtbFormat.forMinecraft(McVersion.parse("1.21.11")));
        assertEquals(FtbFormat.JSON5, FtbFormat.forMinecraft(McVersion.parse("26.0")));
        assertNull(FtbFormat.forMinecraft(null));
        assertEquals(FtbFormat.LANG_SNBT, FtbFormat.parse(" Lang-SNBT "));
        assertEquals(FtbFormat.INLINE_SNBT, FtbFormat.parse("1.20.1"));
        assertNull(FtbFormat.parse("auto"));
        // An empty folder shows no format, so sniff returns null.
        assertNull(FtbFormat.sniff(q));
        TestPack.write(q.resolve("lang/en_us.snbt"), "{}");
        assertEquals(FtbFormat.LANG_SNBT, FtbFormat.sniff(q));
        // When both files exist, data.json5 decides, and the folder counts as JSON5.
        TestPack.write(q.resolve("data.json5"), "{}");
        assertEquals(FtbFormat.JSON5, FtbFormat.sniff(q));
    }
}
