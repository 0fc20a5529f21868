// Stand-in for Simple Voice Chat API de.maxhenkel.voicechat.api.events.EventRegistration: listeners by event type, higher priority first.
package de.maxhenkel.voicechat.api.events;

import java.util.*;
import java.util.function.Consumer;

public class EventRegistration {
    private record Listener(int priority, Consumer<Object> action) {}

    private final Map<Class<?>, List<Listener>> listeners = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> void registerEvent(Class<T> eventClass, Consumer<T> onEvent, int priority) {
        List<Listener> list = listeners.computeIfAbsent(eventClass, c -> new ArrayList<>());
        list.add(new Listener(priority, (Consumer<Object>) onEvent));
        list.sort(Comparator.comparingInt(l -> -l.priority()));
    }

    public void post(Object event) {
        for (Listener listener : listeners.getOrDefault(event.getClass(), List.of())) listener.action().accept(event);
    }
}
