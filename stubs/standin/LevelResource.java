// Stand-in for Minecraft's LevelResource: the named places inside a world's folder, passed to
// Server.getWorldPath. Evtetro finds the world folder by calling that method with each constant.
package standin;

public final class LevelResource {
    /**
     * Minecraft defines more places than these two.
     */
    public static final LevelResource ROOT = new LevelResource(".");
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("playerdata");

    final String id;

    private LevelResource(String id) {
        this.id = id;
    }
}
