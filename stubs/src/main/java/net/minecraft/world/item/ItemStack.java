// Stand-in for Minecraft 1.20.1 net.minecraft.world.item.ItemStack: an item, a count and an optional tag.
package net.minecraft.world.item;

import java.util.Objects;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null);
    private final Item item; private int count; private CompoundTag tag;
    public ItemStack(ItemLike item) { this(item, 1); }
    public ItemStack(ItemLike item, int count) { this.item = item == null ? null : item.m_5456_(); this.count = count; }
    public static ItemStack byId(ResourceLocation id, int count) { Item air = Items.f_41852_, i = ForgeRegistries.ITEMS.getValue(id); return i == null || i == air ? f_41583_ : new ItemStack(i, count); }
    public static ItemStack m_41712_(CompoundTag t) {
        ItemStack s = byId(ResourceLocation.m_135820_(t.m_128461_("id")) == null ? new ResourceLocation("air") : new ResourceLocation(t.m_128461_("id")), t.m_128445_("Count"));
        if (!s.m_41619_() && t.m_128425_("tag", 10)) s.tag = t.m_128469_("tag").m_6426_();
        return s;
    }
    public CompoundTag m_41739_(CompoundTag t) {
        t.m_128359_("id", String.valueOf(registryId())); t.m_128344_("Count", (byte) count);
        if (tag != null) t.m_128365_("tag", tag.m_6426_());
        return t;
    }
    public ResourceLocation registryId() { ResourceLocation id = ForgeRegistries.ITEMS.getKey(m_41720_()); return id == null ? new ResourceLocation("air") : id; }
    public boolean m_41619_() { return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0; }
    public Item m_41720_() { return m_41619_() ? Items.f_41852_ : item; }
    public boolean m_150930_(Item i) { return m_41720_() == i; }
    public int m_41613_() { return m_41619_() ? 0 : count; }
    public void m_41764_(int n) { count = n; }
    public void m_41769_(int n) { count += n; }
    public void m_41774_(int n) { count -= n; }
    public int m_41741_() { return m_41720_().m_41459_(); }
    public boolean m_41614_() { return m_41720_().m_41472_(); }
    public boolean m_41782_() { return !m_41619_() && tag != null && !tag.m_128456_(); }
    public CompoundTag m_41783_() { return tag; }
    public CompoundTag m_41784_() { if (tag == null) tag = new CompoundTag(); return tag; }
    public void m_41751_(CompoundTag t) { tag = t; }
    public ItemStack m_41777_() { if (m_41619_()) return f_41583_; ItemStack s = new ItemStack(item, count); if (tag != null) s.tag = tag.m_6426_(); return s; }
    public net.minecraft.world.food.FoodProperties getFoodProperties(LivingEntity entity) { return m_41720_().m_41473_(); }
    public int m_41779_() { return m_41720_().m_8105_(this); }
    public static boolean m_150942_(ItemStack a, ItemStack b) { return a.m_150930_(b.m_41720_()) && (a.m_41619_() && b.m_41619_() || Objects.equals(a.tag, b.tag)); }
    public static boolean m_41728_(ItemStack a, ItemStack b) { return a.m_41619_() && b.m_41619_() || a.m_41613_() == b.m_41613_() && m_150942_(a, b); }
    /**
     * Calls the item directly; the game's version also enforces adventure-mode placement rules and
     * awards the item-used stat.
     */
    public InteractionResult m_41661_(UseOnContext c) { return m_41720_().m_6225_(c); }
    public InteractionResultHolder<ItemStack> m_41682_(Level level, Player player, InteractionHand hand) { return m_41720_().m_7203_(level, player, hand); }
    public ItemStack m_41671_(Level level, LivingEntity entity) { return m_41720_().m_5922_(this, level, entity); }
    /**
     * The result is dropped; the game awards the item-used stat when it is true.
     */
    public void m_41640_(LivingEntity target, Player attacker) { m_41720_().m_7579_(this, target, attacker); }
    public void m_41686_(Level level, BlockState state, BlockPos pos, Player miner) { m_41720_().m_6813_(this, level, state, pos, miner); }
    /**
     * Prints the full registry id; the game prints the count and only the item's path.
     */
    @Override public String toString() { return m_41613_() + " " + registryId(); }
}
