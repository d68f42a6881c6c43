package dev.evtetro.export;

import dev.evtetro.util.Json;
import dev.evtetro.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Defends a regenerated folder against being trodden on by someone who didn't notice it was generated.
 *
 * <p>{@code .evtetro.json} in the folder is the ownership marker: it records what Evtetro wrote
 * (plus a SHA-256 of each file). If it's gone, a folder with quest files is treated as hand-made;
 * delete it to opt out.
 *
 * <p>{@link #inspect} reports what the folder currently holds and {@link #decide} applies the export mode
 * to it. A {@link #decide} result of {@link Decision#STAGE} is a staging order, not a write prohibition.
 */
public final class OutputGuard {

    public static final String MARKER = ".evtetro.json";

    public enum State {
        /** Doesn't exist or holds no quests — safe to write. */
        EMPTY,
        /** The marker is present and the files are all still as we left them — safe to regenerate, with a backup. */
        GENERATED_UNTOUCHED,
        /** The marker is present but the files have changed, or were added/removed — the author touched it. */
        GENERATED_EDITED,
        /** Quest files present, no marker — treat as hand-made. */
        HAND_MADE
    }

    public enum Decision {
        /** Write the export in place. */
        WRITE,
        /** Leave the live folder alone and stage the export beside it to be swapped in later. */
        STAGE,
        /** Leave everything alone. */
        SKIP
    }

    private OutputGuard() {}

    /**
     * Order matters: no directory is EMPTY, then a missing or unreadable marker decides between
     * EMPTY and HAND_MADE, and only then are the recorded contents compared.
     */
    public static State inspect(Path target) {
        if (!Files.isDirectory(target)) {
            return State.EMPTY;
        }
        List<Path> chapterFiles = listChapterFiles(target);
        Map<String, Object> marker = readMarker(target);
        if (marker == null) {
            // With no readable marker, one .snbt or .json5 file directly under chapters/ is enough
            // to count the folder as hand-made.
            return chapterFiles.isEmpty() ? State.EMPTY : State.HAND_MADE;
        }
        String signature = Json.str(marker, "signature");
        if (signature != null) {
            if (signature.equals(BookSignature.of(target, recordedItems(marker), null))) {
                return State.GENERATED_UNTOUCHED;
            }
            // Markers written by 0.1.x and 0.2.x still count as untouched when the chapter files are exactly
            // the ones recorded — a quest added or removed is a hand edit and should stay staged.
            String gen = Json.str(marker, "generator");
            // Matches "evtetro 0.1", "evtetro 0.2.3" and "evtetro 0.2-beta", but not
            // "evtetro 0.10", because the digit after "0.1" is neither "." nor a non-digit.
            if (gen != null && gen.matches("evtetro 0\\.[12](\\.\\d+)*(\\D.*)?")
                    && sameChapterFiles(target, marker, chapterFiles)) {
                return State.GENERATED_UNTOUCHED;
            }
            return State.GENERATED_EDITED;
        }
        // Markers without a signature: match the recorded hashes file by file.
        Map<String, Object> recorded = Json.asMap(marker.get("files"));
        // A marker with neither a signature nor a files map cannot prove anything, so it counts as
        // edited.
        if (recorded == null) {
            return State.GENERATED_EDITED;
        }
        for (var e : recorded.entrySet()) {
            Path f = target.resolve(e.getKey());
            // sha256 returns "" when a file can't be read, so an unreadable file never matches a
            // recorded hex digest.
            if (!Files.isRegularFile(f) || !String.valueOf(e.getValue()).equals(sha256(f))) {
                return State.GENERATED_EDITED;
            }
        }
        // Only extra chapter files count as edits here; other files added to the folder are not
        // checked.
        for (Path c : chapterFiles) {
            // Recorded keys use '/', so Windows separators are normalised before the lookup.
            String rel = target.relativize(c).toString().replace('\\', '/');
            if (!recorded.containsKey(rel)) {
                return State.GENERATED_EDITED;
            }
        }
        return State.GENERATED_UNTOUCHED;
    }

    /**
     * Apply the user's {@code exportMode} to what's currently in the folder: should this plan be written
     * in place, staged for a swap, or left alone?
     */
    public static Decision decide(Path target, String mode, String fingerprint) {
        // "off" and "replace" are settled without reading the folder; every mode comparison
        // ignores case.
        if ("off".equalsIgnoreCase(mode)) {
            return Decision.SKIP;
        }
        if ("replace".equalsIgnoreCase(mode)) {
            return Decision.WRITE;
        }
        return switch (inspect(target)) {
            case EMPTY -> Decision.WRITE;
            // In the default mode, fingerprint must not be null, and an untouched folder is
            // rewritten only when its recorded fingerprint differs.
            case GENERATED_UNTOUCHED -> "once".equalsIgnoreCase(mode) ? Decision.SKIP
                    : "always".equalsIgnoreCase(mode) ? Decision.WRITE
                    : fingerprint.equals(Json.str(readMarker(target), "fingerprint")) ? Decision.SKIP : Decision.WRITE;
            // Edited or hand-made folders are staged rather than overwritten.
            case GENERATED_EDITED, HAND_MADE -> "once".equalsIgnoreCase(mode) ? Decision.SKIP : Decision.STAGE;
        };
    }

    /** Item references the marker recorded at the last export. */
    private static Map<String, String> recordedItems(Map<String, Object> marker) {
        // Values are stringified so a non-string tag in the JSON still compares as text.
        Map<String, String> out = new LinkedHashMap<>();
        Map<String, Object> m = Json.asMap(marker.get("items"));
        if (m != null) {
            m.forEach((id, tag) -> out.put(id, String.valueOf(tag)));
        }
        return out;
    }

    /** True when the chapter files on disk are exactly the ones the marker recorded. */
    private static boolean sameChapterFiles(Path target, Map<String, Object> marker, List<Path> chapterFiles) {
        Map<String, Object> recorded = Json.asMap(marker.get("files"));
        if (recorded == null) {
            return false;
        }
        Set<String> now = new TreeSet<>();
        for (Path c : chapterFiles) {
            now.add(target.relativize(c).toString().replace('\\', '/'));
        }
        var then = new TreeSet<String>();
        for (String k : recorded.keySet()) {
            // Only recorded keys under chapters/ are compared, because the on-disk list holds
            // nothing else.
            if (k.startsWith("chapters/")) {
                then.add(k);
            }
        }
        return now.equals(then);
    }

    /**
     * The item references recorded in the marker that the folder no longer satisfies. A marker with no
     * item record reports nothing.
     */
    public static Set<String> missingItems(Path target) {
        Set<String> out = new TreeSet<>();
        Map<String, Object> marker = readMarker(target);
        // The "items" key must be present, so a marker without it reports an empty set.
        if (marker != null && marker.get("items") != null) {
            BookSignature.of(target, recordedItems(marker), out);
        }
        return out;
    }

    /** The {@code inputs} recorded in the target's ownership marker, or null if it has none. */
    public static String recordedInputs(Path target) {
        return Json.str(readMarker(target), "inputs");
    }

    /** True when the staging folder already holds an export of exactly this {@code fingerprint}. */
    public static boolean stagingIsCurrent(Path staging, String fingerprint) {
        Map<String, Object> marker = readMarker(staging);
        return marker != null && fingerprint.equals(Json.str(marker, "fingerprint"));
    }

    /** Back up a previous generated folder (if any) and (re)write the marker. Caller inspects first. */
    public static void write(Path target, Map<String, String> files, String fingerprint, String inputs, String format,
            String generatorVersion, Path backupRoot) throws IOException {
        write(target, files, fingerprint, inputs, format, generatorVersion, backupRoot, false);
    }

    /**
     * @param replaceAll true when swapping a staged export into the live target: anything the author had
     *        gathered there is recoverable from the backup, so it doesn't survive.
     */
    public static void write(Path target, Map<String, String> files, String fingerprint, String inputs, String format,
            String generatorVersion, Path backupRoot, boolean replaceAll) throws IOException {
        // The target is cleared only after a backup was actually taken; with no backupRoot, or
        // nothing to back up, replaceAll has no effect.
        if (Files.isDirectory(target) && hasAnyFile(target) && backupRoot != null) {
            backup(target, backupRoot);
            if (replaceAll) {
                // backup() copies the tree aside but leaves it standing: clear the target completely.
                try (var s = Files.list(target)) {
                    for (Path p : s.toList()) {
                        deleteTree(p);
                    }
                }
            }
        }
        // Remove the files we generated last time that this pass wouldn't write again.
        Map<String, Object> old = readMarker(target);
        if (old != null) {
            Map<String, Object> recorded = Json.asMap(old.get("files"));
            if (recorded != null) {
                for (String rel : recorded.keySet()) {
                    if (!files.containsKey(rel)) {
                        // Only files the old marker listed are deleted; hand-added files and
                        // emptied directories stay.
                        Files.deleteIfExists(target.resolve(rel));
                    }
                }
            }
        }
        Files.createDirectories(target);
        Map<String, Object> hashes = new LinkedHashMap<>();
        for (var e : files.entrySet()) {
            Path f = target.resolve(e.getKey());
            // Keys may contain subfolders such as "chapters/x.snbt", so each parent is created on
            // demand.
            Files.createDirectories(f.getParent());
            Files.writeString(f, e.getValue(), StandardCharsets.UTF_8);
            // Hashing the written file rather than the string keeps the recorded hash identical to
            // what inspect computes later.
            hashes.put(e.getKey(), sha256(f));
        }
        Map<String, Object> marker = new LinkedHashMap<>();
        marker.put("_note", "Written by Evtetro. Delete this file to stop Evtetro from ever regenerating this folder.");
        marker.put("generator", "evtetro " + generatorVersion);
        marker.put("generatedAt", LocalDateTime.now().withNano(0).toString());
        marker.put("format", format);
        marker.put("fingerprint", fingerprint);
        marker.put("inputs", inputs);
        marker.put("files", hashes);
        // Signature and item refs are taken after every file is written, so they describe the
        // folder as it now stands.
        marker.put("signature", BookSignature.of(target));
        marker.put("items", BookSignature.itemRefs(target));
        Files.writeString(target.resolve(MARKER), Json.write(marker), StandardCharsets.UTF_8);
    }

    /**
     * Re-sign a folder after its contents have been altered in place. Rewrites the marker's file hashes,
     * signature and item references from what's actually on disk. The fingerprint is untouched.
     */
    public static void resign(Path target) throws IOException {
        // Without a marker the folder is not ours to re-sign, so nothing is written.
        Map<String, Object> marker = readMarker(target);
        if (marker == null) {
            return;
        }
        Map<String, Object> hashes = new LinkedHashMap<>();
        try (var s = Files.walk(target)) {
            // Sorting makes the files map come out in the same order on every run; the marker and
            // notes are excluded, as listChapterFiles also ignores notes.
            for (Path f : s.filter(Files::isRegularFile).sorted().toList()) {
                String rel = target.relativize(f).toString().replace('\\', '/');
                if (!rel.equals(MARKER) && !LookNote.isNote(f)) {
                    hashes.put(rel, sha256(f));
                }
            }
        }
        marker.put("files", hashes);
        marker.put("signature", BookSignature.of(target));
        marker.put("items", BookSignature.itemRefs(target));
        Files.writeString(target.resolve(MARKER), Json.write(marker), StandardCharsets.UTF_8);
    }

    /** Copy the current target contents into a timestamped folder under {@code backupRoot}, keep last few. */
    public static Path backup(Path target, Path backupRoot) throws IOException {
        // Second resolution: a second backup within the same second lands in "<stamp>_2", then
        // "<stamp>_3".
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
        Path dest = backupRoot.resolve(stamp);
        for (int n = 2; Files.exists(dest); n++) {
            dest = backupRoot.resolve(stamp + "_" + n);
        }
        try (var s = Files.walk(target)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Path rel = target.relativize(p);
                // Resolving by string avoids a ProviderMismatchException when backupRoot is on a
                // different file system from the target.
                Path d = dest.resolve(rel.toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(d);
                } else {
                    Files.createDirectories(d.getParent());
                    Files.copy(p, d, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        Log.info("Backed up the previous quests to " + dest);
        // Runs after the copy, so the fresh backup is one of the ten kept.
        pruneBackups(backupRoot, 10);
        return dest;
    }

    /** Replace the live target's contents with a copy of a backup. */
    public static void restore(Path backup, Path target) throws IOException {
        // Only the contents are removed; the target directory itself is kept.
        if (Files.isDirectory(target)) {
            try (var s = Files.list(target)) {
                for (Path p : s.toList()) {
                    deleteTree(p);
                }
            }
        }
        try (var s = Files.walk(backup)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Path d = target.resolve(backup.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(d);
                } else {
                    Files.createDirectories(d.getParent());
                    Files.copy(p, d, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void pruneBackups(Path backupRoot, int keep) {
        try (var s = Files.list(backupRoot)) {
            // The stamp format sorts chronologically, so reverse order puts the newest first;
            // every directory under backupRoot counts towards the limit.
            List<Path> dirs = s.filter(Files::isDirectory).sorted(Comparator.reverseOrder()).toList();
            for (int i = keep; i < dirs.size(); i++) {
                deleteTree(dirs.get(i));
            }
        } catch (IOException e) {
            // A failed prune is only logged, so the backup that triggered it still succeeds.
            Log.debug("Could not prune backups: " + e.getMessage());
        }
    }

    private static void deleteTree(Path p) throws IOException {
        try (var s = Files.walk(p)) {
            // Reverse order visits children before their parents, so each directory is empty when
            // it is deleted; a plain file is simply deleted.
            for (Path x : s.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(x);
            }
        }
    }

    private static boolean hasAnyFile(Path dir) {
        try (var s = Files.walk(dir)) {
            return s.anyMatch(Files::isRegularFile);
        } catch (IOException e) {
            // An unreadable tree counts as having no files, which skips the backup.
            return false;
        }
    }

    private static List<Path> listChapterFiles(Path target) {
        Path chapters = target.resolve("chapters");
        if (!Files.isDirectory(chapters)) {
            return List.of();
        }
        try (var s = Files.list(chapters)) {
            // Our own notes are no part of the quests, so they must not tip an untouched folder into hand-made.
            return s.filter(p -> {
                String n = p.getFileName().toString();
                // Only direct children are listed; nested folders are not searched.
                return (n.endsWith(".snbt") || n.endsWith(".json5")) && !LookNote.isNote(n);
            }).toList();
        } catch (IOException e) {
            // A listing failure counts as no chapter files.
            return List.of();
        }
    }

    /** The marker, or null when the folder holds no readable one. */
    private static Map<String, Object> readMarker(Path target) {
        Path m = target.resolve(MARKER);
        if (!Files.isRegularFile(m)) {
            return null;
        }
        try {
            // A damaged or non-object marker reads as null, so the folder is treated as if it had
            // no marker at all.
            return Json.asMap(Json.parse(Files.readString(m, StandardCharsets.UTF_8)));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    static String sha256(Path f) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // HexFormat.of() gives lowercase hex, which is the form recorded in the marker.
            return HexFormat.of().formatHex(md.digest(Files.readAllBytes(f)));
        } catch (IOException | NoSuchAlgorithmException e) {
            return "";
        }
    }
}
