/*
 * Converts between JSON text and plain Java collections: write walks Maps, Lists and scalars
 * recursively into indented text, and parse runs a recursive-descent Parser over one string with a
 * single cursor, pos, shared by all its methods. Parser methods that read a token start with
 * skipSpace, so comments and whitespace may appear between any tokens. The static accessors at the
 * end let callers read optional fields from parsed maps without casts, treating a null map or a
 * value of the wrong type as absent.
 */
package dev.evtetro.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Small JSON reader and writer. The reader is lenient enough for FTB Quests' JSON5 and the JSON
 * found in mod jars (comments, unquoted keys, single quotes, trailing commas, a leading BOM). The
 * writer gives plain JSON, pretty-printed so config files can be edited by hand.
 */
public final class Json {

    private Json() {}

    // ---- writer ----

    /** Map, List, String, Number, Boolean or null. Maps keep their iteration order. */
    public static String write(Object value) {
        StringBuilder sb = new StringBuilder();
        // Starts at depth 0; each nested container is indented two spaces more.
        writeValue(sb, value, 0);
        return sb.toString();
    }

    private static void writeValue(StringBuilder sb, Object v, int indent) {
        if (v == null) sb.append("null");
        else if (v instanceof Map) writeMap(sb, (Map<?, ?>) v, indent);
        else if (v instanceof List) writeList(sb, (List<?>) v, indent);
        else if (v instanceof String) quote(sb, (String) v);
        else if (v instanceof Boolean) sb.append(v);
        // Whole-number types stay plain digits so they read back as Long, not Double.
        else if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte)
            sb.append(((Number) v).longValue());
        // Double.toString always has a '.' or an exponent (2.0, 1.0E10), so a double reads back
        // as a Double with exactly the same value.
        else if (v instanceof Number) sb.append(Double.toString(((Number) v).doubleValue()));
        else quote(sb, v.toString());
    }

    private static void writeMap(StringBuilder sb, Map<?, ?> m, int indent) {
        // Empty containers stay on one line as {} rather than a brace pair on two lines.
        if (m.isEmpty()) {
            sb.append("{}");
            return;
        }
        sb.append("{\n");
        int i = 0;
        for (Map.Entry<?, ?> e : m.entrySet()) {
            spaces(sb, indent + 1);
            // Keys go through String.valueOf, so a null or non-String key is written as its text.
            quote(sb, String.valueOf(e.getKey()));
            sb.append(": ");
            writeValue(sb, e.getValue(), indent + 1);
            // ++i counts entries written, so only the last one has no comma; a two-entry map ends
            // its lines with ",\n" and then "\n".
            sb.append(++i < m.size() ? ",\n" : "\n");
        }
        spaces(sb, indent);
        sb.append('}');
    }

    private static void writeList(StringBuilder sb, List<?> l, int indent) {
        if (l.isEmpty()) {
            sb.append("[]");
            return;
        }
        sb.append("[\n");
        for (int i = 0; i < l.size(); i++) {
            spaces(sb, indent + 1);
            writeValue(sb, l.get(i), indent + 1);
            sb.append(i + 1 < l.size() ? ",\n" : "\n");
        }
        spaces(sb, indent);
        sb.append(']');
    }

    private static void spaces(StringBuilder sb, int n) {
        for (int i = 0; i < n; i++) sb.append("  ");
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                default:
                    // Every other control character is escaped too, so a string never breaks the
                    // line and always reads back unchanged.
                    if (c < 0x20 || c == 0x7f) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        sb.append('"');
    }

    // ---- parser ----

    /**
     * Parse any JSON value: LinkedHashMap, ArrayList, String, Long, Double, Boolean or null.
     * Bad or blank text throws an IllegalArgumentException naming the line and column.
     */
    public static Object parse(String text) {
        Parser p = new Parser(text);
        // A UTF-8 BOM read as text shows up as U+FEFF at the start.
        if (text.startsWith("\uFEFF")) p.pos = 1;
        Object v = p.value();
        // Text after the value means the file is not what it seems; refuse it.
        if (p.skipSpace() >= 0) throw p.error("Unexpected text after the value");
        return v;
    }

    /** Parse, returning null if parsing fails or text is null. */
    public static Object tryParse(String text) {
        if (text == null) return null;
        try {
            return parse(text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static final class Parser {
        private final String s;
        private int pos;

        Parser(String s) {
            this.s = s;
        }

        IllegalArgumentException error(String what) {
            int line = 1, col = 1;
            for (int i = 0; i < pos && i < s.length(); i++) {
                if (s.charAt(i) == '\n') {
                    line++;
                    col = 1;
                } else col++;
            }
            return new IllegalArgumentException(what + " at line " + line + ", column " + col);
        }

        /** Skips whitespace and comments; returns the next char (not consumed) or -1 at the end. */
        int skipSpace() {
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (Character.isWhitespace(c)) pos++;
                else if (s.startsWith("//", pos)) {
                    int nl = s.indexOf('\n', pos);
                    // A line comment runs to its newline, or to the end of the text when there is
                    // none.
                    pos = nl < 0 ? s.length() : nl + 1;
                } else if (s.startsWith("/*", pos)) {
                    int end = s.indexOf("*/", pos + 2);
                    if (end < 0) throw error("Unclosed comment");
                    pos = end + 2;
                } else return c;
            }
            return -1;
        }

        Object value() {
            int c = skipSpace();
            if (c < 0) throw error("Unexpected end of text");
            if (c == '{') return map();
            if (c == '[') return list();
            if (c == '"' || c == '\'') return string();
            // start lets the error below point at the word's first character.
            int start = pos;
            String w = word();
            switch (w) {
                case "true":
                    return Boolean.TRUE;
                case "false":
                    return Boolean.FALSE;
                case "null":
                    return null;
                default:
                    break;
            }
            try {
                // Integers stay Long so a rewritten file keeps 0 rather than 0.0.
                if (w.matches("[+-]?\\d+")) return Long.parseLong(w);
            } catch (NumberFormatException tooBig) {
                // Beyond long range: read as a Double below.
            }
            // Checked by pattern because Double.parseDouble would also take "1d", "NaN" and hex.
            if (w.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?")) return Double.parseDouble(w);
            pos = start;
            // An empty word means the character cannot start any value, e.g. a stray ':' gives
            // "Unexpected ':'".
            throw error(w.isEmpty() ? "Unexpected '" + (char) c + "'" : "Unexpected '" + w + "'");
        }

        Map<String, Object> map() {
            Map<String, Object> m = new LinkedHashMap<>();
            // Steps over the '{' that value() saw but left in place.
            pos++;
            while (true) {
                int c = skipSpace();
                // Checked before each key, so a trailing comma is accepted.
                if (c == '}') {
                    pos++;
                    return m;
                }
                if (c < 0) throw error("Unclosed '{'");
                String key;
                if (c == '"' || c == '\'') key = string();
                else {
                    // Unquoted keys use the same characters as bare words, so keys such as a.b or
                    // -x are accepted.
                    key = word();
                    if (key.isEmpty()) throw error("Expected a key");
                }
                if (skipSpace() != ':') throw error("Expected ':' after key " + key);
                pos++;
                // A repeated key keeps its first position in the LinkedHashMap and takes the last
                // value.
                m.put(key, value());
                if (!comma('}')) throw error("Expected ',' or '}'");
            }
        }

        List<Object> list() {
            List<Object> l = new ArrayList<>();
            pos++;
            while (true) {
                int c = skipSpace();
                if (c == ']') {
                    pos++;
                    return l;
                }
                if (c < 0) throw error("Unclosed '['");
                l.add(value());
                if (!comma(']')) throw error("Expected ',' or ']'");
            }
        }

        /** Consumes a ',' after an entry; true also when the closing bracket follows directly. */
        boolean comma(char close) {
            int c = skipSpace();
            if (c == ',') {
                pos++;
                return true;
            }
            // The closing bracket is left unconsumed, so the caller's next skipSpace sees it and
            // ends the loop.
            return c == close;
        }

        /** Unquoted key or bare literal (number, true, false, null). */
        String word() {
            int start = pos;
            while (pos < s.length()) {
                char c = s.charAt(pos);
                // Letters, digits and _ $ . + - make up a word, enough for numbers such as -1.5e+3
                // and for identifiers.
                if (!Character.isLetterOrDigit(c) && "_$.+-".indexOf(c) < 0) break;
                pos++;
            }
            return s.substring(start, pos);
        }

        String string() {
            // stop is the opening quote, so a single-quoted string may hold unescaped double
            // quotes and the other way round.
            char stop = s.charAt(pos++);
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (pos >= s.length()) throw error("Unclosed string");
                char c = s.charAt(pos++);
                if (c == stop) return sb.toString();
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                if (pos >= s.length()) throw error("Unclosed string");
                char e = s.charAt(pos++);
                switch (e) {
                    case 'n':
                        sb.append('\n');
                        break;
                    case 't':
                        sb.append('\t');
                        break;
                    case 'r':
                        sb.append('\r');
                        break;
                    case 'b':
                        sb.append('\b');
                        break;
                    case 'f':
                        sb.append('\f');
                        break;
                    case 'u':
                        if (pos + 4 > s.length()) throw error("Bad \\u escape");
                        try {
                            // Four hex digits give one UTF-16 unit; a surrogate pair arrives as
                            // two escapes and is appended unit by unit.
                            sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException bad) {
                            throw error("Bad \\u escape");
                        }
                        pos += 4;
                        break;
                    // JSON5 line continuation: a backslash before a newline joins the lines.
                    case '\r':
                        // A CRLF after the backslash is consumed as one line break.
                        if (pos < s.length() && s.charAt(pos) == '\n') pos++;
                        break;
                    case '\n':
                        break;
                    // \" \' \\ \/ and any other escaped character give the character itself.
                    default:
                        sb.append(e);
                }
            }
        }
    }

    // ---- map access ----

    /** The same instance if o is a Map, else null. No copy, so callers may change it. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> asMap(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : null;
    }

    /** The same instance if o is a List, else null. */
    @SuppressWarnings("unchecked")
    public static List<Object> asList(Object o) {
        return o instanceof List ? (List<Object>) o : null;
    }

    /** The value if it is a String, else null; a number is not turned into text. */
    public static String str(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v instanceof String ? (String) v : null;
    }

    public static boolean bool(Map<String, Object> m, String key, boolean def) {
        Object v = m == null ? null : m.get(key);
        // Only a real Boolean counts; the string "true" gives def.
        return v instanceof Boolean ? (Boolean) v : def;
    }

    public static double num(Map<String, Object> m, String key, double def) {
        Object v = m == null ? null : m.get(key);
        // Longs and Doubles both convert; e.g. {"angle": 45} read with key "angle" gives 45.0.
        return v instanceof Number ? ((Number) v).doubleValue() : def;
    }
}
