// Part of the stand-in game: the game itself, loaded by Game inside its own class loader. It does
// what Fabric Loader and Minecraft do for a mod and no more: calls the mod's entrypoints, builds the
// commands, starts a world and runs what the player types. It reaches the mod only through
// fabric.mod.json and the Fabric events.
package standin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.zip.ZipFile;

public final class Host {
    private final Consumer<String> out;
    private final boolean dedicated;
    private final String name;
    private final Source player;
    private final Server server;
    private final CommandDispatcher<Source> dispatcher = new CommandDispatcher<>();
    private volatile boolean joined;

    /** Loads the mod and starts the world; an exception here is the game crashing at start. */
    public Host(Path instance, Path mod, boolean dedicated, boolean op, String name, Consumer<String> out)
            throws Exception {
        this.out = out;
        this.dedicated = dedicated;
        this.name = name;
        this.player = new Source(new Player(name), op ? 4 : 0);

        Loader.INSTANCE.gameDir = instance.toAbsolutePath().normalize();
        // Only the main entrypoints are run here; Fabric Loader also runs the server or client
        // entrypoints for the side that starts, and it honours an entry's "adapter" key, which
        // this ignores.
        for (String entry : mainEntrypoints(mod)) initialize(entry);

        Path world = instance.resolve("saves").resolve("world").toAbsolutePath().normalize();
        Files.createDirectories(world);
        server = new Server(world);
        // The server builds its commands before it starts, and the mods add theirs then.
        hostCommands();
        // The registry access is null and the environment a plain string here, where Minecraft
        // passes a CommandBuildContext and a RegistrationEnvironment value.
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, dedicated ? "DEDICATED" : "INTEGRATED");
        out.accept("[game] Starting " + (dedicated ? "a dedicated server" : "a player's own game") + " on " + world);
        server.call(() -> {
            ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
            return null;
        });
        out.accept("[game] World started");
    }

    /**
     * One typed line: join, wait &lt;seconds&gt;, lan, quit, or a command (with or without its
     * slash) run as the player. False after quit.
     */
    public boolean type(String line) throws Exception {
        // As the game's chat box does: no spaces at the ends, runs of spaces made one.
        String[] words = line.strip().split("\\s+");
        String l = String.join(" ", words);
        if (l.isEmpty() || l.startsWith("#")) return true;
        out.accept("> " + l);
        switch (words[0]) {
            case "quit" -> {
                server.stop();
                out.accept("[game] Stopped");
                return false;
            }
            case "join" -> join();
            case "wait" -> {
                double seconds;
                try {
                    seconds = Double.parseDouble(words[1]);
                } catch (RuntimeException e) {
                    out.accept("[game] Usage: wait <seconds>");
                    return true;
                }
                Thread.sleep((long) (seconds * 1000));
                // What the wait queued on the server thread is shown before the next line.
                server.call(() -> null);
            }
            case "lan" -> {
                if (dedicated) {
                    out.accept("[game] A dedicated server can't be opened to LAN");
                } else {
                    server.publish();
                    // The port is fixed here; Minecraft opens a LAN game on a port it picks or the
                    // player chooses.
                    out.accept("[game] Local game hosted on port 25565");
                }
            }
            default -> {
                // Only a player in the game can type.
                if (!joined) join();
                String command = l.startsWith("/") ? l.substring(1) : l;
                server.call(() -> {
                    run(command);
                    return null;
                });
            }
        }
        return true;
    }

    /** As the game does when it sends a joining player the commands they may use. */
    private void join() throws Exception {
        server.call(() -> {
            joined = true;
            out.accept("[game] " + name + " joined the game");
            for (CommandNode<Source> command : dispatcher.getRoot().getChildren()) command.canUse(player);
            return null;
        });
    }

    private void run(String command) {
        try {
            dispatcher.execute(command, player);
        } catch (CommandSyntaxException e) {
            out.accept("[to " + name + "] " + e.getMessage());
        } catch (RuntimeException e) {
            out.accept("[to " + name + "] An unexpected error occurred trying to execute that command: " + e);
            e.printStackTrace();
        }
    }

    // -- the mod's start, as Fabric Loader does it --------------------------------------------

    private static List<String> mainEntrypoints(Path mod) throws IOException {
        String text;
        if (Files.isDirectory(mod)) {
            text = Files.readString(mod.resolve("fabric.mod.json"), StandardCharsets.UTF_8);
        } else {
            try (ZipFile jar = new ZipFile(mod.toFile())) {
                var entry = jar.getEntry("fabric.mod.json");
                if (entry == null) throw new IOException("No fabric.mod.json in " + mod);
                text = new String(jar.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        List<String> found = new ArrayList<>();
        if (Json.parse(text) instanceof Map<?, ?> json && json.get("entrypoints") instanceof Map<?, ?> points
                && points.get("main") instanceof List<?> main) {
            // An entry is a class or Class::member name, or an object with it under "value".
            for (Object e : main) {
                Object value = e instanceof Map<?, ?> m ? m.get("value") : e;
                if (value instanceof String s) found.add(s);
            }
        }
        return found;
    }

    /** A class implementing ModInitializer, or a Class::method reference called the same way. */
    private static void initialize(String entry) throws Exception {
        ClassLoader loader = Host.class.getClassLoader();
        int sep = entry.indexOf("::");
        try {
            if (sep < 0) {
                Object init = Class.forName(entry, true, loader).getDeclaredConstructor().newInstance();
                ((ModInitializer) init).onInitialize();
                return;
            }
            Class<?> c = Class.forName(entry.substring(0, sep), true, loader);
            // A Class::field entry, which Fabric Loader reads as a static field holding the
            // initializer, fails here with NoSuchMethodException.
            Method m = c.getMethod(entry.substring(sep + 2));
            Object target = Modifier.isStatic(m.getModifiers()) ? null : c.getDeclaredConstructor().newInstance();
            m.invoke(target);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exception x) throw x;
            throw (Error) e.getCause();
        }
    }

    // -- the game's own commands --------------------------------------------------------------

    private void hostCommands() {
        Predicate<Source> operator = s -> s.hasPermission(2);
        LiteralArgumentBuilder<Source> gamemode = LiteralArgumentBuilder.<Source>literal("gamemode").requires(operator);
        for (String mode : new String[]{"survival", "creative", "adventure", "spectator"}) {
            // This only answers; Minecraft's gamemode also takes a target, changes the mode and
            // names it in full, as in "Creative Mode".
            gamemode.then(LiteralArgumentBuilder.<Source>literal(mode).executes(c -> {
                feedback(c.getSource(), "Set own game mode to " + mode);
                return 1;
            }));
        }
        dispatcher.register(gamemode);
        dispatcher.register(LiteralArgumentBuilder.<Source>literal("tellraw").requires(operator)
                .then(RequiredArgumentBuilder.<Source, String>argument("targets", new Targets())
                        .then(RequiredArgumentBuilder.<Source, String>argument("message", StringArgumentType.greedyString())
                                .executes(c -> tellraw(c.getSource(), c.getArgument("targets", String.class),
                                        StringArgumentType.getString(c, "message"))))));
        // The quest mod's reloads and the save, so a tester sees the book go live.
        dispatcher.register(LiteralArgumentBuilder.<Source>literal("ftbquests").requires(operator)
                .then(LiteralArgumentBuilder.<Source>literal("reload")
                        .executes(c -> feedback(c.getSource(), "ftbquests: reloaded the quest book and its settings"))
                        .then(LiteralArgumentBuilder.<Source>literal("quests")
                                .executes(c -> feedback(c.getSource(), "ftbquests: reloaded the quests")))));
        dispatcher.register(LiteralArgumentBuilder.<Source>literal("save-all").requires(s -> s.hasPermission(4))
                .executes(c -> feedback(c.getSource(), "Saved the game")));
    }

    /** A command's answer: to the player, or the log for the server. */
    private int feedback(Source to, String text) {
        out.accept((to.getPlayer() == null ? "[game] " : "[to " + name + "] ") + text);
        return 1;
    }

    /** Shows the component's words to each player the targets name; no one found is an error. */
    private int tellraw(Source from, String targets, String json) throws CommandSyntaxException {
        String text;
        try {
            text = Text.plain(Json.parse(json));
        } catch (IllegalArgumentException e) {
            throw new CommandSyntaxException("Invalid chat component: " + e.getMessage(), json, 0);
        }
        // The one player is the only one who can be in the game.
        boolean reached = joined && switch (targets) {
            case "@s" -> from.getPlayer() != null;
            // Selectors such as @e or @r fall to the name case here and reach no one, though
            // Minecraft resolves them.
            case "@a", "@p" -> true;
            default -> targets.equals(name);
        };
        if (!reached) throw new CommandSyntaxException("No player was found", targets, 0);
        out.accept("[to " + name + "] " + text);
        return 1;
    }
}
