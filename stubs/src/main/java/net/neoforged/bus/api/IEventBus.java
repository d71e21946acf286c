// Stand-in for NeoForge written for the TRS mod; not the real code.
package net.neoforged.bus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** The event type is the listener's parameter type; it is found when events are posted. */
    <T extends Event> void addListener(Consumer<T> listener);

    <T extends Event> T post(T event);
}
