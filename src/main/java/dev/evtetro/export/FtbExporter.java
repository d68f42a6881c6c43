package dev.evtetro.export;

import dev.evtetro.Config;
import dev.evtetro.book.Book;
import dev.evtetro.util.Ids;
import dev.evtetro.util.Json;
import dev.evtetro.util.Names;
import dev.evtetro.util.Snbt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the lowered {@link Book} into the files FTB Quests stores — in whichever
 * {@link FtbFormat} was requested. The structural logic is identical across the
 * three; only the serialised shapes and the presence of separate lang files
 * differ.
 */
public final class FtbExporter {

    /**
     * Written as the data file's "version" field.
     */
    static final int FILE_VERSION = 13;

    private final FtbFormat format;
    private final Config cfg;
    /** Deterministic id source for this book. */
    private final Ids ids;

    /**
     * Quest id per quest. It is filled before any chapter is rendered, so links and dependencies
     * can resolve quests in later chapters.
     */
    private final Map<Book.Quest, String> questIds = new HashMap<>();
    /**
     * When set, descriptions get a blank line between lines that would otherwise
     * run together as prose; see {@link #slateLines}.
     */
    public boolean forSlate;

    public FtbExporter(FtbFormat format, Config cfg) {
        this(format, cfg, "evtetro");
    }

    /**
     * @param idSpace the namespace baked into this book's ids; "evtetro" is the
     *                default.
     */
    public FtbExporter(FtbFormat format, Config cfg, String idSpace) {
        this.format = format;
        this.cfg = cfg;
        this.ids = new Ids(idSpace);
    }

    /** The id this exporter gave a chapter in the last export, or null. */
    public String chapterId(Book.Chapter c) {
        return chapterIds.get(c);
    }

    /** Chapter id per chapter, kept so {@link #chapterId} can report each one. */
    private final Map<Book.Chapter, String> chapterIds = new LinkedHashMap<>();

    /**
     * Render the book as files, keyed by their path relative to the quests folder
     * (forward slashes).
     */
    public Map<String, String> export(Book book) {
        Map<String, String> files = new LinkedHashMap<>();
        // Reset so chapterId reports only this export's chapters.
        chapterIds.clear();

        // Stable ids first, so links can point at quests in any chapter.
        for (Book.Chapter c : book.chapters) {
            // Ids come from the chapter or quest key, so the same key gets the same id in every
            // export.
            chapterIds.put(c, ids.hex("chapter|" + c.key));
            for (Book.Quest q : c.quests) questIds.put(q, ids.hex("quest|" + q.key));
        }

        // Folders: per-chapter "group" folder, or a single book-wide one.
        String defaultGroup = (book.groupName != null && !book.groupName.isBlank())
                ? book.groupName : null;
        Map<String, String> groupIds = new LinkedHashMap<>();
        for (Book.Chapter c : book.chapters) {
            String g = (c.group != null) ? c.group : defaultGroup;
            // Each distinct group name gets one id, in the order chapters first use it. A blank
            // book group name counts as none.
            if (g != null && !groupIds.containsKey(g)) groupIds.put(g, ids.hex("group|" + g));
        }

        // data.<ext>
        Map<String, Object> chapterLang = new LinkedHashMap<>(); // legacy-lang accumulator
        Map<String, Object> groupLang = new LinkedHashMap<>(); // legacy-lang accumulator
        files.put("data" + format.extension(), render(dataFile()));

        // chapter_groups.<ext>
        List<Object> groups = new ArrayList<>();
        for (var e : groupIds.entrySet()) {
            Map<String, Object> g = new LinkedHashMap<>();
            g.put("id", e.getValue());
            if (format == FtbFormat.INLINE_SNBT) {
                g.put("title", FtbText.safe(e.getKey()));
            } else {
                groupLang.put("chapter_group." + e.getValue() + ".title", FtbText.safe(e.getKey()));
            }
            // Both SNBT formats wrap each group as Snbt.Inline; JSON5 keeps the plain map.
            groups.add(format == FtbFormat.JSON5 ? g : new Snbt.Inline(g));
        }
        Map<String, Object> groupFile = new LinkedHashMap<>();
        groupFile.put("chapter_groups", groups);
        files.put("chapter_groups" + format.extension(), render(groupFile));

        // chapters
        Map<String, String> usedFilenames = new HashMap<>();
        int order = 0;
        for (Book.Chapter c : book.chapters) {
            String cid = chapterIds.get(c);
            // Filenames are kept unique within this export; see uniqueFilename.
            String filename = uniqueFilename(c.filename, usedFilenames);
            Map<String, Object> questLang = new LinkedHashMap<>(); // legacy-quest-lang accumulator

            Map<String, Object> ch = new LinkedHashMap<>();
            ch.put("default_hide_dependency_lines", false);
            ch.put("default_quest_shape", "");
            ch.put("filename", filename);
            String g = (c.group != null) ? c.group : defaultGroup;
            // A chapter with neither its own group nor a book group gets an empty group id.
            ch.put("group", g == null ? "" : groupIds.get(g));
            if (c.icon != null) ch.put("icon", icon(c.icon));
            ch.put("id", cid);
            // Chapters are numbered 0, 1, 2, … in book order.
            ch.put("order_index", order++);

            // quest_links — quests shown in this chapter by reference; unknown targets are skipped.
            List<Object> links = new ArrayList<>();
            int li = 0;
            for (Book.Link l : c.links) {
                String target = questIds.get(l.quest);
                if (target == null) continue;
                Map<String, Object> lm = new LinkedHashMap<>();
                // li counts only the links that were kept, so a link's id depends on its position
                // among kept links. Two links to the same quest in one chapter still get distinct
                // ids.
                lm.put("id", ids.hex("link|" + c.key + "|" + (li++) + "|" + l.quest.key));
                lm.put("linked_quest", target);
                if (l.shape != null)
                    lm.put("shape", l.shape);
                // Same rule as quest size: only positive sizes other than 1.0 are written.
                if (l.size > 0 && l.size != 1.0)
                    lm.put("size", l.size);
                lm.put("x", l.x);
                lm.put("y", l.y);
                links.add(lm);
            }
            ch.put("quest_links", links);

            if (!c.images.isEmpty()) {
                List<Object> images = new ArrayList<>();
                for (Book.Image im : c.images) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    // Engine defaults omitted.
                    if (im.alpha != 255) m.put("alpha", im.alpha);
                    // A negative colour means none and is left out.
                    if (im.color >= 0) m.put("color", im.color);
                    m.put("height", im.height);
                    m.put("image", im.texture);
                    if (im.order != 0) m.put("order", im.order);
                    m.put("rotation", im.rotation);
                    m.put("width", im.width);
                    m.put("x", im.x);
                    m.put("y", im.y);
                    images.add(m);
                }
                ch.put("images", images);
            }

            List<Object> quests = new ArrayList<>();
            for (Book.Quest q : c.quests)
                quests.add(quest(q, questLang));
            ch.put("quests", quests);

            // Inline SNBT keeps the chapter text in the chapter; the other formats use lang keys.
            if (format == FtbFormat.INLINE_SNBT) {
                ch.put("title", FtbText.safe(c.title));
                if (!c.subtitle.isEmpty()) ch.put("subtitle", safe(c.subtitle));
            } else {
                chapterLang.put("chapter." + cid + ".title", FtbText.safe(c.title));
                if (!c.subtitle.isEmpty())
                    chapterLang.put("chapter." + cid + ".chapter_subtitle", safe(c.subtitle));
            }

            files.put("chapters/" + filename + format.extension(), render(ch));

            if (format == FtbFormat.JSON5 && !questLang.isEmpty()) {
                // JSON5 gets one quest lang file per chapter, written only when that chapter has
                // quest text.
                files.put("lang/en_us/chapters/" + filename + ".json5", Json.write(questLang));
            } else if (format == FtbFormat.LANG_SNBT) {
                chapterLang.putAll(questLang); // flattened into lang/en_us.snbt
            }
        }

        // Legacy lang: one file at the root. JSON5: split across lang/en_us/.
        if (format == FtbFormat.LANG_SNBT) {
            // Group keys go first, then chapter and quest keys. Their prefixes differ, so no key
            // is overwritten.
            Map<String, Object> all = new LinkedHashMap<>(groupLang);
            all.putAll(chapterLang);
            files.put("lang/en_us.snbt", Snbt.write(all));
        } else if (format == FtbFormat.JSON5) {
            // For JSON5, chapter.json5 is always written, even when there is no chapter text; the
            // group file is written only when there are groups.
            files.put("lang/en_us/chapter.json5", Json.write(chapterLang));
            if (!groupLang.isEmpty())
                files.put("lang/en_us/chapter_group.json5", Json.write(groupLang));
        }
        return files;
    }

    /**
     * Returns the normalised name, or that name with _2, _3, … appended until it is unused. Three
     * chapters normalising to f give f, f_2 and f_3. The chosen name is recorded in used.
     */
    private static String uniqueFilename(String base, Map<String, String> used) {
        String f = Names.filename(base);
        String candidate = f;
        int n = 2;
        while (used.containsKey(candidate)) candidate = f + "_" + (n++);
        used.put(candidate, base);
        return candidate;
    }

    // ---- quest ---------------------------------------------------------------

    private Map<String, Object> quest(Book.Quest q, Map<String, Object> lang) {
        String qid = questIds.get(q);
        Map<String, Object> m = new LinkedHashMap<>();

        // Dependencies on quests without an id are dropped. The list is still written, possibly
        // empty, whenever the quest has any dependencies.
        if (!q.dependencies.isEmpty()) {
            List<Object> deps = new ArrayList<>();
            for (Book.Quest d : q.dependencies) {
                String did = questIds.get(d);
                if (did != null)
                    deps.add(did);
            }
            m.put("dependencies", deps);
        }
        if (format == FtbFormat.INLINE_SNBT && !q.description.isEmpty())
            m.put("description", safe(slate(q.description)));
        // Only written when there are dependency lines to hide.
        if (q.hideDependencyLines && !q.dependencies.isEmpty())
            m.put("hide_dependency_lines", true);
        if (q.icon != null) m.put("icon", icon(q.icon));
        m.put("id", qid);
        if (q.optional) m.put("optional", true);

        List<Object> rewards = new ArrayList<>();
        if (q.xp > 0) {
            Map<String, Object> reward = new LinkedHashMap<>();
            // Each reward kind has its own key prefix, so a quest with xp, levels and an item
            // reward gets three distinct ids.
            reward.put("id", ids.hex("reward|" + q.key));
            reward.put("type", "xp");
            reward.put("xp", q.xp);
            rewards.add(reward);
        }
        if (q.xpLevels > 0) {
            Map<String, Object> reward = new LinkedHashMap<>();
            reward.put("id", ids.hex("reward|levels|" + q.key));
            reward.put("type", "xp_levels");
            reward.put("xp_levels", q.xpLevels);
            rewards.add(reward);
        }
        // An item reward needs both an item and a positive count.
        if (q.rewardItem != null && q.rewardCount > 0) {
            Map<String, Object> reward = new LinkedHashMap<>();
            // Default count is 1 — omitted.
            if (q.rewardCount > 1) reward.put("count", q.rewardCount);
            reward.put("id", ids.hex("reward|item|" + q.key));
            reward.put("item", taskItem(q.rewardItem));
            reward.put("type", "item");
            rewards.add(reward);
        }
        if (!rewards.isEmpty()) m.put("rewards", rewards);

        // Engine default shape — omitted when unset.
        if (q.shape != null)
            m.put("shape", q.shape);
        // Size 1.0 is the default and non-positive sizes are unset — both omitted.
        if (q.size > 0 && q.size != 1.0)
            m.put("size", q.size);
        // Subtitle is absent, not "", when unset.
        if (format == FtbFormat.INLINE_SNBT && q.subtitle != null)
            m.put("subtitle", FtbText.safe(q.subtitle));

        // tasks — a quest with none gets one checkmark task. Stable,
        // namespaced ids for the same reason as above.
        List<Object> tasks = new ArrayList<>();
        // The first task's id is "task|<key>" and later tasks add "|<i>". The fallback checkmark
        // reuses the id a first task would get.
        for (int i = 0; i < q.tasks.size(); i++)
            tasks.add(task(q.tasks.get(i), ids.hex("task|" + q.key + (i == 0 ? "" : "|" + i))));
        if (tasks.isEmpty()) tasks.add(task(new Book.Task(Book.TaskKind.CHECKMARK, ""), ids.hex("task|" + q.key)));
        m.put("tasks", tasks);

        // Inline SNBT keeps the quest title in the quest; the other formats use lang keys below.
        if (format == FtbFormat.INLINE_SNBT && q.title != null)
            m.put("title", FtbText.safe(q.title));
        m.put("x", q.x);
        m.put("y", q.y);

        // Text for the lang formats, under deterministic keys quest.<id>.*.
        if (format != FtbFormat.INLINE_SNBT) {
            if (q.title != null)
                lang.put("quest." + qid + ".title", FtbText.safe(q.title));
            if (q.subtitle != null)
                lang.put("quest." + qid + ".quest_subtitle", FtbText.safe(q.subtitle));
            if (!q.description.isEmpty())
                lang.put("quest." + qid + ".quest_desc", safe(slate(q.description)));
        }
        return m;
    }

    /**
     * Descriptions pass through slateLines only while forSlate is set; otherwise the list is
     * returned as it is.
     */
    List<String> slate(List<String> lines) {
        return forSlate ? slateLines(lines) : lines;
    }

    /**
     * Puts a blank line between two adjacent non-blank lines that would otherwise
     * run together as prose, so each stays its own paragraph.
     */
    public static List<String> slateLines(List<String> lines) {
        List<String> out = new ArrayList<>(lines.size() + 4);
        String prev = null;
        for (String line : lines) {
            // A blank is added only between two non-blank lines, and never before the first line.
            // A 60-character line followed by "Then mine iron" gains a blank between them; after
            // "Tip:" it doesn't.
            if (prev != null && !line.isBlank() && !prev.isBlank() && slateJoins(prev, line))
                out.add("");
            out.add(line);
            prev = line;
        }
        return out;
    }

    static boolean slateJoins(String prev, String line) {
        // If either line is markup, both lines are kept as they are.
        if (special(prev) || special(line)) return false;
        // A line that starts a list item or quote is left alone.
        String p = plainText(line).stripLeading();
        if (!p.isEmpty()) {
            char c = p.charAt(0);
            if ("-*•·>✔✘▶".indexOf(c) >= 0) return false;
            // A single digit followed by '.' or ')' and at least one more character, as in "1.
            // Dig", counts as a numbered item.
            if (p.length() > 2 && Character.isDigit(c)
                    && (p.charAt(1) == '.' || p.charAt(1) == ')')) return false;
        }
        // Only a long previous line reads as wrapped prose; a short one is a deliberate break.
        return plainText(prev).length() >= 50;
    }

    private static boolean special(String line) {
        // Markup-like starts: image and {@ tags, a --- rule, headings, markdown images, and raw
        // JSON text starting with [" or [{.
        String t = line.trim();
        return t.startsWith("{image") || t.startsWith("{@") || t.equals("---")
                || t.startsWith("#") || t.startsWith("![")
                || t.startsWith("[\"") || t.startsWith("[{");
    }

    /** The text without Minecraft {@code &} and {@code §} formatting codes. */
    private static String plainText(String s) {
        // Removes & or § followed by 0-9, a-f, k-o or r in either case. "&lBold" becomes "Bold",
        // so lengths count only visible text.
        return s.replaceAll("[&§][0-9a-fk-orA-FK-OR]", "");
    }

    private static List<Object> safe(List<String> lines) {
        List<Object> out = new ArrayList<>(lines.size());
        for (String line : lines) out.add(FtbText.safe(line));
        return out;
    }

    /** A long value: a plain number in JSON5, a tagged long in SNBT. */
    private Object longValue(long v) {
        // Used for task counts, kill values and timers.
        return format == FtbFormat.JSON5 ? v : new Snbt.LongVal(v);
    }

    // ---- task ----------------------------------------------------------------

    private Map<String, Object> task(Book.Task t, String id) {
        Map<String, Object> task = new LinkedHashMap<>();
        switch (t.kind) {
            case ITEM -> {
                // A count of 1 is left out.
                if (t.count > 1) task.put("count", longValue(t.count));
                task.put("id", id);
                // Items with components match loosely: weak NBT matching for inline SNBT, "fuzzy"
                // component matching otherwise.
                if (t.components != null && !t.components.isEmpty()) {
                    task.put("item", taskItem(t.target, t.components));
                    if (format == FtbFormat.INLINE_SNBT) {
                        task.put("match_nbt", true);
                        task.put("weak_nbt_match", true);
                    } else {
                        task.put("match_components", "fuzzy");
                    }
                } else {
                    task.put("item", taskItem(t.target));
                }
                task.put("type", "item");
            }
            case STRUCTURE -> {
                task.put("id", id);
                task.put("structure", t.target);
                task.put("type", "structure");
            }
            case DIMENSION -> {
                task.put("dimension", t.target);
                task.put("id", id);
                task.put("type", "dimension");
            }
            case BIOME -> {
                task.put("biome", t.target);
                task.put("id", id);
                task.put("type", "biome");
            }
            case ADVANCEMENT -> {
                task.put("advancement", t.target);
                task.put("criterion", "");
                task.put("id", id);
                task.put("type", "advancement");
            }
            case KILL -> {
                task.put("entity", t.target);
                task.put("id", id);
                task.put("type", "kill");
                // A zero or negative kill count becomes 1.
                task.put("value", longValue(Math.max(1, t.count)));
            }
            // The SNBT formats also carry the numeric observe_type.
            case OBSERVE_ENTITY -> {
                task.put("id", id);
                if (format == FtbFormat.JSON5) {
                    task.put("observation_type", "entity_type");
                } else {
                    task.put("observation_type", "entity_type");
                    task.put("observe_type", 5);
                }
                task.put("timer", longValue(0));
                task.put("to_observe", t.target);
                task.put("type", "observation");
            }
            // Anything else becomes a checkmark task.
            default -> { task.put("id", id); task.put("type", "checkmark"); }
        }
        // Item tasks show their item; the others take the explicit icon.
        if (t.icon != null && t.kind != Book.TaskKind.ITEM) task.put("icon", icon(t.icon));
        return task;
    }

    /**
     * A task item with components. Inline SNBT keeps only a potion, as the old
     * {@code tag}; the other formats carry the components as they are.
     */
    private Object taskItem(String item, Map<String, Object> components) {
        Map<String, Object> m = new LinkedHashMap<>();
        switch (format) {
            case INLINE_SNBT -> {
                // This shape capitalises Count. The potion is kept only when potion_contents is a
                // map with a non-null potion.
                m.put("Count", 1);
                m.put("id", item);
                Object pc = components.get("minecraft:potion_contents");
                if (pc instanceof Map<?, ?> && ((Map<?, ?>) pc).get("potion") != null) {
                    Map<String, Object> tag = new LinkedHashMap<>();
                    tag.put("Potion", ((Map<?, ?>) pc).get("potion"));
                    m.put("tag", tag);
                }
                return m;
            }
            case LANG_SNBT -> {
                m.put("components", components);
                m.put("count", 1);
                m.put("id", item);
                return new Snbt.Inline(m);
            }
            default -> {
                m.put("components", components);
                m.put("count", 1);
                m.put("id", item);
                return m;
            }
        }
    }

    private Object taskItem(String item) {
        switch (format) {
            case INLINE_SNBT -> { return item; }
            case LANG_SNBT -> {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("count", 1);
                m.put("id", item);
                return new Snbt.Inline(m);
            }
            default -> {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("count", 1);
                m.put("id", item);
                return m;
            }
        }
    }

    // ---- data ----------------------------------------------------------------

    /** Icon: the bare id for inline SNBT, otherwise a small item compound. */
    private Object icon(String item) {
        switch (format) {
            case INLINE_SNBT -> { return item; }
            case LANG_SNBT -> {
                // LANG_SNBT icons carry no count; JSON5 icons carry count 1.
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", item);
                return new Snbt.Inline(m);
            }
            default -> {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("count", 1);
                m.put("id", item);
                return m;
            }
        }
    }

    /** The root data file with the book-wide settings, keys in alphabetical order. */
    private Map<String, Object> dataFile() {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("default_autoclaim_rewards", "disabled");
        d.put("default_consume_items", cfg.consumeItems);
        d.put("default_quest_disable_jei", false);
        d.put("default_quest_shape", "circle");
        d.put("default_reward_team", false);
        d.put("detection_delay", 20);
        d.put("disable_gui", false);
        d.put("drop_book_on_death", false);
        d.put("drop_loot_crates", false);
        d.put("emergency_items_cooldown", 300);
        d.put("fallback_locale", "en_us");
        d.put("grid_scale", 0.5);
        d.put("hide_excluded_quests", false);
        d.put("lock_message", "");
        Map<String, Object> noDrop = new LinkedHashMap<>();
        noDrop.put("boss", 0);
        noDrop.put("monster", 600);
        noDrop.put("passive", 4000);
        d.put("loot_crate_no_drop", noDrop);
        d.put("pause_game", false);
        // Only exactly "linear" gives linear; null, "Linear" or any other value gives flexible.
        String mode = cfg.progressionMode == null ? "flexible" : cfg.progressionMode;
        d.put("progression_mode", mode.equals("linear") ? "linear" : "flexible");
        d.put("show_lock_icons", true);
        d.put("verify_on_load", false);
        d.put("version", FILE_VERSION);
        return d;
    }

    private String render(Map<String, Object> m) {
        // JSON5 output is unwrapped first. The SNBT writer gets the wrappers, so it can write
        // tagged longs and inline compounds.
        return format == FtbFormat.JSON5 ? Json.write(unwrap(m)) : Snbt.write(m);
    }

    /** The JSON writer doesn't know the SNBT wrappers — flatten them before writing. */
    @SuppressWarnings("unchecked")
    private static Object unwrap(Object o) {
        // Recurses through maps and lists and keeps key order. Any other value is returned
        // unchanged.
        if (o instanceof Snbt.Inline i) return unwrap(i.map);
        if (o instanceof Snbt.LongVal l) return l.value;
        if (o instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            ((Map<String, Object>) o).forEach((k, v) -> out.put(k, unwrap(v)));
            return out;
        }
        if (o instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object x : (List<?>) o) out.add(unwrap(x));
            return out;
        }
        return o;
    }
}
