/*
 * Parses the command line into Generator.Options and a few local flags in one pass. It then checks
 * the instance folder, parses the version and loads the settings file. It then does one of three
 * things: reports status, undoes a gap fill, or runs a generation and prints the chapter summary
 * and any --why diagnostics. The status and undo paths return before the launcher finders and
 * dry-run output are set up. run returns 0 on success, 1 when nothing was written, staged or
 * undone, and 2 for usage errors; main hands that code to System.exit.
 */
package dev.evtetro.cli;

import dev.evtetro.Config;
import dev.evtetro.Generator;
import dev.evtetro.Evtetro;
import dev.evtetro.Status;
import dev.evtetro.analysis.Progression;
import dev.evtetro.book.Book;
import dev.evtetro.export.FtbFormat;
import dev.evtetro.platform.VanillaLocator;
import dev.evtetro.util.Log;
import dev.evtetro.util.McVersion;
import dev.evtetro.util.Names;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Command line entry point.
 *
 * <pre>
 *   java -jar evtetro.jar [options] &lt;instance folder&gt;
 * </pre>
 *
 * <p>The instance folder is the one containing {@code mods/} and {@code config/}.
 */
public final class Main {

  /**
   * All members are static, so the class is never instantiated.
   */
  private Main() {}

  /**
   * Built once when the class loads, so the version shown comes from that first call. Printed for
   * --help, for a missing instance folder and after an unknown option.
   */
  private static final String HELP = String.join("\n",
      "Evtetro " + Evtetro.version() + " - generates an FTB Quests book from a modpack's recipes.",
      "",
      "Usage: java -jar evtetro.jar [options] <instance folder>",
      "",
      "The instance folder is the one that contains mods/ and config/.",
      "",
      "Options:",
      "  --minecraft-jar <path>  vanilla game jar or extracted folder (repeatable). Found automatically",
      "                          for the vanilla launcher, Prism/MultiMC and CurseForge when possible.",
      "  --loader-jar <path>     the Forge/NeoForge jar, for the tags it defines (normally found automatically)",
      "  --mc <version>          Minecraft version, e.g. 1.20.1, 1.21.1, 26.1 (normally detected)",
      "  --format <format>       inline_snbt (1.20.1-1.20.4), lang_snbt (1.20.5-1.21.x), json5 (26.x)",
      "  --out <folder>          write the book here instead of <instance>/config/ftbquests/quests",
      "  --force                 with --out: replace quests Evtetro did not make (backed up first)",
      "  --fill-gaps             the pack has its own quest book: add chapters for the mods it doesn't cover",
      "  --undo-fill             take out the chapters --fill-gaps (or the in-game button) added",
      "  --status                say whose quest book it is and what Evtetro added, then stop",
      "  --rebuild <mod>         rebuild only this mod's chapters (its ID or name) in Evtetro's book,",
      "                          leaving the rest as it is (for a book that was edited by hand)",
      "  --reference <path>      a modpack zip or folder whose quest book to learn from (repeatable)",
      "  --mods <folder>         mods folder, if not <instance>/mods",
      "  --config <file>         settings file (default <instance>/config/evtetro.json)",
      "  --dry-run               generate into <instance>/evtetro/dry-run instead",
      "  --explain               list every quest with its tier and prerequisites",
      "  --why <item>            explain how an item was analysed (repeatable)",
      "  --verbose               more logging",
      "  --help                  this text");

  /**
   * The switch expression must cover every constant of the book state, so adding a constant to it
   * needs a matching case here before this compiles.
   */
  private static void printStatus(Status status) {
    System.out.println("Evtetro " + Evtetro.version());
    System.out.println("Quest book: " + switch (status.book) {
      case NONE -> "none yet";
      case EVTETRO -> "made by Evtetro";
      case EVTETRO_EDITED -> "made by Evtetro and edited by hand (left as it is)";
      case PACK -> "the pack's own";
    });
    if (!status.added.isEmpty()) {
      System.out.println("Chapters Evtetro added for: " + String.join(", ", status.added)
          + (status.addedEdited ? " (edited by hand since, so left as they are)" : ""));
    }
    if (!status.uncovered.isEmpty()) {
      System.out.println("Mods the book doesn't cover: " + String.join(", ", status.uncovered));
    }
    System.out.println("Recipe pictures: " + status.pictures);
    // A null snapshot time means the game's own recipes have not been read.
    System.out.println("The game's own recipes: "
        + (status.snapshotTakenAt == null ? "not read yet" : "read " + status.snapshotTakenAt));
    if (status.lastBackup != null) {
      System.out.println("Last backup: " + Status.when(status.lastBackup) + " (evtetro/backups)");
    }
  }

  public static void main(String[] args) {
    System.exit(run(args));
  }

  /**
   * Returns the exit code instead of exiting, so main decides when the JVM stops.
   */
  public static int run(String[] args) {
    Generator.Options options = new Generator.Options();
    Path configFile = null;
    boolean dryRun = false;
    boolean status = false;
    boolean undoFill = false;
    boolean explain = false;
    // Items are normalised with Names.normalize while parsing, and explainItem looks up exactly
    // that normalised form.
    List<String> why = new ArrayList<>();

    // Kept as text and parsed only after the loop and the folder check. So "--mc foo" with no
    // instance folder prints the help and returns 2, not a version error.
    String mcArg = null;

    // Options that take a value advance i themselves through args[++i]. An option given last, such
    // as a trailing "--out", throws ArrayIndexOutOfBoundsException, which is reported as "Missing
    // value after --out" with status 2.
    for (int i = 0; i < args.length; i++) {
      String arg = args[i];
      try {
        switch (arg) {
          case "--help", "-h" -> {
            System.out.println(HELP);
            return 0;
          }
          // Repeatable: each occurrence appends another source rather than replacing the last one.
          case "--minecraft-jar" -> options.vanillaSources.add(Paths.get(args[++i]));
          case "--loader-jar" -> options.loaderSources.add(Paths.get(args[++i]));
          case "--mc" -> mcArg = args[++i];
          case "--format" -> {
            // After the ++i, args[i] is the value just read, which the error message below quotes.
            options.format = FtbFormat.parse(args[++i]);
            if (options.format == null) {
              System.err.println("Unknown format: " + args[i]);
              return 2;
            }
          }
          case "--out" -> options.outputDir = Paths.get(args[++i]);
          case "--force" -> options.force = true;
          case "--fill-gaps" -> options.fillGaps = true;
          case "--undo-fill" -> undoFill = true;
          case "--status" -> status = true;
          case "--rebuild" -> options.rebuildMod = args[++i];
          case "--reference" -> options.referenceSources.add(Paths.get(args[++i]));
          case "--mods" -> options.modsDir = Paths.get(args[++i]);
          case "--config" -> configFile = Paths.get(args[++i]);
          case "--dry-run" -> dryRun = true;
          case "--explain" -> explain = true;
          case "--why" -> why.add(Names.normalize(args[++i]));
          case "--verbose", "-v" -> Log.setVerbose(true);
          // Any argument not starting with "--" becomes the instance folder, and a later one
          // replaces an earlier one. A single-dash word other than -h or -v is also taken as the
          // folder.
          default -> {
            if (arg.startsWith("--")) {
              System.err.println("Unknown option " + arg + "\n\n" + HELP);
              return 2;
            }
            options.instanceDir = Paths.get(arg);
          }
        }
      } catch (ArrayIndexOutOfBoundsException e) {
        System.err.println("Missing value after " + arg);
        return 2;
      }
    }

    if (options.instanceDir == null) {
      System.out.println(HELP);
      return 2;
    }
    // Made absolute and normalised once, so the checks, resolves and finders below all work from
    // the same path.
    options.instanceDir = options.instanceDir.toAbsolutePath().normalize();
    if (!Files.isDirectory(options.instanceDir)) {
      System.err.println("Not a folder: " + options.instanceDir);
      return 2;
    }
    if (mcArg != null) {
      options.minecraftVersion = McVersion.parse(mcArg);
      if (options.minecraftVersion == null) {
        System.err.println("Not a Minecraft version: " + mcArg);
        return 2;
      }
    }

    // With no --config, the settings file is looked for inside the instance's own config folder.
    if (configFile == null) {
      configFile = options.instanceDir.resolve("config/evtetro.json");
    }
    Config cfg = Config.load(configFile);

    // --status: report what is on disk before any generation, then stop
    if (status) {
      printStatus(Status.read(options.instanceDir, cfg));
      return 0;
    }

    // --undo-fill needs no generation either
    if (undoFill) {
      Generator.Result undo = Generator.undoFill(options.instanceDir);
      System.out.println(undo.message);
      if (undo.undone) {
        // The choice is written back to the same file it was loaded from, whether that is the
        // default path or --config.
        cfg.fillGaps = "no";
        cfg.save(configFile);
      }
      // A message starting "Evtetro hasn't added" means there was nothing to undo, and that
      // counts as success. Rewording that message in Generator changes this exit status.
      return undo.undone || undo.message.startsWith("Evtetro hasn't added") ? 0 : 1;
    }

    // A final local copy, so the finders below use this folder even if options.instanceDir is
    // changed later.
    final Path instance = options.instanceDir;
    // Called with a Minecraft version. It logs either a hint to pass --minecraft-jar or the first
    // path found, and returns every path found.
    options.vanillaFinder = version -> {
      List<Path> found = VanillaLocator.fromLaunchers(instance, version);
      if (found.isEmpty()) {
        Log.info("Tip: pass --minecraft-jar <path to the " + version + " game jar> so vanilla recipes are included.");
      } else {
        Log.info("Using vanilla game files from " + found.get(0));
      }
      return found;
    };
    options.loaderFinder = version -> VanillaLocator.loaderJarsFromLibraries(instance, version);
    options.mode = "always";
    options.environment = "cli";

    // Set after parsing, so it overrides --out. For example, "--out X --dry-run" still writes to
    // evtetro/dry-run.
    if (dryRun) {
      options.outputDir = options.instanceDir.resolve("evtetro/dry-run");
      options.force = true; // a dry run shouldn't stop short on an existing non-Evtetro book
    }

    Generator.Result result = Generator.run(options, cfg);

    // printSummary does nothing when the result has no book, and explainItem does nothing without
    // a progression, so failed runs still reach the message below.
    printSummary(result.book, explain);
    for (String item : why) {
      explainItem(result, item);
    }

    System.out.println();
    System.out.println(result.message);
    if (result.report != null) {
      System.out.println("Report: " + result.report);
    }
    // Success means the generator either wrote the book or staged it; anything else exits with 1.
    return result.wrote || result.staged ? 0 : 1;
  }

  // --- diagnostics

  /** {@code --why <item>}: why an item got the tier it did, and which recipes were considered. */
  private static void explainItem(Generator.Result result, String item) {
    Progression progression = result.progression;
    if (progression == null) {
      return;
    }
    System.out.println();
    System.out.println("== " + item + " (" + result.data.displayName(item) + ")");
    // The tier shown is progression.depthOf, the same value printSummary's --explain lines show
    // for quests.
    System.out.println("   known item: " + progression.knownItems.contains(item)
        + ", natural: " + progression.natural.contains(item)
        + ", owner: " + result.data.ownerOf(item)
        + ", tier: " + progression.depthOf(item)
        + ", usage: " + String.format("%.1f", progression.usageOf(item)));
    if (progression.stationTypes.containsKey(item)) {
      System.out.println("   machine for: " + progression.stationTypes.get(item));
    }
    // An item with no producers prints "0 recipe(s)" rather than failing.
    List<Progression.Recipe> recipes = progression.producers.getOrDefault(item, List.of());
    System.out.println("   " + recipes.size() + " recipe(s):");
    for (Progression.Recipe rec : recipes) {
      StringBuilder sb = new StringBuilder();
      for (Set<String> slot : rec.inputs) {
        // Each slot shows its cheapest choice and that choice's tier, plus a count of the other
        // choices. A slot of three items whose cheapest is tier 2 prints "c(t2,+2 alt)".
        String c = progression.cheapest(slot);
        sb.append(c).append("(t").append(progression.depthOf(c))
            .append(slot.size() > 1 ? ",+" + (slot.size() - 1) + " alt" : "").append(") ");
      }
      // The star marks the recipe stored as best for the item. The comparison is by identity, so
      // it matches only the same Recipe object held in producers.
      System.out.println((rec == progression.best.get(item) ? "   * " : "     ")
          + rec.info.id + " [" + rec.info.type + "] " + sb);
    }
  }

  /** The chapter list, and with {@code --explain} every quest in it. */
  private static void printSummary(Book book, boolean explain) {
    if (book == null) {
      return;
    }
    System.out.println();
    System.out.println("Chapters:");
    // A group header is printed only when the group differs from the previous chapter's. Chapters
    // of one group split by another group therefore get the header twice.
    String lastGroup = null;
    for (Book.Chapter c : book.chapters) {
      if (c.group != null && !c.group.equals(lastGroup)) {
        System.out.println("  " + c.group);
      }
      lastGroup = c.group;
      // The title is padded to 40 columns and the count to 4. A title inside a group is indented
      // with "  - " before padding.
      System.out.printf("  %-40s %4d quests%n", (c.group != null ? "  - " : "") + c.title, c.quests.size());
      if (!explain) {
        continue;
      }
      for (Book.Quest q : c.quests) {
        StringBuilder deps = new StringBuilder();
        for (Book.Quest d : q.dependencies) {
          if (deps.length() > 0) {
            deps.append(", ");
          }
          // A dependency is named by its item when it has one, otherwise by its key, matching how
          // the quest itself is labelled below.
          deps.append(d.item != null ? d.item : d.key);
        }
        // The "<- " list and the bracketed shape appear only when present, so a root quest with no
        // shape prints just its tier and label.
        System.out.printf("      tier %2d  %-42s %s%s%n", q.tier, q.item != null ? q.item : q.key,
            deps.length() == 0 ? "" : "<- " + deps, q.shape == null ? "" : "  [" + q.shape + "]");
      }
    }
  }
}
