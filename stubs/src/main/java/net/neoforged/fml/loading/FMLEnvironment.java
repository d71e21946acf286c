// Stand-in for NeoForge written for the TRS mod; not the real code.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    /** The launcher runs client and server in one process. */
    public static Dist dist = Dist.CLIENT;
}
