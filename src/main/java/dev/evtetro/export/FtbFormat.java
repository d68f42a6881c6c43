package dev.evtetro.export;

import dev.evtetro.util.McVersion;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/**
 * Which on-disk dialect of FTB Quests to emit.
 *
 *  <ul>
 *    <li>{@link #INLINE_SNBT} &mdash; 1.20.1 &ndash; 1.20.4</li>
 *    <li>{@link #LANG_SNBT} &mdash; 1.20.5 &ndash; 1.21.x</li>
 *    <li>{@link #JSON5} &mdash; Minecraft 26.x</li>
 *  </ul>
 */
public enum FtbFormat {
    INLINE_SNBT("inline_snbt", "Minecraft 1.20.1 - 1.20.4"),
    LANG_SNBT("lang_snbt", "Minecraft 1.20.5 - 1.21.x"),
    JSON5("json5", "Minecraft 26.x");

    /** Stable, CLI/config token. */
    public final String id;
    /** Human label for messages. */
    public final String description;

    FtbFormat(String id, String description) {
        this.id = id;
        this.description = description;
    }

    /** The format a given Minecraft version uses, or {@code null} when no version is given. */
    public static FtbFormat forMinecraft(McVersion v) {
        if (v == null) return null;
        // Versions before 1.20.1 also map to INLINE_SNBT, and everything from 26 on maps to JSON5.
        if (v.below(McVersion.V1_20_5)) return INLINE_SNBT;
        if (v.below(McVersion.V26)) return LANG_SNBT;
        return JSON5;
    }

    /** Parse a CLI/config value; accepts the {@link #id}, the enum name or an alias. Null if unknown. */
    public static FtbFormat parse(String s) {
        if (s == null) return null;
        // Case, surrounding spaces and '-' versus '_' are ignored, so "Lang-SNBT" parses as
        // LANG_SNBT. Ids and enum names are checked before the aliases.
        String l = s.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        for (FtbFormat f : values())
            if (f.id.equals(l) || f.name().toLowerCase(Locale.ROOT).equals(l))
                return f;
        // Friendly aliases.
        return switch (l) {
            case "legacy", "inline", "1.20", "1.20.1" -> INLINE_SNBT;
            case "lang", "snbt", "1.21" -> LANG_SNBT;
            case "26" -> JSON5;
            default -> null;
        };
    }

    /**
     * The format an existing quests folder is in, judged by its files. Only
     * {@link #JSON5} and {@link #LANG_SNBT} are recognised; null otherwise.
     */
    public static FtbFormat sniff(Path questsFolder) {
        if (questsFolder == null || !Files.isDirectory(questsFolder)) return null;
        // data.json5 is checked first, so a folder holding both files counts as JSON5. This
        // exporter's inline SNBT output has neither file and gives null.
        if (Files.exists(questsFolder.resolve("data.json5"))) return JSON5;
        if (Files.isRegularFile(questsFolder.resolve("lang/en_us.snbt"))) return LANG_SNBT;
        return null;
    }

    /** The file extension the dialect writes. */
    public String extension() {
        // INLINE_SNBT and LANG_SNBT share .snbt.
        return this == JSON5 ? ".json5" : ".snbt";
    }
}
