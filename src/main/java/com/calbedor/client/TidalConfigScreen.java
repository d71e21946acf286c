/*
 * Runs a client-side editor for one level's reward pool. It is built from an
 * OpenConfigScreenPayload and keeps every entry as a DraftEntry whose numbers stay as text until
 * save. The form boxes show the selected entry, and storeForm copies their text back before any
 * action that moves the selection, changes fields or leaves the screen. Saving validates every
 * draft in order and sends the whole list as one SaveConfigPoolPayload; switching level and
 * reloading send a ConfigEditorActionPayload instead. Layout, drawing and hit tests use a fixed
 * 760 by 430 design space. Widgets are placed through sx/sy/sw/sh, drawing goes through a scaled
 * pose, and mouse positions come back through lx/ly. A picker mode swaps the form widgets for an
 * item chooser that reads either the inventory snapshot or the item registry.
 */
package com.calbedor.client;

import com.calbedor.network.ConfigEditorActionPayload;
import com.calbedor.network.OpenConfigScreenPayload;
import com.calbedor.network.SaveConfigPoolPayload;
import com.calbedor.reward.RewardTypes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Holds the pool as local drafts; nothing reaches the server until savePool, switchLevel or reload
 * sends a packet, and edits only change the entries list.
 */
public final class TidalConfigScreen extends Screen {
    /**
     * Every coordinate below is in this 760 by 430 design space; computeLayout scales it to fit
     * the window.
     */
    private static final int DESIGN_W = 760;
    private static final int DESIGN_H = 430;
    private static final int MARGIN_X = 14;
    private static final int MARGIN_Y = 18;
    /**
     * Each list row is 31 units apart but only 27 tall, which leaves a 4-unit gap; the scroll hit
     * area is VISIBLE_ROWS * ROW_H = 279 tall.
     */
    private static final int LIST_X = 112;
    private static final int LIST_Y = 78;
    private static final int LIST_W = 310;
    private static final int ROW_H = 31;
    private static final int VISIBLE_ROWS = 9;
    private static final int FORM_X = 448;
    /**
     * The picker box spans 118..642 by 58..378; its result rows start at y 146, are 27 apart and
     * show PICKER_ROWS at once.
     */
    private static final int PICKER_X = 118;
    private static final int PICKER_Y = 58;
    private static final int PICKER_W = 524;
    private static final int PICKER_H = 320;
    private static final int PICKER_ROWS = 7;

    /**
     * List order is both display order and save order; selectedPosition and the filtered positions
     * index into it.
     */
    private final List<DraftEntry> entries = new ArrayList<>();
    /**
     * Copied once from the payload; only the picker's inventory mode reads it.
     */
    private final List<OpenConfigScreenPayload.InventoryItemPayload> inventoryItems;
    private int level;
    /**
     * -1 means nothing is selected; selectedEntry checks the bounds, so a stale value yields null
     * rather than an exception.
     */
    private int selectedPosition;
    /**
     * Counts rows of the filtered list, not raw entry positions.
     */
    private int listScroll;
    /**
     * Holds a translation key, the literal "OK" or other text; drawStatus picks how to show each.
     */
    private String status;
    /**
     * Set by any edit and cleared only by savePool; while it is true, level switching and closing
     * are refused.
     */
    private boolean dirty;
    /**
     * Two-click confirmation flags; markDirty and selection changes clear both, so a pending
     * confirm never outlives an edit.
     */
    private boolean deleteConfirm;
    private boolean reloadConfirm;
    private boolean pickerOpen;
    private PickerMode pickerMode = PickerMode.INVENTORY;
    private int pickerScroll;
    /**
     * Cache of the last picker query; a null cachedPickerMode never equals a real mode, so it
     * forces a recompute.
     */
    private String cachedPickerQuery = "";
    private PickerMode cachedPickerMode;
    private List<PickerEntry> cachedPickerResults = List.of();
    /**
     * Written by computeLayout and read by every coordinate conversion.
     */
    private float layoutScale = 1.0F;
    private int originX;
    private int originY;

    /**
     * These references are replaced on every rebuild; storeForm reads whatever boxes are current.
     */
    private EditBox searchBox;
    private EditBox selectorBox;
    private EditBox weightBox;
    private EditBox countMinBox;
    private EditBox countMaxBox;
    private EditBox priceMinBox;
    private EditBox priceMaxBox;
    private EditBox rewardValueBox;
    private EditBox pickerSearchBox;
    private Button rewardTypeButton;
    private Button selectorTypeButton;

    /**
     * Turns the payload into drafts, then maps the server's selected index to a list position,
     * falling back to the first row when that index isn't found.
     */
    public TidalConfigScreen(OpenConfigScreenPayload payload) {
        super(Component.translatable("screen.trs.config.title"));
        this.level = payload.level();
        this.inventoryItems = new ArrayList<>(payload.inventoryItems());
        this.status = payload.status();
        for (OpenConfigScreenPayload.EntryPayload entry : payload.entries()) {
            this.entries.add(DraftEntry.from(entry));
        }
        this.selectedPosition = findEntryPosition(payload.selectedEntryIndex());
        if (selectedPosition < 0 && !entries.isEmpty()) {
            selectedPosition = 0;
        }
        // Clamped against the full entry count, because no search is active yet.
        this.listScroll = clampScroll(payload.scrollOffset());
    }

    @Override
    protected void init() {
        // Layout must be computed before widgets are built, since sx/sy/sw/sh read layoutScale and
        // the origin.
        computeLayout();
        rebuildWidgets();
    }

    /**
     * render fills its own translucent backdrop over the whole screen, so the blur pass is
     * replaced with nothing.
     */
    @Override
    protected void renderBlurredBackground(float partialTick) {
        // 透射背景
    }

    /**
     * Picks the largest scale that fits the design into the window minus 28 by 36, never below
     * 0.1, and centres the result. Example at 854 by 480: 826/760=1.087 and 444/430=1.033, so the
     * scale is 1.033. The scaled size is 785 by 444, giving originX = max(14, 69/2) = 34 and
     * originY = max(18, 36/2) = 18.
     */
    private void computeLayout() {
        float availableWidth = Math.max(1, width - 28);
        float availableHeight = Math.max(1, height - 36);
        layoutScale = Math.max(0.1F, Math.min(
                availableWidth / DESIGN_W,
                availableHeight / DESIGN_H
        ));
        int scaledWidth = Math.round(DESIGN_W * layoutScale);
        int scaledHeight = Math.round(DESIGN_H * layoutScale);
        originX = Math.max(MARGIN_X, (width - scaledWidth) / 2);
        originY = Math.max(MARGIN_Y, (height - scaledHeight) / 2);
    }

    /**
     * Recomputes layout so a resize is picked up, then drops every widget. In picker mode only the
     * picker's widgets exist. Building a fresh search box empties the entry filter, which is why
     * callers that want to keep it use rebuildWidgetsKeepingSearch.
     */
    @Override
    protected void rebuildWidgets() {
        computeLayout();
        clearWidgets();
        if (pickerOpen) {
            buildPickerWidgets();
            return;
        }

        searchBox = editBox(LIST_X, 47, LIST_W, "");
        searchBox.setHint(Component.translatable("screen.trs.config.search_entries"));
        // A new query restarts the filtered list at its top row, so a scroll offset from a longer
        // list can't point past the results.
        searchBox.setResponder(ignored -> listScroll = 0);
        addRenderableWidget(searchBox);

        // Five level buttons are stacked 31 units apart; the current level's button is disabled,
        // and targetLevel gives the lambda a stable copy of i.
        for (int i = 1; i <= 5; i++) {
            int targetLevel = i;
            Button levelButton = Button.builder(Component.literal(roman(i)), button -> switchLevel(targetLevel))
                    .bounds(sx(20), sy(48 + (i - 1) * 31), sw(70), sh(23))
                    .build();
            levelButton.active = i != level;
            addRenderableWidget(levelButton);
        }

        DraftEntry selected = selectedEntry();
        // With no selection the form still shows defaults, but the buttons that act on an entry
        // are disabled below.
        String rewardType = selected == null ? "item" : selected.rewardType;
        rewardTypeButton = Button.builder(
                Component.translatable("screen.trs.config.reward_type." + rewardType),
                button -> {
                    DraftEntry current = selectedEntry();
                    if (current == null) {
                        return;
                    }
                    // Saves typed text first; otherwise the rebuild below would discard edits
                    // still sitting in the boxes.
                    storeForm();
                    // Cycles through EDITOR_TYPES, and the last type wraps to index 0. A type
                    // missing from the list gives -1, which becomes 0 and then 1, so it lands on
                    // the second type.
                    int index = RewardTypes.EDITOR_TYPES.indexOf(current.rewardType);
                    current.rewardType = RewardTypes.EDITOR_TYPES.get(
                            (Math.max(0, index) + 1) % RewardTypes.EDITOR_TYPES.size());
                    // A new type invalidates the old target and item data: the selector resets to
                    // an id with that type's default, and the JSON is cleared because it described
                    // the previous item.
                    current.selectorType = "id";
                    current.selectorValue = defaultTarget(current.rewardType);
                    // Effects start at "1" because parseAndValidate requires an effect level of
                    // 1..256; other types start at "0".
                    current.rewardValue = "effect".equals(current.rewardType) ? "1" : "0";
                    current.componentsJson = "";
                    current.customDataJson = "";
                    markDirty();
                    // Keeps the search text and scroll so the list doesn't jump while editing.
                    rebuildWidgetsKeepingSearch();
                }
        ).bounds(sx(FORM_X), sy(48), sw(126), sh(22)).build();
        rewardTypeButton.active = selected != null;
        addRenderableWidget(rewardTypeButton);

        Component selectorButtonText = selected == null
                ? Component.empty()
                : selectorModeText(selected);
        selectorTypeButton = Button.builder(
                selectorButtonText,
                button -> {
                    DraftEntry current = selectedEntry();
                    if (current == null) {
                        return;
                    }
                    storeForm();
                    // Items toggle between id and tag selectors, and clearing the JSON stops item
                    // data from one id being applied to a tag. Modifiers instead cycle through
                    // RewardTypes.MODIFIERS with the same wrap rule as the type button.
                    if ("item".equals(current.rewardType)) {
                        current.selectorType = "tag".equals(current.selectorType) ? "id" : "tag";
                        current.componentsJson = "";
                        current.customDataJson = "";
                    } else if ("modifier".equals(current.rewardType)) {
                        int index = RewardTypes.MODIFIERS.indexOf(current.selectorValue);
                        current.selectorValue = RewardTypes.MODIFIERS.get(
                                (Math.max(0, index) + 1) % RewardTypes.MODIFIERS.size());
                        // observe_discount must be 1..100 on save, so it starts at 50; other
                        // modifiers start at 0.
                        current.rewardValue = "observe_discount".equals(current.selectorValue)
                                ? "50"
                                : "0";
                    }
                    markDirty();
                    rebuildWidgetsKeepingSearch();
                }
        ).bounds(sx(582), sy(48), sw(152), sh(22)).build();
        // Only item and modifier entries have a second mode to switch, so the button does nothing
        // useful for other types.
        selectorTypeButton.active = selected != null
                && ("item".equals(rewardType) || "modifier".equals(rewardType));
        addRenderableWidget(selectorTypeButton);

        // Form boxes sit in three rows at design y 91, 143 and 195, under the labels drawn in
        // renderEditor.
        selectorBox = editBox(FORM_X, 91, 286,
                selected == null ? "" : selected.selectorValue);
        weightBox = editBox(FORM_X, 143, 82,
                selected == null ? "1" : selected.weight);
        countMinBox = editBox(548, 143, 82,
                selected == null ? "1" : selected.countMin);
        countMaxBox = editBox(648, 143, 82,
                selected == null ? "1" : selected.countMax);
        priceMinBox = editBox(FORM_X, 195, 82,
                selected == null ? "1" : selected.priceMin);
        priceMaxBox = editBox(548, 195, 82,
                selected == null ? "1" : selected.priceMax);
        rewardValueBox = editBox(648, 195, 82,
                selected == null ? "0" : selected.rewardValue);
        addRenderableWidget(selectorBox);
        addRenderableWidget(weightBox);
        addRenderableWidget(countMinBox);
        addRenderableWidget(countMaxBox);
        addRenderableWidget(priceMinBox);
        addRenderableWidget(priceMaxBox);
        addRenderableWidget(rewardValueBox);
        // Experience and tide have no target, and a modifier's target is chosen with the selector
        // button, so typing it is disabled for those types. The value box is live only for effect
        // levels and modifier amounts.
        boolean targetEditable = selected != null
                && !"experience".equals(rewardType)
                && !"tide".equals(rewardType)
                && !"modifier".equals(rewardType);
        selectorBox.active = targetEditable;
        rewardValueBox.active = selected != null
                && ("effect".equals(rewardType) || "modifier".equals(rewardType));
        // Responders are attached after setValue, so prefilling the boxes doesn't mark the pool
        // dirty. Typing only flags it; the text reaches the draft when storeForm runs.
        selectorBox.setResponder(ignored -> markDirtyFromTyping());
        weightBox.setResponder(ignored -> markDirtyFromTyping());
        countMinBox.setResponder(ignored -> markDirtyFromTyping());
        countMaxBox.setResponder(ignored -> markDirtyFromTyping());
        priceMinBox.setResponder(ignored -> markDirtyFromTyping());
        priceMaxBox.setResponder(ignored -> markDirtyFromTyping());
        rewardValueBox.setResponder(ignored -> markDirtyFromTyping());

        Button choose = Button.builder(
                Component.translatable("screen.trs.config.choose_item"),
                button -> openPicker()
        ).bounds(sx(FORM_X), sy(235), sw(184), sh(22)).build();
        // Enabled for every item entry; openPicker also requires an id selector and reports a
        // status otherwise.
        choose.active = selected != null && "item".equals(rewardType);
        addRenderableWidget(choose);

        addRenderableWidget(Button.builder(
                Component.translatable("screen.trs.config.add_blank"),
                button -> addBlank()
        ).bounds(sx(112), sy(370), sw(92), sh(22)).build());

        Button copy = Button.builder(
                Component.translatable("screen.trs.config.copy"),
                button -> copySelected()
        ).bounds(sx(211), sy(370), sw(66), sh(22)).build();
        copy.active = selected != null;
        addRenderableWidget(copy);

        Button delete = Button.builder(
                Component.translatable(deleteConfirm
                        ? "screen.trs.config.confirm_delete"
                        : "screen.trs.config.delete"),
                button -> deleteSelected()
        ).bounds(sx(284), sy(370), sw(96), sh(22)).build();
        // Needs at least two entries, so the pool can never be emptied from this screen.
        delete.active = selected != null && entries.size() > 1;
        addRenderableWidget(delete);

        addRenderableWidget(Button.builder(
                Component.translatable(reloadConfirm
                        ? "screen.trs.config.confirm_reload"
                        : "screen.trs.config.reload"),
                button -> reload()
        ).bounds(sx(448), sy(370), sw(82), sh(22)).build());

        addRenderableWidget(Button.builder(
                Component.translatable("screen.trs.config.save_pool"),
                button -> savePool()
        ).bounds(sx(538), sy(370), sw(112), sh(22)).build());
        addRenderableWidget(Button.builder(
                Component.translatable("screen.trs.config.close"),
                button -> onClose()
        ).bounds(sx(658), sy(370), sw(76), sh(22)).build());
    }

    /**
     * Builds only the picker's search box, two mode tabs with the current one disabled, and a
     * close button; its rows are drawn and hit-tested by hand.
     */
    private void buildPickerWidgets() {
        pickerSearchBox = editBox(136, 112, 488, "");
        pickerSearchBox.setHint(Component.translatable("screen.trs.config.search_items"));
        // A new query resets scrolling and drops the cache so pickerResults recomputes on the next
        // frame.
        pickerSearchBox.setResponder(ignored -> {
            pickerScroll = 0;
            invalidatePickerCache();
        });
        addRenderableWidget(pickerSearchBox);

        Button inventory = Button.builder(
                Component.translatable("screen.trs.config.picker_inventory"),
                button -> setPickerMode(PickerMode.INVENTORY)
        ).bounds(sx(136), sy(78), sw(116), sh(22)).build();
        inventory.active = pickerMode != PickerMode.INVENTORY;
        addRenderableWidget(inventory);

        Button registry = Button.builder(
                Component.translatable("screen.trs.config.picker_registry"),
                button -> setPickerMode(PickerMode.REGISTRY)
        ).bounds(sx(260), sy(78), sw(116), sh(22)).build();
        registry.active = pickerMode != PickerMode.REGISTRY;
        addRenderableWidget(registry);

        addRenderableWidget(Button.builder(
                Component.translatable("screen.trs.config.close"),
                button -> closePicker()
        ).bounds(sx(550), sy(344), sw(74), sh(22)).build());
    }

    /**
     * Converts a design rectangle to screen pixels with a fixed height of 20, caps input at 512
     * characters and treats a null value as empty.
     */
    private EditBox editBox(int x, int y, int w, String value) {
        EditBox box = new EditBox(font, sx(x), sy(y), sw(w), sh(20), Component.empty());
        box.setMaxLength(512);
        box.setValue(value == null ? "" : value);
        return box;
    }

    /**
     * storeForm runs first so edits that were only typed still count as unsaved. A dirty pool
     * blocks the switch with a status message. Otherwise a select-level action goes to the server,
     * and nothing local changes here.
     */
    private void switchLevel(int targetLevel) {
        storeForm();
        if (dirty) {
            status = "screen.trs.config.unsaved_level";
            return;
        }
        PacketDistributor.sendToServer(
                oldAction(ConfigEditorActionPayload.ACTION_SELECT_LEVEL, targetLevel));
    }

    /**
     * New entries carry originalIndex -1 and defaults that pass parseAndValidate: a diamond id,
     * value 0, and weight, counts and prices of 1.
     */
    private void addBlank() {
        storeForm();
        entries.add(new DraftEntry(
                -1, "item", "id", "minecraft:diamond", "0",
                "1", "1", "1", "1", "1", "", ""));
        selectedPosition = entries.size() - 1;
        // rebuildWidgets clears the search, so the filtered list equals the full list and this
        // shows its tail. With 12 entries the scroll is 3, leaving the new row last of nine.
        listScroll = Math.max(0, entries.size() - VISIBLE_ROWS);
        markDirty();
        rebuildWidgets();
    }

    private void copySelected() {
        storeForm();
        DraftEntry selected = selectedEntry();
        if (selected == null) {
            return;
        }
        // The copy is appended at the end and becomes the selection, so further edits change the
        // copy rather than the original.
        entries.add(selected.copy());
        selectedPosition = entries.size() - 1;
        listScroll = Math.max(0, entries.size() - VISIBLE_ROWS);
        markDirty();
        rebuildWidgets();
    }

    /**
     * The first click only arms the confirmation and relabels the button; the second click removes
     * the entry. Any edit in between clears deleteConfirm through markDirty, so the first step has
     * to be repeated.
     */
    private void deleteSelected() {
        if (!deleteConfirm) {
            storeForm();
            deleteConfirm = true;
            reloadConfirm = false;
            rebuildWidgetsKeepingSearch();
            return;
        }
        if (entries.size() <= 1 || selectedPosition < 0) {
            return;
        }
        // Calls remove(int), which removes by position, not by value.
        entries.remove(selectedPosition);
        // Keeps the same position, which now holds the next entry; removing the last of five at
        // position 4 moves the selection to 3.
        selectedPosition = Math.min(selectedPosition, entries.size() - 1);
        listScroll = clampScroll(listScroll);
        deleteConfirm = false;
        markDirty();
        rebuildWidgets();
    }

    /**
     * A clean pool reloads at once. A dirty one first shows a warning and arms reloadConfirm, and
     * the next click sends the reload, which discards local edits.
     */
    private void reload() {
        if (dirty && !reloadConfirm) {
            storeForm();
            reloadConfirm = true;
            deleteConfirm = false;
            status = "screen.trs.config.reload_warning";
            rebuildWidgetsKeepingSearch();
            return;
        }
        PacketDistributor.sendToServer(
                oldAction(ConfigEditorActionPayload.ACTION_RELOAD, level));
    }

    /**
     * Validates drafts in list order and stops at the first failure: that entry is selected and
     * scrolled into view, and its error key becomes the status. Only when all pass is the full
     * list sent with the current selection. dirty is cleared as soon as the packet is sent.
     */
    private void savePool() {
        storeForm();
        List<SaveConfigPoolPayload.EntryPayload> payloadEntries =
                new ArrayList<>(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            DraftEntry entry = entries.get(i);
            ParsedEntry parsed = parseAndValidate(entry);
            if (parsed.error != null) {
                selectedPosition = i;
                // rebuildWidgets clears the search, so the filtered rows equal entry positions.
                // For 20 entries the scroll is min(i, 11): an error at 2 puts that row at the top,
                // and an error at 18 scrolls to 11 so the last nine rows are visible.
                listScroll = Math.max(0, Math.min(i, Math.max(0, entries.size() - VISIBLE_ROWS)));
                status = parsed.error;
                rebuildWidgets();
                return;
            }
            // The target is sent in its normalized form; the numbers are the parsed integers, not
            // the draft text.
            payloadEntries.add(new SaveConfigPoolPayload.EntryPayload(
                    entry.originalIndex,
                    entry.rewardType,
                    entry.selectorType,
                    normalizeRewardTarget(entry),
                    parsed.rewardValue,
                    parsed.weight,
                    parsed.countMin,
                    parsed.countMax,
                    parsed.priceMin,
                    parsed.priceMax,
                    entry.componentsJson,
                    entry.customDataJson
            ));
        }
        PacketDistributor.sendToServer(
                new SaveConfigPoolPayload(level, payloadEntries, selectedPosition));
        dirty = false;
        status = "screen.trs.config.saving";
    }

    /**
     * Returns the first error key found, in a fixed order: target checks for the entry's type,
     * then integer parsing field by field, then ranges. Experience and tide skip the target
     * checks. For example, weight "abc" with countMin "0" reports weight_integer, because parsing
     * is checked before ranges.
     */
    private ParsedEntry parseAndValidate(DraftEntry entry) {
        String rewardType = RewardTypes.normalizeType(entry.rewardType);
        String selector = normalizeRewardTarget(entry);
        if ("item".equals(rewardType)) {
            if (!"id".equals(entry.selectorType) && !"tag".equals(entry.selectorType)) {
                return ParsedEntry.error("screen.trs.config.error.type_invalid");
            }
            ResourceLocation id = ResourceLocation.tryParse(selector);
            if (id == null) {
                return ParsedEntry.error("screen.trs.config.error.selector_invalid");
            }
            // Id selectors must resolve to a registered non-air item; tag selectors only need to
            // parse as a resource location.
            if ("id".equals(entry.selectorType)
                    && itemStack(selector).isEmpty()) {
                return ParsedEntry.error("screen.trs.config.error.item_missing");
            }
        } else if ("effect".equals(rewardType)) {
            ResourceLocation id = ResourceLocation.tryParse(selector);
            // Effects must name an entry in the mob effect registry, not just a well-formed id.
            if (id == null || !BuiltInRegistries.MOB_EFFECT.containsKey(id)) {
                return ParsedEntry.error("screen.trs.config.error.effect_invalid");
            }
        } else if ("currency".equals(rewardType)) {
            if (RewardTypes.parseCurrencyTarget(selector) == null) {
                return ParsedEntry.error("screen.trs.config.error.currency_invalid");
            }
        } else if ("modifier".equals(rewardType)
                && !RewardTypes.isKnownModifier(selector)) {
            return ParsedEntry.error("screen.trs.config.error.modifier_invalid");
        }

        Integer weight = parseInt(entry.weight);
        Integer countMin = parseInt(entry.countMin);
        Integer countMax = parseInt(entry.countMax);
        Integer priceMin = parseInt(entry.priceMin);
        Integer priceMax = parseInt(entry.priceMax);
        Integer rewardValue = parseInt(entry.rewardValue);
        if (weight == null) {
            return ParsedEntry.error("screen.trs.config.error.weight_integer");
        }
        if (countMin == null) {
            return ParsedEntry.error("screen.trs.config.error.count_min_integer");
        }
        if (countMax == null) {
            return ParsedEntry.error("screen.trs.config.error.count_max_integer");
        }
        if (priceMin == null) {
            return ParsedEntry.error("screen.trs.config.error.price_min_integer");
        }
        if (priceMax == null) {
            return ParsedEntry.error("screen.trs.config.error.price_max_integer");
        }
        if (rewardValue == null) {
            return ParsedEntry.error("screen.trs.config.error.value_integer");
        }
        // Weight, counts and prices must all be at least 1, and each min must not exceed its max;
        // a count of 3..2 fails count_order.
        if (weight < 1) {
            return ParsedEntry.error("screen.trs.config.error.weight_positive");
        }
        if (countMin < 1 || countMax < 1) {
            return ParsedEntry.error("screen.trs.config.error.count_positive");
        }
        if (countMin > countMax) {
            return ParsedEntry.error("screen.trs.config.error.count_order");
        }
        if (priceMin < 1 || priceMax < 1) {
            return ParsedEntry.error("screen.trs.config.error.price_positive");
        }
        if (priceMin > priceMax) {
            return ParsedEntry.error("screen.trs.config.error.price_order");
        }
        // Effect levels are limited to 1..256, and an observe_discount value to 1..100. These run
        // before the generic check, so a negative value there reports the narrower error.
        if ("effect".equals(rewardType)
                && (rewardValue < 1 || rewardValue > 256)) {
            return ParsedEntry.error("screen.trs.config.error.effect_level");
        }
        if ("modifier".equals(rewardType)
                && "observe_discount".equals(selector)
                && (rewardValue < 1 || rewardValue > 100)) {
            return ParsedEntry.error("screen.trs.config.error.discount_value");
        }
        // Every other type only needs a non-negative value.
        if (rewardValue < 0) {
            return ParsedEntry.error("screen.trs.config.error.value_positive");
        }
        return new ParsedEntry(
                weight,
                countMin,
                countMax,
                priceMin,
                priceMax,
                rewardValue,
                null
        );
    }

    /**
     * storeForm runs first so the check sees the current selector text. Only item entries using an
     * id selector can use the picker, because it writes a single item id.
     */
    private void openPicker() {
        storeForm();
        if (selectedEntry() == null
                || !"item".equals(selectedEntry().rewardType)
                || !"id".equals(selectedEntry().selectorType)) {
            status = "screen.trs.config.picker_id_only";
            return;
        }
        pickerOpen = true;
        pickerScroll = 0;
        invalidatePickerCache();
        rebuildWidgets();
    }

    private void closePicker() {
        pickerOpen = false;
        rebuildWidgets();
    }

    private void setPickerMode(PickerMode mode) {
        pickerMode = mode;
        pickerScroll = 0;
        invalidatePickerCache();
        rebuildWidgets();
    }

    /**
     * Runs on every frame and click while the picker is open. The cache keyed by mode and the
     * trimmed lowercase query keeps the registry from being rescanned each time. Inventory mode
     * skips blank ids, and registry mode skips ids that resolve to no item. Results are sorted by
     * name case-insensitively, then by id.
     */
    private List<PickerEntry> pickerResults() {
        String query = pickerSearchBox == null
                ? ""
                : pickerSearchBox.getValue().trim().toLowerCase(Locale.ROOT);
        if (cachedPickerMode == pickerMode && cachedPickerQuery.equals(query)) {
            return cachedPickerResults;
        }
        List<PickerEntry> results = new ArrayList<>();
        if (pickerMode == PickerMode.INVENTORY) {
            for (OpenConfigScreenPayload.InventoryItemPayload item : inventoryItems) {
                if (item.itemId().isBlank()) {
                    continue;
                }
                PickerEntry result = new PickerEntry(
                        item.itemId(),
                        item.displayName(),
                        item.count(),
                        item.componentsJson(),
                        item.customDataJson()
                );
                if (matches(result, query)) {
                    results.add(result);
                }
            }
        } else {
            for (ResourceLocation id : BuiltInRegistries.ITEM.keySet()) {
                ItemStack stack = itemStack(id.toString());
                if (stack.isEmpty()) {
                    continue;
                }
                PickerEntry result = new PickerEntry(
                        id.toString(),
                        stack.getHoverName().getString(),
                        1,
                        "",
                        ""
                );
                if (matches(result, query)) {
                    results.add(result);
                }
            }
        }
        results.sort(Comparator.comparing(PickerEntry::name, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(PickerEntry::id));
        cachedPickerMode = pickerMode;
        cachedPickerQuery = query;
        cachedPickerResults = results;
        // Pulls the scroll back when the list shrinks; 20 results with 7 rows allow a scroll of
        // 0..13.
        pickerScroll = Math.max(0, Math.min(pickerScroll,
                Math.max(0, results.size() - PICKER_ROWS)));
        return results;
    }

    /**
     * A blank query matches everything; otherwise it is a substring test on the lowercased id or
     * name, and the query is already lowercased by the caller.
     */
    private static boolean matches(PickerEntry entry, String query) {
        return query.isBlank()
                || entry.id.toLowerCase(Locale.ROOT).contains(query)
                || entry.name.toLowerCase(Locale.ROOT).contains(query);
    }

    /**
     * Writes the id into the draft along with the picked stack's JSON, which is empty for registry
     * results. closePicker then rebuilds the form from the updated draft, so no storeForm is
     * needed.
     */
    private void choosePickerEntry(PickerEntry picked) {
        DraftEntry selected = selectedEntry();
        if (selected == null) {
            return;
        }
        selected.selectorType = "id";
        selected.selectorValue = picked.id;
        selected.componentsJson = picked.componentsJson;
        selected.customDataJson = picked.customDataJson;
        markDirty();
        closePicker();
    }

    /**
     * Resetting the mode to null guarantees the next pickerResults call recomputes, even when the
     * query is unchanged.
     */
    private void invalidatePickerCache() {
        cachedPickerMode = null;
        cachedPickerQuery = "";
        cachedPickerResults = List.of();
    }

    /**
     * Copies the form boxes into the selected draft. It does nothing before the first build, when
     * selectorBox is still null. A changed selector drops the stored JSON because that data
     * belonged to the old target. Dirtiness is judged by comparing fingerprints from before and
     * after, so re-storing unchanged text doesn't flag the pool.
     */
    private void storeForm() {
        DraftEntry selected = selectedEntry();
        if (selected == null || selectorBox == null) {
            return;
        }
        String before = selected.fingerprint();
        String selectorValue = selectorBox.getValue();
        if (!selected.selectorValue.equals(selectorValue)) {
            selected.componentsJson = "";
            selected.customDataJson = "";
        }
        selected.selectorValue = selectorValue;
        selected.weight = weightBox.getValue();
        selected.countMin = countMinBox.getValue();
        selected.countMax = countMaxBox.getValue();
        selected.priceMin = priceMinBox.getValue();
        selected.priceMax = priceMaxBox.getValue();
        selected.rewardValue = rewardValueBox.getValue();
        if (!before.equals(selected.fingerprint())) {
            markDirty();
        }
    }

    /**
     * Also clears the status and both confirmation flags, so stale messages and half-finished
     * deletes or reloads don't survive an edit.
     */
    private void markDirty() {
        dirty = true;
        status = "";
        deleteConfirm = false;
        reloadConfirm = false;
    }

    private void markDirtyFromTyping() {
        // 只更新脏状态，不重建控件，避免输入被打断。
        dirty = true;
        status = "";
        deleteConfirm = false;
        reloadConfirm = false;
    }

    /**
     * Clicking the selected row does nothing. Otherwise storeForm saves the old row's boxes before
     * the selection moves; skipping it would lose typed values.
     */
    private void selectPosition(int position) {
        if (position == selectedPosition) {
            return;
        }
        storeForm();
        selectedPosition = position;
        deleteConfirm = false;
        reloadConfirm = false;
        rebuildWidgetsKeepingSearch();
    }

    /**
     * Restores the query after the rebuild. Setting it fires the search responder, which zeros
     * listScroll, so the saved scroll is written back afterwards.
     */
    private void rebuildWidgetsKeepingSearch() {
        String query = searchBox == null ? "" : searchBox.getValue();
        int scroll = listScroll;
        rebuildWidgets();
        if (searchBox != null) {
            searchBox.setValue(query);
        }
        listScroll = scroll;
    }

    /**
     * Returns positions in entries, not copies, for drafts whose type, normalized target or
     * display name contains the query. It is recomputed on every call, so edits show up at once.
     */
    private List<Integer> filteredPositions() {
        String query = searchBox == null
                ? ""
                : searchBox.getValue().trim().toLowerCase(Locale.ROOT);
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            DraftEntry entry = entries.get(i);
            String name = rewardDisplayName(entry);
            String target = normalizeRewardTarget(entry);
            if (query.isBlank()
                    || entry.rewardType.toLowerCase(Locale.ROOT).contains(query)
                    || target.toLowerCase(Locale.ROOT).contains(query)
                    || name.toLowerCase(Locale.ROOT).contains(query)) {
                result.add(i);
            }
        }
        return result;
    }

    /**
     * Layout is recomputed every frame. Custom drawing runs inside a translated and scaled pose,
     * so it uses design coordinates with the mouse converted by lx/ly. Widgets render after
     * popPose in screen pixels, since sx/sy already placed them. The tooltip draws last so it sits
     * on top.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        computeLayout();
        graphics.fill(0, 0, width, height, 0xCC071019);
        graphics.pose().pushPose();
        graphics.pose().translate(originX, originY, 0.0F);
        graphics.pose().scale(layoutScale, layoutScale, 1.0F);
        if (pickerOpen) {
            renderPicker(graphics, lx(mouseX), ly(mouseY));
        } else {
            renderEditor(graphics, lx(mouseX), ly(mouseY));
        }
        graphics.pose().popPose();
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    private void renderEditor(GuiGraphics graphics, int mouseX, int mouseY) {
        panel(graphics, 0, 0, DESIGN_W, DESIGN_H);
        graphics.drawString(font, title, 20, 17, 0xFFE9F5F4, false);
        graphics.drawString(font,
                Component.translatable("screen.trs.config.entries", entries.size()),
                LIST_X, 22, 0xFF8FAFB2, false);
        graphics.drawString(font,
                Component.translatable("screen.trs.config.level", roman(level)),
                FORM_X, 22, 0xFF63D4D0, false);
        if (dirty) {
            graphics.drawString(font,
                    Component.translatable("screen.trs.config.unsaved"),
                    640, 22, 0xFFFFC767, false);
        }
        drawStatus(graphics);

        graphics.fill(102, 40, 430, 356, 0xAA091820);
        graphics.renderOutline(102, 40, 328, 316, 0xFF2D6870);
        List<Integer> filtered = filteredPositions();
        int maxScroll = Math.max(0, filtered.size() - VISIBLE_ROWS);
        // Re-clamped each frame because an edit or a query can shrink the filtered list below the
        // stored scroll.
        listScroll = Math.max(0, Math.min(listScroll, maxScroll));
        // Totals the weights of every entry, filtered or not; unparsable or negative weights count
        // as 0. Weights 3 and 1 show 75.0% and 25.0%, and a total of 0 shows "-".
        int totalWeight = entries.stream()
                .mapToInt(entry -> Math.max(0, parseIntOr(entry.weight, 0)))
                .sum();
        for (int row = 0; row < VISIBLE_ROWS; row++) {
            int filteredIndex = listScroll + row;
            if (filteredIndex >= filtered.size()) {
                break;
            }
            int position = filtered.get(filteredIndex);
            DraftEntry entry = entries.get(position);
            int y = LIST_Y + row * ROW_H;
            boolean hover = inside(mouseX, mouseY, LIST_X, y, LIST_W, 27);
            // The selected row keeps its highlight under the mouse; only other rows change fill on
            // hover.
            int fill = position == selectedPosition
                    ? 0xCC174651
                    : hover ? 0xAA12313A : 0x99101F27;
            graphics.fill(LIST_X, y, LIST_X + LIST_W, y + 27, fill);
            graphics.renderOutline(LIST_X, y, LIST_W, 27,
                    position == selectedPosition ? 0xFF58D5D0 : 0xFF28515A);
            ItemStack icon = rewardIcon(entry);
            if (!icon.isEmpty()) {
                graphics.renderItem(icon, 118, y + 5);
            }
            String name = rewardDisplayName(entry);
            graphics.drawString(font, shorten(name, 27), 140, y + 5,
                    0xFFE8F0EF, false);
            graphics.drawString(font, shorten(rewardDescription(entry), 32),
                    140, y + 16, 0xFF78959B, false);

            int weight = Math.max(0, parseIntOr(entry.weight, 0));
            String probability = totalWeight == 0
                    ? "-"
                    : String.format(Locale.ROOT, "%.1f%%", weight * 100.0D / totalWeight);
            graphics.drawString(font, probability, 376, y + 10,
                    0xFF78D8C7, false);
        }
        if (filtered.isEmpty()) {
            graphics.drawCenteredString(font,
                    Component.translatable("screen.trs.config.no_results"),
                    267, 205, 0xFF779095);
        }

        graphics.fill(438, 40, 744, 356, 0xAA091820);
        graphics.renderOutline(438, 40, 306, 316, 0xFF2D6870);
        graphics.drawString(font,
                Component.translatable("screen.trs.config.reward_target"),
                FORM_X, 79, 0xFFAFCACB, false);
        graphics.drawString(font, Component.translatable("screen.trs.config.weight"), FORM_X, 131, 0xFFAFCACB, false);
        graphics.drawString(font, Component.translatable("screen.trs.config.count_min"), 548, 131, 0xFFAFCACB, false);
        graphics.drawString(font, Component.translatable("screen.trs.config.count_max"), 648, 131, 0xFFAFCACB, false);
        graphics.drawString(font, Component.translatable("screen.trs.config.price_min"), FORM_X, 183, 0xFFAFCACB, false);
        graphics.drawString(font, Component.translatable("screen.trs.config.price_max"), 548, 183, 0xFFAFCACB, false);
        graphics.drawString(font, Component.translatable("screen.trs.config.reward_value"), 648, 183, 0xFFAFCACB, false);

        DraftEntry selected = selectedEntry();
        if (selected != null) {
            ItemStack icon = rewardIcon(selected);
            if (!icon.isEmpty()) {
                graphics.renderItem(icon, FORM_X, 275);
            }
            graphics.drawString(font, shorten(rewardDisplayName(selected), 30),
                    472, 275, 0xFFE8F0EF, false);
            graphics.drawString(font, shorten(rewardDescription(selected), 43),
                    472, 288, 0xFF78959B, false);
            // Warns that item JSON is kept with the entry; storeForm drops it when the selector
            // text changes.
            if (!selected.componentsJson.isBlank() || !selected.customDataJson.isBlank()) {
                graphics.drawString(font,
                        Component.translatable("screen.trs.config.advanced_preserved"),
                        FORM_X, 311, 0xFFFFC767, false);
            }
            // The count includes the selected entry itself, so only a value above 1 means another
            // entry shares its type, selector type and target.
            int duplicates = duplicateCount(selected);
            if (duplicates > 1) {
                graphics.drawString(font,
                        Component.translatable("screen.trs.config.duplicate", duplicates),
                        FORM_X, 330, 0xFFFF9B76, false);
            }
        }
    }

    /**
     * Row geometry here must match mouseClicked: rows start at y 146, are 27 apart, 488 wide and
     * 24 tall. Counts are shown only in inventory mode, since registry results always carry 1.
     */
    private void renderPicker(GuiGraphics graphics, int mouseX, int mouseY) {
        panel(graphics, 0, 0, DESIGN_W, DESIGN_H);
        graphics.fill(PICKER_X, PICKER_Y, PICKER_X + PICKER_W,
                PICKER_Y + PICKER_H, 0xFF091820);
        graphics.renderOutline(PICKER_X, PICKER_Y, PICKER_W, PICKER_H, 0xFF4BC4C2);
        graphics.drawCenteredString(font,
                Component.translatable("screen.trs.config.choose_item"),
                380, 66, 0xFFE9F5F4);
        List<PickerEntry> results = pickerResults();
        for (int row = 0; row < PICKER_ROWS; row++) {
            int index = pickerScroll + row;
            if (index >= results.size()) {
                break;
            }
            PickerEntry entry = results.get(index);
            int y = 146 + row * 27;
            boolean hover = inside(mouseX, mouseY, 136, y, 488, 24);
            graphics.fill(136, y, 624, y + 24, hover ? 0xCC174651 : 0x99101F27);
            graphics.renderItem(itemStack(entry.id), 142, y + 4);
            graphics.drawString(font, shorten(entry.name, 35), 166, y + 4,
                    0xFFE8F0EF, false);
            graphics.drawString(font, shorten(entry.id, 47), 166, y + 14,
                    0xFF78959B, false);
            if (pickerMode == PickerMode.INVENTORY) {
                graphics.drawString(font, "×" + entry.count, 587, y + 8,
                        0xFF78D8C7, false);
            }
        }
        graphics.drawString(font,
                Component.translatable("screen.trs.config.result_count", results.size()),
                136, 351, 0xFF78959B, false);
    }

    /**
     * "OK" is shown through its own key in green. Strings with the screen's key prefix are
     * translated, and anything else is shown as literal text in red. The result is cut to 45
     * characters.
     */
    private void drawStatus(GuiGraphics graphics) {
        if (status == null || status.isBlank()) {
            return;
        }
        Component text = "OK".equals(status)
                ? Component.translatable("screen.trs.config.status.ok")
                : status.startsWith("screen.trs.config.")
                        ? Component.translatable(status)
                        : Component.literal(status);
        graphics.drawString(font, shorten(text.getString(), 45), 112, 407,
                "OK".equals(status) ? 0xFF78D889 : 0xFFFF8E78, false);
    }

    /**
     * Draws an outer fill, an opaque body inset by 4 units, and an outline around the full
     * rectangle.
     */
    private void panel(GuiGraphics graphics, int x, int y, int w, int h) {
        graphics.fill(x, y, x + w, y + h, 0xF20B161D);
        graphics.fill(x + 4, y + 4, x + w - 4, y + h - 4, 0xFF0D222B);
        graphics.renderOutline(x, y, w, h, 0xFF3A8D91);
    }

    /**
     * Converts the click to design coordinates and tests the same rows that render drew. A hit is
     * consumed; a miss falls through to super so the buttons and boxes still get clicks.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int x = lx(mouseX);
        int y = ly(mouseY);
        if (pickerOpen) {
            List<PickerEntry> results = pickerResults();
            for (int row = 0; row < PICKER_ROWS; row++) {
                int index = pickerScroll + row;
                if (index >= results.size()) {
                    break;
                }
                if (inside(x, y, 136, 146 + row * 27, 488, 24)) {
                    choosePickerEntry(results.get(index));
                    return true;
                }
            }
        } else {
            List<Integer> filtered = filteredPositions();
            for (int row = 0; row < VISIBLE_ROWS; row++) {
                int index = listScroll + row;
                if (index >= filtered.size()) {
                    break;
                }
                if (inside(x, y, LIST_X, LIST_Y + row * ROW_H, LIST_W, 27)) {
                    selectPosition(filtered.get(index));
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY,
            double scrollX, double scrollY) {
        int x = lx(mouseX);
        int y = ly(mouseY);
        // Only the wheel's direction matters: a positive scrollY gives -1, moving one row toward
        // the top whatever the magnitude.
        int delta = (int) -Math.signum(scrollY);
        // Each area scrolls only while the mouse is over it, and both clamp to
        // 0..results-minus-rows; anywhere else the event goes to super.
        if (pickerOpen && inside(x, y, PICKER_X, PICKER_Y, PICKER_W, PICKER_H)) {
            pickerScroll = Math.max(0, Math.min(
                    Math.max(0, pickerResults().size() - PICKER_ROWS),
                    pickerScroll + delta));
            return true;
        }
        if (!pickerOpen && inside(x, y, LIST_X, LIST_Y, LIST_W, VISIBLE_ROWS * ROW_H)) {
            listScroll = Math.max(0, Math.min(
                    Math.max(0, filteredPositions().size() - VISIBLE_ROWS),
                    listScroll + delta));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Closing, including the standard escape path through onClose, is refused while edits are
     * unsaved; a status message explains why.
     */
    @Override
    public void onClose() {
        storeForm();
        if (dirty) {
            status = "screen.trs.config.unsaved_close";
            return;
        }
        super.onClose();
    }

    /**
     * Hit-tests in design coordinates, but draws at the raw mouse position because render calls it
     * after the pose is popped.
     */
    private void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = lx(mouseX);
        int y = ly(mouseY);
        if (pickerOpen) {
            return;
        }
        List<Integer> filtered = filteredPositions();
        for (int row = 0; row < VISIBLE_ROWS; row++) {
            int index = listScroll + row;
            if (index >= filtered.size()) {
                break;
            }
            if (inside(x, y, LIST_X, LIST_Y + row * ROW_H, LIST_W, 27)) {
                DraftEntry entry = entries.get(filtered.get(index));
                graphics.renderComponentTooltip(font, List.of(
                        Component.literal(rewardDisplayName(entry)),
                        Component.literal(rewardDescription(entry))
                ), mouseX, mouseY);
                return;
            }
        }
    }

    /**
     * Only action and targetLevel carry meaning here; the remaining fields of the action payload
     * are filled with fixed values.
     */
    private ConfigEditorActionPayload oldAction(int action, int targetLevel) {
        return new ConfigEditorActionPayload(
                action, targetLevel, -1, "", "", 1, 1, 1, 1, 1, 0, -1, "", ""
        );
    }

    private DraftEntry selectedEntry() {
        return selectedPosition >= 0 && selectedPosition < entries.size()
                ? entries.get(selectedPosition)
                : null;
    }

    /**
     * Returns the first draft whose originalIndex equals the given index, or -1 when none does.
     */
    private int findEntryPosition(int originalIndex) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).originalIndex == originalIndex) {
                return i;
            }
        }
        return -1;
    }

    private int duplicateCount(DraftEntry target) {
        int count = 0;
        for (DraftEntry entry : entries) {
            if (entry.rewardType.equals(target.rewardType)
                    && entry.selectorType.equals(target.selectorType)
                    && normalizeRewardTarget(entry)
                            .equals(normalizeRewardTarget(target))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Clamps to 0..entries minus VISIBLE_ROWS: with 12 entries a scroll of 10 becomes 3, and with
     * 5 entries any scroll becomes 0.
     */
    private int clampScroll(int scroll) {
        return Math.max(0, Math.min(Math.max(0, entries.size() - VISIBLE_ROWS), scroll));
    }

    /**
     * Design to screen: scale, round, then add the origin; at scale 1.033 with origin 34, design x
     * 448 maps to 497.
     */
    private int sx(int x) {
        return originX + Math.round(x * layoutScale);
    }

    private int sy(int y) {
        return originY + Math.round(y * layoutScale);
    }

    /**
     * Sizes are floored at 1 so a widget never gets zero width or height at tiny scales.
     */
    private int sw(int w) {
        return Math.max(1, Math.round(w * layoutScale));
    }

    private int sh(int h) {
        return Math.max(1, Math.round(h * layoutScale));
    }

    /**
     * Inverse of sx: subtract the origin and divide by the scale, with the divisor floored to
     * avoid dividing by zero.
     */
    private int lx(double x) {
        return Math.round((float) ((x - originX) / Math.max(layoutScale, 0.0001F)));
    }

    private int ly(double y) {
        return Math.round((float) ((y - originY) / Math.max(layoutScale, 0.0001F)));
    }

    /**
     * Half-open bounds, so a pixel on the right or bottom edge belongs to the next row, not this
     * one.
     */
    private static boolean inside(int x, int y, int bx, int by, int bw, int bh) {
        return x >= bx && x < bx + bw && y >= by && y < by + bh;
    }

    /**
     * Trims before parsing. null input, text that isn't a number and values beyond int range all
     * return null instead of throwing.
     */
    private static Integer parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static int parseIntOr(String value, int fallback) {
        Integer parsed = parseInt(value);
        return parsed == null ? fallback : parsed;
    }

    /**
     * Only tag selectors lose a leading "#": "#minecraft:logs" becomes "minecraft:logs", while an
     * id selector keeps the character and fails parsing later.
     */
    private static String normalizeSelector(String type, String value) {
        String result = value == null ? "" : value.trim();
        return "tag".equals(type) && result.startsWith("#")
                ? result.substring(1)
                : result;
    }

    /**
     * Experience and tide have no target and give "". Item targets keep their case. Every other
     * type is trimmed and lowercased, which is the form sent on save and compared in
     * duplicateCount.
     */
    private static String normalizeRewardTarget(DraftEntry entry) {
        String type = RewardTypes.normalizeType(entry.rewardType);
        if ("experience".equals(type) || "tide".equals(type)) {
            return "";
        }
        if ("item".equals(type)) {
            return normalizeSelector(entry.selectorType, entry.selectorValue);
        }
        return entry.selectorValue == null
                ? ""
                : entry.selectorValue.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Gives each type the target it starts with after a type change; types not listed get "".
     */
    private static String defaultTarget(String rewardType) {
        return switch (RewardTypes.normalizeType(rewardType)) {
            case "item" -> "minecraft:diamond";
            case "effect" -> "minecraft:luck";
            case "currency" -> "trs:vss|viscript_shop:money";
            case "modifier" -> "free_observe";
            default -> "";
        };
    }

    /**
     * Item entries show their selector mode, and modifier entries show the modifier with its
     * value, negative values shown as 0. Other types show a label for their target kind.
     */
    private static Component selectorModeText(DraftEntry entry) {
        if ("item".equals(entry.rewardType)) {
            return Component.translatable("screen.trs.config.type." + entry.selectorType);
        }
        if ("modifier".equals(entry.rewardType)) {
            return Component.translatable(
                    "reward.trs.modifier." + entry.selectorValue,
                    Math.max(0, parseIntOr(entry.rewardValue, 0)));
        }
        return Component.translatable("screen.trs.config.target_type." + entry.rewardType);
    }

    /**
     * A tag selector has no single item, so it gets no icon. Other types get a display stack whose
     * amount is countMin, at least 1; an effect's amplifier is its level minus one, so level 1
     * gives amplifier 0.
     */
    private static ItemStack rewardIcon(DraftEntry entry) {
        if ("item".equals(entry.rewardType)) {
            return "id".equals(entry.selectorType)
                    ? itemStack(entry.selectorValue)
                    : ItemStack.EMPTY;
        }
        int amount = Math.max(1, parseIntOr(entry.countMin, 1));
        int value = Math.max(0, parseIntOr(entry.rewardValue, 0));
        int amplifier = "effect".equals(entry.rewardType) ? Math.max(0, value - 1) : 0;
        return RewardTypes.createDisplayStack(
                entry.rewardType, normalizeRewardTarget(entry), amount, amplifier, value);
    }

    /**
     * Tags show as "#" plus the target. Otherwise the icon's hover name is used, or the raw target
     * when no stack resolves.
     */
    private static String rewardDisplayName(DraftEntry entry) {
        if ("item".equals(entry.rewardType) && "tag".equals(entry.selectorType)) {
            return "#" + normalizeRewardTarget(entry);
        }
        ItemStack stack = rewardIcon(entry);
        return stack.isEmpty()
                ? normalizeRewardTarget(entry)
                : stack.getHoverName().getString();
    }

    /**
     * Shows the normalized target, or the translated type name for types that have no target.
     */
    private static String rewardDescription(DraftEntry entry) {
        String target = normalizeRewardTarget(entry);
        if (!target.isBlank()) {
            return target;
        }
        return Component.translatable(
                "screen.trs.config.reward_type." + entry.rewardType).getString();
    }

    /**
     * Falls back to the raw id when it resolves to no item.
     */
    private static String displayItemName(String id) {
        ItemStack stack = itemStack(id);
        return stack.isEmpty() ? id : stack.getHoverName().getString();
    }

    /**
     * A malformed id parses to null, and an unregistered id resolves to air in the item registry;
     * both give EMPTY, which the validation and picker treat as "no such item".
     */
    private static ItemStack itemStack(String value) {
        ResourceLocation id = ResourceLocation.tryParse(value == null ? "" : value.trim());
        if (id == null) {
            return ItemStack.EMPTY;
        }
        Item item = BuiltInRegistries.ITEM.get(id);
        return item == null || item == Items.AIR
                ? ItemStack.EMPTY
                : new ItemStack(item);
    }

    /**
     * Keeps strings up to max characters; longer ones are cut to max-1 plus an ellipsis, so
     * "abcdef" with max 4 becomes "abc…".
     */
    private static String shorten(String value, int max) {
        if (value == null) {
            return "";
        }
        return value.length() <= max ? value : value.substring(0, Math.max(0, max - 1)) + "…";
    }

    /**
     * Labels levels 1..5; any other value shows "?".
     */
    private static String roman(int value) {
        return switch (value) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            default -> "?";
        };
    }

    /**
     * Returning false keeps the game running while the editor is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private enum PickerMode {
        INVENTORY,
        REGISTRY
    }

    /**
     * Inventory results carry the stack's count and JSON; registry results always have count 1 and
     * empty JSON.
     */
    private record PickerEntry(String id, String name, int count,
                               String componentsJson, String customDataJson) {
    }

    /**
     * A non-null error means validation failed and the numeric fields are zeros with no meaning.
     */
    private record ParsedEntry(int weight, int countMin, int countMax,
                               int priceMin, int priceMax, int rewardValue,
                               String error) {
        /**
         * Builds the failure form; callers check error before reading any number.
         */
        private static ParsedEntry error(String error) {
            return new ParsedEntry(0, 0, 0, 0, 0, 0, error);
        }
    }

    /**
     * Keeps every numeric field as text so invalid input can sit in the draft until
     * parseAndValidate reports it.
     */
    private static final class DraftEntry {
        /**
         * The entry's index from the payload; addBlank uses -1 for entries created in this screen.
         */
        private final int originalIndex;
        private String rewardType;
        private String selectorType;
        private String selectorValue;
        private String rewardValue;
        private String weight;
        private String countMin;
        private String countMax;
        private String priceMin;
        private String priceMax;
        private String componentsJson;
        private String customDataJson;

        private DraftEntry(int originalIndex, String rewardType,
                           String selectorType, String selectorValue,
                           String rewardValue, String weight,
                           String countMin, String countMax,
                           String priceMin, String priceMax,
                           String componentsJson, String customDataJson) {
            this.originalIndex = originalIndex;
            // The type is normalized once here, so later equality checks against literals like
            // "item" see one spelling.
            this.rewardType = RewardTypes.normalizeType(rewardType);
            this.selectorType = selectorType;
            this.selectorValue = selectorValue;
            this.rewardValue = rewardValue;
            this.weight = weight;
            this.countMin = countMin;
            this.countMax = countMax;
            this.priceMin = priceMin;
            this.priceMax = priceMax;
            // Null JSON becomes empty so isBlank and the form logic never meet null.
            this.componentsJson = componentsJson == null ? "" : componentsJson;
            this.customDataJson = customDataJson == null ? "" : customDataJson;
        }

        /**
         * Turns the payload's integers into text for the editable draft.
         */
        private static DraftEntry from(OpenConfigScreenPayload.EntryPayload entry) {
            return new DraftEntry(
                    entry.index(),
                    entry.rewardType(),
                    entry.selectorType(),
                    entry.selectorValue(),
                    Integer.toString(entry.rewardValue()),
                    Integer.toString(entry.weight()),
                    Integer.toString(entry.countMin()),
                    Integer.toString(entry.countMax()),
                    Integer.toString(entry.priceMin()),
                    Integer.toString(entry.priceMax()),
                    entry.componentsJson(),
                    entry.customDataJson()
            );
        }

        /**
         * Copies every field, including originalIndex and the item JSON.
         */
        private DraftEntry copy() {
            return new DraftEntry(
                    originalIndex,
                    rewardType,
                    selectorType,
                    selectorValue,
                    rewardValue,
                    weight,
                    countMin,
                    countMax,
                    priceMin,
                    priceMax,
                    componentsJson,
                    customDataJson
            );
        }

        /**
         * Joins the editable fields with NUL separators so shifting text between fields can't
         * produce the same string. The JSON is left out, so JSON-only changes don't trip
         * storeForm's dirty check.
         */
        private String fingerprint() {
            return rewardType + '\0' + selectorType + '\0' + selectorValue + '\0'
                    + rewardValue + '\0' + weight + '\0'
                    + countMin + '\0' + countMax + '\0'
                    + priceMin + '\0' + priceMax;
        }
    }
}
