// Stand-in for Minecraft's server-side player: Evtetro recognises it by its UUID and GameProfile
// getters.
package standin;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class Player {
    final String name;
    private final UUID id;
    /**
     * Empty here; Minecraft's profile carries the player's id and name.
     */
    private final GameProfile profile = new GameProfile();

    Player(String name) {
        this.name = name;
        // The id an offline-mode server gives this name.
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public UUID getUUID() {
        return id;
    }

    public GameProfile getGameProfile() {
        return profile;
    }
}
