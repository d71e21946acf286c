// Stand-in for NeoForge written for the TRS mod; not the real code.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

public class InterModComms {
    private static final List<IMCMessage> QUEUE = new ArrayList<>();

    public record IMCMessage(String senderModId, String modId, String method, Supplier<?> messageSupplier) {
        @Deprecated
        @SuppressWarnings("unchecked")
        public <T> Supplier<T> getMessageSupplier() {
            return (Supplier<T>) messageSupplier;
        }
    }

    /** Host side: queues a message for modId, as another mod would during InterModEnqueueEvent. */
    public static synchronized boolean sendTo(String modId, String method, Supplier<?> thing) {
        QUEUE.add(new IMCMessage("host", modId, method, thing));
        return true;
    }

    /** Removes and returns the queued messages for modId whose method matches. */
    public static synchronized Stream<IMCMessage> getMessages(String modId, Predicate<String> methodMatcher) {
        List<IMCMessage> matched = new ArrayList<>();
        Iterator<IMCMessage> it = QUEUE.iterator();
        while (it.hasNext()) {
            IMCMessage message = it.next();
            if (message.modId().equals(modId) && methodMatcher.test(message.method())) {
                matched.add(message);
                it.remove();
            }
        }
        return matched.stream();
    }
}
