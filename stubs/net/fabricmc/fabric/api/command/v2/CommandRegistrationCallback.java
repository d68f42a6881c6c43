// Stand-in for Fabric API's CommandRegistrationCallback: the game hands its dispatcher to every
// listener when it builds its commands.
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import standin.Source;

@FunctionalInterface
public interface CommandRegistrationCallback {
    Event<CommandRegistrationCallback> EVENT = EventFactory.createArrayBacked(CommandRegistrationCallback.class,
            listeners -> (dispatcher, registryAccess, environment) -> {
                for (CommandRegistrationCallback l : listeners) l.register(dispatcher, registryAccess, environment);
            });

    /**
     * The dispatcher comes first. The real callback also passes the game's registries and whether
     * it is a dedicated or integrated server; the stand-in passes null and the environment's name.
     */
    void register(CommandDispatcher<Source> dispatcher, Object registryAccess, Object environment);
}
