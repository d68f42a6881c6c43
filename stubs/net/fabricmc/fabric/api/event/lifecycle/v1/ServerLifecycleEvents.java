// Stand-in for Fabric API's ServerLifecycleEvents: only SERVER_STARTING, fired with the server
// before its world loads.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import standin.Server;

public final class ServerLifecycleEvents {
    private ServerLifecycleEvents() {}

    public static final Event<ServerStarting> SERVER_STARTING = EventFactory.createArrayBacked(ServerStarting.class,
            listeners -> server -> {
                for (ServerStarting l : listeners) l.onServerStarting(server);
            });

    @FunctionalInterface
    public interface ServerStarting {
        void onServerStarting(Server server);
    }
}
