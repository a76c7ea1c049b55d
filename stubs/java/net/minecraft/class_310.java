// Stand-in for Minecraft's MinecraftClient / Minecraft (class_310): the client singleton holding player, world, options,
// screen, resources and renderers.
package net.minecraft;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import standin.PackResourceManager;

public class class_310 {
    private static class_310 instance;

    public final File field_1697;
    public final class_315 field_1690 = new class_315();
    public class_746 field_1724;
    public class_638 field_1687;
    public class_636 field_1761;
    public class_239 field_1765;
    public class_437 field_1755;
    public class_1297 cameraEntity;
    public class_1041 window = new class_1041(0L, 427, 240);
    public PackResourceManager resourceManager;
    public final class_5599 entityModels = new class_5599();
    public final class_10442 itemModelManager = new class_10442();
    public final class_898 entityRenderDispatcher = new class_898(field_1690, entityModels);
    public final class_757 field_1773 = new class_757(this, entityRenderDispatcher, itemModelManager);
    public final class_1092 bakedModelManager = new class_1092();
    public final class_1060 textureManager = new class_1060();
    public final class_918 itemRenderer = new class_918();

    public class_310(File runDirectory) {
        this.field_1697 = runDirectory;
        this.resourceManager = new PackResourceManager(resourcePackFolders(runDirectory));
        instance = this;
    }

    // The folders under <run dir>/resourcepacks, by name; each is one resource pack.
    private static List<Path> resourcePackFolders(File runDirectory) {
        Path packs = runDirectory.toPath().resolve("resourcepacks");
        if (!Files.isDirectory(packs)) {
            return List.of();
        }
        try (Stream<Path> folders = Files.list(packs)) {
            return folders.filter(Files::isDirectory).sorted().toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static class_310 method_1551() {
        return instance;
    }

    // setScreen: the old screen is told it was removed, the new one is initialised at the window's scaled size.
    public void method_1507(class_437 screen) {
        if (field_1755 != null) {
            field_1755.method_25432();
        }
        field_1755 = screen;
        if (screen != null) {
            screen.method_25423(this, window.method_4486(), window.method_4502());
        }
    }

    // doAttack: attack the entity or start breaking the block under the crosshair, then swing the main hand.
    public boolean method_1536() {
        if (field_1765 == null || field_1724.method_5765()) {
            return false;
        }
        boolean brokeBlock = false;
        if (field_1765 instanceof class_3966 entityHit) {
            field_1761.method_2918(field_1724, entityHit.method_17782());
        } else if (field_1765 instanceof class_3965 blockHit && field_1765.method_17783() == class_239.class_240.field_1332
                && !field_1687.method_8320(blockHit.method_17777()).method_26215()) {
            field_1761.method_2910(blockHit.method_17777(), blockHit.method_17780());
            brokeBlock = field_1687.method_8320(blockHit.method_17777()).method_26215();
        } else {
            field_1724.lastAttackedTicks = 0;
        }
        field_1724.method_6104(class_1268.field_5808);
        return brokeBlock;
    }

    // doItemUse: per hand, use on the targeted block, else use the item; the first accepted use ends it.
    public void method_1583() {
        if (field_1761.method_2923() || field_1724.method_5765()) {
            return;
        }
        for (class_1268 hand : class_1268.values()) {
            class_1799 stack = field_1724.method_5998(hand);
            if (field_1765 instanceof class_3965 blockHit && field_1765.method_17783() == class_239.class_240.field_1332) {
                class_1269 result = field_1761.method_2896(field_1724, hand, blockHit);
                if (result.method_23665()) {
                    field_1724.method_6104(hand);
                    return;
                }
            }
            if (!stack.method_7960() && field_1761.method_2919(field_1724, hand).method_23665()) {
                return;
            }
        }
    }

    // handleBlockBreaking: keep breaking the targeted block while the attack key is held, else stop.
    public void method_1590(boolean breaking) {
        if (field_1724.method_6115()) {
            return;
        }
        if (breaking && field_1765 instanceof class_3965 blockHit && field_1765.method_17783() == class_239.class_240.field_1332) {
            class_2338 pos = blockHit.method_17777();
            if (!field_1687.method_8320(pos).method_26215() && field_1761.method_2902(pos, blockHit.method_17780())) {
                field_1724.method_6104(class_1268.field_5808);
            }
        } else {
            field_1761.method_2925();
        }
    }

    // isPaused: the stand-in's game is single-player, so an open screen that pauses the game (shouldPause) pauses it.
    public boolean method_1493() {
        return field_1755 != null && field_1755.method_25421();
    }

    public class_3300 method_1478() {
        return resourceManager;
    }

    public class_3283 method_1520() {
        return resourceManager.repository;
    }

    public class_1041 method_22683() {
        return window;
    }

    public class_5599 method_31974() {
        return entityModels;
    }

    public class_10442 method_65386() {
        return itemModelManager;
    }

    public class_898 method_1561() {
        return entityRenderDispatcher;
    }

    public class_1092 method_1554() {
        return bakedModelManager;
    }

    public class_1060 method_1531() {
        return textureManager;
    }

    public class_918 method_1480() {
        return itemRenderer;
    }

    // The camera follows the player unless another entity was set.
    public class_1297 method_1560() {
        return cameraEntity != null ? cameraEntity : field_1724;
    }
}
