// Stand-in for Forge 47 net.minecraftforge.client.event.ClientChatReceivedEvent: a chat/system message reaches the client; canceling hides it.
package net.minecraftforge.client.event;

import net.minecraft.network.chat.Component;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public class ClientChatReceivedEvent extends Event {
    private final Component message;
    public ClientChatReceivedEvent(Component message) { this.message = message; }
    public Component getMessage() { return message; }
}
