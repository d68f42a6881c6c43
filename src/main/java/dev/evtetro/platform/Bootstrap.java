/*
 * Starts the mod on any of four loaders and drives the book's runs. start records the loader name,
 * game folder, settings path and game version in static fields. It then adds the command, sets up
 * pictures and hooks world start through reflection. When a world starts, worldStarting writes the
 * recipe snapshot, runs the generator, offers the result through Commands and writes the look
 * note. The command jobs go through run, which builds Options from those static fields, so start
 * must have run before any of them.
 */
package dev.evtetro.platform;

import dev.evtetro.Config;
import dev.evtetro.Evtetro;
import dev.evtetro.Generator;
import dev.evtetro.export.FtbFormat;
import dev.evtetro.export.LookNote;
import dev.evtetro.i18n.Lang;
import dev.evtetro.render.Pictures;
import dev.evtetro.util.Json;
import dev.evtetro.util.Log;
import dev.evtetro.util.McVersion;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.Consumer;

/**
 * The mod's start. Fabric and Quilt call {@link #init} (fabric.mod.json's entrypoint); Forge and
 * NeoForge construct the class for its {@code @Mod} annotation. Everything of the game is reached
 * by reflection, so one jar serves every loader. Also runs the book jobs of /evtetro.
 */
@net.minecraftforge.fml.common.Mod(Evtetro.MOD_ID)
@net.neoforged.fml.common.Mod(Evtetro.MOD_ID)
public final class Bootstrap {

    /** How long a run waits for the client to tell whether it can show the pictures. */
    private static final long PICTURES_WAIT = 10_000;

    /**
     * Set once in start and read later by run and worldStarting; volatile lets a later calling
     * thread see the values start set.
     */
    private static volatile String loader;
    private static volatile Path gameDir;
    private static volatile Path cfgFile;
    private static volatile McVersion mc;

    /** Forge and NeoForge. */
    public Bootstrap() {
        // The NeoForge annotation class is present only on NeoForge, so its absence means Forge.
        start(present("net.neoforged.fml.common.Mod") ? "neoforge" : "forge");
    }

    /** Fabric and Quilt. Quilt also carries Fabric's loader classes, so it is tested first. */
    public static void init() {
        start(present("org.quiltmc.loader.api.QuiltLoader") ? "quilt" : "fabric");
    }

    private static void start(String name) {
        Log.useGameLogger(Evtetro.NAME);
        loader = name;
        // The settings path and language folders below all resolve under the game folder, so it is
        // found first.
        gameDir = gameDir(name);
        cfgFile = gameDir.resolve("config/evtetro.json");
        // May be null when no version.json is found on the class path.
        mc = runningVersion();
        Lang.gameFolder = gameDir;
        Lang.overrides = gameDir.resolve("config/evtetro/lang");
        // Without a file every load draws a new seed, and the book would be rewritten at each start.
        if (!Files.isRegularFile(cfgFile)) Config.load(cfgFile).save(cfgFile);
        // A failed registration is only logged; start carries on without the command.
        if (!Commands.register(name, mc, cfgFile, gameDir)) Log.warn("Evtetro can't add /evtetro on " + name + ".");
        // The pictures check waits up to PICTURES_WAIT for the client's answer.
        Pictures.shown = () -> ClientPictures.ready(PICTURES_WAIT);
        ClientPictures.theme(Config.load(cfgFile).theme());
        ClientPictures.start(Pictures.folder(gameDir));
        // The server is taken from the event's getServer; when that fails invoke gives null, and
        // worldStarting then returns at once.
        Consumer<Object> onEvent = e -> worldStarting(GameSnapshotWriter.invoke(e, "getServer"));
        boolean hooked;
        try {
            hooked = switch (name) {
                case "fabric", "quilt" -> fabricServerStarting();
                // On NeoForge the NeoForge bus is tried first, then Forge's bus names as a
                // fallback.
                case "neoforge" -> GameSnapshotWriter.listen("net.neoforged.neoforge.common.NeoForge",
                        "net.neoforged.bus.api.IEventBus", "net.neoforged.neoforge.event.server.ServerStartingEvent", onEvent)
                        || GameSnapshotWriter.listen("net.minecraftforge.common.MinecraftForge",
                        "net.minecraftforge.eventbus.api.IEventBus", "net.minecraftforge.event.server.ServerStartingEvent", onEvent);
                default -> GameSnapshotWriter.listen("net.minecraftforge.common.MinecraftForge",
                        "net.minecraftforge.eventbus.api.IEventBus", "net.minecraftforge.event.server.ServerStartingEvent", onEvent);
            };
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Any reflection failure counts as not hooked, so start never throws from here.
            hooked = false;
        }
        if (!hooked) Log.warn("Evtetro can't tell when a world starts on " + name + ", so it won't write the book in game.");
    }

    /** Fabric's SERVER_STARTING, through a proxy of its listener interface. */
    private static boolean fabricServerStarting() throws ReflectiveOperationException {
        Class<?> events = Class.forName("net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents");
        Class<?> listener = Class.forName(events.getName() + "$ServerStarting");
        // The proxy answers Object's own methods itself: identity hash, identity equality and
        // "Evtetro" for toString. Any other call is the listener callback, whose first argument is
        // the server.
        Object proxy = Proxy.newProxyInstance(listener.getClassLoader(), new Class[]{listener}, (p, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("hashCode") ? System.identityHashCode(p)
                        : method.getName().equals("equals") ? p == args[0] : "Evtetro";
            }
            worldStarting(args[0]);
            return null;
        });
        return GameSnapshotWriter.fabricRegister(events.getField("SERVER_STARTING").get(null), proxy);
    }

    /** A world starts, before the quest mod reads the book: the snapshot, the book, the offer. */
    static void worldStarting(Object server) {
        if (server == null) return;
        // Commands hears of the server before run, which reads Commands.world().
        Commands.worldStarting(server);
        GameSnapshotWriter.write(server, gameDir);
        Generator.Result r = null;
        try {
            // Any failure, errors included, is logged, and r stays null for the offer.
            r = run(o -> {});
        } catch (Throwable t) {
            Log.warn("Evtetro could not write the quest book: " + t);
        }
        // The settings are loaded again because run may have reset the mode on disk.
        Commands.offer(r, WorldChoice.apply(Config.load(cfgFile), Commands.world()));
        // The generator never writes the note, and a replace run empties the quests folder.
        lookNote(gameDir, mc, Config.load(cfgFile), false);
    }

    static Generator.Result fillNow() {
        return run(o -> o.fillGaps = true);
    }

    static Generator.Result undoNow() {
        // Undo calls the generator directly, with no Options and no settings.
        return Generator.undoFill(gameDir);
    }

    static Generator.Result rebuildNow() {
        return run(o -> {});
    }

    static Generator.Result rebuildModNow(String mod) {
        return run(o -> o.rebuildMod = mod);
    }

    /** Writes the look note into the quest book; whether the file changed. */
    static boolean lookNote(Path gameDir, McVersion mc, Config cfg, boolean force) {
        try {
            return LookNote.write(gameDir.resolve("config/ftbquests/quests"), FtbFormat.forMinecraft(mc), cfg, force);
        } catch (IOException e) {
            Log.warn("Could not write the look note: " + e.getMessage());
            return false;
        }
    }

    /** One run on the game folder, with the settings on disk and the open world's choices. */
    private static Generator.Result run(Consumer<Generator.Options> job) {
        // world is null when no world is open, and worldKnown is then false.
        Path world = Commands.world();
        Path dir = gameDir;
        Generator.Options o = new Generator.Options();
        o.instanceDir = dir;
        o.environment = loader;
        o.minecraftVersion = mc;
        o.worldKnown = world != null;
        o.worldFill = WorldChoice.read(world);
        // The running game's own jars come first; a launcher's folders are the fallback.
        o.vanillaFinder = v -> {
            List<Path> found = VanillaLocator.fromClassLoader();
            return found.isEmpty() ? VanillaLocator.fromLaunchers(dir, v) : found;
        };
        o.loaderFinder = v -> {
            // o.vanillaSources is read when the finder is called, not when it is built, so it sees
            // whatever the options hold by then.
            List<Path> found = VanillaLocator.loaderDataFromClassLoader(dir.resolve("mods"), o.vanillaSources);
            return found.isEmpty() ? VanillaLocator.loaderJarsFromLibraries(dir, v) : found;
        };
        // The job runs after the defaults are set, so it can change any of them before the run.
        job.accept(o);
        // The settings are read from disk on every run, so edits to the file count without a
        // restart.
        Generator.Result r = Generator.run(o, WorldChoice.apply(Config.load(cfgFile), world));
        // "replace" overwrites the current book once, then the settings go back to the default.
        if (r.replacedOnce) {
            // Only the mode is changed, on a fresh load, and saved back.
            Config c = Config.load(cfgFile);
            c.mode = "auto";
            c.save(cfgFile);
        }
        return r;
    }

    /** The game folder: Fabric and FML tell it; a launched game also runs in it. */
    private static Path gameDir(String name) {
        // Fabric and Quilt answer here; on FML the Fabric class is absent, staticValue gives null
        // and invoke passes the null on.
        Object dir = GameSnapshotWriter.invoke(staticValue("net.fabricmc.loader.api.FabricLoader", "getInstance"), "getGameDir");
        // Any loader other than "forge" tries NeoForge's FMLPaths.
        if (!(dir instanceof Path)) dir = GameSnapshotWriter.invoke(staticValue(name.equals("forge")
                ? "net.minecraftforge.fml.loading.FMLPaths" : "net.neoforged.fml.loading.FMLPaths", "GAMEDIR"), "get");
        // When no loader gives a Path, the process's working folder is used.
        return dir instanceof Path p ? p.toAbsolutePath().normalize() : Paths.get("").toAbsolutePath();
    }

    /** The running game's version, from version.json in the vanilla jar on the class path. */
    private static McVersion runningVersion() {
        // The first path whose version.json yields a version wins; with none the result is null.
        for (Path p : VanillaLocator.fromClassLoader()) {
            try {
                String text;
                // A folder on the class path is read directly, while a jar is opened as a zip file
                // system and closed after reading.
                if (Files.isDirectory(p)) text = Files.readString(p.resolve("version.json"), StandardCharsets.UTF_8);
                else try (FileSystem fs = FileSystems.newFileSystem(p)) {
                    text = Files.readString(fs.getPath("version.json"), StandardCharsets.UTF_8);
                }
                McVersion v = McVersion.parse(Json.str(Json.asMap(Json.tryParse(text)), "id"));
                if (v != null) return v;
            } catch (IOException | RuntimeException e) {
                Log.debug("No version in " + p + ": " + e);
            }
        }
        return null;
    }

    private static boolean present(String cls) {
        try {
            // Passing false avoids running the class's static setup just to test that it exists.
            Class.forName(cls, false, Bootstrap.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /** A static field's value, or the result of a static no-argument method; null when absent. */
    private static Object staticValue(String cls, String member) {
        try {
            Class<?> c = Class.forName(cls, true, Bootstrap.class.getClassLoader());
            try {
                // The field is tried first, as for FMLPaths.GAMEDIR, then a method, as for
                // FabricLoader.getInstance.
                return c.getField(member).get(null);
            } catch (NoSuchFieldException e) {
                return c.getMethod(member).invoke(null);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }
}
