// Stand-in for Fabric API's EventFactory: makes the events the stand-in game fires.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class EventFactory {
    private EventFactory() {}

    /** An event whose invoker is made from the listeners registered so far. */
    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
        return new ArrayBacked<>(type, invokerFactory);
    }

    // Not public, as in Fabric: register must be reached through the public Event class.
    private static final class ArrayBacked<T> extends Event<T> {
        private final Class<? super T> type;
        private final Function<T[], T> invokerFactory;
        private final List<T> listeners = new ArrayList<>();

        ArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
            this.type = type;
            this.invokerFactory = invokerFactory;
            update();
        }

        @Override
        public synchronized void register(T listener) {
            if (listener == null) throw new NullPointerException("listener");
            listeners.add(listener);
            update();
        }

        @SuppressWarnings("unchecked")
        private void update() {
            T[] all = listeners.toArray((T[]) Array.newInstance(type, 0));
            invoker = invokerFactory.apply(all);
        }
    }
}
