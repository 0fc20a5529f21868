// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.player.Player: only what the symbioses mod calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;

/** A player: profile, inventory (its menu), abilities, hunger, attack charge; messages to it are printed. */
public abstract class Player extends LivingEntity {
    /**
     * Used for every pose here; the game's player shrinks when crouching, swimming or sleeping.
     */
    private static final EntityDimensions STANDING_DIMENSIONS = EntityDimensions.m_20398_(0.6F, 1.8F);
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    protected FoodData f_36097_ = new FoodData();
    public final InventoryMenu f_36095_;
    public AbstractContainerMenu f_36096_;
    protected int f_36098_;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.uuid = profile.getId();
        this.gameProfile = profile;
        this.f_36095_ = new InventoryMenu(inventory, !level.f_46443_, this);
        this.f_36096_ = f_36095_;
        m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_() + 1, pos.m_123343_() + 0.5D, yRot, 0.0F);
    }

    /**
     * Lacks the attack speed and luck that the game's builder adds.
     */
    public static AttributeSupplier.Builder m_36340_() { return LivingEntity.m_21183_().m_22268_(Attributes.f_22281_, 1.0D).m_22268_(Attributes.f_22279_, 0.1D); }

    public GameProfile m_36316_() { return gameProfile; }
    @Override public Component m_5446_() { return Component.m_237113_(gameProfile.getName()); }
    @Override public String m_6302_() { return gameProfile.getName(); }
    public Inventory m_150109_() { return inventory; }
    public Abilities m_150110_() { return abilities; }
    public boolean m_36326_() { return abilities.f_35938_; }
    public FoodData m_36324_() { return f_36097_; }
    public Scoreboard m_36329_() { return m_9236_().m_6188_(); }
    public void m_6885_() {}

    // messages and sounds
    public void m_5661_(Component message, boolean actionBar) { System.out.println("[" + (actionBar ? "actionbar " : "chat ") + gameProfile.getName() + "] " + message.getString()); }
    @Override public void m_213846_(Component message) { m_5661_(message, false); }
    public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) {}

    // equipment lives in the inventory
    @Override public ItemStack m_6844_(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.m_36056_() : inventory.m_8020_(slot == EquipmentSlot.OFFHAND ? Inventory.OFFHAND : Inventory.ARMOR_START + slot.m_20749_());
    }
    @Override public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        inventory.m_6836_(slot == EquipmentSlot.MAINHAND ? inventory.f_35977_ : slot == EquipmentSlot.OFFHAND ? Inventory.OFFHAND : Inventory.ARMOR_START + slot.m_20749_(), stack);
    }

    /** Throws the stack from the player's eyes; returns the item entity, or null if the toss was cancelled. */
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrowerName) {
        if (stack.m_41619_()) return null;
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3D, m_20189_(), stack);
        item.m_32010_(40);
        // No upward lift or random spread is added, unlike the game's toss, and includeThrowerName
        // is ignored, so no thrower is recorded.
        item.m_20256_(m_20154_().m_82490_(0.3D));
        if (MinecraftForge.EVENT_BUS.post(new ItemTossEvent(item, this))) return null;
        m_9236_().m_7967_(item);
        return item;
    }

    // combat and hunger
    public float m_36403_(float partial) { return Math.max(0.0F, Math.min(1.0F, (f_36098_ + partial) / 5.0F)); }
    public void m_36334_() { f_36098_ = 0; }
    /** Forge's dig speed: bare hands (1), then Forge's BreakSpeed event (-1 when cancelled). */
    public float getDigSpeed(net.minecraft.world.level.block.state.BlockState state, BlockPos pos) {
        net.minecraftforge.event.entity.player.PlayerEvent.BreakSpeed event = new net.minecraftforge.event.entity.player.PlayerEvent.BreakSpeed(this, 1.0F);
        return MinecraftForge.EVENT_BUS.post(event) ? -1.0F : event.getNewSpeed();
    }
    /** Using an entity: Forge's EntityInteract first (a cancel gives its result), then the entity's own interaction. */
    public InteractionResult interactOn(Entity target, InteractionHand hand) {
        PlayerInteractEvent.EntityInteract event = new PlayerInteractEvent.EntityInteract(this, hand, target);
        // A PASS from the entity ends here; the game then tries the held item on a living target.
        return MinecraftForge.EVENT_BUS.post(event) ? event.getCancellationResult() : target.m_6096_(this, hand);
    }
    public void m_5706_(Entity target) {
        // Charge fills over a fixed 5 ticks here; the game's delay comes from the attack speed
        // attribute.
        float damage = (float) m_21133_(Attributes.f_22281_) * (0.2F + m_36403_(0.5F) * m_36403_(0.5F) * 0.8F);
        m_36334_();
        if (target.m_6469_(m_269291_().m_269075_(this), damage)) m_36399_(0.1F);
    }
    public void m_36399_(float exhaustion) { if (!abilities.f_35934_ && !m_9236_().f_46443_) f_36097_.m_38703_(exhaustion); }
    /**
     * Game rules that turn off fall, fire, drowning or freeze damage are not checked, unlike the
     * game's.
     */
    @Override public boolean m_6673_(DamageSource source) { return super.m_6673_(source) || abilities.f_35934_ && !source.m_269533_(DamageTypeTags.f_268415_); }
    /**
     * Always 0.1 here; the game takes exhaustion from the damage type.
     */
    @Override protected void m_6475_(DamageSource source, float amount) { super.m_6475_(source, amount); m_36399_(0.1F); }
    @Override protected void m_6153_() { f_20919_++; }

    // size
    @Override public EntityDimensions m_6972_(Pose pose) { return STANDING_DIMENSIONS; }
    /**
     * The game lowers this for crouching and swimming poses.
     */
    @Override protected float m_6431_(Pose pose, EntityDimensions dimensions) { return 1.62F; }

    /** Forge's PlayerTickEvent fires around the player's tick, on both sides. */
    @Override public void m_8119_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        super.m_8119_();
        f_36098_++;
        double dx = m_20185_() - f_19790_, dz = m_20189_() - f_19792_;
        if (m_20142_()) m_36399_(0.1F * (float) Math.sqrt(dx * dx + dz * dz));
        if (!m_9236_().f_46443_) {
            f_36097_.m_38710_();
            for (Entity e : m_9236_().m_6249_(this, m_20191_().m_82377_(1.0D, 0.5D, 1.0D), e -> !e.m_213877_())) e.m_6123_(this);
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }
}
