package punchy.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

public final class PunchyTuningConfig {

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	public static final class SideSet {
		public Pose right;
		public Pose left;
	}

	public static final class Data {
		/**
		 * These maps start empty, but deserialized or merged data may still hold null here, so
		 * every merge checks for null. customGroups has no default and is null when absent.
		 */
		public Map<String, GroupEntry> item = new HashMap<>();
		public Map<String, SideSet> armMesh = new HashMap<>();
		public SideSet globalItem;
		public SideSet globalArm;
		public EmptyHandEntry emptyHand;
		public Map<String, Pose> chestProxy = new HashMap<>();
		public Map<String, Pose> fluidProxy = new HashMap<>();
		public Map<String, Pose> enchantParticleProxy = new HashMap<>();
		public Map<String, Pose> paddleProxy = new HashMap<>();
		public Map<String, Pose> fishingLineProxy = new HashMap<>();
		public Map<String, SpecificEntry> itemSpecific = new HashMap<>();

		public List<CustomGroupDefinition> customGroups;
	}

	private static Data loadCompatProfileFromResource(class_3300 resourceManager, String namespace, String path, String profile) {
		class_2960 id = class_2960.method_60655(namespace, path);
		try {
			List<class_3298> stack = tryGetResourceStack(resourceManager, id);
			// Falls back to listing the file's directory when a direct stack lookup finds nothing.
			// For example, "a/b/c.json" is searched under "a/b", while a path with no '/' is
			// searched as itself.
			if ((stack == null || stack.isEmpty()) && resourceManager != null) {
				String searchPath = path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : path;
				Map<class_2960, List<class_3298>> stacks = tryListResourceStacks(resourceManager, searchPath);
				if (stacks != null && !stacks.isEmpty()) {
					stack = stacks.get(id);
				}
			}
			if (stack != null && !stack.isEmpty()) {
				Data merged = null;
				// Walks the stack from its last entry back to its first, so the last-listed
				// resource seeds the merge and each earlier one is folded in after it. Reversing
				// the loop changes which file's values survive.
				for (int i = stack.size() - 1; i >= 0; i--) {
					Data data = readCompatResource(stack.get(i));
					merged = mergeData(merged, data);
				}
				return finalizeCompatData(profile, merged);
			}
			// This is the last fallback, a single resource. If the manager is null, the call
			// throws, and the catch below turns that into null.
			Optional<class_3298> resource = resourceManager.method_14486(id);
			if (resource.isEmpty()) {
				return null;
			}
			return finalizeCompatData(profile, readCompatResource(resource.get()));
		} catch (Exception ignored) {
			return null;
		}
	}

	private static Map<class_2960, List<class_3298>> tryListResourceStacks(class_3300 resourceManager, String searchPath) {
		if (resourceManager == null || searchPath == null || searchPath.isBlank()) {
			return null;
		}

		try {
			// The filter accepts every location under searchPath. The wanted id is picked out by
			// the caller.
			Map<class_2960, List<class_3298>> value = resourceManager.method_41265(searchPath, loc -> true);
			if (value == null || value.isEmpty()) {
				return null;
			}

			Map<class_2960, List<class_3298>> result = new LinkedHashMap<>();
			for (Map.Entry<class_2960, List<class_3298>> entry : value.entrySet()) {
				class_2960 id = entry.getKey();
				List<class_3298> list = entry.getValue();
				if (id != null && list != null && !list.isEmpty()) {
					// Each list is copied, so callers can reorder or modify it without touching
					// the manager's list. Null ids and empty lists are dropped.
					result.put(id, new ArrayList<>(list));
				}
			}
			// Returns null rather than an empty map, so callers need only a null check.
			return result.isEmpty() ? null : result;
		} catch (Exception ignored) {
			return null;
		}
	}

	private static List<class_3298> tryGetResourceStack(class_3300 resourceManager, class_2960 id) {
		if (resourceManager == null || id == null) {
			return null;
		}

		try {
			List<class_3298> stack = resourceManager.method_14489(id);
			if (stack == null || stack.isEmpty()) {
				return null;
			}
			// Returns null instead of an empty list, and a copy instead of the manager's list.
			return new ArrayList<>(stack);
		} catch (Exception ignored) {
			return null;
		}
	}

	private static Data readCompatResource(class_3298 resource) {
		if (resource == null) {
			return null;
		}

		// The file is read as UTF-8, and both the stream and the reader are closed on every path.
		try (InputStream stream = resource.method_14482(); InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
			// Gson returns null for an empty file. Malformed JSON throws and also becomes null.
			return GSON.fromJson(reader, Data.class);
		} catch (Exception ignored) {
			return null;
		}
	}

	private static Data copyData(Data input) {
		if (input == null) {
			return null;
		}
		// This is a deep copy through a JSON tree round trip. Only fields Gson serializes carry
		// over, and transient or static fields are lost.
		return GSON.fromJson(GSON.toJsonTree(input), Data.class);
	}

	private static GroupEntry copyGroupEntry(GroupEntry input) {
		if (input == null) {
			return null;
		}
		return GSON.fromJson(GSON.toJsonTree(input), GroupEntry.class);
	}

	private static EmptyHandEntry copyEmptyHandEntry(EmptyHandEntry input) {
		if (input == null) {
			return null;
		}
		return GSON.fromJson(GSON.toJsonTree(input), EmptyHandEntry.class);
	}

	private static SpecificEntry copySpecificEntry(SpecificEntry input) {
		if (input == null) {
			return null;
		}
		return GSON.fromJson(GSON.toJsonTree(input), SpecificEntry.class);
	}

	/**
	 * The base wins on every conflict and is changed in place. A null base returns the overlay
	 * object itself, not a copy.
	 */
	private static Data mergeDataPreferBase(Data base, Data overlay) {
		if (overlay == null) {
			return base;
		}
		if (base == null) {
			return overlay;
		}
		base.globalItem = mergeSideSetPreferBase(base.globalItem, overlay.globalItem);
		base.globalArm = mergeSideSetPreferBase(base.globalArm, overlay.globalArm);
		base.emptyHand = mergeEmptyHandPreferBase(base.emptyHand, overlay.emptyHand);

		// Group entries must be merged before itemSpecific. The protection checks for itemSpecific
		// read baseData.item, so they need the merged groups to be in place.
		base.item = mergeGroupEntryMapPreferBase(base.item, overlay.item);
		base.armMesh = mergeSideSetMapPreferBase(base.armMesh, overlay.armMesh);
		base.chestProxy = mergePoseMapPreferBase(base.chestProxy, overlay.chestProxy);
		base.fluidProxy = mergePoseMapPreferBase(base.fluidProxy, overlay.fluidProxy);
		base.enchantParticleProxy = mergePoseMapPreferBase(base.enchantParticleProxy, overlay.enchantParticleProxy);
		base.paddleProxy = mergePoseMapPreferBase(base.paddleProxy, overlay.paddleProxy);
		base.fishingLineProxy = mergePoseMapPreferBase(base.fishingLineProxy, overlay.fishingLineProxy);

		base.itemSpecific = mergeSpecificMapPreferBase(base, base.itemSpecific, overlay.itemSpecific);
		base.customGroups = mergeCustomGroupsPreferBase(base.customGroups, overlay.customGroups);

		return base;
	}

	private static SideSet mergeSideSetPreferBase(SideSet base, SideSet overlay) {
		// An overlay with neither side set leaves the base as it is, and a null base stays null.
		if (overlay == null || (overlay.right == null && overlay.left == null)) {
			return base;
		}
		if (base == null) {
			base = new SideSet();
		}
		// Each side is filled on its own, so a base with only a right side can take its left side
		// from the overlay. Poses are shared with the overlay, not copied.
		if (base.right == null && overlay.right != null) {
			base.right = overlay.right;
		}
		if (base.left == null && overlay.left != null) {
			base.left = overlay.left;
		}
		return base;
	}

	private static EmptyHandEntry mergeEmptyHandPreferBase(EmptyHandEntry base, EmptyHandEntry overlay) {
		if (overlay == null) {
			return base;
		}
		// Unlike group entries, a missing base is rebuilt field by field, not replaced by the
		// overlay.
		if (base == null) {
			base = new EmptyHandEntry();
		}
		base.transforms = mergeSideSetPreferBase(base.transforms, overlay.transforms);
		// A JSON null is treated the same as an absent value, so it never blocks the overlay's
		// value.
		if ((base.physics == null || base.physics.isJsonNull()) && overlay.physics != null && !overlay.physics.isJsonNull()) {
			base.physics = overlay.physics;
		}
		// A plain null check is used here, so an overlay null just leaves the field null.
		if (base.disableSprintLateralTilt == null) {
			base.disableSprintLateralTilt = overlay.disableSprintLateralTilt;
		}
		if (base.keepArmTuning == null) {
			base.keepArmTuning = overlay.keepArmTuning;
		}
		if (base.keepTriggerArmTuning == null) {
			base.keepTriggerArmTuning = overlay.keepTriggerArmTuning;
		}
		if (base.keepArmTuningL == null) {
			base.keepArmTuningL = overlay.keepArmTuningL;
		}
		if (base.keepArmTuningR == null) {
			base.keepArmTuningR = overlay.keepArmTuningR;
		}
		base.armTransforms = mergeSideSetPreferBase(base.armTransforms, overlay.armTransforms);
		// An empty value counts as unset, so an empty base value is replaced by a non-empty
		// overlay value.
		if ((base.customAnimation == null || base.customAnimation.isEmpty()) && overlay.customAnimation != null && !overlay.customAnimation.isEmpty()) {
			base.customAnimation = overlay.customAnimation;
		}
		if ((base.customItemAnimations == null || base.customItemAnimations.isEmpty()) && overlay.customItemAnimations != null && !overlay.customItemAnimations.isEmpty()) {
			base.customItemAnimations = overlay.customItemAnimations;
		}

		if ((base.betterCombat == null || base.betterCombat.isEmpty()) && overlay.betterCombat != null && !overlay.betterCombat.isEmpty()) {
			base.betterCombat = overlay.betterCombat;
		}
		return base;
	}

	private static Map<String, SideSet> mergeSideSetMapPreferBase(Map<String, SideSet> base, Map<String, SideSet> overlay) {
		if (overlay == null || overlay.isEmpty()) {
			return base;
		}
		if (base == null) {
			base = new HashMap<>();
		}
		for (Map.Entry<String, SideSet> entry : overlay.entrySet()) {
			if (entry == null || entry.getKey() == null || entry.getValue() == null) {
				continue;
			}
			SideSet existing = base.get(entry.getKey());
			if (existing == null) {
				base.put(entry.getKey(), entry.getValue());
			} else {
				// Keys present on both sides are merged per side, not replaced.
				base.put(entry.getKey(), mergeSideSetPreferBase(existing, entry.getValue()));
			}
		}
		return base;
	}

	private static Map<String, Pose> mergePoseMapPreferBase(Map<String, Pose> base, Map<String, Pose> overlay) {
		if (overlay == null || overlay.isEmpty()) {
			return base;
		}
		if (base == null) {
			base = new HashMap<>();
		}
		for (Map.Entry<String, Pose> entry : overlay.entrySet()) {
			if (entry == null || entry.getKey() == null || entry.getValue() == null) {
				continue;
			}
			// Whole poses are kept or taken, with no per-field merge. putIfAbsent also fills a key
			// whose base value is null.
			base.putIfAbsent(entry.getKey(), entry.getValue());
		}
		return base;
	}

	private static Map<String, GroupEntry> mergeGroupEntryMapPreferBase(Map<String, GroupEntry> base, Map<String, GroupEntry> overlay) {
		if (overlay == null || overlay.isEmpty()) {
			return base;
		}
		if (base == null) {
			base = new HashMap<>();
		}
		for (Map.Entry<String, GroupEntry> entry : overlay.entrySet()) {
			if (entry == null || entry.getKey() == null || entry.getValue() == null) {
				continue;
			}
			// A key the base lacks takes the overlay entry as it is.
			GroupEntry merged = mergeGroupEntryPreferBase(base.get(entry.getKey()), entry.getValue());
			base.put(entry.getKey(), merged);
		}
		return base;
	}

	private static GroupEntry mergeGroupEntryPreferBase(GroupEntry base, GroupEntry overlay) {
		if (overlay == null) {
			return base;
		}
		if (base == null) {
			return overlay;
		}
		// Flat right/left values on the overlay are folded into a transforms set before merging.
		// This changes the overlay object itself. The base's flat fields are never folded, and a
		// missing base returns the overlay without this step.
		if (overlay.transforms == null && (overlay.right != null || overlay.left != null)) {
			overlay.transforms = new SideSet();
			overlay.transforms.right = overlay.right;
			overlay.transforms.left = overlay.left;
		}
		base.transforms = mergeSideSetPreferBase(base.transforms, overlay.transforms);
		base.armTransforms = mergeSideSetPreferBase(base.armTransforms, overlay.armTransforms);
		if ((base.physics == null || base.physics.isJsonNull()) && overlay.physics != null && !overlay.physics.isJsonNull()) {
			base.physics = overlay.physics;
		}
		if (base.disableSprintLateralTilt == null) {
			base.disableSprintLateralTilt = overlay.disableSprintLateralTilt;
		}
		if (base.keepArmTuning == null) {
			base.keepArmTuning = overlay.keepArmTuning;
		}
		if (base.keepTriggerArmTuning == null) {
			base.keepTriggerArmTuning = overlay.keepTriggerArmTuning;
		}
		if (base.keepArmTuningL == null) {
			base.keepArmTuningL = overlay.keepArmTuningL;
		}
		if (base.keepArmTuningR == null) {
			base.keepArmTuningR = overlay.keepArmTuningR;
		}
		if ((base.customAnimation == null || base.customAnimation.isEmpty()) && overlay.customAnimation != null
			&& !overlay.customAnimation.isEmpty()) {
			base.customAnimation = overlay.customAnimation;
		}
		if ((base.customItemAnimations == null || base.customItemAnimations.isEmpty())
			&& overlay.customItemAnimations != null && !overlay.customItemAnimations.isEmpty()) {
			base.customItemAnimations = overlay.customItemAnimations;
		}
		if ((base.particleEmitters == null || base.particleEmitters.isJsonNull())
			&& overlay.particleEmitters != null && !overlay.particleEmitters.isJsonNull()) {
			base.particleEmitters = overlay.particleEmitters;
		}
		if ((base.particle == null || base.particle.isJsonNull())
			&& overlay.particle != null && !overlay.particle.isJsonNull()) {
			base.particle = overlay.particle;
		}
		if ((base.particles == null || base.particles.isJsonNull())
			&& overlay.particles != null && !overlay.particles.isJsonNull()) {
			base.particles = overlay.particles;
		}
		if ((base.particleEffects == null || base.particleEffects.isJsonNull())
			&& overlay.particleEffects != null && !overlay.particleEffects.isJsonNull()) {
			base.particleEffects = overlay.particleEffects;
		}
		if ((base.particleEmission == null || base.particleEmission.isJsonNull())
			&& overlay.particleEmission != null && !overlay.particleEmission.isJsonNull()) {
			base.particleEmission = overlay.particleEmission;
		}

		if ((base.betterCombat == null || base.betterCombat.isEmpty()) && overlay.betterCombat != null && !overlay.betterCombat.isEmpty()) {
			base.betterCombat = overlay.betterCombat;
		}
		return base;
	}

	private static Map<String, SpecificEntry> mergeSpecificMapPreferBase(Data baseData, Map<String, SpecificEntry> base, Map<String, SpecificEntry> overlay) {
		if (overlay == null || overlay.isEmpty()) {
			return base;
		}
		if (base == null) {
			base = new HashMap<>();
		}
		for (Map.Entry<String, SpecificEntry> entry : overlay.entrySet()) {
			if (entry == null || entry.getKey() == null || entry.getValue() == null) {
				continue;
			}
			class_2960 itemId = resolveSpecificItemId(entry.getKey());
			// Protection is judged against the base data alone. If the base already gives this
			// item transforms, through itemSpecific or a matching group entry, the overlay's
			// transforms for it are dropped.
			boolean protectedTransforms = hasHigherPriorityTransformsForItem(baseData, itemId);
			boolean protectedArmTransforms = hasHigherPriorityArmTransformsForItem(baseData, itemId);
			SpecificEntry merged = mergeSpecificEntryPreferBase(base.get(entry.getKey()), entry.getValue(), protectedTransforms, protectedArmTransforms);
			base.put(entry.getKey(), merged);
		}
		return base;
	}

	private static SpecificEntry mergeSpecificEntryPreferBase(SpecificEntry base, SpecificEntry overlay) {
		return mergeSpecificEntryPreferBase(base, overlay, false, false);
	}

	private static SpecificEntry mergeSpecificEntryPreferBase(SpecificEntry base, SpecificEntry overlay, boolean protectTransforms, boolean protectArmTransforms) {
		if (overlay == null) {
			return base;
		}
		if (base == null) {
			if (!protectTransforms && !protectArmTransforms) {
				return overlay;
			}
			// The overlay is copied before its transforms are cleared, so the overlay's own object
			// is left intact.
			SpecificEntry copy = copySpecificEntry(overlay);
			if (protectTransforms) {
				copy.transforms = null;
			}
			if (protectArmTransforms) {
				copy.armTransforms = null;
			}
			return copy;
		}
		// When both kinds of transforms are protected, the base comes back untouched, and none of
		// the overlay's other fields are filled in. A missing base, by contrast, still takes the
		// overlay's other fields from the copy above.
		if (protectTransforms && protectArmTransforms) {
			return base;
		}
		if (base.kind == null) {
			base.kind = overlay.kind;
		}
		if (base.armKind == null) {
			base.armKind = overlay.armKind;
		}
		if (base.renamed == null) {
			base.renamed = overlay.renamed;
		}
		if (base.model == null) {
			base.model = overlay.model;
		}
		if (base.customModelData == null) {
			base.customModelData = overlay.customModelData;
		}
		if ((base.physics == null || base.physics.isJsonNull()) && overlay.physics != null && !overlay.physics.isJsonNull()) {
			base.physics = overlay.physics;
		}
		if (base.disableSprintLateralTilt == null) {
			base.disableSprintLateralTilt = overlay.disableSprintLateralTilt;
		}
		if (base.keepArmTuning == null) {
			base.keepArmTuning = overlay.keepArmTuning;
		}
		if (base.keepTriggerArmTuning == null) {
			base.keepTriggerArmTuning = overlay.keepTriggerArmTuning;
		}
		if (base.keepArmTuningL == null) {
			base.keepArmTuningL = overlay.keepArmTuningL;
		}
		if (base.keepArmTuningR == null) {
			base.keepArmTuningR = overlay.keepArmTuningR;
		}
		if ((base.animation == null || base.animation.isEmpty()) && overlay.animation != null && !overlay.animation.isEmpty()) {
			base.animation = overlay.animation;
		}
		if ((base.customAnimation == null || base.customAnimation.isEmpty()) && overlay.customAnimation != null && !overlay.customAnimation.isEmpty()) {
			base.customAnimation = overlay.customAnimation;
		}
		if ((base.customItemAnimations == null || base.customItemAnimations.isEmpty()) && overlay.customItemAnimations != null && !overlay.customItemAnimations.isEmpty()) {
			base.customItemAnimations = overlay.customItemAnimations;
		}
		if ((base.particleEmitters == null || base.particleEmitters.isJsonNull()) && overlay.particleEmitters != null && !overlay.particleEmitters.isJsonNull()) {
			base.particleEmitters = overlay.particleEmitters;
		}
		if ((base.particle == null || base.particle.isJsonNull()) && overlay.particle != null && !overlay.particle.isJsonNull()) {
			base.particle = overlay.particle;
		}
		if ((base.particles == null || base.particles.isJsonNull()) && overlay.particles != null && !overlay.particles.isJsonNull()) {
			base.particles = overlay.particles;
		}
		if ((base.particleEffects == null || base.particleEffects.isJsonNull()) && overlay.particleEffects != null && !overlay.particleEffects.isJsonNull()) {
			base.particleEffects = overlay.particleEffects;
		}
		if ((base.particleEmission == null || base.particleEmission.isJsonNull()) && overlay.particleEmission != null && !overlay.particleEmission.isJsonNull()) {
			base.particleEmission = overlay.particleEmission;
		}
		if ((base.betterCombat == null || base.betterCombat.isEmpty()) && overlay.betterCombat != null && !overlay.betterCombat.isEmpty()) {
			base.betterCombat = overlay.betterCombat;
		}
		// Transforms are merged last and only when unprotected. Protected transforms keep whatever
		// the base has, even if that is null.
		if (!protectTransforms) {
			base.transforms = mergeSideSetPreferBase(base.transforms, overlay.transforms);
		}
		if (!protectArmTransforms) {
			base.armTransforms = mergeSideSetPreferBase(base.armTransforms, overlay.armTransforms);
		}
		return base;
	}

	private static boolean hasHigherPriorityTransformsForItem(Data data, class_2960 itemId) {
		if (data == null || itemId == null) {
			return false;
		}

		// itemSpecific is looked up by the item id's string form.
		SpecificEntry specific = data.itemSpecific != null ? data.itemSpecific.get(itemId.toString()) : null;
		if (specific != null && hasSideSetData(specific.transforms)) {
			return true;
		}

		GroupEntry group = resolveHighestPriorityGroupEntryForItem(data, itemId);
		return group != null && hasSideSetData(group.transforms);
	}

	private static boolean hasHigherPriorityArmTransformsForItem(Data data, class_2960 itemId) {
		if (data == null || itemId == null) {
			return false;
		}

		SpecificEntry specific = data.itemSpecific != null ? data.itemSpecific.get(itemId.toString()) : null;
		if (specific != null && hasSideSetData(specific.armTransforms)) {
			return true;
		}

		GroupEntry group = resolveHighestPriorityGroupEntryForItem(data, itemId);
		return group != null && hasSideSetData(group.armTransforms);
	}

	private static GroupEntry resolveHighestPriorityGroupEntryForItem(Data data, class_2960 itemId) {
		if (data == null || itemId == null || data.item == null || data.item.isEmpty()) {
			return null;
		}

		String itemKey = itemId.toString();
		// The first key in the map's iteration order that matches the item wins. No other ordering
		// is applied.
		for (Map.Entry<String, GroupEntry> entry : data.item.entrySet()) {
			if (entry == null || entry.getKey() == null || entry.getValue() == null) {
				continue;
			}
			if (groupEntryMatchesItem(data, entry.getKey(), itemKey, itemId)) {
				return entry.getValue();
			}
		}
		return null;
	}
}
