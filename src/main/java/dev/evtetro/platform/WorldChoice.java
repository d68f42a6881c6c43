package dev.evtetro.platform;

import dev.evtetro.Config;
import dev.evtetro.util.Json;
import dev.evtetro.util.Log;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A world's own chosen settings, kept in {@code evtetro.json} in the world folder with a
 * {@code _help} line that explains the options and the way back: whether the quest book carries
 * Evtetro's chapters in this world, and how the quests show recipes (crafting pictures, or
 * plain words for friends joining over LAN).
 */
final class WorldChoice {
    static final String FILE = "evtetro.json";

    private static final String FILL = "fillGaps";
    private static final String RECIPES = "recipes";

    private WorldChoice() {}

    /**
     * The world's root folder, found by reflection: an instance method taking one value and
     * returning a Path is called with each static constant of its parameter type, and the
     * shortest resulting path wins.
     */
    static Path folder(Object server) {
        if (server == null) return null;
        try {
            // Subclass methods are tried before inherited ones.
            for (Class<?> cls = server.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass())
                for (Method method : cls.getDeclaredMethods()) {
                    if (Modifier.isStatic(method.getModifiers())
                            || method.getParameterCount() != 1
                            || method.getReturnType() != Path.class) continue; // not a resolver
                    Class<?> place = method.getParameterTypes()[0];
                    // The parameter must be a non-JDK type that holds static constants of its own
                    // type.
                    if (place.isPrimitive() || place.getName().startsWith("java.")) continue;
                    Path best = null;
                    for (Field f : place.getDeclaredFields()) {
                        if (!Modifier.isStatic(f.getModifiers()) || f.getType() != place) continue;
                        try {
                            // A refused setAccessible or invoke is caught below and skips only
                            // this constant.
                            f.setAccessible(true);
                            method.setAccessible(true);
                            Object p = method.invoke(server, f.get(null));
                            if (p instanceof Path path) {
                                Path normalized = path.toAbsolutePath().normalize();
                                // the shortest path is the world's root
                                if (best == null || normalized.getNameCount() < best.getNameCount()) best = normalized;
                            }
                        } catch (Throwable ignored) { // a constant the method refuses is skipped
                        }
                    }
                    // The first method that yields any path decides; later methods are not tried.
                    if (best != null) return best;
                }
            return null;
        } catch (Throwable t) {
            Log.debug("Could not find the world's folder: " + t);
            return null;
        }
    }

    /** The saved answer for this world: null when none is saved. */
    static Boolean read(Path world) {
        String value = Json.str(load(world), FILL);
        // Any value other than yes or no (case ignored) reads as unset.
        return "yes".equalsIgnoreCase(value) ? Boolean.TRUE : "no".equalsIgnoreCase(value) ? Boolean.FALSE : null;
    }

    static boolean write(Path world, boolean fill) {
        if (world == null) return false;
        // Loading first keeps every other key in the file.
        Map<String, Object> choices = load(world);
        choices.put(FILL, fill ? "yes" : "no");
        return save(world, choices);
    }

    static void forget(Path world) {
        if (world == null) return;
        Map<String, Object> choices = load(world);
        // Saves only when the key was there, so forgetting never creates a file.
        if (choices.remove(FILL) != null) save(world, choices);
    }

    /** How this world's quests show recipes: true = crafting pictures, false = plain words, null = not set. */
    static Boolean pictures(Path world) {
        String value = Json.str(load(world), RECIPES);
        return "pictures".equalsIgnoreCase(value) ? Boolean.TRUE : "words".equalsIgnoreCase(value) ? Boolean.FALSE : null;
    }

    static boolean writePictures(Path world, boolean pictures) {
        if (world == null) return false;
        Map<String, Object> choices = load(world);
        choices.put(RECIPES, pictures ? "pictures" : "words");
        return save(world, choices);
    }

    static void forgetPictures(Path world) {
        if (world == null) return;
        Map<String, Object> choices = load(world);
        if (choices.remove(RECIPES) != null) save(world, choices);
    }

    /** The effective choices with every per-world override applied (mutates and returns {@code cfg}). */
    static Config apply(Config cfg, Path world) {
        // An unset recipes choice leaves cfg's own value.
        Boolean p = pictures(world);
        if (p != null) cfg.recipePictures = p;
        return cfg;
    }

    private static Map<String, Object> load(Path world) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (world == null) return out;
        Path file = world.resolve(FILE);
        try {
            if (Files.isRegularFile(file)) {
                Map<String, Object> parsed = Json.asMap(Json.parse(Files.readString(file, StandardCharsets.UTF_8)));
                // A file that is not a JSON object, or cannot be read, counts as empty. A later
                // write then replaces it with only the new key.
                if (parsed != null) out.putAll(parsed); // unknown lines survive untouched
            }
        } catch (IOException | RuntimeException e) {
            Log.debug("Could not read " + FILE + " in " + world + ": " + e);
        }
        // _help is not a choice: dropping it keeps it from being counted, and save writes it
        // fresh.
        out.remove("_help");
        return out;
    }

    private static boolean save(Path world, Map<String, Object> choices) {
        Map<String, Object> body = new LinkedHashMap<>();
        // Put in first so _help leads the file, since LinkedHashMap keeps insertion order.
        body.put("_help", "Evtetro's settings for this world. fillGaps: yes (the chapters Evtetro adds"
                + " to the pack's quest book are there in this world) or no (they aren't). recipes: pictures or"
                + " words (how quests show recipes in this world; words suit friends joining over LAN). Remove"
                + " a line to go back to the default.");
        body.putAll(choices);
        try {
            Files.createDirectories(world);
            // With no choices left the file is removed rather than left holding only _help. This
            // still reports true.
            if (choices.isEmpty()) Files.deleteIfExists(world.resolve(FILE));
            else Files.writeString(world.resolve(FILE), Json.write(body), StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            Log.warn("Could not save this world's choice in " + world.resolve(FILE) + ": " + e.getMessage());
            return false;
        }
    }
}
