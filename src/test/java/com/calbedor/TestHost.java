package com.calbedor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import host.Launcher;

/** Boots the mod once per test JVM through the launcher, in a temporary run folder, and runs typed lines. */
public final class TestHost {
    /**
     * One launcher and run folder serve every test in the JVM; they are created on the first call,
     * and the lock stops two first callers from booting twice.
     */
    private static Launcher launcher;
    private static Path runDir;

    private TestHost() {
    }

    public static synchronized Launcher launcher() {
        if (launcher == null) {
            try {
                runDir = Files.createTempDirectory("trs-test");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            launcher = new Launcher(runDir);
            launcher.start();
        }
        return launcher;
    }

    public static Path configDir() {
        // Called only for its side effect, so runDir is set before it is resolved; otherwise
        // runDir would still be null.
        launcher();
        return runDir.resolve("config").resolve("trs");
    }

    /** Runs the typed lines as the launcher would and returns what they printed (also echoed). */
    public static String run(String... lines) {
        Launcher host = launcher();
        PrintStream original = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush means nothing stays buffered in the stream when the captured bytes are read
        // below.
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            for (String line : lines) {
                host.run(line);
            }
        } finally {
            // Restored in finally, so a line that throws cannot leave System.out pointing at the
            // buffer for later tests.
            System.setOut(original);
        }
        String text = captured.toString(StandardCharsets.UTF_8);
        // Echoed so the test log still shows the output.
        original.print(text);
        return text;
    }
}
