/*
 * Builds a read-only picture of an instance from files other parts of Evtetro write: the quest
 * folder's state from OutputGuard.inspect, the gap-fill record, the last uncovered list, the
 * report's pictures line, the game snapshot and the backup folders. Status.read is the only way to
 * get one. It writes nothing, and a missing file just leaves its field at the default: an empty
 * list, false or null. The book, language and pictures fields are always set.
 */
package dev.evtetro;

import dev.evtetro.export.GapFill;
import dev.evtetro.export.OutputGuard;
import dev.evtetro.scan.GameSnapshot;
import dev.evtetro.util.Json;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * What Evtetro has done to an instance's quest book, read from the files on disk, for
 * {@code --status} and the in-game /evtetro.
 */
public final class Status {

    /** Whose quest book the instance has. */
    public enum Book { NONE, EVTETRO, EVTETRO_EDITED, PACK }

    /** The backup folders' names: OutputGuard.backup's stamp, with "_2", "_3" for the same second. */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
    /**
     * Display form for when(): the folder stamp with a space and colons instead of "_" and "-".
     */
    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Always set by read(); the switch names every OutputGuard state, so a new state would stop it
     * compiling rather than leave this null.
     */
    public Book book;
    /** The mods whose chapters Evtetro added to the pack's own book. */
    public List<String> added = new ArrayList<>();
    /** Those added chapters were edited by hand since. */
    public boolean addedEdited;
    /** The mods the pack's own book doesn't cover, as the last run recorded them. */
    public List<String> uncovered = new ArrayList<>();
    /** "off" by the settings, "none" when the last run could not draw them, else "on". */
    public String pictures;
    /** When the game's own recipes were last read, or null. */
    public String snapshotTakenAt;
    /** The newest backup folder, or null. */
    public Path lastBackup;
    /** The book's language code. */
    public String language;

    /**
     * Instances come only from read().
     */
    private Status() {}

    public static Status read(Path instanceDir, Config cfg) {
        Status s = new Status();
        Path quests = instanceDir.resolve("config/ftbquests/quests");
        s.book = switch (OutputGuard.inspect(quests)) {
            case EMPTY -> Book.NONE;
            case GENERATED_UNTOUCHED -> Book.EVTETRO;
            case GENERATED_EDITED -> Book.EVTETRO_EDITED;
            case HAND_MADE -> Book.PACK;
        };
        // GapFill's record of the chapters it added; null when gap filling has never run, which
        // leaves added empty and addedEdited false.
        Map<String, Object> rec = GapFill.readRecord(instanceDir);
        if (rec != null) {
            List<Object> mods = Json.asList(rec.get("mods"));
            if (mods != null) mods.forEach(m -> s.added.add(String.valueOf(m)));
            // Counts as edited only while the added chapters are still there (intact) yet differ
            // from what was recorded; chapters that are gone do not count as edited.
            s.addedEdited = GapFill.intact(quests, rec) && !GapFill.unedited(quests, rec);
        }
        // The list is kept from the last run that read a book of the pack's; once the book is
        // Evtetro's own again (or gone) it no longer says anything.
        if (s.book == Book.PACK || s.book == Book.EVTETRO_EDITED) s.uncovered.addAll(Generator.lastUncovered(instanceDir));
        // Taken from the settings as they are now, not from the last run.
        s.language = cfg.languageCode();
        // The report of the last run keeps whether pictures could be drawn; a run that could not
        // draw them says "none".
        s.pictures = !cfg.wantsPictures() ? "off" : lastPictures(instanceDir).startsWith("none") ? "none" : "on";
        // Only a snapshot of the current GameSnapshot.FORMAT gives a time; a file of another
        // format, or one that is not a JSON object, leaves snapshotTakenAt null.
        try {
            Map<String, Object> snap = Json.asMap(Json.tryParse(
                    Files.readString(instanceDir.resolve(GameSnapshot.FILE), StandardCharsets.UTF_8)));
            if (snap != null && Json.num(snap, "format", 0) == GameSnapshot.FORMAT)
                s.snapshotTakenAt = Json.str(snap, "takenAt");
        } catch (IOException e) {
            // no snapshot yet
        }
        // Files.list throws when the backups folder does not exist, which lands in the catch and
        // leaves lastBackup null.
        try (Stream<Path> dirs = Files.list(instanceDir.resolve("evtetro/backups"))) {
            // Folders not named by a stamp are skipped. The stamp is zero-padded, so plain string
            // order is time order, and "2026-01-31_18-05-09_2" sorts after "2026-01-31_18-05-09"
            // because the shorter name is its prefix.
            s.lastBackup = dirs.filter(Files::isDirectory).filter(d -> stamp(d) != null)
                    .max((a, b) -> a.getFileName().toString().compareTo(b.getFileName().toString())).orElse(null);
        } catch (IOException e) {
            // no backups yet
        }
        return s;
    }

    /** A backup's date and time, e.g. "2026-01-31 18:05:09". */
    public static String when(Path lastBackup) {
        // Expects a non-null path; a folder whose name is not a stamp is shown by its raw name.
        LocalDateTime t = stamp(lastBackup);
        return t == null ? lastBackup.getFileName().toString() : t.format(WHEN);
    }

    private static LocalDateTime stamp(Path backup) {
        String name = backup.getFileName().toString();
        try {
            // 19 is the length of "yyyy-MM-dd_HH-mm-ss", so a same-second suffix such as "_2" is
            // cut off before parsing.
            return LocalDateTime.parse(name.length() > 19 ? name.substring(0, 19) : name, STAMP);
        } catch (RuntimeException e) {
            // Any parse failure, DateTimeParseException included, means the folder is not a
            // backup.
            return null;
        }
    }

    /** The "Recipe pictures:" value of the last run's report, or "". */
    private static String lastPictures(Path instanceDir) {
        try {
            // The first matching line wins; the rest of the report is not read.
            for (String line : Files.readAllLines(instanceDir.resolve("evtetro/report.txt"), StandardCharsets.UTF_8))
                if (line.startsWith("Recipe pictures: ")) return line.substring("Recipe pictures: ".length());
        } catch (IOException e) {
            // no run yet
        }
        // With no report the result is "", which does not start with "none", so pictures reads
        // "on" whenever the settings want them.
        return "";
    }
}
