package com.calbedor.network;

import java.util.List;

/**
 * Indirection endpoint for client-only payload handling.
 *
 * This interface lives in common code so that common code can hand payloads to
 * the client without referencing client-only classes directly.
 */
public interface ClientPayloadBridge {

    void openScreen(List<OpenScreenPayload.CardPayload> cards, int tideValue,
            int preserveRemaining, int freeObserveUses,
            int observeDiscountUses, int observeDiscountPercent);

    void updateCard(int index, OpenScreenPayload.CardPayload card, int tideValue,
            int preserveRemaining, int freeObserveUses,
            int observeDiscountUses, int observeDiscountPercent);

    /** Update only the spin state. */
    default void updateSpin(TidalSpinPayload payload) {
    }

    /** Open the configuration editor. */
    default void openConfigEditor(OpenConfigScreenPayload payload) {
    }

    /** Open the Tide History screen. */
    default void openHistory(OpenHistoryPayload payload) {
    }

    /** Show the result of a Tide action. */
    default void showActionResult(TidalActionResultPayload payload) {
    }

    void closeScreen();

    /**
     * No-op implementation; every payload handed to it is ignored.
     */
    ClientPayloadBridge NOOP = new ClientPayloadBridge() {
        @Override
        public void openScreen(List<OpenScreenPayload.CardPayload> cards, int tideValue, int preserveRemaining,
                int freeObserveUses, int observeDiscountUses, int observeDiscountPercent) {
        }

        @Override
        public void updateCard(int index, OpenScreenPayload.CardPayload card, int tideValue, int preserveRemaining,
                int freeObserveUses, int observeDiscountUses, int observeDiscountPercent) {
        }

        @Override
        public void closeScreen() {
        }

        @Override
        public void openHistory(OpenHistoryPayload payload) {
        }

        @Override
        public void showActionResult(TidalActionResultPayload payload) {
        }
    };
}
