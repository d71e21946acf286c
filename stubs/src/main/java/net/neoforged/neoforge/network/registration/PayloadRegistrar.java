// Stand-in for NeoForge written for the TRS mod; not the real code.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Records each payload type with its codec, handler and direction (host-wide table). */
public class PayloadRegistrar {
    private static final Map<ResourceLocation, Registration<?>> REGISTERED = new HashMap<>();

    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    /** One recorded payload type. toClient: sent by the server, handled by the client. */
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler,
            boolean toClient, String version) {
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(type, codec, handler, true, version));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(type, codec, handler, false, version));
    }

    private PayloadRegistrar add(Registration<?> registration) {
        synchronized (REGISTERED) {
            ResourceLocation id = registration.type().id();
            if (REGISTERED.containsKey(id)) {
                throw new IllegalStateException("Duplicate payload registration: " + id);
            }
            REGISTERED.put(id, registration);
        }
        return this;
    }

    /** Host side: the registration for a payload type, or null. */
    public static Registration<?> find(CustomPacketPayload.Type<?> type) {
        synchronized (REGISTERED) {
            return REGISTERED.get(type.id());
        }
    }

    /** Host side: forgets all registrations (before booting the mod again in the same JVM). */
    public static void reset() {
        synchronized (REGISTERED) {
            REGISTERED.clear();
        }
    }
}
