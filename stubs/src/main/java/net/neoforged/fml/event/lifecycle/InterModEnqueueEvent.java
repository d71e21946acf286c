// Stand-in for NeoForge written for the TRS mod; not the real code.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

/** The phase in which mods send their IMC messages; InterModProcessEvent follows it. */
public class InterModEnqueueEvent extends Event {
}
