/*
 * Manages named tuning profile files in config/punchy/profiles. One of them becomes active by
 * being copied over config/punchy/punchy_tuning.json. Save, load and import each end in
 * applyProfileAsDefault, which does the copy, records the name in a marker file and reloads tuning
 * through PunchyTuningConfig.loadAndApply. unloadActiveProfileToDefault deletes the main file and
 * the marker, then reloads. deleteProfile removes only the profile file.
 */
package punchy.client.tuning;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.class_310;

import punchy.config.PunchyTuningConfig;

/**
 * Saves/loads named tuning profiles under config/punchy/profiles.
 */
final class TuningProfileManager {
    private static final String EXT = ".json";
    /**
     * Since the marker has no .json suffix, it is kept out of listProfiles.
     */
    private static final String ACTIVE_PROFILE_FILE = ".active_profile";

    private TuningProfileManager() {
    }

    /**
     * Creates the directory first, then lists regular files ending in .json in any case, with the
     * suffix removed and sorted in natural order. For example, 'B.json' and 'a.JSON' give [B, a].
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
                        .filter(name -> name.toLowerCase().endsWith(EXT))
                        .map(name -> name.substring(0, name.length() - EXT.length()))
                        .sorted(Comparator.naturalOrder())
                        .forEach(out::add);
            }
        } catch (IOException ignored) {
            return out;
        }
        return out;
    }

    /**
     * Writing is delegated to saveCurrentProfileDeltaToFile. The new file is then activated at
     * once, so saving also overwrites punchy_tuning.json and reloads tuning. Returns false for an
     * empty sanitized name, a reported write failure or an I/O error.
     */
    static boolean saveCurrentAs(String name) {
        String safe = sanitizeName(name);
        if (safe.isEmpty()) {
            return false;
        }
        // If only name.JSON exists, profilePath returns it, so the save overwrites that file
        // rather than creating name.json.
        Path target = profilePath(safe);
        try {
            Files.createDirectories(target.getParent());
            boolean saved = PunchyTuningConfig.saveCurrentProfileDeltaToFile(target);
            if (!saved) {
                return false;
            }
            return applyProfileAsDefault(target, safe);
        } catch (IOException ignored) {
            return false;
        }
    }

    static boolean loadProfile(String name) {
        String safe = sanitizeName(name);
        if (safe.isEmpty()) {
            return false;
        }
        Path source = profilePath(safe);
        // The existence check happens inside applyProfileAsDefault, which returns false for a
        // missing file.
        return applyProfileAsDefault(source, safe);
    }

    /**
     * The marker and punchy_tuning.json are kept, so getActiveProfileName can still return a
     * deleted profile's name.
     */
    static boolean deleteProfile(String name) {
        String safe = sanitizeName(name);
        if (safe.isEmpty()) {
            return false;
        }
        try {
            return Files.deleteIfExists(profilePath(safe));
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Copies an external file into the profiles directory, overwriting any profile of the same
     * name, then activates it. The name is targetName when non-blank. Otherwise it is the source
     * file name without its .json suffix, in any case. For example, a null target with 'my
     * tune.JSON' gives 'my_tune'.
     */
    static boolean importProfile(Path source, String targetName) {
        if (source == null || !Files.isRegularFile(source)) {
            return false;
        }
        // getFileName returns null for a root path, which leaves an empty fallback.
        String fallback = source.getFileName() == null ? "" : source.getFileName().toString();
        if (fallback.toLowerCase().endsWith(EXT)) {
            fallback = fallback.substring(0, fallback.length() - EXT.length());
        }
        String safe = sanitizeName(targetName == null || targetName.isBlank() ? fallback : targetName);
        if (safe.isEmpty()) {
            return false;
        }
        Path target = profilePath(safe);
        try {
            Files.createDirectories(target.getParent());
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            return applyProfileAsDefault(target, safe);
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Returns null when there is no marker, it can't be read, or it sanitizes to empty.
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

    private static Path mainTuningPath() {
        // The active profile is copied onto this file, and unloadActiveProfileToDefault deletes
        // it.
        return punchyDir().resolve("punchy_tuning.json");
    }

    private static Path helperTuningPath() {
        return punchyDir().resolve("creator_tuning_helper.json");
    }

    private static Path existingSourcePath() {
        Path main = mainTuningPath();
        if (Files.exists(main)) {
            return main;
        }
        Path helper = helperTuningPath();
        if (Files.exists(helper)) {
            return helper;
        }
        return null;
    }

    private static Path profilesDir() {
        return punchyDir().resolve("profiles");
    }

    static Path profilesDirectoryPath() {
        Path dir = profilesDir();
        try {
            Files.createDirectories(dir);
        } catch (IOException ignored) {
        }
        return dir;
    }

    /**
     * Profile files are kept. Missing files are not errors, so this returns true even when nothing
     * was active, and false only on an I/O error.
     */
    static boolean unloadActiveProfileToDefault() {
        Path main = mainTuningPath();
        Path marker = activeProfilePath();
        try {
            Files.deleteIfExists(main);
            Files.deleteIfExists(marker);
            class_310 mc = class_310.method_1551();
            PunchyTuningConfig.loadAndApply(mc != null ? mc.method_1478() : null);
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    private static Path activeProfilePath() {
        return profilesDir().resolve(ACTIVE_PROFILE_FILE);
    }

    private static Path profilePath(String name) {
        // A listed profile whose file ends in ".JSON" is found under that name on case-sensitive
        // file systems too.
        Path upper = profilesDir().resolve(name + EXT.toUpperCase(Locale.ROOT));
        Path path = profilesDir().resolve(name + EXT);
        // The uppercase variant is chosen only when it exists and the lowercase one doesn't. On
        // case-insensitive file systems both checks see the same file, so the .json path is
        // returned.
        return Files.exists(upper) && !Files.exists(path) ? upper : path;
    }

    private static Path punchyDir() {
        class_310 mc = class_310.method_1551();
        // Falls back to the working directory when method_1551 returns null.
        Path game = mc != null ? mc.field_1697.toPath() : Path.of(".");
        return game.resolve("config").resolve("punchy");
    }

    // Copies the profile over the main tuning file, marks it active and reloads tuning.
    private static boolean applyProfileAsDefault(Path sourceProfile, String profileName) {
        Path target = mainTuningPath();
        try {
            if (sourceProfile == null || !Files.exists(sourceProfile)) {
                return false;
            }
            Files.createDirectories(target.getParent());
            // The copy precedes the marker write and the reload, so a failed copy leaves the
            // marker and the loaded tuning unchanged.
            Files.copy(sourceProfile, target, StandardCopyOption.REPLACE_EXISTING);
            Files.createDirectories(activeProfilePath().getParent());
            Files.writeString(activeProfilePath(), sanitizeName(profileName));
            class_310 mc = class_310.method_1551();
            PunchyTuningConfig.loadAndApply(mc != null ? mc.method_1478() : null);
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }
}
