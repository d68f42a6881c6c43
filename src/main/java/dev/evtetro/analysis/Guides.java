/*
 * Reads the pack's Patchouli and Citadel pages once into books and entries, then answers questions
 * about them. The constructor groups pages into entries, sorts them, gathers each entry's subjects
 * and prose, and finds creatures the guides call bosses. A name index, a sentence list and notes
 * per id are built lazily on first use and cached. best() and entryText() use the entry most about
 * an id, while forAction() searches sentences for words shared with what an advancement asks.
 * overviews() picks each book's opening entries for the start of a chapter, and the text helpers
 * strip Patchouli and formatting codes down to plain prose.
 */
package dev.evtetro.analysis;

import dev.evtetro.scan.GuidePage;
import dev.evtetro.scan.PackData;
import dev.evtetro.scan.RecipeInfo;
import dev.evtetro.util.Json;
import dev.evtetro.util.Names;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the pack's guide books (Patchouli and Citadel) say: notes about items, creatures and
 * places, the opening entries of each book, and every sentence with the ids it names. Its only
 * input is the pages the scanner read ({@link PackData#guidePages}, {@link PackData#guideBooks}).
 */
public final class Guides {

    /** An opening entry of a book, told as a guide quest at the start of a mod's chapter. */
    public static final class Overview {
        /** title may be null; book is the book's display name; icon an item id or null. */
        public final String title, book, text, icon;
        /** Ids the entry shows or names. */
        public final Iterable<String> mentions;

        Overview(String title, String book, String text, String icon, Iterable<String> mentions) {
            this.title = title; this.book = book; this.text = text; this.icon = icon; this.mentions = mentions;
        }
    }

    /** What a guide says about one thing. */
    public static final class Note {
        /** text is plain; book is the display name; entry (the entry's title) and stats may be null. */
        public final String text, book, entry, stats;
        /**
         * 0: an entry about the thing itself; 1: an entry that shows it among others; 2: a
         * sentence elsewhere that names it. Lower is better.
         */
        public final int priority;

        Note(String text, String book, String entry, String stats, int priority) {
            this.text = text; this.book = book; this.entry = entry; this.stats = stats; this.priority = priority;
        }
    }

    /** One sentence of a guide page. */
    public static final class Sentence {
        public final String text;
        /** What the page shows (its items, creatures and recipe results), else the entry's icon. */
        public final Collection<String> subjects;
        /** Ids whose names appear in the text, in reading order. */
        public final Iterable<String> mentions;
        /**
         * Links the sentence back to its entry for the book's namespace, name and title.
         */
        private final Entry entry;
        /**
         * Filled by forAction the first time the sentence is scored, then reused.
         */
        private Set<String> words;

        Sentence(String text, Collection<String> subjects, Iterable<String> mentions, Entry entry) {
            this.text = text; this.subjects = subjects; this.mentions = mentions; this.entry = entry;
        }
    }

    /** A book: its display name, namespace and whether a player can hold it. */
    private static final class GuideBook {
        final String ns, name;
        /** The book's item, or null when the pack has none. */
        final String item;
        /**
         * The Patchouli book's landing text as prose; always null for Citadel books.
         */
        final String landing;
        /**
         * In reading order once the constructor has sorted them.
         */
        final List<Entry> entries = new ArrayList<>();

        GuideBook(String ns, String name, String item, String landing) {
            this.ns = ns; this.name = name; this.item = item; this.landing = landing;
        }
    }

    /** One entry of a book: its pages in order and what they show. */
    private static final class Entry {
        final GuideBook book;
        /** title is the translated entry name, null when blank; titleKey its words for matching names. */
        final String path, title, titleKey, icon, category, parent;
        /**
         * Patchouli's sortnum; entries are ordered by it before their path.
         */
        final int sortnum;
        /**
         * Sorted by page index in the constructor, so the prose follows the book.
         */
        final List<GuidePage> pages = new ArrayList<>();
        /** The icon, then every page's items, creatures and recipe results. */
        final Set<String> subjects = new LinkedHashSet<>();
        /**
         * Creature ids from all pages, used for boss hints and to keep creatures out of overview
         * icons.
         */
        final Set<String> entities = new LinkedHashSet<>();
        /** All page text, paragraphs split by newlines. */
        String prose = "";

        Entry(GuideBook book, String path, String title, String icon, String category, String parent, int sortnum) {
            this.book = book; this.path = path; this.title = title; this.icon = icon; this.category = category;
            // Computed once so title lookups in byTitle and about() compare the same normalised
            // words.
            this.titleKey = title == null ? null : nameKey(title);
            this.parent = parent; this.sortnum = sortnum;
        }
    }

    /** Words that carry no meaning when two texts are compared. */
    private static final Set<String> STOP = Set.of("the", "and", "for", "with", "you", "your", "are", "can",
            "this", "that", "from", "into", "will", "its", "has", "have", "was", "not", "but", "all", "any",
            "out", "get", "one", "them", "they", "their", "then", "than", "there", "when", "which", "what",
            "who", "how", "also", "more", "some", "been", "only", "just", "may", "each", "other", "these",
            "those", "our", "very", "much", "such", "being", "while", "where", "here");
    /** Words in a category, entry path or title that mark an entry as the start of a book. */
    private static final Set<String> INTRO_WORDS = Set.of("basics", "basic", "introduction", "intro",
            "start", "started", "starting", "beginning", "beginner", "beginners", "overview", "welcome",
            "tutorial", "first");
    /** Words in an item id that mark it as a book. */
    private static final Set<String> BOOK_WORDS = Set.of("book", "dictionary", "guide", "journal", "codex",
            "manual", "tome", "encyclopedia", "bestiary", "handbook", "almanac", "lexicon");
    /**
     * Caps entries per book in overviews(); the landing text is not counted.
     */
    private static final int MAX_OVERVIEWS_PER_BOOK = 5;

    /** Patchouli's paragraph and list marks, then every other $(...) code. */
    private static final Pattern BREAK = Pattern.compile("\\$\\((br2?|p|li)\\)");
    /**
     * Group 1 is the key name, which prose() shows prettified.
     */
    private static final Pattern KEYBIND = Pattern.compile("\\$\\(k:([^)]*)\\)");
    /**
     * Removes every remaining $(...) code, so it must run after BREAK and KEYBIND or those would
     * vanish too.
     */
    private static final Pattern CODE = Pattern.compile("\\$\\([^)]*\\)");
    /** A sentence ends at . ! or ? followed by space and a capital, digit, quote or bracket. */
    private static final Pattern SENTENCE_END = Pattern.compile("(?<=[.!?])\\s+(?=[A-Z0-9\"'(])");
    /**
     * Matches "boss", "bosses", "miniboss", "mini-boss" and "minibosses", in any case, as whole
     * words.
     */
    private static final Pattern BOSS = Pattern.compile("(?i)\\b(boss|bosses|mini-?boss(es)?)\\b");
    /** Health as guides write it: "Health: 200", "200 health", "max health of 200", "100 hearts". */
    private static final Pattern HEALTH = Pattern.compile(
            "(?i)\\b(?:max(?:imum)?\\s+)?(?:health|hp|hit\\s*points)\\s*(?:[:=]|of|is)?\\s*(\\d{1,5})\\b"
            + "|\\b(\\d{1,5})\\s*(?:health|hp|hit\\s*points)\\b|\\b(\\d{1,5})\\s*hearts\\b");
    /** Other stats written as "Label: number". */
    private static final Pattern STAT = Pattern.compile(
            "(?i)\\b(attack damage|damage|armou?r|toughness|speed|durability)\\s*[:=]\\s*(\\d+(?:\\.\\d+)?)");
    /**
     * Anchored at the start: only a sentence that begins with a stat label counts as a stat line,
     * and summary() skips those.
     */
    private static final Pattern STAT_LINE = Pattern.compile(
            "(?i)^(max(imum)?\\s+)?(health|hp|attack damage|damage|armou?r|toughness|speed|durability)\\s*[:=]");

    /**
     * The source of pages, books, recipes, lang and registries.
     */
    private final PackData data;
    /**
     * Items the book can show; limits book items and the name index.
     */
    private final Set<String> knownItems;
    /**
     * Keyed by Patchouli book id, or by "ns:folder" for Citadel, in the order first seen, which
     * also orders the books in overviews().
     */
    private final Map<String, GuideBook> books = new LinkedHashMap<>();
    /**
     * Every entry of every book, in the order its first page was read.
     */
    private final List<Entry> entries = new ArrayList<>();
    /** Entity ids whose entries call them bosses. */
    public final Iterable<String> bossHints;

    // Built on first use: the name index, the sentences, and what is about or names each id.
    private Map<String, List<String>> idsByName;
    /**
     * The reverse of idsByName: the name keys of each id. Both are filled together by index().
     */
    private Map<String, Set<String>> namesById;
    /**
     * Null until sentences() first runs.
     */
    private List<Sentence> sentences;
    /**
     * Id to every sentence that names it; built together with sentences.
     */
    private Map<String, List<Sentence>> naming;
    /**
     * Keyed by id plus "|adv" for advancement quests, since the two lookups can differ. A null
     * result is cached too, as containsKey is checked.
     */
    private final Map<String, Note> bestCache = new HashMap<>();
    /**
     * Also caches null, so an id with no entry is not searched again.
     */
    private final Map<String, Entry> aboutCache = new HashMap<>();
    /** Entries by what they show, and by the words of their titles. */
    private final Map<String, List<Entry>> bySubject = new HashMap<>(), byTitle = new HashMap<>();

    public Guides(PackData data, Set<String> knownItems) {
        this.data = data;
        this.knownItems = knownItems;
        // Entries are found by book, then by entry path, so the same path in two books stays two
        // entries.
        Map<GuideBook, Map<String, Entry>> byBook = new HashMap<>();
        for (GuidePage g : data.guidePages) {
            GuideBook b = bookOf(g);
            Map<String, Entry> byPath = byBook.computeIfAbsent(b, x -> new HashMap<>());
            Entry e = byPath.get(g.entry);
            if (e == null) {
                // The title is translated, stripped of markup and made null when blank; the first
                // page seen for the entry supplies it and the other entry fields.
                e = new Entry(b, g.entry, blankToNull(plain(tr(g.entryTitle))), g.entryIcon, g.category, g.parent,
                        g.sortnum);
                byPath.put(g.entry, e);
                b.entries.add(e);
                entries.add(e);
            }
            e.pages.add(g);
        }
        // The second pass runs once every page has been placed in its entry.
        for (Entry e : entries) {
            e.pages.sort(Comparator.comparingInt(g -> g.index));
            // The icon is added first, so it leads the subjects and is the lone subject when no
            // page shows anything.
            if (e.icon != null) e.subjects.add(e.icon);
            List<String> text = new ArrayList<>();
            for (GuidePage g : e.pages) {
                e.subjects.addAll(shown(g));
                e.entities.addAll(g.entities);
                // Blank pages are left out so they add no empty paragraphs.
                String t = prose(tr(g.text));
                if (!t.isBlank()) text.add(t);
            }
            e.prose = String.join("\n", text);
            // Both indexes hold the entry once per subject or title, and entryAbout() reads them.
            for (String sub : e.subjects) bySubject.computeIfAbsent(sub, x -> new ArrayList<>()).add(e);
            if (e.titleKey != null) byTitle.computeIfAbsent(e.titleKey, x -> new ArrayList<>()).add(e);
        }
        // Reading order: by sort number, then by entry path.
        for (GuideBook b : books.values())
            b.entries.sort(Comparator.comparingInt((Entry e) -> e.sortnum).thenComparing(e -> e.path));
        // Insertion order and no duplicates across entries.
        Set<String> bosses = new LinkedHashSet<>();
        for (Entry e : entries) {
            if (e.entities.isEmpty()) continue;
            // A category, path or title about bosses marks every creature the entry shows;
            // otherwise an entry about one creature must call it a boss in its opening.
            String where = (e.category == null ? "" : e.category) + " " + e.path + " " + (e.title == null ? "" : e.title);
            // Underscores and slashes become spaces so "\b" can match: in "boss_fights" the
            // underscore is a word character, so "boss" would not stand alone.
            if (BOSS.matcher(where.replace('_', ' ').replace('/', ' ')).find()) bosses.addAll(e.entities);
            else if (e.entities.size() == 1 && BOSS.matcher(summary(e.prose, 2, 400)).find())
                bosses.addAll(e.entities);
        }
        // Exposed as Iterable only; the set is never changed after this.
        this.bossHints = bosses;
    }

    /** The book a page belongs to, made on first sight. */
    private GuideBook bookOf(GuidePage g) {
        // Citadel pages carry no book id of their own.
        if (g.format == GuidePage.Format.CITADEL) {
            // Citadel pages of one namespace share a book id; the folder names the book.
            String folder = g.entry.contains("/") ? g.entry.substring(0, g.entry.indexOf('/')) : "books";
            // An entry "bestiary/ignis" in namespace "mod" gives the key "mod:bestiary"; an entry
            // without a folder gives "mod:books".
            String key = g.ns + ":" + folder;
            GuideBook b = books.get(key);
            if (b != null) return b;
            // The key itself when it is a known item, else the first book-like item of the
            // namespace.
            String item = knownItems.contains(key) ? key : bookItemIn(g.ns);
            String name = item != null ? data.displayName(item) : Names.prettify(folder);
            books.put(key, b = new GuideBook(g.ns, name, item, null));
            return b;
        }
        // Patchouli books are keyed by their book id, whose book.json data.guideBooks may hold.
        GuideBook b = books.get(g.book);
        if (b != null) return b;
        Map<String, Object> json = data.guideBooks.get(g.book);
        String name = json == null ? null : blankToNull(plain(tr(Json.str(json, "name"))));
        if (name == null) name = Names.prettify(g.book);
        String item = null;
        if (json != null) {
            // A custom item stands in for Patchouli's own book, which is then not made.
            String custom = Json.str(json, "custom_book_item");
            // Strips any NBT or component suffix from the first "{" or "[": "mod:guide{x:1}" gives
            // "mod:guide".
            if (custom != null) item = Names.normalize(custom.replaceAll("[{\\[].*", ""));
            else if (!Json.bool(json, "dont_generate_book", false)) item = "patchouli:guide_book";
            // An item the pack does not know is dropped, so readable() reports false for the book.
            if (item != null && !knownItems.contains(item)) item = null;
        }
        // Landing text keeps its paragraph breaks for summary().
        String landing = json == null ? null : blankToNull(prose(tr(Json.str(json, "landing_text"))));
        books.put(g.book, b = new GuideBook(Names.namespace(g.book), name, item, landing));
        return b;
    }

    /** A known item of the namespace named like a book, or null. */
    private String bookItemIn(String ns) {
        // Sorted so the choice does not depend on the set's iteration order.
        List<String> found = new ArrayList<>();
        for (String i : knownItems)
            if (Names.namespace(i).equals(ns) && Names.tokens(i).stream().anyMatch(BOOK_WORDS::contains)) found.add(i);
        found.sort(String::compareTo);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The page's items, creatures and the results of its recipes. */
    private List<String> shown(GuidePage g) {
        // A new list, so the page's own lists are not changed.
        List<String> out = new ArrayList<>(g.items);
        out.addAll(g.entities);
        for (String r : g.recipes) {
            RecipeInfo info = data.recipes.get(r);
            if (info != null) out.addAll(info.outputs);
        }
        return out;
    }

    /** A lang key's English text, else the string itself; i18n books store keys. */
    private String tr(String s) {
        // Null stays null, and blankToNull and prose() turn it into "" or null in turn.
        if (s == null) return null;
        String v = data.lang.get(s);
        return v != null ? v : s;
    }

    private static String blankToNull(String s) {
        return s == null || s.isBlank() ? null : s;
    }

    // ---- text helpers --------------------------------------------------------

    /** Text with markup and formatting codes removed, on one line with single spaces. */
    public static String plain(String s) {
        // prose() first, then every whitespace run, newlines included, becomes one space.
        return prose(s).replaceAll("\\s+", " ").trim();
    }

    /** Like plain, but keeps paragraph and list breaks as newlines. */
    private static String prose(String s) {
        // Null input gives "", so callers can test isBlank() without a null check.
        if (s == null) return "";
        // Carriage returns go first so Windows line ends leave nothing behind; paragraph and list
        // marks become newlines.
        String t = BREAK.matcher(s.replace("\r", "")).replaceAll("\n");
        // A keybinding reads as its name ("$(k:sneak)" gives "Sneak"), not as nothing.
        t = KEYBIND.matcher(t).replaceAll(m -> Matcher.quoteReplacement(Names.prettify(m.group(1))));
        t = CODE.matcher(t).replaceAll("");
        // Text.MARKUP is replaced with a space, not nothing, so the words on either side stay
        // apart.
        t = Text.MARKUP.matcher(t).replaceAll(" ");
        // Section-sign codes, and the &-codes quest text uses (lower case only, so "R&D" stays).
        t = t.replaceAll("§.", "").replaceAll("&[0-9a-fk-or]", "");
        // Spaces, tabs and non-breaking spaces collapse to one space, spaces around newlines are
        // dropped, and blank lines merge into one break.
        t = t.replaceAll("[ \\t\\u00a0]+", " ").replaceAll(" ?\\n ?", "\n").replaceAll("\\n{2,}", "\n");
        return t.trim();
    }

    /** The meaningful lower-case words of a text: three letters or more, common words left out. */
    public static Set<String> words(String s) {
        Set<String> out = new LinkedHashSet<>();
        // Splits on anything but letters and digits, so "fire-proof" gives "fire" and "proof".
        for (String w : plain(s).toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
            if (w.length() >= 3 && !STOP.contains(w)) out.add(w);
        return out;
    }

    /**
     * Other ways a text may name a creature: without a leading article ("The Warden" as
     * "Warden"), and the name before a comma, dash or bracket ("Ignis, the Fire Knight").
     */
    public static Collection<String> aliases(String name) {
        String n = plain(name);
        Set<String> out = new LinkedHashSet<>();
        // Only the first leading article is removed: "The Warden" gives "Warden".
        String bare = n.replaceFirst("(?i)^(the|a|an)\\s+", "");
        out.add(bare);
        // The part before the first comma, bracket, colon or spaced dash: "Ignis, the Fire Knight"
        // gives "Ignis".
        out.add(bare.split("\\s*(,|\\(|\\[|:| - | – )")[0].trim());
        // An alias under three characters, or one equal to the whole name, is dropped, so "Ignis,
        // the Fire Knight" yields only "Ignis".
        out.removeIf(a -> a.length() < 3 || a.equalsIgnoreCase(n));
        return out;
    }

    /** Sentences of a text, split at sentence ends and paragraph breaks. */
    private static List<String> split(String prose) {
        List<String> out = new ArrayList<>();
        for (String para : prose.split("\n"))
            for (String s : SENTENCE_END.split(para)) {
                String t = s.trim();
                // Fragments under three characters are dropped, such as a stray "A." left by a
                // split.
                if (t.length() >= 3) out.add(t);
            }
        return out;
    }

    /**
     * The opening of a text: up to {@code max} sentences, stopping once 160 characters are
     * reached and never passing {@code limit}. Stat lines ("Health: 20") are skipped; a first
     * sentence that is too long is cut at a word.
     */
    private static String summary(String prose, int max, int limit) {
        // The first sentence is always taken, however long; a later one that would pass limit
        // stops the loop.
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (String s : split(prose)) {
            if (STAT_LINE.matcher(s).find()) continue;
            if (sb.length() > 0 && sb.length() + 1 + s.length() > limit) break;
            if (sb.length() > 0) sb.append(' ');
            sb.append(s);
            // Stops after max sentences, or as soon as 160 characters are reached, even if fewer
            // sentences were taken.
            if (++n >= max || sb.length() >= 160) break;
        }
        if (sb.length() > limit) {
            // Only a lone over-long first sentence gets here. It is cut at the last space before
            // limit - 3, or hard at limit - 3 when there is none, and "..." brings it to at most
            // limit characters.
            int cut = sb.lastIndexOf(" ", limit - 3);
            sb.setLength(cut > 0 ? cut : limit - 3);
            sb.append("...");
        }
        return sb.toString();
    }

    // ---- names and mentions --------------------------------------------------

    /** A name as matched in text: its lower-case words joined by single spaces. */
    private static String nameKey(String name) {
        // "Fire-Knight Sword" gives "fire knight sword", the form mentions() builds from a
        // sentence's words.
        return String.join(" ", tokens(name));
    }

    private static List<String> tokens(String s) {
        List<String> out = new ArrayList<>();
        for (String t : plain(s).toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) if (!t.isEmpty()) out.add(t);
        return out;
    }

    /** Names of items, creatures, dimensions, biomes and structures, indexed once. */
    private void index() {
        // Runs once; every later call returns at once.
        if (idsByName != null) return;
        idsByName = new HashMap<>();
        namesById = new HashMap<>();
        // Technical items ("Light", "Air") would be found in every other sentence.
        for (String i : knownItems)
            if (!Taxonomy.isTechnical(i) && !Planner.NOT_ICONS.contains(i)) addName(i, data.displayName(i));
        // Only "entity.ns.path" keys name a creature; longer keys, such as descriptions, are
        // skipped.
        for (String k : data.langKeysStartingWith("entity.")) {
            String[] p = k.split("\\.");
            if (p.length != 3) continue;
            String id = p[1] + ":" + p[2];
            // A trailing bracketed note such as "Name [x]" is removed before the name and its
            // aliases are indexed.
            String n = plain(data.lang.get(k)).replaceAll("\\s*\\[[^]]*]$", "");
            addName(id, n);
            for (String a : aliases(n)) addName(id, a);
        }
        for (String d : data.dimensions.keySet()) {
            String k = "dimension." + Names.namespace(d) + "." + Names.path(d);
            // "dimension.ns.path", then the same key with ".name", then the prettified id.
            addName(d, data.lang.getOrDefault(k, data.lang.getOrDefault(k + ".name", Names.prettify(d))));
        }
        for (String b : data.biomes.keySet())
            addName(b, data.lang.getOrDefault("biome." + Names.namespace(b) + "." + Names.path(b), Names.prettify(b)));
        for (String s : data.structures.keySet())
            addName(s, data.lang.getOrDefault("structure." + Names.namespace(s) + "." + Names.path(s).replace('/', '.'),
                    Text.structureFallback(s)));
    }

    private void addName(String id, String name) {
        // The key, not the raw name, is checked, so punctuation does not count toward length.
        String k = nameKey(name);
        // Very short names and bare numbers would be found everywhere.
        if (k.length() < 3 || k.matches("[0-9 ]+")) return;
        // A name several ids share keeps all of them; pick() decides between them per book.
        List<String> ids = idsByName.computeIfAbsent(k, x -> new ArrayList<>());
        if (!ids.contains(id)) ids.add(id);
        namesById.computeIfAbsent(id, x -> new LinkedHashSet<>()).add(k);
    }

    /**
     * Ids named in a text, longest name first at each word, a plural "s" or "es" allowed. A name
     * several ids share goes to the one of the book's namespace, else to the vanilla one, else to
     * none.
     */
    private List<String> mentions(String text, String ns) {
        // At each word the longest phrase of up to six words is tried first, and a match consumes
        // its words; with no match the scan moves on one word. "iron ingots" misses, then "iron
        // ingot" matches with its "s" dropped.
        index();
        List<String> t = tokens(text);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < t.size(); ) {
            int used = 0;
            for (int len = Math.min(6, t.size() - i); len >= 1 && used == 0; len--) {
                String k = String.join(" ", t.subList(i, i + len));
                List<String> ids = idsByName.get(k);
                // "es" is tried before "s". For "bees" that tries "be", which is never indexed
                // because addName skips keys under three characters, and then "bee".
                if (ids == null && k.endsWith("es")) ids = idsByName.get(k.substring(0, k.length() - 2));
                if (ids == null && k.endsWith("s")) ids = idsByName.get(k.substring(0, k.length() - 1));
                if (ids == null) continue;
                used = len;
                // A shared name that pick() cannot settle still consumes its words, but adds no
                // id.
                for (String id : pick(ids, ns)) if (!out.contains(id)) out.add(id);
            }
            // Moving on by at least one word ends the loop even when nothing matches.
            i += Math.max(used, 1);
        }
        return out;
    }

    private static List<String> pick(List<String> ids, String ns) {
        // One id is taken whatever its namespace. Several ids with none in the book's namespace or
        // vanilla give an empty list.
        if (ids.size() == 1) return ids;
        List<String> own = new ArrayList<>(), vanilla = new ArrayList<>();
        for (String id : ids) {
            if (Names.namespace(id).equals(ns)) own.add(id);
            else if (Names.namespace(id).equals("minecraft")) vanilla.add(id);
        }
        return !own.isEmpty() ? own : vanilla;
    }

    /** Every sentence of every page, in page order. */
    public Iterable<Sentence> sentences() {
        // Built once; naming is filled at the same time, so best() calls this before reading
        // naming.
        if (sentences != null) return sentences;
        sentences = new ArrayList<>();
        naming = new HashMap<>();
        for (Entry e : entries)
            for (GuidePage g : e.pages) {
                // The page's own subjects, else the entry's icon; sentences of one page share this
                // set.
                Set<String> subjects = new LinkedHashSet<>(shown(g));
                if (subjects.isEmpty() && e.icon != null) subjects.add(e.icon);
                for (String s : split(prose(tr(g.text)))) {
                    // Mentions are resolved against the book's namespace, so shared names go to
                    // that mod's things.
                    Sentence sn = new Sentence(s, subjects, mentions(s, e.book.ns), e);
                    sentences.add(sn);
                    for (String m : sn.mentions) naming.computeIfAbsent(m, x -> new ArrayList<>()).add(sn);
                }
            }
        return sentences;
    }

    // ---- notes ---------------------------------------------------------------

    /** How much an entry is about an id: 0 wholly, 1 among other things, -1 not. */
    private int about(Entry e, String id) {
        // Wholly about it when it is the icon, or the only thing the entry shows.
        if (id.equals(e.icon) || e.subjects.size() == 1 && e.subjects.contains(id)) return 0;
        // An entry titled with the thing's name is about it even when no page shows it.
        if (e.titleKey != null) {
            index();
            // The title must equal one of the id's indexed names.
            if (namesById.getOrDefault(id, Set.of()).contains(e.titleKey)) return 0;
        }
        return e.subjects.contains(id) ? 1 : -1;
    }

    /** The entry most about an id, its own namespace's books first; null when none is. */
    private Entry entryAbout(String id) {
        if (aboutCache.containsKey(id)) return aboutCache.get(id);
        index();
        // Candidates are entries that show the id or are titled with one of its names; the set
        // keeps each one once.
        Set<Entry> candidates = new LinkedHashSet<>(bySubject.getOrDefault(id, List.of()));
        for (String k : namesById.getOrDefault(id, Set.of())) candidates.addAll(byTitle.getOrDefault(k, List.of()));
        Entry best = null;
        int bestRank = Integer.MAX_VALUE;
        for (Entry e : candidates) {
            int a = about(e, id);
            // An entry without prose gives no text, so it cannot be chosen.
            if (a < 0 || e.prose.isBlank()) continue;
            // Rank by aboutness, then own namespace, then fewer other subjects, then order.
            int rank = a * 4 + (e.book.ns.equals(Names.namespace(id)) ? 0 : 2);
            // When the ranks are equal, best is already set, since the first candidate always
            // beats Integer.MAX_VALUE.
            if (rank < bestRank || rank == bestRank && e.subjects.size() < best.subjects.size()) {
                best = e;
                bestRank = rank;
            }
        }
        aboutCache.put(id, best);
        return best;
    }

    public Note best(String id) { return best(id, false); }

    /**
     * The best note about an id, or null. An advancement quest already says what to do, so it
     * takes only notes from an entry that shows the thing, never a passing mention elsewhere.
     */
    public Note best(String id, boolean advancementQuest) {
        // Advancement lookups skip passing mentions, so they are cached apart from plain ones.
        String key = id + (advancementQuest ? "|adv" : "");
        if (bestCache.containsKey(key)) return bestCache.get(key);
        Note n = null;
        Entry e = entryAbout(id);
        if (e != null) {
            // The page that shows the id speaks for it, else the entry's opening.
            String text = "";
            for (GuidePage g : e.pages) {
                // The first page that shows the id and gives a non-empty summary is used; once
                // text is found, later pages are not read.
                if (shown(g).contains(id)) text = summary(prose(tr(g.text)), 3, 400);
                if (!text.isEmpty()) break;
            }
            // Falls back to the entry's opening when no page showing the id has text.
            if (text.isEmpty()) text = summary(e.prose, 3, 400);
            // Stats come from the whole entry, and the priority from about(), which is 0 or 1
            // here.
            if (!text.isEmpty()) n = new Note(text, e.book.name, e.title, stats(e.prose), about(e, id));
        }
        if (n == null && !advancementQuest) {
            sentences();
            Sentence found = null;
            // The first naming sentence is kept unless a later one comes from the id's own
            // namespace and the kept one does not; after that it is never replaced.
            for (Sentence s : naming.getOrDefault(id, List.of())) {
                // A sentence from a book of the id's own namespace beats an earlier one.
                if (found == null || !found.entry.book.ns.equals(Names.namespace(id))
                        && s.entry.book.ns.equals(Names.namespace(id))) found = s;
            }
            // A passing mention always gets priority 2 and no stats.
            if (found != null) n = new Note(found.text, found.entry.book.name, found.entry.title, null, 2);
        }
        bestCache.put(key, n);
        return n;
    }

    /** The whole text of the entry about a creature, for telling its temper; null when none. */
    public String entryText(String entity) {
        Entry e = entryAbout(entity);
        // Flattened to one line by plain().
        return e == null ? null : plain(e.prose);
    }

    /** The health the creature's entry gives, 0 when it gives none. Hearts count double. */
    public int health(String entity) {
        Entry e = entryAbout(entity);
        if (e == null) return 0;
        // Only the first match in the prose counts.
        Matcher m = HEALTH.matcher(e.prose);
        if (!m.find()) return 0;
        // Group 1 is "Health: 200" or "max health of 200", group 2 is "200 hp", and group 3 is "10
        // hearts", which gives 20. At most five digits, so parseInt cannot overflow.
        if (m.group(1) != null) return Integer.parseInt(m.group(1));
        if (m.group(2) != null) return Integer.parseInt(m.group(2));
        return Integer.parseInt(m.group(3)) * 2;
    }

    /** "Health 200, Armor 10": the stats an entry lists, or null. */
    private static String stats(String prose) {
        // Health is always first, then the labels in the order found; putIfAbsent keeps the first
        // value of each.
        Map<String, String> found = new LinkedHashMap<>();
        Matcher h = HEALTH.matcher(prose);
        if (h.find()) found.put("Health", h.group(1) != null ? h.group(1) : h.group(2) != null ? h.group(2)
                : String.valueOf(Integer.parseInt(h.group(3)) * 2));
        Matcher m = STAT.matcher(prose);
        while (m.find()) {
            String label = m.group(1).toLowerCase(Locale.ROOT);
            // "armour" and "armor" both give "Armor", and "attack damage" gives "Damage"; so
            // "Health: 200 ... Armour: 10" reads "Health 200, Armor 10".
            label = label.startsWith("armo") ? "Armor" : label.contains("damage") ? "Damage" : Names.prettify(label);
            found.putIfAbsent(label, m.group(2));
        }
        if (found.isEmpty()) return null;
        List<String> parts = new ArrayList<>();
        found.forEach((k, v) -> parts.add(k + " " + v));
        return String.join(", ", parts);
    }

    /**
     * The sentence in the namespace's books that best explains an action: it must concern one
     * of the subjects (on its page, or naming it) and share words with what is asked beyond the
     * subjects' names. More shared words win, then a sentence naming a subject. Null when none.
     *
     * @param names display names of the subjects, joined by " | "
     * @param hints words from the advancement's trigger and conditions
     */
    public Note forAction(String ns, String what, String names, Set<String> subjects, Set<String> hints) {
        // Words of the subjects' names are removed from what is asked, so a sentence cannot win
        // just by naming the thing.
        Set<String> nameWords = words(names.replace('|', ' '));
        Set<String> ask = words(what);
        for (String h : hints) ask.addAll(words(h.replace('_', ' ')));
        ask.removeAll(nameWords);
        // With nothing left to match, no sentence can score.
        if (ask.isEmpty()) return null;
        List<String> nameList = new ArrayList<>();
        // Lower-cased whole names, for a plain substring test on each sentence.
        for (String n : names.split("\\|")) if (!n.isBlank()) nameList.add(n.trim().toLowerCase(Locale.ROOT));
        Sentence best = null;
        int bestScore = 0;
        boolean bestNamed = false;
        for (Sentence s : sentences()) {
            // Only books of the given namespace are searched.
            if (!s.entry.book.ns.equals(ns)) continue;
            boolean named = false;
            // A sentence names a subject through its mentions or through a name appearing in its
            // text.
            for (String m : s.mentions) named |= subjects.contains(m);
            String low = s.text.toLowerCase(Locale.ROOT);
            for (String n : nameList) named |= low.contains(n);
            boolean onPage = false;
            // Or the sentence's page shows a subject, or its entry is about one in any degree.
            for (String sub : subjects) onPage |= s.subjects.contains(sub) || about(s.entry, sub) >= 0;
            if (!named && !onPage) continue;
            int score = 0;
            if (s.words == null) s.words = words(s.text);
            // Each asked word counts at most once, however many of the sentence's words it
            // matches.
            for (String a : ask) for (String w : s.words) if (related(a, w)) { score++; break; }
            if (score == 0) continue;
            // A higher score wins; on a tie a naming sentence beats one that does not name, and
            // otherwise the earlier one stays.
            if (score > bestScore || score == bestScore && named && !bestNamed) {
                best = s; bestScore = score; bestNamed = named;
            }
        }
        if (best == null) return null;
        boolean own = false;
        for (String sub : subjects) own |= about(best.entry, sub) >= 0;
        // Priority 1 when the winning entry concerns a subject, else 2.
        return new Note(best.text, best.entry.book.name, best.entry.title, null, own ? 1 : 2);
    }

    /** The same word, or one is a form of the other ("summon", "summoning"). */
    private static boolean related(String a, String b) {
        if (a.equals(b)) return true;
        // Words under four letters must be equal.
        if (Math.min(a.length(), b.length()) < 4) return false;
        // "summon" and "summoning" match as a prefix.
        if (a.startsWith(b) || b.startsWith(a)) return true;
        int i = 0;
        while (i < a.length() && i < b.length() && a.charAt(i) == b.charAt(i)) i++;
        // Otherwise a shared start of five letters is enough: "enchanted" and "enchanting" share
        // "enchant".
        return i >= 5;
    }

    // ---- books ---------------------------------------------------------------

    /**
     * The opening entries of the namespace's books in reading order: each Patchouli book's
     * landing text, then its entries in an introductory category or path; a Citadel book's root
     * page.
     */
    public Collection<Overview> overviews(String ns) {
        List<Overview> out = new ArrayList<>();
        for (GuideBook b : books.values()) {
            if (!b.ns.equals(ns)) continue;
            // The landing text comes first, titled with the book's name and shown with the book's
            // item.
            if (b.landing != null)
                out.add(new Overview(b.name, b.name, summary(b.landing, 8, 700), b.item, mentions(b.landing, ns)));
            int n = 0;
            for (Entry e : b.entries) {
                // Skips rather than breaks once the cap is hit; entries that are not introductory
                // or have no text never count toward it.
                if (n >= MAX_OVERVIEWS_PER_BOOK || !introductory(e) || e.prose.isBlank()) continue;
                Set<String> named = new LinkedHashSet<>(e.subjects);
                named.addAll(mentions(e.prose, ns));
                // An untranslated key ("entity.mod.name") is no title.
                String title = e.title != null && !e.title.matches("[\\w:-]+(\\.[\\w:-]+)+") ? e.title : b.name;
                String icon = e.icon;
                // The first subject that is not a creature, else the book's item.
                for (String sub : e.subjects) if (icon == null && !e.entities.contains(sub)) icon = sub;
                out.add(new Overview(title, b.name, summary(e.prose, 8, 700), icon != null ? icon : b.item, named));
                n++;
            }
        }
        return out;
    }

    private static boolean introductory(Entry e) {
        // A Citadel book opens at its root page, the one without a parent.
        if (e.pages.get(0).format == GuidePage.Format.CITADEL)
            return e.parent == null || e.parent.isBlank() || e.path.endsWith("/root") || e.path.equals("root");
        // Patchouli category and entry ids are tested by the words of their path: a category
        // "mod:basics" matches "basics".
        for (String s : new String[]{e.category, e.path})
            if (s != null) for (String t : Names.tokens(Names.path(s))) if (INTRO_WORDS.contains(t)) return true;
        return false;
    }

    /** Whether the player can hold the book of that display name. */
    public boolean readable(String book) {
        // Needs a book of that name with an item the pack knows.
        GuideBook b = book == null ? null : byName(book);
        return b != null && b.item != null;
    }

    /** The namespace of the book of that display name, or null. */
    public String bookNamespace(String book) {
        GuideBook b = book == null ? null : byName(book);
        return b == null ? null : b.ns;
    }

    private GuideBook byName(String name) {
        // Books are searched in order, so of two books sharing a display name the first one read
        // is used.
        for (GuideBook b : books.values()) if (b.name.equals(name)) return b;
        return null;
    }
}
