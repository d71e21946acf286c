// An example of another mod using the TRS currency API; it is not part of TRS. The launcher loads it
// beside TRS: in the IMC enqueue phase it hands TRS one currency of its own, kept per player.
package example;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.calbedor.api.currency.CurrencyProvider;
import com.calbedor.api.currency.TidalCurrencyApi;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.InterModComms;
import net.neoforged.fml.event.lifecycle.InterModEnqueueEvent;

public class ExampleCurrencyMod {
    public static final String MODID = "example";
    /** The currency, named in tidal_levels.json5 as provider "example:coins", currency "example:coin". */
    public static final ResourceLocation COIN = ResourceLocation.fromNamespaceAndPath(MODID, "coin");
    public static final Coins COINS = new Coins();

    public ExampleCurrencyMod(IEventBus modBus) {
        modBus.addListener(this::enqueueIMC);
    }

    private void enqueueIMC(InterModEnqueueEvent event) {
        InterModComms.sendTo("trs", TidalCurrencyApi.IMC_REGISTER_PROVIDER, () -> COINS);
    }

    /** A balance per player: TRS takes from it to charge and credits it to pay. */
    public static final class Coins implements CurrencyProvider {
        private final Map<UUID, Integer> balances = new HashMap<>();

        @Override
        public ResourceLocation id() {
            return ResourceLocation.fromNamespaceAndPath(MODID, "coins");
        }

        @Override
        public String displayTranslationKey(ResourceLocation currencyId) {
            return "";
        }

        @Override
        public int balance(ServerPlayer player, ResourceLocation currencyId) {
            return COIN.equals(currencyId) ? balances.getOrDefault(player.getUUID(), 0) : 0;
        }

        @Override
        public boolean consume(ServerPlayer player, ResourceLocation currencyId, int amount) {
            int balance = balance(player, currencyId);
            if (balance < amount) {
                return false;
            }
            balances.put(player.getUUID(), balance - amount);
            return true;
        }

        @Override
        public boolean canGrant(ResourceLocation currencyId) {
            return COIN.equals(currencyId);
        }

        @Override
        public boolean grant(ServerPlayer player, ResourceLocation currencyId, int amount) {
            if (!canGrant(currencyId)) {
                return false;
            }
            balances.merge(player.getUUID(), amount, Integer::sum);
            return true;
        }
    }
}
