// Stand-in for Minecraft 1.20.1 net.minecraft.commands.arguments.selector.EntitySelector: a parsed player name or @s/@p/@r.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntitySelector {
    private final String text;
    public EntitySelector(String text) { this.text = text; }

    /** Resolves against the server's online players: @s the source, @p the nearest to the source, @r a random one, else by name (any case). */
    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = source.getServer().m_6846_().m_11314_();
        ServerPlayer found = switch (text) {
            case "@s" -> source.getEntity() instanceof ServerPlayer self ? self : null;
            case "@p" -> players.stream().min(Comparator.comparingDouble(p -> p.m_20182_().m_82557_(source.getPosition()))).orElse(null);
            case "@r" -> players.isEmpty() ? null : players.get(ThreadLocalRandom.current().nextInt(players.size()));
            default -> players.stream().filter(p -> p.m_36316_().getName().equalsIgnoreCase(text)).findFirst().orElse(null);
        };
        if (found == null) throw new CommandSyntaxException("No player was found");
        return found;
    }

    @Override public String toString() { return text; }
}
