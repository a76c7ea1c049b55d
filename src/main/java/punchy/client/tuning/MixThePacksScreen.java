/*
 * Builds a two-panel settings view: a scrollable list of mix-pack slots from
 * PunchyAnimationManager, and a profile panel backed by MixProfileManager. Each slot row has a
 * name button that toggles child rows for its expandable entry types, and a selector that cycles
 * through the slot's pack options; every change calls rebuildRows, which discards and recreates
 * all row widgets from the manager's current state. The lists rows, rowBaseY and rowWidgets are
 * filled together and must stay in step, since index i in rows matches index i in rowBaseY.
 * method_25426 computes all layout fields first, then initProfilesPanel, recalcProfilePanelScroll,
 * refreshProfiles and rebuildRows, in that order, because each step reads what the previous one
 * set.
 */
package punchy.client.tuning;

import java.awt.Desktop;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import punchy.client.animation.PunchyAnimationManager;

public final class MixThePacksScreen extends class_437 {
    /**
     * Rows are placed at listTop + index * ROW_STEP, so with these values each row top is 24
     * pixels below the previous one and rows have a 4-pixel gap.
     */
    private static final int ROW_HEIGHT = 20;
    private static final int ROW_SPACING = 4;
    private static final int ROW_STEP = ROW_HEIGHT + ROW_SPACING;

    private static final int SCROLLBAR_WIDTH = 4;
    private static final int SCROLLBAR_GAP = 6;
    /**
     * SCROLLBAR_RESERVE (10) and SCROLLBAR_GAP (6) are both subtracted from the row width, so the
     * rows leave room for the 4-pixel bar drawn at the list's right edge.
     */
    private static final int SCROLLBAR_RESERVE = SCROLLBAR_WIDTH + SCROLLBAR_GAP;
    private static final int EXPANDED_CHILD_INSET = 10;
    /**
     * Upper bound for profile rows; initProfilesPanel clamps the number that fits to the range 2
     * to MAX_PROFILE_ROWS.
     */
    private static final int MAX_PROFILE_ROWS = 6;
    private static final int PROFILE_ROW_HEIGHT = 14;
    private static final int PANEL_GAP = 12;

    private final class_437 parent;
    /**
     * Slot ids whose child rows are shown; method_25426 never clears this set, so expansion
     * survives a re-layout.
     */
    private final Set<String> expandedSlots = new HashSet<>();

    /**
     * Parallel lists. rows[i] is drawn at rowBaseY[i] minus scrollOffset, and rowWidgets holds the
     * two widgets of every row so rebuildRows can hand them to method_37066 before recreating
     * them.
     */
    private final List<RowEntry> rows = new ArrayList<>();
    private final List<Integer> rowBaseY = new ArrayList<>();
    private final List<class_339> rowWidgets = new ArrayList<>();

    /**
     * One button per visible profile slot, created once per layout; their labels are reassigned
     * from profiles whenever the list scrolls or the selection changes.
     */
    private final List<class_4185> profileRowButtons = new ArrayList<>();

    private List<String> profiles = List.of();
    private class_4185 doneButton;
    private class_4185 resetOrderButton;
    private class_342 profileNameBox;
    private class_4185 saveProfileButton;
    private class_4185 loadProfileButton;
    private class_4185 deleteProfileButton;
    private class_4185 openProfilesButton;

    /**
     * Index into profiles, or -1 when the list is empty.
     */
    private int selectedProfile = -1;
    /**
     * Index of the first profile shown in the list, kept between 0 and profiles.size() -
     * profileVisibleRows.
     */
    private int profileListScroll = 0;
    private String statusMessage = "";

    /**
     * Pixel offset of the slot list, kept within 0..maxScroll by recalcScroll and every scroll
     * handler.
     */
    private int scrollOffset = 0;
    private int maxScroll = 0;

    private int listLeft = 0;
    private int listRight = 0;
    private int listTop = 0;
    private int listBottom = 0;
    private int containerLeft = 0;
    private int containerTop = 0;
    private int containerRight = 0;
    private int containerBottom = 0;
    private int selectorWidth = 0;
    private int rowWidth = 0;

    private int profilePanelX = 0;
    private int profilePanelW = 0;
    private int profilePanelTop = 0;
    private int profilesTitleX = 0;
    private int profilesTitleY = 0;
    private int profileListX = 0;
    private int profileListY = 0;
    private int profileListW = 0;
    private int profileListH = 0;
    private int profileVisibleRows = MAX_PROFILE_ROWS;
    /**
     * Pixel amount the whole profile panel has been shifted up; it is non-zero only when the panel
     * overflows the space above the footer.
     */
    private int profilePanelScroll = 0;
    private int profilePanelMaxScroll = 0;
    /**
     * True when the profile panel is stacked below the slot list instead of beside it.
     */
    private boolean compactLayout = false;

    /**
     * The parent screen is kept so that method_25419 can switch back to it.
     */
    public MixThePacksScreen(class_437 parent) {
        super(class_2561.method_43471("punchy.mixpacks.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Every widget is recreated below, so the per-layout lists are emptied and the list scroll
        // starts at 0 again.
        this.method_37067();
        this.rows.clear();
        this.rowBaseY.clear();
        this.rowWidgets.clear();
        this.profileRowButtons.clear();
        this.scrollOffset = 0;

        int sidePadding = 24;
        // The container is never smaller than 420 by 300 or larger than 760 by 520. Example: an
        // 854 by 480 area gives safeWidth 806 and safeHeight 460, so the container is 760 by 460.
        int safeWidth = Math.max(420, this.field_22789 - sidePadding * 2);
        int safeHeight = Math.max(300, this.field_22790 - 20);
        int containerWidth = Math.min(760, safeWidth);
        int containerHeight = Math.min(520, safeHeight);

        this.containerLeft = (this.field_22789 - containerWidth) / 2;
        this.containerTop = (this.field_22790 - containerHeight) / 2;
        this.containerRight = this.containerLeft + containerWidth;
        this.containerBottom = this.containerTop + containerHeight;
        // Example: a width of 760 gives 760 / 3 = 253, which lies inside 220..300, so the panel is
        // 253 wide.
        this.profilePanelW = class_3532.method_15340(containerWidth / 3, 220, 300);

        // 36 pixels are left at the top for the title and subtitle, and 48 at the bottom for the
        // status line and the footer buttons.
        int contentTop = this.containerTop + 36;
        int contentBottom = this.containerBottom - 48;
        int estimatedProfileHeight = 210;

        this.listLeft = this.containerLeft + 14;
        int leftAreaWidth = containerWidth - this.profilePanelW - PANEL_GAP;
        // Example: 760 - 253 - 12 = 495 and a content height of 460 - 84 = 376 give the
        // side-by-side layout. A 420-wide container gives a 220-wide panel and 420 - 220 - 12 =
        // 188 < 300, so the layout becomes compact.
        this.compactLayout = leftAreaWidth < 300 || (contentBottom - contentTop) < estimatedProfileHeight;

        if (this.compactLayout) {
            this.profilePanelX = this.containerLeft + 14;
            this.profilePanelW = containerWidth - 28;
            this.listRight = this.containerRight - 14;
            this.listTop = contentTop;

            // In compact mode the panel starts at least 120 pixels below contentTop. The list
            // always keeps at least 80 pixels, even if this pushes the panel past contentBottom;
            // recalcProfilePanelScroll then makes the overflow scrollable.
            this.profilePanelTop = Math.max(contentTop + 120, contentBottom - estimatedProfileHeight);
            this.listBottom = this.profilePanelTop - 8;
            if (this.listBottom < this.listTop + 80) {
                this.listBottom = this.listTop + 80;
                this.profilePanelTop = this.listBottom + 8;
            }
        } else {
            // Side layout: the panel is right-aligned with a 14-pixel margin, and the list ends
            // PANEL_GAP before it.
            this.profilePanelX = this.containerRight - 14 - this.profilePanelW;
            this.profilePanelTop = contentTop;
            this.listRight = this.profilePanelX - PANEL_GAP;

            this.listTop = contentTop;
            this.listBottom = contentBottom;
        }

        // The inner max is at least 96, so the result always lies in 96..150. Example: a list
        // width of 467 gives 467 / 3 = 155, capped to 150, and rowWidth = max(100, 467 - 150 - 6 -
        // 10) = 301.
        this.selectorWidth = Math.max(92, Math.min(150, Math.max(96, (this.listRight - this.listLeft) / 3)));
        this.rowWidth = Math.max(100, this.listRight - this.listLeft - this.selectorWidth - SCROLLBAR_GAP - SCROLLBAR_RESERVE);

        this.resetOrderButton = this.method_37063(
            class_4185.method_46430(
                    class_2561.method_43471("punchy.mixpacks.reset_resourcepack_order"),
                    button -> {
                        // The manager reorders the mix packs; the rows are rebuilt to show the new
                        // order, and any old profile status is cleared.
                        PunchyAnimationManager.resetMixPacksToResourcePackOrder();
                        rebuildRows();
                        this.statusMessage = "";
                    }
            )
            .method_46433(this.containerLeft + 14, this.containerBottom - 30)
            .method_46437(190, 20)
            .method_46431()
        );
        this.doneButton = this.method_37063(
            class_4185.method_46430(class_2561.method_43471("gui.done"), button -> this.method_25419())
                    .method_46433(this.containerRight - 88, this.containerBottom - 30)
                    .method_46437(70, 20)
                    .method_46431()
        );

        // initProfilesPanel must come first, because recalcProfilePanelScroll reads the position
        // of openProfilesButton and refreshProfiles writes into profileNameBox.
        initProfilesPanel();

        recalcProfilePanelScroll();
        refreshProfiles(true);
        rebuildRows();
    }

    /**
     * Lays out the profile panel top-down: the title is 14 pixels above the list, the name box is
     * 6 pixels below the list, and the button rows start 24, 46 and 68 pixels below the top of the
     * box.
     */
    private void initProfilesPanel() {
        this.profilesTitleX = this.profilePanelX;
        this.profilesTitleY = this.profilePanelTop - 14;
        this.profileListX = this.profilePanelX;
        this.profileListY = this.profilePanelTop;
        this.profileListW = this.profilePanelW;

        int profileBottomLimit = this.containerBottom - 48;
        // 108 pixels are reserved for the box and buttons under the list. Example: 376 pixels of
        // space gives (376 - 108) / 14 = 19 rows, clamped to 6, so profileListH = 84.
        int maxRowsFit = (profileBottomLimit - this.profilePanelTop - 108) / PROFILE_ROW_HEIGHT;
        this.profileVisibleRows = class_3532.method_15340(maxRowsFit, 2, MAX_PROFILE_ROWS);
        this.profileListH = this.profileVisibleRows * PROFILE_ROW_HEIGHT;

        this.profileNameBox = this.method_37063(new class_342(
                field_22793,
                this.profilePanelX,
                this.profileListY + this.profileListH + 6,
                this.profilePanelW,
                20,
                class_2561.method_43471("punchy.tuning.ui.profile_name")
        ));
        this.profileNameBox.method_1880(64);

        // The load button takes the remainder so both halves plus the gap fill the width exactly.
        // Example: a width of 253 gives a 124-wide save button and a 125-wide load button.
        int halfW = (this.profilePanelW - 4) / 2;
        this.saveProfileButton = this.method_37063(
            class_4185.method_46430(class_2561.method_43471("punchy.tuning.ui.save_profile"), button -> {
                String name = this.profileNameBox.method_1882();
                // A blank name falls back to "mix_profile" and is written back into the box, so
                // the box shows the name that was actually saved.
                if (name == null || name.isBlank()) {
                    name = "mix_profile";
                    this.profileNameBox.method_1852(name);
                }
                boolean ok = MixProfileManager.saveCurrentAs(name);
                this.statusMessage = ok
                        ? class_2561.method_43469("punchy.tuning.ui.status.profile_saved", name).getString()
                        : class_2561.method_43471("punchy.tuning.ui.status.profile_save_failed").getString();
                // refreshProfiles(true) reselects the active profile, which lets the newly saved
                // profile become highlighted if the manager reports it as active.
                refreshProfiles(true);
                rebuildRows();
            }).method_46433(this.profilePanelX, this.profileNameBox.method_46427() + 24)
                    .method_46437(halfW, 20)
                    .method_46431()
        );
        this.loadProfileButton = this.method_37063(
            class_4185.method_46430(class_2561.method_43471("punchy.tuning.ui.load_profile"), button -> {
                String name = selectedProfileName();
                // With no selection, name is null and the && skips loadProfile, so the failure
                // status is shown.
                boolean ok = name != null && MixProfileManager.loadProfile(name);
                this.statusMessage = ok
                        ? class_2561.method_43469("punchy.tuning.ui.status.profile_loaded", name).getString()
                        : class_2561.method_43471("punchy.tuning.ui.status.profile_load_failed").getString();
                // The argument false keeps the current selection unless it is out of range;
                // rebuildRows then shows the options of the loaded profile.
                refreshProfiles(false);
                rebuildRows();
            }).method_46433(this.profilePanelX + halfW + 4, this.profileNameBox.method_46427() + 24)
                    .method_46437(this.profilePanelW - halfW - 4, 20)
                    .method_46431()
        );
        this.deleteProfileButton = this.method_37063(
            class_4185.method_46430(class_2561.method_43471("punchy.tuning.ui.delete_profile"), button -> {
                String name = selectedProfileName();
                // Deleting does not rebuild the slot rows; only the profile list is refreshed and
                // the selection is re-derived.
                boolean ok = name != null && MixProfileManager.deleteProfile(name);
                this.statusMessage = ok
                        ? class_2561.method_43469("punchy.tuning.ui.status.profile_deleted", name).getString()
                        : class_2561.method_43471("punchy.tuning.ui.status.profile_delete_failed").getString();
                refreshProfiles(true);
            }).method_46433(this.profilePanelX, this.profileNameBox.method_46427() + 46)
                    .method_46437(this.profilePanelW, 20)
                    .method_46431()
        );
        this.openProfilesButton = this.method_37063(
            class_4185.method_46430(class_2561.method_43471("punchy.tuning.ui.open_profiles_folder"), button -> {
                // The status line reports whether either way of opening the folder succeeded.
                boolean ok = openProfilesFolder();
                this.statusMessage = ok
                        ? class_2561.method_43471("punchy.tuning.ui.status.profiles_folder_opened").getString()
                        : class_2561.method_43471("punchy.tuning.ui.status.profiles_folder_open_failed").getString();
            }).method_46433(this.profilePanelX, this.profileNameBox.method_46427() + 68)
                    .method_46437(this.profilePanelW, 20)
                    .method_46431()
        );

        for (int i = 0; i < this.profileVisibleRows; i++) {
            // The captured row is a slot number, not a profile index; selectProfileAtVisibleRow
            // adds profileListScroll at click time, so the buttons stay correct after scrolling.
            final int row = i;
            class_4185 rowButton = this.method_37063(
                class_4185.method_46430(class_2561.method_43473(), button -> selectProfileAtVisibleRow(row))
                    .method_46433(this.profileListX, this.profileListY + i * PROFILE_ROW_HEIGHT)
                    .method_46437(this.profileListW, PROFILE_ROW_HEIGHT)
                    .method_46431()
            );
            this.profileRowButtons.add(rowButton);
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Drawing order is backdrop, container with a 1-pixel border, profile list frame, group
        // boxes, widgets, texts, and the scrollbar last.
        graphics.method_25294(0, 0, this.field_22789, this.field_22790, 0xA0000000);
        graphics.method_25294(this.containerLeft, this.containerTop, this.containerRight, this.containerBottom, 0xFF11161A);
        graphics.method_25294(this.containerLeft, this.containerTop, this.containerRight, this.containerTop + 1, 0xFF2A3238);
        graphics.method_25294(this.containerLeft, this.containerBottom - 1, this.containerRight, this.containerBottom, 0xFF2A3238);
        graphics.method_25294(this.containerLeft, this.containerTop, this.containerLeft + 1, this.containerBottom, 0xFF2A3238);
        graphics.method_25294(this.containerRight - 1, this.containerTop, this.containerRight, this.containerBottom, 0xFF2A3238);

        graphics.method_25294(this.profileListX, this.profileListY, this.profileListX + this.profileListW, this.profileListY + this.profileListH, 0x550E1318);
        int profileBorder = 0xFF3A454D;
        graphics.method_25294(this.profileListX, this.profileListY, this.profileListX + this.profileListW, this.profileListY + 1, profileBorder);
        graphics.method_25294(this.profileListX, this.profileListY + this.profileListH - 1, this.profileListX + this.profileListW, this.profileListY + this.profileListH, profileBorder);
        graphics.method_25294(this.profileListX, this.profileListY, this.profileListX + 1, this.profileListY + this.profileListH, profileBorder);
        graphics.method_25294(this.profileListX + this.profileListW - 1, this.profileListY, this.profileListX + this.profileListW, this.profileListY + this.profileListH, profileBorder);

        // The group boxes are drawn before super.method_25394 so the row widgets appear on top of
        // them.
        drawExpandedTypeGroups(graphics);

        super.method_25394(graphics, mouseX, mouseY, partialTick);

        graphics.method_27535(this.field_22793, this.field_22785, this.containerLeft + 14, this.containerTop + 10, 0xFFFFFF);
        // rows.size() counts child rows as well as slot rows, so expanding a slot raises this
        // number.
        graphics.method_27535(
            this.field_22793,
            class_2561.method_43469("punchy.mixpacks.subtitle", this.rows.size()),
            this.containerLeft + 14,
            this.containerTop + 22,
            0xA8B4BE
        );

        graphics.method_27535(this.field_22793, class_2561.method_43471("punchy.tuning.ui.profiles"), this.profilesTitleX, this.profilesTitleY, 0xFFFFFF);

        // A null status is drawn as an empty string.
        graphics.method_25303(this.field_22793, this.statusMessage == null ? "" : this.statusMessage, this.profilesTitleX, this.containerBottom - 42, 0xA8FFB0);

        drawScrollbar(graphics);
    }

    /**
     * Finds each run of consecutive child rows sharing a slotId and draws one framed box around
     * the run. The box starts 3 pixels above the first row and ends 3 pixels below the last,
     * clipped to the list bounds. Example: rows at base 100 and 124 with no scroll give a box from
     * 97 to 147.
     */
    private void drawExpandedTypeGroups(class_332 graphics) {
        if (this.rows.isEmpty()) {
            return;
        }

        int contentLeft = this.listLeft;
        // The right edge covers the name area, the gap and the selector of a slot row.
        int contentRight = this.listLeft + this.rowWidth + SCROLLBAR_GAP + this.selectorWidth;

        int i = 0;
        while (i < this.rows.size()) {
            RowEntry row = this.rows.get(i);
            if (!row.child()) {
                i++;
                continue;
            }

            String slotId = row.slotId();
            int start = i;
            int end = i;
            while (end + 1 < this.rows.size()) {
                RowEntry next = this.rows.get(end + 1);
                if (!next.child() || !slotId.equals(next.slotId())) {
                    break;
                }
                end++;
            }

            int startY = this.rowBaseY.get(start) - this.scrollOffset;
            int endY = this.rowBaseY.get(end) - this.scrollOffset + ROW_HEIGHT;
            int padX = 0;
            int padTop = 3;
            int padBottom = 3;

            int boxLeft = contentLeft - padX;
            int boxRight = contentRight + padX;
            int boxTop = Math.max(this.listTop, startY - padTop);
            int boxBottom = Math.min(this.listBottom, endY + padBottom);
            // A run scrolled completely out of the list clips to an empty box and is skipped.
            if (boxBottom <= boxTop) {
                i = end + 1;
                continue;
            }

            int fillColor = 0x33131B22;
            int borderColor = 0xAA3A4A56;
            graphics.method_25294(boxLeft, boxTop, boxRight, boxBottom, fillColor);
            graphics.method_25294(boxLeft, boxTop, boxRight, boxTop + 1, borderColor);
            graphics.method_25294(boxLeft, boxBottom - 1, boxRight, boxBottom, borderColor);
            graphics.method_25294(boxLeft, boxTop, boxLeft + 1, boxBottom, borderColor);
            graphics.method_25294(boxRight - 1, boxTop, boxRight, boxBottom, borderColor);

            i = end + 1;
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // A left click (button 0) on the scrollbar strip jumps the list directly to the matching
        // offset instead of passing the click on.
        if (button == 0 && isMouseOverList(mouseX, mouseY) && isMouseOverScrollBar(mouseX, mouseY)) {
            updateScrollFromMouse(mouseY);
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Pure horizontal scrolling is passed straight to the superclass.
        if (verticalAmount == 0.0D) {
            return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
        }

        // Priority order: the profile list scrolls first, then the profile panel, then the slot
        // list; anything else goes to the superclass.
        if (isMouseOverProfileList(mouseX, mouseY)) {
            int maxListScroll = Math.max(0, this.profiles.size() - this.profileVisibleRows);
            // Moves one profile per event whatever the magnitude. Example: 10 profiles with 6
            // visible gives a limit of 4, and a positive amount moves the list toward the start.
            this.profileListScroll = class_3532.method_15340(this.profileListScroll - (int) Math.signum(verticalAmount), 0, maxListScroll);
            updateProfileRowButtons();
            return true;
        }

        if (isMouseOverProfilePanel(mouseX, mouseY) && this.profilePanelMaxScroll > 0) {
            // Example: an amount of 1.0 moves the panel 16 pixels back toward its unscrolled
            // position.
            int delta = (int) Math.round(verticalAmount * 16.0D);
            setProfilePanelScroll(class_3532.method_15340(this.profilePanelScroll - delta, 0, this.profilePanelMaxScroll));
            return true;
        }

        if (isMouseOverList(mouseX, mouseY) && this.maxScroll > 0) {
            // Example: an amount of -1.0 adds 24 to scrollOffset before clamping, moving the list
            // one row step down.
            int delta = (int) Math.round(verticalAmount * 24.0D);
            this.scrollOffset = class_3532.method_15340(this.scrollOffset - delta, 0, this.maxScroll);
            updateRowVisibility();
            return true;
        }

        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void method_25419() {
        // Goes back to the stored parent through field_22787 only when that field is set.
        if (this.field_22787 != null) {
            this.field_22787.method_1507(this.parent);
        }
    }

    /**
     * Total height is rows * 24 - 4 because the last row has no trailing gap. Example: 20 rows
     * give 476, a viewport of 376 gives maxScroll 100, and a larger offset left over after
     * collapsing rows is clamped to it.
     */
    private void recalcScroll() {
        int totalHeight = this.rows.isEmpty() ? 0 : (this.rows.size() * ROW_STEP) - ROW_SPACING;

        int viewport = Math.max(0, this.listBottom - this.listTop);
        this.maxScroll = Math.max(0, totalHeight - viewport);
        this.scrollOffset = class_3532.method_15340(this.scrollOffset, 0, this.maxScroll);
    }

    private void rebuildRows() {
        // rows and rowWidgets are filled together, so an empty rows list means there are no row
        // widgets to remove.
        if (!this.rows.isEmpty()) {
            for (class_339 widget : this.rowWidgets) {
                this.method_37066(widget);
            }
        }

        this.rows.clear();
        this.rowBaseY.clear();
        this.rowWidgets.clear();

        // Slot rows follow the manager's order, and each expanded slot's child rows come directly
        // after it, which drawExpandedTypeGroups relies on.
        List<String> slotIds = PunchyAnimationManager.getMixPackAnimationNames();
        for (String slotId : slotIds) {
            addMainRow(slotId);

            if (this.expandedSlots.contains(slotId)) {
                addTypeRows(slotId);
            }
        }

        // Scroll limits are recomputed before positioning, so the offset applied to the new
        // widgets is already clamped.
        recalcScroll();
        updateRowVisibility();
    }

    private void addMainRow(String slotId) {
        List<PunchyAnimationManager.PackOption> options = PunchyAnimationManager.getMixPackOptions(slotId);
        List<String> expandableTypes = PunchyAnimationManager.getMixPackExpandableEntryTypes(slotId);
        String selectedId = PunchyAnimationManager.getSelectedMixPackOption(slotId);
        // The index is -1 when there are no options, and 0 when the stored selection is not among
        // them.
        int index = selectedIndex(options, selectedId);

        // The y value is unscrolled and taken from the number of rows so far; updateRowVisibility
        // applies scrollOffset afterwards.
        int y = this.listTop + this.rows.size() * ROW_STEP;

        String friendlyName = PunchyAnimationManager.getMixPackEntryLabel(slotId);
        boolean hasChildren = !expandableTypes.isEmpty();
        boolean expanded = hasChildren && this.expandedSlots.contains(slotId);
        // The prefix is "v " when expanded and "> " when collapsed; two spaces keep slots without
        // types aligned with the others.
        String prefix = hasChildren ? (expanded ? "v " : "> ") : "  ";

        class_4185 nameButton = this.method_37063(
            class_4185.method_46430(
                class_2561.method_43470(prefix + friendlyName),
                button -> {
                    // hasChildren is captured when the row is built; a slot without expandable
                    // types ignores clicks.
                    if (!hasChildren) {
                        return;
                    }
                    if (this.expandedSlots.contains(slotId)) {
                        this.expandedSlots.remove(slotId);
                    } else {
                        this.expandedSlots.add(slotId);
                    }
                    rebuildRows();
                }
            )
                    .method_46433(this.listLeft, y)
                    .method_46437(this.rowWidth, ROW_HEIGHT)
                    .method_46431()
        );

        class_4185 selectorButton = this.method_37063(
            class_4185.method_46430(
                    class_2561.method_43470(optionLabel(options, index)),
                    button -> {
                        // The selection is re-read at click time rather than using the index from
                        // build time. Example: with 3 options and index 2 selected, (2 + 1) % 3
                        // selects index 0; an unknown selection counts as 0, so the click selects
                        // index 1.
                        String current = PunchyAnimationManager.getSelectedMixPackOption(slotId);
                        int currentIndex = selectedIndex(options, current);
                        int nextIndex = options.isEmpty() ? -1 : (currentIndex + 1) % options.size();
                        if (nextIndex >= 0) {
                            PunchyAnimationManager.PackOption next = options.get(nextIndex);
                            PunchyAnimationManager.selectMixPackOption(slotId, next.optionId());
                            rebuildRows();
                        }
                    }
            )
                    .method_46433(this.listLeft + this.rowWidth + SCROLLBAR_GAP, y)
                    .method_46437(this.selectorWidth, ROW_HEIGHT)
                    .method_46431()
        );

        // Slot rows have a null entryType and child set to false.
        this.rows.add(new RowEntry(slotId, null, false, nameButton, selectorButton));
        this.rowBaseY.add(y);
        this.rowWidgets.add(nameButton);
        this.rowWidgets.add(selectorButton);
    }

    /**
     * Adds one non-clickable label row and one selector row per expandable type of the slot,
     * directly after the slot row.
     */
    private void addTypeRows(String slotId) {
        List<String> types = PunchyAnimationManager.getMixPackExpandableEntryTypes(slotId);
        for (String typeId : types) {
            List<PunchyAnimationManager.PackOption> typeOptions = PunchyAnimationManager.getMixPackTypeOptions(slotId, typeId);
            boolean hasExplicitOverride = PunchyAnimationManager.hasExplicitMixPackTypeOption(slotId, typeId);
            // Without an explicit per-type override the slot's own selection is shown; if that id
            // is not among typeOptions, selectedIndex falls back to the first option.
            String selectedType = hasExplicitOverride
                    ? PunchyAnimationManager.getSelectedMixPackTypeOption(slotId, typeId)
                    : PunchyAnimationManager.getSelectedMixPackOption(slotId);
            int typeIndex = selectedIndex(typeOptions, selectedType);

            int childY = this.listTop + this.rows.size() * ROW_STEP;
            // rowWidth is at least 100, so rowWidth / 8 is at least 12 and the inset always comes
            // out as 10.
            int childInset = Math.min(EXPANDED_CHILD_INSET, Math.max(4, this.rowWidth / 8));
            int childNameX = this.listLeft + childInset;
            int childNameWidth = Math.max(80, this.rowWidth - (childInset * 2));
            // The selector moves left by the inset, so the 6-pixel gap after the shortened name
            // remains. Example: with rowWidth 301 the name ends at listLeft + 291 and the selector
            // starts at listLeft + 297.
            int childSelectorX = this.listLeft + this.rowWidth + SCROLLBAR_GAP - childInset;
            String typeLabel = "  - " + prettyTypeLabel(typeId);
            class_4185 childNameButton = this.method_37063(
                    class_4185.method_46430(class_2561.method_43470(typeLabel), button -> {})
                            .method_46433(childNameX, childY)
                            .method_46437(childNameWidth, ROW_HEIGHT)
                            .method_46431()
            );
            // The label is only a caption; updateRowVisibility also keeps this flag false for
            // child rows.
            childNameButton.field_22763 = false;
            class_4185 childSelectorButton = this.method_37063(
                class_4185.method_46430(
                        class_2561.method_43470(optionLabel(typeOptions, typeIndex)),
                        button -> {
                            // The first click on a type without an override starts cycling from
                            // the slot's option and then stores an explicit override through
                            // selectMixPackTypeOption.
                            boolean explicitOverride = PunchyAnimationManager.hasExplicitMixPackTypeOption(slotId, typeId);
                            String currentType = explicitOverride
                                    ? PunchyAnimationManager.getSelectedMixPackTypeOption(slotId, typeId)
                                    : PunchyAnimationManager.getSelectedMixPackOption(slotId);
                            int currentTypeIndex = selectedIndex(typeOptions, currentType);
                            int nextTypeIndex = typeOptions.isEmpty() ? -1 : (currentTypeIndex + 1) % typeOptions.size();
                            if (nextTypeIndex >= 0) {
                                PunchyAnimationManager.PackOption next = typeOptions.get(nextTypeIndex);
                                PunchyAnimationManager.selectMixPackTypeOption(slotId, typeId, next.optionId());
                                rebuildRows();
                            }
                        }
                )
                        .method_46433(childSelectorX, childY)
                        .method_46437(this.selectorWidth, ROW_HEIGHT)
                        .method_46431()
            );
            this.rows.add(new RowEntry(slotId, typeId, true, childNameButton, childSelectorButton));
            this.rowBaseY.add(childY);
            this.rowWidgets.add(childNameButton);
            this.rowWidgets.add(childSelectorButton);
        }
    }

    /**
     * Moves every row to its base y minus scrollOffset and shows it if any part overlaps the list.
     * Example: listTop 100 and scroll 30 put a row based at 110 at y 80; since 80 + 20 > 100 it
     * stays visible, partly above the list.
     */
    private void updateRowVisibility() {
        for (int i = 0; i < this.rows.size(); i++) {
            RowEntry row = this.rows.get(i);
            int base = this.rowBaseY.get(i);
            int y = base - this.scrollOffset;

            row.nameButton().method_46419(y);
            row.selectorButton().method_46419(y);

            boolean visible = y + ROW_HEIGHT > this.listTop && y < this.listBottom;
            row.nameButton().field_22764 = visible;
            // Child name buttons stay inactive even when visible.
            row.nameButton().field_22763 = visible && !row.child();
            row.selectorButton().field_22764 = visible;
            row.selectorButton().field_22763 = visible;
        }
    }

    private void drawScrollbar(class_332 graphics) {
        // Drawing only when maxScroll > 0 also ensures totalHeight is larger than the viewport, so
        // the division below never divides by zero.
        if (this.maxScroll <= 0) {
            return;
        }

        int barWidth = SCROLLBAR_WIDTH;
        int barX = this.listRight - barWidth;
        int barTop = this.listTop;
        int barBottom = this.listBottom;

        graphics.method_25294(barX, barTop, barX + barWidth, barBottom, 0x55101920);

        int trackHeight = Math.max(1, barBottom - barTop);
        int totalHeight = (this.rows.size() * ROW_STEP) - ROW_SPACING;
        // The thumb is scaled by the fraction of content visible, with a minimum of 10. Example: a
        // track of 376 and content of 476 give about 297, leaving 79 pixels of travel, so an
        // offset of 50 out of 100 places the thumb 40 pixels down.
        int thumbHeight = Math.max(10, Math.round(trackHeight * ((float) (this.listBottom - this.listTop) / totalHeight)));
        int thumbMax = trackHeight - thumbHeight;

        int thumbOffset = this.maxScroll == 0 ? 0 : Math.round(thumbMax * ((float) this.scrollOffset / this.maxScroll));
        int thumbTop = barTop + thumbOffset;

        graphics.method_25294(barX, thumbTop, barX + barWidth, Math.min(barBottom, thumbTop + thumbHeight), 0xFFD4DADF);
    }

    private boolean isMouseOverList(double x, double y) {
        // Bounds are inclusive on all four sides.
        return x >= this.listLeft && x <= this.listRight && y >= this.listTop && y <= this.listBottom;
    }

    private boolean isMouseOverScrollBar(double x, double y) {
        // The rightmost 4 pixels of the list, where drawScrollbar draws the bar.
        int barX = this.listRight - SCROLLBAR_WIDTH;
        return x >= barX && x <= this.listRight && y >= this.listTop && y <= this.listBottom;
    }

    private boolean isMouseOverProfileList(double x, double y) {
        return x >= this.profileListX && x <= this.profileListX + this.profileListW
                && y >= this.profileListY && y <= this.profileListY + this.profileListH;
    }

    private boolean isMouseOverProfilePanel(double x, double y) {
        // The top follows profilesTitleY, which moves with the panel scroll, while the bottom
        // stays at the footer line.
        int top = this.profilesTitleY - 2;
        int bottom = this.containerBottom - 48;
        return x >= this.profilePanelX && x <= this.profilePanelX + this.profilePanelW
                && y >= top && y <= bottom;
    }

    /**
     * Maps the mouse position linearly onto the scroll range. Example: a click halfway down the
     * list with maxScroll 100 gives an offset of 50; the result is truncated, not rounded.
     */
    private void updateScrollFromMouse(double mouseY) {
        int trackHeight = this.listBottom - this.listTop;
        if (trackHeight <= 0) {
            return;
        }

        float ratio = (float) ((mouseY - this.listTop) / trackHeight);
        ratio = class_3532.method_15363(ratio, 0.0F, 1.0F);
        this.scrollOffset = (int) (ratio * this.maxScroll);
        updateRowVisibility();
    }

    /**
     * Must run while the profile widgets are still at their unscrolled positions, because the
     * overflow is measured from the current bottom of openProfilesButton. Example: if that bottom
     * lies 30 pixels below containerBottom - 48, the panel can scroll 30 pixels.
     */
    private void recalcProfilePanelScroll() {
        this.profilePanelScroll = 0;
        int viewportBottom = this.containerBottom - 48;
        int contentBottom = this.openProfilesButton.method_46427() + this.openProfilesButton.method_25364();
        this.profilePanelMaxScroll = Math.max(0, contentBottom - viewportBottom);
    }

    /**
     * Applies only the change from the previous scroll value as a shift to the title, the list
     * origin and every profile widget; positions stay consistent only while all panel scrolling
     * goes through this method.
     */
    private void setProfilePanelScroll(int newValue) {
        int clamped = class_3532.method_15340(newValue, 0, this.profilePanelMaxScroll);
        if (clamped == this.profilePanelScroll) {
            return;
        }

        int delta = clamped - this.profilePanelScroll;
        this.profilePanelScroll = clamped;

        int shift = -delta;
        this.profilesTitleY += shift;
        this.profileListY += shift;

        this.profileNameBox.method_46419(this.profileNameBox.method_46427() + shift);
        this.saveProfileButton.method_46419(this.saveProfileButton.method_46427() + shift);
        this.loadProfileButton.method_46419(this.loadProfileButton.method_46427() + shift);
        this.deleteProfileButton.method_46419(this.deleteProfileButton.method_46427() + shift);
        this.openProfilesButton.method_46419(this.openProfilesButton.method_46427() + shift);

        for (class_4185 rowButton : this.profileRowButtons) {
            rowButton.method_46419(rowButton.method_46427() + shift);
        }
    }

    private void refreshProfiles(boolean clampSelection) {
        this.profiles = MixProfileManager.listProfiles();
        // The list may have shrunk, so the first shown index is clamped again before anything else
        // reads it.
        this.profileListScroll = class_3532.method_15340(this.profileListScroll, 0, Math.max(0, this.profiles.size() - this.profileVisibleRows));

        // With no profiles, the selection becomes -1 and the name box is cleared, and all row
        // buttons are hidden.
        if (this.profiles.isEmpty()) {
            this.selectedProfile = -1;
            if (this.profileNameBox != null) {
                this.profileNameBox.method_1852("");
            }
            updateProfileRowButtons();
            return;
        }

        // When clampSelection is true, or the selection is out of range, the active profile is
        // preferred if the manager lists it. Otherwise the old index is clamped, so for example
        // index 5 becomes 2 when only 3 profiles remain, and -1 becomes 0.
        if (this.selectedProfile < 0 || this.selectedProfile >= this.profiles.size() || clampSelection) {
            String active = MixProfileManager.getActiveProfileName();
            if (active != null) {
                int activeIndex = this.profiles.indexOf(active);
                if (activeIndex >= 0) {
                    this.selectedProfile = activeIndex;
                }
            }
            if (this.selectedProfile < 0) {
                this.selectedProfile = 0;
            } else {
                this.selectedProfile = class_3532.method_15340(this.selectedProfile, 0, this.profiles.size() - 1);
            }
        }
        ensureSelectedVisibleInProfileList();

        String selected = selectedProfileName();
        // The box is only overwritten with a non-blank selected name; the null check covers calls
        // before initProfilesPanel.
        if (this.profileNameBox != null && selected != null && !selected.isBlank()) {
            this.profileNameBox.method_1852(selected);
        }
        updateProfileRowButtons();
    }

    /**
     * Scrolls the minimum amount needed. Example: with 6 visible rows and the list at 0, selecting
     * index 8 sets the list scroll to 3, so rows 3 to 8 are shown.
     */
    private void ensureSelectedVisibleInProfileList() {
        if (this.selectedProfile < 0) {
            return;
        }

        int maxScroll = Math.max(0, this.profiles.size() - this.profileVisibleRows);
        if (this.selectedProfile < this.profileListScroll) {
            this.profileListScroll = this.selectedProfile;
        } else if (this.selectedProfile >= this.profileListScroll + this.profileVisibleRows) {
            this.profileListScroll = this.selectedProfile - this.profileVisibleRows + 1;
        }

        this.profileListScroll = class_3532.method_15340(this.profileListScroll, 0, maxScroll);
    }

    /**
     * Slot i shows profiles[profileListScroll + i], and the selected one is prefixed with "> ";
     * slots past the end are hidden, have both flags cleared and get an empty label.
     */
    private void updateProfileRowButtons() {
        for (int i = 0; i < this.profileRowButtons.size(); i++) {
            class_4185 rowButton = this.profileRowButtons.get(i);
            int index = this.profileListScroll + i;
            if (index >= 0 && index < this.profiles.size()) {
                String name = this.profiles.get(index);
                boolean selected = index == this.selectedProfile;
                rowButton.field_22764 = true;
                rowButton.field_22763 = true;
                rowButton.method_25355(class_2561.method_43470((selected ? "> " : "") + name));
            } else {
                rowButton.field_22764 = false;
                rowButton.field_22763 = false;
                rowButton.method_25355(class_2561.method_43473());
            }
        }
    }

    private void selectProfileAtVisibleRow(int row) {
        // Clicks on empty slots beyond the list are ignored.
        int index = this.profileListScroll + row;
        if (index < 0 || index >= this.profiles.size()) {
            return;
        }
        this.selectedProfile = index;
        String selectedName = selectedProfileName();
        if (selectedName != null && this.profileNameBox != null) {
            this.profileNameBox.method_1852(selectedName);
        }
        ensureSelectedVisibleInProfileList();
        updateProfileRowButtons();
    }

    /**
     * Returns null when nothing valid is selected; the load and delete handlers treat null as a
     * failure.
     */
    private String selectedProfileName() {
        if (this.selectedProfile < 0 || this.selectedProfile >= this.profiles.size()) {
            return null;
        }
        return this.profiles.get(this.selectedProfile);
    }

    private boolean openProfilesFolder() {
        // Tries class_156.method_668().method_60932 first; any exception falls through to
        // java.awt.Desktop, and the method returns false if Desktop is unsupported or opening the
        // folder throws.
        try {
            Path dir = MixProfileManager.profilesDirectoryPath();
            class_156.method_668().method_60932(dir);
            return true;
        } catch (Exception ignored) {
            // Fallback below.
        }

        try {
            Path dir = MixProfileManager.profilesDirectoryPath();
            if (!Desktop.isDesktopSupported()) {
                return false;
            }
            Desktop.getDesktop().open(dir.toFile());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns -1 for a null or empty list, the position whose optionId equals selected, or 0 when
     * nothing matches, including when selected is null.
     */
    private static int selectedIndex(List<PunchyAnimationManager.PackOption> options, String selected) {
        if (options == null || options.isEmpty()) {
            return -1;
        }
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).optionId().equals(selected)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Returns "-" for a missing list or an index outside it, including the -1 produced for empty
     * option lists.
     */
    private static String optionLabel(List<PunchyAnimationManager.PackOption> options, int selectedIndex) {
        if (options == null || options.isEmpty() || selectedIndex < 0 || selectedIndex >= options.size()) {
            return "-";
        }
        return options.get(selectedIndex).label();
    }

    /**
     * Turns an id into space-separated capitalised words. Example: "heavyPunch_left" becomes
     * "heavyPunch left", then "heavy Punch left", then the lowercase "heavy punch left", and
     * finally "Heavy Punch Left"; a null or blank id gives "Type".
     */
    private static String prettyTypeLabel(String type) {
        if (type == null || type.isBlank()) {
            return "Type";
        }
        String value = type.trim().replace('_', ' ');
        value = value.replaceAll("([a-z])([A-Z])", "$1 $2");
        String[] parts = value.toLowerCase(Locale.ROOT).split("\\s+");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) {
                continue;
            }
            if (!out.isEmpty()) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                out.append(part.substring(1));
            }
        }
        return out.toString();
    }

    /**
     * entryType is null for slot rows and holds the type id for child rows; the child flag drives
     * button activation and the grouping boxes.
     */
    private record RowEntry(String slotId, String entryType, boolean child, class_4185 nameButton, class_4185 selectorButton) {
    }
}
