package punchy.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Game;

/** The start: the launcher's game calls the entrypoint fabric.mod.json names, then fires the reload it registered. */
class PunchyClientTest {
    @TempDir
    Path runDir;

    @Test
    void theEntrypointRegistersTheReloadThatWritesTheTuningIntoTheRunFolder() throws Exception {
        new Game(runDir, List.of()).boot();
        assertTrue(Files.isRegularFile(runDir.resolve("config/punchy/punchy_tuning.json")));
    }
}
