// Stand-in for Forge 47 net.minecraftforge.eventbus.api.IEventBus: listener registration and posting.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** A Class registers its static @SubscribeEvent methods, any other object its instance ones. */
    void register(Object target);
    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer);
    /** Runs the listeners of the event's type in priority order; returns true if the event ended canceled. */
    boolean post(Event event);
}
