package dev.evtetro.platform;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.tree.CommandNode;

import dev.evtetro.Config;
import dev.evtetro.Generator;
import dev.evtetro.Evtetro;
import dev.evtetro.Status;
import dev.evtetro.book.Themes;
import dev.evtetro.export.LookNote;
import dev.evtetro.export.SlateBook;
import dev.evtetro.i18n.Lang;
import dev.evtetro.util.Json;
import dev.evtetro.util.Log;
import dev.evtetro.util.McVersion;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * The "/evtetro" command tree, built with Brigadier on the game's own dispatcher.
 * Fabric and Quilt register through Fabric's command-registration callback; NeoForge and Forge
 * through their register-commands event. Every player may use it in a player's own game, only
 * operators on a server.
 *
 * <p>Commands that change the book run through the game's dispatcher too, so the book is
 * reloaded while the world keeps running.
 *
 * <p>When a pack's book doesn't cover some mods, Evtetro offers in chat to add chapters for
 * them in this world (see {@link WorldChoice}); the buttons run {@code /evtetro fillgaps ...}.
 */
public final class Commands {
    private Commands() {}

    private static volatile Object server;            // the MinecraftServer (or an Executor-ish object)
    private static volatile Path world;               // the loaded world's save folder
    private static volatile CommandDispatcher<Object> dispatcher;
    private static volatile Class<?> sourceClass;     // the server command-source class
    private static volatile List<String> uncovered = List.of(); // mods in this pack we can fill
    private static volatile List<String> pending = List.of();   // uncovered, and still to be asked in this world
    private static volatile boolean shown;             // offered the gaps already this session
    private static volatile boolean tooBig;            // the book is too big to send to a player in one go
    private static volatile boolean sizeShown;         // told a player about the size already
    private static volatile McVersion mc;
    private static volatile Path configFile;
    private static volatile Path gameDir;

    /** Set while a job is writing the book, so only one runs at a time. */
    private static final AtomicBoolean WORKING = new AtomicBoolean();

    /** The fill step. */
    static Supplier<Generator.Result> filler = Bootstrap::fillNow;

    /** Takes the chapters out again. */
    static Supplier<Generator.Result> undoer = Bootstrap::undoNow;

    /** Rewrites the book from the current settings. */
    static Supplier<Generator.Result> rebuilder = Bootstrap::rebuildNow;

    /** Rebuilds one mod's chapters. */
    static Function<String, Generator.Result> modRebuilder = Bootstrap::rebuildModNow;

    /**
     * Subscribes to the loader's command-registration event, and remembers the paths the
     * commands read and write.
     */
    static boolean register(String loader, McVersion version, Path cfgFile, Path game) {
        mc = version;
        configFile = cfgFile;
        gameDir = game;
        try {
            // Both event buses hand over an event with getDispatcher. install ignores anything
            // that isn't a Brigadier dispatcher.
            Consumer<Object> onEvent = e ->
                    install(GameSnapshotWriter.invoke(e, "getDispatcher"));
            // NeoForge tries its own bus first, then the Forge names, so either package layout
            // registers.
            boolean ok = switch (loader) {
                case "fabric", "quilt" -> fabric();
                case "neoforge" -> GameSnapshotWriter.listen(
                                "net.neoforged.neoforge.common.NeoForge", "net.neoforged.bus.api.IEventBus",
                                "net.neoforged.neoforge.event.RegisterCommandsEvent", onEvent)
                        || GameSnapshotWriter.listen(
                                "net.minecraftforge.common.MinecraftForge", "net.minecraftforge.eventbus.api.IEventBus",
                                "net.minecraftforge.event.RegisterCommandsEvent", onEvent);
                case "forge" -> GameSnapshotWriter.listen(
                        "net.minecraftforge.common.MinecraftForge", "net.minecraftforge.eventbus.api.IEventBus",
                        "net.minecraftforge.event.RegisterCommandsEvent", onEvent);
                default -> false;
            };
            Log.debug(ok ? "Registered /evtetro" : "Can't register commands on " + loader);
            return ok;
        } catch (Throwable t) {
            Log.debug("Could not register /evtetro: " + t);
            return false;
        }
    }

    /** Fabric: a CommandRegistrationCallback, built through reflection. */
    private static boolean fabric() throws ReflectiveOperationException {
        Class<?> callback = Class.forName("net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback");
        Object event = callback.getField("EVENT").get(null);
        Object proxy = Proxy.newProxyInstance(callback.getClassLoader(), new Class[]{callback},
                (p, method, args) -> {
                    // The proxy answers Object's methods itself: identity hashCode and equals, and
                    // a fixed toString. The event can then hold and compare it like any other
                    // listener.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("hashCode") ? System.identityHashCode(p)
                                : method.getName().equals("equals") ? p == args[0] : "Evtetro";
                    }
                    // The first argument is the dispatcher.
                    if (args != null && args.length >= 1) install(args[0]);
                    return null;
                });
        return GameSnapshotWriter.fabricRegister(event, proxy);
    }

    /** Called when a world starts: remember it so we can ask there. */
    static void worldStarting(Object s) {
        // A new world starts with fresh flags, so both offers can show again.
        server = s;
        shown = false;
        sizeShown = false;
        world = WorldChoice.folder(s);
        Log.debug("World folder: " + world);
        // LAN only exists in a player's own game.
        if (integrated()) LanWatch.start(s, Commands::lanOpened);
    }

    /** The loaded world's save folder, or null before one loads. */
    static Path world() {
        return world;
    }

    /** Record what filling would add and whether anything is left to ask about. */
    static void offer(Generator.Result r, Config cfg) {
        // The size flag follows only a result that wrote the book.
        if (r != null && r.wrote) tooBig = r.sizeWarning;
        // Once the gaps are filled nothing counts as uncovered. A copy keeps later changes to the
        // result from reaching this list.
        uncovered = r == null || r.filled ? List.of() : List.copyOf(r.uncoveredMods);
        boolean answered = world != null && WorldChoice.read(world) != null;
        // The offer is queued only in "ask" mode, and only in a world that hasn't answered yet
        // with either button.
        pending = "ask".equalsIgnoreCase(cfg.fillGaps) && !answered ? uncovered : List.of();
    }

    /** The player answered in this world (by either button). */
    private static void answer(boolean fill) {
        if (!WorldChoice.write(world, fill)) {
            // No world to remember it in: keep the answer in the config instead.
            setConfig(c -> c.fillGaps = fill ? "yes" : "no");
        }
        // Either answer stops the offer for the rest of the session.
        pending = List.of();
    }

    /** Build /evtetro on the game's dispatcher. */
    private static void install(Object d) {
        // Anything else is ignored, and nothing is registered for that call.
        if (!(d instanceof CommandDispatcher<?>)) return;
        @SuppressWarnings("unchecked")
        CommandDispatcher<Object> disp = (CommandDispatcher<Object>) d;
        // Kept for hasCommand, operator, runAs and tell, which all work on this dispatcher.
        dispatcher = disp;

        LiteralArgumentBuilder<Object> language = LiteralArgumentBuilder.literal("language");
        language.executes(c -> languages(c.getSource()));
        // Languages are typed by their English name; each literal keeps its own code.
        for (String code : Lang.availableCodes()) {
            language.then(LiteralArgumentBuilder.literal(Lang.englishName(code))
                    .executes(c -> setLanguage(c.getSource(), code)));
        }
        language.then(LiteralArgumentBuilder.literal("auto")
                .executes(c -> setLanguage(c.getSource(), "auto")));

        LiteralArgumentBuilder<Object> root = LiteralArgumentBuilder.literal("evtetro");
        root.requires(Commands::allowed);
        // Plain /evtetro shows the status, the same as "status".
        root.executes(c -> status(c.getSource()));
        root.then(LiteralArgumentBuilder.literal("status")
                .executes(c -> status(c.getSource())));
        root.then(LiteralArgumentBuilder.literal("fillgaps")
                .executes(c -> ask(c.getSource()))
                .then(LiteralArgumentBuilder.literal("confirm")
                        .executes(c -> confirm(c.getSource())))
                .then(LiteralArgumentBuilder.literal("cancel")
                        .executes(c -> cancel(c.getSource())))
                .then(LiteralArgumentBuilder.literal("no")
                        .executes(c -> notHere(c.getSource())))
                .then(LiteralArgumentBuilder.literal("never")
                        .executes(c -> never(c.getSource())))
                .then(LiteralArgumentBuilder.literal("undo")
                        .executes(c -> undo(c.getSource()))));
        root.then(settingsCommand());
        root.then(themeCommand());
        // Rebuild one mod's chapters, after the mod changed.
        root.then(LiteralArgumentBuilder.literal("rebuild")
                .executes(c -> rebuildPage(c.getSource(), 0))
                .then(LiteralArgumentBuilder.literal("page")
                        .then(RequiredArgumentBuilder.argument("page", IntegerArgumentType.integer(0))
                                .executes(c -> rebuildPage(c.getSource(), IntegerArgumentType.getInteger(c, "page")))))
                .then(RequiredArgumentBuilder.argument("mod", StringArgumentType.word())
                        .executes(c -> rebuildAsk(c.getSource(), StringArgumentType.getString(c, "mod")))
                        .then(LiteralArgumentBuilder.literal("confirm")
                                .executes(c -> rebuildMod(c.getSource(), StringArgumentType.getString(c, "mod"))))));
        root.then(LiteralArgumentBuilder.literal("logos")
                .executes(c -> logosHere(c.getSource()))
                .then(LiteralArgumentBuilder.literal("off")
                        .executes(c -> setLogos(c.getSource(), false)))
                .then(LiteralArgumentBuilder.literal("on")
                        .executes(c -> setLogos(c.getSource(), true))));
        root.then(LiteralArgumentBuilder.literal("pictures")
                .executes(c -> picturesChoice(c.getSource()))
                .then(LiteralArgumentBuilder.literal("words")
                        .executes(c -> setPictures(c.getSource(), false)))
                .then(LiteralArgumentBuilder.literal("on")
                        .executes(c -> setPictures(c.getSource(), true)))
                .then(LiteralArgumentBuilder.literal("keep")
                        .executes(c -> keepPictures(c.getSource()))));
        // The language branch is added only when more than one language is available.
        if (Lang.availableCodes().size() > 1) root.then(language);

        disp.register(root);
    }

    /** True when this JVM is a player's own game (a client class is present), not a server. */
    private static boolean integrated() {
        // Cached after the first check, since the answer can't change within one JVM. Null until
        // then.
        Boolean known = integrated;
        if (known != null) return known;
        boolean found = false;
        // Either class name counts. It is looked up without initialising, so nothing client-side
        // runs.
        for (String className : new String[]{"net.minecraft.client.Minecraft", "net.minecraft.class_310"}) {
            try {
                Class.forName(className, false, Commands.class.getClassLoader());
                found = true;
                break;
            } catch (Throwable ignored) {
                // Not here; try the next name.
            }
        }
        integrated = found;
        return found;
    }

    private static volatile Boolean integrated;

    /**
     * Brigadier evaluates requires() whenever it checks this node, not only when the command runs,
     * so the chat offers below can fire before anything is typed. The shown and sizeShown flags
     * keep each note to once per world session.
     */
    private static boolean allowed(Object source) {
        boolean ok;
        try {
            // The class of whichever source asks is kept, so serverSource can later find the
            // server's method that returns a source of that same type.
            sourceClass = source.getClass();
            // Any failure while checking counts as not allowed.
            ok = integrated() || operator(source);
        } catch (Throwable t) {
            ok = false;
        }
        if (ok) maybeOffer(source);
        return ok;
    }

    /** Whether the source may use an operator-only vanilla command (/gamemode). */
    private static boolean operator(Object source) {
        CommandDispatcher<Object> d = dispatcher;
        // /gamemode is operator-only, so whoever may use its node counts as an operator without
        // naming the loader's permission API. With no dispatcher, or no gamemode node, no one
        // counts as an operator.
        CommandNode<Object> gamemode = d == null ? null : d.getRoot().getChild("gamemode");
        return gamemode != null && gamemode.canUse(source);
    }

    /** Offer in chat: pending gaps, or a book too big to send without Packet Fixer. */
    private static void maybeOffer(Object source) {
        // The gap offer comes after 3 seconds and the size note after 5, so the two never arrive
        // together.
        if (tooBig && !sizeShown && server != null) {
            sizeShown = true;
            later(5000, () -> tell(source, sizeMessage()));
        }
        List<String> mods = pending;
        if (mods.isEmpty() || shown || server == null) return;
        shown = true;
        // The list is taken now, so a later change to pending doesn't alter this message.
        later(3000, () -> tell(source, offerMessage(mods)));
    }

    private static String sizeMessage() {
        Lang l = lang();
        return msg(text(l.chat("Heads-up: the quest book is now bigger than Minecraft can send to a player in one go, so joining this world may fail with \"Connection lost\", even in single player. Add Packet Fixer to the pack to fix that.") + " ", "yellow"),
                link(l.chat("[Get Packet Fixer]"), "aqua",
                        "https://www.curseforge.com/minecraft/mc-mods/packet-fixer",
                        l.chat("Opens Packet Fixer's page on CurseForge")));
    }

    private static String offerMessage(List<String> mods) {
        Lang l = lang();
        return msg(text(l.chat("This pack's quest book doesn't cover some of your mods, like {0}. Evtetro can add chapters for them.",
                        names(mods)) + " ", "white"),
                button(l.chat("[Fill the gaps]"), "green", "/evtetro fillgaps",
                        l.chat("Add chapters for the mods the book doesn't cover")),
                text(" ", "white"),
                button(l.chat("[No thanks]"), "gray", "/evtetro fillgaps no",
                        l.chat("Not in this world (new worlds ask again)")));
    }

    // -- fill the gaps ------------------------------------------------------------------------

    private static int ask(Object source) {
        Lang l = lang();
        List<String> mods = uncovered;
        // Nothing uncovered: either every mod is covered, or the added chapters were edited by
        // hand.
        if (mods.isEmpty()) {
            Status s = status();
            if (s != null && s.addedEdited) {
                // Nothing is left to add, but the added chapters were edited by hand, so
                // Evtetro leaves them alone. The undo button is the answer.
                reply(source, msg(text(l.chat("The chapters Evtetro added were edited by hand, so it leaves them as they are.") + " ", "white"),
                        undoButton(l)));
            } else {
                reply(source, msg(text(l.chat("This pack's quest book already covers every mod Evtetro has quests for, so there's nothing to add."), "white")));
            }
            return 1;
        }
        reply(source, msg(text(l.chat("Add chapters for {0} in this world? They go in their own groups after the pack's chapters. Nothing in the pack's own quests changes, the book is backed up first, and Evtetro keeps these chapters up to date when mods change. Other worlds keep their own answer.",
                        names(mods)) + " ", "white"),
                button(l.chat("[Yes, add them]"), "green", "/evtetro fillgaps confirm",
                        l.chat("Add the chapters now")),
                text(" ", "white"),
                button(l.chat("[Cancel]"), "gray", "/evtetro fillgaps cancel",
                        l.chat("Don't change anything"))));
        return 1;
    }

    private static int confirm(Object source) {
        Lang l = lang();
        if (!WORKING.compareAndSet(false, true)) {
            reply(source, msg(text(l.chat("Evtetro is busy with the quest book. Try again in a moment."), "white")));
            return 1;
        }
        // The world's answer before this one, put back if the fill doesn't happen.
        Boolean before = world == null ? null : WorldChoice.read(world);
        // The yes is recorded before the job starts; restore reverts it if the fill doesn't
        // happen.
        answer(true);
        reply(source, msg(text(l.chat("Adding the chapters. This takes a few seconds..."), "white")));
        background(source, "fill the gaps", filler, (r, error) -> {
            if (r == null || !r.filled) restore(before);
            // Once the gaps are filled nothing counts as uncovered, as offer() has it at world start.
            else uncovered = List.of();
            // Filled with no new chapters means the book already covered every mod the generator
            // has quests for.
            if (r != null && r.filled && r.addedChapters > 0) {
                boolean reloaded = reload();
                tell(source, msg(text(l.chat("Done! Added chapters for {0}.", names(r.uncoveredMods))
                                + " " + (reloaded ? l.chat("Open your quest book to see them.")
                                : l.chat("Leave the world and come back to see them."))
                                + " ", "green"),
                        undoButton(l)));
            } else if (r != null && r.filled) {
                tell(source, msg(text(l.chat("This pack's quest book already covers every mod Evtetro has quests for, so there's nothing to add."), "white")));
            } else {
                // The pack-book note explains a refusal more precisely than the general message,
                // so it wins when present.
                String why = error != null ? error : r == null ? "unknown error"
                        : (r.packBookNote != null ? r.packBookNote : r.message);
                tell(source, msg(text(l.chat("Couldn't add the chapters: {0} Nothing was changed.", why), "red")));
            }
        });
        return 1;
    }

    private static int cancel(Object source) {
        reply(source, msg(text(lang().chat("OK, nothing was changed. Type /evtetro fillgaps any time to add the chapters."), "white")));
        return 1;
    }

    /** "Not in this world": remember it here; other worlds still ask. */
    private static int notHere(Object source) {
        answer(false);
        reply(source, msg(text(lang().chat("OK, not in this world. New worlds will ask again (to stop that, type /evtetro fillgaps never). You can still type /evtetro fillgaps any time."), "white")));
        return 1;
    }

    /** Evtetro asks in no world, ever. */
    private static int never(Object source) {
        setConfig(c -> c.fillGaps = "no");
        if (world != null && WorldChoice.read(world) == null) WorldChoice.write(world, false);
        pending = List.of();
        reply(source, msg(text(lang().chat("OK, Evtetro won't ask again in any world. You can still type /evtetro fillgaps any time."), "white")));
        return 1;
    }

    /** Put the world's answer back the way it was before a fill that didn't happen. */
    private static void restore(Boolean before) {
        // Without a world folder there is nothing to put back here.
        if (world == null) return;
        // Null means the world had never answered, so its entry is removed rather than written.
        if (before == null) WorldChoice.forget(world);
        else WorldChoice.write(world, before);
    }

    // -- undo: the book once more as the pack made it -----------------------------------------

    private static int undo(Object source) {
        Lang l = lang();
        if (!WORKING.compareAndSet(false, true)) {
            reply(source, msg(text(l.chat("Evtetro is busy with the quest book. Try again in a moment."), "white")));
            return 1;
        }
        background(source, "undo", undoer, (r, error) -> {
            if (r != null && r.undone) {
                // Remember "no" for this world, so it isn't offered again straight away.
                answer(false);
                // The undo result lists the uncovered mods again, so fillgaps can offer them
                // straight away.
                uncovered = List.copyOf(r.uncoveredMods);
                boolean reloaded = reload();
                tell(source, msg(text(l.chat("Done! The chapters Evtetro added are gone, and the pack's quest book is as the pack made it.") + " "
                                + (reloaded ? "" : l.chat("Leave the world and come back to see it.") + " ")
                                + l.chat("A backup is in evtetro/backups.") + " ", "green"),
                        button(l.chat("[Add them again]"), "gray", "/evtetro fillgaps",
                                l.chat("Add chapters for the mods the book doesn't cover"))));
            } else if (r != null && error == null && !r.wrote && r.message.startsWith("Evtetro hasn't added")) {
                // Recognised by the generator's message wording: an undo with nothing of
                // Evtetro's in the book.
                tell(source, msg(text(l.chat("Evtetro hasn't added any chapters to this pack's quest book."), "white")));
            } else {
                String why = error != null ? error : r == null ? "unknown error" : r.message;
                tell(source, msg(text(l.chat("Couldn't take the chapters out: {0} Nothing was changed.", why), "red")));
            }
        });
        return 1;
    }

    /** The undo button. */
    private static String undoButton(Lang l) {
        return button(l.chat("[Undo]"), "gray", "/evtetro fillgaps undo",
                l.chat("Take out the chapters Evtetro added"));
    }

    /** What Evtetro has done to this game folder's book, or null when it can't tell. */
    private static Status status() {
        Path dir = gameDir;
        Path f = configFile;
        // No status until register has set both paths.
        if (dir == null || f == null) return null;
        try {
            return Status.read(dir, Config.load(f));
        } catch (RuntimeException e) {
            Log.debug("Could not read Evtetro's status: " + e);
            return null;
        }
    }

    /** /evtetro: what Evtetro has done to this quest book, and the options. */
    private static int status(Object source) {
        Lang l = lang();
        Status s = status();
        if (s == null) {
            reply(source, msg(text("Evtetro " + Evtetro.version(), "white")));
            return 1;
        }
        List<String> lines = new ArrayList<>();
        lines.add(msg(text("Evtetro " + Evtetro.version(), "white")));
        String book = switch (s.book) {
            case NONE -> l.chat("Quest book: none yet.");
            case EVTETRO -> l.chat("Quest book: made by Evtetro.");
            case EVTETRO_EDITED -> l.chat("Quest book: made by Evtetro and edited by hand, so Evtetro leaves it as it is.");
            case PACK -> l.chat("Quest book: the pack's own.");
        };
        if (s.book == Status.Book.EVTETRO_EDITED) {
            lines.add(line(text(book + " " + l.chat("A mod changed? Its chapters can be rebuilt on their own:") + " ", "white"),
                    button(l.chat("[Rebuild a mod]"), "aqua", "/evtetro rebuild",
                            l.chat("Rebuild one mod's chapters, leaving the rest of the book as it is"))));
        } else {
            lines.add(line(text(book, "white")));
        }
        if (!s.added.isEmpty()) {
            lines.add(line(text(l.chat("Chapters Evtetro added for: {0}.", names(s.added)) + " "
                    + (s.addedEdited ? l.chat("They were edited by hand, so Evtetro leaves them as they are.") + " " : ""), "white"),
                    undoButton(l)));
        }
        if (!s.uncovered.isEmpty()) {
            lines.add(line(text(l.chat("Mods the book doesn't cover: {0}.", names(s.uncovered)) + " ", "white"),
                    button(l.chat("[Fill the gaps]"), "green", "/evtetro fillgaps", l.chat("Add chapters for the mods the book doesn't cover"))));
        }
        if (Lang.availableCodes().size() > 1) {
            lines.add(line(text(l.chat("Language: {0}.", Lang.nativeName(s.language)) + " ", "white"),
                    button(l.chat("[Change]"), "gray", "/evtetro language", l.chat("Choose the quest book's language"))));
        }
        lines.add(line(text(l.chat("Quest order, rewards, which mods have chapters and more:") + " ", "white"),
                button(l.chat("[Settings]"), "aqua", "/evtetro settings", l.chat("Change how the quest book is made"))));
        // A world's own choice wins over the config: false means words in this world, true means
        // pictures. With no world choice, the config's "on" decides.
        Boolean here = world == null ? null : WorldChoice.pictures(world);
        // "none" means pictures can't be drawn at all. A server always lands in the last branch.
        if (integrated() && !"none".equals(s.pictures)) {
            if (Boolean.FALSE.equals(here)) {
                lines.add(line(text(l.chat("Recipe pictures: off in this world (recipes are written in words).") + " ", "white"),
                        button(l.chat("[Use pictures]"), "gray", "/evtetro pictures on",
                                l.chat("Show recipes as pictures in this world"))));
            } else if (Boolean.TRUE.equals(here) || "on".equals(s.pictures)) {
                lines.add(line(text(l.chat("Recipe pictures: on.") + " ", "white"),
                        button(l.chat("[Use words]"), "gray", "/evtetro pictures words",
                                l.chat("Write recipes in words in this world"))));
            } else {
                lines.add(line(text(l.chat("Recipe pictures: off in the settings."), "white")));
            }
        } else {
            lines.add(line(text(l.chat("Recipe pictures: none (they can only be drawn where the game's textures are, not on a server)."), "white")));
        }
        // FTB Quests with a recipe viewer but without FTB XMod Compat: clicking an item opens no viewer.
        String viewer = missingQuestViewerLink();
        if (viewer != null) {
            lines.add(line(text(l.chat("Clicking an item in the quest book opens {0} only with FTB XMod Compat installed, and it isn't in this pack.", viewer), "yellow")));
        }
        lines.add(line(text(s.snapshotTakenAt == null
                ? l.chat("The game's own recipes: not read yet (they are read when a world loads).")
                : l.chat("The game's own recipes: read {0}.", s.snapshotTakenAt), "white")));
        if (s.lastBackup != null) {
            lines.add(line(text(l.chat("Last backup: {0}, in evtetro/backups.", Status.when(s.lastBackup)), "white")));
        }
        // The size note repeats in the status for as long as the book is flagged too big.
        if (tooBig) lines.add(sizeMessage());
        // Each line goes out as its own chat message.
        for (String json : lines) reply(source, json);
        return 1;
    }

    // -- settings: the same end result as editing evtetro.json and restarting -------------

    /** One click changes one setting, and the book is rewritten in place at once. */
    private record Choice(String word, String label, Predicate<Config> current, ConfigChange apply) {}
    private record Setting(String word, String label, List<Choice> choices) {}

    /**
     * Each Choice pairs a test, which lights up its button, with the change it makes. Its words
     * become "/evtetro settings <setting> <choice>", so choice words must be unique within a
     * setting. The reward choices keep an XP multiplier above 0, and reset it to 1.0 only when it
     * was 0 or below, so switching between "Items and XP" and "XP only" keeps a chosen amount. For
     * the amount, Less is below 0.75, Normal is 0.75 to 1.5 and More is above 1.5; a click sets
     * 0.5, 1.0 or 2.0. At 0 or below none of those three is lit.
     */
    static final List<Setting> SETTINGS = List.of(
            new Setting("style", "Book style", List.of(
                    new Choice("mods", "By mod",
                            c -> !c.journey(), c -> c.bookStyle = "mods"),
                    new Choice("journey", "Journey across all mods",
                            Config::journey, c -> c.bookStyle = "journey")
            )),
            new Setting("order", "Quest order", List.of(
                    new Choice("step", "Step by step",
                            c -> !"flexible".equalsIgnoreCase(c.progressionMode),
                            c -> c.progressionMode = "linear"),
                    new Choice("any", "Any order",
                            c -> "flexible".equalsIgnoreCase(c.progressionMode),
                            c -> c.progressionMode = "flexible")
            )),
            new Setting("rewards", "Rewards", List.of(
                    new Choice("items", "Items and XP",
                            c -> c.itemRewards && c.xpRewardMultiplier > 0, c -> { c.itemRewards = true; if (c.xpRewardMultiplier <= 0) c.xpRewardMultiplier = 1.0; }),
                    new Choice("xp", "XP only",
                            c -> !c.itemRewards && c.xpRewardMultiplier > 0, c -> { c.itemRewards = false; if (c.xpRewardMultiplier <= 0) c.xpRewardMultiplier = 1.0; }),
                    new Choice("none", "None",
                            c -> !c.itemRewards && c.xpRewardMultiplier <= 0, c -> { c.itemRewards = false; c.xpRewardMultiplier = 0.0; })
            )),
            new Setting("xp", "How much XP", List.of(
                    new Choice("less", "Less", c -> c.xpRewardMultiplier > 0 && c.xpRewardMultiplier < 0.75, c -> c.xpRewardMultiplier = 0.5),
                    new Choice("normal", "Normal", c -> c.xpRewardMultiplier >= 0.75 && c.xpRewardMultiplier <= 1.5, c -> c.xpRewardMultiplier = 1.0),
                    new Choice("more", "More", c -> c.xpRewardMultiplier > 1.5, c -> c.xpRewardMultiplier = 2.0)
            )),
            new Setting("creatures", "Quests for creatures", List.of(
                    new Choice("on", "On", c -> c.includeCreatures, c -> c.includeCreatures = true),
                    new Choice("off", "Off", c -> !c.includeCreatures, c -> c.includeCreatures = false)
            )),
            new Setting("places", "Places to explore", List.of(
                    new Choice("on", "On", c -> c.includeExploration, c -> c.includeExploration = true),
                    new Choice("off", "Off", c -> !c.includeExploration, c -> c.includeExploration = false)
            )),
            new Setting("handin", "Item quests take the items", List.of(
                    new Choice("no", "No", c -> !c.consumeItems, c -> c.consumeItems = false),
                    new Choice("yes", "Yes", c -> c.consumeItems, c -> c.consumeItems = true)
            )),
            new Setting("howto", "\"How This Book Works\" chapter", List.of(
                    new Choice("on", "On", c -> c.includeHowToChapter, c -> c.includeHowToChapter = true),
                    new Choice("off", "Off", c -> !c.includeHowToChapter, c -> c.includeHowToChapter = false)
            )),
            new Setting("stations", "How to use each workstation", List.of(
                    new Choice("on", "On", c -> c.includeStationGuides, c -> c.includeStationGuides = true),
                    new Choice("off", "Off", c -> !c.includeStationGuides, c -> c.includeStationGuides = false)
            )),
            new Setting("together", "Mark things only two mods make together", List.of(
                    new Choice("on", "On", c -> c.includeModsTogether, c -> c.includeModsTogether = true),
                    new Choice("off", "Off", c -> !c.includeModsTogether, c -> c.includeModsTogether = false)
            )),
            new Setting("modlogos", "Each mod's logo at the top of its chapters", List.of(
                    new Choice("on", "On", c -> c.modLogos, c -> c.modLogos = true),
                    new Choice("off", "Off", c -> !c.modLogos, c -> c.modLogos = false)
            )),
            new Setting("logo", "Evtetro book in the corner of each page", List.of(
                    new Choice("on", "On", c -> c.pageLogo, c -> c.pageLogo = true),
                    new Choice("off", "Off", c -> !c.pageLogo, c -> c.pageLogo = false)
            )),
            // The book's look: each choice changes its colours and its moving pictures.
            new Setting("theme", "The book's look", themeChoices())
    );

    /** Mods per page in the chat lists. */
    private static final int PAGE = 10;

    private static List<Choice> themeChoices() {
        List<Choice> out = new ArrayList<>();
        // Built from Themes.ALL when the class initialises, so the list of looks is fixed from
        // then on. Each apply also hands the theme to ClientPictures, so this game's client side
        // picks up the colours.
        for (Themes.Theme t : Themes.ALL) {
            out.add(new Choice(t.id(), t.name(),
                    c -> c.theme().id().equals(t.id()),
                    c -> { c.bookTheme = t.id(); ClientPictures.theme(c.theme()); }));
        }
        return out;
    }

    /**
     * Where a look applies. The moving pictures are part of the shared book, so everyone sees
     * them; the colours and lines can be chosen by one player for themselves alone.
     */
    private enum Scope { ASK, EVERYONE, ME }

    /**
     * The callback of a background job. Error holds the Throwable's text when the job threw, and
     * is null otherwise.
     */
    private interface Done { void accept(Generator.Result result, String error); }

    /** Whether other players can join: a dedicated server, or a world opened to LAN. */
    static boolean shared() {
        // A dedicated server is always shared. A player's own game is shared only while LanWatch
        // reports it open to LAN; null counts as closed.
        if (!integrated()) return true;
        Object s = server;
        return s != null && Boolean.TRUE.equals(LanWatch.open(s));
    }

    private static int themes(Object source) {
        Lang l = lang();
        Config cfg = config();
        String me = playerId(source);
        // "own" is null for the console and for players without a look of their own; "seen" is the
        // look this player actually sees.
        Config.PlayerLook own = me == null ? null : cfg.playerThemes.get(me);
        Themes.Theme seen = cfg.themeFor(me);
        reply(source, msg(text(l.chat("The quest book's look. Click one: its colours change at once, and its moving pictures come with the rewritten book."), "white")));
        // A pack with a look of its own keeps its colours; say so, rather than letting the list
        // below look broken.
        if (Boolean.TRUE.equals(ClientPictures.themeBlocked())) {
            reply(source, line(text(l.chat("This pack has a look of its own for the quest book, so the colours stay as the pack has them."), "yellow")));
        }
        if (own != null && own.theme() != null) {
            reply(source, line(text(l.chat("You see {0} just for yourself. Everyone else sees {1}.",
                            l.chat(seen.name()), l.chat(cfg.theme().name())) + " ", "white"),
                    button(l.chat("[Same as everyone]"), "gray", "/evtetro theme me same",
                            l.chat("See the look everyone else sees"))));
        }
        // The colours listed are the player's own custom look when they see one, and the shared
        // custom look otherwise.
        Themes.Custom ct = seen.custom() != null ? seen.custom() : cfg.customTheme;
        for (Themes.Theme t : Themes.ALL) {
            boolean now = seen.id().equals(t.id());
            Themes.Theme base = ct.base();
            String about = t.custom() != null
                    ? l.chat("your own colours, with the lines and {0} of {1}",
                    l.chat(Themes.picturesName(base.id())), l.chat(base.name()))
                    : l.chat(t.about());
            reply(source, line(
                    choice("[" + l.chat(t.name()) + "]", now, "/evtetro theme " + t.id(), about),
                    text(" " + about, now ? "green" : "gray")));
        }
        customColours(source, ct);
        return 1;
    }

    /** The parts of the custom look: its four colours and the style it borrows. */
    private static void customColours(Object source, Themes.Custom ct) {
        Lang l = lang();
        List<String> parts = new ArrayList<>();
        parts.add(text(l.chat("Custom colours (click one to change it):") + " ", "white"));
        String[][] all = {
                {"page", l.chat("pages")},
                {"lines", l.chat("lines")},
                {"glow", l.chat(Themes.picturesName(ct.base().id()))},
                {"done", l.chat("finished lines")}
        };
        // Same order as the rows of all: page, lines, glow, done.
        int[] colours = {ct.page(), ct.lines(), ct.glow(), ct.done()};
        for (int i = 0; i < all.length; i++) {
            String hex = Themes.hex(colours[i]);
            String hover = l.chat("Now {0}. Type a colour like #3A6EA5 and press Enter.", hex);
            // Suggest, never run: the command is put in the chat line for the player to edit.
            String cmd = "/evtetro theme custom " + all[i][0] + " " + hex;
            // The square is drawn in the colour itself, so it works as a swatch.
            parts.add(suggest("\u25a0", hex, cmd, hover));
            parts.add(suggest(" " + all[i][1], "gray", cmd, hover));
            parts.add(text("  ", "white"));
        }
        // The trailing space leaves the chat line ready for a style name.
        parts.add(suggest("[" + l.chat("Style") + "]", "gray", "/evtetro theme custom style ",
                l.chat("Whose lines and moving pictures it uses: dark (lights), ember (sparks), blossom (petals), ocean (bubbles), arcane (runes), frost (snowflakes), meadow (butterflies) or atlas (ink sketches)")));
        reply(source, line(parts.toArray(new String[0])));
    }

    /**
     * Only a player picking for themselves starts from their own look, and only if that look is a
     * custom one. Every other case builds on the shared custom look.
     */
    private static Themes.Custom customFor(Object source, Scope scope, Config cfg) {
        if (scope == Scope.ME) {
            Themes.Theme own = cfg.themeFor(playerId(source));
            if (own.custom() != null) return own.custom();
        }
        return cfg.customTheme;
    }

    private static int setCustom(Object source, String part, String value, Scope scope) {
        Lang l = lang();
        Config cfg = config();
        // The value is checked against the shared custom look first, so a bad colour or style is
        // refused before anyone is asked who should see it.
        if (cfg.customTheme.with(part, value) == null) {
            reply(source, msg(text(part.equals("style")
                    ? l.chat("The style is one of: dark, ember, blossom, ocean, arcane, frost, meadow, atlas.")
                    : l.chat("{0} isn't a colour. Use one like #3A6EA5.", value.trim()), "red")));
            return 1;
        }
        // The part after "everyone" or "me", so the buttons from askWho rerun the same change with
        // a scope chosen.
        String rest = "custom " + part + " " + value.trim();
        if (scope == Scope.ASK) {
            if (shared()) return askWho(source, l.chat("Who should see this change: everyone, or just you?"), rest);
            scope = Scope.EVERYONE; // single player: one player, and that player is you.
        }
        Themes.Custom next = customFor(source, scope, cfg).with(part, value);
        String done = part.equals("style")
                ? l.chat("The custom look now has the lines and {0} of {1}.",
                l.chat(Themes.picturesName(next.base().id())), l.chat(next.base().name()))
                : l.chat("The custom look's {0} colour is now {1}.",
                l.chat(part.equals("glow") ? Themes.picturesName(next.base().id())
                        : part.equals("done") ? "finished lines" : part),
                Themes.hex(part.equals("page") ? next.page()
                        : part.equals("lines") ? next.lines()
                        : part.equals("glow") ? next.glow() : next.done()));
        return useLook(source, Themes.custom(next), scope, done);
    }

    /** Pick a look; on a shared game, ask who should see it first. */
    private static int setLook(Object source, String id, Scope scope) {
        Lang l = lang();
        Config cfg = config();
        if (scope == Scope.ASK) {
            if (shared()) {
                Themes.Theme t = Themes.of(id);
                return askWho(source, l.chat("Who should see {0}: everyone, or just you?", l.chat(t.name())), id);
            }
            scope = Scope.EVERYONE;
        }
        // "custom" is the custom look as it is now; the colour commands change it.
        Themes.Theme pick = id.equals("custom") ? Themes.custom(customFor(source, scope, cfg)) : Themes.of(id);
        return useLook(source, pick, scope,
                l.chat("{0}: {1}.", l.chat("The book's look"), l.chat(pick.name())));
    }

    private static int askWho(Object source, String question, String rest) {
        Lang l = lang();
        reply(source, msg(text(question + " ", "white"),
                button(l.chat("[For everyone]"), "green", "/evtetro theme everyone " + rest,
                        l.chat("Everyone sees its colours, lines and moving pictures")),
                text(" ", "white"),
                button(l.chat("[Just for me]"), "aqua", "/evtetro theme me " + rest,
                        l.chat("Only you see its colours and lines. The moving pictures stay the same for everyone, because they're part of the shared book."))));
        return 1;
    }

    /**
     * Give one look to everyone or to this player only. Giving a look to everyone also clears
     * this player's own.
     */
    private static int useLook(Object source, Themes.Theme pick, Scope scope, String done) {
        Lang l = lang();
        Config cfg = config();
        String me = playerId(source);
        if (scope == Scope.ME) {
            if (me == null) {
                reply(source, msg(text(l.chat("Only a player can pick a look just for themselves."), "red")));
                return 1;
            }
            // Picking the shared look drops the player's own instead of copying it.
            boolean same = pick.spec().equals(cfg.theme().spec());
            // Nothing to do when the pick is already what this player sees, whether it is their
            // own look or the shared one.
            if (pick.spec().equals(cfg.themeFor(me).spec())) {
                reply(source, msg(text(l.chat("That's already the look you see."), "white")));
                return 1;
            }
            // The stored name is only a label. A selector such as "@a", or no name at all, is
            // stored as "".
            String name = target(source);
            setConfig(c -> {
                if (same) c.playerThemes.remove(me);
                else c.playerThemes.put(me, new Config.PlayerLook(
                        name != null && !name.startsWith("@") ? name : "", pick.spec()));
            });
            // Only the look note changes here; the book itself isn't rewritten.
            boolean seen = publishLook();
            reply(source, msg(text(l.chat("Done!") + " "
                    + (same ? l.chat("You see the same look as everyone again.")
                    : l.chat("Only you see the new colours and lines. The moving pictures stay the same for everyone, because they're part of the shared book.")) + " "
                    + (seen ? l.chat("Open your quest book to see.")
                    : l.chat("Leave the world and come back to see it.")) + " ", "green"),
                    button(l.chat("[Looks]"), "gray", "/evtetro theme", l.chat("Back to the looks"))));
            return 1;
        }
        Themes.Theme was = cfg.theme();
        boolean hadOwn = me != null && cfg.playerThemes.containsKey(me);
        // "Already" only when the shared look matches and this player has no look of their own.
        // Otherwise giving it to everyone still clears their own.
        if (was.spec().equals(pick.spec()) && !hadOwn) {
            reply(source, msg(text(l.chat("{0} is already: {1}.", l.chat("The book's look"), l.chat(pick.name())), "white")));
            return 1;
        }
        // Giving everyone a look also ends this player's own.
        ConfigChange apply = c -> {
            c.bookTheme = pick.id();
            // A custom pick carries its colours, which become the shared custom look.
            if (pick.custom() != null) c.customTheme = pick.custom();
            if (me != null) c.playerThemes.remove(me);
        };
        // Same moving pictures: only the colours change, so the book needn't be rewritten.
        if (was.fingerprint().equals(pick.fingerprint())) {
            // Equal fingerprints mean the same moving pictures, so writing the config and the look
            // note is enough. No background job runs and the busy flag isn't taken.
            setConfig(apply);
            ClientPictures.theme(pick);
            boolean seen = publishLook();
            reply(source, msg(text(l.chat("Done!") + " " + done + " "
                            + (seen ? l.chat("Open your quest book to see.")
                            : l.chat("Leave the world and come back to see it.")) + " ", "green"),
                    button(l.chat("[Looks]"), "gray", "/evtetro theme", l.chat("Back to the looks"))));
            return 1;
        }
        // Different pictures: the book is rewritten, and the look is applied and handed to the
        // client inside the config change itself.
        return change(source, c -> { apply.apply(c); ClientPictures.theme(c.theme()); },
                done, true);
    }

    /** Drop a player's own look and go back to the shared one. */
    private static int sameAsEveryone(Object source) {
        Lang l = lang();
        String me = playerId(source);
        if (me == null || !config().playerThemes.containsKey(me)) {
            reply(source, msg(text(l.chat("That's already the look you see."), "white")));
            return 1;
        }
        setConfig(c -> c.playerThemes.remove(me));
        boolean seen = publishLook();
        reply(source, msg(text(l.chat("Done!") + " "
                        + l.chat("You see the same look as everyone again.") + " "
                        + (seen ? l.chat("Open your quest book to see.")
                        : l.chat("Leave the world and come back to see it.")) + " ", "green"),
                button(l.chat("[Looks]"), "gray", "/evtetro theme", l.chat("Back to the looks"))));
        return 1;
    }

    /**
     * Write the look out, and on a shared game reload the book so joined players get it.
     *
     * @return whether the players will see the new look right away
     */
    private static boolean publishLook() {
        if (!writeLook()) return true;   // nothing changed on disk
        if (!shared()) return true;      // single player: the look is already in this game
        return reload();
    }

    /** Write the look note for the quest book and the client, and return whether the file changed. */
    private static boolean writeLook() {
        Config cfg = config();
        Path dir = gameDir;
        // Not with Slate Quests present.
        boolean changed = false;
        if (dir != null && !hasCommand("slatequests")) changed = Bootstrap.lookNote(dir, mc, cfg, true);
        // A player's own game also hands the look to its client side.
        if (ClientPictures.isClient()) ClientPictures.lookNote(LookNote.lines(cfg));
        // True only when lookNote reports that the file on disk changed; the client hand-off
        // doesn't count.
        return changed;
    }

    // -- the player, found from a command source without naming the loader's mappings ---------

    /**
     * The player behind a command source, as a lower-case UUID string, or null when the source
     * isn't a player (the console, a command block).
     */
    static String playerId(Object source) {
        if (source == null) return null;
        // Whatever the accessor is called, a player is an object with a UUID and a GameProfile getter.
        for (Method m : source.getClass().getMethods()) {
            // Static, primitive, String and Object-declared getters are skipped; none of them can
            // return the player.
            if (m.getParameterCount() != 0 || Modifier.isStatic(m.getModifiers())
                    || m.getReturnType().isPrimitive() || m.getReturnType() == String.class
                    || m.getDeclaringClass() == Object.class) continue;
            // The return type must have both a UUID getter and a GameProfile getter. That pair
            // marks a player object without naming the loader's methods.
            Method idGetter = getter(m.getReturnType(), UUID.class.getName());
            if (idGetter == null || getter(m.getReturnType(), "com.mojang.authlib.GameProfile") == null) continue;
            try {
                Object who = m.invoke(source);
                Object u = who == null ? null : idGetter.invoke(who);
                // Lower-cased with Locale.ROOT. Every key put into playerThemes comes from here,
                // so lookups always match.
                if (u instanceof UUID) return u.toString().toLowerCase(Locale.ROOT);
            } catch (Throwable ignored) {
                // try the next
            }
        }
        return null;
    }

    /** A no-arg accessor on a class that returns the named type. */
    private static Method getter(Class<?> c, String type) {
        // The first match wins, and getMethods returns methods in no fixed order.
        for (Method m : c.getMethods()) {
            if (m.getParameterCount() == 0 && !Modifier.isStatic(m.getModifiers())
                    && m.getReturnType().getName().equals(type)) return m;
        }
        return null;
    }

    /** The look choices under one node, built the same for each scope. */
    private static LiteralArgumentBuilder<Object> looks(LiteralArgumentBuilder<Object> node, Scope scope) {
        // Called once for each scope, so "theme X", "theme everyone X" and "theme me X" accept the
        // same words.
        for (Themes.Theme t : Themes.BUILT_IN) {
            node.then(LiteralArgumentBuilder.literal(t.id())
                    .executes(c -> setLook(c.getSource(), t.id(), scope)));
        }
        LiteralArgumentBuilder<Object> custom = LiteralArgumentBuilder.literal("custom");
        custom.executes(c -> setLook(c.getSource(), "custom", scope));
        for (String part : new String[]{"page", "lines", "glow", "done"}) {
            // greedyString takes the rest of the line, so a colour typed with spaces still arrives
            // whole; it is trimmed later.
            custom.then(LiteralArgumentBuilder.literal(part)
                    .then(RequiredArgumentBuilder.argument("colour", StringArgumentType.greedyString())
                            .executes(c -> setCustom(c.getSource(), part,
                                    StringArgumentType.getString(c, "colour"), scope))));
        }
        LiteralArgumentBuilder<Object> style = LiteralArgumentBuilder.literal("style");
        for (Themes.Theme t : Themes.BUILT_IN) {
            // Only decorated built-in looks can lend their style to the custom look.
            if (!t.decorated()) continue;
            style.then(LiteralArgumentBuilder.literal(t.id())
                    .executes(c -> setCustom(c.getSource(), "style", t.id(), scope)));
        }
        custom.then(style);
        node.then(custom);
        return node;
    }

    /** /evtetro theme ... */
    private static LiteralArgumentBuilder<Object> themeCommand() {
        LiteralArgumentBuilder<Object> theme = LiteralArgumentBuilder.literal("theme");
        theme.executes(c -> themes(c.getSource()));
        looks(theme, Scope.ASK);
        theme.then(looks(LiteralArgumentBuilder.literal("everyone"), Scope.EVERYONE));
        theme.then(looks(LiteralArgumentBuilder.literal("me"), Scope.ME)
                .then(LiteralArgumentBuilder.literal("same")
                        .executes(c -> sameAsEveryone(c.getSource()))));
        return theme;
    }

    private static LiteralArgumentBuilder<Object> settingsCommand() {
        LiteralArgumentBuilder<Object> settings = LiteralArgumentBuilder.literal("settings");
        settings.executes(c -> settings(c.getSource()));
        // One literal node per setting and choice, so these commands are fixed once install has
        // run.
        for (Setting st : SETTINGS) {
            LiteralArgumentBuilder<Object> one = LiteralArgumentBuilder.literal(st.word());
            for (Choice ch : st.choices()) {
                one.then(LiteralArgumentBuilder.literal(ch.word())
                        .executes(c -> setSetting(c.getSource(), st, ch)));
            }
            settings.then(one);
        }
        settings.then(LiteralArgumentBuilder.literal("mods")
                .executes(c -> modsPage(c.getSource(), 0))
                .then(RequiredArgumentBuilder.argument("page", IntegerArgumentType.integer(0))
                        .executes(c -> modsPage(c.getSource(), IntegerArgumentType.getInteger(c, "page")))));
        settings.then(LiteralArgumentBuilder.literal("remove")
                .then(RequiredArgumentBuilder.argument("mod", StringArgumentType.word())
                        .executes(c -> setMod(c.getSource(), StringArgumentType.getString(c, "mod"), false))));
        settings.then(LiteralArgumentBuilder.literal("bringback")
                .then(RequiredArgumentBuilder.argument("mod", StringArgumentType.word())
                        .executes(c -> setMod(c.getSource(), StringArgumentType.getString(c, "mod"), true))));
        return settings;
    }

    /** The config file, read on demand so it shows what is on disk now. */
    private static Config config() {
        Path f = configFile;
        // Read fresh each time, so a hand edit of evtetro.json shows at once. With no config
        // path the defaults are used.
        return f == null ? new Config() : Config.load(f);
    }

    /** Every setting as current-value buttons, each rewriting the book when clicked. */
    private static int settings(Object source) {
        Lang l = lang();
        Config cfg = config();
        reply(source, msg(text(l.chat("Settings for this game folder's quest book. Click to change; the book is rewritten at once and progress stays."), "white")));
        // A pack's own or hand-edited book is left alone, so say up front what the settings change there.
        Status s = status();
        if (s != null && (s.book == Status.Book.PACK || s.book == Status.Book.EVTETRO_EDITED)) {
            reply(source, line(text(l.chat("This quest book was made by the pack or edited by hand, so these change only the chapters Evtetro adds."), "yellow")));
        }
        // Recipe pictures can only be drawn in a player's own game.
        if (integrated() && (s == null || !"none".equals(s.pictures))) {
            boolean pics = picturesHere();
            reply(source, line(
                    text(l.chat("Recipe pictures (this world): "), "white"),
                    choice(l.chat("[On]"), pics,
                            "/evtetro pictures on", l.chat("Show recipes as pictures in this world")),
                    text(" ", "white"),
                    choice(l.chat("[Off]"), !pics,
                            "/evtetro pictures words", l.chat("Write recipes in words in this world"))));
        }
        for (Setting st : SETTINGS) {
            List<String> parts = new ArrayList<>();
            parts.add(text(l.chat(st.label()) + ": ", "white"));
            for (Choice ch : st.choices()) {
                parts.add(choice("[" + l.chat(ch.label()) + "]", ch.current().test(cfg),
                        "/evtetro settings " + st.word() + " " + ch.word(),
                        l.chat(st.label()) + ": " + l.chat(ch.label())));
                parts.add(text(" ", "white"));
            }
            reply(source, line(parts.toArray(new String[0])));
        }
        reply(source, line(text(l.chat("Mods with chapters: "), "white"),
                button(l.chat("[Show the list]"), "aqua", "/evtetro settings mods",
                        l.chat("Every mod with chapters, each with a button to take it out"))));
        return 1;
    }

    /** Whether the logos are on, with a button to switch them. */
    private static int logosHere(Object source) {
        Lang l = lang();
        Config cfg = config();
        // Shown as on when either logo is on; the switch then sets both.
        boolean any = cfg.modLogos || cfg.pageLogo;
        reply(source, msg(text((any
                        ? l.chat("Logos are on: each mod's logo at the top of its chapters, and the Evtetro book in the corner of each page.")
                        : l.chat("Logos are off.")) + " ", "white"),
                any
                        ? button(l.chat("[Turn them off]"), "gray", "/evtetro logos off",
                        l.chat("Take the logos out of the quest book"))
                        : button(l.chat("[Turn them on]"), "gray", "/evtetro logos on",
                        l.chat("Put the logos back in the quest book"))));
        return 1;
    }

    /** Both logos, the mods' and the page's, go on or off together. */
    private static int setLogos(Object source, boolean on) {
        Lang l = lang();
        Config cfg = config();
        // "Already" only when both logos already match.
        if (cfg.modLogos == on && cfg.pageLogo == on) {
            reply(source, msg(text(on ? l.chat("Logos are already on.") : l.chat("Logos are already off."), "white")));
            return 1;
        }
        return change(source, c -> { c.modLogos = on; c.pageLogo = on; },
                on ? l.chat("The logos are back.") : l.chat("The logos are gone from the quest book."));
    }

    /** A button for one choice: green and underlined when it is the one in force. */
    private static String choice(String label, boolean current, String command, String hover) {
        String b = button(label, current ? "green" : "gray", command, hover);
        // The underline is spliced in by dropping the closing brace of the button's JSON and
        // appending one more key, so this depends on button always ending its object with "}". The
        // option in force shows green, bold and underlined; the others stay gray.
        return current ? b.substring(0, b.length() - 1) + ",\"underlined\":true}" : b;
    }

    /** Write one choice to the config file, then rewrite the book in place. */
    private static int setSetting(Object source, Setting st, Choice ch) {
        Lang l = lang();
        // The theme setting goes through the look code, which may ask who should see it and may
        // skip the rewrite.
        if (st.word().equals("theme")) return setLook(source, ch.word(), Scope.ASK);
        // A click on the choice already in force rewrites nothing.
        if (ch.current().test(config())) {
            reply(source, msg(text(l.chat("{0} is already: {1}.", l.chat(st.label()), l.chat(ch.label())), "white")));
            return 1;
        }
        return change(source, ch.apply(), l.chat("{0}: {1}.", l.chat(st.label()), l.chat(ch.label())));
    }

    /** The mod ids the book has chapters for, and their names, as written by the generator. */
    private static Map<String, Object> bookMods() {
        Path dir = gameDir;
        if (dir == null) return null;
        try {
            // The generator's file, with "inBook" (the ids) and "names" (id to readable name). A
            // missing or unreadable file gives null, which callers treat as no chapters.
            Path f = dir.resolve(Generator.BOOK_MODS);
            return Files.isRegularFile(f) ? Json.asMap(Json.parse(Files.readString(f))) : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** One page of mods with chapters, each with a button to take it out, then the ones taken out. */
    private static int modsPage(Object source, int page) {
        Lang l = lang();
        Map<String, Object> bm = bookMods();
        Config cfg = config();
        List<Object> in = bm == null ? null : Json.asList(bm.get("inBook"));
        Map<String, Object> names = bm == null ? Map.of() : Json.asMap(bm.get("names"));
        if (in == null || in.isEmpty()) {
            reply(source, msg(text(l.chat("Evtetro hasn't made chapters for any mods yet."), "white")));
            // With no chapters and nothing taken out, there is nothing more to list.
            if (cfg.excludeMods.isEmpty()) return 1;
        } else {
            List<String> ids = new ArrayList<>();
            for (Object o : in) ids.add(String.valueOf(o));
            // Sorted by readable name, lower-cased with Locale.ROOT so the order doesn't depend on
            // the machine's locale. Ids without a name sort by the id itself.
            ids.sort(Comparator.comparing(
                    id -> String.valueOf(names.getOrDefault(id, id)).toLowerCase(Locale.ROOT)));
            // Ceiling division: 23 mods with PAGE 10 give 3 pages.
            int pages = (ids.size() + PAGE - 1) / PAGE;
            // A page past the end shows the last one. Asking for page 7 of 3 shows p = 2, which is
            // mods 21 to 23.
            int p = Math.max(0, Math.min(page, pages - 1));
            reply(source, msg(text(l.chat("Mods with chapters (page {0} of {1}). Taking one out rewrites the book without it.", p + 1, pages), "white")));
            // The end index is clamped, so the last page may hold fewer than ten.
            for (String id : ids.subList(p * PAGE, Math.min(ids.size(), (p + 1) * PAGE))) {
                reply(source, line(text(names.getOrDefault(id, id) + " ", "white"),
                        button(l.chat("[Remove]"), "red", "/evtetro settings remove " + id,
                                l.chat("Take this mod's chapters out of the quest book"))));
            }
            List<String> nav = new ArrayList<>();
            if (p > 0) {
                nav.add(button(l.chat("[Previous]"), "aqua", "/evtetro settings mods " + (p - 1),
                        l.chat("Previous page")));
                nav.add(text(" ", "white"));
            }
            if (p + 1 < pages) {
                nav.add(button(l.chat("[Next]"), "aqua", "/evtetro settings mods " + (p + 1),
                        l.chat("Next page")));
                nav.add(text(" ", "white"));
            }
            nav.add(button(l.chat("[Settings]"), "gray", "/evtetro settings",
                    l.chat("Back to the settings")));
            reply(source, line(nav.toArray(new String[0])));
        }
        // This uses the page asked for, not the clamped one, so the taken-out list shows only
        // under the first page. It also shows when no mod has chapters.
        if (!cfg.excludeMods.isEmpty() && page == 0) {
            reply(source, msg(text(l.chat("Taken out:"), "white")));
            for (String id : cfg.excludeMods) {
                reply(source, line(text(names.getOrDefault(id, id) + " ", "white"),
                        button(l.chat("[Bring back]"), "green", "/evtetro settings bringback " + id,
                                l.chat("Put this mod's chapters back"))));
            }
        }
        return 1;
    }

    private static int setMod(Object source, String id, boolean back) {
        Lang l = lang();
        Map<String, Object> bm = bookMods();
        Map<String, Object> names = bm == null ? Map.of() : Json.asMap(bm.get("names"));
        String name = String.valueOf(names == null ? id : names.getOrDefault(id, id));
        Config cfg = config();
        // Matching ignores case, so "Create" and "create" are one entry.
        boolean out = cfg.excludeMods.stream().anyMatch(m -> m.equalsIgnoreCase(id));
        // back != out means the mod is already where it was asked to be: bringing back one that
        // isn't out, or taking out one that already is.
        if (back != out) {
            reply(source, msg(text(back ? l.chat("{0} has chapters already.", name)
                    : l.chat("{0} is already taken out.", name), "white")));
            return 1;
        }
        // Bringing back removes every case variant; taking out stores the id as typed.
        return change(source, c -> {
            if (back) c.excludeMods.removeIf(m -> m.equalsIgnoreCase(id));
            else c.excludeMods.add(id);
        }, back ? l.chat("{0} is back in the quest book.", name)
                : l.chat("{0} is out of the quest book.", name));
    }

    // -- rebuild: one mod's chapters, back to the generator's current writing -----------------

    /**
     * Why a rebuild can't happen, or null when it can: no book here, the pack's own book, or a
     * Evtetro book that isn't edited and is kept up to date automatically.
     */
    private static String cantRebuild() {
        Lang l = lang();
        Status s = status();
        if (s == null || s.book == Status.Book.NONE) {
            return l.chat("There's no quest book here yet, so there's nothing to rebuild.");
        }
        if (s.book == Status.Book.PACK) {
            return l.chat("This quest book is the pack's own, so Evtetro doesn't rebuild its chapters.");
        }
        // An unedited Evtetro book in automatic mode already keeps every chapter up to date.
        if (s.book == Status.Book.EVTETRO && "auto".equalsIgnoreCase(config().mode)) {
            return l.chat("This quest book hasn't been edited, so Evtetro already keeps every chapter of it up to date. Rebuilding one mod is for a book you've edited by hand.");
        }
        return null;
    }

    /** One page of mods, each with a rebuild button. */
    private static int rebuildPage(Object source, int page) {
        Lang l = lang();
        // Checked on every step, because the book's state can change between the list, the
        // question and the click.
        String why = cantRebuild();
        if (why != null) {
            reply(source, msg(text(why, "white")));
            return 1;
        }
        Map<String, Object> bm = bookMods();
        List<Object> in = bm == null ? null : Json.asList(bm.get("inBook"));
        Map<String, Object> names = bm == null ? Map.of() : Json.asMap(bm.get("names"));
        if (in == null || in.isEmpty()) {
            reply(source, msg(text(l.chat("Evtetro hasn't made chapters for any mods yet."), "white")));
            return 1;
        }
        List<String> ids = new ArrayList<>();
        for (Object o : in) ids.add(String.valueOf(o));
        ids.sort(Comparator.comparing(
                id -> String.valueOf(names.getOrDefault(id, id)).toLowerCase(Locale.ROOT)));
        int pages = (ids.size() + PAGE - 1) / PAGE;
        int p = Math.max(0, Math.min(page, pages - 1));
        reply(source, msg(text(l.chat("Rebuild one mod's chapters the way Evtetro makes them now, after the mod changed (page {0} of {1}). The rest of the book stays as it is.", p + 1, pages), "white")));
        for (String id : ids.subList(p * PAGE, Math.min(ids.size(), (p + 1) * PAGE))) {
            reply(source, line(text(names.getOrDefault(id, id) + " ", "white"),
                    button(l.chat("[Rebuild]"), "aqua", "/evtetro rebuild " + id,
                            l.chat("Rebuild this mod's chapters (asks first)"))));
        }
        List<String> nav = new ArrayList<>();
        if (p > 0) {
            nav.add(button(l.chat("[Previous]"), "aqua", "/evtetro rebuild page " + (p - 1),
                    l.chat("Previous page")));
            nav.add(text(" ", "white"));
        }
        if (p + 1 < pages) {
            nav.add(button(l.chat("[Next]"), "aqua", "/evtetro rebuild page " + (p + 1),
                    l.chat("Next page")));
        }
        // A nav line appears only when there is another page to go to; a single page shows none.
        if (!nav.isEmpty()) reply(source, line(nav.toArray(new String[0])));
        return 1;
    }

    /** The mod's readable name, as book_mods.json has it (falling back to the id). */
    private static String modName(String id) {
        Map<String, Object> bm = bookMods();
        Map<String, Object> names = bm == null ? null : Json.asMap(bm.get("names"));
        return String.valueOf(names == null ? id : names.getOrDefault(id, id));
    }

    /** Ask before rebuilding: the mod's chapters are replaced, hand edits in them included. */
    private static int rebuildAsk(Object source, String id) {
        Lang l = lang();
        String why = cantRebuild();
        if (why != null) {
            reply(source, msg(text(why, "white")));
            return 1;
        }
        String name = modName(id);
        reply(source, msg(text(l.chat("Rebuild the chapters of {0}? They go back to how Evtetro makes them now, so changes you made in them are replaced. The rest of the book stays as it is, and the whole book is backed up first.", name) + " ", "white"),
                button(l.chat("[Rebuild]"), "green", "/evtetro rebuild " + id + " confirm",
                        l.chat("Rebuild the chapters of {0} now", name)),
                text(" ", "white"),
                button(l.chat("[Cancel]"), "gray", "/evtetro rebuild",
                        l.chat("Leave them as they are"))));
        return 1;
    }

    /** The rebuild itself, then the usual reload. */
    private static int rebuildMod(Object source, String id) {
        Lang l = lang();
        String why = cantRebuild();
        if (why != null) {
            reply(source, msg(text(why, "white")));
            return 1;
        }
        if (!WORKING.compareAndSet(false, true)) {
            reply(source, msg(text(l.chat("Evtetro is busy with the quest book. Try again in a moment."), "white")));
            return 1;
        }
        String name = modName(id);
        reply(source, msg(text(l.chat("Rebuilding the chapters of {0}. This can take a minute...", name), "white")));
        background(source, "rebuild", () -> modRebuilder.apply(id), (r, error) -> {
            // Success is judged by r.rebuilt being set. The name shown comes from the result, not
            // from the id typed.
            if (r != null && error == null && r.rebuilt != null) {
                boolean reloaded = reload();
                tell(source, msg(text(l.chat("Done!") + " "
                                + l.chat("The chapters of {0} are rebuilt, and the rest of the book is as it was.", r.rebuiltMod) + " "
                                + (reloaded ? l.chat("Open your quest book to see.")
                                : l.chat("Leave the world and come back to see it.")), "green")));
            } else if (r != null && error == null) {
                // The generator refused, and said why.
                tell(source, msg(text(r.message, r.message.startsWith("Could not") ? "red" : "white")));
            } else {
                // No result and no error text is reported as "unknown error".
                tell(source, msg(text(l.chat("Couldn't rebuild the chapters of {0}: {1} Nothing was changed.",
                        name, error == null ? "unknown error" : error), "red")));
            }
        });
        return 1;
    }

    /**
     * Change the config and rewrite the book from it. The config is written before the rewrite
     * and put back if the rewrite fails.
     */
    private static int change(Object source, ConfigChange apply, String done) {
        return change(source, apply, done, false);
    }

    /**
     * @param coloursAndLines the change is a look: also write the look out, and say so when the
     *     book itself is left as it is
     */
    private static int change(Object source, ConfigChange apply, String done, boolean coloursAndLines) {
        Lang l = lang();
        Path f = configFile;
        // Without a config path nothing can be changed; the command still counts as run.
        if (f == null) return 1;
        // Only one book-writing job at a time. The flag is taken here and released by background()
        // on the server thread.
        if (!WORKING.compareAndSet(false, true)) {
            reply(source, msg(text(l.chat("Evtetro is busy with the quest book. Try again in a moment."), "white")));
            return 1;
        }
        // The config text is kept before setConfig, so a failed rewrite can put the file back as
        // it was. Null means there was no file, or it couldn't be read.
        String before;
        try {
            before = Files.isRegularFile(f) ? Files.readString(f) : null;
        } catch (IOException e) {
            before = null;
        }
        final String saved = before;
        // The rebuilder rewrites from the current settings, which live in the file, so the change
        // must be on disk before the job starts.
        setConfig(apply);
        reply(source, msg(text(l.chat("Rewriting the quest book. This can take a minute..."), "white")));
        background(source, "settings", rebuilder, (r, error) -> {
            // Success means the book was written or filled, or the generator reported nothing to
            // change. That last case is recognised only by the start of its message, so the
            // generator's wording and this test must stay in step.
            if (r != null && error == null && (r.wrote || r.filled || r.message.startsWith("Nothing changed"))) {
                if (coloursAndLines) writeLook();
                boolean reloaded = reload();
                tell(source, msg(text(l.chat("Done!") + " " + done + " "
                        + (reloaded ? l.chat("Open your quest book to see.") : l.chat("Leave the world and come back to see it.")) + " ",
                        "green"),
                        button(l.chat("[Settings]"), "gray", "/evtetro settings", l.chat("Back to the settings"))));
            } else if (r != null && error == null && coloursAndLines
                    && (r.staged || !r.uncoveredMods.isEmpty() || r.packBookNote != null)) {
                // The book is the pack's or hand-edited, so it wasn't rewritten; the new colours
                // and lines still apply.
                boolean seen = publishLook();
                tell(source, msg(text(l.chat("Done!") + " " + done + " "
                                + l.chat("This quest book was made by the pack or edited by hand, so it gets the new colours and lines but keeps its own pictures.") + " "
                                + (seen
                                ? l.chat("Open your quest book to see.")
                                : l.chat("Leave the world and come back to see it.")) + " ",
                        "green"),
                        button(l.chat("[Looks]"), "gray", "/evtetro theme", l.chat("Back to the looks"))));
            } else if (r != null && error == null && (r.staged || !r.uncoveredMods.isEmpty() || r.packBookNote != null)) {
                // The rewrite was refused (the pack's own or a hand-edited book), but the setting
                // still applies to chapters Evtetro adds from now on.
                tell(source, msg(text(l.chat("This quest book was made by the pack or edited by hand, so its text stays as it is. Chapters Evtetro adds from now on will follow this choice."), "white")));
            } else {
                // The rewrite failed: put the config back as it was.
                try {
                    // With no file before, the one setConfig wrote is deleted again.
                    if (saved == null) Files.deleteIfExists(f);
                    else Files.writeString(f, saved);
                } catch (IOException e) {
                    Log.debug("Could not put the settings back: " + e.getMessage());
                }
                String why = error != null ? error : r == null ? "unknown error" : r.message;
                tell(source, msg(text(l.chat("Couldn't rewrite the quest book: {0} Nothing was changed.", why), "red")));
            }
        });
        return 1;
    }

    /**
     * Called when the world is opened to LAN: recipe pictures exist only on this computer, so
     * players who join would see broken squares. Warn everyone, with buttons to switch to words.
     */
    private static void lanOpened() {
        // A book without recipe pictures looks the same to every player.
        if (!bookHasPictures(gameDir)) {
            Log.debug("Opened to LAN; the quest book has no recipe pictures, so there's nothing to warn about");
            return;
        }
        Log.info("This world was opened to LAN: players who join can't see recipe pictures (they're only on this computer). /evtetro pictures words writes recipes in words instead.");
        // Sent to every player, run as the server on the server thread.
        onServer(() -> run("tellraw @a " + lanMessage()));
    }

    /** The LAN warning. */
    static String lanMessage() {
        Lang l = lang();
        return msg(text(l.chat("Your world is open to LAN. Quests here show recipes as pictures that only your game has, so friends who join will see broken squares where the crafting grids should be.") + " ", "yellow"),
                button(l.chat("[Use words in this world]"), "green", "/evtetro pictures words",
                        l.chat("Write recipes in words in this world, for everyone. This takes a moment.")),
                text(" ", "white"),
                button(l.chat("[Keep pictures]"), "gray", "/evtetro pictures keep",
                        l.chat("Leave the pictures as they are")));
    }

    /** Whether any quest file in the game folder refers to a recipe picture. */
    static boolean bookHasPictures(Path game) {
        if (game == null) return false;
        // The quest folder under the game's config directory.
        Path quests = game.resolve("config/ftbquests/quests");
        if (!Files.isDirectory(quests)) return false;
        // Recipe pictures are referenced by this resource path.
        byte[] needle = "evtetro:pictures/".getBytes(StandardCharsets.UTF_8);
        // The walk goes at most 6 levels deep. Files are read whole as bytes, so no charset
        // decoding is needed, and the search stops at the first file that refers to a picture. A
        // read error counts as no pictures.
        try (var files = Files.walk(quests, 6)) {
            // Hidden files are skipped.
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)
                    .filter(p -> !p.getFileName().toString().startsWith("."))::iterator) {
                if (contains(Files.readAllBytes(f), needle)) return true;
            }
        } catch (IOException | RuntimeException e) {
            Log.debug("Could not look through the quest book: " + e);
        }
        return false;
    }

    /**
     * A plain byte-by-byte search. A haystack shorter than the needle returns false without
     * looping.
     */
    private static boolean contains(byte[] hay, byte[] needle) {
        outer:
        for (int i = 0; i + needle.length <= hay.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return true;
        }
        return false;
    }

    /** Whether this world's quests show recipes as pictures, with the config as a fallback answer. */
    private static boolean picturesHere() {
        Boolean here = world == null ? null : WorldChoice.pictures(world);
        Path f = configFile;
        Config cfg = f == null ? new Config() : Config.load(f);
        // A world's choice means pictures only together with the guide description style. With no
        // world choice, the config decides through wantsPictures.
        return here != null ? here && "guide".equalsIgnoreCase(cfg.descriptionStyle) : cfg.wantsPictures();
    }

    /** /evtetro pictures with no argument: say what this world's quests do now. */
    private static int picturesChoice(Object source) {
        Lang l = lang();
        if (!integrated()) {
            // Only a player's own game can draw them, so on a server there is no choice to make.
            reply(source, msg(text(l.chat("On a server, quests always write recipes in words: players' games can't show Evtetro's pictures."), "white")));
        } else if (picturesHere()) {
            reply(source, msg(text(l.chat("Quests in this world show recipes as pictures.") + " ", "white"),
                    button(l.chat("[Use words]"), "gray", "/evtetro pictures words",
                            l.chat("Write recipes in words in this world"))));
        } else {
            reply(source, msg(text(l.chat("Quests in this world write recipes in words.") + " ", "white"),
                    button(l.chat("[Use pictures]"), "gray", "/evtetro pictures on",
                            l.chat("Show recipes as pictures in this world"))));
        }
        return 1;
    }

    /** "Keep pictures", from the LAN warning: nothing changes. */
    private static int keepPictures(Object source) {
        reply(source, msg(text(lang().chat("OK, recipes stay as pictures. To switch later, type /evtetro pictures words."), "white")));
        return 1;
    }

    /**
     * Switch this world's quests between recipe pictures and words, and rewrite the book. The
     * choice is kept for the world, or in the config when there is no world to keep it in, and
     * put back if the rewrite fails. Pictures need the guide descriptions.
     */
    private static int setPictures(Object source, boolean on) {
        Lang l = lang();
        if (!integrated()) return picturesChoice(source);
        Path f = configFile;
        // Turning pictures on needs guide descriptions; turning them off is always allowed.
        if (on && f != null && !"guide".equalsIgnoreCase(Config.load(f).descriptionStyle)) {
            reply(source, msg(text(l.chat("Recipe pictures come with the guide descriptions: set descriptionStyle to guide in config/evtetro.json first."), "white")));
            return 1;
        }
        if (picturesHere() == on) {
            reply(source, msg(text(on ? l.chat("Quests in this world already show recipes as pictures.")
                    : l.chat("Quests in this world already write recipes in words."), "white")));
            return 1;
        }
        if (!WORKING.compareAndSet(false, true)) {
            reply(source, msg(text(l.chat("Evtetro is busy with the quest book. Try again in a moment."), "white")));
            return 1;
        }
        Path w = world;
        // The world's previous choice (null if none) and the config's previous flag are both kept,
        // because the new choice goes to whichever one exists.
        Boolean before = w == null ? null : WorldChoice.pictures(w);
        boolean configBefore = f != null && Config.load(f).recipePictures;
        // writePictures returns false when there is no world folder, and the choice then goes to
        // the config.
        if (!WorldChoice.writePictures(w, on)) setConfig(c -> c.recipePictures = on);
        reply(source, msg(text(on ? l.chat("Drawing the recipes as pictures. This can take a minute...")
                : l.chat("Rewriting the recipes in words. This can take a minute..."), "white")));
        background(source, "pictures", rebuilder, (r, error) -> {
            if (r != null && error == null && (r.wrote || r.filled || r.message.startsWith("Nothing changed"))) {
                boolean reloaded = reload();
                String done = on ? l.chat("Done! Quests in this world show recipes as pictures again.")
                        : l.chat("Done! Quests in this world now write recipes in words, for everyone.");
                tell(source, msg(text(done + " " + l.chat("Other worlds keep their own choice.") + " "
                                + (reloaded ? l.chat("Open your quest book to see.")
                                : l.chat("Leave the world and come back to see it.")) + " ", "green"),
                        // A button to switch back.
                        on ? button(l.chat("[Use words]"), "gray", "/evtetro pictures words",
                                l.chat("Write recipes in words in this world"))
                                : button(l.chat("[Use pictures again]"), "gray", "/evtetro pictures on",
                                        l.chat("Show recipes as pictures in this world"))));
            } else if (r != null && error == null && (r.staged || !r.uncoveredMods.isEmpty() || r.packBookNote != null)) {
                // The book is the pack's or hand-edited, so the rewrite was refused; the choice
                // still applies to chapters Evtetro adds later.
                tell(source, msg(text(l.chat("This quest book was made by the pack or edited by hand, so its text stays as it is. Chapters Evtetro adds from now on will follow this choice."), "white")));
            } else {
                // Whether the world now holds a picture choice tells where the new choice went.
                // When the world had none before, its entry is removed.
                if (w != null && WorldChoice.pictures(w) != null) {
                    if (before == null) WorldChoice.forgetPictures(w);
                    else WorldChoice.writePictures(w, before);
                } else setConfig(c -> c.recipePictures = configBefore);
                String why = error != null ? error : r == null ? "unknown error" : r.message;
                tell(source, msg(text(l.chat("Couldn't rewrite the quest book: {0} Nothing was changed.", why), "red")));
            }
        });
        return 1;
    }

    private static int languages(Object source) {
        Lang l = lang();
        List<String> parts = new ArrayList<>();
        parts.add(text(l.chat("Quest book language: {0}. Choose another:", Lang.nativeName(currentLanguage()))
                + " ", "white"));
        // The choice in force is gold.
        boolean auto = configGameLanguage();
        // Gold marks the choice in force: either "auto" or one language, never both.
        parts.add(button(l.chat("[Same as the game]"), auto ? "gold" : "aqua", "/evtetro language auto",
                l.chat("Follow the game's own language (English if Evtetro doesn't have it)")));
        parts.add(text(" ", "white"));
        for (String code : Lang.availableCodes()) {
            parts.add(button("[" + Lang.nativeName(code) + "]",
                    !auto && code.equals(currentLanguage()) ? "gold" : "aqua",
                    "/evtetro language " + Lang.englishName(code), Lang.nativeName(code)));
            parts.add(text(" ", "white"));
        }
        reply(source, msg(parts.toArray(new String[0])));
        return 1;
    }

    /** Whether the config asks Evtetro to follow the game's own language. */
    private static boolean configGameLanguage() {
        Path f = configFile;
        return f == null || Config.load(f).gameLanguage();
    }

    private static int setLanguage(Object source, String choice) {
        Lang now = lang();
        boolean auto = choice.equals("auto");
        String code = auto ? Lang.gameLanguage() : choice;
        // The same language reached another way. For example, the game runs in en_us, the book is
        // already set to English by name, and "auto" is picked. Only the setting changes; nothing
        // is rewritten.
        if (auto != configGameLanguage() && code.equals(currentLanguage())) {
            // The same language, but chosen differently: save how it was chosen.
            setConfig(c -> c.language = auto ? "auto" : Lang.englishName(code));
            reply(source, msg(text(now.chat("The quest book is already in {0}.", Lang.nativeName(code)), "white")));
            return 1;
        }
        if (code.equals(currentLanguage())) {
            reply(source, msg(text(now.chat("The quest book is already in {0}.", Lang.nativeName(code)), "white")));
            return 1;
        }
        if (!WORKING.compareAndSet(false, true)) {
            reply(source, msg(text(now.chat("Evtetro is busy with the quest book. Try again in a moment."), "white")));
            return 1;
        }
        String before = currentLanguage();
        // The setting to put back, in the form the config keeps: "auto" or the English name.
        String beforeSetting = configGameLanguage() ? "auto" : Lang.englishName(before);
        setConfig(c -> c.language = auto ? "auto" : Lang.englishName(code));
        // From here on, messages are in the newly chosen language.
        Lang l = Lang.get(code);
        String name = Lang.nativeName(code);
        reply(source, msg(text(l.chat("Rewriting the quest book in {0}. This can take a minute...", name), "white")));
        background(source, "language", rebuilder, (r, error) -> {
            // Unlike the other jobs, "Nothing changed" is tested after the refusal case, so a
            // pack's or hand-edited book gets the "from now on" message.
            if (r != null && error == null && (r.wrote || r.filled)) {
                boolean reloaded = reload();
                String done = r.filled
                        ? l.chat("Done! The chapters Evtetro added are now in {0}. The pack's own chapters stay as the pack wrote them.", name)
                        : l.chat("Done! The quest book is now in {0}.", name);
                tell(source, msg(text(done + " " + (reloaded
                        ? l.chat("Open it to see.") : l.chat("Leave the world and come back to see it.")), "green")));
            } else if (r != null && error == null
                    && (r.staged || !r.uncoveredMods.isEmpty() || r.packBookNote != null)) {
                // The book is the pack's or hand-edited, so its text stays; the language still
                // applies to chapters Evtetro adds from now on.
                tell(source, msg(text(l.chat("This quest book was made by the pack or edited by hand, so its text stays as it is. Chapters Evtetro adds from now on will be in {0}.", name), "white")));
            } else if (r != null && error == null && r.message.startsWith("Nothing changed")) {
                // Nothing needed rewriting: keep the new setting and say done.
                tell(source, msg(text(l.chat("Done! The quest book is now in {0}.", name), "green")));
            } else {
                setConfig(c -> c.language = beforeSetting);
                String why = error != null ? error : r == null ? "unknown error" : r.message;
                // The failure is told in the language that is back in force.
                tell(source, msg(text(Lang.get(before).chat("Couldn't rewrite the quest book: {0} Nothing was changed.", why), "red")));
            }
        });
        return 1;
    }

    private static String currentLanguage() {
        Path f = configFile;
        // Without a config path the book counts as en_us.
        return f == null ? "en_us" : Config.load(f).languageCode();
    }

    /** The book's language, read back from the config rather than kept in memory. */
    private static Lang lang() {
        return Lang.get(currentLanguage());
    }

    /**
     * Run a job that writes the book off the server thread, then report back on the server
     * thread and release the busy flag.
     */
    private static void background(Object source, String what, Supplier<Generator.Result> work, Done done) {
        // The generator runs on its own thread, so the server keeps ticking during a rewrite that
        // can take a minute.
        Thread t = new Thread(() -> {
            Generator.Result r = null;
            String error = null;
            try {
                // Any Throwable, errors included, becomes the text shown to the player instead of
                // ending the thread silently.
                r = work.get();
            } catch (Throwable e) {
                error = e.toString();
            }
            // Effectively final copies, so the lambda below can use them.
            Generator.Result result = r;
            String failure = error;
            onServer(() -> {
                try {
                    // The size flag changes only for a result that wrote the book. A result that
                    // wrote nothing leaves the last known size in force.
                    if (result != null && result.wrote) tooBig = result.sizeWarning;
                    done.accept(result, failure);
                    if (result != null && result.sizeWarning) tell(source, sizeMessage());
                } finally {
                    // The busy flag is cleared in finally, so a callback that throws still frees
                    // the next job. It is cleared only after the callback has reported, never
                    // before.
                    WORKING.set(false);
                }
            });
        }, "Evtetro: " + what);
        // Daemon, so a running job doesn't keep the game from shutting down.
        t.setDaemon(true);
        t.start();
    }

    /** Make the new book live. Too big to send in one go, it isn't reloaded. */
    private static boolean reload() {
        // While the book is flagged too big, it is not pushed to connected players. It stays on
        // disk, and callers then tell the player to leave and come back.
        if (tooBig) {
            Log.info("The quest book is too big to send to players in one message, so it isn't reloaded now.");
            return false;
        }
        // Both FTB Quests and Slate Quests are reloaded when present.
        boolean ftb = hasCommand("ftbquests")
                && (run("ftbquests reload quests") || run("save-all") && run("ftbquests reload"));
        // Both reloads run: the quest-mod result is worked out above first, so this || never skips
        // reloadSlate. For the quest mod, "reload quests" is tried first; if that fails, the world
        // is saved and the full reload is tried.
        return reloadSlate() || ftb;
    }

    /** Hand the freshly written book to Slate Quests: re-import it and install it. */
    private static boolean reloadSlate() {
        Path dir = gameDir;
        if (!hasCommand("slatequests") || dir == null) return false;
        // A pack's own Slate Quests book is left alone, unless it was converted by Evtetro.
        if (!SlateBook.converted(dir) && SlateBook.packsOwn(dir, slateJar(dir))) return false;
        // The command imports from the quest files just written, so it runs only after the book is
        // on disk.
        return run("slatequests import ftb install");
    }

    /** The Slate Quests mod jar, if any. */
    private static Path slateJar(Path dir) {
        try (Stream<Path> s = Files.list(dir.resolve("mods"))) {
            // The first jar whose lower-cased name starts with "slate-quests". A missing mods
            // folder gives null.
            return s.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT)
                            .startsWith("slate-quests"))
                    .findFirst()
                    .orElse(null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The recipe viewer that quest-book item clicks would open, when FTB Quests is present
     * without FTB XMod Compat; null otherwise.
     */
    static String missingQuestViewerLink() {
        // Classes are looked up without initialising them, so probing runs no mod code.
        if (!present("dev.ftb.mods.ftbquests.FTBQuests")) return null;        // no quests here at all
        if (present("dev.ftb.mods.ftbxmodcompat.FTBXModCompat")) return null; // the viewer is covered
        // The first viewer found is named, in this order.
        if (present("mezz.jei.api.IModPlugin")) return "JEI";
        if (present("me.shedaniel.rei.api.client.plugins.REIClientPlugin")) return "REI";
        if (present("dev.emi.emi.api.EmiPlugin")) return "EMI";
        return null;                                                          // no known viewer at all
    }

    private static boolean present(String className) {
        try {
            Class.forName(className, false, Commands.class.getClassLoader());
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Has the game registered a command of this name? */
    private static boolean hasCommand(String name) {
        CommandDispatcher<Object> d = dispatcher;
        try {
            // False before a dispatcher has been installed.
            return d != null && d.getRoot().getChild(name) != null;
        } catch (Throwable t) {
            return false;
        }
    }

    // -- chat ---------------------------------------------------------------------------------

    private static String names(List<String> mods) {
        return lang().list(mods, 3);
    }

    /** Mutate the persisted config and write it back. */
    private static void setConfig(ConfigChange change) {
        Path f = configFile;
        if (f == null) return;
        // Load, change, save on every call, so two quick changes each start from the file rather
        // than from a copy in memory.
        Config cfg = Config.load(f);
        change.apply(cfg);
        cfg.save(f);
    }
    private interface ConfigChange { void apply(Config cfg); }

    private static String msg(String... parts) {
        List<String> all = new ArrayList<>();
        // The empty first element matters because every later element of a text-component array
        // inherits the first element's style. An empty plain string keeps the gold of the prefix
        // from spreading to the parts after it.
        all.add("\"\"");
        all.add(text("[Evtetro] ", "gold"));
        all.addAll(List.of(parts));
        return "[" + String.join(",", all) + "]";
    }

    private static String line(String... parts) {
        List<String> all = new ArrayList<>();
        // Empty first element for the same reason as in msg: the gold bullet's colour must not
        // carry over to the rest.
        all.add("\"\"");
        all.add(text(" \u2022 ", "gold"));
        all.addAll(List.of(parts));
        return "[" + String.join(",", all) + "]";
    }

    private static String text(String s, String color) {
        // The colour is inserted unescaped, so it must be a colour name or hex string without
        // quotes.
        return "{\"text\":" + quote(s) + ",\"color\":\"" + color + "\"}";
    }

    /** A clickable component: run a command on click, explain on hover. */
    private static String button(String label, String color, String command, String hover) {
        // Component click/hover events were renamed in 1.21.5 (snake_case, "value" -> "command").
        boolean modern = mc != null && mc.atLeast(McVersion.parse("1.21.5"));
        // From 1.21.5 the keys are click_event and hover_event, with the command under "command"
        // and the hover text under "value". Before that they are clickEvent and hoverEvent, with
        // "value" and "contents". With no known version (mc null), the older form is written.
        String click = modern
                ? "\"click_event\":{\"action\":\"run_command\",\"command\":" + quote(command) + "}"
                : "\"clickEvent\":{\"action\":\"run_command\",\"value\":" + quote(command) + "}";
        String hov = modern
                ? "\"hover_event\":{\"action\":\"show_text\",\"value\":" + quote(hover) + "}"
                : "\"hoverEvent\":{\"action\":\"show_text\",\"contents\":" + quote(hover) + "}";
        return "{\"text\":" + quote(label) + ",\"color\":\"" + color + "\",\"bold\":true,"
                + click + "," + hov + "}";
    }

    /** A clickable open-url component, with the same 1.21.5 rename. */
    private static String link(String label, String color, String url, String hover) {
        // Unlike button, a link isn't bold.
        boolean modern = mc != null && mc.atLeast(McVersion.parse("1.21.5"));
        String click = modern
                ? "\"click_event\":{\"action\":\"open_url\",\"url\":" + quote(url) + "}"
                : "\"clickEvent\":{\"action\":\"open_url\",\"value\":" + quote(url) + "}";
        String hov = modern
                ? "\"hover_event\":{\"action\":\"show_text\",\"value\":" + quote(hover) + "}"
                : "\"hoverEvent\":{\"action\":\"show_text\",\"contents\":" + quote(hover) + "}";
        return "{\"text\":" + quote(label) + ",\"color\":\"" + color + "\"," + click + "," + hov + "}";
    }

    /** A clickable suggest-command component: click prefills the chat line rather than running it. */
    private static String suggest(String label, String color, String command, String hover) {
        boolean modern = mc != null && mc.atLeast(McVersion.parse("1.21.5"));
        String click = modern
                ? "\"click_event\":{\"action\":\"suggest_command\",\"command\":" + quote(command) + "}"
                : "\"clickEvent\":{\"action\":\"suggest_command\",\"value\":" + quote(command) + "}";
        String hov = modern
                ? "\"hover_event\":{\"action\":\"show_text\",\"value\":" + quote(hover) + "}"
                : "\"hoverEvent\":{\"action\":\"show_text\",\"contents\":" + quote(hover) + "}";
        return "{\"text\":" + quote(label) + ",\"color\":\"" + color + "\"," + click + "," + hov + "}";
    }

    /** JSON text-component string literal. */
    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\');
            // Quotes and backslashes get a backslash in front. Any control character, newline and
            // tab included, becomes a space rather than an escape, so "a\nb" comes out as "a b".
            sb.append(c < ' ' ? ' ' : c);
        }
        return sb.append('"').toString();
    }

    /** Reply to the sender. */
    private static void reply(Object source, String json) {
        tell(source, json);
    }

    /**
     * Send a chat message: as "tellraw @s" run by the player when they may, otherwise by the
     * server addressing the player (or everyone in a player's own game); a message that reaches
     * no one goes to the log.
     */
    private static void tell(Object source, String json) {
        boolean sent = false;
        try {
            // tellraw is operator-only, so only an operator's own source runs "tellraw @s".
            // Everyone else is addressed by name from the server's own source.
            sent = operator(source) && runAs("tellraw @s " + json, source);
        } catch (Throwable ignored) {
            // fall back to the server below
        }
        if (!sent) {
            String who = target(source);
            // When target finds no name on a server it gives null, so the message only reaches the
            // log.
            sent = who != null && runAs("tellraw " + who + " " + json, serverSource());
        }
        if (!sent) {
            // For the log, text keys, colours, bold flags and brackets are stripped, leaving
            // roughly the readable words. Click and hover parts stay in.
            Log.info("Evtetro: " + json.replaceAll("\\{\"text\":|,\"color\":\"[a-z]+\"|\"bold\":true,|[{}\\[\\]]", ""));
        }
    }

    /** Run a command as the server. */
    private static boolean run(String command) {
        // False until a world has started and a source has passed allowed(), because serverSource
        // needs both.
        return runAs(command, serverSource());
    }

    /** Run a command under a given source; false when it can't run or fails. */
    private static boolean runAs(String command, Object source) {
        CommandDispatcher<Object> d = dispatcher;
        if (d == null || source == null) return false;
        try {
            d.execute(command, source);
            return true;
        } catch (Throwable t) {
            Log.debug("Command failed: " + command + " (" + t + ")");
            return false;
        }
    }

    /** The server's own command source, found as a no-arg method returning the source class. */
    private static Object serverSource() {
        Object s = server;
        Class<?> type = sourceClass;
        // Null before a world starts, or before any source has passed allowed().
        if (s == null || type == null) return null;
        for (Method m : s.getClass().getMethods()) {
            // The first no-arg instance method returning exactly the command-source class is
            // taken.
            if (m.getParameterCount() != 0 || m.getReturnType() != type) continue;
            if (Modifier.isStatic(m.getModifiers())) continue;
            try {
                return m.invoke(s);
            } catch (Throwable ignored) {
                // try the next
            }
        }
        return null;
    }

    /**
     * The name to address the source's player by: the one no-arg String getter, when it gives a
     * valid player name. Otherwise "@a" in a player's own game, and null on a server.
     */
    private static String target(Object source) {
        List<Method> candidates = new ArrayList<>();
        for (Method m : source.getClass().getMethods()) {
            if (m.getParameterCount() != 0 || m.getReturnType() != String.class) continue;
            if (m.getDeclaringClass() == Object.class || Modifier.isStatic(m.getModifiers())) continue;
            candidates.add(m);
        }
        if (candidates.size() == 1) {
            try {
                Object name = candidates.get(0).invoke(source);
                // A no-arg String getter is trusted only when it is the only one, and only when
                // its value looks like a player name: 1 to 16 letters, digits or underscores. Two
                // or more candidates, or a value with a space, fall through.
                if (name instanceof String s && s.matches("[A-Za-z0-9_]{1,16}")) return s;
            } catch (Throwable ignored) {
                // fall through
            }
        }
        // In a player's own game, "@a" reaches the local player and anyone joined over LAN. On a
        // server the result is null, so nothing is broadcast to everyone.
        return integrated() ? "@a" : null;
    }

    /** Run on the server thread when the server is an Executor, otherwise right here. */
    private static void onServer(Runnable r) {
        Object s = server;
        // The server is an Executor, so the task queues onto the server thread. For any other
        // object the task runs on the calling thread, which for background() is the worker thread.
        if (s instanceof Executor) ((Executor) s).execute(r);
        else r.run();
    }

    /** Run a server-thread action after a delay. */
    private static void later(long millis, Runnable r) {
        Thread t = new Thread(() -> {
            // An interrupted wait drops the message.
            try { Thread.sleep(millis); } catch (InterruptedException e) { return; }
            onServer(r);
        }, "Evtetro: chat");
        // Daemon, so a pending delayed message never keeps the JVM from exiting.
        t.setDaemon(true);
        t.start();
    }
}
