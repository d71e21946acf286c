/*
 * Registers the mod's items under the "trs" namespace through one deferred register: an
 * observation card, a drift bottle, and eleven vouchers built by a shared factory from a voucher
 * type and level. The holders are bound only after register has attached the register to the mod
 * event bus and registration has run. The lookup helpers read those holders, so they must not be
 * called earlier.
 */
package com.calbedor.registry;

import com.calbedor.item.DriftBottleItem;
import com.calbedor.item.TidalObservationCardItem;
import com.calbedor.item.TidalVoucherItem;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {
    /**
     * Every holder below is created from this register, so all of them share its namespace and
     * registration timing.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(BuiltInRegistries.ITEM, "trs");

    public static final DeferredHolder<Item, TidalObservationCardItem> TIDAL_OBSERVATION_CARD = ITEMS.register("tidal_observation_card", TidalObservationCardItem::new);
    /**
     * Observe and redeem vouchers each exist for levels 1 to 5, and each level is a separate
     * registered item rather than one item carrying a level.
     */
    public static final DeferredHolder<Item, TidalVoucherItem> OBSERVE_VOUCHER_1 = registerVoucher("observe_voucher_1", TidalVoucherItem.VoucherType.OBSERVE, 1);
    public static final DeferredHolder<Item, TidalVoucherItem> OBSERVE_VOUCHER_2 = registerVoucher("observe_voucher_2", TidalVoucherItem.VoucherType.OBSERVE, 2);
    public static final DeferredHolder<Item, TidalVoucherItem> OBSERVE_VOUCHER_3 = registerVoucher("observe_voucher_3", TidalVoucherItem.VoucherType.OBSERVE, 3);
    public static final DeferredHolder<Item, TidalVoucherItem> OBSERVE_VOUCHER_4 = registerVoucher("observe_voucher_4", TidalVoucherItem.VoucherType.OBSERVE, 4);
    public static final DeferredHolder<Item, TidalVoucherItem> OBSERVE_VOUCHER_5 = registerVoucher("observe_voucher_5", TidalVoucherItem.VoucherType.OBSERVE, 5);
    public static final DeferredHolder<Item, TidalVoucherItem> REDEEM_VOUCHER_1 = registerVoucher("redeem_voucher_1", TidalVoucherItem.VoucherType.REDEEM, 1);
    public static final DeferredHolder<Item, TidalVoucherItem> REDEEM_VOUCHER_2 = registerVoucher("redeem_voucher_2", TidalVoucherItem.VoucherType.REDEEM, 2);
    public static final DeferredHolder<Item, TidalVoucherItem> REDEEM_VOUCHER_3 = registerVoucher("redeem_voucher_3", TidalVoucherItem.VoucherType.REDEEM, 3);
    public static final DeferredHolder<Item, TidalVoucherItem> REDEEM_VOUCHER_4 = registerVoucher("redeem_voucher_4", TidalVoucherItem.VoucherType.REDEEM, 4);
    public static final DeferredHolder<Item, TidalVoucherItem> REDEEM_VOUCHER_5 = registerVoucher("redeem_voucher_5", TidalVoucherItem.VoucherType.REDEEM, 5);
    /**
     * The spin voucher is registered with level 0 and has no level-based lookup; it is reachable
     * only through its holder or getVoucherItems.
     */
    public static final DeferredHolder<Item, TidalVoucherItem> SPIN_VOUCHER = registerVoucher("spin_voucher", TidalVoucherItem.VoucherType.SPIN, 0);
    public static final DeferredHolder<Item, DriftBottleItem> DRIFT_BOTTLE = ITEMS.register("drift_bottle", DriftBottleItem::new);

    private ModItems() {
    }

    /**
     * The supplier runs only when registration fires, so each call creates a TidalVoucherItem
     * fixed to the given type and level at that point.
     */
    private static DeferredHolder<Item, TidalVoucherItem> registerVoucher(String name, TidalVoucherItem.VoucherType type, int level) {
        return ITEMS.register(name, () -> new TidalVoucherItem(type, level));
    }

    /**
     * Maps a level to its observe voucher item, for example 3 gives OBSERVE_VOUCHER_3. Any level
     * outside 1 to 5 throws IllegalArgumentException instead of clamping.
     */
    public static ItemLike getObserveVoucher(int level) {
        return switch (level) {
            case 1 -> OBSERVE_VOUCHER_1.get();
            case 2 -> OBSERVE_VOUCHER_2.get();
            case 3 -> OBSERVE_VOUCHER_3.get();
            case 4 -> OBSERVE_VOUCHER_4.get();
            case 5 -> OBSERVE_VOUCHER_5.get();
            default -> throw new IllegalArgumentException("Unsupported observe voucher level: " + level);
        };
    }

    /**
     * Mirrors getObserveVoucher for redeem vouchers, using the same 1 to 5 range and the same
     * exception for other levels.
     */
    public static ItemLike getRedeemVoucher(int level) {
        return switch (level) {
            case 1 -> REDEEM_VOUCHER_1.get();
            case 2 -> REDEEM_VOUCHER_2.get();
            case 3 -> REDEEM_VOUCHER_3.get();
            case 4 -> REDEEM_VOUCHER_4.get();
            case 5 -> REDEEM_VOUCHER_5.get();
            default -> throw new IllegalArgumentException("Unsupported redeem voucher level: " + level);
        };
    }

    /**
     * Builds a fresh 11-element array on each call, ordered as observe 1 to 5, then redeem 1 to 5,
     * then spin. Callers that rely on positions depend on this order.
     */
    public static ItemLike[] getVoucherItems() {
        return new ItemLike[]{
                OBSERVE_VOUCHER_1.get(),
                OBSERVE_VOUCHER_2.get(),
                OBSERVE_VOUCHER_3.get(),
                OBSERVE_VOUCHER_4.get(),
                OBSERVE_VOUCHER_5.get(),
                REDEEM_VOUCHER_1.get(),
                REDEEM_VOUCHER_2.get(),
                REDEEM_VOUCHER_3.get(),
                REDEEM_VOUCHER_4.get(),
                REDEEM_VOUCHER_5.get(),
                SPIN_VOUCHER.get()
        };
    }

    /**
     * Must be called while the mod is being constructed; without it none of the holders above are
     * bound.
     */
    public static void register(IEventBus eventBus) {
        ITEMS.register(eventBus);
    }
}
