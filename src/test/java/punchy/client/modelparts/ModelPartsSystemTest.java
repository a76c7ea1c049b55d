package punchy.client.modelparts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.TestGame;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.config.PunchyConfig;
import standin.Game;

/** A model-part item from a pack, posed by the first-person clip, emitting the clip's particles. */
public class ModelPartsSystemTest {
    /** A rod with a "tip" bone 16 pixels up its length, for the blaze rod. */
    public static final String GEO = """
            {"minecraft:geometry": [{"description": {"texture_width": 16, "texture_height": 16},
              "bones": [{"name": "rod", "pivot": [0, 0, 0], "cubes": [{"origin": [-1, 0, -1], "size": [2, 16, 2], "uv": [0, 0]}]},
                        {"name": "tip", "parent": "rod", "pivot": [0, 16, 0]}]}]}""";

    public static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /** The pack folder "test" of the run folder; files under assets/punchy. */
    public static Path pack(Path runDir) {
        return runDir.resolve("resourcepacks/test/assets/punchy");
    }

    /** Centres of the particle quads drawn: the layers with a particle texture, four vertices a quad. */
    public static List<float[]> particleCentres(class_4597.class_4598 buffer) {
        List<float[]> out = new ArrayList<>();
        for (Map.Entry<class_1921, List<class_4597.Vertex>> layer : buffer.recorded().entrySet()) {
            if (!layer.getKey().texture.method_12832().startsWith("textures/particle/")) {
                continue;
            }
            List<class_4597.Vertex> v = layer.getValue();
            for (int i = 0; i + 3 < v.size(); i += 4) {
                out.add(new float[]{(v.get(i).x + v.get(i + 2).x) / 2, (v.get(i).y + v.get(i + 2).y) / 2, (v.get(i).z + v.get(i + 2).z) / 2});
            }
        }
        return out;
    }

    @Test
    void clipParticleEffectEmitsFromTheBoneAtItsTime(@TempDir Path runDir) throws IOException {
        write(pack(runDir).resolve("model_parts/rod.json"), """
                {"items": ["minecraft:blaze_rod"], "geometry": "punchy:geo/rod.geo.json", "texture": "punchy:textures/item/rod.png"}""");
        write(pack(runDir).resolve("geo/rod.geo.json"), GEO);
        // The clip moves the tip 4 pixels along x and puts a flame on it at 0.12 s.
        write(pack(runDir).resolve("animations/rod.animation.json"), """
                {"animations": {"rod_flare": {"animation_length": 0.5, "bones": {"tip": {"position": [4, 0, 0]}},
                  "timeline": {"0.12": "particle(type=minecraft:flame, bone=tip)"}}}}""");
        class_310 client = TestGame.start(runDir);
        PunchyConfig.load();
        PunchyAnimationManager.loadAnimations(client.method_1478());
        ModelPartsSystem.get().onResourceReload(client.method_1478());
        ModelPartsParticleSystem.resetArm(class_1306.field_6183);
        class_1799 rod = new class_1799(class_1802.field_8894);
        client.field_1724.method_6122(class_1268.field_5808, rod);
        TestGame.settleHeldItems(client);

        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        handler.setActiveArm(null);
        handler.setLooping(false);
        handler.play(PunchyAnimationManager.resolveCustomClip("rod_flare"), 1f, true);
        int firstTick = 0;
        float[] first = null;
        for (int tick = 1; first == null && tick <= 5; tick++) {
            client.field_1687.time++;
            handler.tick(0.05f, 1f);
            ModelPartsSystem.get().tick(client);
            class_4587 pose = new class_4587();
            pose.method_46416(1f, 2f, 3f);
            class_4597.class_4598 buffer = new class_4597.class_4598();
            assertTrue(ModelPartsSystem.get().tryRenderItem(rod, client.field_1724, class_1306.field_6183, pose, buffer, 0, 1f, true));
            assertTrue(buffer.recorded().containsKey(class_1921.method_23580(class_2960.method_60655("punchy", "textures/item/rod.png"))));
            List<float[]> centres = particleCentres(buffer);
            if (!centres.isEmpty()) {
                firstTick = tick;
                first = centres.get(0);
            }
        }
        // Clip time passes 0.12 s on the third tick (0.10 -> 0.15).
        assertEquals(3, firstTick);
        // The posed tip: (4, 0, -16) pixels under the pose translated by (1, 2, 3) blocks.
        assertEquals(1.25f, first[0], 1e-3f);
        assertEquals(2f, first[1], 1e-3f);
        assertEquals(2f, first[2], 1e-3f);
    }

    /** A particle kept in the item's space, with no shader pack, moves with the camera's turn as the world sees it. */
    @Test
    void itemSpaceParticleFollowsTheWorldTurnOfTheCamera(@TempDir Path dir) throws Exception {
        Path assets = dir.resolve("pack/assets/punchy");
        write(assets.resolve("model_parts/rod.json"), """
                {"items": ["minecraft:blaze_rod"], "geometry": "punchy:geo/rod.geo.json", "texture": "punchy:textures/item/rod.png"}""");
        write(assets.resolve("geo/rod.geo.json"), GEO);
        write(assets.resolve("animations/rod.animation.json"), """
                {"animations": {"attack": {"animation_length": 0.5,
                  "timeline": {"0.05": "particle(type=minecraft:flame, bone=tip, lifetime=10, synthetic_world_local=false)"}}}}""");
        Game game = new Game(dir.resolve("run"), List.of(dir.resolve("pack")));
        game.boot();
        TestGame.settle(game);
        ModelPartsParticleSystem.resetArm(class_1306.field_6183);   // an earlier game's particles, kept in the JVM
        TestGame.steps(game, "main=minecraft:blaze_rod", "tick:20", "pitch=30", "tick", "attack", "tick:2", "frame");
        float[] before = particleCentres(game.client.field_1773.handVertexConsumers).get(0);
        game.step("pitch=60");
        game.step("frame");   // the camera looks 45 degrees down: half-way from the last tick's pitch
        float[] after = particleCentres(game.client.field_1773.handVertexConsumers).get(0);

        // How far the camera's forward moved in the world; its length scales with the frame time, its direction not.
        Vector3f turn = new Vector3f(0, 0, 1).rotate(new Quaternionf().rotationYXZ((float) Math.PI, (float) Math.toRadians(-45), 0))
                .sub(new Vector3f(0, 0, 1).rotate(new Quaternionf().rotationYXZ((float) Math.PI, (float) Math.toRadians(-30), 0)));
        assertEquals(0f, after[0] - before[0], 1e-3f);
        assertEquals(turn.z / turn.y, (after[2] - before[2]) / (after[1] - before[1]), 1e-2f);
    }
}
