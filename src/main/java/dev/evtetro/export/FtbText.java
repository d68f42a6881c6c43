package dev.evtetro.export;

/**
 * FTB's text rules: whether a string loads as quest text, and how to quote it when it would not.
 * Codes follow {@code &} or {@code §}, substitutes sit in braces, and a backslash escapes the
 * character after it.
 */
public final class FtbText {
    /** Single-letter codes accepted after {@code &} or {@code §}. */
    static final String CODES = "0123456789abcdefklmnor";

    private FtbText() {}

    /**
     * The text as-is when it loads, an escaped form when that loads, else a plain version with
     * codes and braces taken out.
     */
    public static String safe(String s) {
        // Null and empty text come back unchanged.
        if (s == null || s.isEmpty()) return s;
        // Already fine, and not mistaken for JSON.
        if (valid(s) && !json(s)) return s;
        // Escaping keeps complete codes and balanced substitutes and backslashes only the stray
        // ones.
        String fixed = escape(s);
        // A leading bracket followed by a quote would still be read as JSON: escape it.
        if (json(fixed)) fixed = "\\" + fixed;
        // If even the escaped form fails, the text loses its codes and braces rather than keep a
        // form that won't load.
        if (!valid(fixed)) return plain(s);
        return fixed;
    }

    /** Whether the text loads as-is. */
    public static boolean valid(String s) {
        return problem(s, 0) == null;
    }

    /** Whether the text starts like a JSON object or array: a bracket, then a quote. */
    private static boolean json(String s) {
        int i = 0;
        // Only a bracket as the first character counts. Whitespace between it and the quote is
        // skipped, so "{ \"a\"" matches.
        if (s.isEmpty() || (s.charAt(0) != '{' && s.charAt(0) != '[')) return false;
        i++;
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i < s.length() && s.charAt(i) == '"';
    }

    /** Why the text would not load, or {@code null} when it would. */
    static String problem(String text, int depth) {
        // A written \n counts as a line break.
        String s = text.replace("\\n", "\n");
        // Only substitutes and codes can break anything.
        if (s.indexOf('{') < 0 && s.indexOf('&') < 0 && s.indexOf('§') < 0) return null;
        char[] c = s.toCharArray();
        StringBuilder part = new StringBuilder();
        boolean sub = false;
        for (int i = 0; i < c.length; i++) {
            // Only the one character before is looked at, so a backslash escapes exactly the next
            // character.
            boolean escape = i > 0 && c[i - 1] == '\\';
            boolean end = i == c.length - 1;
            // An open substitute ends at a closing brace or at the last character. Another opening
            // brace inside it is an error.
            if (sub && (end || c[i] == '{' || c[i] == '}')) {
                if (c[i] == '{') return "nested substitutes";
                // The part holds the opening brace and what follows it, never the closing one.
                String p = finish(part, depth);
                if (p != null) return p;
                sub = false;
            } else if (!escape && (c[i] == '&' || c[i] == '§')) {
                // Text gathered before a code is checked first, and the buffer then starts empty.
                String p = finish(part, depth);
                if (p != null) return p;
                if (end) return "ends with &";
                i++;
                if (c[i] == '#') {
                    // A colour needs six hex digits after #. For "&#ff8800" (length 8), # sits at
                    // 1 and the last digit at 7.
                    if (i + 6 >= c.length || !hex(c, i + 1, 6)) return "bad colour";
                    // Skips the digits; the loop's own step then moves past the last one.
                    i += 6;
                } else if (CODES.indexOf(c[i]) < 0) return "unknown code after &: " + c[i];
            } else if (!escape && c[i] == '{') {
                String p = finish(part, depth);
                if (p != null) return p;
                if (end) return "ends with {";
                sub = true;
                // The leading brace marks the part as a substitute for finish.
                part.append(c[i]);
            } else if (c[i] != '\\' || escape) part.append(c[i]);
        }
        // Whatever is still gathered after the last character is checked too.
        return finish(part, depth);
    }

    /** A substitute's {@code text:} property is checked in turn, a few levels deep at most. */
    private static String finish(StringBuilder part, int depth) {
        String p = part.toString();
        part.setLength(0);
        // Only a part that starts with a brace and holds more is a substitute. Past depth 2,
        // nesting is no longer checked.
        if (p.length() < 2 || p.charAt(0) != '{' || depth > 2) return null;
        String inner = p.substring(1);
        if (inner.indexOf(':') < 0) return null;
        // Properties are split on spaces, so a space inside text: is written %20. Only the first
        // text: property is checked.
        for (String prop : inner.split(" ")) {
            if (prop.startsWith("text:"))
                return problem(prop.substring(5).replace("%20", " "), depth + 1);
        }
        return null;
    }

    /**
     * Callers make sure from + n stays within the array.
     */
    private static boolean hex(char[] c, int from, int n) {
        for (int i = from; i < from + n; i++) if (Character.digit(c[i], 16) < 0) return false;
        return true;
    }

    /**
     * Escapes stray codes and braces so the text loads. Complete codes and balanced substitutes
     * stay; codes inside a substitute are escaped.
     */
    static String escape(String s) {
        StringBuilder out = new StringBuilder(s.length() + 8);
        int n = s.length();
        for (int i = 0; i < n; ) {
            char ch = s.charAt(i);
            // A backslash before &, §, a brace or a backslash is copied as a pair, so existing
            // escapes are not doubled.
            if (ch == '\\' && i + 1 < n && "&§{}\\".indexOf(s.charAt(i + 1)) >= 0) {
                // Already escaped: kept as it is.
                out.append(ch).append(s.charAt(i + 1));
                i += 2;
            } else if (ch == '&' || ch == '§') {
                int len = code(s, i);
                if (len > 0) {
                    out.append(s, i, i + len);
                    i += len;
                } else {
                    // A code sign with no complete code after it is escaped.
                    out.append('\\').append(ch);
                    i++;
                }
            } else if (ch == '{') {
                int close = s.indexOf('}', i + 1);
                int open = s.indexOf('{', i + 1);
                // Balanced means a closing brace with at least one character before it and no
                // opening brace in between. In "{}" the opening brace gets escaped.
                if (close > i + 1 && (open < 0 || open > close)) {
                    // A balanced substitute stays.
                    out.append('{').append(escapeInside(s.substring(i + 1, close))).append('}');
                    i = close + 1;
                } else {
                    out.append("\\{");
                    i++;
                }
            } else {
                out.append(ch);
                i++;
            }
        }
        return out.toString();
    }

    /** Length of a complete code at {@code i}, or 0 when there is none. */
    private static int code(String s, int i) {
        // A code sign as the last character has no code.
        if (i + 1 >= s.length()) return 0;
        char next = s.charAt(i + 1);
        if (CODES.indexOf(next) >= 0) return 2;
        // i + 7 is the last of the six digits. "&#00ff00" at i = 0 ends at 7.
        if (next == '#' && i + 7 < s.length() && hex(s.toCharArray(), i + 2, 6)) return 8;
        return 0;
    }

    /** Escapes codes inside a substitute and turns its backslashes into slashes. */
    private static String escapeInside(String inner) {
        StringBuilder out = new StringBuilder(inner.length() + 4);
        for (int i = 0; i < inner.length(); i++) {
            char ch = inner.charAt(i);
            // Two backslashes go before a code sign inside a substitute.
            if (ch == '&' || ch == '§') out.append("\\\\").append(ch);
            else if (ch == '\\') {
                out.append('/');
            } else out.append(ch);
        }
        return out.toString();
    }

    /** Last resort: codes dropped, braces and backslashes swapped for harmless characters. */
    static String plain(String s) {
        // Only lowercase code letters are dropped. Any & left over, as in "&A", becomes "and".
        String t = s.replaceAll("[&§](#[0-9a-fA-F]{6}|[0-9a-fk-or])", "")
                .replace("&", "and").replace("§", "")
                .replace("{", "(").replace("}", ")")
                .replace("\\", "/");
        // Braces are gone by now, so only a bracket then a quote can still look like JSON. The
        // bracket becomes a parenthesis.
        return json(t) ? "(" + t.substring(1) : t;
    }
}
