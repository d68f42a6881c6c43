package dev.evtetro.export;

import dev.evtetro.util.Json;
import dev.evtetro.util.Log;
import dev.evtetro.util.Snbt;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Rebuilds a book kept in its mod's files, chapter by chapter: the chapters Evtetro wrote
 * are replaced or taken out, every other chapter stays as it is. Translations of the rebuilt
 * chapters follow the book's own layout. On failure the book is put back from the backup.
 */
public final class ModRebuild {
    // Chapter keys, patched in the exported text itself.
    private static final Pattern ORDER = Pattern.compile("(\"?order_index\"?\\s*:\\s*)(\\d+)");
    /**
     * The key may be quoted or bare, so the patterns match both JSON5 and SNBT text. The set
     * method only changes the first match.
     */
    private static final Pattern FILENAME = Pattern.compile("(\"?filename\"?\\s*:\\s*\")([^\"]*)(\")");
    private static final Pattern GROUP = Pattern.compile("(\"?group\"?\\s*:\\s*\")([^\"]*)(\")");

    private ModRebuild() {}

    /** What the rebuild changed. */
    public static final class Outcome {
        public final List<String> replaced = new ArrayList<>();
        public final List<String> added = new ArrayList<>();
        public final List<String> removed = new ArrayList<>();
        public Path backup;
    }

    /**
     * @param exported the fresh export's files, keyed by their book-relative path
     * @param fresh chapter ids that the fresh export wrote
     * @param before chapter ids Evtetro wrote before; chapters on neither list are left alone
     */
    public static Outcome apply(Path questsDir, Map<String, String> exported, FtbFormat format,
                                Set<String> fresh, Set<String> before, Path backups) throws IOException {
        String ext = format.extension();
        GapFill.ExistingBook book = GapFill.read(questsDir, null);
        // Another extension is accepted only in the split layout or when the book has no chapters
        // yet.
        if (book.chapters > 0 && !book.ext.equals(ext) && book.layout != GapFill.Layout.LANG_SPLIT)
            throw new IOException("the book's files are " + book.ext + ", not the " + ext
                + " Evtetro writes for this game");

        Map<String, Path> files = new LinkedHashMap<>();
        Map<String, Map<String, Object>> onDisk = new HashMap<>();
        Path chapterDir = questsDir.resolve("chapters");
        if (Files.isDirectory(chapterDir)) {
            try (Stream<Path> s = Files.list(chapterDir)) {
                // The look note is never read as a chapter, so it is never replaced or taken out.
                // Sorting gives a steady order.
                for (Path f : s.filter(p -> (p.toString().endsWith(".snbt") || p.toString().endsWith(".json5"))
                    && !LookNote.isNote(p)).sorted().toList()) {
                    Map<String, Object> m = GapFill.readMap(f);
                    // Files without an id are not listed and so stay untouched. With a duplicate
                    // id, the later file in sort order is the one listed.
                    if (m != null && m.get("id") != null) {
                        files.put(String.valueOf(m.get("id")), f);
                        onDisk.put(String.valueOf(m.get("id")), m);
                    }
                }
            }
        }
        // The fresh export's chapters that are to be written.
        Map<String, String> freshText = new LinkedHashMap<>();
        Map<String, Map<String, Object>> freshMaps = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : exported.entrySet()) {
            if (!e.getKey().startsWith("chapters/")) continue;
            // The export is parsed in the requested format. Chapters not in fresh are ignored.
            Map<String, Object> m = Json.asMap(format == FtbFormat.JSON5 ? Json.tryParse(e.getValue()) : Snbt.tryParse(e.getValue()));
            String id = m == null ? null : Json.str(m, "id");
            if (id != null && fresh.contains(id)) {
                freshText.put(id, e.getValue());
                freshMaps.put(id, m);
            }
        }

        Outcome out = new Outcome();
        // Without a backups folder there is no backup, and a failure leaves the folder as far as
        // the change got.
        out.backup = backups == null ? null : OutputGuard.backup(questsDir, backups);
        try {
            change(questsDir, exported, format, fresh, before, book, files, onDisk, freshText, freshMaps, out);
            return out;
        } catch (IOException | RuntimeException e) {
            // The folder is edited in place, so the whole of it goes back from the backup.
            if (out.backup != null) {
                OutputGuard.restore(out.backup, questsDir);
                Log.info("Put the book back as it was (" + e.getMessage() + ")");
            }
            // The error still reaches the caller after the restore.
            throw e;
        }
    }

    private static void change(Path questsDir, Map<String, String> exported, FtbFormat format,
                               Set<String> fresh, Set<String> before, GapFill.ExistingBook book,
                               Map<String, Path> files, Map<String, Map<String, Object>> onDisk,
                               Map<String, String> freshText, Map<String, Map<String, Object>> freshMaps,
                               Outcome out) throws IOException {
        String ext = format.extension();
        Path chapterDir = questsDir.resolve("chapters");
        // Ids of objects in the chapters taken out; their translations go too.
        Set<String> gone = new HashSet<>();
        // For each chapter taken out: its order (a Long or null), group and file name, reused when
        // it is written again.
        Map<String, Object[]> kept = new HashMap<>();
        double lastOrder = -1;
        // Only chapters Evtetro wrote, now or before, are taken out; any other chapter stays.
        for (String id : files.keySet()) {
            if (!fresh.contains(id) && !before.contains(id)) continue;
            Map<String, Object> m = onDisk.get(id);
            // Ids are collected before the file goes, for the translation cleanup below.
            GapFill.collectIds(m, gone);
            Object order = m.get("order_index");
            // The highest order among the chapters taken out.
            if (order instanceof Number) lastOrder = Math.max(lastOrder, ((Number) order).doubleValue());
            String name = Json.str(m, "filename");
            // A chapter without a filename key uses its file name minus the extension.
            if (name == null) {
                String fn = files.get(id).getFileName().toString();
                name = fn.substring(0, fn.lastIndexOf('.'));
            }
            kept.put(id, new Object[]{order instanceof Number ? ((Number) order).longValue() : null,
                Json.str(m, "group"), name});
            Files.delete(files.get(id));
            if (book.layout == GapFill.Layout.LANG_SPLIT)
                Files.deleteIfExists(questsDir.resolve("lang/en_us/chapters/" + name + book.ext));
            if (fresh.contains(id)) out.replaced.add(name);
            else out.removed.add(name);
        }
        // When none was taken out or none had a numeric order, new chapters go after the book's
        // last.
        if (lastOrder < 0) lastOrder = book.maxOrder;

        // Groups the fresh chapters use have to be in the book's group file.
        Map<String, Object> groupsFile = GapFill.readMap(questsDir.resolve("chapter_groups" + ext));
        Set<String> groupIds = new HashSet<>();
        List<Object> groupList = groupsFile == null ? null : Json.asList(groupsFile.get("chapter_groups"));
        if (groupList != null) for (Object g : groupList) {
            Map<String, Object> gm = Json.asMap(g instanceof Snbt.Inline ? ((Snbt.Inline) g).map : g);
            if (gm != null && Json.str(gm, "id") != null) groupIds.add(Json.str(gm, "id"));
        }
        Map<String, Object> freshGroups = new LinkedHashMap<>();
        Map<String, Object> exportedGroups = parse(exported.get("chapter_groups" + ext), format);
        List<Object> exportedGroupList = exportedGroups == null ? null : Json.asList(exportedGroups.get("chapter_groups"));
        if (exportedGroupList != null) for (Object g : exportedGroupList) {
            Map<String, Object> gm = Json.asMap(g instanceof Snbt.Inline ? ((Snbt.Inline) g).map : g);
            if (gm != null && Json.str(gm, "id") != null) freshGroups.put(Json.str(gm, "id"), gm);
        }

        Map<String, String> objectFile = new HashMap<>();
        Set<String> freshIds = new HashSet<>();
        List<Object> newGroups = new ArrayList<>();
        // File names the rebuilt chapters will write again.
        Set<String> rebuiltNames = new HashSet<>();
        for (String id : freshText.keySet()) if (kept.containsKey(id)) rebuiltNames.add((String) kept.get(id)[2]);
        // New chapters are numbered on from there. Taken-out orders 3 and 7 make the first new
        // chapter 8.
        long next = (long) Math.floor(lastOrder) + 1;
        // The exported text is written as it is, with only file name, order and group patched.
        for (Map.Entry<String, String> e : freshText.entrySet()) {
            String id = e.getKey();
            String text = e.getValue();
            Object[] old = kept.get(id);
            // A rebuilt chapter keeps its old file name. A new one uses the exported name.
            String name = old != null ? (String) old[2] : group(FILENAME, text);
            if (old == null) {
                // A new chapter's name gets _2, _3 and so on while the file exists or a rebuilt
                // chapter keeps it. Names freed by chapters taken out for good can be reused.
                String base = name;
                int n = 2;
                while (Files.exists(chapterDir.resolve(name + ext)) || rebuiltNames.contains(name))
                    name = base + "_" + n++;
            }
            text = set(FILENAME, text, name);
            // A rebuilt chapter keeps its old order. Only new ones take the next number.
            text = set(ORDER, text, String.valueOf(old != null && old[0] != null ? (long) old[0] : next++));
            // An old group is kept even when it is empty.
            String group = old != null && old[1] != null ? (String) old[1] : group(GROUP, text);
            // A group is added to the group file only when the book lacks it and the export
            // defines it. An empty group means none.
            if (group != null && !group.isEmpty() && !groupIds.contains(group) && freshGroups.containsKey(group)) {
                newGroups.add(freshGroups.get(group));
                groupIds.add(group);
            }
            if (group != null) text = set(GROUP, text, group);
            Files.createDirectories(chapterDir);
            Files.writeString(chapterDir.resolve(name + ext), text, StandardCharsets.UTF_8);
            Set<String> ids = new HashSet<>();
            GapFill.collectIds(freshMaps.get(id), ids);
            // Maps each object id to its chapter file, for placing translations in the split
            // layout.
            for (String x : ids) objectFile.put(x, name);
            freshIds.addAll(ids);
            if (old == null) out.added.add(name);
        }
        if (!newGroups.isEmpty()) {
            // The rest of the group file is kept, and the new groups are appended after the
            // existing ones.
            Map<String, Object> g = groupsFile == null ? new LinkedHashMap<>() : groupsFile;
            List<Object> all = groupList == null ? new ArrayList<>() : new ArrayList<>(groupList);
            all.addAll(newGroups);
            g.put("chapter_groups", all);
            GapFill.writeMap(questsDir.resolve("chapter_groups" + ext), g, true);
        }

        // Translations: the fresh export's strings for the rebuilt chapters and any groups added.
        Map<String, Object> text = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : exported.entrySet()) {
            if (!e.getKey().startsWith("lang/")) continue;
            Map<String, Object> m = parse(e.getValue(), format);
            if (m != null) for (Map.Entry<String, Object> t : m.entrySet()) {
                // Keys look like kind.id.field, so the second part is the object id.
                String[] k = t.getKey().split("\\.");
                if (k.length > 1 && (freshIds.contains(k[1])
                    || newGroups.stream().anyMatch(newGroup -> k[1].equals(Json.str(Json.asMap(newGroup), "id")))))
                    text.put(t.getKey(), t.getValue());
            }
        }
        // One en_us.snbt is used for the single-file layout, or for a book without a layout that
        // is written as LANG_SNBT.
        if (book.layout == GapFill.Layout.LANG_FILE || (book.layout == null && format == FtbFormat.LANG_SNBT))
            update(questsDir.resolve("lang/en_us.snbt"), gone, text);
        else if (book.layout == GapFill.Layout.LANG_SPLIT || (book.layout == null && format == FtbFormat.JSON5)) {
            // Split layout: chapter and group titles in their own files, the rest per chapter file.
            String langExt = book.layout == GapFill.Layout.LANG_SPLIT ? book.ext : ".json5";
            Map<String, Object> chapterText = new LinkedHashMap<>();
            Map<String, Object> groupText = new LinkedHashMap<>();
            Map<String, Map<String, Object>> perChapter = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : text.entrySet()) {
                String k = e.getKey();
                if (k.startsWith("chapter_group.")) { groupText.put(k, e.getValue()); continue; }
                if (k.startsWith("chapter.")) { chapterText.put(k, e.getValue()); continue; }
                // Any other key goes to the file of the chapter holding its object.
                String file = objectFile.get(k.split("\\.")[1]);
                perChapter.computeIfAbsent(file, x -> new LinkedHashMap<>()).put(k, e.getValue());
            }
            // Titles of chapters taken out are dropped here even when no new titles come.
            update(questsDir.resolve("lang/en_us/chapter" + langExt), gone, chapterText);
            if (!groupText.isEmpty())
                update(questsDir.resolve("lang/en_us/chapter_group" + langExt), Set.of(), groupText);
            // Each rebuilt chapter's translation file is written anew.
            for (Map.Entry<String, Map<String, Object>> e : perChapter.entrySet()) {
                Path f = questsDir.resolve("lang/en_us/chapters/" + e.getKey() + langExt);
                Files.createDirectories(f.getParent());
                // Deleted first so that no strings from the old chapter linger.
                Files.deleteIfExists(f);
                GapFill.writeMap(f, e.getValue(), false);
            }
        }
        Log.info("Rebuilt " + out.replaced.size() + " chapters"
            + (out.added.isEmpty() ? "" : ", added " + out.added.size())
            + (out.removed.isEmpty() ? "" : ", took out " + out.removed.size()));
    }

    private static void update(Path f, Set<String> gone, Map<String, Object> add) throws IOException {
        Map<String, Object> m = GapFill.readMap(f);
        // A missing file with nothing to add is not created.
        if (m == null) {
            // An existing file that can't be read is not overwritten.
            if (Files.exists(f)) throw new IOException("Could not read " + f.getFileName());
            if (add.isEmpty()) return;
            m = new LinkedHashMap<>();
        }
        // Strings of objects that were taken out go.
        m.keySet().removeIf(k -> {
            // The second part of a key is the object id.
            String[] p = k.split("\\.");
            return p.length > 1 && gone.contains(p[1]);
        });
        m.putAll(add);
        Files.createDirectories(f.getParent());
        GapFill.writeMap(f, m, false);
    }

    private static Map<String, Object> parse(String text, FtbFormat format) {
        if (text == null) return null;
        return Json.asMap(format == FtbFormat.JSON5 ? Json.tryParse(text) : Snbt.tryParse(text));
    }

    private static String group(Pattern p, String text) {
        Matcher m = p.matcher(text);
        return m.find() ? m.group(2) : null;
    }

    private static String set(Pattern p, String text, String value) {
        Matcher m = p.matcher(text);
        if (!m.find()) return text;
        // Only the value group is replaced. Without a match the text stays as it is, so an export
        // lacking the key is written without it.
        return text.substring(0, m.start(2)) + value + text.substring(m.end(2));
    }
}
