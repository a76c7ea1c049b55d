/*
 * Each tick first checks the mining fallback clip, then takes one pending swing and its hand from
 * AttackActionTracker and picks a clip for it. Swings with a stack in the pickaxes, hoes or
 * shovels item tag and no entity under the crosshair go to playToolMiningFallback, which plays a
 * mining clip that updateToolMiningFallback stops about four ticks later. Other swings try a
 * critical clip, then a BetterCombat combo, then the entry's own combo, then the handed "attack"
 * clip with mace and trident variants. Both combo paths share one rotating combo index, so
 * switching between them can reset it.
 */
package punchy.client.state;

import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1835;
import net.minecraft.class_239;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3966;
import net.minecraft.class_6862;
import net.minecraft.class_7924;
import net.minecraft.class_9362;

import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.render.ToolKindResolver;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.compat.BetterCombatCompat;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

public class AttackStateMachine {
    /**
     * A mining fallback started within this many ticks of the previous play skips blend-in; see
     * shouldSkipBlendIn.
     */
    private static final long FAST_TRIGGER_WINDOW_TICKS = 4;
    /**
     * A gap longer than this many ticks between combo swings restarts the combo at its first
     * variant.
     */
    private static final long COMBO_RESET_TICKS = 30;
    /**
     * Ticks after start at which a mining fallback clip is forcibly stopped, even if it loops.
     */
    private static final long TOOL_MINING_FALLBACK_MAX_TICKS = 4;

    /**
     * Tick of the last clip this class started; -1 means none yet, and shouldSkipBlendIn only
     * accepts values above zero.
     */
    private long lastTriggerTick = -1;
    private long lastComboTick = -1;
    private int comboIndex = 0;
    private int lastComboSize = 0;
    private boolean wasAttackKeyDown = false;
    private class_1306 lastAttackArm;

    /**
     * Describes the one mining fallback clip in flight; the fields are set together in
     * playToolMiningFallback and reset together by clearToolMiningFallbackState.
     */
    private boolean toolMiningFallbackActive;
    private boolean toolMiningFallbackStopImmediate;
    private boolean toolMiningFallbackSkipBlendOut;
    private long toolMiningFallbackExpireTick = -1L;
    private String toolMiningFallbackClipName;

    public void tick(class_310 client) {
        if (client == null || client.field_1724 == null)
            return;

        // The fallback check runs before a new swing is handled, so an expired mining clip is
        // stopped before a new one can replace it.
        updateToolMiningFallback(client);

        // Consume the trigger and its hand together
        class_1268 swingHand = AttackActionTracker.consumeHand();
        if (swingHand == null)
            return;

        if (PunchyAnimationManager.isHandBlacklisted(client, swingHand)) {
            return;
        }

        if (HandEquipStateMachine.isEquipInProgress()) {
            // When the equip animation cannot be aborted, this swing plays nothing.
            if (!HandEquipStateMachine.abortEquipForAction(client)) {
                return;
            }
        }

        playAttack(client, swingHand);
    }

    private void playAttack(class_310 client, class_1268 hand) {
        class_1799 stack = resolveAttackStack(client, hand);
        // Tools that need an entity target, swung at a block or at air, get the short mining clip
        // instead of an attack.
        if (requiresEntityHit(stack) && !isEntityTarget(client)) {
            playToolMiningFallback(client, hand, stack);
            return;
        }

        // Force the attack type for the next item animation
        ItemAnimationManager.forceTypeOnce(hand, "attack", true);

        // Reading the critical flag also clears it, so a critical applies to one swing only.
        boolean criticalHit = AttackActionTracker.consumeCritical();

        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "attack");
        AnimationClip clip = null;
        boolean usedBetterCombat = false;

        if (criticalHit) {
            String criticalName = CustomAnimationResolver.resolveCriticalName(entry);
            if (criticalName != null) {
                clip = PunchyAnimationManager.resolveNamedClip(criticalName, client, hand);
            }
        }

        // The BetterCombat combo is tried only when no critical clip was found and the compat is
        // both loaded and enabled in config.
        if (clip == null
                && BetterCombatCompat.isAvailable()
                && PunchyConfig.isBetterCombatCompatEnabled()) {
            clip = resolveBetterCombatClip(stack, hand, client);
            usedBetterCombat = clip != null;
        }
        if (clip == null) {
            clip = resolveCustomAttackClip(stack, hand, client, entry);
        }
        // The entry's loop speed is applied only when its own combo clip won; the default and
        // BetterCombat clips reset it with null.
        if (clip == null) {
            CustomAnimationResolver.applyLoopSpeed(null);
            clip = PunchyAnimationManager.resolveHandedClip("attack", client, hand);
        } else if (usedBetterCombat) {
            CustomAnimationResolver.applyLoopSpeed(null);
        } else {
            CustomAnimationResolver.applyLoopSpeed(entry);
        }

        // Mace and trident variants replace only the default "attack" clip; a custom or
        // BetterCombat clip is kept as is.
        if (PunchyAnimationManager.isClipNamed(clip, "attack")
            && stack.method_7909() instanceof class_9362) {
            AnimationClip maceClip = PunchyAnimationManager.resolveHandedClip("attack_mace", client, hand);
            if (maceClip != null) {
                clip = maceClip;
            }
        }
        if (PunchyAnimationManager.isClipNamed(clip, "attack")
            && stack.method_7909() instanceof class_1835) {
            AnimationClip tridentClip = PunchyAnimationManager.resolveHandedClip("attack_trident", client, hand);
            if (tridentClip != null) {
                clip = tridentClip;
            }
        }

        // With no clip nothing plays, and lastTriggerTick and lastAttackArm keep their old values.
        if (clip != null) {
            class_1306 arm = PunchyAnimationManager.getUseArm(client, hand);
            boolean dualHanded = clip.isEffectActive("dual_handed", 0.0f);
            // A dual-handed BetterCombat clip whose other hand holds no weapon plays on the
            // swinging arm only, with the opposite arm marked to be skipped.
            boolean skipOffhandCombo = dualHanded && usedBetterCombat && !isOffhandWeapon(client, hand);
            class_1306 offArm = (arm == class_1306.field_6182)
                    ? class_1306.field_6183
                    : class_1306.field_6182;
            
            // Passing null clears any skip arm left over from an earlier play.
            PunchyAnimationManager.POSE_HANDLER.setForcedSkipArmForNextPlay(
                    skipOffhandCombo ? offArm : null);

            PunchyAnimationManager.setSuppressOffhandForAttack(clip, false);
            // Otherwise a dual-handed clip gets a null arm so it drives both arms.
            if (dualHanded && !skipOffhandCombo) {
                arm = null;
            }

            PunchyAnimationManager.POSE_HANDLER.prepareOverlapBlendOut(arm, clip);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);

            float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
            // Attacks always blend in; only mining fallbacks may skip it.
            boolean skipBlendIn = false;
            PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, skipBlendIn);
            lastTriggerTick = currentTick(client);
            lastAttackArm = arm;
        }
    }

    /**
     * Checks the hand opposite the swinging one: a main-hand swing looks at the offhand stack, and
     * any other hand looks at the main hand.
     */
    private boolean isOffhandWeapon(class_310 client, class_1268 hand) {
        if (client == null || client.field_1724 == null) {
            return false;
        }
        class_1268 offhand = (hand == class_1268.field_5808)
                ? class_1268.field_5810
                : class_1268.field_5808;
        class_1799 stack = client.field_1724.method_5998(offhand);
        return BetterCombatCompat.isWeaponStack(stack);
    }

    /**
     * A null hand counts as the main hand; without a player the empty stack is returned, which
     * requiresEntityHit treats as false.
     */
    private class_1799 resolveAttackStack(class_310 client, class_1268 hand) {
        if (client == null || client.field_1724 == null) {
            return class_1799.field_8037;
        }
        class_1268 resolved = (hand == null) ? class_1268.field_5808 : hand;
        return client.field_1724.method_5998(resolved);
    }

    /**
     * True only for stacks in the pickaxes, hoes or shovels item tags; other stacks, and empty
     * ones, always take the attack path.
     */
    private boolean requiresEntityHit(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return false;
        }
        return stack.method_31573(class_6862.method_40092(class_7924.field_41197,
                class_2960.method_60655("minecraft", "pickaxes")))
                || stack.method_31573(class_6862.method_40092(class_7924.field_41197,
                class_2960.method_60655("minecraft", "hoes")))
                || stack.method_31573(class_6862.method_40092(class_7924.field_41197,
                class_2960.method_60655("minecraft", "shovels")));
    }

    /**
     * True only when the crosshair hit is of the entity type and actually carries an entity.
     */
    private boolean isEntityTarget(class_310 client) {
        if (client == null) {
            return false;
        }
        class_239 hit = client.field_1765;
        if (hit == null || hit.method_17783() != class_239.class_240.field_1331) {
            return false;
        }
        if (hit instanceof class_3966 entityHit) {
            return entityHit.method_17782() != null;
        }
        return false;
    }

    private void playToolMiningFallback(class_310 client, class_1268 hand, class_1799 stack) {
        if (client == null || stack == null || stack.method_7960()) {
            return;
        }

        // A tool swing without an entity target plays a short mining clip instead.
        ItemAnimationManager.forceTypeOnce(hand, "mining", true);

        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "mining");
        AnimationClip clip = resolveCustomMiningClip(stack, hand, client, entry);

        // Without a custom mining clip, pickaxes and hoes use the forward clip and shovels the
        // digging clip; any other tool kind plays nothing.
        if (clip == null) {
            VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack,
                    VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
            if (kind == VanillaFirstPersonItemLayer.ToolKind.PICKAXE
                    || kind == VanillaFirstPersonItemLayer.ToolKind.HOE) {
                clip = PunchyAnimationManager.resolveHandedClip("mining_foward", client, hand);
            } else if (kind == VanillaFirstPersonItemLayer.ToolKind.SHOVEL) {
                clip = PunchyAnimationManager.resolveHandedClip("mining_digging", client, hand);
            }
        } else {
            // Loop speed is applied only for a custom mining clip; the built-in clips leave it as
            // it was.
            CustomAnimationResolver.applyLoopSpeed(entry);
        }

        if (clip == null) {
            return;
        }

        boolean stopImmediate = CustomAnimationResolver.shouldStopImmediately(entry);
        boolean skipBlendOut = CustomAnimationResolver.shouldSkipBlendOut(entry);

        class_1306 arm = PunchyAnimationManager.getUseArm(client, hand);
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);

        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        // Example: a play at tick 100 and this one at tick 103 gives 3, within the 4-tick window,
        // so blend-in is skipped; at tick 105 it is not.
        boolean skipBlendIn = shouldSkipBlendIn(client);
        PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, skipBlendIn);
        lastTriggerTick = currentTick(client);
        lastAttackArm = arm;

        // The expiry is counted from this play, so a clip started at tick 200 is stopped at tick
        // 204.
        toolMiningFallbackActive = true;
        toolMiningFallbackStopImmediate = stopImmediate;
        toolMiningFallbackSkipBlendOut = skipBlendOut;
        toolMiningFallbackExpireTick = lastTriggerTick + TOOL_MINING_FALLBACK_MAX_TICKS;
        toolMiningFallbackClipName = clip.getName();
    }

    /**
     * Clears the fallback record without stopping anything once the pose handler has stopped or is
     * playing a clip with another name, so a later clip is never cut short.
     */
    private void updateToolMiningFallback(class_310 client) {
        if (!toolMiningFallbackActive) {
            return;
        }
        if (client == null || client.field_1724 == null) {
            clearToolMiningFallbackState();
            return;
        }

        AnimationClip activeClip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (!PunchyAnimationManager.POSE_HANDLER.isPlaying() || activeClip == null) {
            clearToolMiningFallbackState();
            return;
        }
        if (toolMiningFallbackClipName == null
                || !toolMiningFallbackClipName.equals(activeClip.getName())) {
            clearToolMiningFallbackState();
            return;
        }

        long now = currentTick(client);
        // Waits until the expiry tick; a negative expiry never expires.
        if (toolMiningFallbackExpireTick < 0 || now < toolMiningFallbackExpireTick) {
            return;
        }

        // Max duration reached: stop the clip even if it normally loops.
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        // A zero blend-out for the next stop makes the skip-blend-out setting take effect on this
        // stop.
        if (toolMiningFallbackSkipBlendOut) {
            PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(0.0f);
        }
        // Either stops at once with blend-out or lets the current pass finish, as the entry asked.
        if (toolMiningFallbackStopImmediate) {
            PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
        } else {
            PunchyAnimationManager.POSE_HANDLER.requestStopAfterCurrent();
        }
        clearToolMiningFallbackState();
    }

    private void clearToolMiningFallbackState() {
        toolMiningFallbackActive = false;
        toolMiningFallbackStopImmediate = false;
        toolMiningFallbackSkipBlendOut = false;
        toolMiningFallbackExpireTick = -1L;
        toolMiningFallbackClipName = null;
    }

    private AnimationClip resolveCustomMiningClip(class_1799 stack, class_1268 hand, class_310 client,
            PunchyTuningConfig.CustomAnimationEntry entry) {
        if (stack == null) {
            return null;
        }
        return CustomAnimationResolver
                .resolveNamedOrTypeFallback(stack, "mining", entry, client, hand)
                .clip();
    }

    private boolean shouldSkipBlendIn(class_310 client) {
        long now = currentTick(client);
        // False while lastTriggerTick is 0 or -1, so the first play, or one made while currentTick
        // returned 0, always blends in.
        return lastTriggerTick > 0 && (now - lastTriggerTick) <= FAST_TRIGGER_WINDOW_TICKS;
    }

    private long currentTick(class_310 client) {
        // Falls back to 0 when the world reference is null.
        return client.field_1687 == null ? 0L : client.field_1687.method_8510();
    }

    private AnimationClip resolveCustomAttackClip(class_1799 stack, class_1268 hand, class_310 client,
            PunchyTuningConfig.CustomAnimationEntry entry) {
        if (stack == null) {
            return null;
        }
        // Each swing takes the next variant from the entry's combo list; an empty list leaves the
        // choice to the later fallbacks.
        List<String> variants = CustomAnimationResolver.resolveComboNames(entry);
        if (variants.isEmpty()) {
            return null;
        }
        int index = nextComboIndex(currentTick(client), variants.size());
        String clipName = variants.get(index);
        return PunchyAnimationManager.resolveNamedClip(clipName, client, hand);
    }

    /**
     * Uses the "melee_combo" BetterCombat entry for the stack; no entry or no variants returns
     * null so the custom path is tried next.
     */
    private AnimationClip resolveBetterCombatClip(class_1799 stack, class_1268 hand, class_310 client) {
        PunchyTuningConfig.BetterCombatEntry entry =
                CustomAnimationResolver.findBetterCombatEntry(stack, "melee_combo");
        if (entry == null) {
            return null;
        }
        List<String> variants = CustomAnimationResolver.resolveBetterCombatComboNames(entry);
        if (variants.isEmpty()) {
            return null;
        }
        int index = nextComboIndex(currentTick(client), variants.size());
        String clipName = variants.get(index);
        return PunchyAnimationManager.resolveNamedClip(clipName, client, hand);
    }

    /**
     * Example with 3 variants: swings return 0, 1, 2, 0 while each comes within 30 ticks; a longer
     * gap or a different variant count restarts at 0. A single variant returns 0 without touching
     * the combo state.
     */
    private int nextComboIndex(long now, int total) {
        if (total <= 1) {
            return 0;
        }
        if (lastComboTick < 0 || now - lastComboTick > COMBO_RESET_TICKS || total != lastComboSize) {
            comboIndex = 0;
        }
        // Keeps the stored index in range before it is used.
        if (comboIndex < 0 || comboIndex >= total) {
            comboIndex = 0;
        }
        int current = comboIndex;
        comboIndex = (comboIndex + 1) % total;
        lastComboTick = now;
        lastComboSize = total;
        return current;
    }
}
