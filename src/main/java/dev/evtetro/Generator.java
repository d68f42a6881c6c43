package dev.evtetro;

import dev.evtetro.analysis.Journey;
import dev.evtetro.analysis.Planner;
import dev.evtetro.analysis.Progression;
import dev.evtetro.book.Book;
import dev.evtetro.book.Rails;
import dev.evtetro.export.FtbExporter;
import dev.evtetro.export.FtbFormat;
import dev.evtetro.export.GapFill;
import dev.evtetro.export.ModRebuild;
import dev.evtetro.export.OutputGuard;
import dev.evtetro.i18n.Lang;
import dev.evtetro.reference.ReferenceHints;
import dev.evtetro.render.Pictures;
import dev.evtetro.scan.ModInfo;
import dev.evtetro.scan.PackData;
import dev.evtetro.scan.Scanner;
import dev.evtetro.util.Json;
import dev.evtetro.util.Log;
import dev.evtetro.util.McVersion;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.regex.Matcher;

/**
 * Drives one quest-book generation (used by both the CLI and the in-game path) and writes the result,
 * returning a description of what it did.
 */
public final class Generator {
    private static final String UNCOVERED = "evtetro/uncovered_mods.json";
    public static final String BOOK_MODS = "evtetro/book_mods.json";

    private Generator() {
    }

    /** Result of a run. */
    public static final class Result {
        public boolean wrote;
        public boolean filled;
        /** Mods the pack's own quest book doesn't cover. */
        public final List<String> uncoveredMods = new ArrayList<>();
        public String packBookNote;
        /** True when a fresh book was staged to evtetro/output/quests because the pack's own quests must not be overwritten. */
        public boolean staged;
        public Path writtenTo;
        /** Mod ids in this pack, for the size warning. */
        public Set<String> mods;
        /** Estimated bytes the quest book sends to a player; see {@link #sizeWarning}. */
        public long bookBytes;
        /** The quest book is over what Minecraft allows in one message. */
        public boolean sizeWarning;
        /** Big messages are split here (NeoForge on 1.20.5+), so no size warning is given. */
        public boolean splitsBigMessages;
        public String message = "";
        public Book book;
        public FtbFormat format;
        public McVersion minecraftVersion;
        public Path report;
        public PackData data;
        public Progression progression;
        public boolean replacedOnce;
        /** <em>undoFill</em> took the added chapters out. */
        public boolean undone;
        /** How many chapters were added to the pack's own quest book. */
        public int addedChapters;
        /** The chapters added to the pack's own book were taken out for this world. */
        public boolean takenOut;
        /** Set when <em>rebuild</em> replaced one mod's chapters. */
        public ModRebuild.Outcome rebuilt;
        /** The name of the rebuilt mod. */
        public String rebuiltMod;
        /** Chapter id -> mods it draws on, written to book_mods.json. */
        public Map<String, List<String>> chapterMods;
    }

    /**
     * Whether this run adds chapters to the pack's own quest book: always when asked for directly,
     * else the open world's answer if it has one, else the fillGaps setting.
     */
    static boolean wantFill(Options o, Config cfg) {
        // The precedence is: an explicit request, then the open world's answer, then the fillGaps
        // setting. Without a known world, worldFill is ignored.
        if (o.fillGaps) {
            return true;
        }
        if (o.worldKnown) {
            return o.worldFill != null ? o.worldFill.booleanValue() : "yes".equalsIgnoreCase(cfg.fillGaps);
        }
        return "yes".equalsIgnoreCase(cfg.fillGaps);
    }

    /** What the caller supplies for one generation run. */
    public static final class Options {
        public Path instanceDir;
        /** Optional override of the mods folder (defaults to {@code instanceDir/mods}). */
        public Path modsDir;
        /** Vanilla game files to scan. */
        public final List<Path> vanillaSources = new ArrayList<>();
        /** Optional target Minecraft version, else detected from the mods. */
        public McVersion minecraftVersion;
        /** Optional forced output dialect, else chosen from the config or the Minecraft version. */
        public FtbFormat format;
        /** Override the output directory (dry-run / preview); null = the pack's config/ftbquests/quests. */
        public Path outputDir;
        /** Allow overwriting a quest book that has hand-made or edited quests (a backup is made first). */
        public boolean force;
        /** Folders of external modpacks to mine for quest-book ideas. */
        public final List<Path> referenceSources = new ArrayList<>();
        /** Where the run happens: "cli", or the mod loader in game. */
        public String environment = "cli";
        /** Override the update mode; null = use config. */
        public String mode;
        /** Finds the vanilla game files for a Minecraft version when none were given. */
        public Function<McVersion, List<Path>> vanillaFinder;
        /** Mod loader jars to scan. */
        public final List<Path> loaderSources = new ArrayList<>();
        /** Add chapters to the pack's own quest book whatever the setting says. */
        public boolean fillGaps;
        /** The open world's answer on adding chapters to the pack's own book, or null if it has none. */
        public Boolean worldFill;
        /** The run knows which world is open (in game). */
        public boolean worldKnown;
        /** Finds the mod loader jars for a Minecraft version when none were given. */
        public Function<McVersion, List<Path>> loaderFinder;
        /** Rebuild the chapters of this one mod (id or name) without touching the rest of the book. */
        public String rebuildMod;
    }

    /** Generates the book and warns when it is too big to send to a player. */
    public static Result run(Options o, Config cfg) {
        Result r = make(o, cfg);
        checkSize(r);
        return r;
    }

    /**
     * The book can grow past what Minecraft allows in one message; this warns in the log and the
     * report unless big messages are split here.
     */
    private static void checkSize(Result r) {
        // make's early exits leave mods null and wrote false. Staging also leaves wrote false, so
        // only a book written in place, or a rebuilt one, is measured.
        if (r == null || !r.wrote || r.writtenTo == null || r.mods == null) {
            return;
        }
        r.bookBytes = dev.evtetro.export.BookSize.estimate(r.writtenTo);
        // tooBig isn't consulted when big messages are split, so sizeWarning stays false there.
        r.sizeWarning = !r.splitsBigMessages && dev.evtetro.export.BookSize.tooBig(r.bookBytes, r.mods);
        if (!r.sizeWarning) {
            return;
        }
        String msg = "The quest book is about " + dev.evtetro.export.BookSize.megabytes(r.bookBytes)
                + " when FTB Quests sends it to a player, more than Minecraft lets a mod send in one message (1 MB). "
                + "Players may get \"Connection lost\" when they join, even in single player. "
                + "Add Packet Fixer to the pack to raise the limit: https://www.curseforge.com/minecraft/mc-mods/packet-fixer "
                + "(Connectivity works too).";
        Log.warn(msg);
        if (r.report != null) {
            try {
                // make has already written the report, and APPEND adds this line at its end. A
                // failure here only drops the line from the report; the log still has it.
                java.nio.file.Files.writeString(r.report, "Quest book size: " + msg + "\n",
                        java.nio.charset.StandardCharsets.UTF_8,
                        java.nio.file.StandardOpenOption.APPEND);
            } catch (IOException e) {
                Log.debug("Could not add to the report: " + e.getMessage());
            }
        }
    }

    private static Result make(Options o, Config cfg) {
        long start = System.currentTimeMillis();
        // Cleared first so the report's Warnings section lists only this run's warnings.
        Log.clearWarnings();
        Lang.gameFolder = o.instanceDir;
        Result result = new Result();
        Path modsDir = o.modsDir != null ? o.modsDir : o.instanceDir.resolve("mods");
        String modeSetting = o.mode != null ? o.mode : cfg.mode;
        Path chaptersDir = o.instanceDir.resolve("config/ftbquests/quests");
        Path stagingDir = o.instanceDir.resolve("evtetro/output/quests");
        // Items FTB Quests reported missing are learned before the inputs are fingerprinted; only
        // for the pack's own quests folder, not for a preview elsewhere.
        Set<String> learnedMissing = o.outputDir == null
                ? learnMissingItems(o.instanceDir, chaptersDir) : Set.of();
        // Models the game's log showed as broken count among the inputs too.
        String modelCheck = dev.evtetro.render.ModelCheck.logKey(o.instanceDir);
        // The suffixes are empty when nothing was learned, so a pack with nothing missing keeps
        // the bare input fingerprint. learnedMissing is either a TreeSet or empty, so the joined
        // list and its hash are the same from run to run. This formula is repeated after planning,
        // and both copies must stay identical or the recorded inputs never match.
        String fingerprint = inputFingerprint(o, cfg, modsDir)
                + (learnedMissing.isEmpty() ? "" : "-m" + Integer.toHexString(String.join(",", learnedMissing).hashCode()))
                + (modelCheck.isEmpty() ? "" : "-b" + modelCheck);
        OutputGuard.State rebuildBook = null;
        if (o.rebuildMod != null) {
            rebuildBook = OutputGuard.inspect(o.outputDir != null ? o.outputDir : chaptersDir);
            // Only a book Evtetro generated can have one mod's chapters rebuilt.
            if (rebuildBook == OutputGuard.State.EMPTY || rebuildBook == OutputGuard.State.HAND_MADE) {
                result.message = rebuildBook == OutputGuard.State.EMPTY
                        ? "There's no quest book here yet, so there's nothing to rebuild."
                        : "This quest book is the pack's own, so Evtetro doesn't rebuild its chapters.";
                Log.info(result.message);
                return result;
            }
            // An unedited generated book is already kept up to date as a whole.
            if (rebuildBook == OutputGuard.State.GENERATED_UNTOUCHED && "auto".equalsIgnoreCase(modeSetting)) {
                result.message = "This quest book hasn't been edited, so Evtetro already keeps every chapter of it up to date.";
                Log.info(result.message);
                return result;
            }
        }
        // When nothing that could change the book has changed, answer before scanning the mods.
        if (o.outputDir == null && o.rebuildMod == null
                && ("auto".equalsIgnoreCase(modeSetting) || "once".equalsIgnoreCase(modeSetting))) {
            // This check runs only for the pack's own folder, never for a rebuild, and only in
            // auto or once mode. Other modes always go on to a full run.
            OutputGuard.State state = OutputGuard.inspect(chaptersDir);
            boolean edited = state == OutputGuard.State.HAND_MADE
                    || state == OutputGuard.State.GENERATED_EDITED;
            boolean known;
            // When additions are wanted, the fill record decides. Otherwise this world's unwanted
            // additions are taken out first, and the recorded fingerprints decide.
            if (edited && wantFill(o, cfg)) {
                java.util.Map<String, Object> r = GapFill.readRecord(o.instanceDir);
                // An explicit fillGaps request is never "known", so it always adds the chapters
                // again. Otherwise the run counts as known only when all of these hold: a fill
                // record exists, it was made from these inputs, its added chapters are all still
                // there, and the pack's own chapters are unchanged since.
                known = !o.fillGaps && r != null
                        && fingerprint.equals(Json.str(r, "inputs"))
                        && GapFill.intact(chaptersDir, r)
                        && GapFill.packFingerprint(chaptersDir, r).equals(Json.str(r, "pack"));
                // Added chapters that are gone (or were never added) are put back from the cache
                // when it matches these inputs.
                if (!known && (r == null || !GapFill.intact(chaptersDir, r)) && refillFromCache(o, result, chaptersDir, fingerprint)) {
                    return result;
                }
            } else {
                if (edited && o.worldKnown) {
                    // This branch is reached only when additions aren't wanted, so an open world
                    // drops them before the check.
                    takeOutForWorld(o, result, chaptersDir);
                }
                // && binds tighter than ||, so this reads as four alternatives. First, an
                // untouched generated book recorded under these inputs. Second, an edited book
                // whose staged copy was made from them. Third, an edited book whose uncovered list
                // was recorded under them while no fill record exists. Fourth, "once" mode with
                // any book already present.
                known = state == OutputGuard.State.GENERATED_UNTOUCHED
                        && fingerprint.equals(OutputGuard.recordedInputs(chaptersDir))
                        || edited && fingerprint.equals(OutputGuard.recordedInputs(stagingDir))
                        || edited && uncoveredKnown(o.instanceDir, fingerprint)
                        && GapFill.readRecord(o.instanceDir) == null
                        || "once".equalsIgnoreCase(modeSetting)
                        && state != OutputGuard.State.EMPTY;
            }
            if (known) {
                if (edited) {
                    result.uncoveredMods.addAll(readUncovered(o.instanceDir, fingerprint));
                }
                result.message = "Nothing changed since the last run; quest book left as it is.";
                Log.info(result.message);
                return result;
            }
        }
        // The Minecraft version is needed early to find the vanilla and loader jars.
        McVersion early = o.minecraftVersion;
        if (early == null) {
            // This throwaway PackData exists only to find the version; the full scan below starts
            // from a fresh one. putIfAbsent keeps the first jar seen for each id.
            PackData peek = new PackData();
            for (ModInfo m : Scanner.peekMods(modsDir)) peek.mods.putIfAbsent(m.id, m);
            early = versionFromFtbQuests(peek);
            if (early == null) early = versionFromMods(peek);
        }
        // The finders run only when no sources were given and a version was found. Without one,
        // the vanilla-files warning below follows.
        if (o.vanillaSources.isEmpty() && o.vanillaFinder != null && early != null) {
            o.vanillaSources.addAll(o.vanillaFinder.apply(early));
        }
        if (o.loaderSources.isEmpty() && o.loaderFinder != null && early != null) {
            o.loaderSources.addAll(o.loaderFinder.apply(early));
        }

        PackData data = new PackData();
        // keySet() is a view of the map. Although taken before scanning, it holds every mod the
        // scanner adds below.
        result.mods = data.mods.keySet();
        Scanner scanner = new Scanner(data);
        for (Path p : o.vanillaSources) scanner.scanVanilla(p);
        if (!data.vanillaLoaded) {
            Log.warn("Vanilla game files not found: vanilla recipes are skipped, so crafting tiers are less accurate.");
        }
        for (Path lj : o.loaderSources) scanner.scanLoaderJar(lj);
        scanner.scanModsFolder(modsDir);
        scanner.scanPackExtras(o.instanceDir);
        scanner.finish();
        // What the game itself reported, if a snapshot was taken.
        dev.evtetro.scan.GameSnapshot.apply(o.instanceDir, modsDir, data);
        // Items FTB Quests could not find cannot be put in a quest.
        if (!learnedMissing.isEmpty()) {
            data.missingItems.addAll(learnedMissing);
            data.invalidateCaches();
            Log.info("Leaving out " + learnedMissing.size() + " items FTB Quests could not find in the game");
        }
        // Items the game draws as a missing picture are left out too.
        java.util.Set<String> brokenModels = dev.evtetro.render.ModelCheck.fromLog(o.instanceDir, data);
        if (!brokenModels.isEmpty()) {
            data.missingItems.addAll(brokenModels);
            data.invalidateCaches();
            Log.info("Leaving out " + brokenModels.size() + " items the game shows as a missing picture: "
                    + String.join(", ", new java.util.ArrayList<>(brokenModels).subList(0,
                    Math.min(8, brokenModels.size())))
                    + (brokenModels.size() > 8 ? " and more" : ""));
        }
        Log.info("Scanned " + data.jarsScanned + " jars, " + data.contentMods().size() + " content mods, "
                + data.recipeFiles + " recipe files");

        // Target Minecraft version: explicit flag > FtbQuests jar > other metadata > data-layout guess.
        McVersion mc = o.minecraftVersion;
        // This starts as "the game" for a version that was passed in. Each fallback overwrites it
        // when tried, so when all of them fail mc stays null and the source names the last one
        // tried.
        String mcSource = "the game";
        if (mc == null) { mc = versionFromFtbQuests(data); mcSource = "the FTB Quests jar"; }
        if (mc == null) { mc = versionFromMods(data); mcSource = "mod metadata"; }
        if (mc == null) { mc = data.guessVersionFromData(); mcSource = "recipe file layout"; }
        result.minecraftVersion = mc;
        // NeoForge on 1.20.5+ splits big messages, so the size warning is not needed there.
        result.splitsBigMessages = mc != null
                && mc.atLeast(McVersion.parse("1.20.5"))
                && ("neoforge".equals(o.environment)
                || "cli".equals(o.environment)
                && data.mods.values().stream().anyMatch(m -> "neoforge".equals(m.loader)));

        // The order is: forced format, then the config, then the Minecraft version, then the
        // format found in the existing chapters, and last LANG_SNBT with a warning.
        FtbFormat format = o.format;
        if (format == null) format = FtbFormat.parse(cfg.format);
        if (format == null) format = FtbFormat.forMinecraft(mc);
        if (format == null) format = FtbFormat.sniff(chaptersDir);
        if (format == null) {
            format = FtbFormat.LANG_SNBT;
            Log.warn("Could not tell the Minecraft version; assuming 1.21.x. Set \"format\" in config/evtetro.json if this is wrong.");
        }
        result.format = format;
        Log.info("Minecraft " + (mc == null ? "unknown" : (mc + " (from " + mcSource + ")"))
                + " -> FTB Quests format: " + format.id + " (" + format.description + ")");

        String viewer = recipeViewer(data.loadedModIds);
        if (viewer != null && data.loadedModIds.contains("ftbquests")
                && !data.loadedModIds.contains("ftbxmodcompat")) {
            Log.info("FTB XMod Compat is not installed: clicking an item in the quest book won't open "
                    + viewer + " (FTB Quests needs that mod for it), and recipe pictures aren't clickable.");
        }
        boolean slateInstalled = data.loadedModIds.contains("slate_quests");
        if (!data.loadedModIds.contains("ftbquests")) {
            if (slateInstalled) {
                Log.info("Slate Quests is installed: it turns this book into its own quest book when the world starts.");
            } else {
                Log.warn("FTB Quests is not installed in this pack. The book is still generated, but nothing will show it in game.");
            }
        }
        // With no FTB Quests book yet, a Slate Quests book of the pack's own is left alone.
        if (slateInstalled && o.outputDir == null
                && OutputGuard.inspect(chaptersDir) == OutputGuard.State.EMPTY) {
            ModInfo slateInfo = data.mods.get("slate_quests");
            Path slateJar = slateInfo == null || slateInfo.file == null
                    ? null : modsDir.resolve(slateInfo.file);
            if (dev.evtetro.export.SlateBook.packsOwn(o.instanceDir, slateJar)) {
                result.packBookNote = "This pack has a Slate Quests book of its own (config/slate/quests), "
                        + "so Evtetro leaves it alone.";
                result.message = result.packBookNote;
                Log.info(result.message);
                return result;
            }
        }
        // A hand-made or edited book is the pack's own, unless the mode replaces it or is off.
        OutputGuard.State packBookState = o.outputDir == null
                ? OutputGuard.inspect(chaptersDir) : OutputGuard.State.EMPTY;
        // A preview counts as EMPTY, so it is never treated as the pack's own book. The "replace"
        // and "off" modes and a rebuild all skip the pack's book, so it is neither read nor
        // filled.
        boolean packBookEdited = (packBookState == OutputGuard.State.HAND_MADE
                || packBookState == OutputGuard.State.GENERATED_EDITED)
                && !"replace".equalsIgnoreCase(modeSetting) && !"off".equalsIgnoreCase(modeSetting)
                && o.rebuildMod == null;
        // The mod to rebuild, by id or name.
        ModInfo rebuildForMod = null;
        if (o.rebuildMod != null) {
            // A mod matches by id or by display name, compared trimmed and ignoring case. The
            // first match in data.mods order wins.
            for (ModInfo m : data.mods.values()) {
                if (m.id.equalsIgnoreCase(o.rebuildMod.trim())
                        || (m.name != null && m.name.equalsIgnoreCase(o.rebuildMod.trim()))) {
                    rebuildForMod = m;
                    break;
                }
            }
            // excludeMods entries are compared with the text as given, not with the matched mod's
            // id.
            if (rebuildForMod == null || cfg.excludeMods.stream().anyMatch(
                    x -> x.equalsIgnoreCase(o.rebuildMod.trim()))) {
                result.message = rebuildForMod == null
                        ? "There's no mod called " + o.rebuildMod.trim() + " in this pack."
                        : rebuildForMod.name + " is taken out of the quest book in the settings (excludeMods), "
                        + "so it has no chapters to rebuild.";
                Log.info(result.message);
                return result;
            }
        }
        // A world that doesn't want the added chapters has them taken out while it's open.
        if (packBookEdited && o.worldKnown && !wantFill(o, cfg)) {
            takeOutForWorld(o, result, chaptersDir);
        }
        // The record of the chapters Evtetro added to the pack's own book earlier.
        java.util.Map<String, Object> prevFill = packBookEdited ? GapFill.readRecord(o.instanceDir) : null;
        GapFill.ExistingBook packBook = null;
        if (packBookEdited) {
            try {
                // If the pack book can't be read, packBook stays null: nothing is filled and no
                // uncovered mods are listed.
                packBook = GapFill.read(chaptersDir, prevFill);
            } catch (IOException | RuntimeException readFailure) {
                Log.warn("Could not read the pack's own quest book (" + readFailure.getMessage()
                        + "); not adding anything to it.");
            }
        }
        boolean filling = packBook != null && wantFill(o, cfg);
        // Added chapters that were edited since are left as they are.
        boolean additionsEdited = packBook != null && prevFill != null
                && GapFill.intact(chaptersDir, prevFill) && !GapFill.unedited(chaptersDir, prevFill);
        // Additions count as edited only while they are all still there but differ from what was
        // written. Additions that were removed don't count, so they can be added again.
        if (additionsEdited) {
            result.packBookNote = "The chapters Evtetro added to the pack's quest book were edited "
                    + "since, so they are left as they are.";
            Log.info(result.packBookNote);
            filling = false;
        }
        // The mods the pack's own book already covers.
        java.util.Set<String> covered = new java.util.TreeSet<>();
        if (packBook != null) {
            for (ModInfo m : data.mods.values()) {
                // Mods without namespaces, and vanilla, are never counted as covered.
                if (!m.namespaces.isEmpty() && !m.id.equals("minecraft")
                        && packBook.covers(m.namespaces, m.name)) {
                    covered.add(m.id);
                }
            }
        }
        Config planCfg = cfg;
        if (filling) {
            // Filling plans only what the pack's own book leaves out, in a group of its own.
            planCfg = cfg.copy();
            planCfg.includeVanillaChapter = false;
            planCfg.crossChapterDependencies = false;
            planCfg.excludeMods.addAll(covered);
            planCfg.excludeItems.addAll(packBook.items);
            if (planCfg.chapterGroupName == null || planCfg.chapterGroupName.isBlank()) {
                planCfg.chapterGroupName = "More to explore";
            }
        }

        ReferenceHints refHints = ReferenceHints.EMPTY;
        List<Path> refs = new ArrayList<>(o.referenceSources);
        if (cfg.referencePacksFolder != null && !cfg.referencePacksFolder.isBlank()) {
            Path rf = o.instanceDir.resolve(cfg.referencePacksFolder);
            if (java.nio.file.Files.isDirectory(rf)) refs.add(rf);
        }
        if (!refs.isEmpty()) refHints = ReferenceHints.load(refs);

        Progression prog = Progression.build(data);
        result.data = data;
        result.progression = prog;
        Log.info("Active recipes: " + prog.recipes.size() + " (" + prog.disabledByCondition
                + " disabled by conditions, " + prog.droppedUnknownType + " for missing mods, "
                + prog.unusable + " unusable), " + prog.stations.size() + " machine recipe types");

        long tPlan = System.currentTimeMillis();
        Planner planner = new Planner(planCfg, data, prog, refHints);
        boolean pictures = cfg.wantsPictures() && Pictures.wanted(data);
        // This is the status shown in the report: "off" by setting, "none" while pictures are on,
        // or the reason pictures aren't wanted here.
        Pictures.lastStatus = !cfg.wantsPictures()
                ? "off (descriptionStyle or recipePictures)"
                : pictures ? "none"
                : Pictures.shown != null
                ? "none: the game can't show Evtetro's pictures here (see the log), "
                + "so recipes are written in words"
                : "none: Evtetro isn't in this instance's mods folder, and the game needs it to show the pictures";
        // A preview keeps its pictures in a sibling folder: out/preview gets out/preview-pictures.
        Pictures pics = !pictures ? null
                : o.outputDir == null ? Pictures.create(o.instanceDir, data, prog)
                // A preview elsewhere keeps its pictures beside its output folder
                : Pictures.createIn(o.outputDir.toAbsolutePath().normalize()
                .resolveSibling(o.outputDir.getFileName() + "-pictures"), data, prog);
        if (pics != null) {
            // Click-to-recipe needs FTB XMod Compat and JEI or REI.
            pics.clickable = cfg.clickablePictures
                    && format != FtbFormat.INLINE_SNBT
                    && data.loadedModIds.contains("ftbxmodcompat")
                    && (data.loadedModIds.contains("jei") || data.loadedModIds.contains("roughlyenoughitems"));
            if (pics.clickable) Log.info("Recipe pictures open the item's recipes when clicked (FTB XMod Compat)");
        }
        planner.pictures = pics;
        planner.inGame = !"cli".equals(o.environment);
        if (filling) {
            planner.covered.addAll(covered);
        }
        Book book;
        // finish runs only after a successful plan, while close always runs.
        try {
            book = planner.plan();
            if (pics != null) pics.finish();
        } finally {
            // Closed even when planning fails.
            if (pics != null) pics.close();
        }
        // The pictures just drawn are among the inputs, so they are taken again.
        if (pics != null && o.outputDir == null) {
            // This must be built exactly as the first fingerprint. The pictures just drawn change
            // Pictures.fingerprint, so the value taken before planning would not match on the next
            // run. It is only retaken for the pack's own folder.
            fingerprint = inputFingerprint(o, cfg, modsDir)
                    + (learnedMissing.isEmpty() ? "" : "-m" + Integer.toHexString(String.join(",", learnedMissing).hashCode()))
                    + (modelCheck.isEmpty() ? "" : "-b" + modelCheck);
        }
        Log.debug("Planning took " + (System.currentTimeMillis() - tPlan) + " ms");
        // A filled book keeps its by-mod layout. A failure in the journey layout leaves the
        // planned book as it was.
        if (cfg.journey() && !filling) {
            try {
                Journey journey = Journey.build(data, prog, book, o.instanceDir);
                dev.evtetro.analysis.JourneyBook.apply(book, journey, data, prog, planCfg, o.instanceDir);
            } catch (RuntimeException e) {
                // The book stays laid out by mod; the first Evtetro frame of the trace is logged.
                var at = java.util.Arrays.stream(e.getStackTrace())
                        .filter(x -> x.getClassName().startsWith("dev.evtetro"))
                        .findFirst().orElse(null);
                Log.warn("Could not lay the book out as a journey, so it is by mod: " + e
                        + (at == null ? "" : " at " + at));
            }
        }
        // This runs after the journey layout, so it checks the quests that will actually be
        // written.
        int dropped = checkItems(book, data);
        if (dropped > 0) Log.info("Left out " + dropped + " quests for items the game doesn't have");

        try {
            java.nio.file.Files.deleteIfExists(
                    o.instanceDir.resolve("evtetro/whats_new.json"));
        } catch (IOException e) {
            Log.debug("Could not remove evtetro/whats_new.json: " + e.getMessage());
        }
        // The overrides folder is set before the language is loaded.
        Lang.overrides = o.instanceDir.resolve("config/evtetro/lang");
        Lang lang = Lang.get(cfg.languageCode());
        if (!lang.isEnglish()) {
            lang.localize(book);
            Log.info("Quest text written in " + Lang.nativeName(lang.code()));
        }
        Rails.add(book, cfg.theme());
        // Rails are added to filled chapters too, but the decoration is not.
        if (!filling && cfg.theme().decorated()) {
            dev.evtetro.book.BookGlow.add(book, cfg.theme());
        }
        result.book = book;

        Path backupsDir = o.instanceDir.resolve("evtetro/backups");
        // The fill path writes and reports on its own and skips everything below. chapterMods
        // stays null, so book_mods.json keeps its previous chapter map.
        if (filling) {
            fillGaps(o, result, book, planCfg, format, chaptersDir, packBook, prevFill, fingerprint, data, backupsDir);
            result.report = writeReport(o, data, prog, book, result, mcSource, System.currentTimeMillis() - start);
            return result;
        }
        // Name the mods the pack's own book doesn't cover.
        if (packBook != null) {
            // When the additions were edited no chapters are walked, so an empty list is recorded.
            // Mod names are listed once each.
            for (Book.Chapter c : additionsEdited ? List.<Book.Chapter>of() : book.chapters) {
                ModInfo m = c.modId == null ? null : data.mods.get(c.modId);
                if (m == null || covered.contains(m.id)) continue;
                if (!result.uncoveredMods.contains(m.name)) result.uncoveredMods.add(m.name);
            }
            // This is stamped with these inputs; the check at the start of the next run reads it.
            writeUncovered(o.instanceDir, fingerprint, result.uncoveredMods);
            if (!additionsEdited) {
                result.packBookNote = result.uncoveredMods.isEmpty()
                        ? "The pack's own quest book covers every mod Evtetro has quests for."
                        : "The pack's own quest book doesn't cover "
                        + String.join(", ", result.uncoveredMods)
                        + ". fillGaps is \"" + cfg.fillGaps + "\" (ask: offered in chat; "
                        + "yes: chapters are added for them).";
            }
        }

        FtbExporter exporter = new FtbExporter(format, cfg);
        exporter.forSlate = data.loadedModIds.contains("slate_quests");
        Map<String, String> files = exporter.export(book);
        // importFp is built from the scanned content (mods with versions, recipe counts, settings,
        // format), while fingerprint is built from files. The pictures folder is appended, so
        // moving that folder also counts as a change.
        String importFp = fingerprint(data, cfg, format) + (pics == null ? "" : "#pictures=" + pics.folder());

        if (rebuildForMod != null) {
            // Rebuild replaces only the named mod's chapters.
            rebuildOne(o, result, book, data, exporter, files, format, rebuildForMod, rebuildBook, backupsDir);
            result.report = writeReport(o, data, prog, book, result, mcSource, System.currentTimeMillis() - start);
            return result;
        }

        // Which chapters draw on which mods, recorded in book_mods.json.
        Map<String, List<String>> chapterMods = new LinkedHashMap<>();
        for (Book.Chapter c : book.chapters) {
            List<String> mods = modsOf(c, data);
            // Chapters that draw on no mod are left out of book_mods.json.
            if (!mods.isEmpty()) chapterMods.put(exporter.chapterId(c), mods);
        }

        // Write the book, or stage it beside the pack's own quests.
        try {
            if (o.outputDir != null) {
                OutputGuard.State st = OutputGuard.inspect(o.outputDir);
                // A preview folder is written only when it is empty or holds an untouched
                // generated book, unless --force is given.
                if (st != OutputGuard.State.EMPTY && st != OutputGuard.State.GENERATED_UNTOUCHED && !o.force) {
                    result.message = "Not writing to " + o.outputDir
                            + ": it contains quests Evtetro did not generate (or that were edited). "
                            + "Use --force to overwrite (a backup is made first).";
                    Log.warn(result.message);
                } else {
                    OutputGuard.write(o.outputDir, files, importFp, fingerprint, format.id, Evtetro.version(), backupsDir);
                    result.wrote = true;
                    result.writtenTo = o.outputDir;
                    result.chapterMods = chapterMods;
                }
            } else {
                switch (OutputGuard.decide(chaptersDir, modeSetting, importFp)) {
                    case WRITE:
                        // The final flag is true only in "replace" mode.
                        OutputGuard.write(chaptersDir, files, importFp, fingerprint, format.id, Evtetro.version(), backupsDir, "replace".equalsIgnoreCase(modeSetting));
                        result.wrote = true;
                        result.writtenTo = chaptersDir;
                        result.chapterMods = chapterMods;
                        result.replacedOnce = "replace".equalsIgnoreCase(modeSetting);
                        break;
                    case STAGE:
                        // A staging copy already made from these contents isn't written again. The
                        // null means no backup is made for the staging folder.
                        if (!OutputGuard.stagingIsCurrent(stagingDir, importFp)) {
                            OutputGuard.write(stagingDir, files, importFp, fingerprint, format.id, Evtetro.version(), null);
                        }
                        result.staged = true;
                        result.writtenTo = stagingDir;
                        result.message = "This pack already has quests that were made or edited by hand, "
                                + "so they were left alone. A freshly generated book is in " + stagingDir
                                + " - copy it into config/ftbquests/quests to use it.";
                        Log.info(result.message);
                        break;
                    case SKIP:
                        result.message = "Quest book is up to date (mode: " + modeSetting + ").";
                        break;
                }
            }
        } catch (IOException e) {
            result.message = "Failed to write quest files: " + e.getMessage();
            Log.warn(result.message);
        }
        if (result.wrote) {
            // On success this replaces any message set above.
            result.message = "Wrote " + book.chapters.size() + " chapters / "
                    + book.questCount() + " quests to " + result.writtenTo;
            Log.info(result.message);
        }

        result.report = writeReport(o, data, prog, book, result, mcSource, System.currentTimeMillis() - start);
        return result;
    }

    /**
     * The mods a chapter draws on: its own mod, or for the shared journey chapters and the mixed
     * chapter, the owners of what its quests are about.
     */
    static List<String> modsOf(Book.Chapter c, PackData data) {
        // A chapter's own mod wins. Chapters other than the shared journey ones and "misc" with no
        // mod return an empty list.
        if (c.modId != null) return List.of(c.modId);
        // the shared chapters (key journey/shared/*) and the mixed chapter (key "misc") have no mod each
        if (!c.key.startsWith("journey/shared/") && !c.key.equals("misc")) return List.of();
        LinkedHashSet<String> mods = new LinkedHashSet<>();
        for (Book.Quest q : c.quests) {
            String s = subject(q);
            if (s == null) continue;
            // The id is the part after '|'. Example: "item|foo:gear" gives "foo:gear", so the
            // namespace is "foo", and the owner comes from namespaceOwner or is "foo" itself.
            // Vanilla is never listed, and the LinkedHashSet keeps first-seen order without
            // duplicates.
            String id = s.substring(s.indexOf('|') + 1);
            String ns = dev.evtetro.util.Names.namespace(id);
            String owner = data.namespaceOwner.getOrDefault(ns, ns);
            if (!owner.equals("minecraft")) mods.add(owner);
        }
        return new ArrayList<>(mods);
    }

    /** What a quest is about: {@code kind|id} for its item or its first task with a namespaced target, or null. */
    static String subject(Book.Quest q) {
        // The quest's own item comes first. Tasks without a namespaced target, and task kinds not
        // listed, are passed over for the next task.
        if (q.item != null && q.item.contains(":")) return "item|" + q.item;
        for (Book.Task t : q.tasks) {
            if (t.target == null || !t.target.contains(":")) continue;
            switch (t.kind) {
                case ITEM:
                    return "item|" + t.target;
                case ADVANCEMENT:
                    return "advancement|" + t.target;
                case KILL:
                case OBSERVE_ENTITY:
                    return "entity|" + t.target;
                case STRUCTURE:
                    return "structure|" + t.target;
                case BIOME:
                    return "biome|" + t.target;
                case DIMENSION:
                    return "dimension|" + t.target;
                default:
                    break;
            }
        }
        return null;
    }

    /** Replaces one mod's chapters in the written book, leaving the rest of it as it is. */
    private static void rebuildOne(Options o, Result result, Book book, PackData data,
                                   FtbExporter exporter, Map<String, String> files, FtbFormat format,
                                   ModInfo mod, OutputGuard.State state, Path backupsDir) {
        Path questsDir = o.outputDir != null ? o.outputDir : o.instanceDir.resolve("config/ftbquests/quests");
        result.rebuiltMod = mod.name != null ? mod.name : mod.id;
        // The chapters the mod has now, and (from book_mods.json) the ones it had before.
        java.util.Set<String> fresh = new java.util.LinkedHashSet<>();
        for (Book.Chapter c : book.chapters) {
            // These are the chapter ids as the exporter assigns them now. before holds every
            // recorded chapter whose mod list has this id.
            if (modsOf(c, data).contains(mod.id)) fresh.add(exporter.chapterId(c));
        }
        java.util.Set<String> before = new java.util.HashSet<>();
        java.util.Map<String, Object> record = readBookMods(o.instanceDir);
        java.util.Map<String, Object> chapterMods = record == null ? null : Json.asMap(record.get("chapters"));
        if (chapterMods != null) {
            for (java.util.Map.Entry<String, Object> e : chapterMods.entrySet()) {
                List<Object> l = Json.asList(e.getValue());
                if (l != null && l.stream().anyMatch(m -> mod.id.equals(String.valueOf(m)))) before.add(e.getKey());
            }
        }
        Log.debug("Rebuilding " + mod.id + ": " + fresh.size() + " chapters now " + fresh
                + ", " + before.size() + " before " + before);
        // With no chapters now and none before, nothing is written.
        if (fresh.isEmpty() && before.isEmpty()) {
            result.message = "Evtetro has no chapters for " + result.rebuiltMod + ", so there's nothing to rebuild.";
            Log.info(result.message);
            return;
        }
        try {
            result.rebuilt = ModRebuild.apply(questsDir, files, format, fresh, before, backupsDir);
            // An untouched book stays untouched after the rebuild.
            if (state == OutputGuard.State.GENERATED_UNTOUCHED) OutputGuard.resign(questsDir);
            result.wrote = true;
            result.writtenTo = questsDir;
            result.message = "Rebuilt the chapters of " + result.rebuiltMod + " ("
                    + String.join(", ", result.rebuilt.replaced)
                    + (result.rebuilt.added.isEmpty() ? "" : "; added " + String.join(", ", result.rebuilt.added))
                    + (result.rebuilt.removed.isEmpty() ? "" : "; took out " + String.join(", ", result.rebuilt.removed))
                    + "). The rest of the book is as it was"
                    + (result.rebuilt.backup == null ? "." : "; a backup is in " + result.rebuilt.backup + ".");
            Log.info(result.message);
        } catch (IOException | RuntimeException e) {
            result.rebuilt = null;
            result.message = "Could not rebuild the chapters of " + result.rebuiltMod + ": " + e.getMessage();
            Log.warn(result.message);
        }
    }

    /** Reads {@code evtetro/book_mods.json}, or null when there is none or it can't be read. */
    private static java.util.Map<String, Object> readBookMods(Path instanceDir) {
        Path f = instanceDir.resolve(BOOK_MODS);
        try {
            return java.nio.file.Files.isRegularFile(f) ? Json.asMap(Json.parse(
                    java.nio.file.Files.readString(f, java.nio.charset.StandardCharsets.UTF_8))) : null;
        } catch (IOException | RuntimeException e) {
            // Any failure, including a malformed file, gives null.
            return null;
        }
    }

    /**
     * Reads {@code evtetro/missing_items.json}, adding the items FTB Quests reported missing
     * when it re-saved the book.
     */
    static Set<String> learnMissingItems(Path instanceDir, Path chaptersDir) {
        Path file = instanceDir.resolve("evtetro/missing_items.json");
        // A TreeSet, so callers get the items sorted; the fingerprint relies on that.
        Set<String> known = new TreeSet<>();
        try {
            if (java.nio.file.Files.isRegularFile(file)) {
                List<Object> l = Json.asList(Json.tryParse(java.nio.file.Files.readString(file)));
                if (l != null) {
                    for (Object x : l) known.add(String.valueOf(x));
                }
            }
            // A chapter file (other than a look note) newer than Evtetro's marker means the
            // book was re-saved after it was written.
            Path marker = chaptersDir.resolve(".evtetro.json");
            Path chapters = chaptersDir.resolve("chapters");
            if (java.nio.file.Files.isRegularFile(marker) && java.nio.file.Files.isDirectory(chapters)) {
                long markerTime = java.nio.file.Files.getLastModifiedTime(marker).toMillis();
                boolean resaved;
                try (java.util.stream.Stream<Path> st = java.nio.file.Files.list(chapters)) {
                    // more than two seconds after the marker
                    resaved = st.anyMatch(p -> {
                        // Look notes don't count as a re-save.
                        if (dev.evtetro.export.LookNote.isNote(p)) {
                            return false;
                        }
                        try {
                            // Only a file more than 2000 ms newer than the marker counts. A file
                            // whose time can't be read counts as not re-saved.
                            return java.nio.file.Files.getLastModifiedTime(p).toMillis() > markerTime + 2000L;
                        } catch (IOException readError) {
                            return false;
                        }
                    });
                }
                if (resaved) {
                    Set<String> fresh = OutputGuard.missingItems(chaptersDir);
                    // The file is rewritten only when something new was added. The logged count is
                    // every item reported, including ones already known.
                    if (known.addAll(fresh)) {
                        java.nio.file.Files.createDirectories(file.getParent());
                        java.nio.file.Files.writeString(file, Json.write(new ArrayList<>(known)));
                        Log.info("FTB Quests could not find " + fresh.size() + " items; "
                                + "they will be left out: " + String.join(", ", fresh));
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // On failure, the items read so far are still returned.
            Log.debug("Could not check for missing items: " + e.getMessage());
        }
        return known;
    }

    /** Lang keys in braces become the text they name, with formatting codes removed. */
    static String readable(PackData data, String text) {
        if (text == null) return "";
        // Each "{key}" is replaced by its lang text with every "§" and the character after it
        // removed. Example: "{block.foo.gear}" with lang text "§6Gear" becomes "Gear". A key with
        // no lang entry stays as the key without its braces. quoteReplacement keeps '$' and '\' in
        // lang text from being read as group references.
        Matcher m = java.util.regex.Pattern.compile("\\{([^{}]+)}").matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String v = data.lang.get(m.group(1));
            m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(
                    v != null ? v.replaceAll("§.", "") : m.group(1)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** The recipe viewer to name when FTB XMod Compat is missing, or null if none is installed. */
    public static String recipeViewer(Set<String> loadedModIds) {
        // When several viewers are installed, JEI is named first, then REI, then EMI.
        if (loadedModIds.contains("jei")) return "JEI";
        if (loadedModIds.contains("roughlyenoughitems")) return "REI";
        if (loadedModIds.contains("emi")) return "EMI";
        return null;
    }

    /**
     * The Minecraft version of the pack, from the FTB Quests mod. Falls back to deriving it from the
     * FTB Quests version number, whose four-digit form encodes it: 2101 means 1.21.1.
     */
    static McVersion versionFromFtbQuests(PackData data) {
        ModInfo ftbq = data.mods.get("ftbquests");
        if (ftbq == null) return null;
        if (ftbq.minecraft != null) return ftbq.minecraft;
        return fromFtbVersionNumber(ftbq.version);
    }

    static McVersion fromFtbVersionNumber(String version) {
        if (version == null || version.isBlank()) return null;
        // The head is the text before the first '.', '+' or '-'. Example: "2101.1.3" gives a head
        // of 2101, so 21 is the minor and 1 the patch, giving "1.21.1". "2100.2" gives "1.21",
        // with no patch.
        String head = version.split("[.+\\-]")[0];
        try {
            int n = Integer.parseInt(head);
            if (n >= 1000 && n < 10000) {  // four digits: minor * 100 + patch
                return McVersion.parse("1." + (n / 100) + (n % 100 == 0 ? "" : "." + (n % 100)));
            }
            // a two-digit head from 24 up is read as a version itself
            return n >= 24 && n < 100 ? McVersion.parse(version) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The newest plausible Minecraft version any mod's metadata names. */
    static McVersion versionFromMods(PackData data) {
        McVersion best = null;
        for (ModInfo m : data.mods.values()) {
            // Only plausible versions count, and a tie keeps the first found.
            if (m.minecraft != null && m.minecraft.isPlausibleMinecraft()
                    && (best == null || m.minecraft.compareTo(best) > 0)) best = m.minecraft;
        }
        return best;
    }

    /**
     * A cheap staleness signature of the run's inputs: settings, the game snapshot, and the files of
     * the mods folder and data-bearing folders by size and modification time.
     */
    static String inputFingerprint(Options o, Config cfg, Path modsDir) {
        StringBuilder sb = new StringBuilder();
        // o.format and o.minecraftVersion are the overrides as given, appended as "null" when
        // absent. Passing or dropping one of those flags counts as a change of inputs.
        sb.append(Evtetro.version()).append('|').append(cfg.fingerprint())
                .append('|').append(o.format).append('|').append(o.minecraftVersion).append('|');
        List<Path> roots = new ArrayList<>();
        roots.add(modsDir);
        // data-bearing trees: KubeJS (data/+assets/), datapacks, global packs, OpenLoader, Paxi, and
        // any configured reference-packs folder
        for (String extra : new String[]{"kubejs/data", "kubejs/assets", "datapacks", "global_packs",
                "config/openloader", "config/paxi",
                cfg.referencePacksFolder == null ? "" : cfg.referencePacksFolder}) {
            if (!extra.isEmpty()) roots.add(o.instanceDir.resolve(extra));
        }
        // The pictures and whether the game can show them.
        if (cfg.wantsPictures()) {
            java.util.function.Supplier<Boolean> shown = Pictures.shown;
            sb.append("pictures=").append(Pictures.fingerprint(o.instanceDir))
                    .append(shown == null ? "" : (Boolean.TRUE.equals(shown.get()) ? ":shown" : ":not-shown"))
                    .append(';');
        }
        // the game snapshot, by size and time
        Path snapshot = o.instanceDir.resolve("evtetro/game_snapshot.json");
        try {
            if (java.nio.file.Files.isRegularFile(snapshot)) {
                // Only the snapshot's size and modification time are used; its contents are not
                // read here.
                sb.append("snapshot=").append(java.nio.file.Files.size(snapshot)).append(':')
                        .append(java.nio.file.Files.getLastModifiedTime(snapshot).toMillis()).append(';');
            }
        } catch (java.io.IOException e) { sb.append("snapshot=?;"); }
        for (Path root : roots) {
            if (!java.nio.file.Files.isDirectory(root)) continue;
            // The mods folder is read one level deep, so only files directly in it count. Other
            // trees are read up to 12 levels. A tree that doesn't exist adds nothing, while an
            // empty one still adds its name.
            try (java.util.stream.Stream<Path> s = java.nio.file.Files.walk(root,
                    root.equals(modsDir) ? 1 : 12)) {
                List<String> entries = new ArrayList<>();
                for (Path p : (Iterable<Path>) s.filter(java.nio.file.Files::isRegularFile)::iterator) {
                    entries.add(root.relativize(p) + ":" + java.nio.file.Files.size(p) + ":"
                            + java.nio.file.Files.getLastModifiedTime(p).toMillis());
                }
                // Entries are sorted so the order Files.walk returns doesn't change the result.
                // Each entry is relative path, size and modification time, such as
                // "a.jar:2048:1234". A touched file therefore counts as changed even at the same
                // size.
                entries.sort(null);
                // Trees are keyed by their last folder name only, so kubejs/data and kubejs/assets
                // appear as "data" and "assets".
                sb.append(root.getFileName()).append('=').append(String.join(",", entries)).append(';');
            } catch (IOException e) { sb.append(root).append("=?;"); }
        }
        // the length and the hash of the reversed string make accidental collisions less likely
        String s = sb.toString();
        // The fingerprint is three hex parts joined by "-": the hash of the whole signature
        // string, its length, and the hash of the reversed string. Two different input lists give
        // the same result only if all three agree. Any change to how sb is built changes every
        // fingerprint, so every stored record looks stale on the next run.
        return Integer.toHexString(s.hashCode()) + "-" + Integer.toHexString(s.length())
                + "-" + Integer.toHexString(new StringBuilder(s).reverse().toString().hashCode());
    }

    /** A signature of what the book is made from: mods, recipes, settings, format and what the game reported. */
    static String fingerprint(PackData data, Config cfg, FtbFormat format) {
        TreeSet<String> mods = new TreeSet<>();
        // Mods are sorted, so scan order doesn't matter. Recipes are counted, not compared, so a
        // changed recipe with the same count gives the same value.
        for (ModInfo m : data.mods.values()) mods.add(m.id + "@" + m.version);
        String s = String.join(";", mods) + "#" + data.recipes.size()
                + "#" + cfg.fingerprint() + "#" + format.id + "#" + Evtetro.version() + "#"
                + new TreeSet<>(data.missingItems)
                + "#" + data.brewing.size()
                + "#" + data.recipesFromGame.size() + "#" + data.recipesChangedByGame.size();
        return Integer.toHexString(s.hashCode()) + "-"
                + Integer.toHexString(new StringBuilder(s).reverse().toString().hashCode());
    }

    /** One line on the game snapshot, for the report. */
    static String snapshotLine(PackData data) {
        // "used|<taken>|<fromGame>|<unused>|<brewing>|<changed>(|<tags>)", "stale|<taken>" or another status
        String st = data.snapshotStatus == null ? "none" : data.snapshotStatus;
        // Example: "used|T|12|3|4" reads "taken T; 12 recipes no mod file has, 0 changed by
        // scripts or datapacks, 3 the game doesn't use, 4 brewing recipes". Part 5 defaults to 0,
        // and part 6 is shown only when present and not "0".
        String[] p = st.split("\\|");
        switch (p[0]) {
            case "used":
                StringBuilder s = new StringBuilder("taken " + p[1] + "; "
                        + p[2] + " recipes no mod file has, ");
                List<String> added = new ArrayList<>(data.recipesFromGame);
                if (!added.isEmpty()) {
                    s.append("(e.g. ")
                            .append(String.join(", ", added.subList(0, Math.min(5, added.size()))))
                            .append("), ");
                }
                s.append(p.length > 5 ? p[5] : "0").append(" changed by scripts or datapacks, ");
                List<String> changed = new ArrayList<>(data.recipesChangedByGame);
                if (!changed.isEmpty()) {
                    s.append("(e.g. ")
                            .append(String.join(", ", changed.subList(0, Math.min(5, changed.size()))))
                            .append("), ");
                }
                s.append(p[3]).append(" the game doesn't use, ").append(p[4]).append(" brewing recipes");
                if (p.length > 6 && !p[6].equals("0")) {
                    s.append(", item tags as the game has them (").append(p[6]).append(")");
                }
                return s.toString();
            case "stale":
                return "taken " + p[1] + " with different mods, so not used; it is refreshed "
                        + "when a world loads";
            case "unreadable":
                return "could not be read; load a world to write a new one";
            default:
                return "none yet. When a world loads, Evtetro reads the game's recipes and "
                        + "brewing and updates the book with recipes mods register in code, brewing, "
                        + "and recipes changed by pack scripts";
        }
    }


    /**
     * Adds Evtetro-authored chapters to the pack's own quest book for mods it does not cover,
     * never touching what is there. A backup is made first and restored if adding fails.
     */
    private static void fillGaps(Options o, Result result, Book book, Config planCfg, FtbFormat format,
                                 Path chaptersDir, GapFill.ExistingBook packBook,
                                 java.util.Map<String, Object> prevFill, String fingerprint,
                                 PackData data, Path backupsDir) {
        // Quests in the mixed chapter for mods the pack's own book refers to are dropped.
        for (Book.Chapter c : new ArrayList<>(book.chapters)) {
            // This loop walks a copy because emptied chapters are removed from book.chapters
            // inside it.
            if (!c.key.equals("misc")) continue;
            java.util.Set<Book.Quest> gone = new java.util.HashSet<>();
            for (Book.Quest q : c.quests) {
                // Keys of the form "mod/<id>/..." name their mod, and a third segment is required.
                // A quest goes when any of its mod's namespaces appears among the pack book's
                // refs.
                String[] parts = q.key.split("/");
                ModInfo m = parts.length > 2 && parts[0].equals("mod")
                        ? data.mods.get(parts[1]) : null;
                if (m != null && m.namespaces.stream().anyMatch(packBook.refs::containsKey)) gone.add(q);
            }
            c.quests.removeAll(gone);
            // Dependencies on dropped quests are removed so nothing points at a quest that isn't
            // written.
            for (Book.Quest q : c.quests) q.dependencies.removeAll(gone);
            if (c.quests.isEmpty()) book.chapters.remove(c);
        }
        // Without a chapter for a mod, nothing is added.
        if (book.chapters.stream().noneMatch(c -> c.modId != null)) {
            // With only a mixed chapter left, the book becomes empty. It still goes through the
            // steps below, which take out the earlier additions and record an empty fill.
            book.chapters.clear();
        }
        // Ungrouped chapters first, then the grouped ones.
        List<Book.Chapter> ordered = new ArrayList<>();
        // Streams keep the chapters' order within each part.
        book.chapters.stream().filter(c -> c.group == null).forEach(ordered::add);
        book.chapters.stream().filter(c -> c.group != null).forEach(ordered::add);
        book.chapters.clear();
        book.chapters.addAll(ordered);
        // Added chapter files get the "qw_" prefix.
        List<String> names = new ArrayList<>();
        for (Book.Chapter c : book.chapters) {
            // Every added chapter gets the prefix, and a blank filename becomes "qw_chapter".
            c.filename = "qw_"
                    + (c.filename == null || c.filename.isBlank() ? "chapter" : c.filename);
            ModInfo m = c.modId == null ? null : data.mods.get(c.modId);
            if (m != null && !names.contains(m.name)) names.add(m.name);
        }
        FtbExporter exporter = new FtbExporter(format, planCfg, "evtetro-fill");
        exporter.forSlate = data.loadedModIds.contains("slate_quests");
        Map<String, String> files = exporter.export(book);
        Path backup = null;
        try {
            // The backup comes before any change. If the backup itself fails, backup stays null
            // and nothing has been touched yet.
            backup = OutputGuard.backup(chaptersDir, backupsDir);
            // Earlier additions are removed first, so filling again replaces them instead of
            // adding them twice.
            if (prevFill != null) GapFill.remove(chaptersDir, prevFill);
            java.util.Map<String, Object> record = GapFill.apply(chaptersDir, files, format, packBook);
            record.put("inputs", fingerprint);
            // The pack fingerprint is taken after apply, against the new record.
            record.put("pack", GapFill.packFingerprint(chaptersDir, record));
            record.put("mods", names);
            GapFill.writeRecord(o.instanceDir, record);
            // Filled: nothing is left uncovered.
            writeUncovered(o.instanceDir, fingerprint, List.of());
            // Cached, so the chapters can be put back without planning them again
            GapFill.writeCache(o.instanceDir, fingerprint, format, files, names, book.chapters.size());
            result.wrote = true;
            result.filled = true;
            result.addedChapters = book.chapters.size();
            result.writtenTo = chaptersDir;
            result.uncoveredMods.addAll(names);
            result.message = book.chapters.isEmpty()
                    ? "The pack's own quest book already covers every mod; nothing to add."
                    : "Added " + book.chapters.size() + " chapters to the pack's own quest book, for "
                    + String.join(", ", names)
                    + ". Nothing in the pack's own chapters was changed.";
            result.packBookNote = "chapters added for the mods it doesn't cover (fillGaps). "
                    + "Backup: " + backup;
        } catch (IOException | RuntimeException e) {
            if (backup != null) {
                try { OutputGuard.restore(backup, chaptersDir); } catch (IOException ignored) { }
            }
            result.message = "Could not add chapters to the pack's own quest book ("
                    + e.getMessage() + "); it was left as it was.";
        }
        Log.info(result.message);
    }

    /**
     * Takes the chapters added to the pack's own book out while a world that hasn't asked for them
     * is open. Added chapters that were edited by hand stay.
     */
    static boolean takeOutForWorld(Options o, Result result, Path chaptersDir) {
        java.util.Map<String, Object> record = GapFill.readRecord(o.instanceDir);
        if (record == null) return false;
        // Additions that are all still there but were edited by hand stay. Missing or unedited
        // ones are taken out.
        if (GapFill.intact(chaptersDir, record) && !GapFill.unedited(chaptersDir, record)) {
            Log.info("The chapters Evtetro added were edited by hand, so they stay in "
                    + "the quest book in every world.");
            return false;
        }
        List<String> mods = new ArrayList<>();
        List<Object> names = Json.asList(record.get("mods"));
        if (names != null) names.forEach(x -> mods.add(String.valueOf(x)));
        try {
            GapFill.remove(chaptersDir, record);
            java.nio.file.Files.deleteIfExists(o.instanceDir.resolve("evtetro/gap_fill.json"));
            // The mods are uncovered again.
            writeUncovered(o.instanceDir, Json.str(record, "inputs"), mods);
            result.takenOut = true;
            Log.info("This world hasn't asked for the chapters Evtetro added in another "
                    + "world, so they are out of the quest book while it's open.");
            return true;
        } catch (IOException | RuntimeException e) {
            Log.warn("Could not take the added chapters out for this world: " + e.getMessage());
            return false;
        }
    }

    /** Puts added chapters back from the cache made when they were planned, if it matches these inputs. */
    static boolean refillFromCache(Options o, Result result, Path chaptersDir, String fingerprint) {
        java.util.Map<String, Object> cache = GapFill.readCache(o.instanceDir, fingerprint);
        FtbFormat cacheFormat = cache == null ? null : FtbFormat.parse(Json.str(cache, "format"));
        // No cache for these inputs, or a format that can't be parsed, gives false, and the caller
        // goes on to plan normally.
        if (cacheFormat == null) return false;
        Map<String, String> files = new LinkedHashMap<>();
        Json.asMap(cache.get("files")).forEach((name, text) -> files.put(name, String.valueOf(text)));
        List<String> mods = new ArrayList<>();
        List<Object> names = Json.asList(cache.get("mods"));
        if (names != null) names.forEach(x -> mods.add(String.valueOf(x)));
        try {
            java.util.Map<String, Object> old = GapFill.readRecord(o.instanceDir);
            // Earlier additions come out before the pack book is read, so they aren't counted as
            // the pack's own.
            if (old != null) GapFill.remove(chaptersDir, old);
            GapFill.ExistingBook pack = GapFill.read(chaptersDir, null);
            java.util.Map<String, Object> record = GapFill.apply(chaptersDir, files, cacheFormat, pack);
            record.put("inputs", fingerprint);
            record.put("pack", GapFill.packFingerprint(chaptersDir, record));
            record.put("mods", mods);
            GapFill.writeRecord(o.instanceDir, record);
            writeUncovered(o.instanceDir, fingerprint, List.of());
        } catch (IOException | RuntimeException e) {
            // On false the caller continues with a full run.
            Log.warn("Could not put the added chapters back (" + e.getMessage() + "); making them again.");
            return false;
        }
        result.wrote = true;
        result.filled = true;
        result.format = cacheFormat;
        // A missing count reads as 0.
        result.addedChapters = (int) Json.num(cache, "chapters", 0.0);
        result.writtenTo = chaptersDir;
        result.uncoveredMods.addAll(mods);
        result.message = "Put the chapters for " + String.join(", ", mods)
                + " back in the pack's quest book (this world asked for them).";
        Log.info(result.message);
        return true;
    }

    /** The mods the pack's own quest book didn't cover, as last recorded. */
    public static List<String> lastUncovered(Path instanceDir) {
        return readUncovered(instanceDir, null);
    }

    /** Whether the uncovered mods were recorded under these inputs. */
    private static boolean uncoveredKnown(Path instanceDir, String fingerprint) {
        try {
            java.util.Map<String, Object> m = Json.asMap(Json.parse(java.nio.file.Files.readString(
                    instanceDir.resolve(UNCOVERED), StandardCharsets.UTF_8)));
            return m != null && fingerprint.equals(Json.str(m, "inputs"));
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Takes out the chapters Evtetro added to the pack's own quest book, after making a backup
     * that is restored if taking them out fails.
     */
    public static Result undoFill(Path instanceDir) {
        Result result = new Result();
        Path chaptersDir = instanceDir.resolve("config/ftbquests/quests");
        java.util.Map<String, Object> record = GapFill.readRecord(instanceDir);
        if (record == null) {
            result.message = "Evtetro hasn't added any chapters to this pack's quest book.";
            return result;
        }
        List<String> mods = new ArrayList<>();
        List<Object> names = Json.asList(record.get("mods"));
        if (names != null) names.forEach(x -> mods.add(String.valueOf(x)));
        Path backup = null;
        try {
            // The backup is made before any change and is restored if taking the chapters out
            // fails.
            backup = OutputGuard.backup(chaptersDir, instanceDir.resolve("evtetro/backups"));
            GapFill.remove(chaptersDir, record);
            Files.deleteIfExists(instanceDir.resolve("evtetro/gap_fill.json"));
            // The mods are uncovered again.
            writeUncovered(instanceDir, Json.str(record, "inputs"), mods);
            result.wrote = true;
            result.undone = true;
            result.writtenTo = chaptersDir;
            result.uncoveredMods.addAll(mods);
            result.message = "Took out the chapters Evtetro added to the pack's own quest book"
                    + (mods.isEmpty() ? "" : " (for " + String.join(", ", mods) + ")")
                    + ". Backup: " + backup;
        } catch (IOException | RuntimeException e) {
            if (backup != null) {
                try { OutputGuard.restore(backup, chaptersDir); } catch (IOException ignored) { }
            }
            result.message = "Could not take out the added chapters ("
                    + e.getMessage() + "); the quest book was left as it was.";
        }
        Log.info(result.message);
        return result;
    }

    /** The recorded uncovered mods, if recorded under these inputs (any inputs when null). */
    private static List<String> readUncovered(Path instanceDir, String fingerprint) {
        try {
            Map<String, Object> m = Json.asMap(Json.parse(java.nio.file.Files.readString(
                    instanceDir.resolve(UNCOVERED), StandardCharsets.UTF_8)));
            // A null fingerprint accepts a list stamped with any inputs. A missing or unreadable
            // file gives an empty list.
            List<Object> l = m != null && (fingerprint == null
                    || fingerprint.equals(Json.str(m, "inputs"))) ? Json.asList(m.get("mods")) : null;
            List<String> out = new ArrayList<>();
            if (l != null) l.forEach(x -> out.add(String.valueOf(x)));
            return out;
        } catch (IOException | RuntimeException e) {
            return List.of();
        }
    }

    /** Writes evtetro/uncovered_mods.json, stamped with the inputs it was written under. */
    private static void writeUncovered(Path instanceDir, String fingerprint, List<String> mods) {
        java.util.Map<String, Object> m = new LinkedHashMap<>();
        m.put("inputs", fingerprint);
        m.put("mods", new ArrayList<>(mods));
        try {
            Path file = instanceDir.resolve(UNCOVERED);
            java.nio.file.Files.createDirectories(file.getParent());
            java.nio.file.Files.writeString(file, Json.write(m), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A failed write is only logged. The next run then finds no list recorded under its
            // inputs and does the full run.
            Log.debug("Could not write evtetro/uncovered_mods.json: " + e.getMessage());
        }
    }

    /** Whether an item looks like a tab icon or logo rather than a real item. */
    static boolean badIcon(String icon) {
        String path = dev.evtetro.util.Names.path(icon);
        // Examples that count as bad: "foo:creative_tab_icon", "foo:gear_icon", "foo:icon_gear",
        // "foo:icon", "foo:logo_small", and the bundle.
        return Planner.NOT_ICONS.contains(icon)
                || icon.equals("minecraft:bundle")
                || path.contains("tab_icon") || path.endsWith("_icon") || path.startsWith("icon_")
                || path.equals("icon") || path.contains("logo");
    }

    /**
     * Removes items the game doesn't have from the book: bad icons, item tasks and rewards; quests
     * left with no tasks are dropped and their dependencies bridged. Returns how many quests were
     * dropped.
     */
    static int checkItems(Book book, PackData data) {
        // Item tasks and rewards need isRealItem, while every icon must pass the stricter
        // isSureItem.
        java.util.function.Predicate<String> real = data::isRealItem;
        // Icons need the stricter check.
        java.util.function.Predicate<String> sure = data::isSureItem;
        java.util.Set<Book.Quest> gone = new java.util.HashSet<>();
        for (Book.Chapter c : book.chapters) {
            // A chapter icon must pass isSureItem and not look like a tab icon or logo.
            if (c.icon != null && (!sure.test(c.icon) || badIcon(c.icon))) c.icon = null;
            for (Book.Quest q : c.quests) {
                if (q.icon != null && badIcon(q.icon)) q.icon = null;
                // A quest without an icon whose advancement shows a bad icon gets a book instead.
                if (q.icon == null) {
                    for (Book.Task t : q.tasks) {
                        if (t.kind != Book.TaskKind.ADVANCEMENT) continue;
                        java.util.Map<String, Object> adv = data.advancements.get(t.target);
                        java.util.Map<String, Object> disp = adv == null ? null
                                : Json.asMap(adv.get("display"));
                        java.util.Map<String, Object> ic = disp == null ? null
                                : Json.asMap(disp.get("icon"));
                        String id = ic == null ? null
                                : Json.str(ic, "id") != null ? Json.str(ic, "id") : Json.str(ic, "item");
                        if (id == null) continue;
                        String iconId = dev.evtetro.util.Names.normalize(id);
                        if (badIcon(iconId)) q.icon = "minecraft:book";
                    }
                }
                // removeIf returns true only when it removed something. A quest that had no tasks
                // to begin with is therefore kept, and only one emptied by this check is dropped.
                if (q.tasks.removeIf(t -> t.kind == Book.TaskKind.ITEM && !real.test(t.target))
                        && q.tasks.isEmpty()) {
                    gone.add(q);
                }
                // Checked after the advancement step, so a "minecraft:book" set there also has to
                // pass.
                if (q.icon != null && !sure.test(q.icon)) q.icon = null;
                // Tasks other than item and checkmark tasks without an icon of their own use the quest's.
                for (Book.Task t : q.tasks) {
                    // Runs after the quest icon is final, so tasks copy the icon that will
                    // actually be written.
                    if (t.kind != Book.TaskKind.ITEM && t.kind != Book.TaskKind.CHECKMARK
                            && t.icon == null && q.icon != null) {
                        t.icon = q.icon;
                    }
                }
                if (q.rewardItem != null && !real.test(q.rewardItem)) {
                    // The count is cleared with the item so no reward of zero items is left
                    // behind.
                    q.rewardItem = null; q.rewardCount = 0;
                }
            }
        }
        // Chapters without an icon take the first good one among their remaining quests, else a book.
        for (Book.Chapter c : book.chapters) {
            if (c.icon == null) {
                for (Book.Quest q : c.quests) {
                    String i = q.icon != null ? q.icon : q.item;
                    // Quests about to be dropped are never used for the chapter icon.
                    if (i != null && !gone.contains(q) && sure.test(i) && !badIcon(i)) {
                        c.icon = i;
                        break;
                    }
                }
                // Every chapter leaves this loop with an icon.
                if (c.icon == null) c.icon = "minecraft:book";
            }
        }
        if (gone.isEmpty()) return 0;
        // Strip `gone` from the book; dependers depend on what the dropped quests depended on.
        for (Book.Chapter c : book.chapters) {
            c.quests.removeAll(gone);
            for (Book.Quest q : c.quests) {
                List<Book.Quest> dep = new ArrayList<>();
                // Dependencies are bridged through dropped quests. Example: C depends on B, B is
                // dropped, and B depends on A, so C ends up depending on A. A chain of several
                // dropped quests is followed to the first ones that remain.
                Deque<Book.Quest> queue = new ArrayDeque<>(q.dependencies);
                Set<Book.Quest> seen = new HashSet<>();
                while (!queue.isEmpty()) {
                    Book.Quest e = queue.poll();
                    // seen stops a loop among dropped quests, and the quest itself is never added
                    // as its own dependency.
                    if (!seen.add(e) || e == q) continue;
                    if (gone.contains(e)) queue.addAll(e.dependencies);
                    else if (!dep.contains(e)) dep.add(e);
                }
                q.dependencies.clear(); q.dependencies.addAll(dep);
                // The main dependency moves up through the dropped quests' own main dependencies.
                while (q.mainDependency != null && gone.contains(q.mainDependency)) {
                    q.mainDependency = q.mainDependency.mainDependency;
                }
                // It is cleared when the bridged list doesn't contain it, so the main dependency
                // is always one of the dependencies.
                if (q.mainDependency != null && !q.dependencies.contains(q.mainDependency)) {
                    q.mainDependency = null;
                }
            }
        }
        // Chapters emptied by the drop are removed.
        book.chapters.removeIf(c -> c.quests.isEmpty());
        for (Book.Chapter c : book.chapters) {
            if (c.icon == null) {
                c.quests.stream().map(q -> q.icon != null ? q.icon : q.item)
                        .filter(i -> i != null && sure.test(i))
                        .findFirst()
                        .ifPresent(i -> c.icon = i);
            }
        }
        return gone.size();
    }

    /**
     * Writes evtetro/book_mods.json: the mods with chapters in the book, their names, and which
     * chapters draw on which mods (kept from the last record when none are given).
     */
    private static void writeBookMods(Path instanceDir, PackData data, Book book,
                                      java.util.Map<String, List<String>> chapterMods) {
        Path f = instanceDir.resolve(BOOK_MODS);
        // Names are merged with the previous file, so mods that left the book keep their names.
        // The TreeMap keeps them sorted by id.
        java.util.Map<String, Object> names = new java.util.TreeMap<>();
        Object chapters = null;
        try {
            if (java.nio.file.Files.isRegularFile(f)) {
                java.util.Map<String, Object> old = Json.asMap(Json.parse(
                        java.nio.file.Files.readString(f, StandardCharsets.UTF_8)));
                java.util.Map<String, Object> n = old == null ? null : Json.asMap(old.get("names"));
                if (n != null) names.putAll(n);
                chapters = old == null ? null : old.get("chapters");
            }
        } catch (IOException | RuntimeException e) {
            Log.debug("Could not read " + f + ": " + e);
        }
        // The chapter map is replaced only when one is given; null keeps the previous one.
        if (chapterMods != null) chapters = new java.util.LinkedHashMap<>(chapterMods);
        java.util.Set<String> inBook = new java.util.TreeSet<>();
        for (Book.Chapter c : book.chapters) {
            // Chapters whose mod wasn't scanned are skipped.
            if (c.modId == null || !data.mods.containsKey(c.modId)) continue;
            inBook.add(c.modId);
            names.put(c.modId, data.mods.get(c.modId).name == null
                    ? c.modId : data.mods.get(c.modId).name);
        }
        java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
        m.put("_help", "Written by Evtetro for /evtetro settings: the mods with chapters "
                + "in the quest book. Not a setting.");
        m.put("inBook", new ArrayList<>(inBook));
        m.put("names", names);
        if (chapters != null) m.put("chapters", chapters);
        try {
            java.nio.file.Files.createDirectories(f.getParent());
            java.nio.file.Files.writeString(f, Json.write(m), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.debug("Could not write " + f + ": " + e.getMessage());
        }
    }

    /** Writes evtetro/report.txt, the run summary, and updates book_mods.json. */
    private static Path writeReport(Options o, PackData data, Progression prog, Book book, Result result,
                                    String mcSource, long millis) {
        StringBuilder sb = new StringBuilder();
        sb.append("Evtetro ").append(Evtetro.version()).append(" report - ")
                .append(java.time.LocalDateTime.now().withNano(0)).append('\n');
        sb.append("Environment: ").append(o.environment).append('\n');
        sb.append("Minecraft: ").append(result.minecraftVersion == null ? "unknown" : result.minecraftVersion)
                .append(" (from ").append(mcSource).append(")\n");
        sb.append("FTB Quests format: ").append(result.format.id).append(" - ").append(result.format.description).append('\n');
        sb.append("Vanilla data: ").append(data.vanillaLoaded ? "found" : "NOT found").append('\n');
        sb.append("Jars scanned: ").append(data.jarsScanned).append(", recipe files: ").append(data.recipeFiles)
                .append(", active recipes: ").append(prog.recipes.size()).append('\n');
        sb.append("Game snapshot: ").append(snapshotLine(data)).append('\n');
        sb.append("Recipe pictures: ").append(Pictures.lastStatus).append('\n');
        sb.append("Result: ").append(result.message).append('\n');
        if (result.packBookNote != null) sb.append("Pack's own quest book: ").append(result.packBookNote).append('\n');
        sb.append("Time: ").append(millis).append(" ms\n\n");
        sb.append("Chapters:\n");
        String lastGroup = null;
        for (Book.Chapter c : book.chapters) {
            // A group heading is printed each time the group changes, so a group's chapters share
            // one heading only when they are adjacent.
            if (c.group != null && !c.group.equals(lastGroup)) sb.append("  ").append(c.group).append('\n');
            lastGroup = c.group;
            String label = (c.group != null ? "  - " : "") + readable(data, c.title);
            // The label is padded to 40 columns and the quest count right-aligned in 4.
            sb.append(String.format("  %-40s %4d quests%n", label, c.quests.size()));
        }
        if (!prog.stations.isEmpty()) {
            sb.append("\nMachines detected for recipe types:\n");
            new TreeSet<>(prog.stations.keySet()).forEach(t ->
                    sb.append("  ").append(t).append(" -> ").append(prog.stations.get(t)).append('\n'));
        }
        List<String> warnings = Log.warnings();
        if (!warnings.isEmpty()) {
            sb.append("\nWarnings:\n");
            for (String w : warnings) sb.append("  - ").append(w).append('\n');
        }
        Path report = o.instanceDir.resolve("evtetro/report.txt");
        // book_mods.json is written before the report, even when the report can't be.
        writeBookMods(o.instanceDir, data, book, result.chapterMods);
        try {
            java.nio.file.Files.createDirectories(report.getParent());
            java.nio.file.Files.writeString(report, sb.toString(), StandardCharsets.UTF_8);
            return report;
        } catch (IOException e) {
            Log.debug("Could not write report: " + e.getMessage());
            return null;
        }
    }
}
