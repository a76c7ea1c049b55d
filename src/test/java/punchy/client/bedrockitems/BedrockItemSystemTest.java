/*
 * Runs BedrockItemSystem in a test game against a pack that maps an item to Bedrock geometry, a
 * texture and an animation file whose clips are chosen per action. The local tick helper advances
 * world time and then the system's own tick. Rendering records vertices and particles into a
 * buffer that the tests inspect. The geometry, the pack layout and the particle lookup come from
 * ModelPartsSystemTest. One test reads the rod's position in the idle and use clips from the drawn
 * vertices; the other counts the particles the clip's timeline emits as the idle action loops it.
 */
package punchy.client.bedrockitems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static punchy.client.modelparts.ModelPartsSystemTest.GEO;
import static punchy.client.modelparts.ModelPartsSystemTest.pack;
import static punchy.client.modelparts.ModelPartsSystemTest.particleCentres;
import static punchy.client.modelparts.ModelPartsSystemTest.write;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.TestGame;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.modelparts.ModelPartsParticleSystem;
import punchy.config.PunchyConfig;

/** A Bedrock item from a pack, animated by its own clips: idle, then the use clip while the item is used. */
class BedrockItemSystemTest {
    /**
     * Vertices drawn with the rod's texture are recorded under this layer, which drawnX looks up.
     */
    private static final class_1921 ROD_LAYER = class_1921.method_23580(class_2960.method_60655("punchy", "textures/item/rod.png"));

    private static float drawnX(class_310 client, class_1799 rod) {
        class_4597.class_4598 buffer = new class_4597.class_4598();
        // Fails the test if the system does not handle this item. The x of the first vertex on the
        // rod's layer is compared against the rest value.
        assertTrue(BedrockItemSystem.get().tryRenderItem(rod, client.field_1724, class_1306.field_6183, new class_4587(), buffer, 0, 1f, false));
        return buffer.recorded().get(ROD_LAYER).get(0).x;
    }

    private static void tick(class_310 client, int ticks) {
        for (int i = 0; i < ticks; i++) {
            // World time moves first, so each call to the system's tick sees a new game tick.
            client.field_1687.time++;
            BedrockItemSystem.get().tick(client);
        }
    }

    @Test
    void loadsFromPackAndPlaysItsClipPerAction(@TempDir Path runDir) throws IOException {
        // The definition plays sway while idle and charge while the item is in use, both from the
        // one animation file.
        write(pack(runDir).resolve("bedrock_items/rod.json"), """
                {"items": ["minecraft:blaze_rod"], "geometry": "punchy:geo/rod.geo.json", "texture": "punchy:textures/item/rod.png",
                 "animation_file": "punchy:animations/rod_item.animation.json",
                 "animations": [{"type": "idle", "animation": "sway"}, {"type": "useItem", "animation": "charge"}]}""");
        write(pack(runDir).resolve("geo/rod.geo.json"), GEO);
        // sway moves the rod 10 pixels along x per second; charge holds it 8 pixels the other way.
        write(pack(runDir).resolve("animations/rod_item.animation.json"), """
                {"animations": {"sway": {"loop": true, "animation_length": 1.0, "bones": {"rod": {"position": {"0.0": [0, 0, 0], "1.0": [10, 0, 0]}}}},
                                "charge": {"loop": true, "animation_length": 1.0, "bones": {"rod": {"position": [-8, 0, 0]}}}}}""");
        class_310 client = TestGame.start(runDir);
        PunchyConfig.load();
        PunchyAnimationManager.setAnimationSpeed(1f);
        BedrockItemSystem.get().onResourceReload(client.method_1478());
        class_1799 rod = new class_1799(class_1802.field_8894);
        client.field_1724.method_6122(class_1268.field_5808, rod);
        // The held item is settled, and the rest position is then measured before any tick.
        TestGame.settleHeldItems(client);

        float rest = drawnX(client, rod);
        // Past the 0.15 s blend-in: 0.30 s into sway, 3 pixels.
        tick(client, 6);
        // Geometry positions are in sixteenths of a block, so 3 pixels move the vertex by 3/16.
        assertEquals(rest + 3f / 16f, drawnX(client, rod), 1e-4f);

        // Marks the main hand as using the rod, which switches the action to useItem.
        client.field_1724.usingItem = true;
        client.field_1724.activeHand = class_1268.field_5808;
        client.field_1724.activeItem = rod;
        tick(client, 4);
        // Four ticks, 0.2 s, move the rod to charge's constant -8 pixels, which is -8/16 from
        // rest.
        assertEquals(rest - 8f / 16f, drawnX(client, rod), 1e-4f);
    }

    @Test
    void aClipLoopedForItsActionEmitsItsParticleEveryCycle(@TempDir Path runDir) throws IOException {
        write(pack(runDir).resolve("bedrock_items/rod.json"), """
                {"items": ["minecraft:blaze_rod"], "geometry": "punchy:geo/rod.geo.json", "texture": "punchy:textures/item/rod.png",
                 "animation_file": "punchy:animations/rod_item.animation.json", "animations": [{"type": "idle", "animation": "glow"}]}""");
        write(pack(runDir).resolve("geo/rod.geo.json"), GEO);
        // The clip itself does not loop; the idle action loops it.
        write(pack(runDir).resolve("animations/rod_item.animation.json"), """
                {"animations": {"glow": {"animation_length": 0.5, "bones": {"rod": {"position": [0, 0, 0]}},
                  "timeline": {"0.0": "particle(type=minecraft:flame, bone=tip)"}}}}""");
        class_310 client = TestGame.start(runDir);
        PunchyConfig.load();
        PunchyAnimationManager.setAnimationSpeed(1f);
        BedrockItemSystem.get().onResourceReload(client.method_1478());
        // Clears the right arm's particles, static state an earlier test may have left behind.
        ModelPartsParticleSystem.resetArm(class_1306.field_6183);
        class_1799 rod = new class_1799(class_1802.field_8894);
        client.field_1724.method_6122(class_1268.field_5808, rod);
        TestGame.settleHeldItems(client);

        int particles = 0;
        // Two cycles: the flame at the start of each, living 1.1 s.
        for (int tick = 0; tick < 14; tick++) {
            tick(client, 1);
            class_4597.class_4598 buffer = new class_4597.class_4598();
            BedrockItemSystem.get().tryRenderItem(rod, client.field_1724, class_1306.field_6183, new class_4587(), buffer, 0, 1f, true);
            // Only the count from the last frame is kept and checked.
            particles = particleCentres(buffer).size();
        }
        assertEquals(2, particles);
    }
}
