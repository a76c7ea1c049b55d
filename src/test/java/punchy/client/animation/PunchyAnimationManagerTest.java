/*
 * Exercises PunchyAnimationManager in a test game started in a temporary run directory, with extra
 * clips from a resource pack written there and loaded as a reload would load them. The manager's
 * handlers and clip fields are static, so start resets the speed, the handler flags and any
 * leftover clip before each case. Tests that change the speed, the config or the tool tuning
 * restore them at the end. Each case plays a clip on POSE_HANDLER, advances it with tick at the
 * global speed, then calls one per-tick manager routine and checks its effect on playback, sounds,
 * the use-animation suppressor or the item animation types.
 */
package punchy.client.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static punchy.client.animation.PunchyAnimationManager.POSE_HANDLER;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.Gson;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.TestGame;
import punchy.client.animation.data.AnimationClip;
import punchy.client.render.ToolTuning;
import punchy.client.render.UseAnimationSuppressor;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind;
import punchy.client.state.HandEquipStateMachine;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig.CustomAnimationEntry;
import standin.PackResourceManager;

/** The clips loaded on a reload, and the per-tick rules the manager applies to the action handler. */
class PunchyAnimationManagerTest {
    /**
     * A new directory for each test; start uses it as the game directory.
     */
    @TempDir
    Path runDir;
    private class_310 client;
    private class_746 player;

    /** A fresh game with a resource pack holding these clips, loaded as on a reload; handlers at rest. */
    private void start(String clips) throws Exception {
        // The pack folder is named extra under resourcepacks. The given clip members are spliced
        // into one animations object, so an empty string gives a file with no clips.
        Path file = Files.createDirectories(runDir.resolve("resourcepacks/extra/assets/punchy/animations"));
        Files.writeString(file.resolve("extra.animation.json"), "{\"animations\": {" + clips + "}}");
        client = TestGame.start(runDir);
        player = client.field_1724;
        PunchyConfig.load();
        // The speed is static and may still be 2 from an earlier test.
        PunchyAnimationManager.setAnimationSpeed(1f);
        // Loads from the game's resource manager, so the bundled clips and the extra pack are both
        // read.
        PunchyAnimationManager.loadAnimations(client.method_1478());
        for (PoseHandler handler : List.of(POSE_HANDLER, PunchyAnimationManager.SWIM_HANDLER)) {
            handler.setPaused(false);
            handler.setFrozen(false);
            handler.setLooping(false);
            handler.setActiveArm(null);
            // A zero blend-out before the stop clears any leftover clip at once, so every test
            // begins at rest.
            handler.setBlendOutDurationNext(0f);
            handler.stopImmediateWithBlendOut();
        }
        PunchyAnimationManager.clearSourceHand();
        new HandEquipStateMachine().tick(client);
    }

    private void tick() {
        // Advances one 0.05 s tick at the manager's current global speed, so a speed a test sets
        // applies here.
        POSE_HANDLER.tick(0.05f, PunchyAnimationManager.ANIMATION_SPEED);
    }

    @Test
    void aReloadLoadsTheBundledClipsAndThePacksOnTop() throws Exception {
        start("\"attack\": {\"animation_length\": 0.9}, \"wave\": {\"animation_length\": 0.5}");
        // The pack's attack clip of 0.9 s replaces the bundled one of that name, while punch still
        // comes from the bundled set.
        assertEquals(0.9f, PunchyAnimationManager.ATTACK_CLIP.getLength());
        assertNotNull(PunchyAnimationManager.PUNCH_CLIP);
        // Resolving attack for the main hand returns the same instance the static field holds.
        assertSame(PunchyAnimationManager.ATTACK_CLIP,
                PunchyAnimationManager.resolveHandedClip("attack", client, class_1268.field_5808));
        assertNotNull(PunchyAnimationManager.resolveCustomClip("wave"));

        // The next reload, without the pack, drops its clips.
        PunchyAnimationManager.loadAnimations(new PackResourceManager(List.of()));
        assertNull(PunchyAnimationManager.resolveCustomClip("wave"));
        assertNotEquals(0.9f, PunchyAnimationManager.ATTACK_CLIP.getLength());
    }

    @Test
    void useClipsKeepRealTimeWhateverTheGlobalSpeed() throws Exception {
        start("");
        PunchyAnimationManager.setAnimationSpeed(2f);
        AnimationClip attack = PunchyAnimationManager.ATTACK_CLIP;
        // At speed 2 one tick takes the attack clip 0.1 s, so its multiplier leaves the global
        // speed in effect.
        POSE_HANDLER.play(attack, PunchyAnimationManager.clipSpeedMultiplier(attack), true);
        tick();
        assertEquals(0.1f, POSE_HANDLER.getCurrentTime(), 1e-5f);

        AnimationClip draw = PunchyAnimationManager.resolveCustomClip("use_bow");
        // use_bow comes from the bundled clips. Its multiplier cancels the global speed, so one
        // tick still moves it 0.05 s.
        POSE_HANDLER.play(draw, PunchyAnimationManager.clipSpeedMultiplier(draw), true, true);
        tick();
        PunchyAnimationManager.setAnimationSpeed(1f);
        assertEquals(0.05f, POSE_HANDLER.getCurrentTime(), 1e-5f);
    }

    @Test
    void aBlacklistedItemInTheAnimatedHandStopsTheClip() throws Exception {
        start("");
        PunchyConfig.Data settings = PunchyConfig.snapshot();
        settings.itemBlacklist = List.of("minecraft:bow");
        PunchyConfig.applyAndSave(settings);
        // The bow goes in the off hand while the clip's source is the main hand, so enforcement
        // leaves the clip playing.
        player.method_6122(class_1268.field_5810, new class_1799(class_1802.field_8102));
        PunchyAnimationManager.setSourceHand(client, class_1268.field_5808);
        POSE_HANDLER.play(PunchyAnimationManager.ATTACK_CLIP, 1f, true);
        PunchyAnimationManager.enforceBlacklist(client);
        assertTrue(POSE_HANDLER.isPlaying());

        // With the bow in the main hand, the blacklisted item is in the animated hand and the clip
        // is sent into its blend-out.
        player.method_6122(class_1268.field_5808, new class_1799(class_1802.field_8102));
        PunchyAnimationManager.enforceBlacklist(client);
        assertTrue(POSE_HANDLER.isBlendOutActive());
        // Saves the default settings back so the blacklist does not carry into later tests.
        PunchyConfig.applyAndSave(new PunchyConfig.Data());
    }

    @Test
    void theVanillaUseAnimationIsHeldBackUntilTheClipsMeshTrigger() throws Exception {
        start("\"use_load\": {\"animation_length\": 1.0, \"timeline\": {\"0.2\": \"start_mesh_animation\"}}");
        // Puts the player in the middle of using an item before the clip starts.
        player.usingItem = true;
        player.itemUseTimeLeft = 60;
        client.field_1687.time = 100;
        // Releasing and then suppressing starts the suppressor from a known suppressed state,
        // whatever an earlier test left.
        UseAnimationSuppressor.release();
        UseAnimationSuppressor.suppress();
        POSE_HANDLER.play(PunchyAnimationManager.resolveCustomClip("use_load"), 1f, true);
        // Three ticks reach 0.15 s, before the 0.2 s start_mesh_animation event, so the vanilla
        // use animation stays held back.
        for (int i = 0; i < 3; i++) {
            tick();
            PunchyAnimationManager.updateUseMeshSuppression(client);
            assertTrue(UseAnimationSuppressor.isSuppressed());
        }
        // The fourth tick reaches 0.2 s, the event is passed and the suppressor is released.
        tick();
        PunchyAnimationManager.updateUseMeshSuppression(client);
        assertFalse(UseAnimationSuppressor.isSuppressed());
    }

    @Test
    void soundEffectsPlayAtThePlayerWhenTheClipPassesTheirTime() throws Exception {
        start("\"chime\": {\"animation_length\": 0.2, \"loop\": true, \"sound_effects\": {"
                + "\"0\": \"block.note_block.bell\", \"0.1\": {\"effect\": \"minecraft:entity.player.attack.sweep\"}}}");
        POSE_HANDLER.play(PunchyAnimationManager.resolveCustomClip("chime"), 1f, true);
        // Called once before any tick, so the key at 0 s is played from the start.
        PunchyAnimationManager.updateSoundEffects(client);
        // Five ticks run 0.25 s of a 0.2 s loop: the bell at 0, the sweep at 0.1, then the bell
        // again after the wrap at 0.2. The next sweep, at 0.3 s, is not reached.
        for (int i = 0; i < 5; i++) {
            tick();
            PunchyAnimationManager.updateSoundEffects(client);
        }
        // The bare sound name gains the minecraft namespace, matching the one written out in full.
        assertEquals(List.of("minecraft:block.note_block.bell", "minecraft:entity.player.attack.sweep",
                "minecraft:block.note_block.bell"),
                player.playedSounds.stream().map(sound -> sound.comp_3319().toString()).toList());
    }

    /** A swing clicked again mid-way restarts the same clip: its sound plays once, on time. */
    @Test
    void aReplayedClipPlaysItsSoundsFromTheStartAgain() throws Exception {
        start("\"whoosh\": {\"animation_length\": 0.3, \"sound_effects\": {\"0.15\": \"entity.player.attack.sweep\"}}");
        AnimationClip whoosh = PunchyAnimationManager.resolveCustomClip("whoosh");
        // The first play runs only one tick, 0.05 s, short of the sound at 0.15 s.
        POSE_HANDLER.play(whoosh, 1f, true);
        PunchyAnimationManager.updateSoundEffects(client);
        tick();
        PunchyAnimationManager.updateSoundEffects(client);
        // Playing the same clip again restarts it at 0, so no sound has been played yet.
        POSE_HANDLER.play(whoosh, 1f, true);
        PunchyAnimationManager.updateSoundEffects(client);
        assertEquals(0, player.playedSounds.size());
        // Four ticks from the restart reach 0.2 s and pass 0.15 s once, so exactly one sound
        // plays.
        for (int i = 0; i < 4; i++) {
            tick();
            PunchyAnimationManager.updateSoundEffects(client);
        }
        assertEquals(1, player.playedSounds.size());
    }

    /** ItemAnimationManager: the held item's entry for a type active on its hand turns the water overlays off. */
    @Test
    void anActiveItemAnimationTypeTurnsTheWaterOverlaysOffOnItsArm() throws Exception {
        start("");
        // Tool tuning is static; it is reset here and again at the end so the entries below do not
        // leak into other tests.
        ToolTuning.resetDefaults();
        Gson gson = new Gson();
        // Two BLOCK entries: mining turns the swim animation off, and attack turns the
        // walk-on-water animation off.
        ToolTuning.setGroupAnimation(ToolKind.BLOCK, List.of(
                gson.fromJson("{\"type\": \"mining\", \"disable_swim_animation\": true}", CustomAnimationEntry.class),
                gson.fromJson("{\"type\": \"attack\", \"disable_walk_on_water_animation\": true}", CustomAnimationEntry.class)));
        // The main-hand item must fall in the BLOCK group for these entries to apply.
        player.method_6122(class_1268.field_5808, new class_1799(class_1802.field_20391));
        ItemAnimationManager.setPersistentType(class_1268.field_5808, "mining", true);
        // The main hand maps to the right arm here, so only the right arm's overlay is switched
        // off.
        assertTrue(ItemAnimationManager.isSwimSuppressed(class_1306.field_6183));
        assertFalse(ItemAnimationManager.isSwimSuppressed(class_1306.field_6182));
        ItemAnimationManager.clearPersistentType(class_1268.field_5808, "mining");
        assertFalse(ItemAnimationManager.isSwimSuppressed(class_1306.field_6183));

        // A one-shot type lasts as long as the clip played with it.
        ItemAnimationManager.forceTypeOnce(class_1268.field_5808, "attack", true);
        // The one-shot attack type is tied to this clip.
        POSE_HANDLER.play(PunchyAnimationManager.ATTACK_CLIP, 1f, true);
        assertTrue(ItemAnimationManager.isWalkOnWaterSuppressed(class_1306.field_6183));
        // Forty ticks, 2 s, run the attack clip out, and the suppression ends with it.
        for (int i = 0; i < 40; i++) {
            tick();
        }
        assertFalse(ItemAnimationManager.isWalkOnWaterSuppressed(class_1306.field_6183));
        ToolTuning.resetDefaults();
    }
}
