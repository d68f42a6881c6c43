/*
 * Polls a server object once a second on a daemon thread until it reports being open to LAN, then
 * runs a callback once. start records the server in the shared volatile field watched, and a later
 * start with another server makes the older thread's loop condition false, so that thread exits at
 * its next check. open asks the server through GameSnapshotWriter.invoke for isPublished and, when
 * that gives no Boolean, looks for a running thread whose name starts with LanServerPinger.
 */
package dev.evtetro.platform;

/**
 * Notices when a player's own world is opened to LAN, so Commands can warn that other players
 * won't see the recipe pictures.
 */
final class LanWatch {

    /** The server being watched; a new world's start replaces it, which ends the older watch. */
    private static volatile Object watched;

    private LanWatch() {}

    /** Runs onOpened once, the first time this world is open to LAN. */
    static void start(Object server, Runnable onOpened) {
        watched = server;
        Thread t = new Thread(() -> {
            // Compares by identity, so the loop ends once any other start has replaced watched,
            // even between sleeps.
            while (watched == server) {
                if (Boolean.TRUE.equals(open(server))) {
                    onOpened.run();
                    return;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "Evtetro: LAN watch");
        // Daemon, so a watch still polling never keeps the JVM from exiting.
        t.setDaemon(true);
        t.start();
    }

    /** Whether the world is open to LAN; null when there is no server to ask. */
    static Boolean open(Object server) {
        if (server == null) return null;
        // Named game code has isPublished; elsewhere the names are obfuscated, but opening to LAN
        // always starts the game's LAN announcer thread.
        Object published = GameSnapshotWriter.invoke(server, "isPublished");
        if (published instanceof Boolean b) return b;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("LanServerPinger")) return true;
        }
        return false;
    }
}
