// Stand-in for NeoForge written for the TRS mod; not the real code.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR("run/config");

    private Path path;

    FMLPaths(String path) {
        this.path = Path.of(path);
    }

    public Path get() {
        return path;
    }

    /** Host side: points this folder elsewhere (e.g. a temporary folder in tests). */
    public void set(Path path) {
        this.path = path;
    }
}
