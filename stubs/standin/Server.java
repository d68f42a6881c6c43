// Stand-in for Minecraft's server (MinecraftServer): runs tasks on one "Server thread", gives its
// own command source, the world's folder and whether it is open to LAN. Evtetro finds these by
// reflection, so the public methods stay these few: only createCommandSourceStack returns a Source,
// and only getWorldPath takes a game type and returns a Path.
package standin;

import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class Server implements Executor {
    private final Path world;
    private final Source source = new Source(null, 4);
    private final ExecutorService loop;
    private volatile Thread thread;
    private volatile boolean published;

    Server(Path world) {
        this.world = world;
        this.loop = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "Server thread");
            t.setDaemon(true);
            t.setContextClassLoader(Server.class.getClassLoader());
            thread = t;
            return t;
        });
    }

    /** On the server thread a task runs at once, as in the game; from elsewhere it is queued. */
    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) {
            task.run();
            return;
        }
        // A stopped server drops what still comes to it (a chat offer due after quit), as the game does.
        if (loop.isShutdown()) return;
        loop.execute(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                System.err.println("[game] Error in a task on the server thread: " + t);
                t.printStackTrace();
            }
        });
    }

    /**
     * Minecraft builds a new source stack on each call; this returns the same object every time.
     */
    public Source createCommandSourceStack() {
        return source;
    }

    public Path getWorldPath(LevelResource place) {
        return world.resolve(place.id).normalize();
    }

    public boolean isPublished() {
        return published;
    }

    /**
     * Only the flag is set; Minecraft's publishServer also opens a port and takes game mode,
     * cheats and port arguments.
     */
    void publish() {
        published = true;
    }

    /** Runs the task on the server thread and waits for it; its exception comes back here. */
    <T> T call(Callable<T> task) throws Exception {
        if (Thread.currentThread() == thread) return task.call();
        try {
            return loop.submit(task).get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Exception x) throw x;
            throw (Error) e.getCause();
        }
    }

    void stop() {
        loop.shutdownNow();
    }
}
