// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.BlockGetter: only what the symbioses mod calls. Every block is a full cube or nothing.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public interface BlockGetter {
    BlockEntity m_7702_(BlockPos pos);
    BlockState m_8055_(BlockPos pos);

    /** Walks the cells the segment crosses (Amanatides-Woo) and stops at the first one whose block the context counts. */
    default BlockHitResult m_45547_(ClipContext c) {
        // Unlike the game, which misses at once when both ends are equal, a zero-length segment
        // still tests its start cell here.
        Vec3 a = c.from, d = c.to.m_82546_(a);
        int[] cell = {(int) Math.floor(a.f_82479_), (int) Math.floor(a.f_82480_), (int) Math.floor(a.f_82481_)};
        double[] o = {a.f_82479_, a.f_82480_, a.f_82481_}, v = {d.f_82479_, d.f_82480_, d.f_82481_}, next = new double[3], delta = new double[3];
        int[] step = new int[3];
        for (int i = 0; i < 3; i++) {
            step[i] = v[i] > 0 ? 1 : v[i] < 0 ? -1 : 0;
            delta[i] = step[i] == 0 ? Double.POSITIVE_INFINITY : 1.0D / Math.abs(v[i]);
            next[i] = step[i] == 0 ? Double.POSITIVE_INFINITY : (step[i] > 0 ? cell[i] + 1 - o[i] : o[i] - cell[i]) * delta[i];
        }
        Direction face = Direction.m_122372_(-v[0], -v[1], -v[2]);
        double t = 0;
        while (true) {
            BlockPos pos = new BlockPos(cell[0], cell[1], cell[2]);
            BlockState s = m_8055_(pos);
            // Any non-air block counts as a full cube under every mode but COLLIDER, and the fluid
            // mode is ignored.
            if (!s.m_60795_() && (c.block != ClipContext.Block.COLLIDER || !s.m_60812_(this, pos).m_83281_()))
                return new BlockHitResult(a.m_82549_(d.m_82490_(t)), face, pos, t == 0);
            int i = next[0] < next[1] ? (next[0] < next[2] ? 0 : 2) : (next[1] < next[2] ? 1 : 2);
            t = next[i];
            if (t > 1.0D) break;
            cell[i] += step[i]; next[i] += delta[i];
            face = i == 0 ? (step[i] > 0 ? Direction.WEST : Direction.EAST) : i == 1 ? (step[i] > 0 ? Direction.DOWN : Direction.UP) : (step[i] > 0 ? Direction.NORTH : Direction.SOUTH);
        }
        return BlockHitResult.m_82426_(c.to, Direction.m_122372_(-v[0], -v[1], -v[2]), BlockPos.m_274446_(c.to));
    }
}
