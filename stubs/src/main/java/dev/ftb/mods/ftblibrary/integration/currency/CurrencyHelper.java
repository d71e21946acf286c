// Stand-in for FTB Library written for the TRS mod; not the real code.
package dev.ftb.mods.ftblibrary.integration.currency;

/** Gives the active currency provider: here always the stand-in one that keeps balances itself. */
public class CurrencyHelper {
    private static final CurrencyHelper INSTANCE = new CurrencyHelper();

    private final CurrencyProvider provider = new CurrencyProvider();

    public static CurrencyHelper getInstance() {
        return INSTANCE;
    }

    public CurrencyProvider getProvider() {
        return provider;
    }
}
