// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.projectile.ProjectileUtil: only what the symbioses mod calls.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class ProjectileUtil {
    /** The nearest entity in the box (and passing the filter) whose box the segment start..end enters; maxDistSqr 0 means no limit. */
    public static EntityHitResult m_37287_(Entity shooter, Vec3 start, Vec3 end, AABB box, Predicate<Entity> filter, double maxDistSqr) {
        Entity best = null;
        Vec3 bestAt = null;
        double bestDist = maxDistSqr;
        for (Entity e : shooter.m_9236_().m_6249_(shooter, box, filter)) {
            AABB bounds = e.m_20191_();
            if (bounds.m_82390_(start)) { if (bestDist >= 0.0D) { best = e; bestAt = start; bestDist = 0.0D; } continue; }
            Optional<Vec3> hit = bounds.m_82371_(start, end);
            if (hit.isEmpty()) continue;
            double d = start.m_82557_(hit.get());
            if (d < bestDist || bestDist == 0.0D) { best = e; bestAt = hit.get(); bestDist = d; }
        }
        return best == null ? null : new EntityHitResult(best, bestAt);
    }
}
