/*
 * Computes the fade alpha and frame stage of a sweat effect once per client tick: a 40-tick
 * fade-in, then stages 1–4 that each last 5 ticks, with a 0–1 progress inside the current stage.
 * Two modes feed it. Desert mode is entered and left as the biome test at the current position
 * changes. Wet mode is started by startWet and stopped by stopWet; it takes priority and ignores
 * the biome. All state is static, so every instance's tick and the static getters share one set of
 * values, and the getters only read what the last tick computed.
 */
package punchy.client.state;

import java.util.Locale;

import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_6862;
import net.minecraft.class_6880;
import net.minecraft.class_7924;

import punchy.config.PunchyConfig;

public final class SweatStateMachine {
    private static final class_6862<class_1959> DESERT_BIOME_TAG = class_6862.method_40092(
        class_7924.field_41236,
        class_2960.method_60655("minecraft", "is_desert")
    );

    /**
     * Stage math example: ticks = 7 gives frame (7 / 5) % 4 = 1, so stage 2 with progress 2 / 5 =
     * 0.4; ticks = 20 wraps back to stage 1.
     */
    private static final int STAGE_COUNT = 4;
    private static final int STAGE_TICKS = 5;
    private static final int FADE_TICKS = 40;
    private static int stage = 0;
    private static float stageProgress = 0f;
    private static float fadeAlpha = 0f;
    private static boolean active = false;
    private static boolean fadingOut = false;
    private static boolean wetActive = false;
    private static boolean wetAnimate = false;
    private static int fadeTicks = 0;
    private static int fadeOutTicks = 0;
    private static int ticks = 0;
    private static boolean suppressInWater = false;

    public void tick(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return;
        }

        if (!PunchyConfig.enableSweat()) {
            reset();
            return;
        }

        // Recomputed on each enabled tick in both modes. It only zeroes what getFadeAlpha reports,
        // so fading and stage cycling keep advancing underneath.
        suppressInWater = client.field_1724.method_5777(class_3486.field_15517);

        // Wet mode returns before the biome check, so leaving the desert cannot fade it out; only
        // stopWet or disabling the config ends it.
        if (wetActive) {
            if (fadeTicks < FADE_TICKS) {
                fadeTicks++;
                fadeAlpha = class_3532.method_15363(fadeTicks / (float) FADE_TICKS, 0f, 1f);
                stage = 1;
                stageProgress = 0f;
                return;
            }

            fadeAlpha = 1f;
            if (wetAnimate) {
                ticks++;
                int frame = (ticks / STAGE_TICKS) % STAGE_COUNT;
                stage = frame + 1;
                stageProgress = (ticks % STAGE_TICKS) / (float) STAGE_TICKS;
            } else {
                stage = 1;
                stageProgress = 0f;
            }
            return;
        }

        boolean inDesert = isInDesert(client);
        if (!inDesert) {
            if (!active) {
                return;
            }

            // Leaving mid fade-in fades out from the current alpha rather than from full.
            if (!fadingOut) {
                fadingOut = true;
                fadeOutTicks = fadeTicks;
            }

            // Each tick drops alpha by 1/40, so after a full fade-in (fadeTicks 40) fading out
            // takes 40 ticks. Leaving at fadeTicks 10 gives 9/40 = 0.225 on the next tick and a
            // reset after 10 ticks.
            if (fadeOutTicks > 0) {
                fadeOutTicks--;
                fadeAlpha = class_3532.method_15363(fadeOutTicks / (float) FADE_TICKS, 0f, 1f);
            } else {
                reset();
            }
            return;
        }

        // Re-entering during a fade-out resumes the fade-in from the current alpha instead of from
        // 0, e.g. 0.225 × 40 = 9 fadeTicks.
        if (fadingOut) {
            fadingOut = false;
            fadeTicks = class_3532.method_15340((int) (fadeAlpha * FADE_TICKS), 0, FADE_TICKS);
        }

        if (!active) {
            active = true;
            fadeTicks = 0;
        }

        if (fadeTicks < FADE_TICKS) {
            fadeTicks++;
            fadeAlpha = class_3532.method_15363(fadeTicks / (float) FADE_TICKS, 0f, 1f);
            stage = 1;
            stageProgress = 0f;
            return;
        }

        // ticks survives a fade-out and re-entry, so cycling resumes at the frame it left; only
        // reset zeroes it.
        ticks++;
        fadeAlpha = 1f;
        int frame = (ticks / STAGE_TICKS) % STAGE_COUNT;
        stage = frame + 1;
        stageProgress = (ticks % STAGE_TICKS) / (float) STAGE_TICKS;
    }

    public static int getStage() {
        return stage;
    }

    public static float getStageProgress() {
        return stageProgress;
    }

    public static float getFadeAlpha() {
        return suppressInWater ? 0f : fadeAlpha;
    }

    /**
     * A repeat call while wet only changes whether stages cycle after the fade, leaving the fade
     * in progress untouched.
     */
    public static void startWet(boolean animateAfterFade) {
        if (wetActive) {
            wetAnimate = animateAfterFade;
            return;
        }

        wetActive = true;
        wetAnimate = animateAfterFade;
        active = true;
        fadingOut = false;
        fadeTicks = 0;
        fadeOutTicks = 0;
        fadeAlpha = 0f;
        ticks = 0;
        stage = 1;
        stageProgress = 0f;
    }

    public static void startWet() {
        startWet(true);
    }

    public static void stopWet() {
        if (!wetActive) {
            return;
        }
        wetActive = false;
        wetAnimate = false;
        reset();
    }

    /**
     * Also clears the wet flags, so disabling sweat in the config cancels a pending startWet.
     */
    private static void reset() {
        ticks = 0;
        stage = 0;
        stageProgress = 0f;
        fadeAlpha = 0f;
        active = false;
        fadeTicks = 0;
        fadingOut = false;
        fadeOutTicks = 0;
        wetActive = false;
        wetAnimate = false;
        suppressInWater = false;
    }

    private static boolean isInDesert(class_310 client) {
        class_1937 world = client.field_1724.method_37908();
        if (world == null) {
            return false;
        }

        class_2338 pos = client.field_1724.method_24515();
        class_6880<class_1959> biome = world.method_23753(pos);
        if (biome.method_40220(DESERT_BIOME_TAG)) {
            return true;
        }

        // When the tag check fails, this falls back to a lowercase "desert" substring match on the
        // biome holder's string form.
        String asString = String.valueOf(biome).toLowerCase(Locale.ROOT);
        return asString.contains("desert");
    }
}
