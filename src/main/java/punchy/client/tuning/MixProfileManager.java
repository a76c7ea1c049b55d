/*
 * Keeps named JSON profiles holding three maps from the Punchy config: animation pack selections,
 * animation pack type selections and per-mix force override flags. Saving copies those maps from a
 * config snapshot into a MixProfileData and writes it with Gson. Loading parses a file back,
 * replaces the three maps in a fresh snapshot, saves the config and reloads tuning. A successful
 * save or load also writes the profile name into a marker file in the same directory.
 * getActiveProfileName reads that marker back, and deleteProfile clears it when the active profile
 * is removed. I/O errors caught here become false, null or the list gathered so far rather than
 * exceptions.
 */
package punchy.client.tuning;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.class_310;

import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

/**
 * Saves/loads animation pack choices plus per-mix force overrides as named profiles.
 */
final class MixProfileManager {
    /**
     * Pretty printing writes profiles as multi-line JSON, one map entry per line.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String EXT = ".json";
    /**
     * Since the marker's name does not end in .json, listProfiles never reports it as a profile.
     * Since sanitizeName strips leading dots, no profile name can match it.
     */
    private static final String ACTIVE_PROFILE_FILE = ".active_mix_profile";

    /**
     * Field names become the JSON keys of a profile file. LinkedHashMap keeps entries in insertion
     * order when written. A JSON null for a field leaves it null, which is why
     * applyToCurrentConfig checks each map.
     */
    private static final class MixProfileData {
        LinkedHashMap<String, String> animationPackSelections = new LinkedHashMap<>();
        LinkedHashMap<String, String> animationPackTypeSelections = new LinkedHashMap<>();
        LinkedHashMap<String, Boolean> mixSpecificForceOverride = new LinkedHashMap<>();
    }

    private MixProfileManager() {
    }

    /**
     * Creates the directory if absent, then returns the base names of regular files ending in
     * .json in any letter case, sorted in natural order. For example, 'Heavy.JSON' and 'a.json'
     * give [Heavy, a], because uppercase letters sort before lowercase.
     */
    static List<String> listProfiles() {
        List<String> out = new ArrayList<>();
        Path dir = profilesDir();
        try {
            Files.createDirectories(dir);
            try (Stream<Path> stream = Files.list(dir)) {
                stream
                        .filter(Files::isRegularFile)
                        .map(path -> path.getFileName().toString())
                        .filter(name -> name.toLowerCase(Locale.ROOT).endsWith(EXT))
                        .map(name -> name.substring(0, name.length() - EXT.length()))
                        .sorted(Comparator.naturalOrder())
                        .forEach(out::add);
            }
        } catch (IOException ignored) {
            // Returns whatever was collected before the failure, which is empty when the directory
            // can't be created or listed.
            return out;
        }
        return out;
    }

    /**
     * Overwrites any existing file of the same name. Returns false when the name sanitizes to
     * empty or any I/O step fails. For example, ' my mix!' is trimmed and becomes 'my_mix_'.
     */
    static boolean saveCurrentAs(String name) {
        String safe = sanitizeName(name);
        if (safe.isEmpty()) {
            return false;
        }
        Path target = profilePath(safe);
        try {
            Files.createDirectories(target.getParent());
            MixProfileData data = readFromCurrentConfig();
            try (Writer writer = Files.newBufferedWriter(target)) {
                GSON.toJson(data, writer);
            }
            // The marker is written only after the profile file is fully written, so a failed
            // write never marks the profile active.
            Files.createDirectories(activeProfilePath().getParent());
            Files.writeString(activeProfilePath(), safe);
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Checks the sanitized name and that a regular file exists. It then parses, applies to the
     * config, updates the marker and reloads tuning, in that order.
     */
    static boolean loadProfile(String name) {
        String safe = sanitizeName(name);
        if (safe.isEmpty()) {
            return false;
        }
        Path source = profilePath(safe);
        if (!Files.isRegularFile(source)) {
            return false;
        }
        try (Reader reader = Files.newBufferedReader(source)) {
            // fromJson returns null for an empty file; applyToCurrentConfig then clears all three
            // maps.
            MixProfileData data = GSON.fromJson(reader, MixProfileData.class);
            applyToCurrentConfig(data);
            Files.createDirectories(activeProfilePath().getParent());
            Files.writeString(activeProfilePath(), safe);
            class_310 mc = class_310.method_1551();
            // method_1478 is called only when method_1551 returned non-null; otherwise
            // loadAndApply gets null.
            PunchyTuningConfig.loadAndApply(mc != null ? mc.method_1478() : null);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns whether a profile file was actually removed. The marker is deleted whenever it names
     * the same sanitized profile, even if the file was already gone. Deleting a non-active profile
     * leaves the marker alone.
     */
    static boolean deleteProfile(String name) {
        String safe = sanitizeName(name);
        if (safe.isEmpty()) {
            return false;
        }
        try {
            boolean deleted = Files.deleteIfExists(profilePath(safe));
            String active = getActiveProfileName();
            if (active != null && active.equals(safe)) {
                Files.deleteIfExists(activeProfilePath());
            }
            return deleted;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Returns null when there is no marker, it can't be read, or its trimmed text sanitizes to
     * empty. Re-sanitizing means a hand-edited marker still yields a name that can be resolved as
     * a file.
     */
    static String getActiveProfileName() {
        Path marker = activeProfilePath();
        try {
            if (!Files.isRegularFile(marker)) {
                return null;
            }
            String raw = Files.readString(marker).trim();
            String safe = sanitizeName(raw);
            return safe.isEmpty() ? null : safe;
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Returns the path even when creating the directory fails.
     */
    static Path profilesDirectoryPath() {
        Path dir = profilesDir();
        try {
            Files.createDirectories(dir);
        } catch (IOException ignored) {
        }
        return dir;
    }

    /**
     * Copies each non-null map into fresh maps, so the profile never shares map instances with the
     * snapshot.
     */
    private static MixProfileData readFromCurrentConfig() {
        PunchyConfig.Data snapshot = PunchyConfig.snapshot();
        MixProfileData data = new MixProfileData();
        if (snapshot.animationPackSelections != null) {
            data.animationPackSelections.putAll(snapshot.animationPackSelections);
        }
        if (snapshot.animationPackTypeSelections != null) {
            data.animationPackTypeSelections.putAll(snapshot.animationPackTypeSelections);
        }
        if (snapshot.mixSpecificForceOverride != null) {
            data.mixSpecificForceOverride.putAll(snapshot.mixSpecificForceOverride);
        }
        return data;
    }

    /**
     * Replaces the three maps wholesale rather than merging, so keys missing from the profile
     * disappear from the config. Other snapshot fields are left as they were before applyAndSave.
     */
    private static void applyToCurrentConfig(MixProfileData data) {
        PunchyConfig.Data snapshot = PunchyConfig.snapshot();
        snapshot.animationPackSelections = new LinkedHashMap<>();
        snapshot.animationPackTypeSelections = new LinkedHashMap<>();
        snapshot.mixSpecificForceOverride = new LinkedHashMap<>();
        if (data != null) {
            if (data.animationPackSelections != null) {
                snapshot.animationPackSelections.putAll(data.animationPackSelections);
            }
            if (data.animationPackTypeSelections != null) {
                snapshot.animationPackTypeSelections.putAll(data.animationPackTypeSelections);
            }
            if (data.mixSpecificForceOverride != null) {
                snapshot.mixSpecificForceOverride.putAll(data.mixSpecificForceOverride);
            }
        }
        PunchyConfig.applyAndSave(snapshot);
    }

    /**
     * Trims the name, then replaces every character other than letters, digits, dot, underscore
     * and hyphen with an underscore. Finally it strips leading dots. For example, '../x' becomes
     * '.._x' and then '_x', while '...' becomes empty and is rejected by callers.
     */
    private static String sanitizeName(String raw) {
        if (raw == null) {
            return "";
        }
        String cleaned = raw.trim().replaceAll("[^a-zA-Z0-9._-]", "_");
        while (cleaned.startsWith(".")) {
            cleaned = cleaned.substring(1);
        }
        return cleaned;
    }

    /**
     * Resolves under field_1697 of the object from class_310.method_1551(), or under the working
     * directory when that returns null.
     */
    private static Path profilesDir() {
        class_310 mc = class_310.method_1551();
        Path game = mc != null ? mc.field_1697.toPath() : Path.of(".");
        return game.resolve("config").resolve("punchy").resolve("mix_profiles");
    }

    private static Path profilePath(String name) {
        return profilesDir().resolve(name + EXT);
    }

    private static Path activeProfilePath() {
        return profilesDir().resolve(ACTIVE_PROFILE_FILE);
    }
}
