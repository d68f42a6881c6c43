/*
 * Converts between SNBT text and plain Java maps, lists, strings, numbers and booleans. Writing
 * walks the root map recursively: writeValue picks a writer by runtime type, and each writer
 * appends to one StringBuilder while the indent depth is passed down. Parsing first blanks out
 * whole-line comments, then a recursive-descent Parser with a single cursor reads one value.
 * Parsed numbers come back only as Long or Double and compounds as LinkedHashMaps, so number
 * widths, typed-array markers and inline layout do not survive a parse and rewrite.
 */
package dev.evtetro.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serializer for Minecraft's SNBT in the layout FTB Quests uses: tabs for indentation, key order
 * preserved, optional inline compounds. Doubles are written with a {@code d} suffix.
 */
public final class Snbt {

    private Snbt() {}

    /** Marks a compound map to be emitted inline (e.g. {@code icon: { id: "minecraft:stone" }}). */
    public static final class Inline {
        public final Map<String, Object> map;

        public Inline(Map<String, Object> map) {
            this.map = map;
        }
    }

    /** A value written as a long with an {@code L} suffix. */
    public static final class LongVal {
        public final long value;

        public LongVal(long value) {
            this.value = value;
        }
    }

    public static String write(Map<String, Object> root) {
        StringBuilder sb = new StringBuilder();
        writeCompound(sb, root, 0);
        sb.append('\n');
        return sb.toString();
    }

    /**
     * Inline is tested before Map and LongVal before Long. Integer, Short and Byte print as bare
     * digits with no suffix, and null becomes the empty quoted string.
     */
    private static void writeValue(StringBuilder sb, Object v, int indent) {
        if (v instanceof Inline) writeInline(sb, ((Inline) v).map);
        else if (v instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> m = (Map<String, Object>) v;
            writeCompound(sb, m, indent);
        } else if (v instanceof List) writeList(sb, (List<?>) v, indent);
        else if (v instanceof String) quote(sb, (String) v);
        else if (v instanceof Boolean) sb.append(v);
        else if (v instanceof LongVal) sb.append(((LongVal) v).value).append('L');
        else if (v instanceof Long) sb.append(v).append('L');
        else if (v instanceof Integer || v instanceof Short || v instanceof Byte)
            sb.append(((Number) v).intValue());
        else if (v instanceof Double || v instanceof Float) sb.append(formatDouble(((Number) v).doubleValue())).append('d');
        else quote(sb, v == null ? "" : v.toString());
    }

    static String formatDouble(double d) {
        // Round to 4 decimals to avoid float noise (0.7000000001 -> 0.7).
        if (d == Math.rint(d) && Math.abs(d) < 1e15) {
            // Whole values use the long cast, so 1e10 prints as 10000000000.0 rather than
            // Double.toString's 1.0E10; whole values of 1e15 or more take the rounding path
            // instead.
            return ((long) d) + ".0";
        }
        double r = Math.round(d * 10000.0) / 10000.0;
        String s = Double.toString(r);
        // Exponent notation is avoided by printing the unrounded value in plain form: 0.00012345
        // rounds to 1.0E-4, so the output is 0.00012345.
        return s.contains("E") ? BigDecimal.valueOf(d).toPlainString() : s;
    }

    private static void writeCompound(StringBuilder sb, Map<String, Object> m, int indent) {
        if (m.isEmpty()) {
            sb.append("{ }");
            return;
        }
        // The opening brace is not indented because the caller has already written the key and ":
        // " on this line; entries sit at indent+1 and the closing brace returns to indent.
        sb.append("{\n");
        for (Map.Entry<String, Object> e : m.entrySet()) {
            tabs(sb, indent + 1);
            key(sb, e.getKey());
            sb.append(": ");
            writeValue(sb, e.getValue(), indent + 1);
            sb.append('\n');
        }
        tabs(sb, indent);
        sb.append('}');
    }

    private static void writeInline(StringBuilder sb, Map<String, Object> m) {
        sb.append("{ ");
        Iterator<Map.Entry<String, Object>> it = m.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> e = it.next();
            key(sb, e.getKey());
            sb.append(": ");
            // Nested values get indent 0, so a plain Map inside an inline compound is still
            // written across lines, with its entries at one tab.
            writeValue(sb, e.getValue(), 0);
            if (it.hasNext()) sb.append(", ");
        }
        sb.append(" }");
    }

    private static void writeList(StringBuilder sb, List<?> l, int indent) {
        if (l.isEmpty()) {
            sb.append("[ ]");
            return;
        }
        // Lists of scalars stay on one line, as [1, 2, "a"]; a single Map, List or Inline element
        // puts every element on its own line.
        boolean complex = l.stream().anyMatch(x -> x instanceof Map || x instanceof List || x instanceof Inline);
        if (!complex) {
            sb.append('[');
            for (int i = 0; i < l.size(); i++) {
                if (i > 0) sb.append(", ");
                writeValue(sb, l.get(i), indent);
            }
            sb.append(']');
            return;
        }
        sb.append("[\n");
        for (Object o : l) {
            tabs(sb, indent + 1);
            writeValue(sb, o, indent + 1);
            sb.append('\n');
        }
        tabs(sb, indent);
        sb.append(']');
    }

    private static void tabs(StringBuilder sb, int n) {
        for (int i = 0; i < n; i++) sb.append('\t');
    }

    static boolean isSimpleChar(char c) {
        return Character.isLetterOrDigit(c) || c == '.' || c == '_' || c == '-' || c == '+';
    }

    /**
     * For example, stone stays bare, minecraft:stone is quoted because of the colon, 1st is quoted
     * because it starts with a digit, and an empty key is written as a pair of quotes.
     */
    private static void key(StringBuilder sb, String k) {
        boolean simple = !k.isEmpty();
        for (int i = 0; i < k.length() && simple; i++) {
            simple = isSimpleChar(k.charAt(i));
        }
        // Keys that *look* numeric or boolean must be quoted, or they would round-trip as a
        // number/boolean and silently change the key's type.
        if (simple && (Character.isDigit(k.charAt(0)) || k.equals("true") || k.equals("false"))) {
            simple = false;
        }
        if (simple) sb.append(k);
        else quote(sb, k);
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        // Backslash, double quote, newline and tab are escaped in forms Parser.quoted decodes;
        // carriage returns and other characters below a space are dropped, so a CR LF pair becomes
        // one escaped newline.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (c >= 0x20) sb.append(c);
            }
        }
        sb.append('"');
    }

    // ---- parser ----

    /** Parse an SNBT document. Returns Map / List / String / Long / Double / Boolean. */
    public static Object parse(String text) {
        StringBuilder buf = new StringBuilder();
        // Comment lines become empty lines rather than being removed. Only lines whose trimmed
        // text starts with // or # count as comments, not text after a value.
        for (String line : text.split("\n", -1)) {
            String t = line.trim();
            if (t.startsWith("//") || t.startsWith("#")) {
                buf.append('\n');
                continue;
            }
            buf.append(line).append('\n');
        }
        Parser p = new Parser(buf.toString());
        // Only the first value is read and anything after it is ignored; empty or blank input runs
        // off the end and throws IllegalArgumentException.
        char c = p.nextNonSpace();
        return p.tag(c);
    }

    /** Parse, returning null if parsing fails. */
    public static Object tryParse(String text) {
        try {
            return parse(text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * All methods share the one cursor, pos: each consumes what it reads and leaves pos just past
     * it, and the recursion through tag, compound and collection follows the nesting of the text.
     */
    private static final class Parser {
        private final String s;
        private int pos;

        Parser(String s) {
            this.s = s;
        }

        char next() {
            if (pos >= s.length()) throw new IllegalArgumentException("Unexpected end of SNBT");
            return s.charAt(pos++);
        }

        char nextNonSpace() {
            char c;
            do {
                c = next();
            } while (c <= ' ');
            return c;
        }

        Object tag(char first) {
            switch (first) {
                case '{':
                    return compound();
                case '[':
                    return collection();
                case '"':
                case '\'':
                    return quoted(first);
                default: {
                    // bare word (number, boolean, or unquoted string)
                    String w = word(first);
                    // Only lowercase true and false become booleans; any other word goes to
                    // number, which falls back to the word itself.
                    switch (w) {
                        case "true":
                            return Boolean.TRUE;
                        case "false":
                            return Boolean.FALSE;
                        default:
                            return number(w);
                    }
                }
            }
        }

        /**
         * For example, 42 gives Long 42; 5b, 5s and 5L give Long 5; 1.5, 1.5f and 1.5d give Double
         * 1.5; 1e3 ends in a digit but contains e, so it gives Double 1000.0; leaf ends in f but
         * lea is no number, so the String leaf comes back.
         */
        Object number(String w) {
            if (w.isEmpty()) return w;
            char last = Character.toLowerCase(w.charAt(w.length() - 1));
            String body = w.substring(0, w.length() - 1);
            try {
                if (Character.isDigit(last) && w.indexOf('.') < 0 && w.indexOf('e') < 0) {
                    return Long.parseLong(w);
                }
                switch (last) {
                    case 'b':
                    case 's':
                    case 'l':
                        return Long.parseLong(body);
                    case 'f':
                    case 'd':
                        return Double.parseDouble(body);
                    default:
                        return Double.parseDouble(w);
                }
            } catch (NumberFormatException e) {
                return w; // keep as string-ish
            }
        }

        Map<String, Object> compound() {
            Map<String, Object> m = new LinkedHashMap<>();
            // Commas are skipped wherever they appear, so missing and trailing commas are both
            // accepted, and either ':' or '=' may separate key from value.
            while (true) {
                char c = nextNonSpace();
                if (c == '}') break;
                if (c == ',') continue;
                String key = (c == '"' || c == '\'') ? quoted(c) : word(c);
                char sep = nextNonSpace();
                if (sep != ':' && sep != '=') {
                    throw new IllegalArgumentException("Expected ':' after key " + key);
                }
                char vc = nextNonSpace();
                // A repeated key replaces the earlier value but keeps the earlier position in the
                // LinkedHashMap.
                m.put(key, tag(vc));
            }
            return m;
        }

        List<Object> collection() {
            // typed array [I;1,2]  or plain list
            int save = pos;
            // Two non-space characters are read ahead: for [I;1,2] the I; prefix is consumed and
            // dropped, so the result is a plain list that writes back as [1, 2].
            char kind = nextNonSpace();
            char second = nextNonSpace();
            if (second == ';' && "IiLlBb".indexOf(kind) >= 0) {
                List<Object> arr = new ArrayList<>();
                while (true) {
                    char c = nextNonSpace();
                    if (c == ']') break;
                    if (c == ',') continue;
                    arr.add(tag(c));
                }
                return arr;
            }
            // Not a typed array, as in [1,2] where the second character is a comma, so the cursor
            // rewinds and the loop below rereads the first element.
            pos = save;
            List<Object> l = new ArrayList<>();
            while (true) {
                char c = nextNonSpace();
                if (c == ']') break;
                if (c == ',') continue;
                l.add(tag(c));
            }
            return l;
        }

        String word(char first) {
            StringBuilder sb = new StringBuilder().append(first);
            // Reading stops at the first non-simple character, such as ':', ',', '}' or
            // whitespace, and leaves it for the caller; an unquoted key like a:b therefore ends at
            // the colon.
            while (pos < s.length() && isSimpleChar(s.charAt(pos))) {
                sb.append(s.charAt(pos++));
            }
            return sb.toString();
        }

        String quoted(char stop) {
            StringBuilder sb = new StringBuilder();
            boolean esc = false;
            while (true) {
                // The stop character is the opening quote, so a single-quoted string may hold
                // unescaped double quotes, and the reverse also holds.
                char c = next();
                if (c == '\n') throw new IllegalArgumentException("Newline inside string");
                if (esc) {
                    switch (c) {
                        case 'n':
                            sb.append('\n');
                            break;
                        case 't':
                            sb.append('\t');
                            break;
                        // Apart from n and t, an escaped character is kept as itself, which turns
                        // the writer's escaped backslash and escaped quote back into the plain
                        // characters.
                        default:
                            sb.append(c);
                            break;
                    }
                    esc = false;
                } else if (c == '\\') {
                    esc = true;
                } else if (c == stop) {
                    break;
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }
    }
}
