// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.resources;

import com.mojang.serialization.DynamicOps;
import net.minecraft.core.HolderLookup;

/** DynamicOps that carry a registry lookup; everything else is the delegate's. */
public class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final HolderLookup.Provider lookup;

    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider lookup) {
        this.delegate = delegate;
        this.lookup = lookup;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider lookup) {
        return new RegistryOps<>(delegate, lookup);
    }

    public DynamicOps<T> delegate() {
        return delegate;
    }

    @Override
    public T empty() {
        return delegate.empty();
    }
}
