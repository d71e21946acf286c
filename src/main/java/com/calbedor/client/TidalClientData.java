/*
 * Holds the client's copy of the latest tidal state in static fields: the card list, a pending
 * spin, the tide value, the preserve count and the observe bonuses. The payload bridge writes
 * these values and the screens read them; clear resets them all when the screen closes. Setters
 * keep counts at zero or above and the discount percent within 0–100. The card list is copied on
 * both set and get, so a caller's list and the stored one never share changes.
 */
package com.calbedor.client;

import com.calbedor.network.OpenScreenPayload;
import com.calbedor.network.TidalSpinPayload;

import java.util.ArrayList;
import java.util.List;

public final class TidalClientData {
    private static List<OpenScreenPayload.CardPayload> cards = new ArrayList<>(12);
    private static TidalSpinPayload spinPayload;
    private static int tideValue;
    private static int preserveRemaining;
    private static int freeObserveUses;
    private static int observeDiscountUses;
    private static int observeDiscountPercent;

    public static void setCards(List<OpenScreenPayload.CardPayload> newCards) {
        // Replacing the list sets how many slots updateCard and getCard accept.
        cards = new ArrayList<>(newCards);
    }

    public static void setTideValue(int value) {
        // Negative values from the server are stored as 0.
        tideValue = Math.max(0, value);
    }

    public static int getTideValue() {
        return tideValue;
    }

    public static void setPreserveRemaining(int value) {
        preserveRemaining = Math.max(0, value);
    }

    public static int getPreserveRemaining() {
        return preserveRemaining;
    }

    public static void setObserveBonuses(int freeUses, int discountUses, int discountPercent) {
        freeObserveUses = Math.max(0, freeUses);
        observeDiscountUses = Math.max(0, discountUses);
        // A percent of 150 becomes 100, and −5 becomes 0.
        observeDiscountPercent = Math.max(0, Math.min(100, discountPercent));
    }

    public static int getFreeObserveUses() {
        return freeObserveUses;
    }

    public static int getObserveDiscountUses() {
        return observeDiscountUses;
    }

    public static int getObserveDiscountPercent() {
        return observeDiscountPercent;
    }

    public static void updateCard(int index, OpenScreenPayload.CardPayload card) {
        // An out-of-range index is ignored, so this never grows the list.
        if (index >= 0 && index < cards.size()) {
            cards.set(index, card);
        }
    }

    public static void clear() {
        // Every field returns to its startup value.
        cards = new ArrayList<>(12);
        spinPayload = null;
        tideValue = 0;
        preserveRemaining = 0;
        freeObserveUses = 0;
        observeDiscountUses = 0;
        observeDiscountPercent = 0;
    }

    public static void setSpin(TidalSpinPayload payload) {
        // The spin is kept until clearSpin or clear removes it.
        spinPayload = payload;
    }

    public static void clearSpin() {
        spinPayload = null;
    }

    public static TidalSpinPayload getSpin() {
        return spinPayload;
    }

    public static OpenScreenPayload.CardPayload getCard(int index) {
        // An out-of-range index returns null, which callers treat as no card.
        if (index >= 0 && index < cards.size()) {
            return cards.get(index);
        }
        return null;
    }

    public static List<OpenScreenPayload.CardPayload> getCards() {
        // Returns a copy, so edits to it don't change the stored cards.
        return new ArrayList<>(cards);
    }

    private TidalClientData() {}
}
