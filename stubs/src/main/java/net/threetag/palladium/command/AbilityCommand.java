// Stand-in for Palladium's "ability" command: "ability unlock|lock <player> <power> <ability>"; the game registers it with the other commands.
package net.threetag.palladium.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityUtil;

public class AbilityCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("ability");
        for (boolean unlock : new boolean[]{true, false})
            root.then(Commands.m_82127_(unlock ? "unlock" : "lock").then(Commands.m_82129_("player", EntityArgument.m_91466_())
                    .then(Commands.m_82129_("ability", StringArgumentType.greedyString())
                            .executes(c -> set(EntityArgument.m_91474_(c, "player"), StringArgumentType.getString(c, "ability"), unlock)))));
        dispatcher.register(root.requires(source -> source.m_6761_(2)));
    }

    /** "power_id ability_id": 1 when the player has that ability, else 0. */
    private static int set(ServerPlayer player, String text, boolean unlock) {
        String[] parts = text.trim().split("\\s+");
        ResourceLocation power = parts.length == 2 ? ResourceLocation.m_135820_(parts[0]) : null;
        AbilityInstance ability = power == null ? null : AbilityUtil.getInstance(player, power, parts[1]);
        if (ability == null) return 0;
        ability.setUnlocked(unlock);
        return 1;
    }
}
