// Stand-in for Fabric API's Event: listeners are added through the public register method, and
// the game calls them all through invoker().
package net.fabricmc.fabric.api.event;

/** An event listeners register on; made by EventFactory. */
public abstract class Event<T> {
    protected volatile T invoker;

    /** One listener that calls every registered listener in turn. */
    public final T invoker() {
        return invoker;
    }

    public abstract void register(T listener);
}
