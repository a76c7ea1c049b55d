package punchy.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.awt.Desktop;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_156;

import punchy.Punchy;
import punchy.client.render.ChestProxyTuning;
import punchy.client.render.EnchantParticleProxyTuning;
import punchy.client.render.FishingLineProxyTuning;
import punchy.client.render.FluidProxyTuning;
import punchy.client.render.PaddleProxyTuning;

public final class PunchyTuningConfig {
    /**
     * Pretty printing keeps the written tuning files readable for hand editing.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * BASELINE_STATE is the reference for compat saves and for saveCurrentDeltaToFile.
     * INITIAL_STATE is the reference for session deltas. DEFAULTS_RESOURCE_STATE is the reference
     * for profile export.
     */
    private static Data BASELINE_STATE;
    private static Data INITIAL_STATE;
    private static Data DEFAULTS_RESOURCE_STATE;

    public static final class Data {
        /**
         * Data has a no-arg constructor, so Gson keeps these empty maps for fields absent from the
         * JSON. An explicit null still replaces them, which the apply methods tolerate.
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

    private static void applyChestProxy(Map<String, Pose> proxyData) {
        if (proxyData == null) return;
        for (Map.Entry<String, Pose> entry : proxyData.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            // Keys match case-insensitively. Anything other than boat, raft or minecart is ignored
            // without error.
            ChestProxyTuning.Kind kind = parseChestProxyKind(entry.getKey());
            if (kind == null) continue;
            ChestProxyTuning.Profile profile = entry.getValue().toChestProxy();
            ChestProxyTuning.apply(kind, profile);
        }
    }

    private static void applyFluidProxy(Map<String, Pose> proxyData) {
        if (proxyData == null) return;
        for (Map.Entry<String, Pose> entry : proxyData.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            FluidProxyTuning.Kind kind = parseFluidProxyKind(entry.getKey());
            if (kind == null) continue;
            FluidProxyTuning.Profile profile = entry.getValue().toFluidProxy();
            FluidProxyTuning.apply(kind, profile);
        }
    }

    private static void applyEnchantParticleProxy(Map<String, Pose> proxyData) {
        if (proxyData == null) return;
        for (Map.Entry<String, Pose> entry : proxyData.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            // Side and kind both come from the same key: "book_left" gives LEFT and BOOK. Unknown
            // kinds are skipped silently.
            EnchantParticleProxySide side = parseEnchantParticleProxySide(entry.getKey());
            EnchantParticleProxyTuning.Kind kind = parseEnchantParticleProxyKind(entry.getKey());
            if (kind == null) continue;
            EnchantParticleProxyTuning.Profile profile = entry.getValue().toEnchantParticleProxy();
            if (side == EnchantParticleProxySide.LEFT) {
                EnchantParticleProxyTuning.apply(kind, true, profile);
            } else if (side == EnchantParticleProxySide.RIGHT) {
                EnchantParticleProxyTuning.apply(kind, false, profile);
            } else {
                EnchantParticleProxyTuning.apply(kind, false, profile);
                EnchantParticleProxyTuning.apply(kind, true, profile);
            }
        }
    }

    private static void applyPaddleProxy(Map<String, Pose> proxyData) {
        if (proxyData == null) return;
        for (Map.Entry<String, Pose> entry : proxyData.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            PaddleProxySide side = parsePaddleProxySide(entry.getKey());
            PaddleProxyTuning.Kind kind = parsePaddleProxyKind(entry.getKey());
            if (kind == null) continue;
            PaddleProxyTuning.Profile profile = entry.getValue().toPaddleProxy();
            if (side == PaddleProxySide.LEFT) {
                PaddleProxyTuning.apply(kind, true, profile);
            } else if (side == PaddleProxySide.RIGHT) {
                PaddleProxyTuning.apply(kind, false, profile);
            } else {
                PaddleProxyTuning.apply(kind, false, profile);
                PaddleProxyTuning.apply(kind, true, profile);
            }
        }
    }

    private static void applyFishingLineProxy(Map<String, Pose> proxyData) {
        if (proxyData == null) return;
        for (Map.Entry<String, Pose> entry : proxyData.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            FishingLineProxySide side = parseFishingLineProxySide(entry.getKey());
            FishingLineProxyTuning.Kind kind = parseFishingLineProxyKind(entry.getKey());
            if (kind == null) continue;
            FishingLineProxyTuning.Profile profile = entry.getValue().toFishingLineProxy();
            if (side == FishingLineProxySide.LEFT) {
                FishingLineProxyTuning.apply(kind, true, profile);
            } else if (side == FishingLineProxySide.RIGHT) {
                FishingLineProxyTuning.apply(kind, false, profile);
            } else {
                FishingLineProxyTuning.apply(kind, false, profile);
                FishingLineProxyTuning.apply(kind, true, profile);
            }
        }
    }

    private static Map<String, Pose> captureChestProxy() {
        Map<String, Pose> out = new HashMap<>();
        for (ChestProxyTuning.Kind kind : ChestProxyTuning.Kind.values()) {
            ChestProxyTuning.Profile profile = ChestProxyTuning.get(kind);
            if (profile == null) continue;
            // Keys are lowercased enum names, which parseChestProxyKind maps back; BOAT is written
            // as "boat". Kinds with no profile are left out of the map.
            out.put(kind.name().toLowerCase(Locale.ROOT), Pose.fromChestProxy(profile));
        }
        return out;
    }

    private static Map<String, Pose> captureFluidProxy() {
        Map<String, Pose> out = new HashMap<>();
        for (FluidProxyTuning.Kind kind : FluidProxyTuning.Kind.values()) {
            FluidProxyTuning.Profile profile = FluidProxyTuning.get(kind);
            if (profile == null) continue;
            out.put(kind.name().toLowerCase(Locale.ROOT), Pose.fromFluidProxy(profile));
        }
        return out;
    }

    private static Map<String, Pose> captureEnchantParticleProxy() {
        Map<String, Pose> out = new HashMap<>();
        for (EnchantParticleProxyTuning.Kind kind : EnchantParticleProxyTuning.Kind.values()) {
            EnchantParticleProxyTuning.Profile right = EnchantParticleProxyTuning.get(kind, false);
            EnchantParticleProxyTuning.Profile left = EnchantParticleProxyTuning.get(kind, true);
            // Sided kinds are always written with a "_right" or "_left" suffix, never bare, so
            // reloading sets each side separately.
            if (right != null) out.put(kind.name().toLowerCase(Locale.ROOT) + "_right", Pose.fromEnchantParticleProxy(right));
            if (left != null) out.put(kind.name().toLowerCase(Locale.ROOT) + "_left", Pose.fromEnchantParticleProxy(left));
        }
        return out;
    }

    private static Map<String, Pose> capturePaddleProxy() {
        Map<String, Pose> out = new HashMap<>();
        for (PaddleProxyTuning.Kind kind : PaddleProxyTuning.Kind.values()) {
            PaddleProxyTuning.Profile right = PaddleProxyTuning.get(kind, false);
            PaddleProxyTuning.Profile left = PaddleProxyTuning.get(kind, true);
            if (right != null) out.put(kind.name().toLowerCase(Locale.ROOT) + "_right", Pose.fromPaddleProxy(right));
            if (left != null) out.put(kind.name().toLowerCase(Locale.ROOT) + "_left", Pose.fromPaddleProxy(left));
        }
        return out;
    }

    private static Map<String, Pose> captureFishingLineProxy() {
        Map<String, Pose> out = new HashMap<>();
        for (FishingLineProxyTuning.Kind kind : FishingLineProxyTuning.Kind.values()) {
            FishingLineProxyTuning.Profile right = FishingLineProxyTuning.get(kind, false);
            FishingLineProxyTuning.Profile left = FishingLineProxyTuning.get(kind, true);
            if (right != null) out.put(kind.name().toLowerCase(Locale.ROOT) + "_right", Pose.fromFishingLineProxy(right));
            if (left != null) out.put(kind.name().toLowerCase(Locale.ROOT) + "_left", Pose.fromFishingLineProxy(left));
        }
        return out;
    }

    private static ChestProxyTuning.Kind parseChestProxyKind(String raw) {
        if (raw == null) return null;
        String key = raw.toLowerCase(Locale.ROOT);
        return switch (key) {
            case "boat" -> ChestProxyTuning.Kind.BOAT;
            case "raft" -> ChestProxyTuning.Kind.RAFT;
            case "minecart" -> ChestProxyTuning.Kind.MINECART;
            default -> null;
        };
    }

    private static FluidProxyTuning.Kind parseFluidProxyKind(String raw) {
        if (raw == null) return null;
        String key = raw.toLowerCase(Locale.ROOT);
        return switch (key) {
            case "water" -> FluidProxyTuning.Kind.WATER;
            case "lava" -> FluidProxyTuning.Kind.LAVA;
            case "milk" -> FluidProxyTuning.Kind.MILK;
            default -> null;
        };
    }

    private static EnchantParticleProxyTuning.Kind parseEnchantParticleProxyKind(String raw) {
        if (raw == null) return null;
        String key = raw.toLowerCase(Locale.ROOT);
        // Only one suffix is removed, so "book_left_right" becomes "book_left" and is rejected.
        if (key.endsWith("_right")) key = key.substring(0, key.length() - "_right".length());
        else if (key.endsWith("_left")) key = key.substring(0, key.length() - "_left".length());
        return switch (key) {
            case "book" -> EnchantParticleProxyTuning.Kind.BOOK;
            default -> null;
        };
    }

    private static PaddleProxyTuning.Kind parsePaddleProxyKind(String raw) {
        if (raw == null) return null;
        String key = raw.toLowerCase(Locale.ROOT);
        if (key.endsWith("_right")) key = key.substring(0, key.length() - "_right".length());
        else if (key.endsWith("_left")) key = key.substring(0, key.length() - "_left".length());
        return switch (key) {
            case "boat" -> PaddleProxyTuning.Kind.BOAT;
            case "raft" -> PaddleProxyTuning.Kind.RAFT;
            default -> null;
        };
    }

    private static FishingLineProxyTuning.Kind parseFishingLineProxyKind(String raw) {
        if (raw == null) return null;
        String key = raw.toLowerCase(Locale.ROOT);
        if (key.endsWith("_right")) key = key.substring(0, key.length() - "_right".length());
        else if (key.endsWith("_left")) key = key.substring(0, key.length() - "_left".length());
        return switch (key) {
            // Both spellings map to ROD, but capture always writes "rod_right" and "rod_left".
            case "rod", "fishing_rod" -> FishingLineProxyTuning.Kind.ROD;
            default -> null;
        };
    }

    private enum PaddleProxySide {
        LEFT,
        RIGHT,
        BOTH
    }

    /**
     * Anything without a side suffix, including unknown keys, counts as BOTH. The kind parser
     * alone decides whether the entry is used.
     */
    private static PaddleProxySide parsePaddleProxySide(String raw) {
        if (raw == null) return PaddleProxySide.BOTH;
        String key = raw.toLowerCase(Locale.ROOT);
        if (key.endsWith("_left")) return PaddleProxySide.LEFT;
        if (key.endsWith("_right")) return PaddleProxySide.RIGHT;
        return PaddleProxySide.BOTH;
    }

    private enum FishingLineProxySide {
        LEFT,
        RIGHT,
        BOTH
    }

    private static FishingLineProxySide parseFishingLineProxySide(String raw) {
        if (raw == null) return FishingLineProxySide.BOTH;
        String key = raw.toLowerCase(Locale.ROOT);
        if (key.endsWith("_left")) return FishingLineProxySide.LEFT;
        if (key.endsWith("_right")) return FishingLineProxySide.RIGHT;
        return FishingLineProxySide.BOTH;
    }

    private enum EnchantParticleProxySide {
        LEFT,
        RIGHT,
        BOTH
    }

    private static EnchantParticleProxySide parseEnchantParticleProxySide(String raw) {
        if (raw == null) return EnchantParticleProxySide.BOTH;
        String key = raw.toLowerCase(Locale.ROOT);
        if (key.endsWith("_left")) return EnchantParticleProxySide.LEFT;
        if (key.endsWith("_right")) return EnchantParticleProxySide.RIGHT;
        return EnchantParticleProxySide.BOTH;
    }

    public static void saveCurrent() {
        // Any failure in capturing or writing is swallowed. If it happens before the normal write
        // completes, BASELINE_STATE stays unchanged.
        try {
            Data data = captureCurrent();

            // Save creator helper data without the global item/arm and arm mesh fields
            if (INITIAL_STATE != null) {
                // The helper file always diffs against INITIAL_STATE, whichever save path follows,
                // and it is written before either of them runs.
                Data sessionDelta = computeDelta(INITIAL_STATE, data);
                sessionDelta.globalItem = null;
                sessionDelta.globalArm  = null;
                sessionDelta.armMesh    = null;
                saveHelperData(sessionDelta);
            }

            // Compat tuning edit saves only that compat's tuned values (delta vs baseline)
            String compatTarget = Punchy.ACTIVE_COMPAT_EDIT_TARGET;
            if (compatTarget != null && !compatTarget.isBlank()) {
                Data toSave = (BASELINE_STATE != null) ? computeDelta(BASELINE_STATE, data) : data;
                saveCompatData(compatTarget, toSave);
                // Returning here means a compat edit never writes the normal save and never moves
                // BASELINE_STATE, so later compat saves keep diffing against the same baseline.
                return;
            }

            // Normal save: delta vs initial state
            Data toSave = (INITIAL_STATE != null) ? computeDelta(INITIAL_STATE, data) : data;
            saveData(toSave);
            // Only a normal save advances the baseline. After this, compat saves and
            // saveCurrentDeltaToFile diff against what was just written.
            BASELINE_STATE = data;

        } catch (Exception ignored) {}
    }

    /**
     * Writes the current tuning to the given file as a delta against the baseline
     * state, then makes the current values the new initial state.
     * Returns true on success.
     */
    public static boolean saveCurrentDeltaToFile(Path targetFile) {
        if (targetFile == null) return false;
        try {
            Data current = captureCurrent();
            Data toSave  = (BASELINE_STATE != null) ? computeDelta(BASELINE_STATE, current) : current;
            // Falls back to an empty Data, so the file is still written as an empty object.
            if (toSave == null) toSave = new Data();
            pruneEmptyCollections(toSave);

            Path parent = targetFile.getParent();
            if (parent != null) {
                java.nio.file.Files.createDirectories(parent);
            }

            try (FileWriter w = new FileWriter(targetFile.toFile())) {
                GSON.toJson(toSave, w);
            }

            // The file now reflects the current state.
            INITIAL_STATE = copyData(current);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Profile-version export: merges the session changes into the target file's
     * stored values and writes the result as a delta against the bundled defaults.
     * Returns true on success.
     */
    public static boolean saveCurrentProfileDeltaToFile(Path targetFile) {
        if (targetFile == null) return false;
        try {
            Data current = captureCurrent();
            Data toSave = buildProfileSaveData(targetFile, current);
            if (toSave == null) toSave = new Data();
            pruneEmptyCollections(toSave);

            Path parent = targetFile.getParent();
            if (parent != null) {
                java.nio.file.Files.createDirectories(parent);
            }
            try (FileWriter w = new FileWriter(targetFile.toFile())) {
                GSON.toJson(toSave, w);
            }
            // Unlike saveCurrentDeltaToFile, this leaves INITIAL_STATE and BASELINE_STATE
            // untouched, so a second export merges the same session changes again.
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static Data buildProfileSaveData(Path targetFile, Data current) {
        // With no INITIAL_STATE, every current value counts as a session change.
        Data sessionDelta = (INITIAL_STATE != null) ? computeDelta(INITIAL_STATE, current) : copyData(current);
        if (sessionDelta == null) sessionDelta = new Data();

        // Update the file's own stored values with the current session changes.
        Data currentFile = readDataFile(targetFile);
        Data merged = mergeData(currentFile, copyData(sessionDelta));
        if (merged == null) merged = new Data();

        // Without loaded defaults, the merged file values are written as they are, not reduced to
        // a delta.
        if (DEFAULTS_RESOURCE_STATE == null) {
            pruneEmptyCollections(merged);
            return merged;
        }

        // Expand the updated file onto the defaults, then keep only what differs from them.
        Data effective = mergeData(copyData(DEFAULTS_RESOURCE_STATE), copyData(merged));
        // Diffing against the defaults means a value set back to its default is left out of the
        // written profile.
        Data canonical = computeDelta(DEFAULTS_RESOURCE_STATE, effective);
        if (canonical == null) canonical = new Data();
        pruneEmptyCollections(canonical);
        return canonical;
    }

    private static Data readDataFile(Path file) {
        // Returns null when the file is absent, not a regular file, or cannot be parsed.
        if (file == null || !java.nio.file.Files.isRegularFile(file)) return null;
        try (FileReader r = new FileReader(file.toFile())) {
            return GSON.fromJson(r, Data.class);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Best-effort export: writes tuning_helper_dev.json into
     * config/punchy/dev_tuning_helper and opens that folder, falling back to
     * Desktop if opening fails.
     * Returns true when the folder was opened, false on failure.
     */
    public static boolean exportTuningHelperDevAndOpen() {
        try {
            Path exportDir = getConfigDirectory()
                .resolve("punchy")
                .resolve("dev_tuning_helper");
            Files.createDirectories(exportDir);

            Path target = exportDir.resolve("tuning_helper_dev.json");
            if (!saveCurrentDeltaToFile(target)) return false;

            // Any exception thrown in this block, including from createDirectories, falls through
            // to the Desktop fallback. A false from saveCurrentDeltaToFile returns at once and
            // skips the fallback.
            class_156.method_668().method_60932(exportDir);
            return true;
        } catch (Exception ignored) {}
        // The fallback does not write the file again. It only tries to open the same folder.
        try {
            Path exportDir = getConfigDirectory()
                .resolve("punchy")
                .resolve("dev_tuning_helper");
            if (!Desktop.isDesktopSupported()) return false;
            Desktop.getDesktop().open(exportDir.toFile());
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    // ----------------------------
    // File Output Helpers
    // ----------------------------

    private static void saveHelperData(Data data) {
        Path configDir  = getConfigDirectory();
        try {
            java.nio.file.Files.createDirectories(configDir.resolve("punchy"));
            File file = configDir.resolve("punchy").resolve("creator_tuning_helper.json").toFile();
            // Overwrites the helper file on every save. Write errors are ignored.
            try (FileWriter w = new FileWriter(file)) { GSON.toJson(data, w); }
        } catch (Exception ignored) {}
    }

}
