// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.Entity: only what the symbioses mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Position, rotation, motion, identity, flags, riding and saved data of anything in a level; no physics. */
public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final DamageSources DAMAGE_SOURCES = new DamageSources();
    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final SynchedEntityData f_19804_;
    protected final RandomSource f_19796_ = RandomSource.m_216327_();
    private Vec3 position = Vec3.f_82478_, deltaMovement = Vec3.f_82478_;
    private float yRot, xRot;
    public double f_19854_, f_19855_, f_19856_, f_19790_, f_19791_, f_19792_;
    public float f_19859_, f_19860_, f_19789_;
    public boolean f_19794_, f_19812_, f_19862_, f_19864_;
    public int f_19797_;
    private AABB bb;
    private EntityDimensions dimensions;
    private float eyeHeight, maxUpStep = 0.6F;
    private int airSupply = 300;
    private boolean onGround, noGravity, invisible, invulnerable, silent, glowing, sprinting, customNameVisible;
    private Component customName;
    private RemovalReason removalReason;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.m_20680_();
        this.f_19804_ = new SynchedEntityData(this);
        m_8097_();
        m_6034_(0.0D, 0.0D, 0.0D);
        this.eyeHeight = m_6380_(Pose.STANDING, dimensions);
    }

    protected abstract void m_8097_();

    public enum RemovalReason { KILLED, DISCARDED, CHANGED_DIMENSION }

    // identity and level
    public EntityType<?> m_6095_() { return type; }
    public int m_19879_() { return id; }
    public UUID m_20148_() { return uuid; }
    public void m_20234_(int id) { this.id = id; }
    public void m_20084_(UUID uuid) { this.uuid = uuid; }
    public Level m_9236_() { return level; }
    protected void m_284127_(Level level) { this.level = level; }
    public MinecraftServer m_20194_() { return level.m_7654_(); }
    public SynchedEntityData m_20088_() { return f_19804_; }
    public RandomSource m_217043_() { return f_19796_; }
    /**
     * One instance for all entities; the game returns the level's own damage sources.
     */
    public DamageSources m_269291_() { return DAMAGE_SOURCES; }
    public CompoundTag getPersistentData() { if (persistentData == null) persistentData = new CompoundTag(); return persistentData; }
    public Set<String> m_19880_() { return tags; }
    public boolean m_20049_(String tag) { return tags.size() < 1024 && tags.add(tag); }
    public boolean m_20137_(String tag) { return tags.remove(tag); }

    // position, rotation, motion
    public double m_20185_() { return position.f_82479_; }
    public double m_20186_() { return position.f_82480_; }
    public double m_20189_() { return position.f_82481_; }
    public Vec3 m_20182_() { return position; }
    public BlockPos m_20183_() { return BlockPos.m_274561_(m_20185_(), m_20186_(), m_20189_()); }
    public void m_6034_(double x, double y, double z) { position = new Vec3(x, y, z); m_20011_(makeBoundingBox()); }
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        f_19854_ = f_19790_ = x; f_19855_ = f_19791_ = y; f_19856_ = f_19792_ = z;
        m_146922_(yRot); m_146926_(xRot); f_19859_ = yRot; f_19860_ = xRot;
    }
    public float m_146908_() { return yRot; }
    public float m_146909_() { return xRot; }
    public void m_146922_(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot; }
    /**
     * Clamps the pitch to -90..90 on every set; the game's setter keeps any finite value as given.
     */
    public void m_146926_(float xRot) { if (Float.isFinite(xRot)) this.xRot = Mth.m_14036_(xRot % 360.0F, -90.0F, 90.0F); }
    public float m_6080_() { return 0.0F; }
    public void m_5616_(float yHeadRot) {}
    public Vec3 m_20184_() { return deltaMovement; }
    public void m_20256_(Vec3 motion) { deltaMovement = motion; }
    public void m_20334_(double x, double y, double z) { m_20256_(new Vec3(x, y, z)); }
    public void m_5997_(double x, double y, double z) { m_20256_(deltaMovement.m_82520_(x, y, z)); f_19812_ = true; }
    /** Moves by the motion, axis by axis (y, x, z) in steps under a block: a solid block stops it at its face (landing on one: on ground). No physics: through everything. */
    public void m_6478_(MoverType type, Vec3 motion) {
        double[] d = {motion.f_82479_, motion.f_82480_, motion.f_82481_};
        // The stored step-up height is not used, so a ledge the game would step onto stops the
        // entity here.
        int steps = f_19794_ ? 1 : (int) Math.ceil(Math.max(Math.abs(d[0]), Math.max(Math.abs(d[1]), Math.abs(d[2]))) / 0.5D);
        boolean down = false, side = false;
        double before = m_20186_();
        for (int i = 0; i < steps; i++) for (int axis : new int[] {1, 0, 2}) {
            double[] o = new double[3];
            if ((o[axis] = d[axis] / steps) == 0.0D) continue;
            AABB b = m_20191_();
            if (!f_19794_ && !level.m_45756_(this, b.m_82386_(o[0], o[1], o[2]))) {
                double min = new double[] {b.f_82288_, b.f_82289_, b.f_82290_}[axis], max = new double[] {b.f_82291_, b.f_82292_, b.f_82293_}[axis];
                o[axis] = o[axis] < 0 ? Math.floor(min + o[axis]) + 1 - min : Math.floor(max + o[axis]) - max; // up to the block's face
                if (axis == 1) down = d[1] < 0; else side = true;
                d[axis] = 0.0D;
            }
            m_6034_(m_20185_() + o[0], m_20186_() + o[1], m_20189_() + o[2]);
        }
        if (!f_19794_) { m_6853_(down); f_19862_ = side; }
        // the fall: counted while moving down in the air, landing hands it to causeFallDamage
        if (down) { if (f_19789_ > 0.0F) m_142535_(f_19789_, 1.0F, m_269291_().m_268989_()); f_19789_ = 0.0F; }
        else if (!f_19794_ && m_20186_() < before) f_19789_ += (float) (before - m_20186_());
    }
    /**
     * Does nothing; the game's base version first passes the fall to each passenger, then also
     * returns false.
     */
    public boolean m_142535_(float distance, float multiplier, DamageSource source) { return false; }
    public Vec3 m_20154_() { return m_20171_(m_146909_(), m_146908_()); }
    public Vec3 m_20252_(float partial) { return m_20171_(Mth.m_14179_(partial, f_19860_, m_146909_()), Mth.m_14179_(partial, f_19859_, m_146908_())); }
    protected final Vec3 m_20171_(float xRot, float yRot) {
        float f = xRot * ((float) Math.PI / 180F), g = -yRot * ((float) Math.PI / 180F);
        double j = Math.cos(f);
        return new Vec3(Math.sin(g) * j, -Math.sin(f), Math.cos(g) * j);
    }
    public Vec3 m_146892_() { return new Vec3(m_20185_(), m_20188_(), m_20189_()); }
    public double m_20188_() { return m_20186_() + eyeHeight; }
    public HitResult m_19907_(double distance, float partial, boolean fluids) {
        Vec3 eye = m_146892_();
        return level.m_45547_(new ClipContext(eye, eye.m_82549_(m_20252_(partial).m_82490_(distance)), ClipContext.Block.OUTLINE, fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }
    public double m_20275_(double x, double y, double z) { double dx = m_20185_() - x, dy = m_20186_() - y, dz = m_20189_() - z; return dx * dx + dy * dy + dz * dz; }
    public double m_20280_(Entity other) { return m_20238_(other.m_20182_()); }
    public double m_20238_(Vec3 pos) { return m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_); }

    // size
    public EntityDimensions m_6972_(Pose pose) { return type.m_20680_(); }
    protected float m_6380_(Pose pose, EntityDimensions dimensions) { return dimensions.f_20378_ * 0.85F; }
    /**
     * Always sizes for the standing pose; the game uses the current pose and lets Forge listeners
     * change the size.
     */
    public void m_6210_() {
        dimensions = m_6972_(Pose.STANDING);
        eyeHeight = m_6380_(Pose.STANDING, dimensions);
        m_20011_(makeBoundingBox());
    }
    private AABB makeBoundingBox() {
        double w = dimensions.f_20377_ / 2.0D;
        return new AABB(m_20185_() - w, m_20186_(), m_20189_() - w, m_20185_() + w, m_20186_() + dimensions.f_20378_, m_20189_() + w);
    }
    public AABB m_20191_() { return bb; }
    public void m_20011_(AABB bb) { this.bb = bb; }
    public float m_20205_() { return dimensions.f_20377_; }
    public float m_20206_() { return dimensions.f_20378_; }
    public float m_20192_() { return eyeHeight; }
    public float m_274421_() { return maxUpStep; }
    public void m_274367_(float step) { maxUpStep = step; }

    // flags
    public boolean m_20096_() { return onGround; }
    public void m_6853_(boolean onGround) { this.onGround = onGround; }
    public boolean m_20068_() { return noGravity; }
    public void m_20242_(boolean noGravity) { this.noGravity = noGravity; }
    public boolean m_20145_() { return invisible; }
    public void m_6842_(boolean invisible) { this.invisible = invisible; }
    public boolean m_20147_() { return invulnerable; }
    public void m_20331_(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean m_20067_() { return silent; }
    public void m_20225_(boolean silent) { this.silent = silent; }
    public boolean m_142038_() { return glowing; }
    public void m_146915_(boolean glowing) { this.glowing = glowing; }
    public boolean m_20142_() { return sprinting; }
    public void m_6858_(boolean sprinting) { this.sprinting = sprinting; }
    /**
     * Checks only the block at the feet against Blocks.f_49990_; the game's version tracks fluid
     * contact across the whole box.
     */
    public boolean m_20069_() { return level.m_8055_(m_20183_()).m_60734_() == Blocks.f_49990_; }
    public boolean m_5833_() { return false; }
    public boolean m_6087_() { return false; }
    public boolean m_6094_() { return false; }
    public boolean m_6084_() { return !m_213877_(); }
    public int m_6062_() { return 300; }
    public int m_20146_() { return airSupply; }
    public void m_20301_(int air) { airSupply = air; }

    // names and messages
    public Component m_7770_() { return customName; }
    public boolean m_8077_() { return customName != null; }
    public void m_6593_(Component name) { customName = name; }
    public void m_20340_(boolean visible) { customNameVisible = visible; }
    public boolean m_20151_() { return customNameVisible; }
    /**
     * Without a custom name this is the type's toString as literal text; the game shows the type's
     * translated description.
     */
    public Component m_5446_() { return customName != null ? customName : Component.m_237113_(type.toString()); }
    public String m_6302_() { return uuid.toString(); }
    public void m_213846_(Component message) {}
    public CommandSourceStack m_20203_() {
        return new CommandSourceStack(m_20194_(), this, m_20182_(), 0, m_5446_().getString(), false);
    }

    // ticking, pushing, interaction
    /** The level has already moved the old position forward and counted the tick. */
    public void m_8119_() {}
    public void m_7334_(Entity other) {
        if (other.m_20365_(this) || other.f_19794_ || f_19794_) return;
        double dx = other.m_20185_() - m_20185_(), dz = other.m_20189_() - m_20189_(), d = Math.max(Math.abs(dx), Math.abs(dz));
        if (d < 0.01D) return;
        d = Math.sqrt(d);
        double scale = Math.min(1.0D, 1.0D / d) / d * 0.05D;
        if (passengers.isEmpty() && m_6094_()) m_5997_(-dx * scale, 0.0D, -dz * scale);
        if (other.passengers.isEmpty() && other.m_6094_()) other.m_5997_(dx * scale, 0.0D, dz * scale);
    }
    public InteractionResult m_6096_(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public void m_6123_(Player player) {}
    public boolean m_6469_(DamageSource source, float amount) { return false; }
    public void m_6074_() { m_142687_(RemovalReason.KILLED); }

    // removal
    public boolean m_213877_() { return removalReason != null; }
    public RemovalReason m_146911_() { return removalReason; }
    /**
     * Drops the vehicle for every reason, though the game keeps it on a dimension change; no level
     * hears of the removal.
     */
    public void m_142687_(RemovalReason reason) { if (removalReason == null) removalReason = reason; m_20153_(); passengers.forEach(p -> p.vehicle = null); passengers.clear(); }
    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }
    public void m_146912_() { removalReason = null; }

    // riding
    public List<Entity> m_20197_() { return List.copyOf(passengers); }
    public Entity m_20202_() { return vehicle; }
    /**
     * Looks one level deep only; the game compares root vehicles, so it also matches entities
     * deeper in the same stack.
     */
    public boolean m_20365_(Entity other) { return vehicle != null && vehicle == other.vehicle || vehicle == other || other.vehicle == this; }
    public boolean m_7998_(Entity vehicle, boolean force) {
        // force is ignored and only a direct loop refused; the game also walks the whole chain
        // and, unless forced, asks whether riding is allowed.
        if (vehicle == this || vehicle.vehicle == this) return false;
        m_8127_();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        vehicle.m_7332_(this);
        return true;
    }
    public void m_8127_() { m_20153_(); }
    private void m_20153_() { if (vehicle != null) { vehicle.passengers.remove(this); vehicle = null; } }
    public double m_6048_() { return dimensions.f_20378_ * 0.75D; }
    public double m_6049_() { return 0.0D; }
    public void m_7332_(Entity passenger) {
        if (passengers.contains(passenger)) passenger.m_6034_(m_20185_(), m_20186_() + m_6048_() + passenger.m_6049_(), m_20189_());
    }

    // saving
    public CompoundTag m_20240_(CompoundTag tag) {
        tag.m_128362_("UUID", uuid);
        if (customName != null) tag.m_128359_("CustomName", customName.getString());
        if (invulnerable) tag.m_128379_("Invulnerable", true);
        if (noGravity) tag.m_128379_("NoGravity", true);
        if (!tags.isEmpty()) { ListTag list = new ListTag(); tags.forEach(t -> list.add(StringTag.m_129297_(t))); tag.m_128365_("Tags", list); }
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        return tag;
    }

    @Override public String toString() { return getClass().getSimpleName() + "['" + m_5446_().getString() + "'/" + id + ", x=" + m_20185_() + ", y=" + m_20186_() + ", z=" + m_20189_() + "]"; }
}
