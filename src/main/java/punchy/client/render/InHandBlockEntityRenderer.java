package punchy.client.render;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1921;
import net.minecraft.class_2350;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_630;
import net.minecraft.class_746;
import net.minecraft.class_7833;
import net.minecraft.class_804;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import punchy.client.animation.PunchyAnimationManager;
import punchy.config.PunchyConfig;

/**
 * Draws held blocks that have a block-entity look: an enchanting table with its book floating
 * above the hand, and pistons. Each is drawn as a textured block under the game's held-block
 * display transform. Also holds the small model helpers the other in-hand renderers share.
 */
public final class InHandBlockEntityRenderer {
    /**
     * The game's display transform for a block held in third person: turned 75 and 45 degrees,
     * lifted 2.5 pixels, at 0.375 scale.
     */
    static final class_804 HELD_BLOCK_DISPLAY = new class_804(new Vector3f(75f, 45f, 0f), new Vector3f(0f, 2.5f / 16f, 0f), new Vector3f(0.375f, 0.375f, 0.375f));

    private static final class_2960 BOOK_TEXTURE = class_2960.method_60655("minecraft", "textures/entity/enchanting_table_book.png");
    private static final class_630 BOOK = box(0, 10, -3f, -4f, -1f, 6f, 8f, 2f, 64f, 32f);
    /**
     * The book floats this far above the held pivot, bobbing by a hundredth of a block and turning
     * two degrees a tick.
     */
    private static final float BOOK_LIFT = 0.35f;
    private static final float BOOK_SCALE = 0.5f;
    private static final EnumMap<class_1306, Matrix4f> HELD_PIVOT = new EnumMap<>(class_1306.class);

    private InHandBlockEntityRenderer() {
    }

    /**
     * Records the pose at the item's pivot for the arm, for this frame's draw of that arm.
     */
    public static void updateHeldPivot(class_746 player, class_1306 arm, class_4587 poseStack) {
        if (arm == null || poseStack == null) return;
        HELD_PIVOT.put(arm, new Matrix4f(poseStack.method_23760().method_23761()));
    }

    /**
     * Draws the stack when it is one of the supported blocks and its model is not turned off in
     * the config. True when drawn.
     */
    public static boolean renderIfSupported(class_1799 stack, class_746 player, class_1306 arm, class_4587 poseStack, class_4597 buffer, int light, float partialTicks) {
        Matrix4f pivot = arm == null ? null : HELD_PIVOT.remove(arm);
        if (stack == null || stack.method_7960() || poseStack == null || buffer == null) return false;
        boolean enchantingTable = stack.method_31574(class_1802.field_8657) && !PunchyConfig.disableEnchantingTableModels();
        boolean stickyPiston = stack.method_31574(class_1802.field_8105);
        boolean piston = (stack.method_31574(class_1802.field_8249) || stickyPiston) && !PunchyConfig.disablePistonModels();
        if (!enchantingTable && !piston) return false;
        boolean leftArm = arm == class_1306.field_6182;
        class_4588 consumer = buffer.getBuffer(class_1921.method_23578(class_1059.field_5275));
        poseStack.method_22903();
        HELD_BLOCK_DISPLAY.method_3392(leftArm, poseStack);
        poseStack.method_46416(-0.5f, -0.5f, -0.5f);
        if (enchantingTable) {
            renderBlock(poseStack, consumer, light, 12f, "enchanting_table_top", "enchanting_table_side", "enchanting_table_bottom");
        } else {
            renderBlock(poseStack, consumer, light, 16f, stickyPiston ? "piston_top_sticky" : "piston_top", "piston_side", "piston_bottom");
        }
        poseStack.method_22909();
        if (enchantingTable) {
            renderBook(pivot != null ? pivot : poseStack.method_23760().method_23761(), player, buffer, light, partialTicks);
        }
        return true;
    }

    private static void renderBook(Matrix4f pivot, class_746 player, class_4597 buffer, int light, float partialTicks) {
        float time = (player != null ? player.field_6012 : 0) + partialTicks;
        class_4587 book = new class_4587();
        book.method_23760().method_23761().set(pivot);
        book.method_46416(0f, BOOK_LIFT + 0.01f * (float) Math.sin(time * 0.1f), 0f);
        book.method_22907(class_7833.field_40716.rotationDegrees(time * 2f));
        book.method_22905(BOOK_SCALE, BOOK_SCALE, BOOK_SCALE);
        BOOK.method_22698(book, buffer.getBuffer(class_1921.method_23578(BOOK_TEXTURE)), light, class_4608.field_21444);
    }

    /**
     * A block-space box from the floor to the given height in pixels, each face showing its block
     * texture from the block atlas.
     */
    private static void renderBlock(class_4587 poseStack, class_4588 consumer, int light, float heightPixels, String top, String side, String bottom) {
        class_1059 atlas = class_310.method_1551().method_1554().method_24153(class_1059.field_5275);
        class_1058 topSprite = atlas.method_4608(class_2960.method_60655("minecraft", "block/" + top));
        class_1058 sideSprite = atlas.method_4608(class_2960.method_60655("minecraft", "block/" + side));
        class_1058 bottomSprite = atlas.method_4608(class_2960.method_60655("minecraft", "block/" + bottom));
        class_4587.class_4665 entry = poseStack.method_23760();
        float h = heightPixels / 16f;
        face(entry, consumer, light, topSprite, 0f, 1f, 0f, new float[][]{{0, h, 0}, {0, h, 1}, {1, h, 1}, {1, h, 0}});
        face(entry, consumer, light, bottomSprite, 0f, -1f, 0f, new float[][]{{0, 0, 1}, {0, 0, 0}, {1, 0, 0}, {1, 0, 1}});
        face(entry, consumer, light, sideSprite, 0f, 0f, -1f, new float[][]{{1, h, 0}, {1, 0, 0}, {0, 0, 0}, {0, h, 0}});
        face(entry, consumer, light, sideSprite, 0f, 0f, 1f, new float[][]{{0, h, 1}, {0, 0, 1}, {1, 0, 1}, {1, h, 1}});
        face(entry, consumer, light, sideSprite, -1f, 0f, 0f, new float[][]{{0, h, 0}, {0, 0, 0}, {0, 0, 1}, {0, h, 1}});
        face(entry, consumer, light, sideSprite, 1f, 0f, 0f, new float[][]{{1, h, 1}, {1, 0, 1}, {1, 0, 0}, {1, h, 0}});
    }

    /**
     * One quad, corners from top-left counter-clockwise, with the sprite's full UV range.
     */
    private static void face(class_4587.class_4665 entry, class_4588 consumer, int light, class_1058 sprite, float nx, float ny, float nz, float[][] corners) {
        float[][] uv = {{sprite.method_4594(), sprite.method_4593()}, {sprite.method_4594(), sprite.method_4575()},
                {sprite.method_4577(), sprite.method_4575()}, {sprite.method_4577(), sprite.method_4593()}};
        for (int i = 0; i < 4; i++) {
            consumer.method_22918(entry.method_23761(), corners[i][0], corners[i][1], corners[i][2]).method_1336(255, 255, 255, 255)
                    .method_22913(uv[i][0], uv[i][1]).method_22922(class_4608.field_21444).method_60803(light)
                    .method_60831(entry, nx, ny, nz);
        }
    }

    /**
     * A part holding one box-unwrapped cuboid, in model pixels.
     */
    static class_630 box(int u, int v, float x, float y, float z, float sizeX, float sizeY, float sizeZ, float textureWidth, float textureHeight) {
        List<class_630.class_628> cuboids = new ArrayList<>();
        cuboids.add(new class_630.class_628(u, v, x, y, z, sizeX, sizeY, sizeZ, 0f, 0f, 0f, false, textureWidth, textureHeight, EnumSet.allOf(class_2350.class)));
        return new class_630(cuboids, new LinkedHashMap<>());
    }

    /**
     * Sets a part's pivot (pixels) and rotation (radians) as its rest pose.
     */
    static class_630 posed(class_630 part, float pivotX, float pivotY, float pivotZ, float pitch, float yaw, float roll) {
        part.field_3657 = pivotX;
        part.field_3656 = pivotY;
        part.field_3655 = pivotZ;
        part.field_3654 = pitch;
        part.field_3675 = yaw;
        part.field_3674 = roll;
        part.method_41918(part.method_32084());
        return part;
    }

    /**
     * A part with no boxes of its own holding the given parts.
     */
    static class_630 group(class_630... parts) {
        Map<String, class_630> children = new LinkedHashMap<>();
        for (class_630 part : parts) {
            children.put("part" + children.size(), part);
        }
        return new class_630(new ArrayList<>(), children);
    }

    /**
     * Whether the hand is held by the left arm, from the local player's main arm.
     */
    static boolean isLeftArm(class_1268 hand) {
        return PunchyAnimationManager.getUseArm(class_310.method_1551(), hand) == class_1306.field_6182;
    }
}
