// Stand-in for NeoForge written for the TRS mod; not the real code.
package net.neoforged.neoforge.network;

import java.util.concurrent.CompletableFuture;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Every payload crosses its registered codec: encoded into a RegistryFriendlyByteBuf over a Netty
 * buffer, decoded, then handed to the handler registered for the receiving side.
 */
public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        LocalPlayer client = Minecraft.getInstance().player;
        if (client == null) {
            throw new IllegalStateException("Not connected to a server");
        }
        ServerPlayer receiver = client.getServerPlayer();
        deliver(payload, false, receiver);
        for (CustomPacketPayload more : payloads) {
            deliver(more, false, receiver);
        }
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        LocalPlayer client = Minecraft.getInstance().player;
        // Only the single local client can receive here; a payload for any other player is
        // encoded, decoded and then dropped, where NeoForge would send it over that player's
        // connection.
        boolean connected = client != null && client.getServerPlayer().getUUID().equals(player.getUUID());
        deliver(payload, true, connected ? client : null);
        for (CustomPacketPayload more : payloads) {
            deliver(more, true, connected ? client : null);
        }
    }

    /** receiver null: no client is connected for that player, the payload is checked and dropped. */
    private static <T extends CustomPacketPayload> void deliver(CustomPacketPayload payload, boolean toClient, Player receiver) {
        @SuppressWarnings("unchecked")
        PayloadRegistrar.Registration<T> registration = (PayloadRegistrar.Registration<T>) PayloadRegistrar.find(payload.type());
        if (registration == null) {
            throw new IllegalStateException("Unregistered payload type: " + payload.type().id());
        }
        if (registration.toClient() != toClient) {
            throw new IllegalStateException("Payload " + payload.type().id() + " cannot be sent to the "
                    + (toClient ? "client" : "server"));
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.BUILTIN);
        @SuppressWarnings("unchecked")
        T typed = (T) payload;
        registration.codec().encode(buf, typed);
        T decoded = registration.codec().decode(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes()
                    + " bytes unread");
        }
        if (receiver == null) {
            return;
        }
        Context context = new Context(receiver);
        if (toClient) {
            Minecraft.getInstance().execute(() -> registration.handler().handle(decoded, context));
        } else {
            registration.handler().handle(decoded, context);
        }
    }

    private record Context(Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            // The task runs at once on the calling thread, where NeoForge would queue it for the
            // main thread.
            try {
                task.run();
                return CompletableFuture.completedFuture(null);
            } catch (Throwable t) {
                return CompletableFuture.failedFuture(t);
            }
        }
    }
}
