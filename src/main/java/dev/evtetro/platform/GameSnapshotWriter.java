/*
 * Writes the running game's recipes to the snapshot file, rewriting it only when the content
 * differs. Its reflection helpers are shared by the platform classes. invoke calls a no-argument
 * method and turns every failure into null, so calls can be chained without checks. listen and
 * fabricRegister attach a world-start handler to a Forge-style event bus or a Fabric event, and
 * each reports whether it succeeded.
 */
package dev.evtetro.platform;

import dev.evtetro.scan.GameSnapshot;
import dev.evtetro.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

/**
 * Writes the running game's recipes to {@link GameSnapshot#FILE} when a world starts, and holds
 * the reflection helpers the platform classes share to reach loader and game objects.
 */
final class GameSnapshotWriter {

    private GameSnapshotWriter() {}

    /**
     * Reads the game's recipes and writes the snapshot, but only when its content changed: the
     * file's size and time are part of the book's input fingerprint.
     */
    static void write(Object server, Path gameDir) {
        // Every failure, errors included, is caught and logged, so a world start never fails
        // because of the snapshot.
        try {
            String text = GameReader.snapshot(server, gameDir.resolve("mods"));
            // A null snapshot leaves any existing file as it is.
            if (text == null) return;
            Path file = gameDir.resolve(GameSnapshot.FILE);
            String old = Files.isRegularFile(file) ? Files.readString(file, StandardCharsets.UTF_8) : null;
            // Skipping the write keeps the file's size and time, so unchanged recipes don't change
            // the book's fingerprint.
            if (old != null && GameSnapshot.sameContent(old, text)) return;
            Files.createDirectories(file.getParent());
            Files.writeString(file, text, StandardCharsets.UTF_8);
            Log.info("Saved the game's own recipes to " + file);
        } catch (Throwable t) {
            Log.warn("Could not read the game's own recipes: " + t);
        }
    }

    /** The result of the public no-argument method of that name, or null when there is none or it fails. */
    static Object invoke(Object target, String method) {
        // A null target gives null, which lets callers chain calls such as
        // invoke(staticValue(...), "get").
        if (target == null) return null;
        try {
            Method m = target.getClass().getMethod(method);
            // A public method of a class that isn't public can only be called once made accessible.
            m.trySetAccessible();
            return m.invoke(target);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }

    /**
     * Adds a handler for an event class on a static event bus of a Forge-style loader, such as
     * NeoForge.EVENT_BUS. False when the loader's classes aren't there.
     */
    static boolean listen(String busOwner, String busType, String eventType, Consumer<Object> handler) {
        try {
            ClassLoader cl = GameSnapshotWriter.class.getClassLoader();
            Class<?> owner = Class.forName(busOwner, true, cl);
            Class<?> type = Class.forName(busType, true, cl);
            Class<?> event = Class.forName(eventType, true, cl);
            Object bus = null;
            for (Field f : owner.getFields()) {
                // When several static fields fit the bus type, the last one found is used.
                if (Modifier.isStatic(f.getModifiers()) && type.isAssignableFrom(f.getType())) bus = f.get(null);
            }
            if (bus == null) return false;
            // The bus infers the event from a lambda's type, which reflection can't give, so the
            // form naming the event class is used: addListener([priority, receiveCancelled,] Class, Consumer).
            methods:
            for (Method m : type.getMethods()) {
                Class<?>[] p = m.getParameterTypes();
                int n = p.length;
                // Only addListener overloads ending in (Class, Consumer) are considered.
                if (!m.getName().equals("addListener") || n < 2 || p[n - 2] != Class.class
                        || p[n - 1] != Consumer.class) continue;
                Object[] args = new Object[n];
                for (int i = 0; i < n - 2; i++) {
                    // Leading booleans get false and enums get their NORMAL constant; any other
                    // parameter type skips this overload. An enum without NORMAL throws, and the
                    // whole call then returns false.
                    if (p[i] == boolean.class) args[i] = false;
                    else if (p[i].isEnum()) args[i] = Enum.valueOf(p[i].asSubclass(Enum.class), "NORMAL");
                    else continue methods;
                }
                args[n - 2] = event;
                args[n - 1] = handler;
                // The first overload that fits is used, and the method returns straight after it.
                m.invoke(bus, args);
                return true;
            }
            return false;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            Log.debug("No " + busOwner + " event bus: " + e);
            return false;
        }
    }

    /** Fabric: adds the listener to an Event through its register method. */
    static boolean fabricRegister(Object event, Object listener) throws ReflectiveOperationException {
        // The event object is of a loader class that isn't public; register is called through the
        // public class that declares it.
        for (Class<?> c = event.getClass(); c != null; c = c.getSuperclass()) {
            // The walk climbs superclasses past non-public ones and returns false when no public
            // class declares a one-argument public register.
            if (!Modifier.isPublic(c.getModifiers())) continue;
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals("register") && m.getParameterCount() == 1 && Modifier.isPublic(m.getModifiers())) {
                    m.invoke(event, listener);
                    return true;
                }
            }
        }
        return false;
    }
}
