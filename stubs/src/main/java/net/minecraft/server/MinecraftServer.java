// Stand-in for Minecraft 1.20.1 net.minecraft.server.MinecraftServer: levels, players, tick count and the command hook.
package net.minecraft.server;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class MinecraftServer implements Executor {
    public final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    /** Set by whoever builds the command tree (the stand-in game). */
    public Commands commands;
    private int tickCount;
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    public PlayerList m_6846_() { return playerList; }
    public int m_129921_() { return tickCount; }
    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }
    public ServerLevel m_129880_(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> m_129785_() { return levels.values(); }
    public Commands m_129892_() { return commands; }
    /** Queued: tasks run on the server thread before the next tick. */
    @Override public void execute(Runnable task) { synchronized (tasks) { tasks.add(task); } }
    public void m_5705_(BooleanSupplier hasTimeLeft) {
        // Tasks always wait for this drain, whereas Minecraft's server runs a task at once when
        // execute is called on its own thread outside another task.
        for (Runnable r; (r = poll()) != null; ) r.run();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        tickCount++; for (ServerLevel l : levels.values()) l.m_8793_(hasTimeLeft);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }
    private Runnable poll() { synchronized (tasks) { return tasks.poll(); } }
}
