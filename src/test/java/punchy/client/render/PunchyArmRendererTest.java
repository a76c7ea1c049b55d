/*
 * Builds a resource pack whose arm overlay textures are fully filled 64 x 64 images, boots a game
 * with it, and steps it with scripted commands such as frame, tick, held items and biome. The
 * helpers inspect what the hand renderer recorded. overlay returns the highest vertex alpha for an
 * overlay texture, skinVertices counts the skin layer's vertices, and arm reads
 * PunchyArmRenderer's cached arm matrix. Setup clears two static maps in PunchyArmRenderer by
 * reflection, because they last for the whole JVM. Each helper that reads recorded layers draws a
 * new frame first.
 */
package punchy.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.class_1068;
import net.minecraft.class_1306;
import net.minecraft.class_1921;
import net.minecraft.class_4597;
import net.minecraft.class_759;
import net.minecraft.class_8685;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.TestGame;
import standin.Game;

/** First-person frames drawn through the hand renderer hook into the stand-in's recording buffers. */
class PunchyArmRendererTest {
    /**
     * Each name is written as arm_<name>.png under textures/misc, so every overlay the renderer
     * can pick has a texture.
     */
    private static final String[] OVERLAYS = {"freeze_tip_1", "freeze_tip_2", "freeze_tip_3", "mud_tip_1", "mud_tip_2",
        "mud_tip_3", "sweat_tip_1", "sweat_tip_2", "sweat_tip_3", "sweat_tip_4", "burn_hand_overlay"};

    @TempDir
    Path dir;
    Game game;

    /** A game whose resource pack paints every overlay texture opaque. */
    @BeforeEach
    void start() throws Exception {
        Path misc = Files.createDirectories(dir.resolve("pack/assets/punchy/textures/misc"));
        BufferedImage opaque = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        // Filling the whole area leaves no pixel of any overlay texture unpainted.
        opaque.getGraphics().fillRect(0, 0, 64, 64);
        for (String name : OVERLAYS) {
            ImageIO.write(opaque, "png", misc.resolve("arm_" + name + ".png").toFile());
        }
        game = new Game(dir.resolve("run"), List.of(dir.resolve("pack")));
        game.boot();
        TestGame.settle(game);
        // Kept for good within a JVM: the overlay masks read from an earlier game's textures, the burn fade of its arms.
        for (String name : new String[]{"FREEZE_MASK_CACHE", "BURN_FADE_STATE"}) {
            Field field = PunchyArmRenderer.class.getDeclaredField(name);
            // setAccessible lets the test reach the fields whatever their declared access.
            field.setAccessible(true);
            ((Map<?, ?>) field.get(null)).clear();
        }
    }

    private Map<class_1921, List<class_4597.Vertex>> frame() {
        // Every call draws a new frame, so two helper calls in a row draw two frames.
        game.step("frame");
        return game.client.field_1773.handVertexConsumers.recorded();
    }

    /** The highest vertex alpha of the layers drawn with a texture whose name starts so, or -1 without one. */
    private int overlay(String texture) {
        // -1 tells a missing overlay layer apart from one drawn at alpha 0.
        int alpha = -1;
        for (Map.Entry<class_1921, List<class_4597.Vertex>> layer : frame().entrySet()) {
            if (layer.getKey().texture.method_12832().startsWith("textures/misc/" + texture)) {
                for (class_4597.Vertex vertex : layer.getValue()) {
                    alpha = Math.max(alpha, vertex.alpha);
                }
            }
        }
        return alpha;
    }

    private int skinVertices() {
        return frame().get(class_1921.method_23580(game.client.field_1724.method_52814().comp_1626())).size();
    }

    private Matrix4f arm(class_1306 arm) {
        return PunchyArmRenderer.getCachedArmWorld(game.client.field_1724, arm);
    }

    @Test
    void bothArmsArePosedFromThePlayingClip() {
        game.step("main=minecraft:iron_sword");
        game.step("off=minecraft:stick");
        game.step("tick:20");
        // 96 = 4 boxes (two arms, two sleeves) × 6 faces × 4 vertices.
        assertEquals(96, skinVertices(), "both arms and sleeves");
        Matrix4f restLeft = arm(class_1306.field_6182);
        Matrix4f restRight = arm(class_1306.field_6183);
        // Climbing while moving forward for ten ticks must move both arms away from their rest
        // matrices.
        game.step("climb=on");
        game.step("forward=on");
        game.step("tick:10");
        assertEquals(96, skinVertices());
        assertNotEquals(restLeft, arm(class_1306.field_6182));
        assertNotEquals(restRight, arm(class_1306.field_6183));
    }

    @Test
    void slimSkinsDrawSlimArms() {
        float wide = armWidth();
        game.client.field_1724.skinTextures = new class_8685(class_1068.method_4649(), class_8685.class_7920.field_41122);
        // Slim arm boxes must come out exactly three quarters as wide as the wide ones.
        assertEquals(wide * 3 / 4, armWidth(), 1e-4);
    }

    /** The width of the first drawn arm box: its bottom face's first edge. */
    private float armWidth() {
        game.step("tick");
        // The default skin texture keys both measurements, so the same layer is read before and
        // after the model change.
        List<class_4597.Vertex> arm = frame().get(class_1921.method_23580(class_1068.method_4649()));
        class_4597.Vertex a = arm.get(0);
        class_4597.Vertex b = arm.get(1);
        return new Vector3f(a.x, a.y, a.z).distance(b.x, b.y, b.z);
    }

    @Test
    void theHeldItemIsPlacedWithItsTuning() throws Exception {
        Files.writeString(game.client.field_1697.toPath().resolve("config/punchy/punchy_tuning.json"),
                "{\"item\":{\"SWORD\":{\"transforms\":{\"right\":{\"scale\":1.0,\"offX\":0.25}}}}}");
        // The game boots again after the file is written, so the new tuning is loaded.
        game.boot();
        game.step("main=minecraft:stick");
        game.step("tick:20");
        Vector3f untuned = heldItemPosition();
        game.step("main=minecraft:iron_sword");
        game.step("tick:20");
        // The stick is the untuned reference; the iron sword must sit 0.25 away from it, the offX
        // given for the right-hand sword.
        assertEquals(0.25f, heldItemPosition().distance(untuned), 0.01f);
    }

    private Vector3f heldItemPosition() {
        game.step("frame");
        List<class_759.Draw> drawn = game.client.field_1773.field_4012.drawn;
        // Exactly one item is drawn, so the first draw is the held item.
        assertEquals(1, drawn.size());
        return drawn.get(0).pose().getTranslation(new Vector3f());
    }

    @Test
    void theDesertSweatsTheArm() {
        game.step("biome=minecraft:desert");
        game.step("tick:60");
        // Sixty ticks in the desert bring the sweat overlay to full alpha, 255.
        assertEquals(255, overlay("arm_sweat_tip"));
    }

    @Test
    void leavingTheDesertMidFadeInFadesOutFromThere() {
        game.step("tick:41"); // the sweat state is static: an earlier game's overlay fades out first
        game.step("biome=minecraft:desert");
        game.step("tick:10");
        int fadingIn = overlay("arm_sweat_tip");
        game.step("biome=minecraft:plains");
        game.step("tick");
        // The alpha read just before leaving is the bound: one tick in plains must lower it, not
        // jump it up.
        assertTrue(overlay("arm_sweat_tip") < fadingIn, "no flash on leaving");
    }

    @Test
    void powderSnowFreezesTheArm() {
        game.step("freeze=140");
        game.step("tick");
        // A freeze value of 140 brings the frost overlay to full alpha within a single tick.
        assertEquals(255, overlay("arm_freeze_tip"));
    }

    @Test
    void diggingMudMuddiesTheArm() {
        game.step("break:minecraft:mud");
        game.step("tick:30");
        game.step("unbreak");
        // The mud overlay is still at full alpha after digging stops.
        assertEquals(255, overlay("arm_mud_tip"));
    }

    @Test
    void aHotItemBurnsTheHandInOverThirtyTicks() {
        game.step("main=minecraft:lava_bucket");
        game.step("tick:20");
        overlay("arm_burn");
        game.step("tick");
        int firstTick = overlay("arm_burn");
        // After one tick the burn is faint, between 1 and 31.
        assertTrue(firstTick > 0 && firstTick < 32, "faint after one tick: " + firstTick);
        game.step("tick:30");
        // Thirty more ticks reach full alpha.
        assertEquals(255, overlay("arm_burn"));
    }
}
