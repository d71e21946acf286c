// Stand-in for NeoForge written for the TRS mod; not the real code.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The receiving side's player: the LocalPlayer on the client, the ServerPlayer on the server. */
    Player player();

    /** Runs the task at once; the future is completed, or failed if the task threw. */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
