/*
 * Makes the hooked item property report false for the exact stack the local first-person player is
 * using while UseAnimationSuppressor is suppressing or forcing. Blacklisted items keep vanilla
 * behaviour, both when one is in use and when the rendered stack is one. Outside the forced state
 * only class_1819 and class_1835 items are affected.
 */
package punchy.mixin.client;

import net.minecraft.class_10468;
import net.minecraft.class_1268;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1819;
import net.minecraft.class_1835;
import net.minecraft.class_310;
import net.minecraft.class_5498;
import net.minecraft.class_638;
import net.minecraft.class_811;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import punchy.client.render.UseAnimationSuppressor;
import punchy.config.PunchyConfig;

@Mixin(class_10468.class)
public abstract class IsUsingItemPropertyMixin {
    /**
     * Only ever sets false; each early return leaves the vanilla property value.
     */
    @Inject(method = "method_65638(Lnet/minecraft/class_1799;Lnet/minecraft/class_638;Lnet/minecraft/class_1309;ILnet/minecraft/class_811;)Z", at = @At("HEAD"), cancellable = true)
    private void punchy$suppressUseProperty(class_1799 stack, class_638 world, class_1309 entity, int seed, class_811 displayContext, CallbackInfoReturnable<Boolean> cir) {
        // While any player is using a blacklisted item, every stack rendered for that player keeps
        // its vanilla value.
        if (isUsingBlacklistedItem(entity)) return;
        if (shouldSkipBlacklist(stack, entity)) {
            return;
        }

        // Nothing changes unless the suppressor is active or forced.
        if (!UseAnimationSuppressor.isSuppressed() && !UseAnimationSuppressor.isForced()) return;

        if (!(entity instanceof class_1657 player)) return;

        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1690 == null) return;

        class_5498 perspective = mc.field_1690.method_31044();
        if (perspective != class_5498.field_26664) return;
        if (player != mc.field_1724) return;
        if (!player.method_6115()) return;

        class_1799 useStack = player.method_6030();
        if (useStack == null || useStack.method_7960() || stack.method_7960()) return;
        // Compares by reference, so only the very instance being used is affected, not an equal
        // copy.
        if (useStack != stack) return;

        // Used only as a presence check: the used item type must be in one of the hands.
        class_1268 hand = resolveHand(player, stack);
        if (hand == null) return;

        // With suppression alone, only class_1819 and class_1835 items get false; forcing makes
        // every other item false too.
        if (shouldPreserveUseProperties(useStack)) return;

        cir.setReturnValue(false);
    }

    /**
     * True only when all hold: a non-empty blacklisted stack, rendered for the local player, in
     * first person.
     */
    private static boolean shouldSkipBlacklist(class_1799 stack, class_1309 entity) {
        if (stack == null || stack.method_7960()) return false;
        if (!(entity instanceof class_1657 player)) return false;
        if (!PunchyConfig.isItemBlacklisted(stack)) return false;
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1690 == null) return false;
        class_5498 perspective = mc.field_1690.method_31044();
        if (perspective != class_5498.field_26664) return false;
        return mc.field_1724 == player;
    }

    /**
     * Checks any player in any perspective, unlike shouldSkipBlacklist.
     */
    private static boolean isUsingBlacklistedItem(class_1309 entity) {
        if (!(entity instanceof class_1657 player)) return false;
        if (!player.method_6115()) return false;
        class_1799 useStack = player.method_6030();
        return PunchyConfig.isItemBlacklisted(useStack);
    }

    /**
     * Matches by item type rather than stack, checking the main hand first, so the same item in
     * both hands gives field_5808.
     */
    private static class_1268 resolveHand(class_1657 player, class_1799 stack) {
        if (stack == null) return null;
        class_1799 main = player.method_6047();
        class_1799 off = player.method_6079();

        if (!main.method_7960() && main.method_7909() == stack.method_7909()) {
            return class_1268.field_5808;
        }
        if (!off.method_7960() && off.method_7909() == stack.method_7909()) {
            return class_1268.field_5810;
        }
        return null;
    }

    /**
     * Returns false for empty stacks, class_1819 and class_1835 items, or when forced; true
     * otherwise.
     */
    private static boolean shouldPreserveUseProperties(class_1799 stack) {
        if (stack == null || stack.method_7960()) return false;
        if (stack.method_7909() instanceof class_1819) return false;
        if (stack.method_7909() instanceof class_1835) return false;
        if (UseAnimationSuppressor.isForced()) {
            return false;
        }
        return true;
    }
}
