/*
 * Static logger that sends info and warn text to an slf4j logger once useGameLogger finds slf4j by
 * reflection, and otherwise prints to stdout or stderr with an "[Evtetro]" prefix. Every warn
 * message is also kept in a shared synchronized list until clearWarnings, and debug output appears
 * only after setVerbose(true).
 */
package dev.evtetro.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Logging that prefers slf4j when it is on the classpath and falls back to the console. */
public final class Log {

    private Log() {}

    private static Object slf4j;
    private static Method info;
    private static Method warn;
    private static boolean console = true;
    private static boolean verbose;
    private static final List<String> WARNINGS = Collections.synchronizedList(new ArrayList<>());

    /** Try to route through {@code org.slf4j.LoggerFactory} with the given name. */
    public static void useGameLogger(String name) {
        try {
            Class<?> f = Class.forName("org.slf4j.LoggerFactory");
            slf4j = f.getMethod("getLogger", String.class).invoke(null, name);
            Class<?> l = Class.forName("org.slf4j.Logger");
            info = l.getMethod("info", String.class);
            warn = l.getMethod("warn", String.class);
            // Console mode is turned off only after the factory call and both method lookups
            // succeed; any failure, such as slf4j being absent, leaves console output on.
            console = false;
        } catch (Throwable t) {
            console = true;
        }
    }

    public static void setVerbose(boolean v) {
        verbose = v;
    }

    public static boolean isDebug() {
        return verbose;
    }

    public static void info(String msg) {
        emit(false, msg);
    }

    public static void debug(String msg) {
        if (verbose) emit(false, msg);
    }

    public static void warn(String msg) {
        // The message is recorded whichever sink then prints it.
        WARNINGS.add(msg);
        emit(true, msg);
    }

    /** Copy of the warnings recorded since the last clear. */
    public static List<String> warnings() {
        // Copying iterates the list, and the synchronized wrapper requires that iteration to hold
        // the list's lock.
        synchronized (WARNINGS) {
            return new ArrayList<>(WARNINGS);
        }
    }

    public static void clearWarnings() {
        WARNINGS.clear();
    }

    private static void emit(boolean isWarn, String msg) {
        // A reflective call that throws drops through to console printing for that message only.
        if (!console && slf4j != null) {
            try {
                (isWarn ? warn : info).invoke(slf4j, msg);
                return;
            } catch (Throwable ignored) {
                // fall through to console
            }
        }
        if (isWarn) System.err.println("[Evtetro] WARN " + msg);
        else System.out.println("[Evtetro] " + msg);
    }
}
