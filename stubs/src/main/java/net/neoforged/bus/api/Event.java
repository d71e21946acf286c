// Stand-in for NeoForge written for the TRS mod; not the real code.
package net.neoforged.bus.api;

public abstract class Event {
    boolean canceled;

    protected Event() {
    }
}
