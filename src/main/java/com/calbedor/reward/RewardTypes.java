/*
 * Defines the string keys for reward kinds and modifier targets, along with helpers that normalise
 * those keys and turn them into display stacks. Reward type strings pass through normalizeType
 * before any use, and unknown values fall back to the item type. Currency targets use a
 * "provider|currency" string form that currencyTarget writes and parseCurrencyTarget reads back.
 * createDisplayStack chooses an icon and a custom name for each type, and it falls back to
 * placeholder icons or raw text when a target cannot be resolved.
 */
package com.calbedor.reward;

import com.calbedor.api.currency.TidalCurrencyApi;
import com.calbedor.currency.CurrencyRef;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class RewardTypes {
    public static final String ITEM = "item";
    public static final String EXPERIENCE = "experience";
    public static final String EFFECT = "effect";
    public static final String CURRENCY = "currency";
    public static final String TIDE = "tide";
    public static final String MODIFIER = "modifier";

    public static final String FREE_OBSERVE = "free_observe";
    public static final String OBSERVE_DISCOUNT = "observe_discount";
    public static final String EXTRA_REVEAL = "extra_reveal";
    public static final String PRESERVE_CHARGE = "preserve_charge";

    /**
     * EDITOR_TYPES doubles as the whitelist for normalizeType, so a new reward type has to be
     * added here or it will be normalised to ITEM.
     */
    public static final List<String> EDITOR_TYPES = List.of(ITEM, EXPERIENCE, EFFECT, CURRENCY, TIDE, MODIFIER);
    public static final List<String> MODIFIERS = List.of(FREE_OBSERVE, OBSERVE_DISCOUNT, EXTRA_REVEAL, PRESERVE_CHARGE);

    private RewardTypes() {
    }

    /**
     * Trims and lowercases the input before checking it, so " Effect " becomes "effect". Null or
     * unlisted values such as "foo" both become "item".
     */
    public static String normalizeType(String type) {
        String normalized = type == null ? ITEM : type.trim().toLowerCase(Locale.ROOT);
        return EDITOR_TYPES.contains(normalized) ? normalized : ITEM;
    }

    /**
     * Uses the same trim and lowercase rule as normalizeType but returns false for null rather
     * than a default value.
     */
    public static boolean isKnownModifier(String target) {
        return target != null && MODIFIERS.contains(target.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Joins the two ids with a bar, giving the string form that parseCurrencyTarget splits.
     */
    public static String currencyTarget(CurrencyRef ref) {
        return ref.providerId() + "|" + ref.currencyId();
    }

    /**
     * Returns null for null input, for input with no bar, or when either side does not parse as a
     * resource location. The limit of 2 means everything after the first bar goes into the
     * currency part.
     */
    public static CurrencyRef parseCurrencyTarget(String target) {
        if (target == null) {
            return null;
        }
        String[] parts = target.trim().split("\\|", 2);
        if (parts.length != 2) {
            return null;
        }
        ResourceLocation provider = ResourceLocation.tryParse(parts[0].trim());
        ResourceLocation currency = ResourceLocation.tryParse(parts[1].trim());
        return provider == null || currency == null ? null : new CurrencyRef(provider, currency);
    }

    /**
     * Builds a display icon only; ITEM yields an empty stack here. The remaining types get a new
     * stack named through withName.
     */
    public static ItemStack createDisplayStack(String type, String target, int amount, int amplifier, int power) {
        String normalized = normalizeType(type);
        return switch (normalized) {
            case ITEM -> ItemStack.EMPTY;
            case EXPERIENCE -> withName(new ItemStack(Items.EXPERIENCE_BOTTLE), Component.translatable("reward.trs.experience"));
            case EFFECT -> {
                ItemStack stack = new ItemStack(Items.POTION);
                var effectId = ResourceLocation.tryParse(target == null ? "" : target);
                MobEffect effect = effectId == null ? null : BuiltInRegistries.MOB_EFFECT.get(effectId);
                Component effectName = effect == null ? Component.literal(target == null ? "?" : target) : effect.getDisplayName();
                // The amplifier is zero-based, so amplifier 0 is shown as level 1. The amount is
                // raised to at least 1, so an amount of 0 displays as 1.
                yield withName(stack, Component.translatable("reward.trs.effect", effectName, amplifier + 1, Math.max(1, amount)));
            }
            case CURRENCY -> {
                CurrencyRef ref = parseCurrencyTarget(target);
                // An unparsable target falls back to a gold nugget icon. When no translation key
                // is available, the name falls back to the currency id, or to "?" when the target
                // did not parse.
                ItemStack stack = ref == null ? new ItemStack(Items.GOLD_NUGGET) : TidalCurrencyApi.displayIcon(ref);
                String key = ref == null ? "" : TidalCurrencyApi.displayTranslationKey(ref);
                Component name = key.isBlank() ? Component.literal(ref == null ? "?" : ref.currencyId().toString()) : Component.translatable(key);
                yield withName(stack, name);
            }
            case TIDE -> withName(new ItemStack(Items.HEART_OF_THE_SEA), Component.translatable("reward.trs.tide_value"));
            case MODIFIER -> {
                // An unknown or null modifier still gets a translation key built from its
                // normalised text and is shown with the knowledge book icon.
                String normalizedModifier = target == null ? "" : target.trim().toLowerCase(Locale.ROOT);
                ItemStack stack = switch (normalizedModifier) {
                    case FREE_OBSERVE -> new ItemStack(Items.PAPER);
                    case OBSERVE_DISCOUNT -> new ItemStack(Items.EMERALD);
                    case EXTRA_REVEAL -> new ItemStack(Items.SPYGLASS);
                    case PRESERVE_CHARGE -> new ItemStack(Items.NAME_TAG);
                    default -> new ItemStack(Items.KNOWLEDGE_BOOK);
                };
                // Negative power is clamped to 0 before it is passed into the translated name.
                yield withName(stack, Component.translatable("reward.trs.modifier." + normalizedModifier, Math.max(0, power)));
            }
            // normalizeType only returns members of EDITOR_TYPES, and each of those has its own
            // case above, so this branch is a fallback.
            default -> ItemStack.EMPTY;
        };
    }

    /**
     * Sets the custom-name component on the stack passed in and returns that same stack, so the
     * caller's stack is modified in place.
     */
    private static ItemStack withName(ItemStack stack, Component name) {
        stack.set(DataComponents.CUSTOM_NAME, name);
        return stack;
    }
}
