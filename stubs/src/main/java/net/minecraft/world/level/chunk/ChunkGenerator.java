// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.chunk.ChunkGenerator: generates nothing; keeps the structures placed in the level so they can be found.
package net.minecraft.world.level.chunk;

import com.mojang.datafixers.util.Pair;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.Structure;

public class ChunkGenerator {
    public final Map<BlockPos, Holder<Structure>> placedStructures = new LinkedHashMap<>();
    /** The nearest placed structure of the set within radius chunks of pos (chessboard distance), or null. */
    public Pair<BlockPos, Holder<Structure>> m_223037_(ServerLevel level, HolderSet<Structure> set, BlockPos pos, int radius, boolean skipKnown) {
        Pair<BlockPos, Holder<Structure>> best = null; double bestDist = Double.MAX_VALUE;
        for (Map.Entry<BlockPos, Holder<Structure>> e : placedStructures.entrySet()) {
            BlockPos p = e.getKey(); boolean member = false;
            for (Holder<Structure> h : set) member |= h.m_203334_() == e.getValue().m_203334_();
            if (!member || Math.max(Math.abs((p.m_123341_() >> 4) - (pos.m_123341_() >> 4)), Math.abs((p.m_123343_() >> 4) - (pos.m_123343_() >> 4))) > radius) continue;
            double dist = p.m_123331_(new BlockPos(pos.m_123341_(), p.m_123342_(), pos.m_123343_()));
            if (dist < bestDist) { bestDist = dist; best = Pair.of(p, e.getValue()); }
        }
        return best;
    }
}
