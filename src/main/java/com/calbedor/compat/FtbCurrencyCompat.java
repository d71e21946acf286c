/*
 * Optional bridge to FTB Library's currency provider, reached entirely through reflection. The
 * first call runs resolve once, which looks up the helper singleton and the provider methods and
 * caches them in static fields. Every later call fetches the current provider from the helper and
 * invokes the cached methods on it. Any reflective or runtime failure is swallowed and becomes a
 * neutral result: zero balance, false for consume and grant, and unavailable for the checks.
 * Granting uses a give/add method when one exists and otherwise falls back to setting the balance
 * plus the amount.
 */
package com.calbedor.compat;

import java.lang.reflect.Method;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.ModList;

/** Optional FTB Library currency integration, resolved by reflection so the library is not a hard dependency. */
public final class FtbCurrencyCompat {
    /**
     * Singleton returned by getInstance; it is null when resolution failed, which makes provider()
     * return null.
     */
    private static Object helper;
    private static Method getProvider;
    private static Method isValidProvider;
    private static Method getTotalCurrency;
    private static Method takeCurrency;
    private static Method giveCurrency;
    private static Method setCurrency;
    /**
     * Set before the lookup starts, so resolution is attempted only once per class load, even when
     * it fails.
     */
    private static boolean resolved;

    private FtbCurrencyCompat() {}

    public static boolean isAvailable() {
        // The mod-list check comes first, so no reflection is attempted when the library is
        // absent; after that a provider must exist and report itself valid.
        if (!ModList.get().isLoaded("ftblibrary")) {
            return false;
        }
        resolve();
        Object provider = provider();
        if (provider == null) {
            return false;
        }
        try {
            return Boolean.TRUE.equals(isValidProvider.invoke(provider));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    public static int getBalance(ServerPlayer player) {
        Object provider = provider();
        if (provider == null || !isAvailable()) {
            return 0;
        }
        try {
            // A negative balance is clamped to 0, and any failure also reads as an empty balance.
            return Math.max(0, ((Number) getTotalCurrency.invoke(provider, player)).intValue());
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return 0;
        }
    }

    public static boolean consume(ServerPlayer player, int amount) {
        // Non-positive amounts succeed without touching the provider, so consume(player, 0)
        // returns true.
        if (amount <= 0) {
            return true;
        }
        Object provider = provider();
        if (provider == null || !isAvailable()) {
            return false;
        }
        try {
            // Only an explicit Boolean true counts as success; null or any other return value is
            // treated as failure.
            return Boolean.TRUE.equals(takeCurrency.invoke(provider, player, amount));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    public static boolean canGrant() {
        resolve();
        // Granting needs either a give/add method or a set method; having only the balance getter
        // is not enough.
        return isAvailable() && (giveCurrency != null || setCurrency != null);
    }

    public static boolean grant(ServerPlayer player, int amount) {
        if (amount <= 0) {
            return true;
        }
        Object provider = provider();
        if (provider == null || !canGrant()) {
            return false;
        }
        try {
            if (giveCurrency != null) {
                Object applied = giveCurrency.invoke(provider, player, amount);
                // A non-Boolean result, such as null from a void method, counts as success; only
                // an explicit false fails.
                return !(applied instanceof Boolean result) || result;
            }
            // The fallback writes balance plus amount, e.g. balance 10 and amount 5 sets 15. If
            // the sum overflows int, addExact throws ArithmeticException, which the catch turns
            // into false.
            setCurrency.invoke(provider, player, Math.addExact(getBalance(player), amount));
            return true;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    private static Object provider() {
        resolve();
        if (helper == null || getProvider == null) {
            return null;
        }
        try {
            return getProvider.invoke(helper);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Synchronized so concurrent first calls resolve only once. On any lookup failure the catch
     * nulls every handle together.
     */
    private static synchronized void resolve() {
        if (resolved) {
            return;
        }
        resolved = true;
        try {
            Class<?> helperClass = Class.forName("dev.ftb.mods.ftblibrary.integration.currency.CurrencyHelper");
            Class<?> providerClass = Class.forName("dev.ftb.mods.ftblibrary.integration.currency.CurrencyProvider");
            helper = helperClass.getMethod("getInstance").invoke(null);
            getProvider = helperClass.getMethod("getProvider");
            isValidProvider = providerClass.getMethod("isValidProvider");
            getTotalCurrency = providerClass.getMethod("getTotalCurrency", Player.class);
            takeCurrency = providerClass.getMethod("takeCurrency", Player.class, int.class);
            // findMethod returns null instead of throwing, so a missing optional method leaves
            // only that handle null without aborting resolution.
            giveCurrency = findMethod(providerClass, new String[] {"giveCurrency", "addCurrency"}, Player.class, int.class);
            setCurrency = findMethod(providerClass, new String[] {"setCurrency"}, Player.class, int.class);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            helper = null;
            getProvider = null;
            isValidProvider = null;
            getTotalCurrency = null;
            takeCurrency = null;
            giveCurrency = null;
            setCurrency = null;
        }
    }

    /**
     * Tries each name in order and returns the first public method with the given parameter types,
     * or null if none match.
     */
    private static Method findMethod(Class<?> owner, String[] names, Class<?>... parameters) {
        for (String name : names) {
            try {
                return owner.getMethod(name, parameters);
            } catch (NoSuchMethodException ignored) {
            }
        }
        return null;
    }
}
