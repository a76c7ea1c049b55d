/*
 * Builds a tabbed settings screen that edits a private snapshot of PunchyConfig.Data and writes it
 * back through PunchyConfig.applyAndSave only when the screen is closed with Done or through
 * method_25419. Every tab switch, blacklist edit or full reset goes through rebuild, which drops
 * all widgets and per-tab scroll state and then lays out the sidebar, the active tab's rows and
 * the bottom Reset/Done pair again. The blacklist and animation tabs keep their row widgets in
 * lists alongside unscrolled Y positions, so mouse-wheel input can move them and hide rows outside
 * a fixed viewport. method_25394 then draws the help text, scrollbars and sidebar divider over the
 * widgets. Nested slider classes map a 0..1 slider value onto each numeric setting's range and
 * write the result into the same shared data object.
 */
package punchy.client.config;

import java.awt.Desktop;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_357;
import net.minecraft.class_407;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.debug.PunchyDebug;
import punchy.config.PunchyConfig;

/**
 * Holds the working data, the current tab and the layout numbers that rebuild computes and that
 * method_25394 and the scroll handlers read afterwards, so those numbers are only meaningful after
 * rebuild has run at least once.
 */
public final class PunchyConfigScreen extends class_437 {
    /**
     * The whole layout is SIDEBAR_WIDTH + SIDEBAR_GAP + CONTENT_WIDTH = 120 + 16 + 320 = 456
     * pixels wide, centred horizontally in rebuild.
     */
    private static final int CONTENT_WIDTH = 320;
    private static final int SIDEBAR_WIDTH = 120;
    private static final int SIDEBAR_GAP = 16;
    /**
     * One row is ROW_HEIGHT plus ROW_SPACING = 26 pixels tall; rowOffset and both scrollable lists
     * use this pitch.
     */
    private static final int ROW_HEIGHT = 20;
    private static final int ROW_SPACING = 6;
    /**
     * Each option row leaves room for a reset button on its right, so an option widget is 320 - 44
     * - 6 = 270 pixels wide.
     */
    private static final int RESET_GAP = 6;
    private static final int RESET_WIDTH = 44;

    /**
     * The screen handed to method_1507 when leaving, either through F8 or after saving.
     */
    private final class_437 parent;
    /**
     * Working copy taken once in the constructor; all widgets edit this object, and nothing
     * reaches PunchyConfig until saveAndClose, so edits survive rebuilds and tab switches.
     */
    private final PunchyConfig.Data data;
    /**
     * Kept across rebuilds, so rebuild always lays out whichever tab was chosen last; a new screen
     * starts on SUPPORT.
     */
    private Tab tab = Tab.SUPPORT;
    private class_342 blacklistInput;
    /**
     * Text typed into the blacklist field, copied out before each rebuild because rebuild discards
     * and recreates blacklistInput.
     */
    private String blacklistDraft = "";
    /**
     * Set in rebuild; drawn as the vertical divider in method_25394 and also used as the left-edge
     * reference of the animation scroll area and scrollbar.
     */
    private int dividerX;
    private int dividerTop;
    private int dividerBottom;
    /**
     * Wrapped help text for the blacklist tab; it is null on every other tab, which is how
     * method_25394 knows to skip drawing it.
     */
    private List<class_5481> blacklistHelpLines;
    private int blacklistHelpX;
    private int blacklistHelpY;
    private int blacklistHelpWidth;
    private int blacklistHelpHeight;
    /**
     * These three lists run in parallel: index i in each holds the label, dual-handed and remove
     * widgets of the same blacklist row, and updateBlacklistScroll reads all three by the same
     * index.
     */
    private final List<class_4185> blacklistEntryButtons = new ArrayList<>();
    private final List<class_4185> blacklistDualButtons = new ArrayList<>();
    private final List<class_4185> blacklistRemoveButtons = new ArrayList<>();
    /**
     * Scroll position in pixels, kept between 0 and the list's overflow by clamp in
     * handleBlacklistScroll.
     */
    private int blacklistScrollOffset;
    private int blacklistListStartY;
    private int blacklistViewportHeight;
    private int blacklistEntryHeight;
    /**
     * Seven pixels taken from the label width when the list can scroll, so the 4-pixel scrollbar
     * drawn at the right edge does not cover the remove buttons.
     */
    private int blacklistScrollbarReserve;
    /**
     * Parallel to animationWidgetBaseY: each widget's Y with no scrolling applied, so any scroll
     * offset can be applied as baseY minus offset.
     */
    private final List<class_339> animationWidgets = new ArrayList<>();
    private final List<Integer> animationWidgetBaseY = new ArrayList<>();
    private int animationScrollOffset;
    private int animationListStartY;
    private int animationViewportHeight;
    private int animationEntryHeight;
    /**
     * Number of rows on the animation tab; it sets the list's total height and so how far it can
     * scroll.
     */
    private int animationRowCount;

    /**
     * Takes the snapshot here rather than in rebuild, so rebuilding a layout never throws away
     * unsaved edits.
     */
    public PunchyConfigScreen(class_437 parent) {
        super(class_2561.method_43471("punchy.config.title"));
        this.parent = parent;
        this.data = PunchyConfig.snapshot();
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 297) { // F8 returns to the parent screen without saving
            class_310 minecraft = this.field_22787;
            // The animation speed the sliders applied live goes back to the saved one.
            PunchyAnimationManager.setAnimationSpeed(PunchyConfig.getAnimationSpeed());
            // The F8 path still returns true when there is no method_1507 owner, so the key is
            // consumed either way; any other key goes to the superclass.
            if (minecraft != null) {
                minecraft.method_1507(this.parent);
            }
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Delegates to rebuild so the first layout and every later relayout share the same code.
     */
    @Override
    protected void method_25426() {
        rebuild();
    }

    /**
     * Throws away every widget and all per-tab layout state, then recreates the sidebar, the
     * active tab and the bottom buttons from this.data; callers use it after any change that
     * alters which rows exist or what they show.
     */
    private void rebuild() {
        // Runs before any widget of this pass is registered with method_37063.
        this.method_37067();
        // Copies the typed text before the field is discarded, otherwise toggling a dual-handed
        // flag or switching tabs would lose whatever the user had typed.
        if (this.blacklistInput != null) {
            this.blacklistDraft = this.blacklistInput.method_1882();
        }
        this.blacklistInput = null;
        this.blacklistHelpLines = null;
        this.blacklistHelpHeight = 0;
        this.blacklistEntryButtons.clear();
        this.blacklistDualButtons.clear();
        this.blacklistRemoveButtons.clear();
        // Both scroll offsets go back to 0 on every rebuild, so, for example, removing a blacklist
        // entry shows the list from the top again.
        this.blacklistScrollOffset = 0;
        this.blacklistListStartY = 0;
        this.blacklistViewportHeight = 0;
        this.blacklistEntryHeight = ROW_HEIGHT + ROW_SPACING;
        this.blacklistScrollbarReserve = 0;
        this.animationWidgets.clear();
        this.animationWidgetBaseY.clear();
        this.animationScrollOffset = 0;
        this.animationListStartY = 0;
        this.animationViewportHeight = 0;
        this.animationEntryHeight = ROW_HEIGHT + ROW_SPACING;
        this.animationRowCount = 0;

        int tabHeight = ROW_HEIGHT;
        int tabSpacing = ROW_SPACING;
        Tab[] tabs = Tab.values();
        // With seven tabs this is 7 * 26 - 6 = 176 pixels, since no gap follows the last tab.
        int tabsHeight = tabs.length * (tabHeight + tabSpacing) - tabSpacing;
        int layoutWidth = SIDEBAR_WIDTH + SIDEBAR_GAP + CONTENT_WIDTH;
        // Centres the 456-pixel layout but never closer than 8 pixels to the left edge; for a
        // width of 640 the layout starts at (640 - 456) / 2 = 92.
        int layoutX = Math.max(8, (this.field_22789 - layoutWidth) / 2);
        int tabX = layoutX;
        // Centres the tab column vertically with a 12-pixel minimum; for a height of 360 this
        // gives (360 - 176) / 2 = 92, and the content rows start at the same Y.
        int tabY = Math.max(12, (this.field_22790 - tabsHeight) / 2);

        for (int i = 0; i < tabs.length; i++) {
            Tab current = tabs[i];
            // Each button's lambda captures its own Tab, sets it as current and rebuilds, so
            // clicking a tab replaces the whole content area.
            class_4185 tabButton = class_4185.method_46430(class_2561.method_43471(current.labelKey), button -> {
                        this.tab = current;
                        this.rebuild();
                    })
                    .method_46433(tabX, tabY + i * (tabHeight + tabSpacing)).method_46437(SIDEBAR_WIDTH, tabHeight)
                    .method_46431();
            // field_22763 is false only on the button of the tab currently shown.
            tabButton.field_22763 = this.tab != current;
            this.method_37063(tabButton);
        }

        int startY = tabY;
        int startX = layoutX + SIDEBAR_WIDTH + SIDEBAR_GAP;
        int row = 0;
        // Option widgets get 270 pixels so that the reset button and its gap fit inside
        // CONTENT_WIDTH.
        int optionWidth = CONTENT_WIDTH - RESET_WIDTH - RESET_GAP;
        // Puts the divider 8 pixels left of the content and forces an even X: startX 229 gives
        // 221, which is lowered to 220, while startX 228 gives 220 directly.
        this.dividerX = startX - 8;
        if ((this.dividerX & 1) == 1) {
            this.dividerX -= 1;
        }
        // The divider reaches 4 pixels above the first tab and 4 pixels below the last one.
        this.dividerTop = tabY - 4;
        this.dividerBottom = tabY + tabsHeight + 4;

        // Four full-width buttons, one per row, each opening its URL through openLink.
        if (this.tab == Tab.SUPPORT) {
            row = addLinkButton(row, startX, startY, CONTENT_WIDTH, "punchy.config.support.donate", "https://donate.example/support");
            row = addLinkButton(row, startX, startY, CONTENT_WIDTH, "punchy.config.support.discord", "https://chat.example/invite");
            row = addLinkButton(row, startX, startY, CONTENT_WIDTH, "punchy.config.support.wiki", "https://wiki.example/docs");
            row = addLinkButton(row, startX, startY, CONTENT_WIDTH, "punchy.config.support.bug_report", "https://chat.example/invite");

        } else if (this.tab == Tab.BLACKLIST) {
            // The input field and Add button share one row: the field is 320 - 50 - 6 = 264 pixels
            // wide.
            int addWidth = 50;
            int inputWidth = CONTENT_WIDTH - addWidth - ROW_SPACING;
            String helpText = class_2561.method_43471("punchy.config.blacklist.examples").getString();
            this.blacklistHelpX = startX;
            this.blacklistHelpY = startY + rowOffset(row);
            this.blacklistHelpWidth = CONTENT_WIDTH;
            float helpScale = 1.0f;
            // Help lines are 9 pixels tall at scale 1; method_25394 repeats the same computation
            // to place them.
            int helpLineHeight = (int) Math.ceil(9.0f * helpScale);
            // Estimates how many characters fit by dividing the method_1727 result for the 26
            // lowercase letters by 26; if that gives 6, the limit is 320 / 6 = 53 characters,
            // never fewer than 10.
            int maxChars = Math.max(10, (int) (this.blacklistHelpWidth / (this.field_22793.method_1727("abcdefghijklmnopqrstuvwxyz") / 26f)));
            this.blacklistHelpLines = splitHelpText(helpText, maxChars);
            // Height of the wrapped help block plus 4 pixels of padding; three lines give 3 * 9 +
            // 4 = 31.
            this.blacklistHelpHeight = (this.blacklistHelpLines.size() * helpLineHeight) + 4;
            // Everything after the help block, including the input row and the list, is shifted
            // down by its height.
            int baseY = startY + this.blacklistHelpHeight;

            this.blacklistInput = new class_342(this.field_22793, startX, baseY + rowOffset(row), inputWidth, ROW_HEIGHT, class_2561.method_43471("punchy.config.blacklist.input"));
            // Restores the text saved at the start of rebuild into the new field.
            this.blacklistInput.method_1852(this.blacklistDraft);
            this.method_37063(this.blacklistInput);
            this.method_37063(class_4185.method_46430(class_2561.method_43471("punchy.config.blacklist.add"), button -> handleAddBlacklist())
                    .method_46433(startX + inputWidth + ROW_SPACING, baseY + rowOffset(row)).method_46437(addWidth, ROW_HEIGHT)
                    .method_46431());
            row++;

            if (this.data.itemBlacklist != null) {
                final int dualWidth = 66;
                final int removeWidth = ROW_HEIGHT;
                // Four rows fit when the list can scroll and five when it cannot, giving viewports
                // of 4 * 26 - 6 = 98 or 5 * 26 - 6 = 124 pixels; size() counts every stored entry,
                // including the null or blank ones skipped below.
                int visibleRows = this.data.itemBlacklist.size() >= 5 ? 4 : 5;
                this.blacklistScrollbarReserve = this.data.itemBlacklist.size() >= 5 ? 7 : 0;
                this.blacklistListStartY = baseY + rowOffset(row);
                this.blacklistViewportHeight = (visibleRows * this.blacklistEntryHeight) - ROW_SPACING;
                for (String entry : this.data.itemBlacklist) {
                    if (entry == null || entry.isBlank()) {
                        continue;
                    }
                    // With no scrollbar the label is 320 - 66 - 20 - 12 = 222 pixels wide, and 215
                    // when the 7-pixel reserve applies.
                    int labelWidth = CONTENT_WIDTH - dualWidth - removeWidth - (ROW_SPACING * 2) - this.blacklistScrollbarReserve;
                    // The label is a button with an empty action, set to field_22763 false right
                    // after, so it only displays the entry text.
                    class_4185 labelButton = class_4185.method_46430(class_2561.method_43470(entry), b -> {
                            })
                            .method_46433(startX, this.blacklistListStartY + (this.blacklistEntryButtons.size() * this.blacklistEntryHeight))
                            .method_46437(labelWidth, ROW_HEIGHT)
                            .method_46431();
                    labelButton.field_22763 = false;
                    this.method_37063(labelButton);

                    // Reads the flag again at click time, flips it in the map and rebuilds so the
                    // button shows the new state.
                    class_4185 dualButton = class_4185.method_46430(blacklistDualLabel(isBlacklistDualHanded(entry)), button -> {
                                setBlacklistDualHanded(entry, !isBlacklistDualHanded(entry));
                                rebuild();
                            })
                            .method_46433(startX + labelWidth + ROW_SPACING, this.blacklistListStartY + (this.blacklistDualButtons.size() * this.blacklistEntryHeight))
                            .method_46437(dualWidth, ROW_HEIGHT)
                            .method_46431();
                    this.method_37063(dualButton);

                    class_4185 removeButton = class_4185.method_46430(class_2561.method_43470("X"), button -> {
                                // Removes the entry from both the list and the dual-handed map
                                // before rebuilding, so no flag is left behind for a removed
                                // entry.
                                this.data.itemBlacklist.remove(entry);
                                if (this.data.blacklistApplyDualHanded != null) {
                                    this.data.blacklistApplyDualHanded.remove(entry);
                                }
                                rebuild();
                            })
                            .method_46433(startX + labelWidth + ROW_SPACING + dualWidth + ROW_SPACING, this.blacklistListStartY + (this.blacklistRemoveButtons.size() * this.blacklistEntryHeight))
                            .method_46437(removeWidth, ROW_HEIGHT)
                            .method_46431();
                    this.method_37063(removeButton);

                    this.blacklistEntryButtons.add(labelButton);
                    this.blacklistDualButtons.add(dualButton);
                    this.blacklistRemoveButtons.add(removeButton);
                    row++;
                }
                // Applies the initial offset of 0 right away, so rows past the viewport are hidden
                // before the first frame.
                updateBlacklistScroll();
            }
        } else if (this.tab == Tab.RENDERING) {
            // Rendering options are plain rows without scrolling; both reset to false.
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.render_armor_arms_fp",
                    () -> this.data.renderArmorArmsFP, value -> this.data.renderArmorArmsFP = value, false);
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.vanilla_arm_fire",
                    () -> this.data.disableEnhancedFireArmEffects, value -> this.data.disableEnhancedFireArmEffects = value, false);

        } else if (this.tab == Tab.ANIMATION) {
            final int buttonHeight = 24;
            // Same Y as the bottom Done row computed later; the list must end at least 12 pixels
            // above it.
            int doneY = this.field_22790 - (buttonHeight + ROW_SPACING + 2);
            this.animationListStartY = startY;
            int maxVisibleRows = 7;
            // The viewport is the smaller of the space above the buttons and seven rows (176
            // pixels); for a height of 360 with rows starting at 92, (328 - 12 - 92) = 224, so 176
            // is used.
            this.animationViewportHeight = Math.min(Math.max(0, doneY - 12 - this.animationListStartY), maxVisibleRows * this.animationEntryHeight - ROW_SPACING);
            // Every animation-tab row goes through the scrollable helpers so it can be moved and
            // hidden by updateAnimationScroll.
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.enable_particles",
                    () -> this.data.enableParticles, value -> this.data.enableParticles = value, true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.enable_model_parts_glow",
                    () -> this.data.enableModelPartsGlow, value -> this.data.enableModelPartsGlow = value, true);

            // rowOffset(row++) places the slider on the current row and advances it, so the reset
            // button below uses row - 1 to land on the same line.
            AnimationSpeedSlider slider = new AnimationSpeedSlider(startX, startY + rowOffset(row++), optionWidth, ROW_HEIGHT, this.data);
            registerAnimationWidget(slider, slider.method_46427());
            // The reset writes 5.5, moves the slider and pushes the speed to
            // PunchyAnimationManager at once, matching the live update the slider itself performs.
            registerAnimationWidget(class_4185.method_46430(class_2561.method_43471("punchy.config.reset.option"), button -> {
                        this.data.animationSpeed = 5.5f;
                        slider.setSpeed(this.data.animationSpeed);
                        PunchyAnimationManager.setAnimationSpeed(this.data.animationSpeed);
                    })
                    .method_46433(startX + optionWidth + RESET_GAP, startY + rowOffset(row - 1)).method_46437(RESET_WIDTH, ROW_HEIGHT)
                    .method_46431(), startY + rowOffset(row - 1));

            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.disable_boat_fp_animations",
                    () -> this.data.disableBoatFirstPersonAnimations, value -> this.data.disableBoatFirstPersonAnimations = value, false);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.enable_custom_walk",
                    () -> this.data.enableCustomWalk, value -> this.data.enableCustomWalk = value, true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.enable_sprint_arm_swing",
                    () -> this.data.enableSprintArmSwing, value -> this.data.enableSprintArmSwing = value, true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.enable_fall_arm_animation",
                    () -> this.data.enableFallArmAnimation, value -> this.data.enableFallArmAnimation = value, true);

            SprintArmSwingIntensitySlider sprintSlider = new SprintArmSwingIntensitySlider(startX, startY + rowOffset(row++), optionWidth, ROW_HEIGHT, this.data);
            registerAnimationWidget(sprintSlider, sprintSlider.method_46427());
            // Resets intensity to 1.0, which the slider shows as 100%.
            registerAnimationWidget(class_4185.method_46430(class_2561.method_43471("punchy.config.reset.option"), button -> {
                        this.data.sprintArmSwingIntensity = 1.0f;
                        sprintSlider.setIntensity(this.data.sprintArmSwingIntensity);
                    })
                    .method_46433(startX + optionWidth + RESET_GAP, startY + rowOffset(row - 1)).method_46437(RESET_WIDTH, ROW_HEIGHT)
                    .method_46431(), startY + rowOffset(row - 1));

            SprintArmSwingSpeedSlider sprintSpeedSlider = new SprintArmSwingSpeedSlider(startX, startY + rowOffset(row++), optionWidth, ROW_HEIGHT, this.data);
            registerAnimationWidget(sprintSpeedSlider, sprintSpeedSlider.method_46427());
            registerAnimationWidget(class_4185.method_46430(class_2561.method_43471("punchy.config.reset.option"), button -> {
                        // Resets sprint swing speed to 0.0, the midpoint of the slider's -1..1
                        // range.
                        this.data.sprintArmSwingSpeed = 0.0f;
                        sprintSpeedSlider.setSpeed(this.data.sprintArmSwingSpeed);
                    })
                    .method_46433(startX + optionWidth + RESET_GAP, startY + rowOffset(row - 1)).method_46437(RESET_WIDTH, ROW_HEIGHT)
                    .method_46431(), startY + rowOffset(row - 1));

            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.enable_crawl_animation",
                    () -> this.data.enableCrawlAnimation, value -> this.data.enableCrawlAnimation = value, true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.enable_climb_animation",
                    () -> this.data.enableClimbAnimation, value -> this.data.enableClimbAnimation = value, true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.enable_swim_animation",
                    () -> this.data.enableSwimAnimation, value -> this.data.enableSwimAnimation = value, true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.enable_walk_on_water_animation",
                    () -> this.data.enableWalkOnWaterAnimation, value -> this.data.enableWalkOnWaterAnimation = value, true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.enable_dry_out_animation",
                    () -> this.data.enableDryOutAnimation, value -> this.data.enableDryOutAnimation = value, true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.enable_elytra_flight_animation",
                    () -> this.data.enableElytraFlightAnimation, value -> this.data.enableElytraFlightAnimation = value, true);

            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.freeze_shake",
                    () -> this.data.enableFreezeShake, value -> this.data.enableFreezeShake = value, true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.freeze_arm_overlay",
                () -> this.data.enableFreezeArmOverlay, value -> this.data.enableFreezeArmOverlay = value, true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.enable_mud",
                () -> this.data.enableMud, value -> this.data.enableMud = value, true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.enable_burn",
                    () -> this.data.enableBurn, value -> this.data.enableBurn = value, true);
            // The tab has 19 rows, so the list is 19 * 26 - 6 = 488 pixels tall and, with a
            // 176-pixel viewport, can scroll by 312.
            this.animationRowCount = row;
            updateAnimationScroll();

        } else if (this.tab == Tab.PHYSICS) {
            // Physics options are plain, non-scrolling rows that reset to false.
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.disable_arm_physics",
                    () -> this.data.disableArmPhysics, value -> this.data.disableArmPhysics = value, false);
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.disable_native_item_physics",
                    () -> this.data.disableNativeItemPhysics, value -> this.data.disableNativeItemPhysics = value, false);

        } else if (this.tab == Tab.MODELS) {
            // Model options are plain rows; all four reset to false.
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.disable_boat_minecart_models",
                    () -> this.data.disableBoatMinecartRaftModels, value -> this.data.disableBoatMinecartRaftModels = value, false);
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.disable_piston_models",
                    () -> this.data.disablePistonModels, value -> this.data.disablePistonModels = value, false);
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.disable_chest_models",
                    () -> this.data.disableChestModels, value -> this.data.disableChestModels = value, false);
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.disable_enchanting_table_models",
                    () -> this.data.disableEnchantingTableModels, value -> this.data.disableEnchantingTableModels = value, false);

        } else {
            // Reached for COMPAT, the one Tab value not handled above.
            row = addInteractiveStuffCompatToggle(row, startX, startY, optionWidth);
            row = addToggleWithReset(row, startX, startY,
                    optionWidth, "punchy.config.option.firstperson_hide_enabled",
                    () -> this.data.firstPersonModelHideEnabled, value -> this.data.firstPersonModelHideEnabled = value, true);

            // The pitch slider is not registered through registerAnimationWidget, since this tab
            // does not scroll.
            int pitchRowY = startY + rowOffset(row);
            FirstPersonHidePitchSlider pitchSlider = new FirstPersonHidePitchSlider(startX, pitchRowY, optionWidth, ROW_HEIGHT, this.data);
            this.method_37063(pitchSlider);
            this.method_37063(class_4185.method_46430(class_2561.method_43471("punchy.config.reset.option"), button -> {
                        // Reset writes 60 degrees and moves the slider to match.
                        this.data.firstPersonModelHidePitch = 60.0f;
                        pitchSlider.setPitch(this.data.firstPersonModelHidePitch);
                    })
                    .method_46433(startX + optionWidth + RESET_GAP, pitchRowY).method_46437(RESET_WIDTH, ROW_HEIGHT)
                    .method_46431());
            // Advanced by hand because the slider row was built inline rather than through a
            // helper that returns row + 1.
            row++;

            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.enable_mod",
                    () -> this.data.enableMod, value -> this.data.enableMod = value, true);
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.enable_tuning",
                    () -> this.data.enableTuning, value -> this.data.enableTuning = value, false);
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.bettercombat_compat",
                    () -> this.data.bettercombatCompat, value -> this.data.bettercombatCompat = value, false);
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.swordblocking_compat",
                    () -> this.data.swordBlockingCompat, value -> this.data.swordBlockingCompat = value, false);
        }

        // The bottom pair is 2 * 130 + 10 = 270 pixels wide, centred, and sits 32 pixels above the
        // bottom edge.
        final int buttonHeight = 24;
        int doneY = this.field_22790 - (buttonHeight + ROW_SPACING + 2);
        int buttonWidth = 130;
        int buttonSpacing = 10;
        int totalWidth = (buttonWidth * 2) + buttonSpacing;
        int actionX = (this.field_22789 - totalWidth) / 2;

        // Resets every field of the working copy, then rebuilds so every widget reads the new
        // values; nothing is saved until Done.
        this.method_37063(class_4185.method_46430(class_2561.method_43471("punchy.config.reset"), button -> {
                    resetAll();
                    rebuild();
                })
                .method_46433(actionX, doneY).method_46437(buttonWidth, buttonHeight)
                .method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"), button -> saveAndClose())
                .method_46433(actionX + buttonWidth + buttonSpacing, doneY).method_46437(buttonWidth, buttonHeight)
                .method_46431());
    }

    /**
     * Vertical offset of a row index; row 3 is 78 pixels below the start.
     */
    private int rowOffset(int row) {
        return row * (ROW_HEIGHT + ROW_SPACING);
    }

    /**
     * Records the widget with its unscrolled Y and places it at baseY minus the current offset,
     * which is 0 during rebuild because rebuild resets it first.
     */
    private <T extends class_339> T registerAnimationWidget(T widget, int baseY) {
        this.animationWidgets.add(widget);
        this.animationWidgetBaseY.add(baseY);
        widget.method_46419(baseY - this.animationScrollOffset);
        this.method_37063(widget);
        return widget;
    }

    /**
     * Same row as addToggleWithReset, except both widgets go into the animation scroll lists
     * instead of being added at a fixed position.
     */
    private int addToggleWithResetScrollable(int row, int startX, int startY, int optionWidth, String labelKey,
                                             BooleanSupplier getter, Consumer<Boolean> setter,
                                             boolean resetValue) {
        int y = startY + rowOffset(row);
        class_4185 toggle = createToggleButton(startX, y, optionWidth, labelKey, getter, setter);
        registerAnimationWidget(toggle, y);
        // The reset writes the value and relabels the toggle in place without rebuilding; the
        // toggle's getter then sees the new value on its next click.
        registerAnimationWidget(class_4185.method_46430(class_2561.method_43471("punchy.config.reset.option"), button -> {
                    setter.accept(resetValue);
                    toggle.method_25355(toggleLabel(labelKey, resetValue));
                })
                .method_46433(startX + optionWidth + RESET_GAP, y).method_46437(RESET_WIDTH, ROW_HEIGHT)
                .method_46431(), y);
        return row + 1;
    }

    /**
     * Normalises the typed text and, if it is a valid namespace or namespace:path pattern, adds it
     * to the blacklist with a false dual-handed flag; invalid input is ignored silently and stays
     * in the field.
     */
    private void handleAddBlacklist() {
        if (this.blacklistInput == null) {
            return;
        }
        String raw = this.blacklistInput.method_1882();
        if (raw == null) {
            return;
        }
        // Lowercasing happens before validation, so " MyMod " is checked and stored as "mymod".
        String trimmed = raw.trim().toLowerCase(Locale.ROOT);
        if (trimmed.isEmpty()) {
            return;
        }
        // Only one trailing colon is removed: "mymod:" becomes "mymod", while "mymod::" becomes
        // "mymod:", whose path is empty and is rejected below.
        if (trimmed.endsWith(":")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        if (trimmed.indexOf(':') >= 0) {
            if (!isValidNamespacedBlacklistPattern(trimmed)) {
                return;
            }
        } else if (!isValidNamespace(trimmed)) {
            return;
        }
        // Both collections may be absent in the loaded data, so they are created only when the
        // first entry is added.
        if (this.data.itemBlacklist == null) {
            this.data.itemBlacklist = new ArrayList<>();
        }
        if (this.data.blacklistApplyDualHanded == null) {
            this.data.blacklistApplyDualHanded = new LinkedHashMap<>();
        }
        // A duplicate is not added again, and putIfAbsent keeps the dual-handed flag it already
        // has.
        if (!this.data.itemBlacklist.contains(trimmed)) {
            this.data.itemBlacklist.add(trimmed);
        }
        this.data.blacklistApplyDualHanded.putIfAbsent(trimmed, false);
        // Clears both the draft and the field, because rebuild copies the field's text into the
        // draft first.
        this.blacklistDraft = "";
        this.blacklistInput.method_1852("");
        rebuild();
    }

    /**
     * Accepts only lowercase letters, digits, underscore, hyphen and dot, with at least one
     * non-blank character; "my_mod" passes, "my mod" fails on the space.
     */
    private static boolean isValidNamespace(String namespace) {
        if (namespace == null || namespace.isBlank()) {
            return false;
        }
        for (int i = 0; i < namespace.length(); i++) {
            char c = namespace.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.';
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requires exactly one colon with a non-empty namespace before it and a non-blank path after
     * it; the path may also use slash and the wildcards * and ?, so "mymod:*_sword" passes and
     * ":stone" fails because the colon is at index 0.
     */
    private static boolean isValidNamespacedBlacklistPattern(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }
        int firstColon = value.indexOf(':');
        // firstColon equals lastIndexOf only when there is a single colon, so "a:b:c" is rejected.
        if (firstColon <= 0 || firstColon != value.lastIndexOf(':')) {
            return false;
        }

        String namespace = value.substring(0, firstColon);
        String path = value.substring(firstColon + 1);
        if (!isValidNamespace(namespace) || path.isBlank()) {
            return false;
        }

        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.'
                || c == '/' || c == '*' || c == '?';
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds one full-width link button on the given row and returns the next row index.
     */
    private int addLinkButton(int row, int startX, int startY, int width, String labelKey, String url) {
        int y = startY + rowOffset(row);
        this.method_37063(class_4185.method_46430(class_2561.method_43471(labelKey), button -> openLink(url))
                .method_46433(startX, y).method_46437(width, ROW_HEIGHT)
                .method_46431());
        return row + 1;
    }

    /**
     * Shows a class_407 for the URL first; after either answer the callback returns to this
     * screen, and only a confirmed answer opens the URL.
     */
    private void openLink(String url) {
        if (url == null || url.isBlank() || this.field_22787 == null) {
            return;
        }
        class_310 minecraft = this.field_22787;
        minecraft.method_1507(new class_407(confirmed -> {
            if (confirmed) {
                openUri(url);
            }
            minecraft.method_1507(this);
        }, url, true));
    }

    /**
     * Opens the URL with java.awt.Desktop when browsing is supported; an unsupported desktop, an
     * invalid URI or a browse failure all end quietly with nothing opened.
     */
    private static void openUri(String url) {
        if (url == null || url.isBlank()) {
            return;
        }
        try {
            if (!Desktop.isDesktopSupported()) {
                return;
            }
            Desktop desktop = Desktop.getDesktop();
            if (!desktop.isSupported(Desktop.Action.BROWSE)) {
                return;
            }
            desktop.browse(new URI(url));
        } catch (Exception ignored) {
        }
    }


    /**
     * Adds a toggle and a reset button on the same row, both at fixed positions, and returns the
     * next row index.
     */
    private int addToggleWithReset(int row, int startX, int startY, int optionWidth, String labelKey,
                                   BooleanSupplier getter, Consumer<Boolean> setter,
                                   boolean resetValue) {
        int y = startY + rowOffset(row);
        class_4185 toggle = createToggleButton(startX, y, optionWidth, labelKey, getter, setter);
        this.method_37063(toggle);
        this.method_37063(class_4185.method_46430(class_2561.method_43471("punchy.config.reset.option"), button -> {
                    setter.accept(resetValue);
                    toggle.method_25355(toggleLabel(labelKey, resetValue));
                })
                .method_46433(startX + optionWidth + RESET_GAP, y).method_46437(RESET_WIDTH, ROW_HEIGHT)
                .method_46431());
        return row + 1;
    }

    /**
     * Like addToggleWithReset, but the toggle flips interactiveStuffCompat directly and shows
     * literal "on"/"off" text instead of translated toggle keys; reset sets it to false.
     */
    private int addInteractiveStuffCompatToggle(int row, int startX, int startY, int optionWidth) {
        int y = startY + rowOffset(row);
        class_4185 toggle = class_4185.method_46430(interactiveStuffCompatLabel(this.data.interactiveStuffCompat), btn -> {
                    this.data.interactiveStuffCompat = !this.data.interactiveStuffCompat;
                    btn.method_25355(interactiveStuffCompatLabel(this.data.interactiveStuffCompat));
                })
                .method_46433(startX, y).method_46437(optionWidth, ROW_HEIGHT)
                .method_46431();
        this.method_37063(toggle);
        this.method_37063(class_4185.method_46430(class_2561.method_43471("punchy.config.reset.option"), button -> {
                    this.data.interactiveStuffCompat = false;
                    toggle.method_25355(interactiveStuffCompatLabel(false));
                })
                .method_46433(startX + optionWidth + RESET_GAP, y).method_46437(RESET_WIDTH, ROW_HEIGHT)
                .method_46431());
        return row + 1;
    }

    /**
     * The click reads the current value through the getter instead of keeping its own copy, so a
     * change made by the row's reset button is respected on the next click.
     */
    private class_4185 createToggleButton(int x, int y, int width, String labelKey,
                                          BooleanSupplier getter, Consumer<Boolean> setter) {
        return class_4185.method_46430(toggleLabel(labelKey, getter.getAsBoolean()), btn -> {
                    boolean next = !getter.getAsBoolean();
                    setter.accept(next);
                    btn.method_25355(toggleLabel(labelKey, next));
                })
                .method_46433(x, y).method_46437(width, ROW_HEIGHT)
                .method_46431();
    }

    /**
     * Builds "<label>: <on/off>" from translation keys.
     */
    private class_2561 toggleLabel(String labelKey, boolean value) {
        return class_2561.method_43471(labelKey)
                .method_10852(class_2561.method_43470(": "))
                .method_10852(class_2561.method_43471(value ? "punchy.toggle.on" : "punchy.toggle.off"));
    }

    private class_2561 interactiveStuffCompatLabel(boolean value) {
        return class_2561.method_43471("punchy.config.option.interactive_stuff_compat")
                .method_10852(class_2561.method_43470(": "))
                .method_10852(class_2561.method_43470(value ? "on" : "off"));
    }

    /**
     * Forces enableMod on when tuning is enabled, saves the working copy, sets debug positioning
     * only when both are on, and applies the speed read back from PunchyConfig before leaving.
     */
    private void saveAndClose() {
        if (this.data.enableTuning && !this.data.enableMod) {
            this.data.enableMod = true;
        }
        PunchyConfig.applyAndSave(this.data);
        PunchyDebug.setDebugPositionEnabled(this.data.enableTuning && this.data.enableMod);
        // Reads the speed back from PunchyConfig after applying it, rather than from the working
        // copy, so the live speed matches what was stored.
        PunchyAnimationManager.setAnimationSpeed(PunchyConfig.getAnimationSpeed());
        if (this.field_22787 != null) {
            this.field_22787.method_1507(this.parent);
        }
    }

    /**
     * Copies every default onto the working copy field by field, including enableSweat and
     * disableResourcePackModelParts, which have no widget on this screen.
     */
    private void resetAll() {
        PunchyConfig.Data defaults = new PunchyConfig.Data();
        this.data.renderArmorArmsFP = defaults.renderArmorArmsFP;
        this.data.interactiveStuffCompat = defaults.interactiveStuffCompat;
        this.data.bettercombatCompat = defaults.bettercombatCompat;
        this.data.swordBlockingCompat = defaults.swordBlockingCompat;
        this.data.animationSpeed = defaults.animationSpeed;
        this.data.enableMod = defaults.enableMod;
        this.data.enableTuning = defaults.enableTuning;
        this.data.disableResourcePackModelParts = defaults.disableResourcePackModelParts;
        this.data.disableArmPhysics = defaults.disableArmPhysics;
        this.data.disableNativeItemPhysics = defaults.disableNativeItemPhysics;
        this.data.disableBoatMinecartRaftModels = defaults.disableBoatMinecartRaftModels;
        this.data.disablePistonModels = defaults.disablePistonModels;
        this.data.disableChestModels = defaults.disableChestModels;
        this.data.disableEnchantingTableModels = defaults.disableEnchantingTableModels;
        this.data.disableBoatFirstPersonAnimations = defaults.disableBoatFirstPersonAnimations;
        this.data.disableEnhancedFireArmEffects = defaults.disableEnhancedFireArmEffects;
        this.data.enableCrawlAnimation = defaults.enableCrawlAnimation;
        this.data.enableClimbAnimation = defaults.enableClimbAnimation;
        this.data.enableSwimAnimation = defaults.enableSwimAnimation;
        this.data.enableWalkOnWaterAnimation = defaults.enableWalkOnWaterAnimation;
        this.data.enableDryOutAnimation = defaults.enableDryOutAnimation;
        this.data.enableElytraFlightAnimation = defaults.enableElytraFlightAnimation;
        this.data.enableCustomWalk = defaults.enableCustomWalk;
        this.data.enableSprintArmSwing = defaults.enableSprintArmSwing;
        this.data.enableFallArmAnimation = defaults.enableFallArmAnimation;
        this.data.sprintArmSwingIntensity = defaults.sprintArmSwingIntensity;
        this.data.sprintArmSwingSpeed = defaults.sprintArmSwingSpeed;
        this.data.enableFreezeShake = defaults.enableFreezeShake;
        this.data.enableFreezeArmOverlay = defaults.enableFreezeArmOverlay;
        this.data.enableMud = defaults.enableMud;
        this.data.enableSweat = defaults.enableSweat;
        this.data.enableBurn = defaults.enableBurn;
        this.data.enableParticles = defaults.enableParticles;
        this.data.enableModelPartsGlow = defaults.enableModelPartsGlow;
        this.data.firstPersonModelHideEnabled = defaults.firstPersonModelHideEnabled;
        this.data.firstPersonModelHidePitch = defaults.firstPersonModelHidePitch;
        // The lists are copied into new collections, so later edits on this screen cannot change
        // the defaults object.
        this.data.itemBlacklist = new ArrayList<>(defaults.itemBlacklist);
        this.data.blacklistApplyDualHanded = new LinkedHashMap<>(defaults.blacklistApplyDualHanded);
        // Pushes the default speed live so the preview matches the reset value before anything is
        // saved.
        PunchyAnimationManager.setAnimationSpeed(this.data.animationSpeed);
    }

    @Override
    public void method_25419() {
        saveAndClose();
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        graphics.method_25294(0, 0, this.field_22789, this.field_22790, 0xAA000000);
        super.method_25394(graphics, mouseX, mouseY, delta);
        if (this.blacklistHelpLines != null && !this.blacklistHelpLines.isEmpty()) {
            // Must match helpLineHeight in rebuild, or the text would not line up with the space
            // reserved for it.
            int lineHeight = (int) Math.ceil(9.0f * 1.0f);
            for (int i = 0; i < this.blacklistHelpLines.size(); i++) {
                class_5481 line = this.blacklistHelpLines.get(i);
                int textX = this.blacklistHelpX;
                int textY = this.blacklistHelpY + i * lineHeight;
                graphics.method_51430(this.field_22793, line, textX, textY, 0xFFFFFFFF, false);
            }
        }
        // With 6 entries the list is 6 * 26 - 6 = 150 pixels against a 98-pixel viewport, so
        // maxScroll is 52; the thumb is round(98 * 98 / 150) = 64 pixels, and at offset 26 it sits
        // round(34 * 0.5) = 17 pixels down.
        if (this.tab == Tab.BLACKLIST && this.blacklistViewportHeight > 0 && !this.blacklistEntryButtons.isEmpty()) {
            int totalHeight = this.blacklistEntryButtons.size() * this.blacklistEntryHeight - ROW_SPACING;
            int maxScroll = Math.max(0, totalHeight - this.blacklistViewportHeight);
            if (maxScroll > 0) {
                int barWidth = 4;
                // The bar sits at the right edge of the content area, inside the 7 pixels that
                // blacklistScrollbarReserve took from the labels.
                int barX = this.blacklistHelpX + this.blacklistHelpWidth - barWidth;
                int barTop = this.blacklistListStartY;
                int barBottom = this.blacklistListStartY + this.blacklistViewportHeight;
                graphics.method_25294(barX, barTop, barX + barWidth, barBottom, 0xAA000000);
                int trackHeight = Math.max(1, barBottom - barTop);
                // The thumb is proportional to the visible fraction but never shorter than 8
                // pixels.
                int thumbHeight = Math.max(8, Math.round(trackHeight * (this.blacklistViewportHeight / (float) totalHeight)));
                int thumbMax = trackHeight - thumbHeight;
                int thumbOffset = maxScroll == 0 ? 0 : Math.round(thumbMax * (this.blacklistScrollOffset / (float) maxScroll));
                int thumbTop = barTop + thumbOffset;
                int thumbBottom = Math.min(barBottom, thumbTop + thumbHeight);
                graphics.method_25294(barX, thumbTop, barX + barWidth, thumbBottom, 0xFFFFFFFF);
            }
        }
        if (this.tab == Tab.ANIMATION && this.animationViewportHeight > 0 && this.animationRowCount > 0) {
            int totalHeight = this.animationRowCount * this.animationEntryHeight - ROW_SPACING;
            int maxScroll = Math.max(0, totalHeight - this.animationViewportHeight);
            if (maxScroll > 0) {
                int barWidth = 4;
                // dividerX + 16 is the same left edge handleAnimationScroll uses for the animation
                // content area.
                int barX = this.dividerX + 16 + CONTENT_WIDTH - barWidth;
                int barTop = this.animationListStartY;
                int barBottom = this.animationListStartY + this.animationViewportHeight;
                graphics.method_25294(barX, barTop, barX + barWidth, barBottom, 0xAA000000);
                int trackHeight = Math.max(1, barBottom - barTop);
                // For 488 pixels of rows in a 176-pixel viewport the thumb is round(176 * 176 /
                // 488) = 63 pixels, with 113 pixels of travel across the 312-pixel scroll range.
                int thumbHeight = Math.max(8, Math.round(trackHeight * (this.animationViewportHeight / (float) totalHeight)));
                int thumbMax = trackHeight - thumbHeight;
                int thumbOffset = maxScroll == 0 ? 0 : Math.round(thumbMax * (this.animationScrollOffset / (float) maxScroll));
                int thumbTop = barTop + thumbOffset;
                int thumbBottom = Math.min(barBottom, thumbTop + thumbHeight);
                graphics.method_25294(barX, thumbTop, barX + barWidth, thumbBottom, 0xFFFFFFFF);
            }
        }
        // Drawn last so widgets drawn earlier cannot cover it.
        graphics.method_25301(this.dividerX, this.dividerTop, this.dividerBottom, 0xFFFFFFFF);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollDeltaX, double scrollDeltaY) {
        if (handleBlacklistScroll(mouseX, mouseY, scrollDeltaY)) {
            return true;
        }
        if (handleAnimationScroll(mouseX, mouseY, scrollDeltaY)) {
            return true;
        }
        return super.method_25401(mouseX, mouseY, scrollDeltaX, scrollDeltaY);
    }

    /**
     * Scrolls the blacklist only when its tab is shown, the pointer is inside the list area and
     * the list overflows; returning false otherwise leaves the event to the next handler.
     */
    private boolean handleBlacklistScroll(double mouseX, double mouseY, double scrollDelta) {
        if (this.tab != Tab.BLACKLIST) {
            return false;
        }
        if (this.blacklistEntryButtons.isEmpty()) {
            return false;
        }
        int viewTop = this.blacklistListStartY;
        int viewBottom = this.blacklistListStartY + this.blacklistViewportHeight;
        if (mouseX < this.blacklistHelpX || mouseX > this.blacklistHelpX + this.blacklistHelpWidth) {
            return false;
        }
        if (mouseY < viewTop || mouseY > viewBottom) {
            return false;
        }
        int totalHeight = this.blacklistEntryButtons.size() * this.blacklistEntryHeight - ROW_SPACING;
        int maxScroll = Math.max(0, totalHeight - this.blacklistViewportHeight);
        if (maxScroll <= 0) {
            return false;
        }
        // One wheel notch moves one row (26 pixels); a positive delta lowers the offset, so from
        // offset 0 a delta of -1 moves to 26, and a second notch is clamped to a maxScroll of 52.
        int deltaPixels = (int) Math.round(scrollDelta * this.blacklistEntryHeight);
        this.blacklistScrollOffset = clamp(this.blacklistScrollOffset - deltaPixels, 0, maxScroll);
        updateBlacklistScroll();
        return true;
    }

    /**
     * Moves every row to its list Y minus the scroll offset and shows and enables only rows that
     * overlap the viewport; a row that is partly inside stays shown and clickable.
     */
    private void updateBlacklistScroll() {
        int viewTop = this.blacklistListStartY;
        int viewBottom = this.blacklistListStartY + this.blacklistViewportHeight;
        for (int i = 0; i < this.blacklistEntryButtons.size(); i++) {
            int y = this.blacklistListStartY + (i * this.blacklistEntryHeight) - this.blacklistScrollOffset;
            class_4185 label = this.blacklistEntryButtons.get(i);
            class_4185 dual = this.blacklistDualButtons.get(i);
            class_4185 remove = this.blacklistRemoveButtons.get(i);
            label.method_46419(y);
            dual.method_46419(y);
            remove.method_46419(y);

            // A row at y = viewTop - 10 still overlaps because its bottom edge is at viewTop + 10.
            boolean visible = y + ROW_HEIGHT > viewTop && y < viewBottom;
            label.field_22764 = visible;
            dual.field_22764 = visible;
            remove.field_22764 = visible;
            label.field_22763 = visible;
            dual.field_22763 = visible;
            remove.field_22763 = visible;
        }
    }

    /**
     * A missing map, a missing key or a null value all count as false.
     */
    private boolean isBlacklistDualHanded(String entry) {
        if (entry == null || entry.isBlank() || this.data.blacklistApplyDualHanded == null) {
            return false;
        }
        return Boolean.TRUE.equals(this.data.blacklistApplyDualHanded.get(entry));
    }

    /**
     * Creates the map if needed, so a flag can be stored even when the loaded data had none.
     */
    private void setBlacklistDualHanded(String entry, boolean value) {
        if (entry == null || entry.isBlank()) {
            return;
        }
        if (this.data.blacklistApplyDualHanded == null) {
            this.data.blacklistApplyDualHanded = new LinkedHashMap<>();
        }
        this.data.blacklistApplyDualHanded.put(entry, value);
    }

    /**
     * Short label for the per-entry dual-handed button, using the same on/off keys as the other
     * toggles.
     */
    private class_2561 blacklistDualLabel(boolean value) {
        return class_2561.method_43471("punchy.config.blacklist.dual_handed.short")
                .method_10852(class_2561.method_43470(": "))
                .method_10852(class_2561.method_43471(value ? "punchy.toggle.on" : "punchy.toggle.off"));
    }

    /**
     * Same logic as handleBlacklistScroll, but the horizontal bounds run from dividerX + 16 across
     * CONTENT_WIDTH, and the step is one animation row.
     */
    private boolean handleAnimationScroll(double mouseX, double mouseY, double scrollDelta) {
        if (this.tab != Tab.ANIMATION) {
            return false;
        }
        if (this.animationRowCount <= 0 || this.animationViewportHeight <= 0) {
            return false;
        }
        int viewTop = this.animationListStartY;
        int viewBottom = this.animationListStartY + this.animationViewportHeight;
        int viewLeft = this.dividerX + 16;
        int viewRight = viewLeft + CONTENT_WIDTH;
        if (mouseX < viewLeft || mouseX > viewRight) {
            return false;
        }
        if (mouseY < viewTop || mouseY > viewBottom) {
            return false;
        }
        int totalHeight = this.animationRowCount * this.animationEntryHeight - ROW_SPACING;
        int maxScroll = Math.max(0, totalHeight - this.animationViewportHeight);
        if (maxScroll <= 0) {
            return false;
        }
        int deltaPixels = (int) Math.round(scrollDelta * this.animationEntryHeight);
        this.animationScrollOffset = clamp(this.animationScrollOffset - deltaPixels, 0, maxScroll);
        updateAnimationScroll();
        return true;
    }

    /**
     * Shifts every registered animation widget by the current offset and shows and enables only
     * those overlapping the viewport; with offset 26, the first row's widgets move one row above
     * the viewport and are hidden.
     */
    private void updateAnimationScroll() {
        int viewTop = this.animationListStartY;
        int viewBottom = this.animationListStartY + this.animationViewportHeight;
        for (int i = 0; i < this.animationWidgets.size(); i++) {
            class_339 widget = this.animationWidgets.get(i);
            int baseY = this.animationWidgetBaseY.get(i);
            int y = baseY - this.animationScrollOffset;
            widget.method_46419(y);
            boolean visible = y + ROW_HEIGHT > viewTop && y < viewBottom;
            widget.field_22764 = visible;
            widget.field_22763 = visible;
        }
    }

    /**
     * Expects min <= max; the callers pass 0 and a maxScroll that Math.max has already kept at 0
     * or above.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Greedy word wrap: words go onto the current line until adding a space and the next word
     * would exceed maxChars; a single word longer than the limit gets its own line and is not
     * split.
     */
    private static List<class_5481> splitHelpText(String text, int maxChars) {
        List<class_5481> lines = new ArrayList<>();
        if (text == null || text.isBlank()) {
            return lines;
        }
        String[] words = text.split("\\s+");
        StringBuilder line = new StringBuilder();
        for (String word : words) {
            if (line.length() == 0) {
                line.append(word);
            } else if (line.length() + 1 + word.length() > maxChars) {
                lines.add(class_5481.method_30747(line.toString(), class_2583.field_24360));
                line.setLength(0);
                line.append(word);
            } else {
                line.append(' ').append(word);
            }
        }
        // Emits the last partial line, which the loop never flushes.
        if (line.length() > 0) {
            lines.add(class_5481.method_30747(line.toString(), class_2583.field_24360));
        }
        return lines;
    }

    private void setEnableSweat(Boolean value) {
        this.data.enableSweat = value;
    }

    private boolean getEnableSweat() {
        return this.data.enableSweat;
    }

    /**
     * Maps the 0..1 slider onto an animation speed of 0.5..7 and applies it live to
     * PunchyAnimationManager while dragging.
     */
    private static final class AnimationSpeedSlider extends class_357 {
        private final PunchyConfig.Data data;

        private AnimationSpeedSlider(int x, int y, int width, int height, PunchyConfig.Data data) {
            super(x, y, width, height, class_2561.method_43473(), toSliderValue(data.animationSpeed));
            this.data = data;
            method_25346();
        }

        @Override
        protected void method_25346() {
            // Shows one decimal, so a slider value of 0.5 reads as 3.8 (3.75 rounded half up).
            float speed = sliderToSpeed(this.field_22753);
            String formatted = String.format(Locale.ROOT, "%.1f", speed);
            method_25355(class_2561.method_43471("punchy.config.option.animation_speed")
                    .method_10852(class_2561.method_43470(": "))
                    .method_10852(class_2561.method_43470(formatted)));
        }

        @Override
        protected void method_25344() {
            // Rounds to one decimal before storing, so the saved value matches the label; 3.75
            // becomes round(37.5) / 10 = 3.8.
            float speed = sliderToSpeed(this.field_22753);
            speed = Math.round(speed * 10f) / 10f;
            this.data.animationSpeed = speed;
            PunchyAnimationManager.setAnimationSpeed(speed);
        }

        /**
         * Only moves the slider and relabels it; it does not store or apply the speed, so the
         * caller must do that, as the reset button does.
         */
        private void setSpeed(float speed) {
            this.field_22753 = toSliderValue(speed);
            method_25346();
        }

        /**
         * Inverse of sliderToSpeed with no clamping here; the default 5.5 maps to 5.0 / 6.5 ≈
         * 0.77, and a speed of 8 would give about 1.15, which sliderToSpeed clamps back to 7 on
         * read.
         */
        private static double toSliderValue(float speed) {
            float min = 0.5f;
            float max = 7f;
            return (speed - min) / (max - min);
        }

        private static float sliderToSpeed(double sliderValue) {
            float min = 0.5f;
            float max = 7f;
            float clamped = (float) Math.min(1.0, Math.max(0.0, sliderValue));
            return min + (max - min) * clamped;
        }
    }

    /**
     * Maps the slider onto a 0..90 degree pitch stored as whole degrees; unlike the speed slider,
     * nothing is applied live.
     */
    private static final class FirstPersonHidePitchSlider extends class_357 {
        private final PunchyConfig.Data data;

        private FirstPersonHidePitchSlider(int x, int y, int width, int height, PunchyConfig.Data data) {
            super(x, y, width, height, class_2561.method_43473(), toSliderValue(data.firstPersonModelHidePitch));
            this.data = data;
            method_25346();
        }

        @Override
        protected void method_25346() {
            float pitch = sliderToPitch(this.field_22753);
            String formatted = String.format(Locale.ROOT, "%.0f", pitch);
            method_25355(class_2561.method_43471("punchy.config.option.firstperson_hide_pitch")
                    .method_10852(class_2561.method_43470(": "))
                    .method_10852(class_2561.method_43470(formatted)));
        }

        @Override
        protected void method_25344() {
            float pitch = sliderToPitch(this.field_22753);
            // Math.round on a float returns an int, so the stored pitch is always a whole number
            // of degrees.
            pitch = Math.round(pitch);
            this.data.firstPersonModelHidePitch = pitch;
        }

        private void setPitch(float pitch) {
            this.field_22753 = toSliderValue(pitch);
            method_25346();
        }

        /**
         * The reset value of 60 degrees maps to 60 / 90 ≈ 0.67.
         */
        private static double toSliderValue(float pitch) {
            float min = 0f;
            float max = 90f;
            return (pitch - min) / (max - min);
        }

        private static float sliderToPitch(double sliderValue) {
            float min = 0f;
            float max = 90f;
            float clamped = (float) Math.min(1.0, Math.max(0.0, sliderValue));
            return min + (max - min) * clamped;
        }
    }

    /**
     * Maps the slider onto an intensity of -1..1 and labels it as a percentage: the ends read
     * -100% and 100%, and the middle reads 0%.
     */
    private static final class SprintArmSwingIntensitySlider extends class_357 {
        private final PunchyConfig.Data data;

        private SprintArmSwingIntensitySlider(int x, int y, int width, int height, PunchyConfig.Data data) {
            super(x, y, width, height, class_2561.method_43473(), toSliderValue(data.sprintArmSwingIntensity));
            this.data = data;
            method_25346();
        }

        @Override
        protected void method_25346() {
            float intensity = sliderToIntensity(this.field_22753);
            int percent = Math.round(intensity * 100f);
            method_25355(class_2561.method_43471("punchy.config.option.sprint_arm_swing_intensity")
                    .method_10852(class_2561.method_43470(": "))
                    .method_10852(class_2561.method_43470(percent + "%")));
        }

        @Override
        protected void method_25344() {
            float intensity = sliderToIntensity(this.field_22753);
            // Rounds to hundredths so the stored value matches the percent label, then refreshes
            // the label itself.
            intensity = Math.round(intensity * 100f) / 100f;
            this.data.sprintArmSwingIntensity = intensity;
            method_25346();
        }

        private void setIntensity(float intensity) {
            this.field_22753 = toSliderValue(intensity);
            method_25346();
        }

        /**
         * An intensity of 1.0, the reset value, maps to (1 - -1) / 2 = 1.0, the right end.
         */
        private static double toSliderValue(float intensity) {
            float min = -1f;
            float max = 1f;
            return (intensity - min) / (max - min);
        }

        private static float sliderToIntensity(double sliderValue) {
            float min = -1f;
            float max = 1f;
            float clamped = (float) Math.min(1.0, Math.max(0.0, sliderValue));
            return min + (max - min) * clamped;
        }
    }

    /**
     * Maps the slider onto a sprint swing speed of -1..1, labelled as a percentage, storing the
     * value without rounding.
     */
    private static final class SprintArmSwingSpeedSlider extends class_357 {
        private final PunchyConfig.Data data;

        private SprintArmSwingSpeedSlider(int x, int y, int width, int height, PunchyConfig.Data data) {
            super(x, y, width, height, class_2561.method_43473(), toSliderValue(data.sprintArmSwingSpeed));
            this.data = data;
            method_25346();
        }

        @Override
        protected void method_25346() {
            float speed = sliderToSpeed(this.field_22753);
            int percent = Math.round(speed * 100f);
            class_2561 label = class_2561.method_43471("punchy.config.option.sprint_arm_swing_speed");
            class_2561 valueLabel = class_2561.method_43470(percent + "%");
            // Builds the same "label: value" form as the other sliders, starting from a
            // method_27661 result of the translated label.
            method_25355(label.method_27661().method_27693(": ").method_10852(valueLabel));
        }

        @Override
        protected void method_25344() {
            float speed = sliderToSpeed(this.field_22753);
            // Stores the raw mapped value, so it can carry more precision than the whole percent
            // shown on the label.
            this.data.sprintArmSwingSpeed = speed;
        }

        private void setSpeed(float speed) {
            this.field_22753 = toSliderValue(speed);
            method_25346();
        }

        private static double toSliderValue(float speed) {
            // The reset value 0.0 maps to 0.5; the result is passed through
            // class_3532.method_15350 with bounds 0.0 and 1.0.
            return class_3532.method_15350((speed - -1.0f) / 2.0f, 0.0, 1.0);
        }

        private static float sliderToSpeed(double sliderValue) {
            // Unlike the other sliders there is no clamp on read; slider value 0.25 gives -1 + 0.5
            // = -0.5, shown as -50%.
            float value = (float) sliderValue;
            return -1.0f + (value * 2.0f);
        }
    }

    /**
     * Declaration order is the top-to-bottom order of the sidebar buttons, and each labelKey is
     * the translation key shown on its button.
     */
    private enum Tab {
        SUPPORT("punchy.config.tab.support"),
        BLACKLIST("punchy.config.tab.blacklist"),
        RENDERING("punchy.config.tab.rendering"),
        ANIMATION("punchy.config.tab.animation"),
        PHYSICS("punchy.config.tab.physics"),
        MODELS("punchy.config.tab.models"),
        COMPAT("punchy.config.tab.compat");

        private final String labelKey;

        Tab(String labelKey) {
            this.labelKey = labelKey;
        }
    }
}
