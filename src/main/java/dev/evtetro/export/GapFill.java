package dev.evtetro.export;

import dev.evtetro.util.Json;
import dev.evtetro.util.Log;
import dev.evtetro.util.Snbt;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Adds chapters for mods that aren't in the pack's quest book into the pack's quest book. Text and
 * groups go into the existing chapter_groups / lang files where they exist, and the record of what
 * was added lets a later run check or remove it.
 */
public final class GapFill {
    /** Record of what was added, relative to the instance directory. */
    public static final String RECORD = "evtetro/gap_fill.json";
    /** Prefix for chapter filenames Evtetro makes. */
    public static final String PREFIX = "qw_";

    /** What the pack's plain-text lang files look like — {@link #INLINE} means there are none. */
    public enum Layout { INLINE, LANG_FILE, LANG_SPLIT }

    /** A quest object ID, written as 16 characters of 0–9 and A–F. */
    private static final Pattern HEX_ID = Pattern.compile("[0-9A-F]{16}");
    /** Namespaces that aren't mods. */
    private static final Set<String> NOT_MODS = Set.of("minecraft", "ftbquests", "itemfilters",
        "ftbfiltersystem", "c", "forge", "neoforge");
    /** Cache of the exported chapters, relative to the instance directory. */
    public static final String CACHE = "evtetro/gap_fill_chapters.json";

    private GapFill() {}

    /** What the pack's quest book references — used so a generated chapter never clashes with one. */
    public static final class ExistingBook {
        /** Namespace → references to it; ≥3 counts as covered. A chapter icon from the namespace
         *  counts as covered on its own. */
        public final Map<String, Set<String>> refs = new HashMap<>();
        /** Items the pack's quests already use. */
        public final Set<String> items = new TreeSet<>();
        /** Every quest/chapter/group id the pack already has. */
        public final Set<String> ids = new HashSet<>();
        /** Namespaces of item-icon chapters — a mod with one is covered even if its title/desc omits it. */
        public final Set<String> chapterIconNamespaces = new HashSet<>();
        /** Plain-text titles of the pack's chapters. */
        public final Set<String> titles = new HashSet<>();
        public double maxOrder = -1;
        public int chapters;
        /** Where the pack's plain-text form lives/goes. */
        public Layout layout;
        /** Extension to use for plain-text files (".snbt" or ".json5"). */
        public String ext = ".snbt";

        /** True iff any of {@code namespaces} plausibly has a chapter already — an item chapter of its own,
         *  ≥3 references, or a chapter titled after the mod. */
        public boolean covers(Set<String> namespaces, String modName) {
            for (String ns : namespaces) {
                if (refs.getOrDefault(ns, Set.of()).size() >= 3 || chapterIconNamespaces.contains(ns)) return true;
            }
            return modName != null && titles.contains(plain(modName));
        }
    }

    /**
     * Scans the pack's chapter files, chapter_groups and lang text, leaving out everything a
     * previous run recorded, so our own chapters never count as the pack covering a mod. A null
     * record means nothing is skipped.
     */
    public static ExistingBook read(Path questsDir, Map<String, Object> record) throws IOException {
        Set<String> skip = createdFiles(record);
        Map<String, Object> inserted = record == null ? null : Json.asMap(record.get("inserted"));
        Set<String> skipKeys = new HashSet<>();
        // Lang keys a previous run inserted, so their titles aren't mistaken for the pack's own.
        if (inserted != null) for (Object keys : inserted.values()) {
            List<Object> l = Json.asList(keys);
            if (l != null) l.forEach(key -> skipKeys.add(String.valueOf(key)));
        }
        ExistingBook b = new ExistingBook();

        List<Path> files = new ArrayList<>();
        Path chapterDir = questsDir.resolve("chapters");
        if (Files.isDirectory(chapterDir)) try (Stream<Path> s = Files.list(chapterDir)) {
            // Look notes aren't quest chapters and aren't ours to scan either.
            files.addAll(s.filter(p -> (p.toString().endsWith(".snbt") || p.toString().endsWith(".json5"))
                                       && !LookNote.isNote(p))
                          .sorted().toList());
        }

        boolean inlineTitles = false;
        Set<String> chapterIds = new HashSet<>();
        for (Path f : files) {
            String rel = questsDir.relativize(f).toString().replace('\\', '/');
            // A chapter we created earlier is not part of the pack's book, so it neither covers a
            // mod nor reserves IDs.
            if (skip.contains(rel)) continue;
            // Files are sorted, so this ends as the extension of the last chapter read; a split
            // lang layout below can override it.
            b.ext = f.toString().endsWith(".json5") ? ".json5" : ".snbt";
            // Chapter files are maps; if one isn't parseable, more chapters can't safely be added.
            Map<String, Object> ch = readMap(f);
            // An unreadable chapter aborts the whole scan, because its IDs are unknown and a
            // generated ID could then clash with them.
            if (ch == null) throw new IOException("Could not read " + rel);
            b.chapters++;
            collectIds(ch, b.ids);
            if (ch.get("id") != null) chapterIds.add(String.valueOf(ch.get("id")));
            // A non-numeric order_index is ignored; maxOrder stays -1 when no chapter has one.
            if (ch.get("order_index") instanceof Number n) b.maxOrder = Math.max(b.maxOrder, n.doubleValue());
            String icon = itemId(ch.get("icon"));
            if (icon != null) {
                b.chapterIconNamespaces.add(namespace(icon));
                // The chapter icon counts as a reference too, on top of marking its namespace
                // covered.
                ref(b, icon);
            }
            if (ch.get("title") instanceof String t) { inlineTitles = true; b.titles.add(plain(t)); }
            List<Object> quests = Json.asList(ch.get("quests"));
            if (quests == null) continue;
            for (Object qo : quests) {
                Map<String, Object> q = Json.asMap(qo);
                if (q == null) continue;
                // A quest icon adds a reference but, unlike a chapter icon, doesn't cover its
                // namespace on its own.
                ref(b, itemId(q.get("icon")));
                List<Object> tasks = Json.asList(q.get("tasks"));
                if (tasks == null) continue;
                for (Object to : tasks) {
                    Map<String, Object> t = Json.asMap(to);
                    if (t == null) continue;
                    String item = itemId(t.get("item"));
                    if (item != null) { b.items.add(item); ref(b, item); }
                    // These task fields hold plain ids whose namespace also counts as a reference
                    // to a mod.
                    for (String k : new String[] {"entity", "to_observe", "advancement", "biome", "structure", "dimension"})
                        if (t.get(k) instanceof String s) ref(b, s);
                }
            }
        }
        Map<String, Object> groups = readMap(questsDir.resolve("chapter_groups" + b.ext));
        if (groups != null) collectIds(groups, b.ids);

        // The pack's plain-text layout, and whether it has any titles of its own.
        Path lang = questsDir.resolve("lang");
        // Precedence: a split lang directory wins over a single en_us.snbt, which wins over inline
        // titles. With none of them, layout stays null and apply picks one from the format.
        Path splitDir = lang.resolve("en_us");
        if (Files.isDirectory(splitDir)) {
            b.layout = Layout.LANG_SPLIT;
            // The split files' own extension wins over the chapter files' extension.
            b.ext = Files.isRegularFile(splitDir.resolve("chapter.json5")) ? ".json5"
                : Files.isRegularFile(splitDir.resolve("chapter.snbt")) ? ".snbt" : b.ext;
            Map<String, Object> chapterLang = readMap(splitDir.resolve("chapter" + b.ext));
            addTitles(b, chapterLang, skipKeys, chapterIds);
        } else if (Files.isRegularFile(lang.resolve("en_us.snbt"))) {
            b.layout = Layout.LANG_FILE;
            addTitles(b, readMap(lang.resolve("en_us.snbt")), skipKeys, chapterIds);
        } else if (inlineTitles) b.layout = Layout.INLINE;
        return b;
    }

    /** Plain-text title keys ({@code chapter.<id>.title}) in {@code lang} whose id is one of the pack's
     *  existing chapters — never a key we inserted ourselves. */
    private static void addTitles(ExistingBook b, Map<String, Object> lang, Set<String> skipKeys,
                                  Set<String> chapterIds) {
        if (lang == null) return;
        for (var e : lang.entrySet()) {
            // Keys with more or fewer dots don't split into three parts and are never read as
            // titles.
            String[] k = e.getKey().split("\\.");
            if (skipKeys.contains(e.getKey())) continue;
            // Only titles of chapters scanned above count, so titles of our own chapters or of
            // removed chapters are ignored.
            if (k.length == 3 && k[0].equals("chapter") && k[2].equals("title") && chapterIds.contains(k[1])
                && e.getValue() instanceof String s) b.titles.add(plain(s));
        }
    }

    private static void ref(ExistingBook b, String id) {
        if (id == null) return;
        // A tag ("#ns:path") counts for its namespace just like an item id.
        String clean = id.startsWith("#") ? id.substring(1) : id;
        // Unlike namespace(), an id with no colon is dropped here rather than read as minecraft.
        if (!clean.contains(":")) return;
        String ns = namespace(clean);
        if (NOT_MODS.contains(ns)) return;
        // A set, so the same id used many times counts once; covers needs three distinct ids.
        b.refs.computeIfAbsent(ns, k -> new HashSet<>()).add(clean);
    }

    /** Gathers {@code "id": "<16 hex>"} values from any subtree (quest/task/reward/group ids). */
    @SuppressWarnings("unchecked")
    static void collectIds(Object o, Set<String> out) {
        if (o instanceof Map<?, ?> m) {
            for (var e : m.entrySet()) {
                // Only 16 uppercase hex characters count; the value is still walked below, which
                // does nothing for a string.
                if ("id".equals(e.getKey()) && e.getValue() instanceof String s && HEX_ID.matcher(s).matches())
                    out.add(s);
                collectIds(e.getValue(), out);
            }
        } else if (o instanceof List<?> l) {
            for (Object x : l) collectIds(x, out);
        } else if (o instanceof Snbt.Inline in) collectIds(in.map, out);
    }

    // ---------------- record & staleness ----------------

    @SuppressWarnings("unchecked")
    public static Map<String, Object> readRecord(Path instanceDir) {
        Path f = instanceDir.resolve(RECORD);
        if (!Files.isRegularFile(f)) return null;
        // A missing or unparseable record reads as null, the same as no previous run.
        try { return Json.asMap(Json.parse(Files.readString(f, StandardCharsets.UTF_8))); }
        catch (IOException | RuntimeException e) { return null; }
    }

    public static void writeRecord(Path instanceDir, Map<String, Object> record) throws IOException {
        Path f = instanceDir.resolve(RECORD);
        Files.createDirectories(f.getParent());
        Files.writeString(f, Json.write(record), StandardCharsets.UTF_8);
    }

    /** Caches the exported chapters so an unchanged re-run can re-add them without re-exporting. */
    public static void writeCache(Path instanceDir, String inputs, FtbFormat format,
                                  Map<String, String> exported, List<String> mods, int chapters) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("inputs", inputs);
        m.put("format", format.id);
        m.put("mods", new ArrayList<>(mods));
        m.put("chapters", chapters);
        m.put("files", new LinkedHashMap<>(exported));
        try {
            Path f = instanceDir.resolve(CACHE);
            Files.createDirectories(f.getParent());
            Files.writeString(f, Json.write(m), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A failed cache write is only logged; the chapters themselves are already in place.
            Log.debug("Could not keep the added chapters for later: " + e.getMessage());
        }
    }

    /** The cached first run for {@code inputs}, or null when there isn't one. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> readCache(Path instanceDir, String inputs) {
        Path f = instanceDir.resolve(CACHE);
        if (!Files.isRegularFile(f)) return null;
        try {
            Map<String, Object> m = Json.asMap(Json.parse(Files.readString(f, StandardCharsets.UTF_8)));
            // The cache is used only when its inputs string matches exactly and it has a files
            // map.
            return m != null && inputs.equals(Json.str(m, "inputs")) && Json.asMap(m.get("files")) != null
                ? m : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Sorted, so signature walks created files in a fixed order. A null record or a missing list
     * gives an empty set.
     */
    public static Set<String> createdFiles(Map<String, Object> record) {
        Set<String> out = new TreeSet<>();
        List<Object> l = record == null ? null : Json.asList(record.get("created"));
        if (l != null) for (Object o : l) out.add(String.valueOf(o));
        return out;
    }

    /** A cheap fingerprint of a pack's own quest book — list + sizes + mtimes. Files Evtetro
     *  created itself are left out, so adding or re-adding chapters doesn't by itself count as a change. */
    public static String packFingerprint(Path questsDir, Map<String, Object> record) {
        Set<String> ours = createdFiles(record);
        StringBuilder sb = new StringBuilder();
        Path dir = questsDir.resolve("chapters");
        if (Files.isDirectory(dir)) try (Stream<Path> s = Files.list(dir)) {
            for (Path p : s.sorted().toList()) {
                // Built the same way as the created paths so our files match and are skipped.
                String rel = "chapters/" + p.getFileName();
                if (ours.contains(rel)) continue;
                // A look note is neither a quest chapter nor a prior run's output.
                if (LookNote.isNote(p)) continue;
                // Contents aren't read; a change shows up only through the list, a size or an
                // mtime.
                sb.append(rel).append(':').append(Files.size(p)).append(':')
                    .append(Files.getLastModifiedTime(p).toMillis()).append(';');
            }
        } catch (IOException e) { sb.append("unreadable"); }
        // A 32-bit hash of the listing, so two different listings can map to the same value.
        return Integer.toHexString(sb.toString().hashCode());
    }

    /** True iff everything a clean removal would touch is still where we left it. The signature
     *  check goes further — see {@link #unedited}. */
    public static boolean intact(Path questsDir, Map<String, Object> record) {
        // No created list means no valid record. An empty list passes and leaves only the inserted
        // keys and groups to check.
        if (record == null || Json.asList(record.get("created")) == null) return false;
        for (String rel : createdFiles(record))
            if (!Files.isRegularFile(questsDir.resolve(rel))) return false;
        Map<String, Object> inserted = Json.asMap(record.get("inserted"));
        if (inserted != null) for (var e : inserted.entrySet()) {
            Map<String, Object> m = readMap(questsDir.resolve(e.getKey()));
            List<Object> keys = Json.asList(e.getValue());
            // A vanished lang file or a malformed key list means removal can't be done cleanly.
            if (m == null || keys == null) return false;
            for (Object k : keys) if (!m.containsKey(String.valueOf(k))) return false;
        }
        // chapter_groups entries Evtetro added must still be present, so
        // they get removed cleanly rather than left dangling.
        String groupFile = Json.str(record, "groupFile");
        List<Object> groups = Json.asList(record.get("groups"));
        if (groupFile != null && groups != null && !groups.isEmpty()) {
            Set<String> ids = new HashSet<>();
            collectIds(readMap(questsDir.resolve(groupFile)), ids);
            for (Object g : groups) if (!ids.contains(String.valueOf(g))) return false;
        }
        return true;
    }

    /** True iff everything is intact and the signature over the created files and inserted
     *  keys still matches the one recorded when they were added. */
    public static boolean unedited(Path questsDir, Map<String, Object> record) {
        // A missing signature becomes "null", which never equals a hex digest, so such a record
        // never counts as unedited.
        return intact(questsDir, record)
            && String.valueOf(Json.str(record, "signature")).equals(signature(questsDir, record));
    }

    /**
     * Stable signature of exactly the content Evtetro added: each created file and
     * each inserted lang key.
     */
    static String signature(Path questsDir, Map<String, Object> record) {
        StringBuilder sb = new StringBuilder();
        for (String rel : createdFiles(record)) {
            Map<String, Object> m = readMap(questsDir.resolve(rel));
            // A missing file still changes the signature, so deleting a chapter counts as an edit.
            if (m == null) { sb.append("missing ").append(rel).append('\n'); continue; }
            if (rel.startsWith("chapters/")) {
                // Chapters are compared in their canonical form.
                sb.append(BookSignature.chapterCanonical(m));
            } else {
                // Entry files, when we made any, are fully ours.
                new TreeMap<String, Object>(m).forEach((key, value) ->
                    sb.append(key).append('=').append(value).append('\n'));
            }
        }
        Map<String, Object> inserted = Json.asMap(record.get("inserted"));
        // Files in sorted order and keys in recorded order keep the text stable between runs.
        if (inserted != null) for (String file : new TreeSet<>(inserted.keySet())) {
            Map<String, Object> m = readMap(questsDir.resolve(file));
            List<Object> keys = Json.asList(inserted.get(file));
            if (m == null || keys == null) continue;
            for (Object k : keys)
                sb.append(k).append('=').append(m.get(String.valueOf(k))).append('\n');
        }
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(sb.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(sb.toString().hashCode());
        }
    }

    /** Removes everything this record covers (idempotent). */
    @SuppressWarnings("unchecked")
    public static void remove(Path questsDir, Map<String, Object> record) throws IOException {
        if (record == null) return;
        // deleteIfExists lets a second removal, or one after a manual delete, go through.
        for (String rel : createdFiles(record)) Files.deleteIfExists(questsDir.resolve(rel));
        Map<String, Object> inserted = Json.asMap(record.get("inserted"));
        if (inserted != null) for (var e : inserted.entrySet()) {
            Path f = questsDir.resolve(e.getKey());
            Map<String, Object> m = readMap(f);
            List<Object> keys = Json.asList(e.getValue());
            if (m == null || keys == null) continue;
            // Only keys recorded as new to the file are removed; the file is rewritten even when
            // none of them were left.
            for (Object k : keys) m.remove(String.valueOf(k));
            writeMap(f, m, false);
        }
        // Remove only the chapter_groups entries this record added, by ID.
        String groupFile = Json.str(record, "groupFile");
        List<Object> groups = Json.asList(record.get("groups"));
        if (groupFile != null && groups != null && !groups.isEmpty()) {
            Path f = questsDir.resolve(groupFile);
            Map<String, Object> m = readMap(f);
            List<Object> list = m == null ? null : Json.asList(m.get("chapter_groups"));
            if (list != null) {
                Set<String> ours = new HashSet<>();
                groups.forEach(group -> ours.add(String.valueOf(group)));
                List<Object> kept = new ArrayList<>();
                for (Object g : list) {
                    Map<String, Object> gm = Json.asMap(g);
                    // Entries that aren't maps or have no matching id are kept, so the pack's own
                    // groups always survive.
                    if (gm == null || !ours.contains(Json.str(gm, "id"))) kept.add(g);
                }
                m.put("chapter_groups", kept);
                writeMap(f, m, true);
            }
        }
    }

    // ---------------- apply ----------------

    /**
     * Writes the exported chapters into the quest book and returns the record of what was added.
     * Every chapter is parsed and every object ID checked before the first write: the engine
     * keys its quest objects by ID, so one reused ID would silently retarget existing progress.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> apply(Path questsDir, Map<String, String> exported, FtbFormat format,
                                            ExistingBook book) throws IOException {
        String ext = format.extension();
        // Store text in the pack's own layout where the format allows it: inline-SNBT output always
        // stays inline, and an inline pack gets lang files for the other formats.
        Layout layout = book.layout != null ? book.layout
            : format == FtbFormat.INLINE_SNBT ? Layout.INLINE
            : format == FtbFormat.LANG_SNBT ? Layout.LANG_FILE : Layout.LANG_SPLIT;
        if (format == FtbFormat.INLINE_SNBT) layout = Layout.INLINE;
        else if (layout == Layout.INLINE) layout = format == FtbFormat.JSON5 ? Layout.LANG_SPLIT : Layout.LANG_FILE;

        // Split lang files keep the pack's own extension.
        String langExt = layout == Layout.LANG_SPLIT && book.layout == Layout.LANG_SPLIT ? book.ext : ext;

        Map<String, String> files = new LinkedHashMap<>();
        // Object id → chapter file name, so split lang text can go to each chapter's own file.
        Map<String, String> objectChapter = new HashMap<>();
        // New chapters are numbered after the pack's highest order_index.
        double order = Math.floor(book.maxOrder) + 1;
        for (var e : exported.entrySet()) {
            if (!e.getKey().startsWith("chapters/")) continue;
            // Assumes every exported chapter key ends in this format's extension, e.g.
            // "chapters/qw_create.snbt" → "qw_create".
            String name = e.getKey().substring("chapters/".length(), e.getKey().length() - ext.length());
            String unique = name;
            // Never overwrite an existing chapter file: take the first free name_N.
            int n = 2;
            // Example: if qw_create exists, try qw_create_2, then qw_create_3. Only files on disk
            // are checked.
            while (Files.exists(questsDir.resolve("chapters/" + unique + ext))) { unique = name + "_" + n; n++; }
            String text = e.getValue();
            if (!unique.equals(name))
                text = text.replace("\"" + name + "\"", "\"" + unique + "\"");
            text = renumber(text, (long) (order++));
            // Parsed back in the output format to collect its IDs, and to refuse text the reader
            // couldn't load.
            Map<String, Object> ch = format == FtbFormat.JSON5 ? Json.asMap(Json.tryParse(text))
                                                               : Json.asMap(Snbt.tryParse(text));
            if (ch == null) throw new IOException("Generated chapter " + name + " could not be read back");
            Set<String> ids = new HashSet<>();
            collectIds(ch, ids);
            // Any formed ID already present in the book would retarget progress — abort.
            // The whole import is built here, before the first write.
            for (String id : ids) {
                // Checked against the pack's ids only, before any file is written, so a clash
                // leaves the book untouched.
                if (book.ids.contains(id))
                    throw new IOException("Generated ID " + id + " is already used in the pack's quest book");
                objectChapter.put(id, unique);
            }
            files.put("chapters/" + unique + ext, text);
        }
        List<Object> ourGroups = new ArrayList<>();
        // Groups come only from the exported chapter_groups file in this format's extension.
        Map<String, Object> exportedGroups = parse(exported.get("chapter_groups" + ext), format);
        if (exportedGroups != null && Json.asList(exportedGroups.get("chapter_groups")) != null)
            ourGroups.addAll(Json.asList(exportedGroups.get("chapter_groups")));
        Map<String, Object> entries = new LinkedHashMap<>();
        for (var e : exported.entrySet()) {
            if (!e.getKey().startsWith("lang/")) continue;
            Map<String, Object> m = parse(e.getValue(), format);
            // A later lang file's value wins when the same key appears twice.
            if (m != null) entries.putAll(m);
        }

        List<String> created = new ArrayList<>();
        Map<String, Object> inserted = new LinkedHashMap<>();
        // Recorded even when no groups are written; remove then skips it because the group list is
        // empty.
        String groupFile = "chapter_groups" + ext;
        List<String> writtenGroups = new ArrayList<>();
        // Writing starts only here, after every chapter has been parsed and checked.
        try {
        for (var e : files.entrySet()) {
            Path f = questsDir.resolve(e.getKey());
            Files.createDirectories(f.getParent());
            Files.writeString(f, e.getValue(), StandardCharsets.UTF_8);
            created.add(e.getKey());
        }
        if (!ourGroups.isEmpty()) {
            Path gf = questsDir.resolve(groupFile);
            Map<String, Object> groups = readMap(gf);
            if (groups == null) groups = new LinkedHashMap<>();
            List<Object> list = Json.asList(groups.get("chapter_groups"));
            List<Object> all = list == null ? new ArrayList<>() : new ArrayList<>(list);
            for (Object g : ourGroups) {
                // Groups without an id are skipped and not recorded, so removal only ever touches
                // groups it can name.
                Map<String, Object> gm = Json.asMap(g instanceof Snbt.Inline in ? in.map : g);
                if (gm == null || Json.str(gm, "id") == null) continue;
                writtenGroups.add(Json.str(gm, "id"));
                all.add(gm);
            }
            groups.put("chapter_groups", all);
            writeMap(gf, groups, true);
        }
        if (layout == Layout.LANG_FILE) {
            // A single lang file is always SNBT, whatever the chapter format.
            String rel = "lang/en_us.snbt";
            insert(questsDir, rel, entries, inserted, created);
        } else if (layout == Layout.LANG_SPLIT) {
            // one chapter_group + one chapter lang file, plus one per chapter for its objects.
            Map<String, Object> groupText = new LinkedHashMap<>();
            Map<String, Object> chapterText = new LinkedHashMap<>();
            Map<String, Map<String, Object>> perChapter = new LinkedHashMap<>();
            for (var e : entries.entrySet()) {
                String k = e.getKey();
                if (k.startsWith("chapter_group.")) groupText.put(k, e.getValue());
                else if (k.startsWith("chapter.")) chapterText.put(k, e.getValue());
                else {
                    // <type>.<id>.<field> → the file of the chapter that owns the object.
                    String[] parts = k.split("\\.");
                    // Example: "quest.<16 hex>.title" goes to the lang file named after the
                    // chapter that holds that quest ID.
                    String file = parts.length > 1 ? objectChapter.get(parts[1]) : null;
                    if (file == null) chapterText.put(k, e.getValue()); // unowned → the shared chapter file
                    else perChapter.computeIfAbsent(file, x -> new LinkedHashMap<>()).put(k, e.getValue());
                }
            }
            insert(questsDir, "lang/en_us/chapter_group" + langExt, groupText, inserted, created);
            insert(questsDir, "lang/en_us/chapter" + langExt, chapterText, inserted, created);
            for (var e : perChapter.entrySet()) {
                String rel = "lang/en_us/chapters/" + e.getKey() + langExt;
                insert(questsDir, rel, e.getValue(), inserted, created);
            }
        }
        } catch (IOException | RuntimeException ex) {
            // Undo whatever was already written, so nothing is left without a record.
            Map<String, Object> partial = new LinkedHashMap<>();
            partial.put("created", created);
            partial.put("inserted", inserted);
            partial.put("groupFile", groupFile);
            partial.put("groups", writtenGroups);
            try { remove(questsDir, partial); } catch (IOException r) { ex.addSuppressed(r); }
            throw ex;
        }

        Map<String, Object> record = new LinkedHashMap<>();
        record.put("_note", "Chapters Evtetro added to this pack's quest book (fill the gaps). Evtetro keeps them up to date when mods change, and leaves them alone if they are edited.");
        // Local time, to the second.
        record.put("addedAt", LocalDateTime.now().withNano(0).toString());
        record.put("format", format.id);
        record.put("layout", layout.name());
        record.put("created", created);
        record.put("inserted", inserted);
        record.put("groupFile", groupFile);
        record.put("groups", writtenGroups);
        record.put("signature", "");
        record.put("signature", signature(questsDir, record));
        Log.info("Added " + files.size() + " chapters to the pack's quest book (" + layout.name().toLowerCase(Locale.ROOT) + " text layout)");
        return record;
    }

    /** Adds {@code entries} into the map file at questsDir-relative {@code rel}. */
    @SuppressWarnings("unchecked")
    private static void insert(Path questsDir, String rel, Map<String, Object> entries,
                               Map<String, Object> inserted, List<String> created) throws IOException {
        // No entries means no file is created and nothing is recorded.
        if (entries.isEmpty()) return;
        Path f = questsDir.resolve(rel);
        Map<String, Object> m = readMap(f);
        if (m == null) {
            // An existing file that can't be parsed aborts rather than being overwritten.
            if (Files.exists(f)) throw new IOException("Could not read " + rel);
            Files.createDirectories(f.getParent());
            writeMap(f, entries, false);
            // A file we made is recorded as created, so removal deletes the whole file.
            created.add(rel);
            return;
        }
        List<Object> keys = new ArrayList<>();
        for (var e : entries.entrySet()) {
            // A key the file already had is overwritten but not recorded, so removal leaves it
            // with the new value.
            if (!m.containsKey(e.getKey())) keys.add(e.getKey());
            m.put(e.getKey(), e.getValue());
        }
        Files.createDirectories(f.getParent());
        writeMap(f, m, false);
        // Recorded even with no new keys; removal then just rewrites the file unchanged.
        inserted.put(rel, keys);
    }

    /** Replaces the first {@code "order_index": N} number in an already-serialised chapter,
     *  leaving the rest of the text exactly as it was. */
    private static String renumber(String chapter, long order) {
        // Quotes around the key are optional, so both JSON5 and SNBT forms match; only a
        // non-negative integer is replaced. Example: "order_index": 0 → "order_index": 7.
        Matcher m = Pattern.compile("(\"?order_index\"?\\s*:\\s*)(\\d+)").matcher(chapter);
        return m.find() ? chapter.substring(0, m.start(2)) + order + chapter.substring(m.end(2)) : chapter;
    }

    /** Reads a snbt/json5 file's top-level map, or null. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> readMap(Path f) {
        if (!Files.isRegularFile(f)) return null;
        try {
            String s = Files.readString(f, StandardCharsets.UTF_8);
            return Json.asMap(f.toString().endsWith(".json5") ? Json.tryParse(s) : Snbt.tryParse(s));
        } catch (IOException e) { return null; }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> parse(String text, FtbFormat format) {
        if (text == null) return null;
        return Json.asMap(format == FtbFormat.JSON5 ? Json.tryParse(text) : Snbt.tryParse(text));
    }

    /** Writes {@code m}; for SNBT, {@code inlineEntries} writes each top-level list entry inline. */
    static void writeMap(Path f, Map<String, Object> m, boolean inlineEntries) throws IOException {
        String text;
        // The file extension alone picks JSON5 or SNBT.
        if (f.toString().endsWith(".json5")) {
            text = Json.write(m);
            // Refuse a silently-broken book: the new file must parse back before we keep it.
            if (!same(Json.asMap(Json.tryParse(text)), m))
                throw new IOException("Could not write " + f.getFileName() + " safely");
        } else {
            Map<String, Object> out = inlineEntries ? inlineLists(m) : m;
            text = Snbt.write(out);
            // Compared with m, not the wrapped copy; same() unwraps Inline on both sides.
            if (!same(Json.asMap(Snbt.tryParse(text)), m))
                throw new IOException("Could not write " + f.getFileName() + " safely");
        }
        // Match the file's existing line endings.
        if (Files.isRegularFile(f) && Files.readString(f, StandardCharsets.UTF_8).contains("\r\n"))
            text = text.replace("\r\n", "\n").replace("\n", "\r\n");
        // Write to a temp file and move it into place, so a failed write leaves no half-written file.
        Path tmp = f.resolveSibling(f.getFileName() + ".qwtmp");
        Files.writeString(tmp, text, StandardCharsets.UTF_8);
        Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Wraps the top-level list entries of {@code m} so each serialises as one inline line. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> inlineLists(Map<String, Object> m) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (var e : m.entrySet())
            if (e.getValue() instanceof List<?> l) {
                List<Object> l2 = new ArrayList<>();
                for (Object x : l) {
                    Map<String, Object> xm = Json.asMap(x);
                    // Only map entries are wrapped; other list values pass through unchanged.
                    l2.add(xm != null ? new Snbt.Inline(xm) : x);
                }
                out.put(e.getKey(), l2);
            } else out.put(e.getKey(), e.getValue());
        return out;
    }

    /** Deep structural equality, with the numeric-type normalisation the SNBT writer needs. */
    private static boolean same(Object a, Object b) {
        if (a instanceof Snbt.Inline ai) a = ai.map;
        if (b instanceof Snbt.Inline bi) b = bi.map;
        // Numbers compare by value, so a value written as 3 reads back equal to 3.0 whatever its
        // numeric type.
        if (a instanceof Number na && b instanceof Number nb)
            return na.doubleValue() == nb.doubleValue();
        if (a instanceof Map<?, ?> ma && b instanceof Map<?, ?> mb) {
            if (ma.size() != mb.size()) return false;
            for (var e : ma.entrySet())
                if (!mb.containsKey(e.getKey()) || !same(e.getValue(), mb.get(e.getKey()))) return false;
            return true;
        }
        if (a instanceof List<?> la && b instanceof List<?> lb) {
            if (la.size() != lb.size()) return false;
            for (int i = 0; i < la.size(); i++) if (!same(la.get(i), lb.get(i))) return false;
            return true;
        }
        return a == null ? b == null : a.equals(b);
    }

    // ---------------- shared helpers ----------------

    private static String itemId(Object item) {
        // An empty id counts as no item.
        if (item instanceof String s) return s.isEmpty() ? null : s;
        Map<String, Object> m = Json.asMap(item instanceof Snbt.Inline in ? in.map : item);
        return m == null ? null : Json.str(m, "id");
    }

    private static String namespace(String id) {
        String clean = id.startsWith("#") ? id.substring(1) : id;
        int c = clean.indexOf(':');
        // An id with no namespace is a vanilla id, e.g. "stone" → "minecraft".
        return c < 0 ? "minecraft" : clean.substring(0, c);
    }

    /** Strips colour codes ({@code &x}, {@code §x}) not preceded by a backslash, unescapes
     *  backslash-escaped characters, trims and lowercases, so titles compare by their plain text. */
    static String plain(String s) {
        // Example: "&6Create " → "create", while "\&6" keeps a literal "&6".
        return s.replaceAll("(?<!\\\\)[&§][0-9a-fk-or]", "").replaceAll("\\\\([&§{}\\\\])", "$1").trim().toLowerCase(Locale.ROOT);
    }

}
