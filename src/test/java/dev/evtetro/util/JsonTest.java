package dev.evtetro.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class JsonTest {

    @Test
    void writtenTextParsesBackEqualInOrderAndTypes() {
        Map<String, Object> inner = new LinkedHashMap<>();
        inner.put("zeta", 0L);
        inner.put("alpha", 2.0);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("text", "quote\" back\\ nl\n tab\t bell\u0007 é");
        m.put("big", 1234567890123L);
        m.put("int", 7);
        m.put("frac", 0.1);
        m.put("exp", 1.0e20);
        m.put("flags", new ArrayList<>(List.of(true, false)));
        m.put("none", null);
        m.put("inner", inner);
        m.put("emptyMap", new LinkedHashMap<>());
        m.put("emptyList", new ArrayList<>());

        String text = Json.write(m);
        Map<String, Object> back = Json.asMap(Json.parse(text));

        // Integer comes back as Long, so compare it apart.
        assertEquals(7L, back.remove("int"));
        m.remove("int");
        assertEquals(m, back);
        // Key order is the map's own, never sorted.
        assertEquals(List.of("zeta", "alpha"), new ArrayList<>(Json.asMap(back.get("inner")).keySet()));
        assertEquals(Double.class, Json.asMap(back.get("inner")).get("alpha").getClass());
        // Pretty-printed with two spaces, control characters escaped so strings stay on one line.
        assertTrue(text.startsWith("{\n  \"text\": \"quote\\\" back\\\\ nl\\n tab\\t bell\\u0007 é\",\n"), text);
        assertTrue(text.contains("\"emptyMap\": {},\n  \"emptyList\": []"), text);
        assertTrue(text.contains("\"zeta\": 0,\n"), text);
        assertEquals("\"a\\u0001\"", Json.write("a\u0001"));
        assertEquals("null", Json.write(null));
    }

    @Test
    void lenientJson5IsAccepted() {
        String text = "\uFEFF// header\n{\n"
                + "  /* block\n comment */ id: 'single \"q\" \\u00e9',\n"
                + "  \"list\": [1, -2.5, .5, 3e2,],\n"
                + "  nested: { ok: true, },\n"
                + "}\n";
        Map<String, Object> m = Json.asMap(Json.parse(text));
        assertEquals("single \"q\" é", m.get("id"));
        assertEquals(List.of(1L, -2.5, 0.5, 300.0), m.get("list"));
        assertEquals(true, Json.bool(Json.asMap(m.get("nested")), "ok", false));
        m.put("added", 1L);   // mutable, file order kept
        assertEquals(List.of("id", "list", "nested", "added"), new ArrayList<>(m.keySet()));
    }

    @Test
    void badTextThrowsWithPositionAndTryParseGivesNull() {
        for (String bad : new String[]{"", "   ", "[1, 2", "{a: 1} x", "'open", "[1d]"}) {
            RuntimeException e = assertThrows(RuntimeException.class, () -> Json.parse(bad), bad);
            assertTrue(e.getMessage().matches(".*line \\d+, column \\d+"), e.getMessage());
            assertNull(Json.tryParse(bad));
        }
        RuntimeException e = assertThrows(RuntimeException.class, () -> Json.parse("{\"a\": 1,\n  \"b\" 2}"));
        assertTrue(e.getMessage().endsWith("line 2, column 7"), e.getMessage());
        assertNull(Json.tryParse(null));
    }
}
