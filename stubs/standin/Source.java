// Stand-in for Minecraft's command source (CommandSourceStack): one class for the server (and its
// console) and for players. Evtetro finds its members by their types, so its public methods are
// kept to these: one String getter (the name), one getter of the player, and the permission test.
package standin;

public final class Source {
    private final Player player;
    private final int permission;

    /**
     * Only a player and a level are held; Minecraft's source stack also carries a position, a
     * world and an entity.
     */
    Source(Player player, int permission) {
        this.player = player;
        this.permission = permission;
    }

    /** The player's name; "Server" for the server's own source, which no player answers to. */
    public String getTextName() {
        return player == null ? "Server" : player.name;
    }

    /** The player behind this source; null for the server. */
    public Player getPlayer() {
        return player;
    }

    /** Operators have level 4, other players 0; operator-only commands ask for 2 or more. */
    public boolean hasPermission(int level) {
        return permission >= level;
    }
}
