// Stand-in for Minecraft 1.20.1 net.minecraft.world.item.Item: only what the symbioses mod calls, plus eating.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

public class Item implements ItemLike {
    private final int maxStackSize; private final FoodProperties food;
    public Item(Properties p) { maxStackSize = p.maxStackSize; food = p.food; }
    @Override public Item m_5456_() { return this; }
    public int m_41459_() { return maxStackSize; }
    public boolean m_41472_() { return food != null; }
    public FoodProperties m_41473_() { return food; }
    /**
     * Returns the translation key as plain text; the game returns a translatable component for it.
     */
    public Component m_7626_(ItemStack stack) { ResourceLocation id = ForgeRegistries.ITEMS.getKey(this); return Component.m_237113_(id == null ? "item" : "item." + id.m_135827_() + "." + id.m_135815_()); }
    public int m_8105_(ItemStack stack) { return m_41472_() ? 32 : 0; }
    public InteractionResult m_6225_(UseOnContext context) { return InteractionResult.PASS; }
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!m_41472_()) return InteractionResultHolder.m_19098_(stack);
        // Starts eating even when full; the game first checks that the player can eat, honouring
        // the always-edible flag, and fails otherwise.
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }
    /** Eating: food and saturation go to a player, the food's effects are applied, and one item is used up. */
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        if (!m_41472_()) return stack;
        if (entity instanceof Player p) {
            FoodData fd = p.m_36324_();
            fd.m_38705_(Math.min(fd.m_38702_() + food.m_38744_(), 20));
            fd.m_38717_(Math.min(fd.m_38722_() + food.m_38744_() * food.m_38745_() * 2.0F, fd.m_38702_()));
        }
        if (!level.f_46443_) for (var e : food.m_38749_()) if (level.f_46441_.m_188501_() < e.getSecond()) entity.m_7292_(new net.minecraft.world.effect.MobEffectInstance(e.getFirst()));
        if (!(entity instanceof Player p && p.m_150110_().f_35937_)) stack.m_41774_(1);
        return stack;
    }
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) { return false; }
    public boolean m_6813_(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity miner) { return false; }

    public static class Properties {
        int maxStackSize = 64; FoodProperties food;
        public Properties m_41487_(int max) { maxStackSize = max; return this; }
        public Properties m_41489_(FoodProperties food) { this.food = food; return this; }
    }
}
