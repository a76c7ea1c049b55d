/*
 * Hooks ItemRenderer.render so that an item the local player is using is drawn in hand contexts
 * against its cached idle transform, and so creature bucket models can be drawn split through
 * CreatureBucketAnimator. The HEAD injection records the call's stack, context and hand in
 * per-thread slots and may swap PunchyArmRenderer's baseline use transform. The renderModelLists
 * redirect reads those slots, and the RETURN injection restores the previous baseline and clears
 * them. HEAD and RETURN must pair up on every call.
 */
package punchy.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransform;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.render.CreatureBucketAnimator;
import punchy.client.render.PunchyArmRenderer;
import punchy.mixin.client.accessor.ItemRendererInvoker;

@Mixin(ItemRenderer.class)
public class ItemRendererMixin {
    /**
     * Per-thread state carries values from the HEAD injection into the redirects and the RETURN
     * injection of the same render call. The baseline swap is kept per call on a stack, so a
     * nested render's RETURN undoes only its own swap.
     */
    private static final ThreadLocal<Deque<ItemTransform>> PUNCHY_PREV_BASELINE = ThreadLocal.withInitial(LinkedList::new);
    /**
     * Holds one flag per nested render call, true only when that call swapped the baseline, so
     * RETURN knows whether the previous-baseline stack holds an entry for it. That stack is a
     * LinkedList, which, unlike ArrayDeque, accepts null elements, so a null prior baseline can be
     * saved and restored.
     */
    private static final ThreadLocal<Deque<Boolean>> PUNCHY_BASELINE_ACTIVE = ThreadLocal.withInitial(ArrayDeque::new);
    /**
     * These are set at HEAD and read by the renderModelLists redirect, which receives no display
     * context or hand of its own; RETURN removes them.
     */
    private static final ThreadLocal<ItemStack> PUNCHY_CURRENT_STACK = new ThreadLocal<>();
    private static final ThreadLocal<ItemDisplayContext> PUNCHY_DISPLAY_CONTEXT = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> PUNCHY_LEFT_HAND = new ThreadLocal<>();

    @Inject(
        method = "render",
        at = @At("HEAD")
    )
    private void punchy$lockUseDisplayBaseline(ItemStack stack, ItemDisplayContext displayContext,
                                               boolean leftHand, PoseStack poseStack, MultiBufferSource buffer,
                                               int packedLight, int packedOverlay, BakedModel model, CallbackInfo ci) {
        // Pushing false before any early return gives every call exactly one flag for RETURN to
        // pop.
        PUNCHY_BASELINE_ACTIVE.get().push(false);
        PUNCHY_DISPLAY_CONTEXT.set(displayContext);
        PUNCHY_LEFT_HAND.set(leftHand);
        PUNCHY_CURRENT_STACK.set(stack);
        if (stack == null || stack.isEmpty() || model == null) {
            return;
        }
        // Only first- and third-person hand contexts are handled; every other context renders
        // unchanged.
        if (displayContext != ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
            && displayContext != ItemDisplayContext.FIRST_PERSON_LEFT_HAND
            && displayContext != ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
            && displayContext != ItemDisplayContext.THIRD_PERSON_LEFT_HAND) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            return;
        }
        LocalPlayer player = mc.player;
        if (player != null && player.isUsingItem()) {
            ItemStack useStack = player.getUseItem();
            // While this stack is being used, render it against its cached idle transform
            if (useStack != null && !useStack.isEmpty() && ItemStack.isSameItemSameComponents(stack, useStack)) {
                // The idle transform cached by an earlier render of the same stack and context is
                // preferred, with resolveBaselineUseTransform as the fallback. If neither yields
                // one, no swap happens and the flag stays false.
                ItemTransform baseline = PunchyArmRenderer.getCachedIdleTransform(stack, displayContext);
                if (baseline == null) {
                    baseline = PunchyArmRenderer.resolveBaselineUseTransform(stack, displayContext, player);
                }
                if (baseline == null) {
                    return;
                }
                PUNCHY_PREV_BASELINE.get().push(PunchyArmRenderer.getBaselineUseTransform());
                // The false pushed at the start is replaced instead of a second flag being pushed,
                // keeping one flag per call.
                PUNCHY_BASELINE_ACTIVE.get().pop();
                PUNCHY_BASELINE_ACTIVE.get().push(true);
                PunchyArmRenderer.setBaselineUseTransform(baseline);
                return;
            }
        }
        // When the stack is not in use, its model transform for this context is cached, so a later
        // use of that stack has an idle baseline to lock to.
        ItemTransform idle = model.getTransforms().getTransform(displayContext);
        if (idle != null) {
            PunchyArmRenderer.cacheIdleUseTransform(stack, displayContext, idle);
        }
    }

    @Inject(
        method = "render",
        at = @At("RETURN")
    )
    private void punchy$restoreUseDisplayBaseline(ItemStack stack, ItemDisplayContext displayContext,
                                                  boolean leftHand, PoseStack poseStack, MultiBufferSource buffer,
                                                  int packedLight, int packedOverlay, BakedModel model, CallbackInfo ci) {
        // A false flag means nothing was pushed onto the previous-baseline stack, so only the
        // per-call slots are cleared.
        if (!PUNCHY_BASELINE_ACTIVE.get().pop()) {
            PUNCHY_CURRENT_STACK.remove();
            PUNCHY_DISPLAY_CONTEXT.remove();
            PUNCHY_LEFT_HAND.remove();
            return;
        }
        // Restores the baseline saved by the matching HEAD, undoing only this call's swap.
        PunchyArmRenderer.setBaselineUseTransform(PUNCHY_PREV_BASELINE.get().pop());
        PUNCHY_CURRENT_STACK.remove();
        PUNCHY_DISPLAY_CONTEXT.remove();
        PUNCHY_LEFT_HAND.remove();
    }

    // Passes the display transform lookup through unchanged
    @Redirect(
        method = "render",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/block/model/ItemTransforms;getTransform(Lnet/minecraft/world/item/ItemDisplayContext;)Lnet/minecraft/client/renderer/block/model/ItemTransform;"
        ),
        require = 0
    )
    private ItemTransform punchy$neutralizeUseTransform(ItemTransforms transforms, ItemDisplayContext context) {
        // With require = 0, loading does not fail if this call site is not found.
        return transforms.getTransform(context);
    }

    @Redirect(
        method = "render",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/entity/ItemRenderer;renderModelLists(Lnet/minecraft/client/resources/model/BakedModel;Lnet/minecraft/world/item/ItemStack;IILcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;)V"
        )
    )
    private void punchy$renderCreatureBucket(ItemRenderer instance, BakedModel model, ItemStack stack,
                                             int light, int overlay, PoseStack poseStack, VertexConsumer consumer) {
        // When the animator declines, the normal renderModelLists runs through the invoker.
        // Otherwise the split render gets the hand flag saved at HEAD, with a missing flag taken
        // as false.
        ItemDisplayContext context = PUNCHY_DISPLAY_CONTEXT.get();
        if (!CreatureBucketAnimator.shouldAnimate(stack, context)) {
            ((ItemRendererInvoker) instance).punchy$renderModelLists(model, stack, light, overlay, poseStack, consumer);
            return;
        }
        Boolean leftHand = PUNCHY_LEFT_HAND.get();
        CreatureBucketAnimator.renderSplit((ItemRendererInvoker) instance, model, stack, light, overlay, poseStack, consumer,
            leftHand != null && leftHand);
    }
}
