package punchy.client.modelparts;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3966;
import net.minecraft.class_5321;
import net.minecraft.class_6862;
import net.minecraft.class_6880;
import net.minecraft.class_746;
import net.minecraft.class_7924;

import org.joml.Matrix4f;
import punchy.client.bedrockitems.BedrockItemAnimationManager;
import punchy.client.state.AttackActionTracker;
import punchy.client.state.MiningActionTracker;
import punchy.client.state.UseActionTracker;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

/**
 * All state here is static and kept per arm, with no locking, so every entry point must run on a
 * single thread. Each arm's emitters, timing and trigger history are independent of the other arm.
 */
public final class ModelPartsParticleSystem {
	private static final EnumMap<class_1306, Map<String, PassiveEmitter>> DEFINITION_EMITTERS = new EnumMap<>(class_1306.class);
	private static final EnumMap<class_1306, Long> LAST_DEFINITION_EMITTER_NANOS = new EnumMap<>(class_1306.class);
	private static final EnumMap<class_1306, TriggerRuntimeState> LAST_TRIGGER_STATE = new EnumMap<>(class_1306.class);
	private static final EnumMap<class_1306, Long> LAST_USE_TRIGGER_EPOCH = new EnumMap<>(class_1306.class);
	private static final EnumMap<class_1306, Long> LAST_ATTACK_TRIGGER_EPOCH = new EnumMap<>(class_1306.class);
	private static final EnumMap<class_1306, String> ACTIVE_DEFINITION_SOURCE = new EnumMap<>(class_1306.class);

	private record PendingParticleEvent(ParticleScriptSpec spec, float timelineTime, float scale) {
	}

	private record TriggerContext(
			boolean jump,
			boolean landing,
			boolean walking,
			boolean sprinting,
			boolean swimming,
			boolean falling,
			float fallDistance,
			boolean attacking,
			boolean useItem,
			boolean mining,
			long jumpEventId,
			long landingEventId,
			long attackEventId,
			long miningEventId,
			long useItemEventId
		) {
		/**
		 * Returned when the client, world or player is missing. No trigger is active and every
		 * event id is 0.
		 */
		private static final TriggerContext EMPTY = new TriggerContext(false, false, false, false, false, false, 0.0F, false, false, false, 0L, 0L, 0L, 0L, 0L);
	}

	private static final class TriggerRuntimeState {
		private boolean initialized;
		private boolean lastOnGround;
		private boolean lastAttackKeyDown;
		private boolean lastSwinging;
		private int jumpGraceTicks;
		private int landingGraceTicks;
		private int attackGraceTicks;
		private int miningGraceTicks;
		private long jumpEventId;
		private long landingEventId;
		private long attackEventId;
		private long miningEventId;

		private TriggerRuntimeState() {
			this.initialized = false;
			this.lastOnGround = true;
			this.lastAttackKeyDown = false;
			this.lastSwinging = false;
			this.jumpGraceTicks = 0;
			this.landingGraceTicks = 0;
			this.attackGraceTicks = 0;
			this.miningGraceTicks = 0;
			this.jumpEventId = 0L;
			this.landingEventId = 0L;
			this.attackEventId = 0L;
			this.miningEventId = 0L;
		}
	}

	/**
	 * lastTick and lastAnimationWindowSerial start at Long.MIN_VALUE so the first real value never
	 * compares equal.
	 */
	private static final class PassiveEmitter {
		private final ParticleScriptSpec spec;
		private float ageSeconds;
		private double accumulator;
		private long lastTick;
		private long lastJumpEventId;
		private long lastLandingEventId;
		private long lastAttackEventId;
		private long lastMiningEventId;
		private long lastUseItemEventId;
		private long lastAnimationWindowSerial;
		private long lastEmitNanos;

		private PassiveEmitter(ParticleScriptSpec spec) {
			this.spec = spec;
			this.ageSeconds = 0.0F;
			this.accumulator = 0.0D;
			this.lastTick = Long.MIN_VALUE;
			this.lastJumpEventId = 0L;
			this.lastLandingEventId = 0L;
			this.lastAttackEventId = 0L;
			this.lastMiningEventId = 0L;
			this.lastUseItemEventId = 0L;
			this.lastAnimationWindowSerial = Long.MIN_VALUE;
			this.lastEmitNanos = 0L;
		}
	}

	public static void emitDefinitionForInHandItem(class_310 client, class_1306 arm, class_1799 stack, Matrix4f itemRenderMatrix, List<String> definitionEffects) {
		// When particles are disabled, the arm's state is reset. The null checks below return
		// without touching any state.
		if (!PunchyConfig.enableParticles()) {
			if (arm != null) {
				resetArm(arm);
			}
			return;
		}

		if (client == null || client.field_1687 == null || client.field_1724 == null || arm == null || itemRenderMatrix == null) {
			return;
		}

		// The source key comes from the item's identity. It is checked before the empty-list
		// return, so switching items always clears old emitters.
		final String sourceKey = "compat_item:" + itemIdentityKey(stack);
		resetDefinitionEmittersIfSourceChanged(arm, sourceKey);

		// Clearing the timestamp here means the next non-empty list starts from the 1/60 s default
		// dt with fresh emitters.
		if (definitionEffects == null || definitionEffects.isEmpty()) {
			DEFINITION_EMITTERS.remove(arm);
			LAST_DEFINITION_EMITTER_NANOS.remove(arm);
			return;
		}

		setRenderRoot(arm, itemRenderMatrix);

		Object bakedModel = resolveItemBakedModel(client, stack, arm);
		ItemModelFaceCenters faceCenters = sampleItemModelFaceCenters(bakedModel);

		long now = System.nanoTime();
		// A stored value of 0 means no previous call. A 25 ms gap between calls gives dt = 0.025.
		long last = LAST_DEFINITION_EMITTER_NANOS.getOrDefault(arm, 0L);
		LAST_DEFINITION_EMITTER_NANOS.put(arm, now);
		// Frame delta in seconds, clamped so stalls or very fast frames don't skew emission.
		float dt = last <= 0L ? (1.0F / 60.0F) : (float) ((now - last) / 1_000_000_000.0D);
		dt = class_3532.method_15363(dt, 1.0F / 240.0F, 0.1F);

		Map<String, PassiveEmitter> emitters = DEFINITION_EMITTERS.computeIfAbsent(arm, key -> new HashMap<>());
		Set<String> activeKeys = new HashSet<>();
		class_746 player = client.field_1724;
		long gameTick = client.field_1687.method_8510();
		TriggerContext triggerContext = resolveTriggerContext(client, arm);

		// Duplicate effect strings trim to the same key and share one emitter. That emitter is
		// then processed once per duplicate, so its age and rate advance more than once per call.
		for (String rawEffect : definitionEffects) {
			if (rawEffect == null || rawEffect.isBlank()) {
				continue;
			}

			String effect = rawEffect.trim();
			// The key is recorded before parsing. A spec that fails to parse is not cached, so
			// parsing is retried on every call.
			activeKeys.add(effect);

			PassiveEmitter emitter = emitters.get(effect);
			if (emitter == null) {
				ParticleScriptSpec spec = parseParticleSpec(effect);
				if (spec == null) {
					continue;
				}
				emitter = new PassiveEmitter(spec);
				emitters.put(effect, emitter);
			}
			if (usesFaceTarget(emitter.spec)) {
				continue;
			}

			// Age advances before trigger matching. The emitForSeconds window therefore counts
			// from when the emitter was created, not from when its triggers first matched.
			emitter.ageSeconds += dt;
			if (emitter.spec.emitForSeconds > 0.0F && emitter.ageSeconds > emitter.spec.emitForSeconds + 0.0001F) {
				continue;
			}
			if (!matchesDefinitionTriggers(client, emitter.spec, triggerContext)) {
				continue;
			}

			// A spec with both pulse and continuous triggers fires on the pulse and then also
			// falls through to interval or rate emission.
			boolean pulseOnly = hasPulseTriggers(emitter.spec);
			boolean pulseConfigured = hasAnyPulseTriggers(emitter.spec);
			if (pulseConfigured) {
				if (consumePulseEvents(emitter, arm, triggerContext)) {
					spawnEventForItemRender(client, player, arm, itemRenderMatrix, faceCenters, new PendingParticleEvent(emitter.spec, -1.0F, 1.0F));
				}
				if (pulseOnly) {
					continue;
				}
			}

			// An interval takes priority over ratePerSecond. A spec that sets both only emits by
			// interval.
			if (emitter.spec.emitIntervalSeconds > 0.0F) {
				if (canEmitByInterval(emitter.spec, emitter, now)) {
					spawnEventForItemRender(client, player, arm, itemRenderMatrix, faceCenters, new PendingParticleEvent(emitter.spec, -1.0F, 1.0F));
				}
				continue;
			}

			if (emitter.spec.ratePerSecond > 0.0F) {
				// The fractional remainder carries over between calls. For example, 30 per second
				// at dt 1/60 adds 0.5 per call, so one particle spawns every second call. Any
				// excess beyond the pulse bound stays in the accumulator for later calls.
				emitter.accumulator += emitter.spec.ratePerSecond * dt;
				int pulses = class_3532.method_15340((int) Math.floor(emitter.accumulator), 0, 24);
				if (pulses > 0) {
					emitter.accumulator -= pulses;
					for (int i = 0; i < pulses; i++) {
						spawnEventForItemRender(client, player, arm, itemRenderMatrix, faceCenters, new PendingParticleEvent(emitter.spec, -1.0F, 1.0F));
					}
				}
				continue;
			}

			// With no interval and no rate, emission is attempted at most once per game tick.
			// lastTick starts at Long.MIN_VALUE so the first tick always passes.
			if (emitter.lastTick == gameTick) {
				continue;
			}
			emitter.lastTick = gameTick;
			if (canEmitByInterval(emitter.spec, emitter, now)) {
				spawnEventForItemRender(client, player, arm, itemRenderMatrix, faceCenters, new PendingParticleEvent(emitter.spec, -1.0F, 1.0F));
			}
		}

		// Emitters whose effect is no longer listed are dropped, along with their age and
		// accumulator. The arm's map is removed once it is empty.
		if (!emitters.isEmpty()) {
			emitters.entrySet().removeIf(entry -> !activeKeys.contains(entry.getKey()));
			if (emitters.isEmpty()) {
				DEFINITION_EMITTERS.remove(arm);
			}
		}
	}

	/**
	 * On the first call for an arm only the source is recorded. A reset happens only when a
	 * different non-null source replaces it.
	 */
	private static void resetDefinitionEmittersIfSourceChanged(class_1306 arm, String sourceKey) {
		if (arm == null || sourceKey == null) {
			return;
		}

		String last = ACTIVE_DEFINITION_SOURCE.get(arm);
		if (last != null && !last.equals(sourceKey)) {
			DEFINITION_EMITTERS.remove(arm);
			LAST_DEFINITION_EMITTER_NANOS.remove(arm);
		}
		ACTIVE_DEFINITION_SOURCE.put(arm, sourceKey);
	}

	/**
	 * This is not a pure query. Each call moves the grace windows on by one and records epochs, so
	 * it must run once per arm per frame. Extra calls would shorten pulse windows and could use up
	 * tracker events.
	 */
	private static TriggerContext resolveTriggerContext(class_310 client, class_1306 arm) {
		if (client == null || client.field_1724 == null || client.field_1687 == null || arm == null) {
			return TriggerContext.EMPTY;
		}

		class_746 player = client.field_1724;
		TriggerRuntimeState runtime = LAST_TRIGGER_STATE.computeIfAbsent(arm, key -> new TriggerRuntimeState());

		boolean onGround = player.method_24828();
		class_243 move = player.method_18798();
		double horizontalSq = move.field_1352 * move.field_1352 + move.field_1350 * move.field_1350;
		// A squared threshold of 0.0001 means horizontal speed above 0.01 per tick.
		boolean movingHorizontal = horizontalSq > 0.0001D;

		boolean swimming = player.method_5681() || player.method_5799();
		boolean sprinting = player.method_5624() && movingHorizontal;
		boolean walking = movingHorizontal && onGround && !sprinting && !swimming;

		float fallDistance = Math.max(0.0F, (float) player.field_6017);
		// Falling needs a downward speed below -0.03, a positive fall distance, and the player off
		// the ground.
		boolean falling = !onGround && move.field_1351 < -0.03D && fallDistance > 0.0F;

		boolean attackKeyDown = client.field_1690 != null && client.field_1690.field_1886.method_1434();
		boolean useKeyDown = client.field_1690 != null && client.field_1690.field_1904.method_1434();
		class_239 hit = client.field_1765;
		boolean aimingBlock = hit != null && hit.method_17783() == class_239.class_240.field_1332;
		boolean aimingDamageableEntity = isDamageableAttackTarget(hit);

		boolean isMainArm = arm == player.method_6068();
		class_1268 armHand = resolveHand(player, arm);
		boolean usingItem = player.method_6115() && useKeyDown;
		class_1268 usedHand = usingItem ? player.method_6058() : null;
		boolean useItem = usingItem && usedHand == armHand;
		UseActionTracker.Trigger useTrigger = UseActionTracker.peekTrigger();
		long useEpoch = UseActionTracker.peekEpoch();
		class_1268 useEventHand = useTrigger != null ? useTrigger.hand() : UseActionTracker.peekLastHand();
		boolean useHandMatches = useEventHand == armHand;

		class_1268 trackedAttackHand = AttackActionTracker.peekHand();
		long attackEpoch = AttackActionTracker.peekEpoch();
		// With no tracked attack hand, the main arm is the one that gets attack pulses.
		boolean attackHandMatches = trackedAttackHand == null ? isMainArm : trackedAttackHand == armHand;

		boolean mining = isMainArm && MiningActionTracker.isMiningActive() && aimingBlock;
		boolean jumpPulse = false;
		boolean landingPulse = false;
		boolean attackingPulse = false;
		boolean miningPulse = false;
		boolean useItemPulse = false;
		boolean attackTrackerPulse = false;
		// The epoch is only recorded while the hand matches. An arm that did not match still sees
		// a newer epoch later as new.
		if (attackHandMatches) {
			long lastSeenAttackEpoch = LAST_ATTACK_TRIGGER_EPOCH.getOrDefault(arm, 0L);
			if (attackEpoch > lastSeenAttackEpoch) {
				attackTrackerPulse = true;
				LAST_ATTACK_TRIGGER_EPOCH.put(arm, attackEpoch);
			}
		}
		// The && short-circuits, so consumeTrigger is only called for the main arm. The off arm
		// never takes the mining event.
		boolean miningTrackerPulse = isMainArm && MiningActionTracker.consumeTrigger();

		// Both branches make a pulse visible for two calls. A transition sets grace to 2 and
		// spends one at once, leaving 1 for the next call. On the first call, grace is set to 1
		// and the pulse is raised directly. Jump and landing are skipped on the first call because
		// the previous ground state is not yet known.
		if (runtime.initialized) {
			// Transitions open a short grace window so pulse triggers stay visible for a couple of calls.
			boolean jumpTransition = !onGround
				&& runtime.lastOnGround
				&& (move.field_1351 > 0.04D || (client.field_1690 != null && client.field_1690.field_1903.method_1434()));
			if (jumpTransition) {
				runtime.jumpEventId += 1L;
				runtime.jumpGraceTicks = 2;
			}
			if (runtime.jumpGraceTicks > 0) {
				jumpPulse = true;
				runtime.jumpGraceTicks--;
			}

			boolean landingTransition = onGround && !runtime.lastOnGround;
			if (landingTransition) {
				runtime.landingEventId += 1L;
				runtime.landingGraceTicks = 2;
			}
			// Leaving the ground cancels any remaining landing grace, so a quick hop does not keep
			// the landing pulse alive.
			if (onGround && runtime.landingGraceTicks > 0) {
				landingPulse = true;
				runtime.landingGraceTicks--;
			} else if (!onGround) {
				runtime.landingGraceTicks = 0;
			}

			// Edge-detected swings and key presses count only when aiming at a damageable entity.
			// A tracker epoch pulse needs no target.
			boolean attackTransition = attackHandMatches
				&& ((player.field_6252 && !runtime.lastSwinging && aimingDamageableEntity)
					|| (attackKeyDown && !runtime.lastAttackKeyDown && aimingDamageableEntity));
			if (attackTransition || attackTrackerPulse) {
				runtime.attackEventId += 1L;
				runtime.attackGraceTicks = 2;
			}
			if (runtime.attackGraceTicks > 0) {
				attackingPulse = true;
				runtime.attackGraceTicks--;
			}

			if (miningTrackerPulse) {
				runtime.miningEventId += 1L;
				runtime.miningGraceTicks = 2;
			}
			if (runtime.miningGraceTicks > 0) {
				miningPulse = true;
				runtime.miningGraceTicks--;
			}

			if (useHandMatches) {
				long lastSeenEpoch = LAST_USE_TRIGGER_EPOCH.getOrDefault(arm, 0L);
				if (useEpoch > lastSeenEpoch) {
					useItemPulse = true;
					LAST_USE_TRIGGER_EPOCH.put(arm, useEpoch);
				}
			}
		} else {
			runtime.initialized = true;

			if (attackTrackerPulse) {
				runtime.attackEventId += 1L;
				runtime.attackGraceTicks = 1;
				attackingPulse = true;
			}
			if (miningTrackerPulse) {
				runtime.miningEventId += 1L;
				runtime.miningGraceTicks = 1;
				miningPulse = true;
			}

			if (useHandMatches) {
				long lastSeenEpoch = LAST_USE_TRIGGER_EPOCH.getOrDefault(arm, 0L);
				if (useEpoch > lastSeenEpoch) {
					useItemPulse = true;
					LAST_USE_TRIGGER_EPOCH.put(arm, useEpoch);
				}
			}
		}

		runtime.lastOnGround = onGround;
		runtime.lastAttackKeyDown = attackKeyDown;
		runtime.lastSwinging = player.field_6252;

		mining = mining || miningPulse;
		useItem = useItem || useItemPulse;

		// Unlike the other event ids, this one is nonzero only on the call that saw a new use
		// epoch, and 0 on every other call.
		long useItemEventId = useItemPulse ? useEpoch : 0L;

		return new TriggerContext(
			jumpPulse,
			landingPulse,
			walking,
			sprinting,
			swimming,
			falling,
			fallDistance,
			attackingPulse,
			useItem,
			mining,
			runtime.jumpEventId,
			runtime.landingEventId,
			runtime.attackEventId,
			runtime.miningEventId,
			useItemEventId
		);
	}

	private static boolean isDamageableAttackTarget(class_239 hit) {
		if (hit instanceof class_3966 entityHit) {
			class_1297 entity = entityHit.method_17782();
			if (entity == null) {
				return false;
			}
			if (!entity.method_5805() || entity.method_7325()) {
				return false;
			}
			if (!entity.method_5732()) {
				return false;
			}
			return !entity.method_5655();
		}
		return false;
	}

	/**
	 * A null player or arm yields field_5808. Otherwise an arm equal to the player's main side
	 * maps to field_5808 and the other arm to field_5810.
	 */
	private static class_1268 resolveHand(class_746 player, class_1306 arm) {
		if (player == null || arm == null) {
			return class_1268.field_5808;
		}
		boolean mainRight = player.method_6068() == class_1306.field_6183;
		if (arm == class_1306.field_6183) {
			return mainRight ? class_1268.field_5808 : class_1268.field_5810;
		}
		return mainRight ? class_1268.field_5810 : class_1268.field_5808;
	}

	private static boolean isParticleSuppressedByActiveItemAnimation(class_1306 arm) {
		if (arm == null) {
			return false;
		}
		PunchyTuningConfig.CustomAnimationEntry entry = BedrockItemAnimationManager.getActiveEntry(arm);
		return entry != null && Boolean.TRUE.equals(entry.disable_all_particles);
	}

	/**
	 * A null spec or context, or a spec with no triggers, always matches. Animation triggers count
	 * in hasDefinitionTriggers but are not tested here, so a spec with only an animation trigger
	 * passes both modes.
	 */
	private static boolean matchesDefinitionTriggers(class_310 client, ParticleScriptSpec spec, TriggerContext context) {
		if (spec == null || context == null) {
			return true;
		}
		if (!hasDefinitionTriggers(spec)) {
			return true;
		}

		if (spec.triggerModeAny) {
			boolean anyConfigured = false;
			boolean anyMatched = false;

			if (spec.triggerJump) {
				anyConfigured = true;
				anyMatched |= context.jump;
			}
			if (spec.triggerLanding) {
				anyConfigured = true;
				anyMatched |= context.landing;
			}
			if (spec.triggerWalking) {
				anyConfigured = true;
				anyMatched |= context.walking;
			}
			if (spec.triggerSprinting) {
				anyConfigured = true;
				anyMatched |= context.sprinting;
			}
			if (spec.triggerSwimming) {
				anyConfigured = true;
				anyMatched |= context.swimming;
			}
			if (spec.triggerFalling) {
				anyConfigured = true;
				// The 0.0001 tolerance lets a fall distance equal to the minimum still match
				// despite float rounding.
				anyMatched |= context.falling && (context.fallDistance + 0.0001F) >= spec.triggerFallingMinBlocks;
			}
			if (spec.triggerAttacking) {
				anyConfigured = true;
				anyMatched |= context.attacking;
			}
			if (spec.triggerUseItem) {
				anyConfigured = true;
				anyMatched |= context.useItem;
			}
			if (spec.triggerMining) {
				anyConfigured = true;
				anyMatched |= context.mining;
			}
			// A biome list needs a loaded level and player. Without them, matchesBiomeNames
			// returns false.
			if (spec.triggerBiomeNames != null && !spec.triggerBiomeNames.isEmpty()) {
				anyConfigured = true;
				anyMatched |= matchesBiomeNames(client, spec.triggerBiomeNames);
			}
			return !anyConfigured || anyMatched;
		}

		if (spec.triggerJump && !context.jump) {
			return false;
		}
		if (spec.triggerLanding && !context.landing) {
			return false;
		}
		if (spec.triggerWalking && !context.walking) {
			return false;
		}
		if (spec.triggerSprinting && !context.sprinting) {
			return false;
		}
		if (spec.triggerSwimming && !context.swimming) {
			return false;
		}
		if (spec.triggerFalling) {
			if (!context.falling) {
				return false;
			}
			if ((context.fallDistance + 0.0001F) < spec.triggerFallingMinBlocks) {
				return false;
			}
		}
		if (spec.triggerAttacking && !context.attacking) {
			return false;
		}
		if (spec.triggerUseItem && !context.useItem) {
			return false;
		}
		if (spec.triggerMining && !context.mining) {
			return false;
		}
		if (spec.triggerBiomeNames != null && !spec.triggerBiomeNames.isEmpty() && !matchesBiomeNames(client, spec.triggerBiomeNames)) {
			return false;
		}

		return true;
	}

	/**
	 * Blank entries and ids that fail to parse are skipped. The first matching entry returns true.
	 */
	private static boolean matchesBiomeNames(class_310 client, Set<String> targets) {
		if (client == null || client.field_1687 == null || client.field_1724 == null || targets == null || targets.isEmpty()) {
			return false;
		}

		class_1937 level = client.field_1687;
		class_2338 pos = client.field_1724.method_24515();
		class_6880<class_1959> holder = level.method_23753(pos);

		for (String entry : targets) {
			if (entry == null || entry.isBlank()) {
				continue;
			}
			String trimmed = entry.trim();
			// A leading '#' names a biome tag rather than a single biome.
			if (trimmed.startsWith("#")) {
				class_2960 tagId = class_2960.method_12829(trimmed.substring(1));
				if (tagId != null) {
					class_6862<class_1959> tag = class_6862.method_40092(class_7924.field_41236, tagId);
					if (holder.method_40220(tag)) {
						return true;
					}
				}
				continue;
			}

			class_2960 parsed = class_2960.method_12829(trimmed);
			if (parsed != null) {
				class_5321<class_1959> key = class_5321.method_29179(class_7924.field_41236, parsed);
				if (holder.method_40225(key)) {
					return true;
				}
			}
		}

		return false;
	}

	private static boolean hasDefinitionTriggers(ParticleScriptSpec spec) {
		if (spec == null) {
			return false;
		}
		return spec.triggerJump
			|| spec.triggerLanding
			|| spec.triggerWalking
			|| spec.triggerSprinting
			|| spec.triggerSwimming
			|| spec.triggerFalling
			|| spec.triggerAttacking
			|| spec.triggerUseItem
			|| spec.triggerMining
			|| spec.hasAnimationTrigger()
			|| (spec.triggerBiomeNames != null && !spec.triggerBiomeNames.isEmpty());
	}

	/**
	 * Mining counts as both a pulse trigger and a continuous trigger, so a spec with mining is
	 * never pulse-only.
	 */
	private static boolean hasPulseTriggers(ParticleScriptSpec spec) {
		if (spec == null) {
			return false;
		}
		boolean hasPulse = hasAnyPulseTriggers(spec);
		if (!hasPulse) {
			return false;
		}

		boolean hasContinuous = spec.triggerWalking
			|| spec.triggerSprinting
			|| spec.triggerSwimming
			|| spec.triggerFalling
			|| spec.triggerMining
			|| (spec.triggerBiomeNames != null && !spec.triggerBiomeNames.isEmpty());
		return !hasContinuous;
	}

	private static boolean hasAnyPulseTriggers(ParticleScriptSpec spec) {
		if (spec == null) {
			return false;
		}
		return spec.triggerJump
			|| spec.triggerLanding
			|| spec.triggerAttacking
			|| spec.triggerUseItem
			|| spec.triggerMining
			|| spec.hasAnimationTrigger();
	}

}
