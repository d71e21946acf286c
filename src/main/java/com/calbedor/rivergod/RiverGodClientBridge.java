/*
 * Lets common code hand open and result payloads to a client-side implementation. NOOP ignores
 * both calls, giving a harmless default where no screen is wired in.
 */
package com.calbedor.rivergod;

import com.calbedor.network.RiverGodOpenPayload;
import com.calbedor.network.RiverGodResultPayload;

public interface RiverGodClientBridge {
    RiverGodClientBridge NOOP = new RiverGodClientBridge() {
        @Override
        public void open(RiverGodOpenPayload payload) {
        }

        @Override
        public void showResult(RiverGodResultPayload payload) {
        }
    };

    void open(RiverGodOpenPayload payload);

    void showResult(RiverGodResultPayload payload);
}
