// Stand-in for Fabric Loader's FabricLoader: only getInstance and getGameDir, where Evtetro's start
// finds the instance folder. Without getMappingResolver, class names stay as the mod gives them.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return standin.Loader.INSTANCE;
    }

    /** The instance folder, with mods/, config/ and saves/. */
    Path getGameDir();
}
