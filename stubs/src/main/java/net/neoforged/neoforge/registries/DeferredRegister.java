// Stand-in for NeoForge written for the TRS mod; not the real code.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final Registry<T> registry;
    private final String namespace;
    private final Map<DeferredHolder<T, ?>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean registered;

    private DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, Registry<T> registry, String namespace) {
        this.registryKey = registryKey;
        this.registry = registry;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(Registry<T> registry, String namespace) {
        // The key stays null in this stub, whereas NeoForge takes it from the registry.
        return new DeferredRegister<>(null, registry, namespace);
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> key, String namespace) {
        return new DeferredRegister<>(key, null, namespace);
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> supplier) {
        if (registered) {
            throw new IllegalStateException("Cannot register new entries after RegisterEvent: " + name);
        }
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, name);
        if (entries.keySet().stream().anyMatch(holder -> holder.getId().equals(id))) {
            throw new IllegalArgumentException("Duplicate registration " + name);
        }
        DeferredHolder<T, I> holder = new DeferredHolder<>(id);
        entries.put(holder, supplier);
        return holder;
    }

    public void register(IEventBus bus) {
        bus.addListener(this::addEntries);
    }

    @SuppressWarnings("unchecked")
    private Registry<T> registry() {
        return registry != null ? registry : (Registry<T>) BuiltInRegistries.byKey(registryKey);
    }

    @SuppressWarnings("unchecked")
    private void addEntries(RegisterEvent event) {
        Registry<T> target = registry();
        if (event.getRegistry() != target) {
            return;
        }
        registered = true;
        for (Map.Entry<DeferredHolder<T, ?>, Supplier<? extends T>> entry : entries.entrySet()) {
            if (entry.getKey().isBound()) {
                continue; // already filled by an earlier start in this JVM (tests)
            }
            T value = entry.getValue().get();
            ((MappedRegistry<T>) target).register(entry.getKey().getId(), value);
            ((DeferredHolder<T, T>) entry.getKey()).bind(value);
        }
    }
}
