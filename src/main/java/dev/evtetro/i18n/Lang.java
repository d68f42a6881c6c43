package dev.evtetro.i18n;

import dev.evtetro.book.Book;
import dev.evtetro.util.Json;
import dev.evtetro.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Translations of Evtetro's generated chat and book text.
 *
 * <p>Each language is read from a bundled language file, optionally followed
 * by an override file in {@link #overrides} whose entries replace the bundled
 * ones. Chat lines are matched exactly. Book text is matched exactly or against
 * templates, where {@code {0}} stands for a part that is itself translated and
 * {@code {0*}} for a comma-separated list translated item by item.</p>
 *
 * <p>English is the default: its text is left as it is.</p>
 */
public final class Lang {

    /** Language codes Evtetro knows, in listing order. */
    public static final List<String> CODES = List.of("en_us", "es_es", "pt_br", "fr_fr", "de_de", "ru_ru", "pl_pl",
            "zh_cn", "ja_jp", "ko_kr");

    /** Directory of override language files, or null when none is set. */
    public static volatile Path overrides;

    /** The game's own directory — where options.txt sits. */
    public static volatile Path gameFolder;

    private static volatile String gameLang;
    private static volatile String gameLangSeen = "";

    /**
     * The current Minecraft language — the {@code lang:} line of the game's
     * options.txt. The result is cached and the file only re-read when its path
     * or modification time changes. An unknown or unavailable language, a
     * missing file or a read error gives English.
     */
    public static String gameLanguage() {
        var folder = gameFolder;
        var f = folder == null ? null : folder.resolve("options.txt");
        try {
            // -1 means no readable file. The key then becomes for example "null@-1", and English
            // is cached until a file appears.
            long stamp = f != null && Files.isRegularFile(f) ? Files.getLastModifiedTime(f).toMillis() : -1;
            var seen = f + "@" + stamp;
            // The file is re-read only when its path or modification time differs from the last
            // read, or on the first call.
            if (!seen.equals(gameLangSeen) || gameLang == null) {
                String found = "en_us";
                if (stamp >= 0) {
                    for (var line : Files.readAllLines(f, StandardCharsets.UTF_8))
                        if (line.startsWith("lang:")) {
                            // Skips "lang:". Aliases apply, so "de_at" gives de_de.
                            var c = code(line.substring(5).trim());
                            found = c == null || !available(c) ? "en_us" : c;
                            break;
                        }
                }
                gameLang = found;
                gameLangSeen = seen;
            }
            return gameLang;
        } catch (IOException | RuntimeException e) {
            return "en_us";
        }
    }

    /** minecraft code -> english name, native name. */
    private static final Map<String, String[]> NAMES = Map.of(
            "en_us", new String[] { "english", "English" },
            "es_es", new String[] { "spanish", "Español" },
            "pt_br", new String[] { "portuguese", "Português" },
            "fr_fr", new String[] { "french", "Français" },
            "de_de", new String[] { "german", "Deutsch" },
            "ru_ru", new String[] { "russian", "Русский" },
            "pl_pl", new String[] { "polish", "Polski" },
            "zh_cn", new String[] { "chinese", "中文" },
            "ja_jp", new String[] { "japanese", "日本語" },
            "ko_kr", new String[] { "korean", "한국어" });

    /** Other codes and names that stand for one of the known languages. */
    private static final Map<String, String> ALIASES = Map.ofEntries(
            Map.entry("en", "en_us"),
            Map.entry("en_gb", "en_us"),
            Map.entry("es", "es_es"),
            Map.entry("es_mx", "es_es"),
            Map.entry("es_ar", "es_es"),
            Map.entry("pt", "pt_br"),
            Map.entry("pt_pt", "pt_br"),
            Map.entry("brazilian", "pt_br"),
            Map.entry("fr", "fr_fr"),
            Map.entry("fr_ca", "fr_fr"),
            Map.entry("de", "de_de"),
            Map.entry("de_at", "de_de"),
            Map.entry("de_ch", "de_de"),
            Map.entry("ru", "ru_ru"),
            Map.entry("pl", "pl_pl"),
            Map.entry("zh", "zh_cn"),
            Map.entry("simplified chinese", "zh_cn"),
            Map.entry("ja", "ja_jp"),
            Map.entry("ko", "ko_kr"));

    /** Resolve a language code or name to a known code, or null. */
    public static String code(String nameOrCode) {
        if (nameOrCode == null || nameOrCode.isBlank())
            return null;
        // "PT-BR" and "pt_br" both become "pt_br".
        var s = nameOrCode.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        if (NAMES.containsKey(s))
            return s;
        for (var e : NAMES.entrySet())
            if (e.getValue()[0].equals(s) || e.getValue()[1].toLowerCase(Locale.ROOT).equals(s))
                return e.getKey();
        return ALIASES.get(s);
    }

    /** Whether a bundled language file exists for this code; English always is available. */
    public static boolean available(String code) {
        // English needs no file: its catalogue is empty and leaves text unchanged.
        return "en_us".equals(code)
                || (code != null && Lang.class.getResource("/evtetro/lang/" + code + ".json") != null);
    }

    /** The known languages that are available, in {@link #CODES} order. */
    public static List<String> availableCodes() {
        var out = new ArrayList<String>();
        for (var c : CODES)
            if (available(c))
                out.add(c);
        return out;
    }

    /** The language's name in English, or the code itself if unknown. */
    public static String englishName(String code) {
        var n = NAMES.get(code);
        return n == null ? code : n[0];
    }

    /** The language's own name, or the code itself if unknown. */
    public static String nativeName(String code) {
        var n = NAMES.get(code);
        return n == null ? code : n[1];
    }

    /**
     * The catalogue for a language with a bundled or override file, or English.
     * Catalogues are cached per language and override directory.
     */
    public static Lang get(String code) {
        var c = code(code);
        if (c == null || c.equals("en_us"))
            return ENGLISH;
        var o = overrides;
        // A known language with no bundled file can still load when an override file exists for
        // it.
        if (!available(c) && (o == null || !Files.isRegularFile(o.resolve(c + ".json"))))
            return ENGLISH;
        // The key includes the override directory ("de_de|null" when none is set), so changing
        // overrides builds a new catalogue while the old one stays cached.
        return CACHE.computeIfAbsent(c + "|" + o, k -> load(c, o));
    }

    // ---- catalogue ----------------------------------------------------------

    private static final Map<String, Lang> CACHE = new ConcurrentHashMap<>();

    /**
     * With empty maps, every lookup returns its input.
     */
    public static final Lang ENGLISH = new Lang("en_us", Map.of(), Map.of());

    private final String code;
    /** Vanilla chat lines: whole sentences, matched exactly. */
    private final Map<String, String> chat;
    /** Book phrases with no slot, matched exactly. */
    private final Map<String, String> exact;
    /** Book phrases with slots, tried in order. */
    private final List<Template> templates = new ArrayList<>();
    /** How this language joins the items of a list. */
    private final String separator;

    private Lang(String code, Map<String, String> chat, Map<String, String> book) {
        this.code = code;
        this.chat = chat;
        exact = new HashMap<>();
        for (var e : book.entrySet()) {
            // Keys starting with '@' are settings such as "@separator", not phrases.
            if (e.getKey().startsWith("@"))
                continue;
            // A key that contains a slot becomes a template. A '?' on a slotless key is dropped,
            // since strictness only applies to slots.
            if (KEY_SLOT.matcher(e.getKey()).find())
                templates.add(new Template(e.getKey(), e.getValue()));
            else
                exact.put(e.getKey().startsWith("?") ? e.getKey().substring(1) : e.getKey(), e.getValue());
        }
        // Try the most specific template first: the most literal text, then the
        // longest beginning, then by English text so the order is stable.
        // The first template that matches wins — see match().
        templates.sort(Comparator.comparingInt((Template t) -> -t.literal)
                .thenComparingInt(t -> -t.lead.length()).thenComparing(t -> t.english));
        // "@separator" sets the language's list separator; ", " by default.
        separator = book.getOrDefault("@separator", ", ");
    }

    public String code() {
        return code;
    }

    public boolean isEnglish() {
        return code.equals("en_us");
    }

    private static Lang load(String code, Path overrideDir) {
        var chat = new LinkedHashMap<String, String>();
        var book = new LinkedHashMap<String, String>();
        // Ours first, from the jar.
        try (var in = Lang.class.getResourceAsStream("/evtetro/lang/" + code + ".json")) {
            if (in != null)
                read(new String(in.readAllBytes(), StandardCharsets.UTF_8), chat, book);
        } catch (IOException | RuntimeException e) {
            Log.warn("Could not read Evtetro's " + code + " text: " + e.getMessage());
        }
        // Then the override file, whose entries replace the bundled ones.
        if (overrideDir != null) {
            var f = overrideDir.resolve(code + ".json");
            if (Files.isRegularFile(f))
                try {
                    // This reads into the same maps as the bundled file, so override keys replace
                    // bundled ones and new keys are added.
                    read(Files.readString(f, StandardCharsets.UTF_8), chat, book);
                    Log.info("Read corrections to the " + nativeName(code) + " text from " + f);
                } catch (IOException | RuntimeException e) {
                    Log.warn("Could not read " + f + ": " + e.getMessage());
                }
        }
        return new Lang(code, chat, book);
    }

    private static void read(String json, Map<String, String> chat, Map<String, String> book) {
        var m = Json.asMap(Json.parse(json));
        if (m == null)
            return;
        for (var section : new String[] { "chat", "book" }) {
            var s = Json.asMap(m.get(section));
            if (s == null)
                continue;
            for (var e : s.entrySet())
                if (e.getValue() instanceof String && !((String) e.getValue()).isEmpty())
                    (section.equals("chat") ? chat : book).put(e.getKey(), (String) e.getValue());
        }
    }

    // ---- lookups ------------------------------------------------------------

    /** A vanilla chat line: exact match, or the English itself, with the args filled in. */
    public String chat(String english, Object... args) {
        return fill(chat.getOrDefault(english, english), args);
    }

    /**
     * Joins names with the language's separator. With more than {@code max + 1}
     * names, only the first {@code max} are shown, followed by "and more"
     * (translated through the "{0} and more" template when there is one).
     */
    public String list(List<String> names, int max) {
        // With max 3, four names are all shown, while five show three plus "and more". When the
        // list must be cut, max must not be negative, or subList throws.
        if (names.size() <= max + 1)
            return String.join(separator, names);

        var head = String.join(separator, names.subList(0, max));
        // English always uses the literal " and more".
        var more = isEnglish() ? null : templateFor("{0} and more");
        return more == null ? head + " and more" : fill(more, head);
    }

    private String templateFor(String english) {
        // Matches on the English text without any '?', so strict templates are found too.
        for (var t : templates)
            if (t.english.equals(english))
                return t.translation;
        return null;
    }

    // ---- book text ----------------------------------------------------------

    /** Translate everything Evtetro put in the book, in place. English is
     * left as it is. */
    public void localize(Book book) {
        if (isEnglish()) return;
        book.groupName = text(book.groupName);
        for (var c : book.chapters) {
            c.title = text(c.title);
            c.group = text(c.group);
            // Translated in place, so the chapter's subtitle lists and the quests' description
            // lists must be modifiable.
            c.subtitle.replaceAll(this::text);
            for (var q : c.quests) {
                q.title = text(q.title);
                q.subtitle = text(q.subtitle);
                q.description.replaceAll(this::text);
            }
        }
    }

    /** The hover text of an {@code {image:...}} tag. */
    private static final Pattern IMAGE_TEXT = Pattern.compile("( text:)([^\\s}]+)");

    public String text(String s) {
        if (s == null || s.isEmpty() || isEnglish())
            return s;
        if (s.startsWith("{image:")) {
            // Only the hover text is translated; it is kept free of spaces,
            // braces and '&' so the tag stays intact.
            var m = IMAGE_TEXT.matcher(s);
            if (!m.find())
                return s;
            // "%20" is decoded for the lookup and encoded again afterwards: "Iron%20Ingot" is
            // looked up as "Iron Ingot".
            var hover = translate(m.group(2).replace("%20", " "), 0)
                    .replace("&", "and")
                    .replaceAll("[{}]", "")
                    .replace(" ", "%20");
            // Only the hover value is replaced; the rest of the tag is kept byte for byte.
            return s.substring(0, m.start(2)) + hover + s.substring(m.end(2));
        }
        return translate(s, 0);
    }

    /** Exact match, then templates, then the same with a lower-case first letter; gives up past depth 8. */
    private String translate(String s, int depth) {
        // The depth cap bounds the recursion through template slots and list items.
        if (s.isEmpty() || depth > 8)
            return s;
        var e = exact.get(s);
        if (e != null)
            return e;
        var t = match(s, depth);
        if (t != null)
            return t;

        // A capitalised phrase may only be known in lower case.
        int first = s.codePointAt(0);
        if (Character.isUpperCase(first)) {
            var lower = new String(Character.toChars(Character.toLowerCase(first)))
                    + s.substring(Character.charCount(first));
            var le = exact.get(lower);
            var lt = le != null ? le : match(lower, depth);
            if (lt != null)
                return capitalize(lt);
        }

        return s;
    }

    /**
     * Fill the first template, in sorted order, whose pattern matches the whole
     * text, or null. Below the top level, a text no template matches is tried
     * as a comma-separated list.
     */
    private String match(String s, int depth) {
        for (var t : templates) {
            // This is a cheap check before the regex. The length test rejects texts where lead and
            // tail would overlap: "ab" both starts with "ab" and ends with "b", but is too short
            // for both.
            if (!s.startsWith(t.lead) || !s.endsWith(t.tail)
                    || s.length() < t.lead.length() + t.tail.length())
                continue;
            var m = t.pattern.matcher(s);
            if (!m.matches())
                continue;
            var args = new Object[t.slots];
            boolean every = true;
            boolean some = false;
            for (int i = 0; i < t.slots; i++) {
                var part = m.group(i + 1);
                var tr = t.lists[i] ? items(part, depth + 1) : translate(part, depth + 1);
                // A part that came back unchanged still counts as done when it is only {...}
                // markers or starts with '{', because such markers are never translated.
                boolean done = !tr.equals(part) || KEYS.matcher(part).matches() || part.startsWith("{");
                every &= done || name(part);
                some |= done;
                args[i] = tr;
            }
            // A strict template needs every slot translated or name-like, and
            // at least one translated unless it has a single slot.
            boolean ok = !t.strict || every && (some || t.slots == 1);
            if (ok)
                return fill(t.translation, args);
        }
        // At the top level the result is null, so translate() can still try the lower-case form.
        // Below it, the text is tried as a comma-separated list.
        return depth > 0 ? list(s, depth) : null;
    }

    /**
     * A comma-separated list, each item translated on its own and joined with
     * the language's separator.
     */
    private String items(String s, int depth) {
        var out = new ArrayList<String>();
        // Splits only on ", "; "a,b" stays one item.
        var parts = s.split(", ");
        for (int i = 0; i < parts.length; i++) {
            var p = parts[i];
            var tr = translate(p, depth);
            // An untranslated last item of the form "a and b", where both are
            // names, goes through the "{0} and {1}" template.
            int and = p.lastIndexOf(" and ");
            // Only the last of several items is split. Its last " and " is used, so in "Iron, Gold
            // and Copper" the split gives "Gold" and "Copper".
            if (tr.equals(p) && i == parts.length - 1 && parts.length > 1 && and > 0) {
                var joined = templateFor("{0} and {1}");
                var a = p.substring(0, and);
                // 5 is the length of " and ".
                var b = p.substring(and + 5);
                if (joined != null && name(a) && name(b))
                    tr = fill(joined, translate(a, depth), translate(b, depth));
            }
            out.add(tr);
        }
        return String.join(separator, out);
    }

    /** One or more {@code {...}} markers, separated by spaces or commas. */
    private static final Pattern KEYS = Pattern.compile("(?:\\{[^{}]+}[ ,]*)+");

    /**
     * A comma-separated text translated part by part, or null. Gives up if a
     * part is untranslated and does not start like a name, so prose with a
     * comma in it is left alone, and when nothing would change.
     */
    private String list(String s, int depth) {
        if (!s.contains(", "))
            return null;
        String[] parts = s.split(", ");
        var out = new ArrayList<String>();
        boolean changed = false;
        for (var p : parts) {
            if (p.isEmpty())
                return null;
            var tr = translate(p, depth + 1);
            int c = p.codePointAt(0);
            // An unchanged part that does not start with an upper-case letter, a digit or '{'
            // reads as prose, so the whole list is given up.
            if (tr.equals(p) && !Character.isUpperCase(c) && !Character.isDigit(c) && c != '{')
                return null;
            changed |= !tr.equals(p);
            out.add(tr);
        }
        // Nothing was translated, but a different separator still changes the text, so the list is
        // rejoined.
        if (!changed && separator.equals(", "))
            return null;
        return String.join(separator, out);
    }

    /** Lower-case words allowed inside a name: "Road of Excess". */
    private static final Set<String> NAME_WORDS = Set.of("of", "the", "and", "or", "'n", "n'",
            "de", "du", "la", "le", "a", "an", "in", "on", "to", "for", "with", "at",
            "von", "van", "del");

    /**
     * Does this read as a name rather than a sentence? At most 80 characters,
     * no sentence punctuation, starting with an upper-case letter, a digit or
     * '{', and no lower-case words other than {@link #NAME_WORDS}.
     */
    static boolean name(String s) {
        // Example: "Road of Excess" passes, while "Road to nowhere" fails on "nowhere".
        if (s.isEmpty() || s.length() > 80)
            return false;
        if (s.contains(". ") || s.contains("! ") || s.contains("? ") || s.contains(";"))
            return false;
        int c = s.codePointAt(0);
        if (!Character.isUpperCase(c) && !Character.isDigit(c) && c != '{')
            return false;
        // The empty word produced by a leading space or comma is ignored.
        for (var w : s.split("[ ,]+"))
            if (!w.isEmpty() && Character.isLowerCase(w.codePointAt(0)) && !NAME_WORDS.contains(w))
                return false;
        return true;
    }

    private static String capitalize(String s) {
        // Skip leading colour codes ("§4Fishing"): the first letter is capitalised.
        int i = 0;
        // Each '&' or '§' is taken to be followed by one code character: "§4§lfishing" becomes
        // "§4§lFishing". A text made only of codes is returned unchanged.
        while (i + 1 < s.length() && (s.charAt(i) == '&' || s.charAt(i) == '§'))
            i += 2;
        if (i >= s.length())
            return s;
        int cp = s.codePointAt(i);
        return s.substring(0, i) + new String(Character.toChars(Character.toUpperCase(cp)))
                + s.substring(i + Character.charCount(cp));
    }

    // ---- template matching --------------------------------------------------

    private static final Pattern SLOT = Pattern.compile("\\{(\\d)}");
    /** A slot in a template key; {@code {1*}} is a list, translated one item at a
     * time ({@link #items}). */
    private static final Pattern KEY_SLOT = Pattern.compile("\\{(\\d)(\\*?)}");

    /** Plug values into a template: {@code {0}} .. {@code {9}}. */
    static String fill(String template, Object... args) {
        var m = SLOT.matcher(template);
        var sb = new StringBuilder();
        while (m.find()) {
            // Only one digit is read, so slots run from {0} to {9}.
            int i = m.group(1).charAt(0) - '0';
            // A slot with no argument stays as "{n}". quoteReplacement keeps '$' and '\' in the
            // values literal.
            m.appendReplacement(sb, Matcher.quoteReplacement(i < args.length ? String.valueOf(args[i]) : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** A language-file phrase broken on its slots, ready to fill in from text. */
    private static final class Template {
        final String english;
        final String translation;
        final Pattern pattern;
        /** The literal text before the first slot (the whole phrase if it has none). */
        final String lead;
        /** The literal text after the last slot. */
        final String tail;
        /** The number of slots. */
        final int slots;
        /** The length of the literal text. */
        final int literal;
        /** Filled only when every slot could be made sense of. */
        final boolean strict;
        /** Which slots are lists — {@code {1*}} — and so translate an item at a time. */
        final boolean[] lists;


        Template(String key, String translation) {
            // A leading '?' marks a strict template.
            strict = key.startsWith("?");
            var english = strict ? key.substring(1) : key;
            this.english = english;
            this.translation = translation;
            var m = KEY_SLOT.matcher(english);
            var re = new StringBuilder();
            int at = 0;
            int n = 0;
            int lit = 0;
            String first = null;
            var order = new ArrayList<Integer>();
            var isList = new ArrayList<Boolean>();
            while (m.find()) {
                var part = english.substring(at, m.start());
                if (first == null)
                    first = part;
                // Each slot takes at least one character, reluctantly. With matches() the whole
                // text must fit, so in "{0} of {1}" the first slot ends at the first " of ".
                re.append(Pattern.quote(part)).append("(.+?)");
                lit += part.length();
                order.add(m.group(1).charAt(0) - '0');
                isList.add(!m.group(2).isEmpty());
                at = m.end();
                n++;
            }
            var rest = english.substring(at);
            re.append(Pattern.quote(rest));
            lit += rest.length();

            // Group i of the pattern fills argument i, so the English key must number its slots 0,
            // 1, 2… from left to right, while the translation may place them in any order. A key
            // that breaks this throws here, outside load()'s try blocks, so get() fails for that
            // language.
            for (int i = 0; i < order.size(); i++)
                if (order.get(i) != i)
                    throw new IllegalArgumentException("English slots must be in order {0}, {1}...: " + english);

            lists = new boolean[n];
            for (int i = 0; i < n; i++)
                lists[i] = isList.get(i);
            // DOTALL: a slot may span line breaks.
            pattern = Pattern.compile(re.toString(), Pattern.DOTALL);
            lead = first == null ? english : first;
            tail = rest;
            slots = n;
            literal = lit;
        }

    }

}
