/*
 * Provides an in-game editor for first-person placement values. Ten sliders edit offset, rotation,
 * scale and pivot for either the held item or the arm, per hand, in a global or item-specific
 * scope. Slider changes go through the callback built in addSlider into applyToCurrentProfile,
 * which writes into the live ToolTuning or ArmToolTuning profile and commits it.
 * loadFromCurrentProfile pushes stored values back into the sliders while the syncing flag mutes
 * that callback. A side panel lists named profiles from TuningProfileManager for save, load and
 * delete, and layoutWidgets positions every widget from the screen size and the current scroll
 * offset.
 */
package punchy.client.tuning;

import java.awt.Desktop;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.class_1268;
import net.minecraft.class_156;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_357;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7923;

import punchy.client.render.ToolKindResolver;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.ArmToolTuning;
import punchy.client.renderer.layer.PlayerArmModelLayer;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.config.PunchyTuningConfig;

/**
 * All editor state lives in mutable fields that survive re-initialisation, while the widget fields
 * and lists are rebuilt each time init runs, for example after a resize or when returning from the
 * confirmation dialog.
 */
public final class TuningWorkbenchScreen extends class_437 {
	/**
	 * GLOBAL edits the per-hand global profile. SPECIFIC edits the profile for the item id in the
	 * chosen hand. The key is the translation key shown on the scope button.
	 */
	private enum Scope {
		GLOBAL("punchy.tuning.ui.scope.global"), SPECIFIC("punchy.tuning.ui.scope.specific");

		final String key;

		Scope(String key) {
			this.key = key;
		}
	}

	/**
	 * ITEM edits ToolTuning profiles with absolute slider values. ARM edits ArmToolTuning
	 * profiles, where offset and rotation sliders show deltas against armEditorBaseProfile.
	 */
	private enum EditorTarget {
		ITEM, ARM
	}

	/**
	 * The item editor always forces SPECIFIC through normalizeScopeForTarget, so GLOBAL is
	 * reachable only while the arm editor is selected.
	 */
	private Scope scope = Scope.SPECIFIC;
	/**
	 * false selects the main hand and true the off hand; autoKindFromHeldItem may flip it when the
	 * chosen hand is empty.
	 */
	private boolean leftHand = false;
	/**
	 * Updated from the held item by autoKindFromHeldItem and used as the fallback for the resolver
	 * and as part of the key for specific item profiles.
	 */
	private VanillaFirstPersonItemLayer.ToolKind selectedKind = VanillaFirstPersonItemLayer.ToolKind.AXE;
	/**
	 * Snapshot of the item id and hand taken by the last loadFromCurrentProfile;
	 * autoKindFromHeldItem compares against it to decide whether the sliders must be reloaded.
	 */
	private class_2960 loadedItemId = null;
	private boolean loadedLeftHand = false;

	private class_4185 scopeButton;
	private class_4185 handButton;
	private class_4185 targetButton;
	private class_4185 kindButton;
	private class_4185 resetButton;
	private class_4185 resetCurrentButton;
	private class_4185 mirrorButton;
	private class_4185 exportTuningHelperButton;
	private class_4185 saveProfileButton;
	private class_4185 loadProfileButton;
	private class_4185 deleteProfileButton;
	private class_4185 openProfilesFolderButton;
	private class_4185 doneButton;

	private FloatSlider offX;
	private FloatSlider offY;
	private FloatSlider offZ;
	private FloatSlider rotX;
	private FloatSlider rotY;
	private FloatSlider rotZ;
	private FloatSlider scale;
	private FloatSlider pivotX;
	private FloatSlider pivotY;
	private FloatSlider pivotZ;
	/**
	 * Holds the ten sliders in creation order; used to find the dragged slider and to toggle them
	 * all at once.
	 */
	private final List<FloatSlider> sliders = new ArrayList<>();
	/**
	 * Every widget added through addUiWidget, so that focus mode can hide and disable all of them
	 * except the dragged slider.
	 */
	private final List<class_339> uiWidgets = new ArrayList<>();
	/**
	 * Non-null only between a left press on a visible, active slider and the matching release.
	 * While it is set, render, background drawing and input handling treat the screen as focus
	 * mode.
	 */
	private FloatSlider activeSlider = null;

	private class_342 profileNameBox;
	private List<String> profiles = List.of();
	/**
	 * Index into profiles, or -1 when the list is empty or nothing is chosen yet.
	 */
	private int selectedProfile = -1;
	private String status = "";
	/**
	 * Set while code writes slider values so the change callback does not write those values
	 * straight back into the profile and mark unsaved changes.
	 */
	private boolean syncing = false;
	private boolean compactLayout = false;
	/**
	 * Vertical scroll of the whole layout in pixels, kept within 0..maxScroll. maxScroll is 0 when
	 * everything fits.
	 */
	private int scrollOffset = 0;
	private int maxScroll = 0;

	/**
	 * Profile panel geometry recomputed by layoutWidgets. profileListY already has scrollOffset
	 * subtracted.
	 */
	private int profilesTitleX = 0;
	private int profilesTitleY = 0;
	private int profileListX = 0;
	private int profileListY = 0;
	private int profileListW = 0;
	private int profileListH = 0;
	/**
	 * Index of the first profile shown in the list, kept within 0..profiles.size() minus the
	 * visible rows.
	 */
	private int profileListScroll = 0;
	/**
	 * Six reusable buttons that show whichever profiles are scrolled into view.
	 */
	private final List<class_4185> profileRowButtons = new ArrayList<>();

	private int containerLeft = 0;
	private int containerRight = 0;
	private int mainScrollX = 0;
	private int mainScrollTop = 0;
	private int mainScrollBottom = 0;

	private int profileScrollX = 0;
	private int profileScrollTop = 0;
	private int profileScrollBottom = 0;

	private EditorTarget editorTarget = EditorTarget.ITEM;
	/**
	 * Set by any committed edit or mirror. Cleared by a successful save, load or reset to default.
	 * When set, closing asks for confirmation.
	 */
	private boolean hasUnsavedProfileChanges = false;

	public TuningWorkbenchScreen() {
		super(class_2561.method_43471("punchy.tuning.ui.title"));
	}

	/**
	 * True only while this screen is the client's current screen, so the marker disappears as soon
	 * as the confirmation dialog or any other screen replaces it.
	 */
	public static boolean shouldRenderPivotMarker() {
		class_310 mc = class_310.method_1551();
		if (mc != null && mc.field_1755 instanceof TuningWorkbenchScreen) {
			return true;
		}
		return false;
	}

	@Override
	protected void method_25426() {
		// Clearing the children and all three lists first keeps a repeated init from stacking
		// duplicate widgets or stale references.
		this.method_37067();
		sliders.clear();
		uiWidgets.clear();
		profileRowButtons.clear();

		int sliderW = 200;
		int sliderH = 20;

		// The click is ignored outside the arm editor, matching refreshHeaderButtons, which keeps
		// the button inactive there.
		this.scopeButton = addUiWidget(class_4185.method_46430(this.scopeLabel(), b -> {
			if (!isArmEditor()) {
				return;
			}
			this.scope = switch (this.scope) {
			case GLOBAL -> Scope.SPECIFIC;
			case SPECIFIC -> Scope.GLOBAL;
			};
			// The reload and relayout are needed because switching scope changes which profile the
			// sliders show and, in the arm editor, whether the rotation rows take up space.
			this.refreshHeaderButtons();
			this.loadFromCurrentProfile();
			this.layoutWidgets();
		}).method_46433(0, 0).method_46437(110, 20).method_46431());
		// autoKindFromHeldItem runs right after the flip, so toggling to an empty hand snaps back
		// when the other hand holds an item.
		this.handButton = addUiWidget(class_4185.method_46430(this.handLabel(), b -> {
			leftHand = !leftHand;
			autoKindFromHeldItem();
			this.refreshHeaderButtons();
			this.loadFromCurrentProfile();
			this.layoutWidgets();
		}).method_46433(0, 0).method_46437(90, 20).method_46431());
		this.targetButton = addUiWidget(class_4185.method_46430(this.targetLabel(), b -> {
			// Clearing activeSlider avoids keeping focus on a slider the new target may hide, such
			// as a pivot slider in the arm editor.
			this.editorTarget = this.editorTarget == EditorTarget.ITEM ? EditorTarget.ARM : EditorTarget.ITEM;
			normalizeScopeForTarget();
			this.activeSlider = null;
			this.refreshHeaderButtons();
			this.loadFromCurrentProfile();
			this.layoutWidgets();
		}).method_46433(0, 0).method_46437(92, 20).method_46431());
		// The button has an empty action and stays inactive. It only shows the held item icon and
		// id, drawn by renderKindButtonContent and kindButtonLabel.
		this.kindButton = addUiWidget(class_4185.method_46430(this.kindLabel(), b -> {
		}).method_46433(0, 0).method_46437(160, 20).method_46431());
		this.kindButton.field_22763 = false;

		// Ranges: offsets -2..2, rotations -180..180, scale 0.1..3, pivots -1..1. The position and
		// width given here are placeholders until layoutWidgets moves every slider.
		this.offX = addSlider(0, 0, sliderW, sliderH, "offX", -2.0f, 2.0f);
		this.offY = addSlider(0, 0, sliderW, sliderH, "offY", -2.0f, 2.0f);
		this.offZ = addSlider(0, 0, sliderW, sliderH, "offZ", -2.0f, 2.0f);
		this.rotX = addSlider(0, 0, sliderW, sliderH, "rotX", -180.0f, 180.0f);
		this.rotY = addSlider(0, 0, sliderW, sliderH, "rotY", -180.0f, 180.0f);
		this.rotZ = addSlider(0, 0, sliderW, sliderH, "rotZ", -180.0f, 180.0f);
		this.scale = addSlider(0, 0, sliderW, sliderH, "scale", 0.1f, 3.0f);
		this.pivotX = addSlider(0, 0, sliderW, sliderH, "pivotX", -1.0f, 1.0f);
		this.pivotY = addSlider(0, 0, sliderW, sliderH, "pivotY", -1.0f, 1.0f);
		this.pivotZ = addSlider(0, 0, sliderW, sliderH, "pivotZ", -1.0f, 1.0f);

		this.resetButton = addUiWidget(class_4185.method_46430(class_2561.method_43471("punchy.tuning.ui.reset_to_default"), b -> {
			// On success, refreshProfiles(true) re-selects the active profile if the list still
			// holds it, and the reload shows the restored values.
			boolean ok = TuningProfileManager.unloadActiveProfileToDefault();
			this.status = ok
					? class_2561.method_43471("punchy.tuning.ui.status.reset_to_default_done").getString()
					: class_2561.method_43471("punchy.tuning.ui.status.reset_to_default_failed").getString();
			if (ok) {
				this.hasUnsavedProfileChanges = false;
			}
			this.refreshProfiles(true);
			this.loadFromCurrentProfile();
		}).method_46433(0, 0).method_46437(120, 20).method_46431());
		// resetCurrentProfile writes through applyToCurrentProfile, and the following reload syncs
		// the sliders and their enabled state with the result.
		this.resetCurrentButton = addUiWidget(class_4185.method_46430(class_2561.method_43471("punchy.tuning.ui.reset_current"), b -> {
			this.resetCurrentProfile();
			this.loadFromCurrentProfile();
		}).method_46433(0, 0).method_46437(120, 20).method_46431());
		this.mirrorButton = addUiWidget(class_4185.method_46430(class_2561.method_43471("punchy.tuning.ui.mirror_hand"), b -> {
			this.mirrorToOtherHand();
			this.loadFromCurrentProfile();
		}).method_46433(0, 0).method_46437(120, 20).method_46431());
		// Only the status text changes here; sliders and profiles are untouched.
		this.exportTuningHelperButton = addUiWidget(class_4185.method_46430(class_2561.method_43471("punchy.tuning.ui.export_tuning_helper_dev"), b -> {
			boolean ok = PunchyTuningConfig.exportTuningHelperDevAndOpen();
			this.status = ok
					? class_2561.method_43471("punchy.tuning.ui.status.export_tuning_helper_dev_done").getString()
					: class_2561.method_43471("punchy.tuning.ui.status.export_tuning_helper_dev_failed").getString();
		}).method_46433(0, 0).method_46437(120, 20).method_46431());

		this.profileNameBox = new class_342(this.field_22793, 0, 0, 220, 20, class_2561.method_43471("punchy.tuning.ui.profile_name"));
		// Caps profile names typed into the box at 64 characters.
		this.profileNameBox.method_1880(64);
		this.addUiWidget(this.profileNameBox);

		this.saveProfileButton = addUiWidget(class_4185.method_46430(class_2561.method_43471("punchy.tuning.ui.save_profile"), b -> {
			String name = this.profileNameBox.method_1882();
			// A blank name is replaced by defaultProfileName and written back into the box. For
			// example, a held "stone_axe" in the main hand in SPECIFIC scope gives
			// "stone_axe_main_specific".
			if (name == null || name.isBlank()) {
				name = this.defaultProfileName();
				this.profileNameBox.method_1852(name);
			}
			boolean ok = TuningProfileManager.saveCurrentAs(name);
			this.status = ok
					? class_2561.method_43469("punchy.tuning.ui.status.profile_saved", name).getString()
					: class_2561.method_43471("punchy.tuning.ui.status.profile_save_failed").getString();
			if (ok) {
				this.hasUnsavedProfileChanges = false;
			}
			this.refreshProfiles(true);
		}).method_46433(0, 0).method_46437(106, 20).method_46431());
		this.loadProfileButton = addUiWidget(class_4185.method_46430(class_2561.method_43471("punchy.tuning.ui.load_profile"), b -> {
			String name = this.selectedProfileName();
			// With no selected profile, the null check short-circuits and reports failure without
			// calling the manager.
			boolean ok = name != null && TuningProfileManager.loadProfile(name);
			this.status = ok
					? class_2561.method_43469("punchy.tuning.ui.status.profile_loaded", name).getString()
					: class_2561.method_43471("punchy.tuning.ui.status.profile_load_failed").getString();
			if (ok) {
				this.hasUnsavedProfileChanges = false;
			}
			// Sliders are reloaded before refreshProfiles(false), so the clicked selection is kept
			// unless it fell out of range.
			this.loadFromCurrentProfile();
			this.refreshProfiles(false);
		}).method_46433(0, 0).method_46437(106, 20).method_46431());
		this.deleteProfileButton = addUiWidget(class_4185.method_46430(class_2561.method_43471("punchy.tuning.ui.delete_profile"), b -> {
			String name = this.selectedProfileName();
			boolean ok = name != null && TuningProfileManager.deleteProfile(name);
			this.status = ok
					? class_2561.method_43469("punchy.tuning.ui.status.profile_deleted", name).getString()
					: class_2561.method_43471("punchy.tuning.ui.status.profile_delete_failed").getString();
			// Passing true makes the list re-select the active profile, or the first one, since
			// the deleted index may no longer exist.
			this.refreshProfiles(true);
		}).method_46433(0, 0).method_46437(220, 20).method_46431());
		this.openProfilesFolderButton = addUiWidget(class_4185.method_46430(class_2561.method_43471("punchy.tuning.ui.open_profiles_folder"), b -> {
			boolean ok = this.openProfilesFolder();
			this.status = ok
					? class_2561.method_43471("punchy.tuning.ui.status.profiles_folder_opened").getString()
					: class_2561.method_43471("punchy.tuning.ui.status.profiles_folder_open_failed").getString();
		}).method_46433(0, 0).method_46437(220, 20).method_46431());
		// Done goes through the close override, so the unsaved-changes confirmation applies to it
		// just as to Escape.
		this.doneButton = addUiWidget(class_4185.method_46430(class_2561.method_43471("gui.done"), b -> this.method_25419())
				.method_46433(0, 0).method_46437(220, 20).method_46431());

		// Each button captures its row index. Its text, visibility and enabled state are set later
		// by updateProfileRowButtons.
		for (int i = 0; i < 6; i++) {
			int row = i;
			class_4185 rowButton = addUiWidget(class_4185.method_46430(class_2561.method_43473(), b -> this.selectProfileAtVisibleRow(row))
					.method_46433(0, 0).method_46437(220, 14).method_46431());
			this.profileRowButtons.add(rowButton);
		}

		// Order matters. Scope is fixed first, then the list is filled and the hand and kind are
		// settled so loadFromCurrentProfile reads the right profile. Layout comes last because the
		// kind label trims itself to the button width that layout assigns.
		normalizeScopeForTarget();
		this.refreshProfiles(true);
		this.autoKindFromHeldItem();
		this.refreshHeaderButtons();
		this.loadFromCurrentProfile();
		this.layoutWidgets();
	}

	@Override
	public boolean method_25421() {
		// Returning false keeps the game from pausing while the workbench is open, so the held
		// item keeps rendering live.
		return false;
	}

	@Override
	public void method_25419() {
		// With unsaved edits, closing shows a confirmation instead; the screen closes only after
		// the user chooses to discard.
		if (hasUnsavedProfileChanges) {
			confirmDiscardUnsavedProfileChanges();
			return;
		}
		discardUnsavedChangesAndClose();
	}

	private void discardUnsavedChangesAndClose() {
		class_310 client = this.field_22787;
		if (client != null) {
			// Reloading through PunchyTuningConfig.loadAndApply before closing is how this path
			// drops the edits the sliders committed to the live tuning.
			PunchyTuningConfig.loadAndApply(client.method_1478());
		}
		super.method_25419();
	}

	private void confirmDiscardUnsavedProfileChanges() {
		class_310 client = this.field_22787;
		if (client == null) {
			discardUnsavedChangesAndClose();
			return;
		}
		// Confirm clears the flag and closes. Cancel sets this screen back, which runs init again,
		// rebuilding widgets while scope, hand, target and profile selection keep their values.
		client.method_1507(new class_410(
				result -> {
					if (result) {
						hasUnsavedProfileChanges = false;
						discardUnsavedChangesAndClose();
					} else {
						client.method_1507(this);
					}
				},
				class_2561.method_43471("punchy.tuning.ui.confirm_unsaved_profile.title"),
				class_2561.method_43471("punchy.tuning.ui.confirm_unsaved_profile.message"),
				class_2561.method_43471("punchy.tuning.ui.confirm_unsaved_profile.ignore_exit"),
				class_2561.method_43471("punchy.tuning.ui.confirm_unsaved_profile.cancel")));
	}

	@Override
	public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
		// Visibility is re-applied every frame, so any state change takes effect on the next frame
		// even if a handler forgot it.
		this.applyFocusVisibility();
		if (activeSlider != null) {
			// Keep focused slider in foreground and mute every other element (background too).
			activeSlider.method_25394(guiGraphics, mouseX, mouseY, partialTick);
			return;
		}
		// Translucent backdrop behind the workbench.
		guiGraphics.method_25294(0, 0, this.field_22789, this.field_22790, 0x88000000);
		// Draws the widgets after the backdrop so they sit on top of it. The texts, list frame and
		// scrollbars below are drawn over the widgets.
		super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
		guiGraphics.method_27535(this.field_22793, this.field_22785, 14, 4, 0xFFFFFF);
		guiGraphics.method_27535(this.field_22793,
				class_2561.method_43469("punchy.tuning.ui.held_item", currentHeldItemString()),
				14, this.field_22790 - 28, 0xE0E0E0);
		guiGraphics.method_27535(this.field_22793, class_2561.method_43471("punchy.tuning.ui.profiles"), profilesTitleX, profilesTitleY,
				0xFFFFFF);
		renderKindButtonContent(guiGraphics);
		renderProfileList(guiGraphics);
		renderProfileScrollbar(guiGraphics);
		renderMainScrollbar(guiGraphics);
		// The status line shares the profiles title x, so it follows the panel when the layout
		// turns compact.
		guiGraphics.method_25303(this.field_22793, status == null ? "" : status, profilesTitleX, this.field_22790 - 14, 0xA8FFB0);
	}

	@Override
	public void method_25420(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
		// The background is skipped in focus mode so the held item is fully visible while a slider
		// is dragged.
		if (activeSlider == null) {
			super.method_25420(guiGraphics, mouseX, mouseY, partialTick);
		}
	}

	@Override
	public void method_52752(class_332 guiGraphics) {
		// Same focus-mode rule for this background pass.
		if (activeSlider == null) {
			super.method_52752(guiGraphics);
		}
	}

	@Override
	protected void method_57734() {
		// Same focus-mode rule for the blur pass.
		if (activeSlider == null) {
			super.method_57734();
		}
	}

	@Override
	public void method_25393() {
		super.method_25393();
		// Polling every tick lets the editor follow item switches in either hand without any extra
		// event hook.
		this.autoKindFromHeldItem();
	}

	@Override
	public boolean method_25404(int keyCode, int scanCode, int modifiers) {
		// F9 closes the workbench
		if (keyCode == 298) {
			this.method_25419();
			return true;
		}

		// Other keys, including Escape, fall through to default handling, which also ends in the
		// close override and its confirmation.
		return super.method_25404(keyCode, scanCode, modifiers);
	}

	@Override
	public boolean method_25402(double mouseX, double mouseY, int button) {
		// Scrollbar hits are checked before widgets and only with the left button outside focus
		// mode. A click on a track jumps the offset to that position.
		if (button == 0 && activeSlider == null) {
			if (maxScroll > 0 && isMouseOverMainScrollbar(mouseX, mouseY)) {
				updateMainScrollFromMouse(mouseY);
				return true;
			}
			int profileMaxScroll = maxProfileScroll();
			if (profileMaxScroll > 0 && isMouseOverProfileScrollbar(mouseX, mouseY)) {
				updateProfileScrollFromMouse(mouseY);
				return true;
			}
		}

		// Widgets receive the click first, so a pressed slider already updates its value. The loop
		// then picks the first visible and active slider under the cursor as the focus target.
		boolean handled = super.method_25402(mouseX, mouseY, button);
		if (button == 0) {
			activeSlider = null;
			for (FloatSlider slider : sliders) {
				if (slider.field_22764 && slider.field_22763 && slider.method_25405(mouseX, mouseY)) {
					activeSlider = slider;
					break;
				}
			}
			// Falls back to selecting a profile by position when no slider was hit, covering
			// clicks the row buttons did not take.
			if (activeSlider == null && trySelectProfileFromList(mouseX, mouseY)) {
				handled = true;
			}
			this.applyFocusVisibility();
			return handled;
		}
		return handled;
	}

	@Override
	public boolean method_25406(double mouseX, double mouseY, int button) {
		// Releasing the left button ends focus mode and restores every widget through
		// applyFocusVisibility.
		boolean handled = super.method_25406(mouseX, mouseY, button);
		if (button == 0 && activeSlider != null) {
			activeSlider = null;
			this.applyFocusVisibility();
		}
		return handled;
	}

	@Override
	public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		// Over the list, each wheel event moves exactly one row whatever its magnitude, because
		// only the sign is used. For example, 3.0 moves up one row.
		if (activeSlider == null && verticalAmount != 0.0D && isMouseOverProfileList(mouseX, mouseY)) {
			int visible = visibleProfileRows();
			int maxListScroll = Math.max(0, profiles.size() - visible);
			if (maxListScroll > 0) {
				profileListScroll = class_3532.method_15340(profileListScroll - (int) Math.signum(verticalAmount), 0, maxListScroll);
				updateProfileRowButtons();
				return true;
			}
		}
		// Otherwise the whole layout scrolls 24 px per wheel unit. For example, -1.0 raises
		// scrollOffset by 24, clamped to maxScroll, and the layout is redone.
		if (activeSlider == null && maxScroll > 0 && verticalAmount != 0.0D) {
			scrollOffset = class_3532.method_15340(scrollOffset - (int) Math.round(verticalAmount * 24.0D), 0, maxScroll);
			this.layoutWidgets();
			return true;
		}
		return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
	}

	/**
	 * Runs every tick as well as on demand. If the chosen hand is empty but the other hand holds
	 * something, `leftHand` is flipped to that hand. So toggling to an empty hand snaps back on
	 * the next call while the other hand is full. Sliders are reloaded only when the resolved kind,
	 * the held item or the hand changes, so ticks do not overwrite values while they stay the same.
	 */
	private void autoKindFromHeldItem() {
		class_310 mc = class_310.method_1551();
		if (mc == null || mc.field_1724 == null) {
			return;
		}
		class_1799 selected = mc.field_1724.method_5998(leftHand ? class_1268.field_5810 : class_1268.field_5808);
		// Only the empty case tries the other hand; a non-empty chosen hand is never overridden.
		if (selected == null || selected.method_7960()) {
			class_1799 alt = mc.field_1724.method_5998(leftHand ? class_1268.field_5808 : class_1268.field_5810);
			if (alt != null && !alt.method_7960()) {
				leftHand = !leftHand;
				selected = alt;
			}
		}
		if (selected == null || selected.method_7960()) {
			this.refreshHeaderButtons();
			return;
		}
		// The current kind is passed as the fallback, so an item the resolver cannot classify
		// keeps the previous kind.
		VanillaFirstPersonItemLayer.ToolKind resolved = ToolKindResolver.resolveItemKind(selected, selectedKind);
		// A reload is needed only when the kind, hand or item id differs from the last load
		// snapshot. Otherwise, per-tick calls would reset values the user is editing.
		if (resolved != selectedKind || leftHand != loadedLeftHand || !Objects.equals(heldItemId(), loadedItemId)) {
			selectedKind = resolved;
			this.refreshHeaderButtons();
			this.loadFromCurrentProfile();
		} else {
			this.refreshHeaderButtons();
		}
	}

	/**
	 * Returns the translated "no item" text when the chosen hand is empty or no player exists.
	 */
	private String currentHeldItemString() {
		class_2960 id = heldItemId();
		return id == null ? class_2561.method_43471("punchy.tuning.selection.none_item").getString() : id.toString();
	}

	/**
	 * Never returns null: no player, or a null stack, yields the empty stack.
	 */
	private class_1799 heldItemStack() {
		class_310 mc = class_310.method_1551();
		if (mc == null || mc.field_1724 == null) {
			return class_1799.field_8037;
		}
		class_1799 stack = mc.field_1724.method_5998(leftHand ? class_1268.field_5810 : class_1268.field_5808);
		return stack == null ? class_1799.field_8037 : stack;
	}

	private FloatSlider addSlider(int x, int y, int width, int height, String key, float min, float max) {
		// The callback runs on every user-driven value change. syncing suppresses it during
		// programmatic loads, and each accepted change is written to the profile and committed at
		// once.
		FloatSlider slider = new FloatSlider(x, y, width, height, key, min, max, changedSlider -> {
			if (!syncing) {
				this.applyToCurrentProfile();
				changedSlider.commitCurrentValue();
			}
		});
		sliders.add(slider);
		addUiWidget(slider);
		return slider;
	}

	private void loadFromCurrentProfile() {
		// Taking the snapshot first keeps the next autoKindFromHeldItem call from triggering
		// another reload for the same item and hand.
		loadedItemId = heldItemId();
		loadedLeftHand = leftHand;
		// Exactly one of the two profiles is looked up, depending on the target. Both are null in
		// SPECIFIC scope with an empty hand, in which case slider values stay as they were and all
		// sliders are disabled below.
		ToolTuning.Profile itemProfile = isArmEditor() ? null : getCurrentProfile();
		ArmToolTuning.Profile armProfile = isArmEditor() ? getCurrentArmProfile() : null;
		boolean has = itemProfile != null || armProfile != null;
		boolean hideArmGlobalRotation = shouldHideArmGlobalRotationControls();
		syncing = true;
		if (itemProfile != null) {
			offX.setFloat(itemProfile.offX);
			offY.setFloat(itemProfile.offY);
			offZ.setFloat(itemProfile.offZ);
			rotX.setFloat(itemProfile.rotX);
			rotY.setFloat(itemProfile.rotY);
			rotZ.setFloat(itemProfile.rotZ);
			scale.setFloat(itemProfile.scale);
			pivotX.setFloat(itemProfile.pivotX);
			pivotY.setFloat(itemProfile.pivotY);
			pivotZ.setFloat(itemProfile.pivotZ);
		} else if (armProfile != null) {
			// Arm sliders show deltas against the base profile.
			ArmToolTuning.Profile base = armEditorBaseProfile();
			// Worked example: a stored arm offX of 0.3 with a base offX of 0.1 shows 0.2 on the
			// slider.
			offX.setFloat(armProfile.offX - base.offX);
			offY.setFloat(armProfile.offY - base.offY);
			offZ.setFloat(armProfile.offZ - base.offZ);
			rotX.setFloat(armProfile.rotX - base.rotX);
			rotY.setFloat(armProfile.rotY - base.rotY);
			rotZ.setFloat(armProfile.rotZ - base.rotZ);
			// Scale is shown as an absolute value, not a delta, and pivots are parked at 0 because
			// the arm editor hides them.
			scale.setFloat(armProfile.scale);
			pivotX.setFloat(0.0f);
			pivotY.setFloat(0.0f);
			pivotZ.setFloat(0.0f);
		}
		syncing = false;
		for (FloatSlider slider : sliders) {
			slider.field_22763 = has;
		}
		if (isArmEditor()) {
			// In arm GLOBAL scope the rotation sliders are disabled and hidden, and layoutWidgets
			// leaves out their rows.
			rotX.field_22763 = !hideArmGlobalRotation && has;
			rotY.field_22763 = !hideArmGlobalRotation && has;
			rotZ.field_22763 = !hideArmGlobalRotation && has;
			rotX.field_22764 = !hideArmGlobalRotation;
			rotY.field_22764 = !hideArmGlobalRotation;
			rotZ.field_22764 = !hideArmGlobalRotation;

			// Arm editor does not use an item pivot; pivot sliders stay disabled and hidden.
			pivotX.field_22763 = false;
			pivotY.field_22763 = false;
			pivotZ.field_22763 = false;
			pivotX.field_22764 = false;
			pivotY.field_22764 = false;
			pivotZ.field_22764 = false;
			// Drops focus if the dragged slider was just hidden, so focus mode cannot show only an
			// invisible widget.
			if (activeSlider != null && (activeSlider.isPivotSlider() || (hideArmGlobalRotation && activeSlider.isRotationSlider()))) {
				activeSlider = null;
			}
		}
	}

	/**
	 * Returns null in SPECIFIC scope when the chosen hand is empty. Callers treat that as "nothing
	 * to edit".
	 */
	private ToolTuning.Profile getCurrentProfile() {
		return switch (scope) {
		case GLOBAL -> ToolTuning.getGlobal(leftHand);
		case SPECIFIC -> {
			class_2960 id = heldItemId();
			yield id == null ? null : ToolTuning.getSpecificProfile(id, selectedKind, leftHand);
		}
		};
	}

	/**
	 * Writes slider values into the current profile and commits it. With no profile it only sets a
	 * status message and leaves the unsaved flag alone.
	 */
	private void applyToCurrentProfile() {
		if (isArmEditor()) {
			ArmToolTuning.Profile profile = getCurrentArmProfile();
			if (profile == null) {
				status = class_2561.method_43471("punchy.tuning.toast.hold_item_edit_specific").getString();
				return;
			}
			// Sliders are deltas; apply on top of current base profile and commit to active config.
			ArmToolTuning.Profile base = armEditorBaseProfile();
			// Worked example: a base offX of 0.1 and a slider at 0.2 store 0.3. The slider range
			// limits the delta, not the stored value.
			profile.offX = base.offX + offX.getFloat();
			profile.offY = base.offY + offY.getFloat();
			profile.offZ = base.offZ + offZ.getFloat();
			profile.rotX = base.rotX + rotX.getFloat();
			profile.rotY = base.rotY + rotY.getFloat();
			profile.rotZ = base.rotZ + rotZ.getFloat();
			profile.scale = scale.getFloat();
			switch (scope) {
			case GLOBAL -> ArmToolTuning.commitGlobal(leftHand);
			case SPECIFIC -> {
				class_2960 id = heldItemId();
				// An empty hand returns before the unsaved flag is set, but the profile was
				// already mutated above.
				if (id == null) {
					return;
				}
				ArmToolTuning.commitSpecific(id, leftHand);
			}
			}
			this.hasUnsavedProfileChanges = true;
			return;
		}
		ToolTuning.Profile profile = getCurrentProfile();
		if (profile == null) {
			status = class_2561.method_43471("punchy.tuning.toast.hold_item_edit_specific").getString();
			return;
		}
		profile.offX = offX.getFloat();
		profile.offY = offY.getFloat();
		profile.offZ = offZ.getFloat();
		profile.rotX = rotX.getFloat();
		profile.rotY = rotY.getFloat();
		profile.rotZ = rotZ.getFloat();
		profile.scale = scale.getFloat();
		profile.pivotX = pivotX.getFloat();
		profile.pivotY = pivotY.getFloat();
		profile.pivotZ = pivotZ.getFloat();
		// Runs after all rotation fields are written, so whatever it derives reflects the new
		// values.
		profile.recomputeRadians();
		switch (scope) {
		case GLOBAL -> ToolTuning.commitGlobal(leftHand);
		case SPECIFIC -> {
			class_2960 id = heldItemId();
			if (id == null) return;
			// The edited profile was mutated in place. Both hands are fetched and passed back so
			// the edited hand is committed together with the untouched other hand.
			ToolTuning.Profile right = ToolTuning.getSpecificProfile(id, selectedKind, false);
			ToolTuning.Profile left = ToolTuning.getSpecificProfile(id, selectedKind, true);
			ToolTuning.applySpecific(id, selectedKind, null, right, left);
		}
		}
		this.hasUnsavedProfileChanges = true;
	}

	/**
	 * Resets the current target to neutral values. syncing is raised while the sliders are set one
	 * by one, so the profile is written once by the single applyToCurrentProfile call afterwards.
	 */
	private void resetCurrentProfile() {
		if (isArmEditor()) {
			ArmToolTuning.Profile profile = getCurrentArmProfile();
			if (profile == null) {
				return;
			}
			syncing = true;
			offX.setFloat(0.0f);
			offY.setFloat(0.0f);
			offZ.setFloat(0.0f);
			rotX.setFloat(0.0f);
			rotY.setFloat(0.0f);
			rotZ.setFloat(0.0f);
			// Arm deltas go to 0, but scale is absolute, so it resets to the base profile's scale
			// rather than to a fixed number.
			scale.setFloat(armEditorBaseProfile().scale);
			syncing = false;
			applyToCurrentProfile();
			status = class_2561.method_43471("punchy.tuning.ui.status.current_reset").getString();
			return;
		}
		ToolTuning.Profile profile = getCurrentProfile();
		if (profile == null) {
			return;
		}
		syncing = true;
		offX.setFloat(0.0f);
		offY.setFloat(0.0f);
		offZ.setFloat(0.0f);
		rotX.setFloat(0.0f);
		rotY.setFloat(0.0f);
		rotZ.setFloat(0.0f);
		// Item scale resets to 1, with zero offset, rotation and pivot.
		scale.setFloat(1.0f);
		pivotX.setFloat(0.0f);
		pivotY.setFloat(0.0f);
		pivotZ.setFloat(0.0f);
		syncing = false;
		applyToCurrentProfile();
		status = class_2561.method_43471("punchy.tuning.ui.status.current_reset").getString();
	}

	/**
	 * Copies the current hand's profile, transformed by mirror(), onto the other hand. The caller
	 * reloads sliders afterwards, though they still show the current hand.
	 */
	private void mirrorToOtherHand() {
		if (isArmEditor()) {
			ArmToolTuning.Profile src = getCurrentArmProfile();
			if (src == null) {
				return;
			}
			ArmToolTuning.Profile mirrored = src.mirror();
			boolean other = !leftHand;
			// The arm kind is resolved from the current hand's stack and keys both hands' specific
			// arm profiles below.
			PlayerArmModelLayer.ToolKind armKind = currentArmKind();
			switch (scope) {
			case GLOBAL -> {
				ArmToolTuning.applyGlobal(other, mirrored);
				ArmToolTuning.commitGlobal(other);
			}
			case SPECIFIC -> {
				class_2960 id = heldItemId();
				if (id == null) {
					return;
				}
				// The other hand receives the mirrored copy and the current hand passes its stored
				// profile unchanged. For example, with leftHand false, right keeps its stored
				// profile and left becomes the mirror.
				ArmToolTuning.Profile right = other ? ArmToolTuning.getSpecificProfile(id, armKind, false) : mirrored;
				ArmToolTuning.Profile left = other ? mirrored : ArmToolTuning.getSpecificProfile(id, armKind, true);
				ArmToolTuning.applySpecific(id, armKind, right, left);
			}
			}
			this.hasUnsavedProfileChanges = true;
			status = class_2561.method_43471("punchy.tuning.ui.status.mirrored").getString();
			return;
		}
		ToolTuning.Profile src = getCurrentProfile();
		if (src == null) {
			return;
		}
		ToolTuning.Profile mirrored = src.mirror();
		boolean other = !leftHand;
		switch (scope) {
		case GLOBAL -> {
			ToolTuning.applyGlobal(other, mirrored);
			ToolTuning.commitGlobal(other);
		}
		case SPECIFIC -> {
			class_2960 id = heldItemId();
			if (id == null) return;
			// Same pairing as in the arm branch: the stored profile stays on the current hand and
			// the mirrored one goes to the other hand.
			ToolTuning.Profile right = other ? ToolTuning.getSpecificProfile(id, selectedKind, false) : mirrored;
			ToolTuning.Profile left = other ? mirrored : ToolTuning.getSpecificProfile(id, selectedKind, true);
			ToolTuning.applySpecific(id, selectedKind, null, right, left);
		}
		}
		this.hasUnsavedProfileChanges = true;
		status = class_2561.method_43471("punchy.tuning.ui.status.mirrored").getString();
	}

	private class_2561 scopeLabel() {
		return class_2561.method_43471(scope.key);
	}

	private class_2561 handLabel() {
		return leftHand ? class_2561.method_43471("punchy.tuning.ui.hand.off")
				: class_2561.method_43471("punchy.tuning.ui.hand.main");
	}

	private class_2561 kindLabel() {
		return class_2561.method_43469("punchy.tuning.ui.editing_item", currentHeldItemString());
	}

	/**
	 * Draws the held item icon over the kind button: 16 px square, 5 px from its left edge and
	 * centred vertically. A 20 px button puts the icon at y + 2.
	 */
	private void renderKindButtonContent(class_332 guiGraphics) {
		if (this.kindButton == null || !this.kindButton.field_22764) {
			return;
		}
		int x = this.kindButton.method_46426();
		int y = this.kindButton.method_46427();
		int height = this.kindButton.method_25364();
		class_1799 stack = heldItemStack();
		if (stack == null || stack.method_7960()) {
			return;
		}
		int iconX = x + 5;
		int iconY = y + Math.max(0, (height - 16) / 2);
		guiGraphics.method_51427(stack, iconX, iconY);
	}

	private class_2561 targetLabel() {
		return class_2561.method_43471(editorTarget == EditorTarget.ITEM ? "punchy.tuning.ui.editor.item" : "punchy.tuning.ui.editor.arm");
	}

	/**
	 * Registry id of the item in the chosen hand. It is null with no player or an empty hand,
	 * which disables SPECIFIC editing.
	 */
	private class_2960 heldItemId() {
		class_310 mc = class_310.method_1551();
		if (mc == null || mc.field_1724 == null) {
			return null;
		}
		class_1799 stack = mc.field_1724.method_5998(leftHand ? class_1268.field_5810 : class_1268.field_5808);
		if (stack == null || stack.method_7960()) {
			return null;
		}
		return class_7923.field_41178.method_10221(stack.method_7909());
	}

	/**
	 * Reloads the profile names and repairs the list scroll and selection. An empty list clears
	 * the selection and the name box.
	 */
	private void refreshProfiles(boolean clampSelection) {
		profiles = TuningProfileManager.listProfiles();
		profileListScroll = class_3532.method_15340(profileListScroll, 0, Math.max(0, profiles.size() - visibleProfileRows()));
		if (profiles.isEmpty()) {
			selectedProfile = -1;
			if (profileNameBox != null) {
				profileNameBox.method_1852("");
			}
			updateProfileRowButtons();
			return;
		}

		// When the index is invalid, or clampSelection is true, the active profile is preferred.
		// For example, with [a, b, c] and "c" active, the index becomes 2. If the active profile
		// is not listed, a previous index is kept within range, or 0 is used when none existed.
		if (selectedProfile < 0 || selectedProfile >= profiles.size() || clampSelection) {
			String active = TuningProfileManager.getActiveProfileName();
			if (active != null) {
				int activeIndex = profiles.indexOf(active);
				if (activeIndex >= 0) {
					selectedProfile = activeIndex;
				}
			}
			if (selectedProfile < 0) {
				selectedProfile = 0;
			} else {
				selectedProfile = class_3532.method_15340(selectedProfile, 0, profiles.size() - 1);
			}
		}
		ensureSelectedVisibleInProfileList();

		String selected = selectedProfileName();
		// The name box mirrors the selection, overwriting any text typed there.
		if (profileNameBox != null && selected != null && !selected.isBlank()) {
			profileNameBox.method_1852(selected);
		}
		updateProfileRowButtons();
	}

	private String selectedProfileName() {
		if (selectedProfile < 0 || selectedProfile >= profiles.size()) {
			return null;
		}
		return profiles.get(selectedProfile);
	}

	/**
	 * Re-reads every header label from the current state. The scope button is enabled only in the
	 * arm editor, and the kind button is always kept inactive.
	 */
	private void refreshHeaderButtons() {
		if (scopeButton != null) {
			scopeButton.method_25355(scopeLabel());
			scopeButton.field_22763 = isArmEditor();
		}
		if (handButton != null) {
			handButton.method_25355(handLabel());
		}
		if (targetButton != null) {
			targetButton.method_25355(targetLabel());
		}
		if (kindButton != null) {
			kindButton.method_25355(kindButtonLabel());
			kindButton.field_22763 = false;
		}
	}

	/**
	 * Trims the label to the button width minus 34 px, with at least 40 px available. The four
	 * leading spaces leave room for the icon. For example, a 160 px button gets 126 px of text.
	 */
	private class_2561 kindButtonLabel() {
		String fullText = kindLabel().getString();
		int width = kindButton != null ? kindButton.method_25368() : 160;
		int availableWidth = Math.max(40, width - 34);
		String renderText = this.field_22793.method_27523(fullText, availableWidth);
		return class_2561.method_43470("    " + renderText);
	}

	/**
	 * Builds a name from the item id path, the hand and the scope. With no held item it uses
	 * "tuning", for example "tuning_off_global".
	 */
	private String defaultProfileName() {
		class_2960 id = heldItemId();
		String base = id == null ? "tuning" : id.method_12832();
		String hand = leftHand ? "off" : "main";
		String sc = scope.name().toLowerCase(Locale.ROOT);
		return base + "_" + hand + "_" + sc;
	}

	private void layoutWidgets() {
		// layoutWidgets may be reached before init has built the widgets; a null scopeButton means
		// there is nothing to place yet.
		if (this.scopeButton == null) {
			return;
		}
		int sidePadding = 24;
		int maxMenuWidth = 800;
		int gap = 6;
		int row = 20;
		int panelGap = 12;

		// Worked example at width 854: available 806, total 800, panel clamp(266, 220, 300) = 266,
		// left 800 - 266 - 12 = 522, not compact. At width 500: total 452, panel 220, left 220,
		// which is below 280, so the panel drops under the sliders and both columns take the full
		// width.
		int availableWidth = Math.max(260, this.field_22789 - sidePadding * 2);
		int totalWidth = Math.min(maxMenuWidth, availableWidth);
		int targetPanelWidth = class_3532.method_15340(totalWidth / 3, 220, 300);
		int leftWidth = totalWidth - targetPanelWidth - panelGap;
		compactLayout = leftWidth < 280;
		if (compactLayout) {
			leftWidth = totalWidth;
			targetPanelWidth = totalWidth;
		}

		int top = computeContainerTop(compactLayout, row, gap);
		int leftX = (this.field_22789 - totalWidth) / 2;
		this.containerLeft = leftX;
		this.containerRight = leftX + totalWidth;
		int rightX = compactLayout ? leftX : leftX + leftWidth + panelGap;

		int y = top;
		if (compactLayout) {
			// Compact header: four equal buttons, with the kind button taking the rounding
			// remainder so the row fills leftWidth.
			int headerW = (leftWidth - gap * 3) / 4;
			place(this.scopeButton, leftX, y, headerW);
			place(this.handButton, leftX + headerW + gap, y, headerW);
			place(this.targetButton, leftX + (headerW + gap) * 2, y, headerW);
			place(this.kindButton, leftX + (headerW + gap) * 3, y, leftWidth - (headerW + gap) * 3);
		} else {
			// Wide header widths are clamped and the kind button takes the rest. With leftWidth
			// 522: scope 120, hand 95, target 92, kind 522 - 120 - 95 - 92 - 18 = 197.
			int scopeW = Math.min(120, Math.max(96, leftWidth / 4));
			int handW = Math.min(95, Math.max(80, leftWidth / 5));
			int targetW = Math.min(110, Math.max(92, leftWidth / 6));
			int kindW = leftWidth - scopeW - handW - targetW - gap * 3;
			place(this.scopeButton, leftX, y, scopeW);
			place(this.handButton, leftX + scopeW + gap, y, handW);
			place(this.targetButton, leftX + scopeW + gap + handW + gap, y, targetW);
			place(this.kindButton, leftX + scopeW + gap + handW + gap + targetW + gap, y, kindW);
		}

		y += row + gap;
		place(offX, leftX, y, leftWidth);
		y += row + 2;
		place(offY, leftX, y, leftWidth);
		y += row + 2;
		place(offZ, leftX, y, leftWidth);
		y += row + 2;
		// Skipping the rotation rows moves scale and the pivots up three rows; the rotation
		// sliders themselves are hidden by loadFromCurrentProfile and applyFocusVisibility.
		if (!shouldHideArmGlobalRotationControls()) {
			place(rotX, leftX, y, leftWidth);
			y += row + 2;
			place(rotY, leftX, y, leftWidth);
			y += row + 2;
			place(rotZ, leftX, y, leftWidth);
			y += row + 2;
		}
		place(scale, leftX, y, leftWidth);
		y += row + 2;
		place(pivotX, leftX, y, leftWidth);
		y += row + 2;
		place(pivotY, leftX, y, leftWidth);
		y += row + 2;
		place(pivotZ, leftX, y, leftWidth);

		y += row + gap;
		// Four action buttons; the last takes the remainder. With leftWidth 522: (522 - 18) / 4 =
		// 126 each, and the last is 522 - 378 - 18 = 126.
		int actionW = (leftWidth - gap * 3) / 4;
		int lastActionW = leftWidth - actionW * 3 - gap * 3;
		place(resetButton, leftX, y, actionW);
		place(resetCurrentButton, leftX + actionW + gap, y, actionW);
		place(mirrorButton, leftX + (actionW + gap) * 2, y, actionW);
		place(exportTuningHelperButton, leftX + (actionW + gap) * 3, y, lastActionW);

		y += row + gap;
		int leftBottom = y;

		// The profile panel starts at the top next to the sliders, or 12 px below the left column
		// in compact mode.
		int profileY = compactLayout ? leftBottom + 12 : top;
		int listRows = 6;
		int listRowHeight = 14;
		int listPadding = 4;
		int listHeight = listRows * listRowHeight + listPadding * 2;
		profileListX = rightX;
		// The list is not placed through place, so the scroll offset is subtracted here by hand.
		profileListY = profileY - scrollOffset;
		profileListW = targetPanelWidth;
		profileListH = listHeight;
		layoutProfileRowButtons();

		profileY += listHeight + 6;
		place(profileNameBox, rightX, profileY, targetPanelWidth);
		profileY += row + 4;

		int profileActionW = (targetPanelWidth - gap) / 2;
		place(saveProfileButton, rightX, profileY, profileActionW);
		place(loadProfileButton, rightX + profileActionW + gap, profileY, targetPanelWidth - profileActionW - gap);
		profileY += row + 2;
		place(deleteProfileButton, rightX, profileY, targetPanelWidth);
		profileY += row + 14;
		place(openProfilesFolderButton, rightX, profileY, targetPanelWidth);
		profileY += row + 2;
		place(doneButton, rightX, profileY, targetPanelWidth);
		profileY += row + gap;

		// The overflow beyond the screen height minus an 8 px margin becomes the scroll range. For
		// example, content ending at 300 on a 240 px screen gives maxScroll = 308 - 232 = 76.
		int contentBottom = Math.max(leftBottom, profileY) + 8;
		maxScroll = Math.max(0, contentBottom - (this.field_22790 - 8));
		scrollOffset = class_3532.method_15340(scrollOffset, 0, maxScroll);
		// The first pass placed widgets with the offset from before clamping, so when scrolling is
		// possible everything is placed again with the clamped value.
		if (maxScroll > 0) {
			reflowWithScroll(totalWidth, leftX, leftWidth, rightX, targetPanelWidth, top, gap, row);
		} else {
			profilesTitleX = rightX;
			profilesTitleY = profileTitleY(top, compactLayout, leftBottom);
		}
		// Scrollbar rectangles depend on the final container and list positions, so they are
		// computed after placement.
		updateMainScrollbarRects();
		updateProfileScrollbarRects();
		if (kindButton != null) {
			kindButton.method_25355(kindButtonLabel());
		}
	}

	/**
	 * Estimates total content height to centre the layout vertically. The estimate always counts
	 * all ten slider rows, and it never goes above 12 px from the top.
	 */
	private int computeContainerTop(boolean compact, int row, int gap) {
		int headerHeight = row + gap;
		// Nine rows of row + 2 plus a last row of row + gap, which is 22 * 9 + 26 = 224 px for ten
		// sliders.
		int sliderHeight = (row + 2) * 9 + row + gap;
		int actionHeight = row + gap;
		int leftColumnHeight = headerHeight + sliderHeight + actionHeight;

		int listRows = 6;
		int listRowHeight = 14;
		int listPadding = 4;
		int listHeight = listRows * listRowHeight + listPadding * 2;
		int rightColumnHeight = listHeight + 6;
		rightColumnHeight += row + 4; // profile name box
		rightColumnHeight += row + 2; // save/load row
		rightColumnHeight += row + 14; // delete + spacing
		rightColumnHeight += row + 2; // open folder button
		rightColumnHeight += row + gap; // done

		// With the default sizes the left column is 276 and the right 226. At height 400, wide
		// mode gives top (400 - 276) / 2 = 62. Compact mode needs 514 px, so the top clamps to 12.
		int contentHeight = compact ? leftColumnHeight + 12 + rightColumnHeight : Math.max(leftColumnHeight, rightColumnHeight);
		return Math.max(12, (this.field_22790 - contentHeight) / 2);
	}

	/**
	 * Repeats the first placement pass with the clamped scrollOffset. It does not recompute
	 * maxScroll, and it also sets the profiles title position.
	 */
	private void reflowWithScroll(int totalWidth, int leftX, int leftWidth, int rightX, int panelWidth, int top, int gap, int row) {
		int y = top;
		if (compactLayout) {
			int headerW = (leftWidth - gap * 3) / 4;
			place(this.scopeButton, leftX, y, headerW);
			place(this.handButton, leftX + headerW + gap, y, headerW);
			place(this.targetButton, leftX + (headerW + gap) * 2, y, headerW);
			place(this.kindButton, leftX + (headerW + gap) * 3, y, leftWidth - (headerW + gap) * 3);
		} else {
			int scopeW = Math.min(120, Math.max(96, leftWidth / 4));
			int handW = Math.min(95, Math.max(80, leftWidth / 5));
			int targetW = Math.min(110, Math.max(92, leftWidth / 6));
			int kindW = leftWidth - scopeW - handW - targetW - gap * 3;
			place(this.scopeButton, leftX, y, scopeW);
			place(this.handButton, leftX + scopeW + gap, y, handW);
			place(this.targetButton, leftX + scopeW + gap + handW + gap, y, targetW);
			place(this.kindButton, leftX + scopeW + gap + handW + gap + targetW + gap, y, kindW);
		}

		y += row + gap;
		place(offX, leftX, y, leftWidth);
		y += row + 2;
		place(offY, leftX, y, leftWidth);
		y += row + 2;
		place(offZ, leftX, y, leftWidth);
		y += row + 2;
		if (!shouldHideArmGlobalRotationControls()) {
			place(rotX, leftX, y, leftWidth);
			y += row + 2;
			place(rotY, leftX, y, leftWidth);
			y += row + 2;
			place(rotZ, leftX, y, leftWidth);
			y += row + 2;
		}
		place(scale, leftX, y, leftWidth);
		y += row + 2;
		place(pivotX, leftX, y, leftWidth);
		y += row + 2;
		place(pivotY, leftX, y, leftWidth);
		y += row + 2;
		place(pivotZ, leftX, y, leftWidth);

		y += row + gap;
		int actionW = (leftWidth - gap * 3) / 4;
		int lastActionW = leftWidth - actionW * 3 - gap * 3;
		place(resetButton, leftX, y, actionW);
		place(resetCurrentButton, leftX + actionW + gap, y, actionW);
		place(mirrorButton, leftX + (actionW + gap) * 2, y, actionW);
		place(exportTuningHelperButton, leftX + (actionW + gap) * 3, y, lastActionW);

		y += row + gap;
		int leftBottom = y;

		int profileY = compactLayout ? leftBottom + 12 : top;
		int listRows = 6;
		int listRowHeight = 14;
		int listPadding = 4;
		int listHeight = listRows * listRowHeight + listPadding * 2;
		profileListX = rightX;
		profileListY = profileY - scrollOffset;
		profileListW = panelWidth;
		profileListH = listHeight;
		layoutProfileRowButtons();

		profileY += listHeight + 6;
		place(profileNameBox, rightX, profileY, panelWidth);
		profileY += row + 4;

		int profileActionW = (panelWidth - gap) / 2;
		place(saveProfileButton, rightX, profileY, profileActionW);
		place(loadProfileButton, rightX + profileActionW + gap, profileY, panelWidth - profileActionW - gap);
		profileY += row + 2;
		place(deleteProfileButton, rightX, profileY, panelWidth);
		profileY += row + 14;
		place(openProfilesFolderButton, rightX, profileY, panelWidth);
		profileY += row + 2;
		place(doneButton, rightX, profileY, panelWidth);

		profilesTitleX = rightX;
		profilesTitleY = profileTitleY(top, compactLayout, leftBottom);
		if (kindButton != null) {
			kindButton.method_25355(kindButtonLabel());
		}
	}

	/**
	 * The profiles title sits 12 px above the list top and scrolls with it.
	 */
	private int profileTitleY(int top, boolean compact, int leftBottom) {
		int profileTop = compact ? leftBottom + 12 : top;
		return profileTop - 12 - scrollOffset;
	}

	/**
	 * Draws only the list frame and the empty placeholder; profile names are the text of the row
	 * buttons.
	 */
	private void renderProfileList(class_332 guiGraphics) {
		if (profileListW <= 0 || profileListH <= 0) {
			return;
		}
		int x0 = profileListX;
		int y0 = profileListY;
		int x1 = profileListX + profileListW;
		int y1 = profileListY + profileListH;
		guiGraphics.method_25294(x0, y0, x1, y1, 0x66101010);
		guiGraphics.method_25292(x0, x1 - 1, y0, 0x99FFFFFF);
		guiGraphics.method_25292(x0, x1 - 1, y1 - 1, 0x99FFFFFF);
		guiGraphics.method_25301(x0, y0, y1 - 1, 0x99FFFFFF);
		guiGraphics.method_25301(x1 - 1, y0, y1 - 1, 0x99FFFFFF);

		if (profiles.isEmpty()) {
			guiGraphics.method_27535(this.field_22793, class_2561.method_43471("punchy.tuning.selection.none_item"), x0 + 6, y0 + 6, 0xA0A0A0);
			return;
		}
	}

	/**
	 * The thumb size is the visible share of the content, at least 10 px. Example: height 240,
	 * track 204, view 224, maxScroll 76, so the content is 300 and the thumb is round(204 * 224 /
	 * 300) = 152. At scrollOffset 38 the thumb sits 26 px down.
	 */
	private void renderMainScrollbar(class_332 guiGraphics) {
		if (maxScroll <= 0) {
			return;
		}
		int barW = 4;
		guiGraphics.method_25294(mainScrollX, mainScrollTop, mainScrollX + barW, mainScrollBottom, 0xAA000000);
		int trackH = Math.max(1, mainScrollBottom - mainScrollTop);
		int viewH = Math.max(1, this.field_22790 - 16);
		int contentH = viewH + maxScroll;
		int thumbH = Math.max(10, Math.round(trackH * ((float) viewH / contentH)));
		int thumbMax = Math.max(0, trackH - thumbH);
		int thumbOffset = maxScroll == 0 ? 0 : Math.round(thumbMax * ((float) scrollOffset / maxScroll));
		int thumbTop = mainScrollTop + thumbOffset;
		guiGraphics.method_25294(mainScrollX, thumbTop, mainScrollX + barW, Math.min(mainScrollBottom, thumbTop + thumbH), 0xFFFFFFFF);
	}

	/**
	 * Example: 10 profiles with 6 visible and a 92 px list give an 88 px track, a thumb of
	 * round(88 * 6 / 10) = 53 and a scroll range of 4 rows.
	 */
	private void renderProfileScrollbar(class_332 guiGraphics) {
		int maxListScroll = maxProfileScroll();
		if (maxListScroll <= 0 || profileListH <= 0) {
			return;
		}
		int barW = 4;
		guiGraphics.method_25294(profileScrollX, profileScrollTop, profileScrollX + barW, profileScrollBottom, 0xAA000000);

		int trackH = Math.max(1, profileScrollBottom - profileScrollTop);
		int visible = Math.max(1, visibleProfileRows());
		int total = Math.max(visible, profiles.size());
		int thumbH = Math.max(10, Math.round(trackH * ((float) visible / total)));
		int thumbMax = Math.max(0, trackH - thumbH);
		int thumbOffset = maxListScroll == 0 ? 0 : Math.round(thumbMax * ((float) profileListScroll / maxListScroll));
		int thumbTop = profileScrollTop + thumbOffset;
		guiGraphics.method_25294(profileScrollX, thumbTop, profileScrollX + barW, Math.min(profileScrollBottom, thumbTop + thumbH), 0xFFFFFFFF);
	}

	/**
	 * Rows that fit inside the list minus its 4 px top and bottom padding: (92 - 8) / 14 = 6.
	 * Before layout it reports 1.
	 */
	private int visibleProfileRows() {
		if (profileListH <= 0) {
			return 1;
		}
		int rows = (profileListH - 8) / 14;
		return Math.max(1, rows);
	}

	private boolean isMouseOverProfileList(double mouseX, double mouseY) {
		return mouseX >= profileListX && mouseX < profileListX + profileListW
				&& mouseY >= profileListY && mouseY < profileListY + profileListH;
	}

	private boolean isMouseOverMainScrollbar(double mouseX, double mouseY) {
		return mouseX >= mainScrollX && mouseX < mainScrollX + 4
				&& mouseY >= mainScrollTop && mouseY < mainScrollBottom;
	}

	private boolean isMouseOverProfileScrollbar(double mouseX, double mouseY) {
		return mouseX >= profileScrollX && mouseX < profileScrollX + 4
				&& mouseY >= profileScrollTop && mouseY < profileScrollBottom;
	}

	/**
	 * Maps a click to a profile by position. Clicks in the 4 px top padding give relativeY between
	 * -4 and -1, which integer division truncates to row 0. For example, relativeY 30 gives row 2.
	 */
	private boolean trySelectProfileFromList(double mouseX, double mouseY) {
		if (!isMouseOverProfileList(mouseX, mouseY) || profiles.isEmpty()) {
			return false;
		}
		int relativeY = (int) mouseY - (profileListY + 4);
		int row = relativeY / 14;
		if (row < 0) {
			return false;
		}
		int index = profileListScroll + row;
		if (index < 0 || index >= profiles.size()) {
			return false;
		}
		selectedProfile = index;
		String selectedName = selectedProfileName();
		if (selectedName != null) {
			profileNameBox.method_1852(selectedName);
		}
		updateProfileRowButtons();
		return true;
	}

	/**
	 * Scrolls just enough to bring the selection into view. For example, selection 8 with scroll 0
	 * and 6 visible rows sets the scroll to 3.
	 */
	private void ensureSelectedVisibleInProfileList() {
		if (selectedProfile < 0) {
			return;
		}
		int visible = visibleProfileRows();
		if (selectedProfile < profileListScroll) {
			profileListScroll = selectedProfile;
		} else if (selectedProfile >= profileListScroll + visible) {
			profileListScroll = selectedProfile - visible + 1;
		}
		int maxListScroll = Math.max(0, profiles.size() - visible);
		profileListScroll = class_3532.method_15340(profileListScroll, 0, maxListScroll);
	}

	/**
	 * The bar sits 6 px right of the content, but no further than 8 px from the screen edge, so
	 * the 4 px bar stays on screen. Its track spans from 18 px to height - 18, at least 12 px
	 * tall.
	 */
	private void updateMainScrollbarRects() {
		mainScrollX = Math.max(6, containerRight + 6);
		if (mainScrollX > this.field_22789 - 8) {
			mainScrollX = this.field_22789 - 8;
		}
		mainScrollTop = 18;
		mainScrollBottom = Math.max(mainScrollTop + 12, this.field_22790 - 18);
	}

	/**
	 * The list scrollbar sits inside the list frame, 6 px from its right edge, inset 2 px top and
	 * bottom.
	 */
	private void updateProfileScrollbarRects() {
		profileScrollX = Math.max(profileListX + 2, profileListX + profileListW - 6);
		profileScrollTop = profileListY + 2;
		profileScrollBottom = profileListY + Math.max(6, profileListH - 2);
	}

	/**
	 * Maps the click position linearly onto the scroll range, ignoring thumb size. With a 204 px
	 * track, a click 102 px down gives round(0.5 * 76) = 38.
	 */
	private void updateMainScrollFromMouse(double mouseY) {
		int trackH = Math.max(1, mainScrollBottom - mainScrollTop);
		int knobCenter = class_3532.method_15340((int) Math.round(mouseY) - mainScrollTop, 0, trackH);
		int newOffset = (int) Math.round(((double) knobCenter / trackH) * maxScroll);
		scrollOffset = class_3532.method_15340(newOffset, 0, maxScroll);
		layoutWidgets();
	}

	/**
	 * Same linear mapping for the list. Halfway down a range of 4 rows gives row 2.
	 */
	private void updateProfileScrollFromMouse(double mouseY) {
		int maxListScroll = maxProfileScroll();
		int trackH = Math.max(1, profileScrollBottom - profileScrollTop);
		int knobCenter = class_3532.method_15340((int) Math.round(mouseY) - profileScrollTop, 0, trackH);
		int newOffset = (int) Math.round(((double) knobCenter / trackH) * maxListScroll);
		profileListScroll = class_3532.method_15340(newOffset, 0, maxListScroll);
		updateProfileRowButtons();
	}

	private int maxProfileScroll() {
		return Math.max(0, profiles.size() - visibleProfileRows());
	}

	/**
	 * Stacks the six row buttons 14 px apart below the 4 px padding, inset 2 px, with a width 10
	 * px narrower than the list to clear the scrollbar.
	 */
	private void layoutProfileRowButtons() {
		int rowHeight = 14;
		int startY = profileListY + 4;
		int rowWidth = Math.max(10, profileListW - 10);
		for (int i = 0; i < profileRowButtons.size(); i++) {
			class_4185 rowButton = profileRowButtons.get(i);
			rowButton.method_46421(profileListX + 2);
			rowButton.method_46419(startY + i * rowHeight);
			rowButton.method_25358(rowWidth);
			rowButton.method_53533(rowHeight);
		}
		updateProfileRowButtons();
	}

	/**
	 * Rows past the end of the list, or past the visible count, are hidden, disabled and blanked.
	 * The selected profile is prefixed with "> ".
	 */
	private void updateProfileRowButtons() {
		int visible = visibleProfileRows();
		int startIndex = class_3532.method_15340(profileListScroll, 0, Math.max(0, profiles.size() - visible));
		for (int i = 0; i < profileRowButtons.size(); i++) {
			class_4185 rowButton = profileRowButtons.get(i);
			int index = startIndex + i;
			if (index >= profiles.size() || i >= visible) {
				rowButton.field_22764 = false;
				rowButton.field_22763 = false;
				rowButton.method_25355(class_2561.method_43473());
				continue;
			}
			String name = profiles.get(index);
			boolean selected = index == selectedProfile;
			rowButton.field_22764 = true;
			rowButton.field_22763 = true;
			rowButton.method_25355(class_2561.method_43470((selected ? "> " : "") + name));
		}
	}

	/**
	 * Selects the profile shown in a visible row and copies its name into the box; rows out of
	 * range are ignored.
	 */
	private void selectProfileAtVisibleRow(int row) {
		int visible = visibleProfileRows();
		if (row < 0 || row >= visible) {
			return;
		}
		int index = profileListScroll + row;
		if (index < 0 || index >= profiles.size()) {
			return;
		}
		selectedProfile = index;
		String selectedName = selectedProfileName();
		if (selectedName != null && profileNameBox != null) {
			profileNameBox.method_1852(selectedName);
		}
		ensureSelectedVisibleInProfileList();
		updateProfileRowButtons();
	}

	/**
	 * Tries the game's own folder opener first. If that throws, it falls back to AWT Desktop, and
	 * any further exception reports failure.
	 */
	private boolean openProfilesFolder() {
		try {
			Path dir = TuningProfileManager.profilesDirectoryPath();
			class_156.method_668().method_60932(dir);
			return true;
		} catch (Exception ignored) {
			try {
				Path dir = TuningProfileManager.profilesDirectoryPath();
				if (!Desktop.isDesktopSupported()) {
					return false;
				}
				Desktop.getDesktop().open(dir.toFile());
				return true;
			} catch (Exception ignoredAgain) {
				return false;
			}
		}
	}

	/**
	 * Callers pass unscrolled positions. Subtracting scrollOffset here makes every placed widget
	 * move with the scroll.
	 */
	private void place(class_339 widget, int x, int baseY, int width) {
		widget.method_46421(x);
		widget.method_46419(baseY - scrollOffset);
		widget.method_25358(width);
	}

	/**
	 * Outside focus mode it restores every widget and then reapplies the per-slider and header
	 * rules. In focus mode only the dragged slider stays visible and active.
	 */
	private void applyFocusVisibility() {
		boolean hideArmGlobalRotation = shouldHideArmGlobalRotationControls();
		if (activeSlider == null) {
			for (class_339 widget : uiWidgets) {
				widget.field_22763 = true;
				widget.field_22764 = true;
			}
			// Sliders are active only when a profile exists for the current target; in SPECIFIC
			// scope that needs an item in the chosen hand. Pivots are always hidden in the arm
			// editor, and rotations are hidden in arm GLOBAL scope. The kind button stays inactive
			// because it only displays the held item, the scope button is active only in the arm
			// editor, and unused profile rows stay hidden.
			ToolTuning.Profile profile = getCurrentProfile();
			ArmToolTuning.Profile armProfile = getCurrentArmProfile();
			boolean has = isArmEditor() ? armProfile != null : profile != null;
			for (FloatSlider slider : sliders) {
				slider.field_22763 = has;
				if (isArmEditor() && slider.isPivotSlider()) {
					slider.field_22763 = false;
					slider.field_22764 = false;
				} else if (hideArmGlobalRotation && slider.isRotationSlider()) {
					slider.field_22763 = false;
					slider.field_22764 = false;
				} else {
					slider.field_22764 = true;
				}
			}
			if (this.kindButton != null) {
				this.kindButton.field_22763 = false;
			}
			if (this.scopeButton != null) {
				this.scopeButton.field_22763 = isArmEditor();
			}
			updateProfileRowButtons();
			return;
		}
		// Focus mode: everything except the dragged slider is hidden and disabled, including the
		// profile rows and buttons.
		for (class_339 widget : uiWidgets) {
			boolean keep = widget == activeSlider;
			widget.field_22763 = keep;
			widget.field_22764 = keep;
		}
	}

	/**
	 * Registers the widget with the screen and also tracks it in uiWidgets for focus-mode
	 * toggling.
	 */
	private <T extends class_339> T addUiWidget(T widget) {
		T added = method_37063(widget);
		uiWidgets.add(added);
		return added;
	}

	/**
	 * Global scope is only offered for the arm editor, so the item editor is forced back to
	 * SPECIFIC.
	 */
	private void normalizeScopeForTarget() {
		if (!isArmEditor()) {
			scope = Scope.SPECIFIC;
		}
	}

	private boolean isArmEditor() {
		return editorTarget == EditorTarget.ARM;
	}

	/**
	 * Rotation controls are hidden only for the arm editor in GLOBAL scope.
	 */
	private boolean shouldHideArmGlobalRotationControls() {
		return isArmEditor() && scope == Scope.GLOBAL;
	}

	/**
	 * Resolves the arm kind from the chosen hand, falling back to AXE when there is no player or
	 * the stack cannot be classified.
	 */
	private PlayerArmModelLayer.ToolKind currentArmKind() {
		class_310 mc = class_310.method_1551();
		class_1799 stack = class_1799.field_8037;
		if (mc != null && mc.field_1724 != null) {
			stack = mc.field_1724.method_5998(leftHand ? class_1268.field_5810 : class_1268.field_5808);
		}
		return ToolKindResolver.resolveArmKind(stack, PlayerArmModelLayer.ToolKind.AXE);
	}

	/**
	 * Returns null in SPECIFIC scope when the chosen hand is empty, which disables the sliders.
	 */
	private ArmToolTuning.Profile getCurrentArmProfile() {
		PlayerArmModelLayer.ToolKind armKind = currentArmKind();
		return switch (scope) {
		case GLOBAL -> ArmToolTuning.getGlobal(leftHand);
		case SPECIFIC -> {
			class_2960 id = heldItemId();
			yield id == null ? null : ArmToolTuning.getSpecificProfile(id, armKind, leftHand);
		}
		};
	}

	/**
	 * Base for the arm slider deltas. In GLOBAL scope it is the config default for the hand, so
	 * default values read as 0 on the sliders. Otherwise it is a fixed profile built from 1.0 and
	 * six zeros.
	 */
	private ArmToolTuning.Profile armEditorBaseProfile() {
		if (!isArmEditor()) {
			return new ArmToolTuning.Profile(1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
		}
		return switch (scope) {
		case GLOBAL -> PunchyTuningConfig.getDefaultGlobalArmBase(leftHand);
		case SPECIFIC -> new ArmToolTuning.Profile(1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
		};
	}

	/**
	 * Maps the slider's 0..1 position onto [min, max] and reports each user change through
	 * onChanged.
	 */
	private static final class FloatSlider extends class_357 {
		private final String key;
		private final float min;
		private final float max;
		private final Consumer<FloatSlider> onChanged;
		/**
		 * Records the value last set by code or accepted by the change callback.
		 */
		private float lastCommittedValue;

		private FloatSlider(int x, int y, int width, int height, String key, float min, float max,
				Consumer<FloatSlider> onChanged) {
			super(x, y, width, height, class_2561.method_43473(), 0.0D);
			this.key = key;
			this.min = min;
			this.max = max;
			this.onChanged = onChanged;
			// The constructor sets 0, which is clamped into the range. For scale (0.1..3) the
			// slider therefore starts at 0.1.
			setFloat(0.0f);
		}

		private float getFloat() {
			// Interpolates the 0..1 position into the range. For rotations, position 0.5 reads as
			// 0.
			return class_3532.method_16439((float) this.field_22753, min, max);
		}

		private void setFloat(float value) {
			float clamped = class_3532.method_15363(value, min, max);
			// Inverse of getFloat. For offX (-2..2), setFloat(1) stores (1 + 2) / 4 = 0.75. The
			// label is refreshed right after because setting the field directly does not refresh
			// it.
			this.field_22753 = (clamped - min) / (max - min);
			this.lastCommittedValue = clamped;
			method_25346();
		}

		private void commitCurrentValue() {
			this.lastCommittedValue = getFloat();
		}

		@Override
		protected void method_25346() {
			// The root locale keeps a dot as the decimal separator, giving for example "offX:
			// 0.750".
			String v = String.format(Locale.ROOT, "%.3f", getFloat());
			method_25355(class_2561.method_43470(key + ": " + v));
		}

		@Override
		protected void method_25344() {
			// Called when the user changes the value. setFloat never triggers it, which is why
			// programmatic loads reach no profile even before syncing applies.
			if (onChanged != null) {
				onChanged.accept(this);
			}
		}

		/**
		 * Pivot and rotation sliders are recognised by key string, so the keys passed to addSlider
		 * must match these names exactly.
		 */
		private boolean isPivotSlider() {
			return "pivotX".equals(key) || "pivotY".equals(key) || "pivotZ".equals(key);
		}

		private boolean isRotationSlider() {
			return "rotX".equals(key) || "rotY".equals(key) || "rotZ".equals(key);
		}
	}
}
