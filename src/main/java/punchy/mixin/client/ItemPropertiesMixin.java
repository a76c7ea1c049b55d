/*
 * Wraps the item model property functions behind use poses (bow and crossbow pull, pulling,
 * fishing rod cast, use duration, use blink and the other suppressed flags). Their values come
 * from the mod's own calculations and, for the local player in first person, can be held at zero
 * while its use animation plays. The getProperty hook wraps each returned function whose path is
 * use-related. Each evaluation then goes through handleUseProperty, which tries a per-path compute
 * method and falls back to the vanilla function when that returns null. Shared state lives in
 * UseAnimationSuppressor: the recorded release and mesh start points, and the suppressed and
 * forced flags. shouldSuppress can switch suppression on, and the compute methods clear the start
 * points once the local player stops using an item.
 */
package punchy.mixin.client;

import java.util.Set;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.renderer.item.ItemPropertyFunction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TridentItem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.render.UseAnimationSuppressor;
import punchy.config.PunchyConfig;
import punchy.mixin.client.accessor.PlayerFishingAccessor;

@Mixin(ItemProperties.class)
public class ItemPropertiesMixin {
    // Item model properties that are forced to zero while a first-person use animation is suppressed
    private static final Set<String> SUPPRESSED_USE_PROPERTIES = Set.of(
        "pulling",
        "charged",
        "firework",
        "throwing",
        "blocking",
        "cast",
        "brushing"
    );

    /**
     * Runs on each getProperty return. Only the path of the id is compared, so a property with the
     * same path under any namespace is wrapped too; null functions and other paths are returned
     * unchanged.
     */
    @Inject(method = "getProperty", at = @At("RETURN"), cancellable = true)
    private static void punchy$wrapUseProperties(ItemStack stack, ResourceLocation id, CallbackInfoReturnable<ItemPropertyFunction> cir) {
        ItemPropertyFunction original = cir.getReturnValue();
        if (original == null || id == null) {
            return;
        }
        if (!isUseRelatedProperty(id)) {
            return;
        }
        String path = id.getPath();
        // The path is captured once here, so each later evaluation dispatches on a plain string
        // instead of rereading the id.
        ItemPropertyFunction wrapped = (valueStack, level, entity, seed) ->
            handleUseProperty(path, original, valueStack, level, entity, seed);
        cir.setReturnValue(wrapped);
    }

    /**
     * Each path-specific block returns its override when it is non-null. A null override falls
     * through to the generic suppression check and then to the vanilla function, so a compute
     * method returning null means "vanilla unless suppressed".
     */
    private static float handleUseProperty(String path, ItemPropertyFunction original,
                                           ItemStack stack, ClientLevel level,
                                           LivingEntity entity, int seed) {
        if (original == null) {
            return 0.0f;
        }
        // A blacklisted stack held by the local first-person player keeps every vanilla value,
        // before any override or suppression is tried.
        if (shouldSkipBlacklist(stack, entity)) {
            return original.call(stack, level, entity, seed);
        }
        if ("use_duration".equals(path)) {
            Float override = computeUseDuration(stack, level, entity);
            if (override != null) {
                return override;
            }
        }
        if ("use_blink".equals(path)) {
            Float override = computeUseBlink(stack, level, entity);
            if (override != null) {
                return override;
            }
        }
        // Bows and crossbows use separate formulas; any other item with a pull property skips both
        // and reaches the fallback.
        if ("pull".equals(path)) {
            if (stack != null && stack.getItem() instanceof BowItem) {
                Float override = computeBowPull(stack, level, entity);
                if (override != null) {
                    return override;
                }
            }
            if (stack != null && stack.getItem() instanceof CrossbowItem) {
                Float override = computeCrossbowPull(stack, level, entity);
                if (override != null) {
                    return override;
                }
            }
        }
        if ("pulling".equals(path)) {
            if (stack != null && (stack.getItem() instanceof BowItem || stack.getItem() instanceof CrossbowItem)) {
                Float override = computePulling(stack, entity);
                if (override != null) {
                    return override;
                }
            }
        }
        // A positive vanilla cast value wins, and the hook-based check runs only when vanilla
        // reports zero.
        if ("cast".equals(path)) {
            if (stack != null && stack.getItem() instanceof FishingRodItem) {
                float orig = original.call(stack, level, entity, seed);
                if (orig > 0.0f) {
                    return orig;
                }
                Float override = computeFishingRodCast(stack, entity);
                if (override != null) {
                    return override;
                }
            }
        }
        // Any suppressed flag reads as zero while shouldSuppress holds, except the fishing rod
        // cast, which keeps its vanilla value.
        if (SUPPRESSED_USE_PROPERTIES.contains(path) && shouldSuppress(stack, entity)) {
            if ("cast".equals(path) && stack != null && stack.getItem() instanceof FishingRodItem) {
                return original.call(stack, level, entity, seed);
            }
            return 0.0f;
        }
        return original.call(stack, level, entity, seed);
    }

    /**
     * Decides which paths get wrapped at all; a path outside this check never reaches
     * handleUseProperty.
     */
    private static boolean isUseRelatedProperty(ResourceLocation id) {
        String path = id.getPath();
        return "use_duration".equals(path)
            || "use_blink".equals(path)
            || "pull".equals(path)
            || SUPPRESSED_USE_PROPERTIES.contains(path);
    }

    /**
     * For a player, returns 1 when a fishing hook exists and the stack matches the main or off
     * hand by item and components, and 0 otherwise. For a non-player it returns null, so the
     * caller uses vanilla.
     */
    private static Float computeFishingRodCast(ItemStack stack, LivingEntity entity) {
        if (stack == null || stack.isEmpty() || !(stack.getItem() instanceof FishingRodItem)) {
            return null;
        }
        if (entity instanceof Player player) {
            if (((PlayerFishingAccessor) player).punchy$getFishing() == null) {
                return 0.0f;
            }
            ItemStack main = player.getMainHandItem();
            if (!main.isEmpty() && ItemStack.isSameItemSameComponents(main, stack)) {
                return 1.0f;
            }
            ItemStack off = player.getOffhandItem();
            if (!off.isEmpty() && ItemStack.isSameItemSameComponents(off, stack)) {
                return 1.0f;
            }
            return 0.0f;
        }
        return null;
    }

    /**
     * Reports 1 only while the entity is using an item of the same Item type as this stack,
     * comparing items and not components. Every other case, including suppression, reads 0.
     */
    private static Float computePulling(ItemStack stack, LivingEntity entity) {
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        if (entity == null) {
            return 0.0f;
        }
        if (shouldSuppress(stack, entity)) {
            return 0.0f;
        }
        if (!entity.isUsingItem()) {
            return 0.0f;
        }
        ItemStack useStack = entity.getUseItem();
        if (useStack == null || useStack.isEmpty() || useStack.getItem() != stack.getItem()) {
            return 0.0f;
        }
        return 1.0f;
    }

    /**
     * Gives the bow pull as draw ticks over 20. A non-player entity gets null and therefore the
     * vanilla value.
     */
    private static Float computeBowPull(ItemStack stack, ClientLevel level, LivingEntity entity) {
        if (stack == null || stack.isEmpty() || !(stack.getItem() instanceof BowItem)) {
            return null;
        }
        if (entity == null) {
            return 0.0f;
        }
        if (shouldSuppress(stack, entity)) {
            return 0.0f;
        }
        if (entity instanceof Player player) {
            // The recorded start points belong to the local player's draw.
            boolean local = player == Minecraft.getInstance().player;
            if (!player.isUsingItem()) {
                // The local player not using the item clears the recorded start points, so the
                // next draw measures from fresh values.
                if (local) {
                    UseAnimationSuppressor.clearReleaseStart();
                    UseAnimationSuppressor.clearMeshStart();
                }
                return 0.0f;
            }
            // The loose match compares only the item, so another bow stack of the same item still
            // counts as the one in use.
            if (!matchesUseStackLoose(player, stack)) {
                return 0.0f;
            }
            int remaining = player.getUseItemRemainingTicks();
            int startRemaining = local ? UseAnimationSuppressor.getReleaseStartRemainingTicks() : -1;
            long startTick = local ? UseAnimationSuppressor.getReleaseStartTick() : -1;
            // Ticks since the recorded release start, or since vanilla's use start if none was
            // recorded (always so for another player). For example, a start at 60 remaining with
            // 30 now remaining gives 30 ticks, and 30 / 20 gives a pull of 1.5.
            int elapsed = (startTick >= 0 && startRemaining >= 0)
                ? Math.max(0, startRemaining - remaining)
                : stack.getUseDuration(player) - remaining;
            return elapsed / 20.0f;
        }
        return null;
    }

    /**
     * Returns null, and so the vanilla value, when the stack is blacklisted for the local
     * first-person view, when the player is not using it or uses another item, or for a
     * non-player. Suppression reads 0.
     */
    private static Float computeCrossbowPull(ItemStack stack, ClientLevel level, LivingEntity entity) {
        if (shouldSkipBlacklist(stack, entity)) {
            return null;
        }
        if (shouldSuppress(stack, entity)) {
            return 0.0f;
        }
        if (entity instanceof Player player) {
            boolean local = player == Minecraft.getInstance().player;
            if (!player.isUsingItem()) {
                if (local) {
                    UseAnimationSuppressor.clearReleaseStart();
                    UseAnimationSuppressor.clearMeshStart();
                }
                return null;
            }
            if (!matchesUseStackLoose(player, stack)) {
                return null;
            }
            // A charged crossbow never shows a pull, whatever the use ticks say.
            if (CrossbowItem.isCharged(stack)) {
                return 0.0f;
            }
            int chargeDuration = CrossbowItem.getChargeDuration(stack, player);
            if (chargeDuration <= 0) {
                return 0.0f;
            }
            int remaining = player.getUseItemRemainingTicks();
            int totalUse = stack.getUseDuration(player);
            // endRemaining is the remaining-tick count at which charging completes; with a use
            // duration of 100 and a charge of 25 it is 75.
            int endRemaining = Math.max(0, totalUse - chargeDuration);
            int meshStartRemaining = local ? UseAnimationSuppressor.getMeshStartRemainingTicks() : -1;
            // Rescale the remaining charge window from the point the mesh animation started
            if (meshStartRemaining >= 0 && meshStartRemaining <= totalUse && meshStartRemaining >= endRemaining) {
                // Example: a mesh start at 90 and an end at 75 give a window of 15; with 84
                // remaining, 6 ticks have passed and progress is 0.4. The floor of 1 avoids
                // dividing by zero when both points coincide.
                int window = Math.max(1, meshStartRemaining - endRemaining);
                int shownElapsed = Math.max(0, meshStartRemaining - remaining);
                float progress = (float) shownElapsed / window;
                if (progress < 0.0f) {
                    progress = 0.0f;
                }
                if (progress > 1.0f) {
                    progress = 1.0f;
                }
                return progress;
            }
            // Without a mesh start, the recorded release start is rescaled the same way, and only
            // when it lies between the charge end and the full use duration.
            int startRemaining = local ? UseAnimationSuppressor.getReleaseStartRemainingTicks() : -1;
            long startTick = local ? UseAnimationSuppressor.getReleaseStartTick() : -1;
            if (startTick >= 0 && startRemaining >= 0 && startRemaining <= totalUse && startRemaining >= endRemaining) {
                int window = Math.max(1, startRemaining - endRemaining);
                int shownElapsed = Math.max(0, startRemaining - remaining);
                float progress = (float) shownElapsed / window;
                if (progress < 0.0f) {
                    progress = 0.0f;
                }
                if (progress > 1.0f) {
                    progress = 1.0f;
                }
                return progress;
            }
            // The last resort is elapsed over charge duration, which is not clamped and exceeds 1
            // once the charge time has passed.
            int elapsed = totalUse - remaining;
            return elapsed / (float) chargeDuration;
        }
        return null;
    }

    /**
     * Gives use time as ticks over 20. It reads 0 while the bow clip gate holds or use is
     * suppressed. It returns null, and so the vanilla value, when the player is not using an item
     * or the stack differs from the one in use by item or components.
     */
    private static Float computeUseDuration(ItemStack stack, ClientLevel level, LivingEntity entity) {
        if (shouldSkipBlacklist(stack, entity)) {
            return null;
        }
        if (shouldGateUseDuration(entity)) {
            return 0.0f;
        }
        if (shouldSuppress(stack, entity)) {
            return 0.0f;
        }
        if (entity instanceof Player player) {
            if (!player.isUsingItem()) {
                if (player == Minecraft.getInstance().player) {
                    UseAnimationSuppressor.clearReleaseStart();
                    UseAnimationSuppressor.clearMeshStart();
                }
                return null;
            }
            if (!matchesUseStack(player, stack)) {
                return null;
            }
            // When a release start is recorded, remaining ticks are derived from game time, so the
            // value keeps advancing from that start.
            int remaining = resolveRemainingTicks(player, level);
            int elapsed = stack.getUseDuration(player) - remaining;
            return elapsed / 20.0f;
        }
        return null;
    }

    /**
     * Uses the same gating and fallbacks as computeUseDuration, except the bow clip gate.
     */
    private static Float computeUseBlink(ItemStack stack, ClientLevel level, LivingEntity entity) {
        if (shouldSkipBlacklist(stack, entity)) {
            return null;
        }
        if (shouldSuppress(stack, entity)) {
            return 0.0f;
        }
        if (entity instanceof Player player) {
            if (!player.isUsingItem()) {
                if (player == Minecraft.getInstance().player) {
                    UseAnimationSuppressor.clearReleaseStart();
                    UseAnimationSuppressor.clearMeshStart();
                }
                return null;
            }
            if (!matchesUseStack(player, stack)) {
                return null;
            }
            int remaining = resolveRemainingTicks(player, level);
            // Cycles every 10 remaining ticks: with 37 remaining, 37 % 10 is 7 and the result is
            // 0.7.
            return (remaining % 10) / 10.0f;
        }
        return null;
    }

    /**
     * Only the local player in first person, using an item of the same kind as this stack, can be
     * suppressed. It never applies while the item in use is blacklisted or while
     * shouldPreserveUseProperties keeps the stack's values. Evaluating it can switch suppression
     * on as a side effect.
     */
    private static boolean shouldSuppress(ItemStack stack, LivingEntity entity) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        if (isUsingBlacklistedItem(entity)) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.options == null || mc.options.getCameraType() != CameraType.FIRST_PERSON) {
            return false;
        }
        if (!(entity instanceof Player player) || mc.player != player) {
            return false;
        }
        if (!player.isUsingItem() || !matchesUseStackLoose(player, stack)) {
            return false;
        }
        if (shouldPreserveUseProperties(stack)) {
            return false;
        }
        // Start suppressing when the handed use clip drives the mesh animation itself
        if (UseAnimationSuppressor.getReleaseStartTick() < 0 && !UseAnimationSuppressor.isSuppressed()) {
            InteractionHand hand = player.getUsedItemHand();
            // Suppression is switched on only for a bow or an uncharged crossbow whose handed use
            // clip carries a trigger effect; the crossbow also accepts suppress_mesh_animation.
            if (stack.getItem() instanceof BowItem) {
                AnimationClip clip = PunchyAnimationManager.resolveHandedClip("use_bow", mc, hand);
                if (clip != null && (clip.hasEffectAny("start_mesh_animation")
                    || clip.hasEffectAny("loadstart")
                    || clip.hasEffectAny("load_start"))) {
                    UseAnimationSuppressor.suppress();
                }
            } else if (stack.getItem() instanceof CrossbowItem && !CrossbowItem.isCharged(stack)) {
                AnimationClip clip = PunchyAnimationManager.resolveHandedClip("use_crossbow", mc, hand);
                if (clip != null && (clip.hasEffectAny("start_mesh_animation")
                    || clip.hasEffectAny("loadstart")
                    || clip.hasEffectAny("load_start")
                    || clip.hasEffectAny("suppress_mesh_animation"))) {
                    UseAnimationSuppressor.suppress();
                }
            }
        }
        // The two gates report suppression even when both flags are off; otherwise the suppressed
        // or forced flag decides.
        if (shouldGateUseDuration(entity) || shouldGateCrossbowCharge(stack, entity)) {
            return true;
        }
        return UseAnimationSuppressor.isSuppressed() || UseAnimationSuppressor.isForced();
    }

    /**
     * True means leave vanilla values alone. Shields, tridents, bows and crossbows are never
     * preserved, and any other item is preserved unless suppression is forced.
     */
    private static boolean shouldPreserveUseProperties(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        if (stack.getItem() instanceof ShieldItem || stack.getItem() instanceof TridentItem) {
            return false;
        }
        if (UseAnimationSuppressor.isForced()) {
            return false;
        }
        return !(stack.getItem() instanceof BowItem) && !(stack.getItem() instanceof CrossbowItem);
    }

    /**
     * True while the local first-person player's playing pose clip is named use_bow and has a
     * trigger effect not yet active at the clip's current time, so use time holds at 0 until the
     * trigger is reached. The stack is not examined.
     */
    private static boolean shouldGateUseDuration(LivingEntity entity) {
        if (isUsingBlacklistedItem(entity)) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.options == null || mc.options.getCameraType() != CameraType.FIRST_PERSON) {
            return false;
        }
        if (!(entity instanceof Player player) || mc.player != player) {
            return false;
        }
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return false;
        }
        if (!PunchyAnimationManager.isClipNamed(clip, "use_bow")) {
            return false;
        }
        boolean hasTrigger = clip.hasEffectAny("start_mesh_animation")
            || clip.hasEffectAny("loadstart")
            || clip.hasEffectAny("load_start");
        if (!hasTrigger) {
            return false;
        }
        float time = PunchyAnimationManager.POSE_HANDLER.getCurrentTime();
        boolean started = clip.isEffectActive("start_mesh_animation", time)
            || clip.isEffectActive("loadstart", time)
            || clip.isEffectActive("load_start", time);
        return !started;
    }

    /**
     * Holds an uncharged crossbow's properties at zero while suppression is on and no release
     * start has been recorded yet.
     */
    private static boolean shouldGateCrossbowCharge(ItemStack stack, LivingEntity entity) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        if (!(stack.getItem() instanceof CrossbowItem)) {
            return false;
        }
        if (CrossbowItem.isCharged(stack)) {
            return false;
        }
        return UseAnimationSuppressor.isSuppressed() && UseAnimationSuppressor.getReleaseStartTick() < 0;
    }

    /**
     * Strict match on the same item and the same components as the stack in use, used for
     * use_duration and use_blink.
     */
    private static boolean matchesUseStack(Player player, ItemStack stack) {
        if (player == null || stack == null || stack.isEmpty()) {
            return false;
        }
        ItemStack useStack = player.getUseItem();
        if (useStack == null || useStack.isEmpty()) {
            return false;
        }
        return ItemStack.isSameItemSameComponents(useStack, stack);
    }

    /**
     * Loose match on item type only, used for pull, pulling and the suppression check.
     */
    private static boolean matchesUseStackLoose(Player player, ItemStack stack) {
        if (player == null || stack == null || stack.isEmpty()) {
            return false;
        }
        ItemStack useStack = player.getUseItem();
        if (useStack == null || useStack.isEmpty()) {
            return false;
        }
        return useStack.getItem() == stack.getItem();
    }

    /**
     * True only for a non-empty blacklisted stack rendered for the local player in first person;
     * callers then keep vanilla values.
     */
    private static boolean shouldSkipBlacklist(ItemStack stack, LivingEntity entity) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        if (!(entity instanceof Player player)) {
            return false;
        }
        if (!PunchyConfig.isItemBlacklisted(stack)) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.options == null || mc.options.getCameraType() != CameraType.FIRST_PERSON) {
            return false;
        }
        return mc.player == player;
    }

    /**
     * Checks the item being used, not the stack being rendered, so using a blacklisted item
     * disables suppression and the use-duration gate for every stack.
     */
    private static boolean isUsingBlacklistedItem(LivingEntity entity) {
        if (!(entity instanceof Player player)) {
            return false;
        }
        if (!player.isUsingItem()) {
            return false;
        }
        ItemStack useStack = player.getUseItem();
        return PunchyConfig.isItemBlacklisted(useStack);
    }

    /**
     * Derives remaining ticks from game time since the recorded release start, clamped at zero.
     * For example, 60 at start minus 15 elapsed gives 45. It uses the player's own count when no
     * start is recorded, the level is null or the player is not the local one.
     */
    private static int resolveRemainingTicks(Player player, ClientLevel level) {
        if (player == null) {
            return 0;
        }
        long start = UseAnimationSuppressor.getReleaseStartTick();
        // Another player's ticks are never rebased on the local player's recorded start.
        if (start < 0 || level == null || player != Minecraft.getInstance().player) {
            return player.getUseItemRemainingTicks();
        }
        long elapsed = Math.max(0L, level.getGameTime() - start);
        int startRemaining = UseAnimationSuppressor.getReleaseStartRemainingTicks();
        if (startRemaining >= 0) {
            return Math.max(0, startRemaining - (int) elapsed);
        }
        return player.getUseItemRemainingTicks();
    }
}
