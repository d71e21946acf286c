// Stand-in for the game's start-up, written for the TRS mod: it does the host's part and no more.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.calbedor.TRSMod;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.CommandDispatcher;
import com.viscriptshop.util.ViScriptShopServerUtil;
import dev.ftb.mods.ftblibrary.integration.currency.CurrencyHelper;
import example.ExampleCurrencyMod;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.neoforged.bus.EventBus;
import net.neoforged.fml.event.lifecycle.InterModEnqueueEvent;
import net.neoforged.fml.event.lifecycle.InterModProcessEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Boots the mod as the game would (config folder, mod constructor, start-up events in order, the
 * player Dev logged in) and then runs typed lines. Tests drive the same class through {@link #run}.
 */
public class Launcher {
    private static final long FRAME_MS = 50;
    public final MinecraftServer server = new MinecraftServer();
    public final Minecraft client = Minecraft.getInstance();
    public final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    public ServerPlayer player;
    /** The mod bus, kept so that tests can post later mod events (e.g. a second InterModProcessEvent). */
    public EventBus modBus;
    private final Path playerFile;

    public Launcher(Path runDir) {
        FMLPaths.CONFIGDIR.set(runDir.resolve("config"));
        playerFile = runDir.resolve("playerdata").resolve("Dev.dat");
    }

    public static void main(String[] args) throws InterruptedException {
        Launcher launcher = new Launcher(Path.of("run"));
        launcher.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String end = "\0end";
        BlockingQueue<String> typed = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                for (String read; (read = in.readLine()) != null; ) {
                    typed.add(read);
                }
            } catch (IOException ignored) {
                // end of input
            }
            typed.add(end);
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        boolean running = true;
        while (running) {
            // the game draws frames while it waits for input
            String line = typed.poll(FRAME_MS, TimeUnit.MILLISECONDS);
            // Frames are drawn only after 50 ms pass with no typed line and never while a line
            // runs, whereas the game keeps rendering on its own loop regardless of input.
            if (line == null) {
                launcher.client.renderScreen();
                continue;
            }
            if (line.equals(end)) {
                break;
            }
            if (line.isBlank()) {
                continue;
            }
            System.out.println("> " + line);
            running = launcher.run(line.trim());
        }
        if (running) {
            launcher.run("stop");
        }
    }

    /** Constructs the mod (and the example currency mod beside it), posts the start-up events in the game's order and logs Dev in (operator, survival). */
    public void start() {
        // Unlike a NeoForge launch, no common-setup or client-setup event is posted, so listeners
        // for those never run under this host.
        modBus = new EventBus("mod");
        new TRSMod(modBus);
        new ExampleCurrencyMod(modBus);
        modBus.post(new RegisterEvent(Registries.ITEM));
        modBus.post(new RegisterEvent(Registries.CREATIVE_MODE_TAB));
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterKeyMappingsEvent());
        modBus.post(new RegisterColorHandlersEvent.Item());
        modBus.post(new InterModEnqueueEvent());
        modBus.post(new InterModProcessEvent());
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        login();
    }

    /** Runs one typed line; false once the line was {@code stop}. */
    public boolean run(String line) {
        String[] w = line.split("\\s+");
        try {
            switch (w[0]) {
                case "give" -> give(item(w[1]), w.length > 2 ? Integer.parseInt(w[2]) : 1);
                case "select" -> player.getInventory().selected = Integer.parseInt(w[1]);
                case "use" -> use();
                case "sneak" -> {
                    player.setShiftKeyDown(!player.isShiftKeyDown());
                    client.player.setShiftKeyDown(player.isShiftKeyDown());
                    System.out.println("[host] sneaking " + player.isShiftKeyDown());
                }
                case "key" -> {
                    client.pressKey(InputConstants.keyCode(w[1]));
                    client.tick();
                }
                case "look" -> look();
                case "click" -> client.click(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                case "press" -> client.pressKey(InputConstants.keyCode(w[1]));
                case "type" -> client.type(line.substring(line.indexOf(' ') + 1));
                case "scroll" -> client.scroll(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Double.parseDouble(w[3]));
                case "inventory" -> client.setScreen(new InventoryScreen(client.player));
                case "tick" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
                case "time" -> server.overworld().setDayTime(server.overworld().getDayTime() + Long.parseLong(w[1]));
                case "fish" -> fish(item(w[1]), w.length > 2 ? Integer.parseInt(w[2]) : 1);
                case "inv" -> inv();
                case "creative" -> player.setGameMode(GameType.CREATIVE);
                case "survival" -> player.setGameMode(GameType.SURVIVAL);
                case "money" -> money(w[1], Integer.parseInt(w[2]));
                case "relog" -> {
                    logout();
                    login();
                }
                case "die" -> respawn();
                case "stop" -> {
                    NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
                    logout();
                    return false;
                }
                default -> {
                    if (line.startsWith("/")) {
                        Commands.performCommand(dispatcher, player.createCommandSourceStack(), line.substring(1));
                    } else {
                        System.out.println("[host] unknown line: " + line);
                    }
                }
            }
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
            System.out.println("[host] bad line: " + line + " (" + e.getMessage() + ")");
        }
        return true;
    }

    private Item item(String id) {
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
        if (item == Items.AIR) {
            throw new IllegalArgumentException("unknown item " + id);
        }
        return item;
    }

    private void give(Item item, int count) {
        ItemStack stack = new ItemStack(item, count);
        System.out.println("[host] gave " + count + "x " + BuiltInRegistries.ITEM.getKey(item));
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }

    /** Right click with the main hand: the item's use on the client side, then on the server side. */
    private void use() {
        client.player.getItemInHand(InteractionHand.MAIN_HAND).getItem().use(client.player.level(), client.player, InteractionHand.MAIN_HAND);
        ItemStack held = player.getMainHandItem();
        InteractionResultHolder<ItemStack> result = held.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        if (result.getObject() != held) {
            player.getInventory().setItem(player.getInventory().selected, result.getObject());
        }
    }

    /** n ticks; while a screen is open each lasts its 50 ms of real time with a frame drawn, as its animations run on the clock. */
    private void tick(int count) {
        for (int i = 0; i < count; i++) {
            if (client.screen != null) {
                try {
                    Thread.sleep(FRAME_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                client.renderScreen();
            }
            server.tick();
            player.tickEffects();
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
            client.tick();
        }
    }

    private void fish(Item item, int count) {
        ItemFishedEvent event = NeoForge.EVENT_BUS.post(new ItemFishedEvent(player,
                java.util.List.of(new ItemStack(item, count)), new FishingHook(player, player.level())));
        if (event.isCanceled()) {
            System.out.println("[host] the catch is withheld");
            return;
        }
        for (ItemStack stack : event.getDrops()) {
            System.out.println("[host] caught " + stack.getCount() + "x " + BuiltInRegistries.ITEM.getKey(stack.getItem()));
            // In the game a caught stack flies to the player as an item entity and experience is
            // granted; here it goes straight into the inventory and is dropped only when that is
            // full.
            if (!player.getInventory().add(stack)) {
                player.drop(stack, false);
            }
        }
    }

    private void money(String kind, int amount) {
        if (kind.equals("vss")) {
            ViScriptShopServerUtil.addMoney(player, amount);
            System.out.println("[host] Viscript Shop balance " + ViScriptShopServerUtil.getMoney(player));
        } else if (kind.equals("ftb")) {
            CurrencyHelper.getInstance().getProvider().giveCurrency(player, amount);
            System.out.println("[host] FTB balance " + CurrencyHelper.getInstance().getProvider().getTotalCurrency(player));
        } else if (kind.equals("example")) {
            ExampleCurrencyMod.COINS.grant(player, ExampleCurrencyMod.COIN, amount);
            System.out.println("[host] Example balance " + ExampleCurrencyMod.COINS.balance(player, ExampleCurrencyMod.COIN));
        } else {
            throw new IllegalArgumentException("money vss|ftb|example <amount>");
        }
    }

    private void look() {
        GuiGraphics graphics = client.renderScreen();
        if (graphics == null) {
            System.out.println("[look] no screen open");
            return;
        }
        System.out.println("[look] " + client.screen.getClass().getSimpleName());
        graphics.getStrings().forEach(s -> System.out.println("  " + s.x() + "," + s.y() + " " + s.text()));
        graphics.getItems().forEach(s -> System.out.println("  item " + s.x() + "," + s.y() + " "
                + s.stack().getCount() + "x " + BuiltInRegistries.ITEM.getKey(s.stack().getItem())));
        if (graphics.getTooltip() != null) {
            System.out.println("  tooltip: " + String.join(" | ", graphics.getTooltip()));
        }
    }

    private void inv() {
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < 41; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty()) {
                System.out.println("[inv] slot " + slot + ": " + stack.getCount() + "x "
                        + BuiltInRegistries.ITEM.getKey(stack.getItem()) + " (" + stack.getHoverName().getString() + ")");
            }
        }
        System.out.println("[inv] selected " + inventory.selected + ", " + player.getGameMode().name().toLowerCase());
        for (MobEffectInstance effect : player.getActiveEffects()) {
            System.out.println("[inv] effect " + effect);
        }
    }

    /** Logs Dev in: a new server player, read back from its file. */
    private void login() {
        player = new ServerPlayer(server, server.overworld(),
                new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8)), "Dev"));
        // Operator level is set directly; the game takes it from the server's operator list.
        player.setPermissionLevel(4);
        player.setGameMode(GameType.SURVIVAL);
        load();
        server.getPlayerList().add(player);
        client.player = new LocalPlayer(player);
        System.out.println("[host] Dev joined the game");
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    private void logout() {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        // The player is saved only on logout (relog, stop) here, while the game also autosaves
        // online players periodically.
        save();
        client.setScreen(null);
        client.player = null;
        server.getPlayerList().remove(player);
        System.out.println("[host] Dev left the game");
    }

    /** Respawn: the game makes a new player and posts the clone event (inventory kept, as keepInventory). */
    private void respawn() {
        ServerPlayer original = player;
        client.setScreen(null);
        server.getPlayerList().remove(original);
        player = new ServerPlayer(server, server.overworld(), original.getGameProfile());
        player.setPermissionLevel(4);
        player.setGameMode(original.getGameMode());
        // Every slot is copied on every death; the game keeps the inventory only when the
        // keepInventory rule is on and otherwise drops it where the player died.
        copyInventory(original.getInventory(), player.getInventory());
        server.getPlayerList().add(player);
        client.player = new LocalPlayer(player);
        System.out.println("[host] Dev died and respawned");
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(player, original, true));
    }

    private static void copyInventory(Inventory from, Inventory to) {
        for (int slot = 0; slot < 41; slot++) {
            to.setItem(slot, from.getItem(slot).copy());
        }
        to.selected = from.selected;
    }

    /** Keeps the player's persistent data, inventory and game mode (and the day time) under run/, as the game keeps its files. */
    private void save() {
        CompoundTag file = new CompoundTag();
        file.put("ForgeData", player.getPersistentData().copy());
        ListTag items = new ListTag();
        for (int slot = 0; slot < 41; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.isEmpty()) {
                CompoundTag entry = (CompoundTag) stack.saveOptional(server.registryAccess());
                entry.putInt("Slot", slot);
                items.add(entry);
            }
        }
        file.put("Inventory", items);
        file.putInt("SelectedItemSlot", player.getInventory().selected);
        file.putString("GameMode", player.getGameMode().name());
        // The game keeps day time in the world's level data, not in a player file.
        file.putLong("DayTime", server.overworld().getDayTime());
        try {
            Files.createDirectories(playerFile.getParent());
            NbtIo.write(file, playerFile);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to save " + playerFile, e);
        }
    }

    private void load() {
        CompoundTag file;
        try {
            file = NbtIo.read(playerFile);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read " + playerFile, e);
        }
        if (file == null) {
            return;
        }
        player.setPersistentData(file.getCompound("ForgeData"));
        ListTag items = file.getList("Inventory", Tag.TAG_COMPOUND);
        for (int i = 0; i < items.size(); i++) {
            CompoundTag entry = items.getCompound(i);
            player.getInventory().setItem(entry.getInt("Slot"), ItemStack.parseOptional(server.registryAccess(), entry));
        }
        player.getInventory().selected = file.getInt("SelectedItemSlot");
        player.setGameMode(GameType.valueOf(file.getString("GameMode")));
        // Day time is restored only on the first login of a run, when the list is empty and the
        // clock is still 0; on a relog the clock has usually moved on, so the saved value is
        // ignored.
        if (server.getPlayerList().getPlayers().isEmpty() && server.overworld().getDayTime() == 0) {
            server.overworld().setDayTime(file.getLong("DayTime"));
        }
    }
}
