/*
 * Keeps currency providers keyed by provider id and sends each CurrencyRef to the provider named
 * by its providerId, passing its currencyId along. Built-in providers for items, VSS money and the
 * FTB library are registered once by bootstrap, which every lookup also calls, so queries work
 * even before startup registration. A provider that is missing or reports isAvailable false counts
 * as absent: balance 0, consume and grant fail, the icon falls back to a gold nugget and the key
 * to an empty string.
 */
package com.calbedor.api.currency;

import com.calbedor.compat.FtbCurrencyCompat;
import com.calbedor.compat.VssCurrencyCompat;
import com.calbedor.currency.CurrencyRef;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class TidalCurrencyApi {
    /**
     * IMC method name that other mods send, with a CurrencyProvider supplier, to add a provider.
     */
    public static final String IMC_REGISTER_PROVIDER = "register_currency_provider";

    /**
     * Insertion-ordered, and written only through the synchronized registerProvider.
     */
    private static final Map<ResourceLocation, CurrencyProvider> PROVIDERS = new LinkedHashMap<>();
    /**
     * Set once the three built-ins are added, so repeat calls return at once.
     */
    private static boolean bootstrapped;

    private TidalCurrencyApi() {
    }

    public static synchronized void bootstrap() {
        if (bootstrapped) {
            return;
        }
        registerProvider(new ItemCurrencyProvider());
        registerProvider(new VssCurrencyProvider());
        registerProvider(new FtbCurrencyProvider());
        bootstrapped = true;
    }

    public static synchronized void registerProvider(CurrencyProvider provider) {
        // putIfAbsent keeps the first provider for each id. Registering the same instance again
        // does nothing, while a different instance with a taken id throws and leaves the first in
        // place.
        CurrencyProvider previous = PROVIDERS.putIfAbsent(provider.id(), provider);
        if (previous != null && previous != provider) {
            throw new IllegalStateException("Currency provider already registered: " + provider.id());
        }
    }

    public static Optional<CurrencyProvider> provider(CurrencyRef ref) {
        bootstrap();
        CurrencyProvider provider = PROVIDERS.get(ref.providerId());
        // An unavailable provider stays registered but is hidden here, so each public method below
        // falls back to its default.
        return provider != null && provider.isAvailable() ? Optional.of(provider) : Optional.empty();
    }

    public static int totalBalance(ServerPlayer player, CurrencyRef ref) {
        return provider(ref)
                .map(provider -> Math.max(0, provider.balance(player, ref.currencyId())))
                .orElse(0);
    }

    public static boolean consume(ServerPlayer player, CurrencyRef ref, int amount) {
        // Zero or negative amounts report success without reaching the provider; grant does the
        // same.
        if (amount <= 0) {
            return true;
        }
        return provider(ref).map(provider -> provider.consume(player, ref.currencyId(), amount)).orElse(false);
    }

    public static boolean canGrant(CurrencyRef ref) {
        return provider(ref).map(provider -> provider.canGrant(ref.currencyId())).orElse(false);
    }

    public static boolean grant(ServerPlayer player, CurrencyRef ref, int amount) {
        if (amount <= 0) {
            return true;
        }
        return provider(ref).map(provider -> provider.grant(player, ref.currencyId(), amount)).orElse(false);
    }

    public static ItemStack displayIcon(CurrencyRef ref) {
        return provider(ref)
                .map(provider -> provider.displayIcon(ref.currencyId()).copy())
                .filter(stack -> !stack.isEmpty())
                .orElseGet(() -> new ItemStack(Items.GOLD_NUGGET));
    }

    public static String displayTranslationKey(CurrencyRef ref) {
        return provider(ref)
                .map(provider -> provider.displayTranslationKey(ref.currencyId()))
                .orElse("");
    }

    /**
     * The currency id is an item registry id. The amount held is the total count of matching
     * stacks across the main inventory and the offhand.
     */
    private static final class ItemCurrencyProvider implements CurrencyProvider {
        @Override
        public ResourceLocation id() {
            return CurrencyRef.ITEM_PROVIDER;
        }

        @Override
        public String displayTranslationKey(ResourceLocation currencyId) {
            Item item = BuiltInRegistries.ITEM.get(currencyId);
            // Unknown ids resolve to air in the item registry, which yields an empty key here.
            return item == Items.AIR ? "" : item.getDescriptionId();
        }

        @Override
        public int balance(ServerPlayer player, ResourceLocation currencyId) {
            long total = count(player.getInventory().items, currencyId);
            total += count(player.getInventory().offhand, currencyId);
            // Summed as a long and capped at Integer.MAX_VALUE, so many large stacks cannot
            // overflow the int.
            return (int) Math.min(Integer.MAX_VALUE, total);
        }

        @Override
        public boolean consume(ServerPlayer player, ResourceLocation currencyId, int amount) {
            if (amount <= 0) {
                return true;
            }
            // Balance is checked before anything is removed, so a player who is short loses
            // nothing.
            if (balance(player, currencyId) < amount) {
                return false;
            }
            int remaining = consume(player.getInventory().items, currencyId, amount);
            remaining = consume(player.getInventory().offhand, currencyId, remaining);
            player.getInventory().setChanged();
            // The main inventory is drained before the offhand. Example: needing 10 with 6 in main
            // and 8 in offhand, main gives 6 leaving 4, the offhand drops from 8 to 4, remaining
            // is 0, so the result is true.
            return remaining == 0;
        }

        @Override
        public boolean canGrant(ResourceLocation currencyId) {
            return BuiltInRegistries.ITEM.get(currencyId) != Items.AIR;
        }

        @Override
        public boolean grant(ServerPlayer player, ResourceLocation currencyId, int amount) {
            Item item = BuiltInRegistries.ITEM.get(currencyId);
            if (amount <= 0) {
                return true;
            }
            if (item == Items.AIR) {
                return false;
            }
            int remaining = amount;
            // Splits the amount into stacks no larger than the item's default max stack size; 130
            // with a size of 64 gives 64, 64 and 2. The count is subtracted before add, since add
            // can shrink the stack as it places items.
            while (remaining > 0) {
                ItemStack stack = new ItemStack(item, Math.min(remaining, item.getDefaultMaxStackSize()));
                remaining -= stack.getCount();
                if (!player.getInventory().add(stack)) {
                    // Whatever add leaves behind is dropped at the player's position, so a full
                    // inventory still returns true.
                    player.spawnAtLocation(stack);
                }
            }
            return true;
        }

        @Override
        public ItemStack displayIcon(ResourceLocation currencyId) {
            Item item = BuiltInRegistries.ITEM.get(currencyId);
            return item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
        }

        private static long count(Iterable<ItemStack> stacks, ResourceLocation currencyId) {
            long total = 0;
            for (ItemStack stack : stacks) {
                // Only the item's registry id is compared, so stacks of the same item count alike
                // whatever data they carry.
                if (!stack.isEmpty() && currencyId.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()))) {
                    total += stack.getCount();
                }
            }
            return total;
        }

        /**
         * Shrinks matching stacks in place and returns how much is still owed after this pass.
         */
        private static int consume(Iterable<ItemStack> stacks, ResourceLocation currencyId, int remaining) {
            for (ItemStack stack : stacks) {
                if (remaining <= 0) {
                    break;
                }
                if (stack.isEmpty() || !currencyId.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()))) {
                    continue;
                }
                int removed = Math.min(stack.getCount(), remaining);
                stack.shrink(removed);
                remaining -= removed;
            }
            return remaining;
        }
    }

    /**
     * Ignores the currency id and forwards every call to VssCurrencyCompat. Granting is allowed
     * whenever the compat layer is available.
     */
    private static final class VssCurrencyProvider implements CurrencyProvider {
        @Override
        public ResourceLocation id() {
            return CurrencyRef.VSS_PROVIDER;
        }

        @Override
        public boolean isAvailable() {
            return VssCurrencyCompat.isAvailable();
        }

        @Override
        public String displayTranslationKey(ResourceLocation currencyId) {
            return "currency.trs.vss_money";
        }

        @Override
        public int balance(ServerPlayer player, ResourceLocation currencyId) {
            return VssCurrencyCompat.getBalance(player);
        }

        @Override
        public boolean consume(ServerPlayer player, ResourceLocation currencyId, int amount) {
            return VssCurrencyCompat.consume(player, amount);
        }

        @Override
        public boolean canGrant(ResourceLocation currencyId) {
            return isAvailable();
        }

        @Override
        public boolean grant(ServerPlayer player, ResourceLocation currencyId, int amount) {
            return VssCurrencyCompat.grant(player, amount);
        }
    }

    /**
     * Follows the same pattern as the VSS provider, but granting depends on
     * FtbCurrencyCompat.canGrant rather than on availability.
     */
    private static final class FtbCurrencyProvider implements CurrencyProvider {
        @Override
        public ResourceLocation id() {
            return CurrencyRef.FTB_PROVIDER;
        }

        @Override
        public boolean isAvailable() {
            return FtbCurrencyCompat.isAvailable();
        }

        @Override
        public String displayTranslationKey(ResourceLocation currencyId) {
            return "currency.trs.ftb_library";
        }

        @Override
        public int balance(ServerPlayer player, ResourceLocation currencyId) {
            return FtbCurrencyCompat.getBalance(player);
        }

        @Override
        public boolean consume(ServerPlayer player, ResourceLocation currencyId, int amount) {
            return FtbCurrencyCompat.consume(player, amount);
        }

        @Override
        public boolean canGrant(ResourceLocation currencyId) {
            return FtbCurrencyCompat.canGrant();
        }

        @Override
        public boolean grant(ServerPlayer player, ResourceLocation currencyId, int amount) {
            return FtbCurrencyCompat.grant(player, amount);
        }
    }
}
