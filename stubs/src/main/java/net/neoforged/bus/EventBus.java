// Stand-in for NeoForge written for the TRS mod; not the real code.
package net.neoforged.bus;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;

/**
 * Host bus. A listener takes an event when its parameter type accepts it: for lambdas and method
 * references that is found by delivering and catching the ClassCastException thrown by the lambda's own
 * cast (the top stack frame is then {@link #deliver}, the lambda class being hidden); the answer is
 * cached per event class. A ClassCastException thrown inside the listener's body is rethrown.
 * Canceled events are not passed on to the remaining listeners.
 */
public class EventBus implements IEventBus {
    private final String name;
    private final List<Listener> listeners = new ArrayList<>();

    public EventBus(String name) {
        this.name = name;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        listeners.add(new Listener((Consumer<Object>) (Consumer<?>) listener, declaredType(listener)));
    }

    @Override
    public <T extends Event> T post(T event) {
        for (Listener listener : List.copyOf(listeners)) {
            if (event instanceof ICancellableEvent cancellable && cancellable.isCanceled()) {
                break;
            }
            listener.offer(event);
        }
        return event;
    }

    @Override
    public String toString() {
        return "EventBus[" + name + ", " + listeners.size() + " listeners]";
    }

    private static Class<?> declaredType(Consumer<?> listener) {
        for (Type type : listener.getClass().getGenericInterfaces()) {
            if (type instanceof ParameterizedType p && p.getRawType() == Consumer.class
                    && p.getActualTypeArguments()[0] instanceof Class<?> c) {
                return c;
            }
        }
        return null;
    }

    private static void deliver(Consumer<Object> consumer, Object event) {
        consumer.accept(event);
    }

    private static boolean isTypeMismatch(ClassCastException e) {
        StackTraceElement[] trace = e.getStackTrace();
        if (trace.length == 0) {
            return false;
        }
        StackTraceElement top = trace[0];
        return (top.getClassName().equals(EventBus.class.getName()) && top.getMethodName().equals("deliver"))
                || top.getClassName().contains("$$Lambda");
    }

    private static final class Listener {
        private final Consumer<Object> consumer;
        private final Class<?> type;
        private final Map<Class<?>, Boolean> accepts = new HashMap<>();

        private Listener(Consumer<Object> consumer, Class<?> type) {
            this.consumer = consumer;
            this.type = type;
        }

        private void offer(Event event) {
            if (type != null) {
                if (type.isInstance(event)) {
                    deliver(consumer, event);
                }
                return;
            }
            Boolean known = accepts.get(event.getClass());
            if (Boolean.FALSE.equals(known)) {
                return;
            }
            try {
                deliver(consumer, event);
                accepts.put(event.getClass(), true);
            } catch (ClassCastException e) {
                if (known == null && isTypeMismatch(e)) {
                    accepts.put(event.getClass(), false);
                } else {
                    throw e;
                }
            }
        }
    }
}
