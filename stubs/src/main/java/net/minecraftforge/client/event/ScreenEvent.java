// Stand-in for Forge 47 net.minecraftforge.client.event.ScreenEvent: a screen is about to open.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public abstract class ScreenEvent extends Event {
    @Cancelable
    public static class Opening extends ScreenEvent {}
}
