/*
 * Connects the mod to the client. init registers keybinds, loads the config, starts the compat
 * layers, and registers both a resource reload listener and an end-of-tick callback. Once a player
 * exists, the game is not in the state reported by method_1493 and the mod is enabled, the
 * callback sets the compat gates. It then advances the first-person pose and swim handlers and the
 * third-person manager, ticks each state machine in a fixed order, then the model, item and
 * physics systems, and finally refreshes mesh suppression, item overrides and sounds.
 * shouldSuppressOffhandRender is a public query that reads the same static state.
 */
package punchy.client;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3300;
import net.minecraft.class_746;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.PunchyThirdPersonAnimationManager;
import punchy.client.bedrockitems.BedrockItemSystem;
import punchy.client.input.AnimationKeybinds;
import punchy.client.modelparts.ModelPartsSystem;
import punchy.client.render.MacePhysics;
import punchy.client.state.AttackStateMachine;
import punchy.client.state.BowStateMachine;
import punchy.client.state.ClimbStateMachine;
import punchy.client.state.ConsumeStateMachine;
import punchy.client.state.CrawlStateMachine;
import punchy.client.state.CrossbowStateMachine;
import punchy.client.state.FallingStateMachine;
import punchy.client.state.FireStateMachine;
import punchy.client.state.HandEquipStateMachine;
import punchy.client.state.InspectStateMachine;
import punchy.client.state.InterfaceDelayState;
import punchy.client.state.MiningStateMachine;
import punchy.client.state.MovementStateMachine;
import punchy.client.state.MudStateMachine;
import punchy.client.state.ShieldStateMachine;
import punchy.client.state.SpearStateMachine;
import punchy.client.state.SweatStateMachine;
import punchy.client.state.SwimmingStateMachine;
import punchy.client.state.TridentStateMachine;
import punchy.client.state.TriggerableStateMachine;
import punchy.client.state.UseItemStateMachine;
import punchy.client.state.WakeUpStateMachine;
import punchy.client.tuning.TuningEditorKeybinds;
import punchy.client.tuning.TuningKeybinds;
import punchy.compat.BetterCombatCompat;
import punchy.compat.EmfEtfCemCompat;
import punchy.compat.FirstPersonModelCompat;
import punchy.compat.SpellEngineCompat;
import punchy.compat.SwordBlockingMechanicsCompat;
import punchy.compat.entityculling.EntityCullingCompat;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;
import punchy.platform.Services;

public final class PunchyClient {
    /**
     * Minimum magnitude of the local player's velocity vector at which the fast-flight case keeps
     * the offhand visible.
     */
    private static final float ELYTRA_OFFHAND_SHOW_SPEED_MIN = 0.55F;

    /**
     * One shared instance per state machine; the tick callback advances each of these exactly once
     * per client tick, in a fixed order.
     */
    private static final MiningStateMachine MINING_STATE = new MiningStateMachine();
    /**
     * Public, unlike its siblings, so code outside this class can reach the mud state directly.
     */
    public static final MudStateMachine MUD_STATE = new MudStateMachine();
    private static final SweatStateMachine SWEAT_STATE = new SweatStateMachine();
    private static final UseItemStateMachine USE_STATE = new UseItemStateMachine();
    private static final AttackStateMachine ATTACK_STATE = new AttackStateMachine();
    private static final BowStateMachine BOW_STATE = new BowStateMachine();
    private static final CrossbowStateMachine CROSSBOW_STATE = new CrossbowStateMachine();
    private static final SpearStateMachine SPEAR_STATE = new SpearStateMachine();
    private static final ShieldStateMachine SHIELD_STATE = new ShieldStateMachine();
    private static final TridentStateMachine TRIDENT_STATE = new TridentStateMachine();
    private static final ConsumeStateMachine CONSUME_STATE = new ConsumeStateMachine();
    private static final SwimmingStateMachine SWIM_STATE = new SwimmingStateMachine();
    private static final CrawlStateMachine CRAWL_STATE = new CrawlStateMachine();
    private static final ClimbStateMachine CLIMB_STATE = new ClimbStateMachine();
    private static final FireStateMachine FIRE_STATE = new FireStateMachine();
    private static final MovementStateMachine MOVEMENT_STATE = MovementStateMachine.get();
    private static final HandEquipStateMachine HAND_EQUIP_STATE = new HandEquipStateMachine();
    private static final FallingStateMachine FALLING_STATE = new FallingStateMachine();
    private static final InspectStateMachine INSPECT_STATE = new InspectStateMachine();
    private static final TriggerableStateMachine TRIGGERABLE_STATE = new TriggerableStateMachine();
    private static final WakeUpStateMachine WAKE_UP_STATE = new WakeUpStateMachine();

    /**
     * Set only at the end of onResourceReload; while it is false, the tick callback runs a reload
     * itself as soon as a resource manager is available.
     */
    private static boolean resourcesReady = false;

    private PunchyClient() {
    }

    /**
     * The checks run in priority order, and the first one that applies decides the result. Attack
     * suppression always hides the offhand. Fast flight then keeps it shown, unless the hand-equip
     * state is hiding or lowering it. A force-shown off arm keeps it shown, equip suppression
     * hides it, and every other case leaves it visible. For example, a local player gliding at
     * speed 0.6 with no equip suppression gets false.
     */
    public static boolean shouldSuppressOffhandRender(final class_1657 player) {
        if (HAND_EQUIP_STATE == null || player == null) {
            return false;
        }

        if (PunchyAnimationManager.shouldSuppressOffhandForAttack()) {
            return true;
        }

        boolean keepVisibleForFlightPose = shouldKeepOffhandVisibleForFastFlight(player);
        // The flight exception is cancelled when the hand-equip state wants the offhand hidden or
        // lowered, so the later checks decide instead.
        if (keepVisibleForFlightPose && player instanceof class_746 localPlayer
                && (HAND_EQUIP_STATE.isOffhandRenderSuppressed() || HAND_EQUIP_STATE.shouldLowerOffhand(localPlayer))) {
            keepVisibleForFlightPose = false;
        }

        if (keepVisibleForFlightPose) {
            return false;
        }

        // The off arm is whichever of the two arm values is not the player's main arm, as reported
        // by method_6068.
        final class_1306 offArm = player.method_6068() == class_1306.field_6183
                ? class_1306.field_6182
                : class_1306.field_6183;

        // A force-shown off arm wins over equip suppression, but not over the attack check above.
        if (PunchyAnimationManager.isItemForceShown(offArm)) {
            return false;
        }

        final boolean suppressed = HAND_EQUIP_STATE.isOffhandRenderSuppressed();
        if (suppressed) {
            return true;
        }

        if (PunchyAnimationManager.isSwimDualHandedActive()) {
            return false;
        }

        if (PunchyAnimationManager.SWIM_HANDLER.isPlaying()) {
            final class_1306 swimArm = PunchyAnimationManager.SWIM_HANDLER.getActiveArm();
            if (swimArm == null) {
                return false;
            }
            if (swimArm == offArm) {
                return false;
            }
        }

        return false;
    }

    /**
     * True only for the local player with the elytra flight animation enabled, with method_24828,
     * method_5681 and method_5799 all false and method_6128 true. The speed must also reach the
     * threshold.
     */
    private static boolean shouldKeepOffhandVisibleForFastFlight(final class_1657 player) {
        if (!(player instanceof class_746 localPlayer)) {
            return false;
        }
        if (!PunchyConfig.enableElytraFlightAnimation()) {
            return false;
        }
        if (localPlayer.method_24828() || localPlayer.method_5681() || localPlayer.method_5799()
                || !localPlayer.method_6128()) {
            return false;
        }

        final class_243 velocity = localPlayer.method_18798();
        // A null velocity counts as speed 0 and so never passes. A magnitude of 0.6 passes the
        // 0.55 threshold, while 0.5 does not.
        final float speed = velocity == null ? 0.0F : (float) velocity.method_1033();
        return speed >= ELYTRA_OFFHAND_SHOW_SPEED_MIN;
    }

    /**
     * The config must load before its animation speed is read and pushed into the animation
     * manager. The compat layers are initialized before the tick callback can query isAvailable on
     * them.
     */
    public static void init() {
        TuningEditorKeybinds.register();
        TuningKeybinds.register();
        AnimationKeybinds.register();
        PunchyConfig.load();
        PunchyAnimationManager.setAnimationSpeed(PunchyConfig.getAnimationSpeed());

        BetterCombatCompat.initialize();
        SpellEngineCompat.initialize();
        SwordBlockingMechanicsCompat.initialize();

        Services.CLIENT.registerReloadListener(
            class_2960.method_60655("punchy", "animation_loader"),
            PunchyClient::onResourceReload
        );

        // With no player, nothing runs, including the fallback reload below.
        Services.CLIENT.registerClientTickEnd(client -> {
            if (client.field_1724 == null) {
                return;
            }

            // Fallback load: if no reload has completed yet, load animations and systems from the
            // current resource manager on the first tick that has one.
            if (!resourcesReady && client.method_1478() != null) {
                onResourceReload(client.method_1478());
            }

            if (client.method_1493()) {
                return;
            }

            if (!PunchyConfig.isModEnabled()) {
                return;
            }

            EntityCullingCompat.tick();

            final class_746 player = client.field_1724;

            // The Better Combat gate requires the compat option, the view flag stored as
            // firstPerson, neither hand blacklisted, and no first-person-model rendering.
            // applyVanillaItemDisplay receives the result every tick, so the display switches back
            // as soon as any condition fails.
            if (BetterCombatCompat.isAvailable()) {
                final boolean firstPerson = client.field_1690.method_31044().method_31034();
                final boolean hasBlacklistedHand = PunchyConfig.isHandBlacklisted(player, class_1268.field_5808)
                        || PunchyConfig.isHandBlacklisted(player, class_1268.field_5810);
                final boolean firstPersonModelActive = FirstPersonModelCompat.isRenderingPlayer()
                        || FirstPersonModelCompat.shouldApplyThirdPersonAnimations(client);
                final boolean compatActive = PunchyConfig.isBetterCombatCompatEnabled()
                        && firstPerson
                        && !hasBlacklistedHand
                        && !firstPersonModelActive;
                BetterCombatCompat.applyVanillaItemDisplay(compatActive);
                if (compatActive) {
                    BetterCombatCompat.forceStopAttackAnimation(player);
                    // Item poses are suppressed only while the animation manager reports no
                    // blacklisted hand.
                    if (!PunchyAnimationManager.isAnyHandBlacklisted()) {
                        BetterCombatCompat.suppressItemPoses(player);
                    }
                }
            }

            // Spell Engine reuses the Better Combat option and the same view and blacklist checks,
            // but not the first-person-model check.
            if (SpellEngineCompat.isAvailable()) {
                final boolean firstPerson = client.field_1690.method_31044().method_31034();
                final boolean hasBlacklistedHand = PunchyConfig.isHandBlacklisted(player, class_1268.field_5808)
                        || PunchyConfig.isHandBlacklisted(player, class_1268.field_5810);
                final boolean compatActive = PunchyConfig.isBetterCombatCompatEnabled()
                        && firstPerson
                        && !hasBlacklistedHand;
                SpellEngineCompat.applyFirstPersonAnimations(compatActive);
            }

            FirstPersonModelCompat.tick(client);

            // The blacklist is enforced before any handler advances, so the handlers tick with
            // this tick's blacklist already applied.
            PunchyAnimationManager.enforceBlacklist(client);

            // Both handlers step by a fixed 0.05 per tick, scaled by the global animation speed.
            final float speed = PunchyAnimationManager.ANIMATION_SPEED;
            PunchyAnimationManager.POSE_HANDLER.tick(0.05F, speed);
            PunchyAnimationManager.syncSourceHandToActiveClip();
            PunchyAnimationManager.SWIM_HANDLER.tick(0.05F, speed);
            // This must come after POSE_HANDLER.tick, because the third-person manager mirrors
            // whatever clip the first-person pose handler holds after this tick's update.
            PunchyThirdPersonAnimationManager.tick(client);
            // Each state machine is ticked once, in this fixed order, after the animation handlers
            // have advanced.
            MINING_STATE.tick(client);
            MUD_STATE.tick(client);
            SWEAT_STATE.tick(client);
            CONSUME_STATE.tick(client);
            USE_STATE.tick(client);
            BOW_STATE.tick(client);
            CROSSBOW_STATE.tick(client);
            SPEAR_STATE.tick(client);
            SHIELD_STATE.tick(client);
            TRIDENT_STATE.tick(client);
            FIRE_STATE.tick(client);
            ATTACK_STATE.tick(client);
            FALLING_STATE.tick(client);
            INSPECT_STATE.tick(client);
            TRIGGERABLE_STATE.tick(client);
            SWIM_STATE.tick(client);
            CRAWL_STATE.tick(client);
            CLIMB_STATE.tick(client);
            WAKE_UP_STATE.tick(client);
            HAND_EQUIP_STATE.tick(client);

            ModelPartsSystem.get().tick(client);
            BedrockItemSystem.get().tick(client);

            // Mace physics takes the player rather than the client and is skipped when native item
            // physics is disabled in the config.
            if (!PunchyConfig.disableNativeItemPhysics()) {
                MacePhysics.get().tick(player);
            }

            InterfaceDelayState.tick(client);

            // These updates run last, so they see the state left by every machine and system
            // ticked above.
            PunchyAnimationManager.updateUseMeshSuppression(client);
            PunchyAnimationManager.updateItemOverrides(client);
            PunchyAnimationManager.updateSoundEffects(client);
        });
    }

    /**
     * Runs from both the registered reload listener and the tick fallback. The config is reloaded
     * first so the animation speed and tuning use fresh values. The flag is set only after every
     * loader has returned, so if one of them throws, the flag stays false and the tick fallback
     * tries again.
     */
    private static void onResourceReload(final class_3300 resourceManager) {
        PunchyConfig.load();
        PunchyAnimationManager.setAnimationSpeed(PunchyConfig.getAnimationSpeed());
        PunchyTuningConfig.loadAndApply(resourceManager);
        ModelPartsSystem.get().onResourceReload(resourceManager);
        BedrockItemSystem.get().onResourceReload(resourceManager);
        EmfEtfCemCompat.onResourceReload(resourceManager);
        PunchyAnimationManager.loadAnimations(resourceManager);
        PunchyThirdPersonAnimationManager.loadAnimations(resourceManager);
        resourcesReady = true;
    }
}
