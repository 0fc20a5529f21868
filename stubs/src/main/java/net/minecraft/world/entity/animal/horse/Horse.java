// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.animal.horse.Horse: only what the symbioses mod calls.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Horse extends Animal {
    public Horse(EntityType<? extends Horse> type, Level level) { super(type, level); }

    /** Used with an empty hand while nobody rides it: the player turns as the horse and gets on. */
    @Override public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (!m_20197_().isEmpty() || !player.m_21120_(hand).m_41619_()) return super.m_6096_(player, hand);
        player.m_146922_(m_146908_());
        player.m_146926_(m_146909_());
        if (!m_9236_().f_46443_) player.m_7998_(this, false);
        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }
}
