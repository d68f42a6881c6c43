/*
 * Makes PNG files from a folder on disk available as client game textures under ids beginning
 * "evtetro:pictures/", and swaps in a book theme text for FTB Quests. Everything goes through
 * reflection, so the same code runs under Mojang or Fabric intermediary class names. start
 * launches one daemon thread that schedules ensure on the game's own executor; ensure finds the
 * multi-pack resource manager, pushes a proxy pack into its per-namespace lists and adds the theme
 * pack. It then writes a probe picture and checks that it loads as a real texture, recording the
 * outcome in ready. While a quest screen is open, the same thread also schedules keepMoving to
 * keep page sprites animated.
 */
package dev.evtetro.platform;

import dev.evtetro.book.Themes;
import dev.evtetro.export.LookNote;
import dev.evtetro.render.Pictures;
import dev.evtetro.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

public final class ClientPictures {

    /**
     * NAMESPACE and PREFIX together form the id prefix "evtetro:pictures/", which picture() serves
     * and forgetMissing clears.
     */
    public static final String NAMESPACE = "evtetro";
    public static final String PREFIX = "pictures/";

    /**
     * Written into the pictures folder by probe and looked up as "evtetro:pictures/probe.png".
     */
    private static final String PROBE = "probe.png";

    /**
     * Folder that picture() reads from; start sets it on every call, even when the thread is
     * already running.
     */
    private static volatile Path dir;
    /**
     * Null until the first verdict, then TRUE or FALSE; ready(long) waits only while this is null.
     */
    private static volatile Boolean ready;
    /**
     * The multi-pack manager last injected into. A resource reload produces a different object,
     * and ensure's identity check then triggers a new injection.
     */
    private static volatile Object injectedInto;
    /**
     * Cached pictures pack, so the same proxy is pushed into each new manager.
     */
    private static volatile Object pack;
    /**
     * Keeps start from launching a second polling thread.
     */
    private static volatile boolean started;
    /**
     * Thread that last ran ensure; ready(long) refuses to wait on it, since blocking there would
     * stall the very work it waits for.
     */
    private static volatile Thread gameThread;

    private ClientPictures() {}

    // Game classes by their Mojang name and, for Fabric, their intermediary name.
    private enum C {
        MINECRAFT("net.minecraft.client.Minecraft", "net.minecraft.class_310"),
        OVERLAY("net.minecraft.client.gui.screens.Overlay", "net.minecraft.class_4071"),
        RELOADABLE("net.minecraft.server.packs.resources.ReloadableResourceManager",
                "net.minecraft.class_3304"),
        MULTI_PACK("net.minecraft.server.packs.resources.MultiPackResourceManager",
                "net.minecraft.class_6861"),
        FALLBACK("net.minecraft.server.packs.resources.FallbackResourceManager",
                "net.minecraft.class_3294"),
        RESOURCE_MANAGER("net.minecraft.server.packs.resources.ResourceManager",
                "net.minecraft.class_3300"),
        PACK_RESOURCES("net.minecraft.server.packs.PackResources", "net.minecraft.class_3262"),
        PACK_TYPE("net.minecraft.server.packs.PackType", "net.minecraft.class_3264"),
        IO_SUPPLIER("net.minecraft.server.packs.resources.IoSupplier", "net.minecraft.class_7367"),
        TEXTURE_MANAGER("net.minecraft.client.renderer.texture.TextureManager",
                "net.minecraft.class_1060"),
        SCREEN("net.minecraft.client.gui.screens.Screen", "net.minecraft.class_437"),
        MISSING("net.minecraft.client.renderer.texture.MissingTextureAtlasSprite",
                "net.minecraft.class_1047"),
        LOCAL_PLAYER("net.minecraft.client.player.LocalPlayer", "net.minecraft.class_746"),
        LOCATION("net.minecraft.resources.ResourceLocation", "net.minecraft.class_2960"),
        IDENTIFIER("net.minecraft.resources.Identifier", null);

        final String mojang;
        final String fabric;

        C(String mojang, String fabric) {
            this.mojang = mojang;
            this.fabric = fabric;
        }
    }

    /**
     * Also caches failed lookups as an empty Optional, so an absent class is not searched again on
     * every call.
     */
    private static final Map<C, Optional<Class<?>>> CLASSES = new ConcurrentHashMap<>();

    /**
     * Tries the Mojang name, then the Fabric-mapped intermediary name, and for LOCATION finally
     * IDENTIFIER; returns null when none loads.
     */
    private static Class<?> cls(C c) {
        // Looked up before the callback below, since the map can't be updated from inside it.
        Class<?> identifier = c == C.LOCATION ? cls(C.IDENTIFIER) : null;
        return CLASSES.computeIfAbsent(c, k -> {
            Class<?> found = load(k.mojang);
            if (found == null && k.fabric != null) found = load(fabricName(k.fabric));
            if (found == null && k == C.LOCATION) found = identifier;
            return Optional.ofNullable(found);
        }).orElse(null);
    }

    /**
     * Loads without running static initializers, and reports any failure, including linkage
     * errors, as null.
     */
    private static Class<?> load(String name) {
        try {
            return Class.forName(name, false, ClientPictures.class.getClassLoader());
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Uses Fabric's mapping resolver to turn an intermediary name into the runtime name; when
     * Fabric is absent the lookup throws, and the intermediary name is returned unchanged and
     * tried as it is.
     */
    private static String fabricName(String intermediary) {
        try {
            Object fl = Class.forName("net.fabricmc.loader.api.FabricLoader")
                    .getMethod("getInstance").invoke(null);
            Object resolver = fl.getClass().getMethod("getMappingResolver").invoke(fl);
            Method map = resolver.getClass().getMethod("mapClassName",
                    String.class, String.class);
            map.setAccessible(true);
            return (String) map.invoke(resolver, "intermediary", intermediary);
        } catch (Throwable t) {
            return intermediary;
        }
    }

    /**
     * True exactly when the client main class loads, so start does nothing where that class is
     * missing.
     */
    public static boolean isClient() {
        return cls(C.MINECRAFT) != null;
    }

    /**
     * Work is handed to the game object as an Executor so that all reflection on game state runs
     * on the game thread. The loop sleeps 25 ms per pass, runs ensure at most every 500 ms, and
     * runs keepMoving on every pass while a theme is set and the book is open.
     */
    public static synchronized void start(Path picturesDir) {
        dir = picturesDir;
        if (started || !isClient()) return;
        started = true;
        Thread t = new Thread(() -> {
            long last = 0;
            for (;;) {
                try {
                    Thread.sleep(25);
                    Object mc = minecraft();
                    // Skips passes until the game object exists and accepts tasks.
                    if (!(mc instanceof Executor)) continue;
                    long now = System.currentTimeMillis();
                    if (now - last >= 500) {
                        last = now;
                        ((Executor) mc).execute(ClientPictures::ensure);
                    }
                    // bookOpen reads the screen field from this polling thread; the sprite work
                    // itself still runs on the game thread.
                    if (themeText != null && bookOpen(mc)) {
                        ((Executor) mc).execute(ClientPictures::keepMoving);
                    }
                } catch (InterruptedException e) {
                    // Only interruption ends the thread; any other error is swallowed so that one
                    // failed pass does not stop polling.
                    return;
                } catch (Throwable ignored) {
                }
            }
        }, "Evtetro: pictures");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Polls every 50 ms. It returns at once if the thread never started, if ensure has not yet
     * run, or if called on the game thread. Example: waitMillis 2000 with no verdict gives up
     * after about 40 polls and returns false.
     */
    public static boolean ready(long waitMillis) {
        long until = System.currentTimeMillis() + waitMillis;
        while (ready == null && started && gameThread != null
                && Thread.currentThread() != gameThread
                && System.currentTimeMillis() < until) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        return Boolean.TRUE.equals(ready);
    }

    static void ensure() {
        // Recorded before anything can fail, so ready(long) knows which thread must not block.
        gameThread = Thread.currentThread();
        try {
            Object mc = minecraft();
            Object rm = mc == null ? null : fieldOfType(mc, cls(C.RELOADABLE));
            // No verdict here: until the game has a reloadable manager, ready stays null and
            // callers keep waiting.
            if (rm == null) return;
            // Checked on every run, so a new quest file's look note is picked even when the packs
            // are unchanged.
            checkNote(mc);
            Object inner = packList(rm, 0);
            if (inner == null) {
                verdict(false, "Evtetro can't find this game's list of resource packs");
                return;
            }
            // Same manager as last time: only reload the theme when its text changed and the theme
            // pack is actually in place.
            if (inner == injectedInto) {
                if (themeDirty) {
                    themeDirty = false;
                    if (themeIn != null) loadTheme(rm);
                }
                return;
            }
            // A loading overlay means a reload is under way; injecting now would target a manager
            // that is about to be replaced.
            if (reloading(mc)) return;
            if (!inject(inner)) {
                verdict(false, "Evtetro can't add its recipe pictures to this game's textures");
                return;
            }
            // Set before applyTheme so that a theme failure does not cause the pictures pack to be
            // pushed again on the next run.
            injectedInto = inner;
            try {
                // Cleared here because applyTheme itself reloads the theme whenever text is set.
                themeDirty = false;
                applyTheme(rm, inner);
            } catch (Throwable t) {
                Log.debug("Evtetro's book theme: " + t);
            }
            // Uses the missing-texture object from the previous probe; on the first run it is
            // still null and nothing is removed.
            forgetMissing(mc);
            boolean ok = probe(mc, rm);
            verdict(ok, ok ? null : "Evtetro's recipe pictures don't load in this game");
        } catch (Throwable t) {
            verdict(false, "Evtetro can't show recipe pictures in this game (" + t + ")");
        }
    }

    /**
     * Logs only when the outcome changes: a first false gives one message, and a later change from
     * true to false gives the reload message.
     */
    private static void verdict(boolean ok, String why) {
        Boolean before = ready;
        if (before != null && before == ok) return;
        ready = ok;
        if (ok) Log.info("Evtetro's recipe pictures load as game textures.");
        else if (before == null) Log.info(why + "; quests describe recipes in words.");
        else Log.info(why + " any more (after a resource reload);"
                + " the next time a world opens, quests describe recipes in words.");
    }

    /**
     * ownLook comes from theme(); noteLook, picked from the quest file's image notes, wins
     * whenever it is not null; noteFrom is the quest file object those notes were read from.
     */
    private static volatile Themes.Theme ownLook = Themes.NONE;
    private static volatile Themes.Theme noteLook;
    private static volatile Object noteFrom;

    public static void theme(String name) {
        theme(Themes.of(name));
    }

    public static void theme(Themes.Theme look) {
        ownLook = look;
        useLook(true);
    }

    /**
     * always=true marks the theme dirty even when the bytes are unchanged; otherwise only
     * differing bytes do, and Arrays.equals treats two nulls as equal.
     */
    private static void useLook(boolean always) {
        Themes.Theme look = noteLook != null ? noteLook : ownLook;
        byte[] text = look.file();
        if (always || !Arrays.equals(text, themeText)) {
            themeText = text;
            themeDirty = true;
        }
    }

    /**
     * noteFor is the player id the current noteLook was picked for, and null until a pick happens
     * with a known player; questFileField caches the reflected INSTANCE field.
     */
    private static volatile List<String> noteLines = List.of();
    private static volatile String noteFor;
    private static volatile Field questFileField;

    /**
     * Ties the given lines to the current quest file object, so checkNote keeps them until that
     * object changes.
     */
    public static void lookNote(List<String> lines) {
        noteLines = List.copyOf(lines);
        try {
            noteFrom = questFile();
        } catch (Throwable t) {
            noteFrom = null;
        }
        pickNote(minecraft());
    }

    /**
     * Rereads the notes when the quest file object changes by identity, and re-picks when notes
     * exist but no player was known at the last pick. On error noteFrom is reset so the next run
     * retries.
     */
    static void checkNote(Object mc) {
        try {
            Object file = questFile();
            if (file != noteFrom) {
                noteFrom = file;
                noteLines = file == null ? List.of() : readNote(file);
                pickNote(mc);
            } else if (noteFor == null && !noteLines.isEmpty()) {
                pickNote(mc);
            }
        } catch (Throwable t) {
            Log.debug("Evtetro couldn't read the book's look: " + t);
            noteFrom = null;
        }
    }

    /**
     * The player id may be null; LookNote.pick decides what that means, and useLook(false) marks
     * the theme dirty only if the resulting bytes differ.
     */
    private static void pickNote(Object mc) {
        String me = playerId(mc);
        noteFor = me;
        noteLook = LookNote.pick(noteLines, me);
        useLook(false);
    }

    /**
     * Returns null when FTB Quests is not installed; the field is looked up once and then reused.
     */
    private static Object questFile() throws ReflectiveOperationException {
        Field f = questFileField;
        if (f == null) {
            Class<?> c;
            try {
                c = Class.forName("dev.ftb.mods.ftbquests.client.ClientQuestFile",
                        false, ClientPictures.class.getClassLoader());
            } catch (ClassNotFoundException | LinkageError e) {
                return null;
            }
            f = c.getField("INSTANCE");
            questFileField = f;
        }
        return f.get(null);
    }

    /**
     * Collects, in chapter order, the names of chapter images that start with "evtetro:look/";
     * chapters or image lists that aren't Iterable are skipped.
     */
    private static List<String> readNote(Object file) throws ReflectiveOperationException {
        List<String> out = new ArrayList<>();
        Object chapters = file.getClass().getMethod("getAllChapters").invoke(file);
        if (!(chapters instanceof Iterable)) return out;
        for (Object ch : (Iterable<?>) chapters) {
            Object images = ch.getClass().getMethod("getImages").invoke(ch);
            if (!(images instanceof Iterable)) continue;
            for (Object im : (Iterable<?>) images) {
                Object icon = im.getClass().getMethod("getImage").invoke(im);
                String name = String.valueOf(icon);
                if (name.startsWith("evtetro:look/")) out.add(name);
            }
        }
        return out;
    }

    /**
     * Calls the first public no-argument instance method returning UUID that getMethods lists and
     * that gives a non-null value, then lower-cases it; returns null without a local player.
     */
    private static String playerId(Object mc) {
        Object player = fieldOfType(mc, cls(C.LOCAL_PLAYER));
        if (player == null) return null;
        for (Method m : player.getClass().getMethods()) {
            if (m.getParameterCount() == 0
                    && m.getReturnType() == UUID.class
                    && !Modifier.isStatic(m.getModifiers())) {
                try {
                    Object u = m.invoke(player);
                    if (u == null) continue;
                    return u.toString().toLowerCase(Locale.ROOT);
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Null until applyTheme decides; true when the theme file has a stack other than one, false
     * once the theme pack has been added.
     */
    public static Boolean themeBlocked() {
        return themeBlocked;
    }

    // Adds the theme pack on top of FTB Quests' own theme, unless another pack already replaces it.
    private static void applyTheme(Object rm, Object multiPack) throws ReflectiveOperationException {
        // Cleared first, so an early return leaves ensure with no theme manager to reload against.
        themeIn = null;
        if (themeLoader() == null) return;
        Map<String, Object> map = namespaces(multiPack);
        Object fallback = map == null ? null : map.get("ftbquests");
        Class<?> loc = cls(C.LOCATION) != null ? cls(C.LOCATION) : cls(C.IDENTIFIER);
        if (fallback == null || loc == null) return;
        Object id = location(loc, THEME_ID);
        // Only the first method shaped like a stack lookup (location in, List out) is used. Any
        // stack size other than one means more than the quest mod's own copy, or none, so the
        // theme is left alone.
        for (Method m : rm.getClass().getMethods()) {
            if (List.class.isAssignableFrom(m.getReturnType())
                    && m.getParameterCount() == 1
                    && m.getParameterTypes()[0].isAssignableFrom(loc)) {
                Object stack = m.invoke(rm, id);
                if (stack instanceof List && ((List<?>) stack).size() != 1) {
                    themeBlocked = true;
                    return;
                }
                break;
            }
        }
        Method push = null;
        // The last matching declared method wins; it is the one that adds a pack to a fallback
        // manager.
        for (Method m : cls(C.FALLBACK).getDeclaredMethods()) {
            if (!Modifier.isStatic(m.getModifiers())
                    && m.getReturnType() == void.class
                    && m.getParameterCount() == 1
                    && m.getParameterTypes()[0] == cls(C.PACK_RESOURCES)) {
                push = m;
            }
        }
        if (push == null) return;
        push.setAccessible(true);
        // Pushed onto the "ftbquests" list, so lookups there reach the theme pack before the quest
        // mod's own file.
        push.invoke(fallback, themePack());
        themeIn = fallback;
        themeBlocked = false;
        if (themeText != null) loadTheme(rm);
    }

    /**
     * Tries without initializing through this class's loader first, then through Class.forName's
     * default loader, which does initialize.
     */
    private static Class<?> themeLoader() {
        try {
            return Class.forName("dev.ftb.mods.ftbquests.quest.theme.ThemeLoader",
                    false, ClientPictures.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
        }
        try {
            return Class.forName("dev.ftb.mods.ftbquests.quest.theme.ThemeLoader");
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    /**
     * Only the first static one-argument loadTheme is called, with the resource manager; the
     * method returns after it whether or not the call succeeded.
     */
    private static void loadTheme(Object rm) {
        Class<?> theme = themeLoader();
        if (theme == null) return;
        for (Method m : theme.getMethods()) {
            if (m.getName().equals("loadTheme")
                    && Modifier.isStatic(m.getModifiers())
                    && m.getParameterCount() == 1) {
                try {
                    m.invoke(null, rm);
                    Log.debug("FTB Quests read its theme again (bookTheme in the settings).");
                } catch (ReflectiveOperationException | RuntimeException e) {
                    Log.debug("FTB Quests couldn't read its theme again: " + e);
                }
                return;
            }
        }
    }

    /**
     * Picks the first instance Map field whose values are all fallback managers. allMatch is true
     * for an empty map, so an empty Map field found first would be chosen.
     */
    private static Map<String, Object> namespaces(Object multiPack) throws ReflectiveOperationException {
        Class<?> fallbackType = cls(C.FALLBACK);
        if (fallbackType == null) return null;
        for (Field f : allFields(multiPack.getClass())) {
            if (Map.class.isAssignableFrom(f.getType())
                    && !Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                Object v = f.get(multiPack);
                if (v instanceof Map && ((Map<?, ?>) v).values().stream()
                        .allMatch(fallbackType::isInstance)) {
                    return (Map<String, Object>) v;
                }
            }
        }
        return null;
    }

    /**
     * Resource id of the theme file, shared by the stack check in applyTheme and the lookup in
     * themePack.
     */
    private static final String THEME_ID = "ftbquests:ftb_quests_theme.txt";

    /**
     * themeText holds the bytes themePack serves; themeDirty asks ensure to reload the theme;
     * themeIn is the fallback manager that holds the theme pack.
     */
    private static volatile byte[] themeText;
    private static volatile boolean themeDirty;
    private static volatile Object themeIn;
    private static volatile Object themePack;
    private static volatile Boolean themeBlocked;

    // A resource pack that serves only the current theme text for FTB Quests.
    private static Object themePack() {
        Object p = themePack;
        if (p != null) return p;
        Class<?> packResources = cls(C.PACK_RESOURCES);
        Class<?> ioSupplier = cls(C.IO_SUPPLIER);
        // Answers by return type and argument count rather than by method name, so it matches
        // either set of game names.
        InvocationHandler h = (proxy, m, args) -> {
            if (m.getDeclaringClass() == Object.class) {
                return switch (m.getName()) {
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    default -> "Evtetro book theme";
                };
            }
            Class<?> r = m.getReturnType();
            int n = m.getParameterCount();
            // The two-argument resource lookup: a supplier is returned only for THEME_ID, and each
            // open gives a new stream over the text captured at lookup time.
            if (r == ioSupplier) {
                byte[] text = themeText;
                if (n != 2 || text == null
                        || !THEME_ID.equals(String.valueOf(args[1]))) return null;
                return Proxy.newProxyInstance(
                        ioSupplier.getClassLoader(),
                        new Class<?>[]{ioSupplier},
                        (sp, sm, sargs) -> sm.getDeclaringClass() == Object.class
                                ? (sm.getName().equals("hashCode")
                                    ? System.identityHashCode(sp)
                                    : sm.getName().equals("equals")
                                        ? sp == sargs[0] : THEME_ID)
                                : sm.isDefault() ? InvocationHandler.invokeDefault(sp, sm, sargs)
                                        : new ByteArrayInputStream(text));
            }
            // Pack id and an empty metadata answer.
            if (r == String.class && n == 0) return "evtetro_theme";
            if (r == Optional.class && n == 0) return Optional.empty();
            // Namespace query: "ftbquests" only for the first constant of the enum argument, the
            // same constant inject uses for its new list.
            if (Set.class.isAssignableFrom(r) && n == 1) {
                return args[0] instanceof Enum<?> e && e.ordinal() == 0
                        ? Set.of("ftbquests") : Set.of();
            }
            // Void methods do nothing, default methods keep their own body, and any other method
            // answers false or null.
            if (r == void.class) return null;
            if (m.isDefault()) return InvocationHandler.invokeDefault(proxy, m, args);
            return r == boolean.class ? Boolean.FALSE : null;
        };
        p = Proxy.newProxyInstance(packResources.getClassLoader(),
                new Class<?>[]{packResources}, h);
        themePack = p;
        return p;
    }

    // Puts the pictures pack into the game's per-namespace pack lists, adding a list for our namespace if needed.
    private static boolean inject(Object multiPack) throws ReflectiveOperationException {
        // All four game types are needed; if any is missing, ensure reports that the pictures
        // can't be added.
        Class<?> fallbackType = cls(C.FALLBACK);
        Class<?> packType = cls(C.PACK_TYPE);
        Class<?> packResources = cls(C.PACK_RESOURCES);
        if (fallbackType == null || packType == null || packResources == null
                || cls(C.IO_SUPPLIER) == null) return false;
        Field mapField = null;
        Map<String, Object> map = null;
        // Same map search as namespaces, but the field is kept so a copied map can be written
        // back.
        for (Field f : allFields(multiPack.getClass())) {
            if (Map.class.isAssignableFrom(f.getType())
                    && !Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                Object v = f.get(multiPack);
                if (v instanceof Map && ((Map<?, ?>) v).values().stream()
                        .allMatch(fallbackType::isInstance)) {
                    mapField = f;
                    map = (Map<String, Object>) v;
                    break;
                }
            }
        }
        if (map == null) return false;
        Object fallback = map.get(NAMESPACE);
        boolean added = false;
        if (fallback == null) {
            // The first constant of the pack type enum, matching the namespace set that pack()
            // reports.
            Object clientType = packType.getEnumConstants()[0];
            Constructor<?> make = null;
            // The manager constructor taking (pack type, namespace); the last match wins.
            for (Constructor<?> c : fallbackType.getDeclaredConstructors()) {
                Class<?>[] p = c.getParameterTypes();
                if (p.length == 2 && p[0] == packType && p[1] == String.class) make = c;
            }
            if (make == null) return false;
            make.setAccessible(true);
            fallback = make.newInstance(clientType, NAMESPACE);
            added = true;
        }
        // Same push-method search as applyTheme.
        Method push = null;
        for (Method m : fallbackType.getDeclaredMethods()) {
            if (!Modifier.isStatic(m.getModifiers())
                    && m.getReturnType() == void.class
                    && m.getParameterCount() == 1
                    && m.getParameterTypes()[0] == packResources) {
                push = m;
            }
        }
        if (push == null) return false;
        push.setAccessible(true);
        push.invoke(fallback, pack());
        // For a new namespace the map is copied, the new list added and the field replaced, so the
        // original map is never modified.
        if (added) {
            Map<String, Object> copy = new HashMap<>(map);
            copy.put(NAMESPACE, fallback);
            mapField.set(multiPack, copy);
        }
        return true;
    }

    private static boolean reloading(Object mc) {
        Class<?> overlay = cls(C.OVERLAY);
        return overlay != null && fieldOfType(mc, overlay) != null;
    }

    /**
     * Built once with the same handler shape as themePack; picture() decides which lookups it
     * answers.
     */
    static Object pack() {
        Object p = pack;
        if (p != null) return p;
        Class<?> packResources = cls(C.PACK_RESOURCES);
        Class<?> ioSupplier = cls(C.IO_SUPPLIER);
        InvocationHandler h = (proxy, m, args) -> {
            if (m.getDeclaringClass() == Object.class) {
                return switch (m.getName()) {
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    default -> "Evtetro pictures";
                };
            }
            Class<?> r = m.getReturnType();
            int n = m.getParameterCount();
            // Only the two-argument lookup (type, location) returns a supplier, and only when
            // picture() finds a file.
            if (r == ioSupplier) return n == 2 ? picture(args[1], ioSupplier) : null;
            if (r == String.class && n == 0) return "evtetro_pictures";
            if (r == Optional.class && n == 0) return Optional.empty();
            if (Set.class.isAssignableFrom(r) && n == 1) {
                return args[0] instanceof Enum<?> e && e.ordinal() == 0
                        ? Set.of(NAMESPACE) : Set.of();
            }
            if (r == void.class) return null;
            if (m.isDefault()) return InvocationHandler.invokeDefault(proxy, m, args);
            return r == boolean.class ? Boolean.FALSE : null;
        };
        p = Proxy.newProxyInstance(packResources.getClassLoader(), new Class<?>[]{packResources}, h);
        pack = p;
        return p;
    }

    /**
     * Returns null outside our namespace and folder, or when no matching file exists at lookup
     * time.
     */
    private static Object picture(Object location, Class<?> ioSupplier) {
        String id = String.valueOf(location);
        Path folder = dir;
        if (folder == null || !id.startsWith(NAMESPACE + ":" + PREFIX)) return null;
        // Strips the 17-character prefix (7 for the namespace, 1 for the colon, 9 for the
        // folder), so "evtetro:pictures/gear.png" gives "gear.png".
        String name = id.substring(NAMESPACE.length() + 1 + PREFIX.length());
        // Allows only lowercase letters, digits, "_", "." and "-", with no leading dot, so a name
        // can't hold a slash or climb out of the folder: "gear.png" passes, "sub/gear.png" and
        // ".x.png" do not.
        if (!name.matches("[a-z0-9_.-]+") || name.startsWith(".")) return null;
        Path file = folder.resolve(name);
        if (!Files.isRegularFile(file)) return null;
        return Proxy.newProxyInstance(ioSupplier.getClassLoader(), new Class<?>[]{ioSupplier},
                (proxy, m, args) -> {
                    if (m.getDeclaringClass() == Object.class) {
                        return switch (m.getName()) {
                            case "hashCode" -> System.identityHashCode(proxy);
                            case "equals" -> proxy == args[0];
                            default -> file.toString();
                        };
                    }
                    if (m.isDefault()) return InvocationHandler.invokeDefault(proxy, m, args);
                    // Each open reads the file again, so edits to a picture show on the next load.
                    return Files.newInputStream(file);
                });
    }

    // Writes a test picture and checks that the game finds it and loads it as a real texture.
    private static boolean probe(Object mc, Object rm) throws ReflectiveOperationException, IOException {
        Path folder = dir;
        Class<?> loc = cls(C.LOCATION);
        if (folder == null || loc == null) return false;
        // The probe file is rewritten on every probe, so the check does not depend on earlier
        // runs.
        Files.createDirectories(folder);
        Files.write(folder.resolve(PROBE), Pictures.probeImage());
        Object id = location(loc, NAMESPACE + ":" + PREFIX + PROBE);
        boolean found = false;
        // Tries every (location) -> Optional method on the manager; any present result counts as
        // found.
        for (Method m : rm.getClass().getMethods()) {
            if (m.getParameterCount() == 1
                    && m.getParameterTypes()[0] == loc
                    && m.getReturnType() == Optional.class) {
                Object r = m.invoke(rm, id);
                found |= r instanceof Optional && ((Optional<?>) r).isPresent();
            }
        }
        if (!found) return false;
        Object tm = fieldOfType(mc, cls(C.TEXTURE_MANAGER));
        if (tm == null) return false;
        // An id under our prefix for which the manager's result serves as the missing-texture
        // object to compare against.
        Object none = location(loc, NAMESPACE + ":" + PREFIX + "none.png");
        // Tries each instance method taking a location and returning an object, which covers the
        // texture getter without knowing its name.
        for (Method m : tm.getClass().getMethods()) {
            if (m.getParameterCount() == 1
                    && m.getParameterTypes()[0] == loc
                    && !m.getReturnType().isPrimitive()
                    && m.getReturnType() != Optional.class
                    && m.getReturnType() != void.class
                    && !Modifier.isStatic(m.getModifiers())) {
                Object noTexture = m.invoke(tm, none);
                Object tex = m.invoke(tm, id);
                // Different objects mean the probe loaded a real texture; the missing object is
                // kept for forgetMissing.
                if (tex != null && noTexture != null && tex != noTexture) {
                    missing = noTexture;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Missing-texture object from the last successful probe; null until then.
     */
    private static volatile Object missing;

    // Drops cached "missing texture" entries for our pictures so they load again.
    private static void forgetMissing(Object mc) {
        try {
            Object tm = fieldOfType(mc, cls(C.TEXTURE_MANAGER));
            Object missing = ClientPictures.missing;
            Class<?> loc = cls(C.LOCATION);
            if (tm == null || missing == null || loc == null) return;
            // Scans every instance Map field whose first key is a location, and removes entries
            // holding the missing object under our prefix; "/none.png" is kept so probe's
            // comparison still works.
            for (Field f : allFields(tm.getClass())) {
                if (Map.class.isAssignableFrom(f.getType())
                        && !Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    Map<Object, Object> m = (Map<Object, Object>) f.get(tm);
                    if (m == null || m.isEmpty()
                            || !loc.isInstance(m.keySet().iterator().next())) continue;
                    m.entrySet().removeIf(e -> e.getValue() == missing
                            && String.valueOf(e.getKey()).startsWith(NAMESPACE + ":" + PREFIX)
                            && !String.valueOf(e.getKey()).endsWith("/none.png"));
                }
            }
        } catch (Throwable t) {
            Log.debug("Could not refresh Evtetro's pictures: " + t);
        }
    }

    /**
     * Looks up and caches the first instance field of screen type; the book counts as open when
     * the current screen's class name starts with "dev.ftb.mods".
     */
    private static boolean bookOpen(Object mc) {
        try {
            Field f = screenField;
            if (f == null) {
                Class<?> screen = cls(C.SCREEN);
                for (Field c : screen == null ? List.<Field>of() : allFields(mc.getClass())) {
                    if (!Modifier.isStatic(c.getModifiers())
                            && screen.isAssignableFrom(c.getType())) {
                        c.setAccessible(true);
                        f = c;
                        screenField = c;
                        break;
                    }
                }
                if (f == null) return false;
            }
            Object open = f.get(mc);
            return open != null && open.getClass().getName().startsWith("dev.ftb.mods");
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Cached on first success and reused on later calls, from either thread.
     */
    private static volatile Field screenField;

    /**
     * Pairs of [sprite contents, setActive method]; only keepMoving uses them, on the game thread.
     */
    private static List<Object[]> moving = List.of();
    private static long movingFound;

    // Keeps the animated page sprites running while the quest book is open.
    static void keepMoving() {
        try {
            Object mc = minecraft();
            if (mc == null || !bookOpen(mc)) return;
            long now = System.currentTimeMillis();
            // Rescans the atlas at most every 2000 ms; between scans the same list is reused.
            if (now - movingFound > 2000) {
                movingFound = now;
                Object atlas = blockAtlas(fieldOfType(mc, cls(C.TEXTURE_MANAGER)));
                moving = atlas == null ? List.of() : pageSprites(atlas);
            }
            // Marks each page sprite active again on every pass, so it keeps animating.
            for (Object[] m : moving) ((Method) m[1]).invoke(m[0], true);
        } catch (Throwable t) {
            // A failure clears the list; it is rebuilt at the next rescan, up to 2 s later.
            moving = List.of();
        }
    }

    /**
     * Returns the value stored under the block atlas id in any instance Map field of the texture
     * manager.
     */
    private static Object blockAtlas(Object textures) throws IllegalAccessException {
        if (textures == null) return null;
        for (Field f : allFields(textures.getClass())) {
            if (Map.class.isAssignableFrom(f.getType())
                    && !Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                Object v = f.get(textures);
                if (!(v instanceof Map)) continue;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if ("minecraft:textures/atlas/blocks.png".equals(String.valueOf(e.getKey()))) {
                        return e.getValue();
                    }
                }
            }
        }
        return null;
    }

    /**
     * For each sprite whose name starts with "evtetro:block/page_", keeps the first non-primitive
     * instance field whose value has a setActive method.
     */
    private static List<Object[]> pageSprites(Object atlas) throws IllegalAccessException {
        List<Object[]> out = new ArrayList<>();
        for (Field f : allFields(atlas.getClass())) {
            if (Map.class.isAssignableFrom(f.getType())
                    && !Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                Object v = f.get(atlas);
                if (!(v instanceof Map)) continue;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    // Only sprites named "evtetro:block/page_…" are kept.
                    if (!String.valueOf(e.getKey()).startsWith(NAMESPACE + ":block/page_")
                            || e.getValue() == null) continue;
                    for (Field cf : allFields(e.getValue().getClass())) {
                        if (!Modifier.isStatic(cf.getModifiers())
                                && !cf.getType().isPrimitive()) {
                            cf.setAccessible(true);
                            Object contents = cf.get(e.getValue());
                            Method mark = contents == null ? null : activeMethod(contents.getClass());
                            if (mark != null) {
                                out.add(new Object[]{contents, mark});
                                break;
                            }
                        }
                    }
                }
            }
        }
        return out;
    }

    /**
     * Returns the first public method whose name ends in "$setActive" and takes one boolean, or
     * null.
     */
    private static Method activeMethod(Class<?> c) {
        for (Method m : c.getMethods()) {
            if (m.getName().endsWith("$setActive")
                    && m.getParameterCount() == 1
                    && m.getParameterTypes()[0] == boolean.class) return m;
        }
        return null;
    }

    /**
     * Uses the first static no-argument declared method that returns the class itself; null when
     * there is none or the call fails.
     */
    private static Object minecraft() {
        Class<?> mc = cls(C.MINECRAFT);
        if (mc == null) return null;
        for (Method m : mc.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers())
                    && m.getParameterCount() == 0
                    && m.getReturnType() == mc) {
                try {
                    m.setAccessible(true);
                    return m.invoke(null);
                } catch (Throwable t) {
                    return null;
                }
            }
        }
        return null;
    }

    // Searches up to three levels of wrapping resource managers for the multi-pack manager.
    private static Object packList(Object holder, int depth) {
        Class<?> multiPack = cls(C.MULTI_PACK);
        Object direct = fieldOfType(holder, multiPack);
        // Depth-first from depth 0; at depth 3 only direct fields are checked, and the first match
        // found wins.
        if (direct != null || depth >= 3) return direct;
        Class<?> manager = cls(C.RESOURCE_MANAGER);
        for (Field f : allFields(holder.getClass())) {
            if (Modifier.isStatic(f.getModifiers())
                    || f.getType().isPrimitive()
                    || f.getType().isArray()) continue;
            try {
                f.setAccessible(true);
                Object v = f.get(holder);
                // Skips nulls, self-references and JDK objects; when the manager type is known,
                // anything that isn't a manager is skipped, otherwise only collections and maps
                // are.
                if (v == null || v == holder
                        || v.getClass().getName().startsWith("java.")
                        || (manager != null
                            ? !manager.isInstance(v)
                            : v instanceof Collection || v instanceof Map)) {
                    continue;
                }
                Object found = packList(v, depth + 1);
                if (found != null) return found;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Considers fields whose declared type is a supertype or subtype of the wanted type, and
     * returns the first value that is an instance of it.
     */
    private static Object fieldOfType(Object target, Class<?> type) {
        if (target == null || type == null) return null;
        for (Field f : allFields(target.getClass())) {
            if (!Modifier.isStatic(f.getModifiers())
                    && !f.getType().isPrimitive()
                    && (f.getType().isAssignableFrom(type) || type.isAssignableFrom(f.getType()))) {
                try {
                    f.setAccessible(true);
                    Object v = f.get(target);
                    if (type.isInstance(v)) return v;
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Lists subclass fields first, then each superclass's fields, stopping before Object.
     */
    private static List<Field> allFields(Class<?> c) {
        List<Field> out = new ArrayList<>();
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            out.addAll(List.of(k.getDeclaredFields()));
        }
        return out;
    }

    /**
     * Tries a one-String constructor first, then any static String factory whose result prints
     * back as the same id; if the constructor itself throws, that propagates. With neither,
     * NoSuchMethodException is thrown.
     */
    private static Object location(Class<?> loc, String id) throws ReflectiveOperationException {
        try {
            Constructor<?> c = loc.getDeclaredConstructor(String.class);
            c.setAccessible(true);
            return c.newInstance(id);
        } catch (NoSuchMethodException | IllegalAccessException | RuntimeException ignored) {
        }
        for (Method m : loc.getMethods()) {
            if (Modifier.isStatic(m.getModifiers())
                    && m.getParameterCount() == 1
                    && m.getParameterTypes()[0] == String.class
                    && m.getReturnType() == loc) {
                try {
                    Object v = m.invoke(null, id);
                    if (v != null && id.equals(String.valueOf(v))) return v;
                } catch (Throwable ignored) {
                }
            }
        }
        throw new NoSuchMethodException("no way to make " + id);
    }
}
