/*
 * Checks that translating a picture tag changes only its hover text. The text after "text:" is
 * %20-encoded, so "Iron%20Ingot" is matched against the German override "Iron Ingot" and written
 * back as "Eisen%20Barren", while the image path, size and alignment stay as they were.
 */
package dev.evtetro.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.evtetro.TestPack;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Translating the book's text. */
class LangTest {

    @Test
    void aPictureKeepsItsTagWhenItsHoverTextIsTranslated(@TempDir Path dir) {
        TestPack.write(dir.resolve("de_de.json"), "{\"book\": {\"Iron Ingot\": \"Eisen Barren\"}}");
        // Lang.overrides is a shared static folder, so its old value is kept and put back in
        // finally; otherwise later tests would read this test's temporary override files.
        Path before = Lang.overrides;
        Lang.overrides = dir;
        try {
            assertEquals("{image:evtetro:pictures/iron.png width:40 height:20 align:center text:Eisen%20Barren}",
                Lang.get("de_de").text("{image:evtetro:pictures/iron.png width:40 height:20 align:center text:Iron%20Ingot}"));
        } finally {
            Lang.overrides = before;
        }
    }
}
