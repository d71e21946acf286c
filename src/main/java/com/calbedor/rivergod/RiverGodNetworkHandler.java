/*
 * Registers three network payloads: two sent from server to client (open the river-god screen,
 * show a result) and one sent from client to server (the player's choice). Client-bound payloads
 * go to a bridge picked once at class load, and the choice goes to RiverGodManager.resolve. All
 * three handlers queue their work onto the main thread and log failures instead of rethrowing
 * them.
 */
package com.calbedor.rivergod;

import com.mojang.logging.LogUtils;
import com.calbedor.network.RiverGodChoicePayload;
import com.calbedor.network.RiverGodOpenPayload;
import com.calbedor.network.RiverGodResultPayload;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.slf4j.Logger;

public final class RiverGodNetworkHandler {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Built once when the class loads; on a client, a failed reflective load throws from here and
     * so breaks class initialization.
     */
    private static final RiverGodClientBridge CLIENT = createClientBridge();

    private RiverGodNetworkHandler() {
    }

    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Every payload below is registered under this version string.
        PayloadRegistrar registrar = event.registrar("6");
        registrar.playToClient(RiverGodOpenPayload.TYPE, RiverGodOpenPayload.STREAM_CODEC, RiverGodNetworkHandler::handleOpen);
        registrar.playToClient(RiverGodResultPayload.TYPE, RiverGodResultPayload.STREAM_CODEC, RiverGodNetworkHandler::handleResult);
        registrar.playToServer(RiverGodChoicePayload.TYPE, RiverGodChoicePayload.STREAM_CODEC, RiverGodNetworkHandler::handleChoice);
    }

    public static void handleOpen(RiverGodOpenPayload payload, IPayloadContext context) {
        // The lambda runs on the main thread via enqueueWork; exceptionally logs the error and
        // returns null so it goes no further.
        context.enqueueWork(() -> CLIENT.open(payload)).exceptionally(throwable -> {
            LOGGER.error("Failed to open river-god screen", throwable);
            return null;
        });
    }

    public static void handleResult(RiverGodResultPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> CLIENT.showResult(payload)).exceptionally(throwable -> {
            LOGGER.error("Failed to show river-god result", throwable);
            return null;
        });
    }

    private static void handleChoice(RiverGodChoicePayload payload, IPayloadContext context) {
        Player player = context.player();
        // A choice is acted on only when the sender is a ServerPlayer; any other sender is dropped
        // without a log.
        if (player instanceof ServerPlayer serverPlayer) {
            // The session id and choice from the packet are passed through unchanged, and resolve
            // decides whether they match a pending encounter.
            context.enqueueWork(() -> RiverGodManager.resolve(serverPlayer, payload.sessionId(), payload.choice())).exceptionally(throwable -> {
                LOGGER.error("Failed to resolve river-god choice", throwable);
                return null;
            });
        }
    }

    // Loaded reflectively so client-only classes are never touched on a dedicated server
    private static RiverGodClientBridge createClientBridge() {
        // Non-client distributions get NOOP, so open and showResult do nothing there.
        if (!FMLEnvironment.dist.isClient()) {
            return RiverGodClientBridge.NOOP;
        }
        try {
            // A missing class, or one without a public no-argument constructor, ends in the
            // IllegalStateException below.
            Class<?> bridgeClass = Class.forName("com.calbedor.client.RiverGodClientBridgeImpl");
            return (RiverGodClientBridge) bridgeClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to initialize river-god client bridge", e);
        }
    }
}
