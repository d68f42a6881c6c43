// Part of the stand-in game: the object FabricLoader.getInstance() gives, holding the instance
// folder the game was started on.
package standin;

import net.fabricmc.loader.api.FabricLoader;

import java.nio.file.Path;

public final class Loader implements FabricLoader {
    public static final Loader INSTANCE = new Loader();

    volatile Path gameDir;

    private Loader() {}

    @Override
    public Path getGameDir() {
        // Null until Host sets it, unlike Fabric Loader.
        return gameDir;
    }
}
