// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.core;

/** EMPTY stands for "no registries"; BUILTIN is the one the stand-in server and client use. */
public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {
        @Override
        public String toString() {
            return "RegistryAccess.EMPTY";
        }
    };

    RegistryAccess BUILTIN = new RegistryAccess() {
        @Override
        public String toString() {
            return "RegistryAccess.BUILTIN";
        }
    };
}
