/*
 * Keeps every setting in one static Data object that is read from and written to a JSON file in
 * the platform's config folder through Gson. load replaces that object wholesale. snapshot hands
 * out a deep copy for editing, and applyAndSave installs a copy of the edited one and writes the
 * file, so callers never hold the live object. The getters read the current object on every call,
 * so a reload or an apply is seen at once. The blacklist checks match an item's registry id
 * against namespace or wildcard path patterns. The mix-pack setters change the live maps in place
 * and write the file after each change.
 */
package punchy.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import net.minecraft.class_1268;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import punchy.platform.Services;

/**
 * The mod's settings, kept in {@code punchy.json} in the game's config folder. A missing or
 * unreadable file gives the defaults of {@link Data}.
 */
public final class PunchyConfig {
    /**
     * Used both for the file and for copying Data; pretty printing writes one field per line.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "punchy.json";

    /**
     * Starts at the defaults, so the getters answer before load runs. load and applyAndSave swap
     * the reference, while the mix-pack setters change its maps in place.
     */
    private static Data current = new Data();

    private PunchyConfig() {
    }

    /**
     * Every setting. The no-argument constructor gives the defaults, which the config screen's
     * Reset buttons restore.
     */
    public static class Data {
        /**
         * Gson builds Data through this no-argument constructor, so any key missing from the file
         * keeps the initializer value written here.
         */
        public boolean enableMod = true;
        public boolean enableTuning = false;
        public float animationSpeed = 5.5f;

        /** Lower-case {@code namespace} or {@code namespace:path} patterns ({@code *} and {@code ?} wildcards). */
        public List<String> itemBlacklist = new ArrayList<>();
        /** Per blacklist entry: true when holding a matching item also blacklists the other hand. */
        public Map<String, Boolean> blacklistApplyDualHanded = new LinkedHashMap<>();

        public boolean renderArmorArmsFP = false;
        public boolean disableEnhancedFireArmEffects = false;

        public boolean enableParticles = true;
        public boolean enableModelPartsGlow = true;
        public boolean disableBoatFirstPersonAnimations = false;
        public boolean enableCustomWalk = true;
        public boolean enableSprintArmSwing = true;
        public boolean enableFallArmAnimation = true;
        /** -1..1. */
        public float sprintArmSwingIntensity = 1.0f;
        /** -1..1. */
        public float sprintArmSwingSpeed = 0.0f;
        public boolean enableCrawlAnimation = true;
        public boolean enableClimbAnimation = true;
        public boolean enableSwimAnimation = true;
        public boolean enableWalkOnWaterAnimation = true;
        public boolean enableDryOutAnimation = true;
        public boolean enableElytraFlightAnimation = true;
        public boolean enableFreezeShake = true;
        public boolean enableFreezeArmOverlay = true;
        public boolean enableMud = true;
        public boolean enableSweat = true;
        public boolean enableBurn = true;

        public boolean disableArmPhysics = false;
        public boolean disableNativeItemPhysics = false;

        public boolean disableBoatMinecartRaftModels = false;
        public boolean disablePistonModels = false;
        public boolean disableChestModels = false;
        public boolean disableEnchantingTableModels = false;
        public boolean disableResourcePackModelParts = false;

        public boolean interactiveStuffCompat = false;
        public boolean firstPersonModelHideEnabled = true;
        /** Degrees. */
        public float firstPersonModelHidePitch = 60.0f;
        public boolean bettercombatCompat = false;
        public boolean swordBlockingCompat = false;

        /** Mix slot id ("kind:axe", "specific:minecraft:stick") to option id ("punchy_default", "pack:id"). */
        public Map<String, String> animationPackSelections = new LinkedHashMap<>();
        /** "slot id|entry type" to option id. */
        public Map<String, String> animationPackTypeSelections = new LinkedHashMap<>();
        /** Specific mix slot id to whether it overrides its kind slot. */
        public Map<String, Boolean> mixSpecificForceOverride = new LinkedHashMap<>();
    }

    /** Reads the settings file; a missing, empty or unreadable file gives the defaults. */
    public static void load() {
        Data loaded = null;
        Path file = file();
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                // Gson returns null for an empty file. Malformed JSON or a read error throws and
                // is swallowed, so loaded stays null in both cases.
                loaded = GSON.fromJson(reader, Data.class);
            } catch (Exception ignored) {
            }
        }
        // A null result falls back to a fresh Data, so current is never null after load.
        current = loaded != null ? loaded : new Data();
    }

    /** An independent copy of the settings, to edit. */
    public static Data snapshot() {
        // Edits to the returned copy leave the live settings untouched until they are passed to
        // applyAndSave.
        return copy(current);
    }

    /** Makes a copy of {@code data} the settings and writes them to the file. */
    public static void applyAndSave(Data data) {
        // Copying again means the caller can keep changing its own Data without changing the live
        // settings.
        current = copy(data);
        save();
    }

    private static void save() {
        Path file = file();
        try {
            // The config folder is created if it is missing. Any failure here is swallowed, and
            // the in-memory settings stay as set.
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                GSON.toJson(current, writer);
            }
        } catch (Exception ignored) {
        }
    }

    private static Path file() {
        return Services.PLATFORM.getConfigDir().resolve(FILE_NAME);
    }

    private static Data copy(Data data) {
        // A round trip through a JSON tree rebuilds every list and map, so the copy and the source
        // share no mutable collection. Gson leaves null fields out of the tree, so a null list in
        // the source comes back as the initializer's empty list.
        return GSON.fromJson(GSON.toJsonTree(data), Data.class);
    }

    /**
     * The getters read current on every call rather than caching a value.
     */
    public static float getAnimationSpeed() {
        return current.animationSpeed;
    }

    public static boolean isModEnabled() {
        return current.enableMod;
    }

    public static boolean isBetterCombatCompatEnabled() {
        return current.bettercombatCompat;
    }

    public static boolean isSwordBlockingCompatEnabled() {
        return current.swordBlockingCompat;
    }

    public static boolean enableParticles() {
        return current.enableParticles;
    }

    public static boolean enableModelPartsGlow() {
        return current.enableModelPartsGlow;
    }

    public static boolean disableBoatFirstPersonAnimations() {
        return current.disableBoatFirstPersonAnimations;
    }

    public static boolean enableCustomWalk() {
        return current.enableCustomWalk;
    }

    public static boolean enableSprintArmSwing() {
        return current.enableSprintArmSwing;
    }

    public static boolean enableFallArmAnimation() {
        return current.enableFallArmAnimation;
    }

    public static float getSprintArmSwingIntensity() {
        return current.sprintArmSwingIntensity;
    }

    public static float getSprintArmSwingSpeed() {
        return current.sprintArmSwingSpeed;
    }

    public static boolean enableCrawlAnimation() {
        return current.enableCrawlAnimation;
    }

    public static boolean enableClimbAnimation() {
        return current.enableClimbAnimation;
    }

    public static boolean enableSwimAnimation() {
        return current.enableSwimAnimation;
    }

    public static boolean enableWalkOnWaterAnimation() {
        return current.enableWalkOnWaterAnimation;
    }

    public static boolean enableDryOutAnimation() {
        return current.enableDryOutAnimation;
    }

    public static boolean enableElytraFlightAnimation() {
        return current.enableElytraFlightAnimation;
    }

    public static boolean enableFreezeShake() {
        return current.enableFreezeShake;
    }

    public static boolean enableFreezeArmOverlay() {
        return current.enableFreezeArmOverlay;
    }

    public static boolean enableMud() {
        return current.enableMud;
    }

    public static boolean enableSweat() {
        return current.enableSweat;
    }

    public static boolean enableBurn() {
        return current.enableBurn;
    }

    public static boolean disableEnhancedFireArmEffects() {
        return current.disableEnhancedFireArmEffects;
    }

    public static boolean disableArmPhysics() {
        return current.disableArmPhysics;
    }

    public static boolean disableNativeItemPhysics() {
        return current.disableNativeItemPhysics;
    }

    public static boolean disableBoatMinecartRaftModels() {
        return current.disableBoatMinecartRaftModels;
    }

    public static boolean disablePistonModels() {
        return current.disablePistonModels;
    }

    public static boolean disableChestModels() {
        return current.disableChestModels;
    }

    public static boolean disableEnchantingTableModels() {
        return current.disableEnchantingTableModels;
    }

    public static boolean firstPersonModelHideEnabled() {
        return current.firstPersonModelHideEnabled;
    }

    public static float getFirstPersonModelHidePitch() {
        return current.firstPersonModelHidePitch;
    }

    /** True when the stack's item matches an entry of the item blacklist. */
    public static boolean isItemBlacklisted(class_1799 stack) {
        return matchesBlacklist(stack, false);
    }

    /**
     * True when the item in that hand is blacklisted, or the other hand holds an item matching an
     * entry that applies to both hands.
     */
    public static boolean isHandBlacklisted(class_1657 player, class_1268 hand) {
        if (player == null || hand == null) {
            return false;
        }
        // Picks the other of the two hand constants: field_5808 gives field_5810, and any other
        // value gives field_5808.
        class_1268 other = hand == class_1268.field_5808 ? class_1268.field_5810 : class_1268.field_5808;
        // The hand's own item is checked against every entry. The other hand's item is checked
        // only against entries flagged in blacklistApplyDualHanded. For example, a bow in the
        // other hand matches "minecraft:bow" only when that exact entry maps to true.
        return matchesBlacklist(player.method_5998(hand), false) || matchesBlacklist(player.method_5998(other), true);
    }

    private static boolean matchesBlacklist(class_1799 stack, boolean dualHandedOnly) {
        // An empty stack is never blacklisted. A blacklist set to null in the file counts as no
        // entries.
        if (stack == null || stack.method_7960() || current.itemBlacklist == null) {
            return false;
        }
        class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
        for (String entry : current.itemBlacklist) {
            // Only an entry whose exact string maps to TRUE passes. A missing key, false or a null
            // map all skip it.
            if (dualHandedOnly && (current.blacklistApplyDualHanded == null
                    || !Boolean.TRUE.equals(current.blacklistApplyDualHanded.get(entry)))) {
                continue;
            }
            if (blacklistEntryMatches(entry, id)) {
                return true;
            }
        }
        return false;
    }

    /** "minecraft" matches every minecraft item; "minecraft:*_sword" matches by path with wildcards. */
    private static boolean blacklistEntryMatches(String entry, class_2960 id) {
        // An entry with no colon compares the whole namespace, so "minecraft" matches every
        // minecraft item. With a colon, the namespace must match exactly and the rest becomes a
        // regex. For example, "minecraft:*_sword" becomes ".*" plus the quoted "_sword", which
        // matches "diamond_sword" but not "sword". The comparison is case-sensitive.
        int colon = entry.indexOf(':');
        if (colon < 0) {
            return entry.equals(id.method_12836());
        }
        if (!entry.substring(0, colon).equals(id.method_12836())) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : entry.substring(colon + 1).toCharArray()) {
            if (c == '*') {
                regex.append(".*");
            } else if (c == '?') {
                regex.append('.');
            } else {
                // Quoting each character one at a time makes '.' or '+' in an entry match only
                // themselves.
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        // matches needs the whole path to fit the pattern. For example, "minecraft:stick" does not
        // match "sticky_piston".
        return id.method_12832().matches(regex.toString());
    }

    // Mix-pack selections, keyed by mix slot id.

    public static String getAnimationPackSelection(String slotId) {
        // Null when the slot has no stored choice. Each setter below writes the file at once.
        return current.animationPackSelections.get(slotId);
    }

    public static void setAnimationPackSelection(String slotId, String optionId) {
        current.animationPackSelections.put(slotId, optionId);
        save();
    }

    /** Clears every stored mix choice, so each slot follows the resource-pack order again. */
    public static void clearAnimationPackSelections() {
        // Returning early avoids rewriting the file when nothing is stored.
        if (current.animationPackSelections.isEmpty() && current.animationPackTypeSelections.isEmpty()
                && current.mixSpecificForceOverride.isEmpty()) {
            return;
        }
        current.animationPackSelections.clear();
        current.animationPackTypeSelections.clear();
        current.mixSpecificForceOverride.clear();
        save();
    }

    public static String getAnimationPackTypeSelection(String slotId, String type) {
        // Type choices live in one flat map under the key "slotId|type". For example, slot
        // "kind:axe" and type "attack" give "kind:axe|attack".
        return current.animationPackTypeSelections.get(typeKey(slotId, type));
    }

    /** Null clears the entry type's choice, so it follows the slot's choice. */
    public static void setAnimationPackTypeSelection(String slotId, String type, String optionId) {
        if (optionId == null) {
            current.animationPackTypeSelections.remove(typeKey(slotId, type));
        } else {
            current.animationPackTypeSelections.put(typeKey(slotId, type), optionId);
        }
        save();
    }

    /** Clears the choices of every entry type of the slot. */
    public static void clearAnimationPackTypeSelections(String slotId) {
        // The prefix keeps its trailing "|". Clearing "kind:axe" therefore removes
        // "kind:axe|attack" but not "kind:axes|attack".
        String prefix = typeKey(slotId, "");
        current.animationPackTypeSelections.keySet().removeIf(key -> key.startsWith(prefix));
        save();
    }

    public static void setMixSpecificForceOverride(String slotId, boolean force) {
        current.mixSpecificForceOverride.put(slotId, force);
        save();
    }

    public static boolean isMixSpecificForceOverride(String slotId) {
        // A slot with no stored entry does not override.
        return Boolean.TRUE.equals(current.mixSpecificForceOverride.get(slotId));
    }

    private static String typeKey(String slotId, String type) {
        return slotId + "|" + type;
    }
}
