package com.calbedor.client;
import com.calbedor.config.TidalLevelsConfig;
import com.calbedor.config.TidalPoolsConfig;
import com.calbedor.config.TrsSetConfig;
import com.calbedor.currency.CurrencyRef;
import com.calbedor.data.PlayerInventoryAccess;
import com.calbedor.network.TidalSpinPayload;
import com.calbedor.registry.ModItems;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class TidalScreen extends Screen {

    // Flip animation start time per slot (0 = not flipping)
    private final long[] flipStartTime = new long[108];

    private boolean isAnyAnimating() {
        if (isObservationDrawActive()) return true;
        if (isSpinAnimationActive()) return true;
        long now = System.currentTimeMillis();
        long flipDuration = getFlipDurationMs();
        for (long t : flipStartTime) {
            if (t > 0 && flipDuration > 0 && now - t < flipDuration) return true;
        }
        return false;
    }

    private static ItemStack parseClientItem(CompoundTag itemTag) {
        Minecraft mc = Minecraft.getInstance();
        HolderLookup.Provider provider = mc.getConnection() != null
                ? mc.getConnection().registryAccess()
                : RegistryAccess.EMPTY;
        return ItemStack.parseOptional(provider, itemTag);
    }

    private void playClientSound(String soundId, float volume, float pitch) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        SoundEvent sound = BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse(soundId));
        if (sound != null) {
            mc.player.playSound(sound, volume, pitch);
        }
    }

    private void playLevelSelectSound(int level) {
        String soundId = switch (level) {
            case 1 -> "minecraft:ui.button.click";
            case 2 -> "minecraft:ui.button.click";
            case 3 -> "minecraft:block.amethyst_block.hit";
            case 4 -> "minecraft:block.amethyst_block.chime";
            case 5 -> "minecraft:block.beacon.power_select";
            default -> "minecraft:ui.button.click";
        };
        float volume = switch (level) {
            case 3, 4 -> 0.48f;
            case 5 -> 0.42f;
            default -> 0.58f;
        };
        float pitch = switch (level) {
            case 1 -> 0.88f;
            case 2 -> 1.12f;
            case 3 -> 0.92f;
            case 4 -> 1.06f;
            case 5 -> 1.18f;
            default -> 1.0f;
        };
        playClientSound(soundId, volume, pitch);
    }
    private int clamp(int v, int min, int max) {
        if (max < min) return max;
        return Math.max(min, Math.min(max, v));
    }
    private int brighten(int color, int amount) {
        int a = (color >>> 24) & 0xFF;
        int r = Math.min(255, ((color >>> 16) & 0xFF) + amount);
        int g = Math.min(255, ((color >>> 8) & 0xFF) + amount);
        int b = Math.min(255, (color & 0xFF) + amount);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
    private int darken(int color, int amount) {
        int a = (color >>> 24) & 0xFF;
        int r = Math.max(0, ((color >>> 16) & 0xFF) - amount);
        int g = Math.max(0, ((color >>> 8) & 0xFF) - amount);
        int b = Math.max(0, (color & 0xFF) - amount);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /** Translate a key. */
    private String tr(String key) {
        return Component.translatable(key).getString();
    }

    /** Translate a key with format args. */
    private String tr(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    private String spinHandName(int hand) {
        int safe = Math.max(0, Math.min(6, hand));
        return tr("screen.trs.spin.hand." + safe);
    }

    private String spinOrbName(int op) {
        int safe = Math.floorMod(op, 5);
        return tr("screen.trs.spin.orb." + safe);
    }

    private String spinOrbShortName(int op) {
        return switch (Math.floorMod(op, 5)) {
            case 0 -> tr("screen.trs.spin.orb_short.0");
            case 1 -> tr("screen.trs.spin.orb_short.1");
            case 2 -> tr("screen.trs.spin.orb_short.2");
            case 3 -> tr("screen.trs.spin.orb_short.3");
            default -> tr("screen.trs.spin.orb_short.4");
        };
    }

    private String spinOrbName(TidalSpinPayload spin, int slot) {
        int op = slot < spin.orbs().length ? spin.orbs()[slot] : 0;
        int range = slot < spin.orbRanges().length ? spin.orbRanges()[slot] : 0;
        if (range < 0 && (op == 1 || op == 2 || op == 3)) {
            return switch (op) {
                case 1 -> tr("screen.trs.spin.orb_range.double_unknown");
                case 2 -> tr("screen.trs.spin.orb_range.triple_unknown");
                default -> tr("screen.trs.spin.orb_range.drift_unknown");
            };
        }
        return switch (op) {
            case 1 -> tr("screen.trs.spin.orb_range.double", range + 1, range + 2);
            case 2 -> tr("screen.trs.spin.orb_range.triple", range + 1, range + 3);
            case 3 -> range == 0
                    ? tr("screen.trs.spin.orb_range.drift_left")
                    : tr("screen.trs.spin.orb_range.drift_right");
            default -> spinOrbName(op);
        };
    }

    /** Localized cell-range summary line for an orb slot; null for orbs without a range. */
    private Component spinOrbRangeDescription(TidalSpinPayload spin, int slot) {
        int op = slot < spin.orbs().length ? spin.orbs()[slot] : 0;
        int range = slot < spin.orbRanges().length ? spin.orbRanges()[slot] : 0;
        if (range < 0 && (op == 1 || op == 2 || op == 3)) {
            return Component.translatable("screen.trs.spin.orb.range_unknown");
        }
        return switch (op) {
            case 1 -> Component.translatable("screen.trs.spin.orb.range_desc", range + 1, range + 2);
            case 2 -> Component.translatable("screen.trs.spin.orb.range_desc", range + 1, range + 3);
            case 3 -> range == 0
                    ? Component.translatable("screen.trs.spin.orb.range_desc", 1, 2)
                    : Component.translatable("screen.trs.spin.orb.range_desc", 4, 5);
            default -> null;
        };
    }

    private String moonPhaseName(int phase) {
        return tr("screen.trs.spin.moon_phase." + Math.floorMod(phase, 8));
    }

    /**
     * 获取翻牌动画时长（毫秒），不启用时返回 0。
     */
    private long getFlipDurationMs() {
        return TrsSetConfig.enableFlipAnimation() ? TrsSetConfig.getFlipAnimationDurationMs() : 0;
    }
    /** Accent colour for a level row. */
    private int getLevelAccent(int level) {
        return getHeaderColor(level, "menu_panel_header", 0xFFB99A63);
    }

    private int getHeaderColor(int level, String target, int fallback) {
        if (!TrsSetConfig.applyLevelColorsTo(target)) return fallback;
        int base = TrsSetConfig.getLevelColor(level);
        if (TrsSetConfig.applyLevelColorsTo("text")) return base;
        return brighten(base, 16);
    }

    private int getLevelColor(int level, String target, int fallback) {
        return TrsSetConfig.applyLevelColorsTo(target) ? TrsSetConfig.getLevelColor(level) : fallback;
    }
    /**
     * 检查玩家是否有足够货币购买观察。
     */
    private boolean canAffordObserve(int level) {
        try {
            // 创造模式免费观察
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            if (mc.player != null && mc.player.getAbilities().instabuild && TrsSetConfig.creativeFreeObserve()) {
                return true;
            }

            TidalLevelsConfig.LevelConfig cfg = TidalLevelsConfig.getLevel(level);
            int effectiveCost = effectiveObserveCost(cfg.observeCost);
            if (effectiveCost <= 0) return true;
            if (hasObserveVoucher(level)) return true;

            return hasCurrency(cfg.observeCurrency, effectiveCost);
        } catch (Exception e) {
            return true; // 出错时默认允许
        }
    }
    
    /**
     * 检查玩家是否有足够货币购买指定金额。
     */
    private boolean canAffordPurchase(int level, int price) {
        try {
            TidalLevelsConfig.LevelConfig cfg = TidalLevelsConfig.getLevel(level);
            if (hasRedeemVoucher(level)) return true;
            return hasCurrency(cfg.redeemCurrency, price);
        } catch (Exception e) {
            return true; // 出错时默认允许
        }
    }

    private boolean hasObserveVoucher(int level) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.world.entity.player.Player player = mc.player;
        return player != null && PlayerInventoryAccess.hasItem(player, com.calbedor.registry.ModItems.getObserveVoucher(level));
    }

    private boolean hasRedeemVoucher(int level) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.world.entity.player.Player player = mc.player;
        return player != null && PlayerInventoryAccess.hasItem(player, com.calbedor.registry.ModItems.getRedeemVoucher(level));
    }
    
    /**
     * 检查玩家是否有足够的货币。
     * 按 currency 的物品 ID 检查玩家 inventory；非物品货币视为足够。
     */
    private boolean hasCurrency(com.calbedor.currency.CurrencyRef currency, int requiredAmount) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.world.entity.player.Player player = mc.player;
        if (player == null) return true;
        
        // 创造模式无限货币
        if (player.getAbilities().instabuild) return true;
        if (!currency.isItem()) return true;
        
        long count = 0;
        for (net.minecraft.world.item.ItemStack stack : player.getInventory().items) {
            if (!stack.isEmpty()) {
                net.minecraft.resources.ResourceLocation stackId = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem());
                if (currency.currencyId().equals(stackId)) {
                    count += stack.getCount();
                    if (count >= requiredAmount) {
                        return true;
                    }
                }
            }
        }
        return count >= requiredAmount;
    }

    private ItemStack getAbandonCompensationPreview(int level) {
        try {
            return TidalPoolsConfig.rollAbandon(level, new Random(level * 31L));
        } catch (Exception ignored) {}
        return ItemStack.EMPTY;
    }
}
