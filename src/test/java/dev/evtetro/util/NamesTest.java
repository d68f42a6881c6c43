/*
 * Pins the id rules of Names with fixed inputs. normalize trims, lowercases and fills in the
 * minecraft namespace, keeping a leading # for tags. looksLikeId refuses blanks, spaces, braces, =
 * and an empty namespace or path. prettify, tokens and filename build words and file names from
 * the path part.
 */
package dev.evtetro.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class NamesTest {

    @Test
    void bareNamespacedAndTagIdsNormalizeToOneKey() {
        assertEquals("minecraft:stone", Names.normalize(" Stone "));
        assertEquals("create:brass_ingot", Names.normalize("create:Brass_Ingot"));
        assertEquals("#forge:ingots/iron", Names.normalize("#forge:ingots/iron"));
        // A bare tag gets minecraft put between the # and its path.
        assertEquals("#minecraft:logs", Names.normalize("#logs"));
        assertEquals("minecraft", Names.namespace("#stone"));
        assertEquals("forge", Names.namespace("#forge:ingots/iron"));
        assertEquals("ingots/iron", Names.path("forge:ingots/iron"));
    }

    @Test
    void idShapeRefusesTextThatIsNoId() {
        assertTrue(Names.looksLikeId("#forge:ingots/iron"));
        assertTrue(Names.looksLikeId("stick"));
        for (String bad : new String[]{"", " ", "two words", "a:{b}", "x=y", ":path", "ns:"})
            assertFalse(Names.looksLikeId(bad), bad);
    }

    @Test
    void wordsAndFileNamesComeFromThePath() {
        assertEquals("Iron Ingot", Names.prettify("minecraft:iron_ingot"));
        assertEquals(List.of("foods", "cooked", "tier1"), Names.tokens("c:foods/cooked__tier1"));
        // The slash and the space become underscores, letters are lowercased and the trailing ! is
        // dropped.
        String f = Names.filename("journey_main/The Nether!");
        assertEquals("journey_main_the_nether", f);
        // Running filename on its own output changes nothing.
        assertEquals(f, Names.filename(f));
        // With nothing usable left, filename falls back to "chapter".
        assertEquals("chapter", Names.filename("///"));
    }
}
