// Stand-in for Minecraft 1.20.1 net.minecraft.commands.CommandSourceStack: who runs a command, where, with what permission.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * informAdmins is ignored here, so success messages never reach other operators, and failures are
 * not coloured red, though Minecraft does both. Console output goes to standard output rather than
 * the server log.
 */
public class CommandSourceStack implements SharedSuggestionProvider {
    private final MinecraftServer server;
    private final Entity entity;
    private final Vec3 position;
    private final int permission;
    private final String name;
    private final boolean silent;

    /** entity: null for the server console; name: shown for console output. */
    public CommandSourceStack(MinecraftServer server, Entity entity, Vec3 position, int permission, String name, boolean silent) {
        this.server = server; this.entity = entity; this.position = position; this.permission = permission; this.name = name; this.silent = silent;
    }

    public MinecraftServer getServer() { return server; }
    public Entity getEntity() { return entity; }
    public Vec3 getPosition() { return position; }
    public String getTextName() { return name; }

    public boolean m_6761_(int level) { return permission >= level; }
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("A player is required to run this command here");
    }
    public CommandSourceStack m_81325_(int level) { return new CommandSourceStack(server, entity, position, level, name, silent); }
    public CommandSourceStack m_81324_() { return new CommandSourceStack(server, entity, position, permission, name, true); }
    public void m_81352_(Component message) { if (!silent) tell(message); }
    public void m_288197_(Supplier<Component> message, boolean informAdmins) { if (!silent) tell(message.get()); }

    private void tell(Component message) {
        if (entity instanceof ServerPlayer player) player.m_213846_(message);
        else if (entity == null) System.out.println("[" + name + "] " + message.getString());
    }

    @Override public Collection<String> m_5982_() { return server.m_6846_().m_11314_().stream().map(p -> p.m_36316_().getName()).toList(); }
}
