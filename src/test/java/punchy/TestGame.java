package punchy;

import java.nio.file.Path;

import net.minecraft.class_310;
import net.minecraft.class_636;
import net.minecraft.class_638;
import net.minecraft.class_746;

/** Test helper: a fresh stand-in client, with a world, a player and an interaction manager, running in {@code runDir}. */
public final class TestGame {
    private TestGame() {}

    public static class_310 start(Path runDir) {
        class_310 client = new class_310(runDir.toFile());
        client.field_1687 = new class_638();
        client.field_1724 = new class_746(client.field_1687);
        client.field_1761 = new class_636();
        return client;
    }
}
