// Stand-in for Curios API top.theillusivec4.curios.api.CuriosApi: each living entity's curios inventory.
package top.theillusivec4.curios.api;

import com.google.common.collect.MapMaker;
import java.util.*;
import net.minecraft.world.entity.LivingEntity;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

public class CuriosApi {
    /** Slot types (id -> slot count) every new curios inventory gets; filled by the game, as Curios' data packs would. */
    public static final Map<String, Integer> SLOT_TYPES = new LinkedHashMap<>();
    private static final Map<LivingEntity, ICuriosItemHandler> INVENTORIES = new MapMaker().weakKeys().makeMap();

    public static Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        return entity == null ? Optional.empty() : Optional.of(INVENTORIES.computeIfAbsent(entity, ICuriosItemHandler::new));
    }
}
