// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.Level: holds entities and block states (air where nothing was set).
package net.minecraft.world.level;

import java.util.*;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

/**
 * Unlike the game's level, there are no chunks, fluids or world border here; blocks sit in maps
 * and entities in a list.
 */
public class Level implements BlockGetter {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(ResourceKey.m_135788_(new ResourceLocation("dimension")), new ResourceLocation("overworld"));

    public final boolean f_46443_;
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    public long gameTime, dayTime;
    private final ResourceKey<Level> dimension;
    private final List<Entity> entities = new ArrayList<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public Level(ResourceKey<Level> dimension, boolean clientSide) { this.dimension = dimension; this.f_46443_ = clientSide; }
    public ResourceKey<Level> m_46472_() { return dimension; }
    public long m_46467_() { return gameTime; }
    public long m_46468_() { return dayTime; }
    public MinecraftServer m_7654_() { return null; }
    private final net.minecraft.world.scores.Scoreboard scoreboard = new net.minecraft.world.scores.Scoreboard();
    public net.minecraft.world.scores.Scoreboard m_6188_() { return scoreboard; }
    public RegistryAccess m_9598_() { return RegistryAccess.INSTANCE; }
    /**
     * Both build limits are fixed for every dimension, while the game reads them from the
     * dimension type.
     */
    public int m_141937_() { return -64; }
    public int m_151558_() { return 320; }
    /**
     * A fresh empty chunk comes back on each call.
     */
    public LevelChunk m_6325_(int x, int z) { return new LevelChunk(); }

    // ---- blocks
    @Override public BlockState m_8055_(BlockPos pos) { return blocks.getOrDefault(pos, Blocks.f_50016_.m_49966_()); }
    @Override public BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(pos); }
    /**
     * The flags are ignored: no neighbour updates, client sync or place and remove callbacks run,
     * unlike the game.
     */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        pos = pos.m_7949_();
        if (pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_() || m_8055_(pos) == state) return false;
        if (state.m_60795_()) blocks.remove(pos); else blocks.put(pos, state);
        BlockEntity old = blockEntities.remove(pos);
        if (state.m_60734_() instanceof EntityBlock eb) {
            BlockEntity be = old != null && old.m_58900_().m_60734_() == state.m_60734_() ? old : eb.m_142194_(pos, state);
            if (be != null) { be.m_155250_(state); blockEntities.put(pos, be); }
        }
        return true;
    }
    public boolean m_46953_(BlockPos pos, boolean drop, Entity breaker) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        if (drop && this instanceof net.minecraft.server.level.ServerLevel sl)
            Block.m_49874_(state, sl, pos, m_7702_(pos), breaker, net.minecraft.world.item.ItemStack.f_41583_).forEach(s -> Block.m_49840_(this, pos, s));
        // Air replaces the block, where the game puts in the position's fluid block and plays the
        // break effect; no experience is dropped either.
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }
    /** No block here has an entity-blocking shape other than a full cube. */
    public boolean m_45756_(Entity entity, AABB box) {
        // Only blocks are tested, each as a full cube or nothing; the game also checks entity
        // collision shapes and the world border.
        for (int x = (int) Math.floor(box.f_82288_); x < Math.ceil(box.f_82291_); x++) for (int y = (int) Math.floor(box.f_82289_); y < Math.ceil(box.f_82292_); y++)
            for (int z = (int) Math.floor(box.f_82290_); z < Math.ceil(box.f_82293_); z++) {
                BlockPos p = new BlockPos(x, y, z);
                if (!m_8055_(p).m_60812_(this, p).m_83281_()) return false;
            }
        return true;
    }
    /** The stand-in game's block sync: the client level takes the server level's block states. */
    public void syncBlocks(Level from) { blocks.clear(); blocks.putAll(from.blocks); }
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}
    public void m_6801_(int breakerId, BlockPos pos, int progress) {}

    // ---- entities
    /** Adds the entity unless a listener of EntityJoinLevelEvent cancels it. */
    public boolean m_7967_(Entity e) {
        if (entities.contains(e)) return true;
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(e, this))) return false;
        entities.add(e); return true;
    }
    protected List<Entity> live() { entities.removeIf(Entity::m_213877_); return new ArrayList<>(entities); }
    public Entity m_6815_(int id) { for (Entity e : live()) if (e.m_19879_() == id) return e; return null; }
    public LevelEntityGetter<Entity> m_142646_() { return this::live; }
    public List<? extends Player> m_6907_() { return live().stream().filter(e -> e instanceof Player).map(e -> (Player) e).toList(); }
    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : live()) if (e != except && e.m_20191_().m_82381_(box) && filter.test(e)) out.add(e);
        return out;
    }
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : live()) if (type.isInstance(e) && e.m_20191_().m_82381_(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        return out;
    }
    /** One tick of every entity: riders are ticked after their vehicle, which then places them. */
    public void tickEntities() { for (Entity e : live()) if (e.m_20202_() == null) tickEntity(e); }
    private void tickEntity(Entity e) {
        if (e.m_213877_()) return;
        e.f_19790_ = e.f_19854_ = e.m_20185_(); e.f_19791_ = e.f_19855_ = e.m_20186_(); e.f_19792_ = e.f_19856_ = e.m_20189_();
        e.f_19859_ = e.m_146908_(); e.f_19860_ = e.m_146909_(); e.f_19797_++;
        e.m_8119_();
        // Riders get a plain tick, not the game's ride tick, so their motion is not zeroed first.
        for (Entity rider : List.copyOf(e.m_20197_())) { tickEntity(rider); if (rider.m_20202_() == e) e.m_7332_(rider); }
    }

    // ---- effects: nothing is drawn or heard in the stand-in
    public void m_7106_(ParticleOptions p, double x, double y, double z, double dx, double dy, double dz) {}
    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean delayed) {}
}
