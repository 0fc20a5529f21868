// Stand-in for Minecraft 1.20.1 net.minecraft.commands.arguments.EntityArgument: a single player by name or @s/@p/@r.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntitySelector> {
    private static final List<String> SELECTORS = List.of("@p", "@r", "@s");

    public static EntityArgument m_91466_() { return new EntityArgument(); }
    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    @Override public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            char kind = reader.canRead() ? reader.read() : ' ';
            // Selector arguments in brackets are always rejected in this stub, unlike Minecraft,
            // which parses them.
            if (reader.canRead() && reader.peek() == '[') throw new CommandSyntaxException("Selector arguments are not supported here");
            if (kind == 'a') throw new CommandSyntaxException("Only one player is allowed, but the provided selector allows more than one");
            if (kind == 'e') throw new CommandSyntaxException("Only players may be affected by this command, but the provided selector includes entities");
            if ("prs".indexOf(kind) < 0) throw new CommandSyntaxException("Unknown selector type '@" + kind + "'");
            return new EntitySelector("@" + kind);
        }
        String name = reader.readUnquotedString();
        // Text longer than 16 characters is rejected here, while Minecraft first tries it as a
        // UUID and only then fails with this message.
        if (name.isEmpty() || name.length() > 16) throw new CommandSyntaxException("Invalid name or UUID");
        return new EntitySelector(name);
    }

    @Override public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        Stream<String> names = context.getSource() instanceof SharedSuggestionProvider source ? source.m_5982_().stream() : Stream.empty();
        return SharedSuggestionProvider.m_82981_(Stream.concat(names, SELECTORS.stream()), builder);
    }
}
