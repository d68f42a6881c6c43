// Stand-in for Fabric Loader's ModInitializer: the "main" entrypoint the stand-in game calls.
package net.fabricmc.api;

/** A mod's start, called once while the game loads. */
@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
