// Stand-in for Forge 47 net.minecraftforge.network.NetworkEvent: the packet handling context.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    public static class Context {
        private final ServerPlayer sender;
        private final List<Runnable> work = new ArrayList<>();
        private final CompletableFuture<Void> done = new CompletableFuture<>();
        private boolean handled;

        /** sender: the sending player when handled on the server, null on the client. */
        public Context(ServerPlayer sender) { this.sender = sender; }
        public ServerPlayer getSender() { return sender; }
        /** Runs on the game thread right after the handler returns. */
        public CompletableFuture<Void> enqueueWork(Runnable runnable) { work.add(runnable); return done; }
        public void setPacketHandled(boolean value) { handled = value; }
        public boolean getPacketHandled() { return handled; }
        public void runQueuedWork() {
            try { work.forEach(Runnable::run); done.complete(null); }
            catch (RuntimeException e) { done.completeExceptionally(e); throw e; }
        }
    }
}
