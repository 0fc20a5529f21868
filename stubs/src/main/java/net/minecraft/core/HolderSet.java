// Stand-in for Minecraft 1.20.1 net.minecraft.core.HolderSet: only what the symbioses mod calls.
package net.minecraft.core;

import java.util.List;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    @SafeVarargs static <T> HolderSet<T> m_205809_(Holder<T>... holders) { List<Holder<T>> list = List.of(holders); return list::iterator; }
}
