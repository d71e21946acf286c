// Stand-in for NeoForge written for the TRS mod; not the real code.
package net.neoforged.neoforge.common;

import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;

public class NeoForge {
    public static final IEventBus EVENT_BUS = new EventBus("neoforge");
}
