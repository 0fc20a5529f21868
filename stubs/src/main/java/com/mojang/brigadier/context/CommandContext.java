// Stand-in for Mojang brigadier com.mojang.brigadier.context.CommandContext: source and parsed arguments of one command line.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, Object> arguments;
    private final Command<S> command;

    public CommandContext(S source, String input, Map<String, Object> arguments, Command<S> command) { this.source = source; this.input = input; this.arguments = arguments; this.command = command; }
    public S getSource() { return source; }
    public String getInput() { return input; }
    public Command<S> getCommand() { return command; }

    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        // Passing int.class fails here, as isInstance is always false for primitives; Brigadier
        // wraps primitive classes first.
        if (!type.isInstance(value)) throw new IllegalArgumentException("Argument '" + name + "' is a " + value.getClass().getSimpleName() + ", not " + type.getSimpleName());
        return type.cast(value);
    }
}
