package dev.evtetro;

import dev.evtetro.analysis.JourneyNames;
import dev.evtetro.book.Themes;
import dev.evtetro.i18n.Lang;
import dev.evtetro.util.Json;
import dev.evtetro.util.Log;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * evtetro.json — the settings the user can edit.
 */
public final class Config {
    /** auto | once | always | replace | off. */
    public String mode = "auto";
    /** auto | inline_snbt | lang_snbt | json5. */
    public String format = "auto";

    /**
     * Clamped to 1..50 on load.
     */
    public int minQuestsPerChapter = 3;
    /** Target quests per chapter. */
    public int questsPerChapter = 45;
    /**
     * Kinds of quest to generate; all are part of fingerprint().
     */
    public boolean includeAdvancements = true;
    public boolean includeExploration = true;
    public boolean includeCreatures = true;
    public boolean includeGuidebooks = true;
    public boolean includeCodex = true;
    /** Per-mod caps on each kind of quest, so one mod can't swamp the pack. */
    public int maxAdvancementQuestsPerMod = 150;
    /**
     * Clamped to at least 0 on load, like the other per-mod caps.
     */
    public int maxExplorationQuestsPerMod = 40;
    public int maxCreatureQuestsPerMod = 40;
    public int maxItemQuestsPerMod = 120;
    public int maxBuildingQuestsPerMod = 12;

    /** A "Minecraft" chapter with vanilla quests. */
    public boolean includeVanillaChapter = true;
    /** A "How to Play" chapter with vanilla mechanics. */
    public boolean includeHowToChapter = true;
    /** "Make it: X" quests inside the item chapters. */
    public boolean includeStationGuides = true;
    /** A showcase chapter for the mods together. */
    public boolean includeModsTogether = true;

    /** The logo on the book's pages; {@link #modLogos} switches the mod icons. */
    public boolean pageLogo = true;
    public boolean modLogos = true;
    /** Whether chapters depend on each other. */
    public boolean crossChapterDependencies = false;
    /** Quest items are consumed from the player on submit. */
    public boolean consumeItems = false;
    /** Scales the XP amounts we award; 1.0 = our defaults, 0.5 = half, 2.0 = double. */
    public double xpRewardMultiplier = 1.0;
    /** How quest difficulty follows the chapter order. */
    public String progressionMode = "linear";
    /** Whether quests give item rewards. */
    public boolean itemRewards = true;
    /** How quests are told; "guide" can draw recipes (see {@link #wantsPictures()}). */
    public String descriptionStyle = "guide";
    /** The book's preset: "mods" or "journey". */
    public String bookStyle = "mods";
    /** Guide style only: an item's crafting recipe is drawn as a picture on its quest page. */
    public boolean recipePictures = true;
    /**
     * Raise this together with a new migration step in load; files older than it get that step
     * once.
     */
    private static final int CONFIG_VERSION = 6;

    /**
     * Read from the file as strings only; joined with commas in fingerprint().
     */
    public List<String> excludeMods = new ArrayList<>();
    public List<String> excludeItems = new ArrayList<>();
    /** Folder holding reference quest packs. */
    public String referencePacksFolder = "evtetro/reference";
    /** Name of the chapter group for Evtetro's chapters. */
    public String chapterGroupName = "";
    /**
     * ask | yes | no: when the pack has its own quest book, whether to add chapters for the mods it
     * doesn't cover (ask = in each new world; yes = every world; no = never).
     */
    public String fillGaps = "ask";
    /**
     * The language of the quest text: {@code auto} = the game's own language; otherwise a language known to {@link Lang}.
     */
    public String language = "auto";
    /** Whether the book's pictures are clickable. */
    public boolean clickablePictures = true;

    /** Adds useful extra items to quests; off by default. */
    public boolean includeUsefulItems = false;

    /** The book's look: "none" or a theme id, normalised through {@link Themes#of} on load. */
    public String bookTheme = "none";
    /** The look used when bookTheme is "custom". */
    public Themes.Custom customTheme = Themes.Custom.DEFAULT;
    /**
     * Personal looks by player UUID (lower case); a player with none follows bookTheme.
     */
    public Map<String, PlayerLook> playerThemes = new LinkedHashMap<>();

    /** A personal look: the player's name and the look's spec. */
    public record PlayerLook(String name, String look) {
        /** The theme the look's spec stands for. */
        public Themes.Theme theme() {
            // May be null when Themes can't read the spec; themeFor falls back to the shared look
            // then.
            return Themes.fromSpec(look);
        }
    }

    /** The Main Questline's names: "random", a number (1-based, from that pool's list) or the name itself — for itself and its four chapters. */
    public Map<String, String> mainQuestlineNames = defaultNames();
    /** The seed behind a "random" pick; a fresh one is drawn when it is 0. */
    public long mainQuestlineSeed = 0;

    /**
     * One "random" entry for each kind in JourneyNames.KINDS.
     */
    private static Map<String, String> defaultNames() {
        Map<String, String> m = new LinkedHashMap<>();
        for (String k : JourneyNames.KINDS) m.put(k, "random");
        return m;
    }

    /** Keys we didn't recognize, preserved verbatim on save. */
    private final Map<String, Object> extra = new LinkedHashMap<>();

    /**
     * Reads the file into a fresh Config. With no file, a new setup starts in journey style with a
     * fresh seed. If reading fails, settings read before the failure stay and the rest keep their
     * defaults. The range clamps at the end run in both of those cases.
     */
    public static Config load(Path file) {
        Config c = new Config();
        if (!Files.isRegularFile(file)) {
            // no file yet: a new setup starts in journey style
            c.mainQuestlineSeed = newSeed();
            c.bookStyle = "journey";
            return c;
        }
        try {
            Map<String, Object> m = Json.asMap(Json.parse(Files.readString(file, StandardCharsets.UTF_8)));
            if (m == null) return c;
            // A file without configVersion counts as version 0, so every migration below applies
            // to it.
            int version = 0;
            for (var e : m.entrySet()) {
                Object v = e.getValue();
                switch (e.getKey()) {
                    case "mode" -> c.mode = str(v, c.mode);
                    case "format" -> c.format = str(v, c.format);
                    // retired keys, ignored
                    case "maxQuestsPerChapter", "splitChapterThreshold" -> {}
                    case "minQuestsPerChapter" -> c.minQuestsPerChapter = (int) num(v, c.minQuestsPerChapter);
                    case "questsPerChapter" -> c.questsPerChapter = (int) num(v, c.questsPerChapter);
                    case "includeAdvancements" -> c.includeAdvancements = bool(v, c.includeAdvancements);
                    case "includeExploration" -> c.includeExploration = bool(v, c.includeExploration);
                    case "includeCreatures" -> c.includeCreatures = bool(v, c.includeCreatures);
                    case "includeGuidebooks" -> c.includeGuidebooks = bool(v, c.includeGuidebooks);
                    case "includeCodex" -> c.includeCodex = bool(v, c.includeCodex);
                    case "maxAdvancementQuestsPerMod" -> c.maxAdvancementQuestsPerMod = (int) num(v, c.maxAdvancementQuestsPerMod);
                    case "maxExplorationQuestsPerMod" -> c.maxExplorationQuestsPerMod = (int) num(v, c.maxExplorationQuestsPerMod);
                    case "maxCreatureQuestsPerMod" -> c.maxCreatureQuestsPerMod = (int) num(v, c.maxCreatureQuestsPerMod);
                    case "maxItemQuestsPerMod" -> c.maxItemQuestsPerMod = (int) num(v, c.maxItemQuestsPerMod);
                    case "maxBuildingQuestsPerMod" -> c.maxBuildingQuestsPerMod = (int) num(v, c.maxBuildingQuestsPerMod);
                    case "includeVanillaChapter" -> c.includeVanillaChapter = bool(v, c.includeVanillaChapter);
                    case "includeHowToChapter" -> c.includeHowToChapter = bool(v, c.includeHowToChapter);
                    case "includeStationGuides" -> c.includeStationGuides = bool(v, c.includeStationGuides);
                    case "includeModsTogether" -> c.includeModsTogether = bool(v, c.includeModsTogether);
                    case "pageLogo" -> c.pageLogo = bool(v, c.pageLogo);
                    case "modLogos" -> c.modLogos = bool(v, c.modLogos);
                    case "crossChapterDependencies" -> c.crossChapterDependencies = bool(v, c.crossChapterDependencies);
                    case "consumeItems" -> c.consumeItems = bool(v, c.consumeItems);
                    case "xpRewardMultiplier" -> c.xpRewardMultiplier = num(v, c.xpRewardMultiplier);
                    case "progressionMode" -> c.progressionMode = str(v, c.progressionMode);
                    case "itemRewards" -> c.itemRewards = bool(v, c.itemRewards);
                    case "descriptionStyle" -> c.descriptionStyle = str(v, c.descriptionStyle);
                    case "bookStyle" -> c.bookStyle = str(v, c.bookStyle);
                    case "recipePictures" -> c.recipePictures = bool(v, c.recipePictures);
                    case "configVersion" -> version = (int) num(v, 0);
                    // A value that is not a list gives an empty list, not the default; entries
                    // that are not strings are dropped.
                    case "excludeMods" -> c.excludeMods = strList(v);
                    case "excludeItems" -> c.excludeItems = strList(v);
                    case "referencePacksFolder" -> c.referencePacksFolder = str(v, c.referencePacksFolder);
                    case "chapterGroupName" -> c.chapterGroupName = str(v, c.chapterGroupName);
                    case "fillGaps" -> c.fillGaps = str(v, c.fillGaps);
                    case "language" -> c.language = str(v, c.language);
                    case "clickablePictures" -> c.clickablePictures = bool(v, c.clickablePictures);
                    case "includeUsefulItems" -> c.includeUsefulItems = bool(v, c.includeUsefulItems);
                    // Normalised through Themes.of, so the stored value is always the id Themes
                    // gives back for it.
                    case "bookTheme" -> c.bookTheme = Themes.of(str(v, c.bookTheme)).id();
                    case "customTheme" -> {
                        Map<String, Object> ct = Json.asMap(v);
                        if (ct != null) {
                            for (String part : new String[]{"style", "page", "lines", "glow", "done"}) {
                                Object pv = ct.get(part);
                                // Each part is applied on top of the previous ones. A part that is
                                // missing or that with() rejects (null) leaves that part
                                // unchanged.
                                Themes.Custom next = pv == null ? null : c.customTheme.with(part, String.valueOf(pv));
                                if (next != null) c.customTheme = next; // parts that can't be read keep their current value
                            }
                        }
                    }
                    case "playerThemes" -> {
                        // one junk entry must never cost anyone else theirs
                        Map<String, Object> pt = Json.asMap(v);
                        if (pt != null) for (var pe : pt.entrySet()) {
                            Map<String, Object> one = Json.asMap(pe.getValue());
                            String look = one == null ? null : str(one.get("look"), null);
                            // An entry is kept only if its key has UUID form and its look resolves
                            // to a theme. It is stored under the lower-case key that themeFor
                            // looks up.
                            if (PLAYER_ID.matcher(pe.getKey()).matches() && Themes.fromSpec(look) != null)
                                c.playerThemes.put(pe.getKey().toLowerCase(Locale.ROOT),
                                        new PlayerLook(str(one.get("name"), ""), look));
                        }
                    }
                    case "mainQuestlineNames" -> {
                        Map<String, Object> nm = Json.asMap(v);
                        if (nm != null) for (var ne : nm.entrySet())
                            if (JourneyNames.KINDS.contains(ne.getKey()) && ne.getValue() != null)
                                c.mainQuestlineNames.put(ne.getKey(), String.valueOf(ne.getValue() instanceof Number n ? n.intValue() : ne.getValue()));
                    }
                    case "mainQuestlineSeed" -> c.mainQuestlineSeed = (long) num(v, 0);
                    // Keys starting with "_" are help entries that save writes afresh each time,
                    // so they are dropped here. Any other unknown key is kept and written back
                    // unchanged.
                    default -> { if (!e.getKey().startsWith("_")) c.extra.put(e.getKey(), v); }
                }
            }
            // Drawn after the loop, so it covers both a missing key and an explicit 0. newSeed
            // never returns 0, so a drawn seed is never mistaken for unset on the next load.
            if (c.mainQuestlineSeed == 0) c.mainQuestlineSeed = newSeed(); // 0 means unset
            // older files: retired values step back to the current ones
            if (version < 4 && "flexible".equals(c.progressionMode)) c.progressionMode = "linear";
            if (version < 5 && "classic".equalsIgnoreCase(c.descriptionStyle)) c.descriptionStyle = "guide";
            if (version < 6 && "yes".equalsIgnoreCase(c.fillGaps)) c.fillGaps = "ask";
        } catch (IOException | RuntimeException e) {
            Log.warn("Could not read " + file + " (" + e.getMessage() + "); using defaults");
        }
        // keep it sane & achievable
        c.minQuestsPerChapter = Math.max(1, Math.min(50, c.minQuestsPerChapter));
        c.questsPerChapter = Math.max(20, c.questsPerChapter);
        // Negative caps become 0.
        c.maxAdvancementQuestsPerMod = Math.max(0, c.maxAdvancementQuestsPerMod);
        c.maxExplorationQuestsPerMod = Math.max(0, c.maxExplorationQuestsPerMod);
        c.maxCreatureQuestsPerMod = Math.max(0, c.maxCreatureQuestsPerMod);
        c.maxItemQuestsPerMod = Math.max(0, c.maxItemQuestsPerMod);
        c.maxBuildingQuestsPerMod = Math.max(0, c.maxBuildingQuestsPerMod);
        return c;
    }

    /** Write the settings, with help entries alongside them. */
    public void save(Path file) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Always the current version, so the next load skips every migration.
        m.put("configVersion", CONFIG_VERSION);
        m.put("_help", "Evtetro settings. mode: auto | once | always | replace | off (replace = overwrite the current book once, with a backup). format: auto | inline_snbt | lang_snbt | json5. fillGaps: ask | yes | no (when the pack has its own quest book: add chapters for the mods it doesn't cover; ask = in each new world, which keeps its own answer; yes = every world; no = never ask).");
        m.put("mode", mode);
        m.put("format", format);
        m.put("minQuestsPerChapter", minQuestsPerChapter);
        m.put("questsPerChapter", questsPerChapter);
        m.put("includeAdvancements", includeAdvancements);
        m.put("includeExploration", includeExploration);
        m.put("includeCreatures", includeCreatures);
        m.put("includeGuidebooks", includeGuidebooks);
        m.put("includeCodex", includeCodex);
        m.put("maxAdvancementQuestsPerMod", maxAdvancementQuestsPerMod);
        m.put("maxExplorationQuestsPerMod", maxExplorationQuestsPerMod);
        m.put("maxCreatureQuestsPerMod", maxCreatureQuestsPerMod);
        m.put("maxItemQuestsPerMod", maxItemQuestsPerMod);
        m.put("maxBuildingQuestsPerMod", maxBuildingQuestsPerMod);
        m.put("includeVanillaChapter", includeVanillaChapter);
        m.put("includeHowToChapter", includeHowToChapter);
        m.put("includeStationGuides", includeStationGuides);
        m.put("includeModsTogether", includeModsTogether);
        m.put("pageLogo", pageLogo);
        m.put("modLogos", modLogos);
        m.put("crossChapterDependencies", crossChapterDependencies);
        m.put("consumeItems", consumeItems);
        m.put("xpRewardMultiplier", xpRewardMultiplier);
        m.put("progressionMode", progressionMode);
        m.put("itemRewards", itemRewards);
        m.put("descriptionStyle", descriptionStyle);
        m.put("bookStyle", bookStyle);
        m.put("recipePictures", recipePictures);
        m.put("excludeMods", excludeMods);
        m.put("excludeItems", excludeItems);
        m.put("referencePacksFolder", referencePacksFolder);
        m.put("chapterGroupName", chapterGroupName);
        m.put("fillGaps", fillGaps);
        // the language setting only shows when there is more than one language to pick, or when
        // one was set by hand (a translation in config/evtetro/lang), so saving never drops it
        if (Lang.availableCodes().size() > 1 || !gameLanguage()) {
            m.put("_languageHelp", "The quest text's language: auto (the game's own language), or one of: "
                    + String.join(", ", Lang.availableCodes().stream().map(Lang::englishName).toList())
                    + ". Names always show in each player's own language. Also /evtetro language.");
            m.put("language", language);
        }
        m.put("clickablePictures", clickablePictures);
        m.put("includeUsefulItems", includeUsefulItems);
        m.put("bookTheme", bookTheme);
        m.put("_customThemeHelp", "The custom look (\"bookTheme\": \"custom\"): page, lines, glow (the moving pictures) and done (the lines of finished quests) are colours like \"#3A6EA5\"; style is whose lines and moving pictures it uses: dark (lights), ember (sparks), blossom (petals), ocean (bubbles), arcane (runes), frost (snowflakes), meadow (butterflies) or atlas (ink sketches). Also /evtetro theme custom.");
        Map<String, Object> ct = new LinkedHashMap<>();
        ct.put("style", customTheme.base().id());
        ct.put("page", Themes.hex(customTheme.page()));
        ct.put("lines", Themes.hex(customTheme.lines()));
        ct.put("glow", Themes.hex(customTheme.glow()));
        ct.put("done", Themes.hex(customTheme.done()));
        m.put("customTheme", ct);
        // Written only when someone has a personal look, so an empty map never shows in the file.
        if (!playerThemes.isEmpty()) {
            m.put("_playerThemesHelp", "Looks players picked just for themselves (/evtetro theme, then [Just for me]), by player UUID. Only their own colours and lines change; the moving pictures are the same for everyone.");
            Map<String, Object> pt = new LinkedHashMap<>();
            playerThemes.forEach((id, p) -> {
                Map<String, Object> one = new LinkedHashMap<>();
                one.put("name", p.name());
                one.put("look", p.look());
                pt.put(id, one);
            });
            m.put("playerThemes", pt);
        }
        m.put("_mainQuestlineNamesHelp", "Journey style: the name of the Main Questline (questline) and of its four chapters (beginning, early, middle, late). \"random\" picks one from the list below once and keeps it (mainQuestlineSeed is that pick; change it for another draw), a number picks that one from the list, anything else is used as the name.");
        m.put("mainQuestlineNames", new LinkedHashMap<>(mainQuestlineNames));
        m.put("mainQuestlineSeed", mainQuestlineSeed);
        Map<String, Object> choices = new LinkedHashMap<>();
        for (var e : JourneyNames.POOLS.entrySet()) {
            List<String> l = new ArrayList<>();
            // Listed 1-based, matching the numbers accepted in mainQuestlineNames.
            for (int i = 0; i < e.getValue().size(); i++) l.add((i + 1) + ": " + e.getValue().get(i));
            choices.put(e.getKey(), l);
        }
        m.put("_mainQuestlineNameChoices", choices);
        // Unknown keys go after the known ones. extra never holds a key that load recognises, so
        // nothing written above is overwritten.
        m.putAll(extra);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, Json.write(m), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.warn("Could not write " + file + ": " + e.getMessage());
        }
    }

    /**
     * Hyphenated 8-4-4-4-12 hex, either case; keys are lower-cased after they match.
     */
    public static final Pattern PLAYER_ID = Pattern.compile(
            "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    /** The look a player wears: their own look, or the book's shared look. */
    public Themes.Theme themeFor(String playerId) {
        // Lower-cased so an id in any case finds the entry stored by load. A null id, no entry, or
        // a look that no longer resolves falls back to the shared look.
        PlayerLook p = playerId == null ? null : playerThemes.get(playerId.toLowerCase(Locale.ROOT));
        Themes.Theme t = p == null ? null : p.theme();
        return t != null ? t : theme();
    }

    private static long newSeed() {
        // nextInt(Integer.MAX_VALUE - 1) gives 0 to MAX_VALUE - 2; adding 1 keeps the seed in 1 to
        // MAX_VALUE - 1, never 0.
        return 1 + new Random().nextInt(Integer.MAX_VALUE - 1);
    }

    /** Copy of the settings; lists and maps are copied one level deep. */
    public Config copy() {
        Config c = new Config();
        // Every non-static, non-final field is copied automatically, so new settings need no
        // change here. The final extra map is filled separately below. Other objects, such as
        // customTheme, are shared with the original.
        for (Field f : Config.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
            try {
                Object v = f.get(this);
                // lists and maps are copied so later changes don't leak into the copy
                f.set(c, v instanceof List<?> l ? new ArrayList<>(l)
                        : v instanceof Map<?, ?> mm ? new LinkedHashMap<>(mm) : v);
            } catch (IllegalAccessException ex) { throw new IllegalStateException(ex); }
        }
        c.extra.putAll(extra);
        return c;
    }

    /** Whether the book uses the journey style. */
    public boolean journey() { return "journey".equalsIgnoreCase(bookStyle); }

    /** Recipe pictures are only drawn in the guide style. */
    public boolean wantsPictures() { return "guide".equalsIgnoreCase(descriptionStyle) && recipePictures; }

    /** What changes a previously-synced book's content; personal looks are left out. */
    public String fingerprint() {
        // Field order is part of the value. Adding, removing or reordering an entry changes the
        // fingerprint of every existing setup. mode, referencePacksFolder, fillGaps and
        // playerThemes are not included. The journey-only part is empty in mods style.
        return String.join("|", format, String.valueOf(minQuestsPerChapter), String.valueOf(questsPerChapter),
                String.valueOf(includeAdvancements), String.valueOf(includeExploration),
                String.valueOf(includeCreatures), String.valueOf(includeGuidebooks), String.valueOf(includeCodex),
                String.valueOf(maxAdvancementQuestsPerMod), String.valueOf(maxExplorationQuestsPerMod),
                String.valueOf(maxCreatureQuestsPerMod), String.valueOf(maxItemQuestsPerMod),
                String.valueOf(maxBuildingQuestsPerMod), String.valueOf(includeVanillaChapter), String.valueOf(includeHowToChapter),
                String.valueOf(includeStationGuides), String.valueOf(includeModsTogether),
                String.valueOf(pageLogo), String.valueOf(modLogos), String.valueOf(crossChapterDependencies), String.valueOf(consumeItems),
                String.valueOf(xpRewardMultiplier), progressionMode, String.valueOf(itemRewards), descriptionStyle, String.valueOf(recipePictures),
                String.join(",", excludeMods), String.join(",", excludeItems), chapterGroupName, languageCode(),
                String.valueOf(clickablePictures), journey() ? "journey" : "mods", theme().fingerprint(),
                journey() ? mainQuestlineNames + "/" + mainQuestlineSeed + "/" + includeUsefulItems : "");
    }

    /** The book's shared look. */
    public Themes.Theme theme() { return Themes.of(bookTheme, customTheme); }

    /** The language code for quest text: {@code ""}/{@code "auto"} = the game's own, an unknown language = en_us. */
    public String languageCode() {
        // Blank or "auto" follows the game language, so a change of game language also changes
        // fingerprint(). A name Lang doesn't know falls back to en_us.
        if (language == null || language.isBlank() || language.trim().equalsIgnoreCase("auto")) return Lang.gameLanguage();
        String code = Lang.code(language);
        return code == null ? "en_us" : code;
    }

    /** True when quest text follows the game's own language. */
    public boolean gameLanguage() { return language == null || language.isBlank() || language.trim().equalsIgnoreCase("auto"); }

    private static String str(Object v, String def) { return v instanceof String s ? s : def; }
    /**
     * A value of the wrong JSON type gives the default. Callers cast to int, which truncates: 45.9
     * becomes 45.
     */
    private static double num(Object v, double def) { return v instanceof Number n ? n.doubleValue() : def; }
    private static boolean bool(Object v, boolean def) { return v instanceof Boolean b ? b : def; }
    private static List<String> strList(Object v) {
        List<String> out = new ArrayList<>();
        List<Object> l = Json.asList(v);
        if (l != null) for (Object o : l) if (o instanceof String s) out.add(s);
        return out;
    }
}
