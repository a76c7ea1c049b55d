package punchy.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import punchy.client.render.ToolTuning;

public final class PunchyTuningConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final class_2960 DEFAULTS_ID = class_2960.method_60655("punchy", "default_tuning.json");
    /**
     * The baseline excludes compat overlays; the initial snapshot is taken after them.
     */
    private static Data BASELINE_STATE;
    private static Data INITIAL_STATE;

    /** Top-level JSON shape of the tuning file. */
    public static final class Data {
        // General item defaults keyed by group
        public Map<String, GroupEntry> item = new HashMap<>();
        public Map<String, SideSet> armMesh = new HashMap<>();
        public SideSet globalItem;
        public SideSet globalArm;

        // Defaults for empty hand / arm
        public EmptyHandEntry emptyHand; // optional

        public Map<String, Pose> chestProxy = new HashMap<>();
        public Map<String, Pose> fluidProxy = new HashMap<>();
        public Map<String, Pose> enchantParticleProxy = new HashMap<>();
        public Map<String, Pose> paddleProxy = new HashMap<>();
        public Map<String, Pose> fishingLineProxy = new HashMap<>();

        // Per-item overrides keyed by item id
        public Map<String, SpecificEntry> itemSpecific = new HashMap<>();

        // Custom groups: { "name": "my_group", "items": ["minecraft:stick", ...] }
        public List<CustomGroupDefinition> customGroups;
    }

    /**
     * Physics data can be a bare mode name, an object with overrides, or an array of either.
     */
    public static final class PhysicsEntry {
        public String name; // physics mode name, case-insensitive
        public Float limitDeg;
        public Float limitDegUp;
        public Float limitDegDown;
        public Float force;
        public Float speed;
        public Float cameraSens;
        public Float gravity;
        public Float motionSens;
        public Boolean invert;
        public Boolean handSpace;
        public Boolean enableCreaturePhysics;
    }

    public static final class CustomGroupDefinition {
        public String name;
        public List<String> items; // item ids
    }

    /** Registry of custom groups: group name -> list of item ids */
    private static final Map<String, List<String>> REGISTRY_CUSTOM_GROUPS =
            new HashMap<>();

    /**
     * Accepts a string, an array of strings, or an object with names/biomes or name/biome; values
     * are trimmed and blanks dropped, so {"names":["a"," b ",""]} gives [a, b]. Non-string array
     * elements are skipped.
     */
    private static List<String> readCompatTriggerBiomeNames(JsonElement biome) {
        if (biome == null || biome.isJsonNull()) return List.of();
        List<String> out = new ArrayList<>();
        if (biome.isJsonPrimitive() && biome.getAsJsonPrimitive().isString()) {
            String value = biome.getAsString();
            if (value != null && !value.isBlank()) out.add(value.trim());
            return out;
        }
        if (biome.isJsonArray()) {
            for (JsonElement el : biome.getAsJsonArray()) {
                if (el == null || !el.isJsonPrimitive() || !el.getAsJsonPrimitive().isString()) continue;
                String value = el.getAsString();
                if (value != null && !value.isBlank()) out.add(value.trim());
            }
            return out;
        }
        if (!biome.isJsonObject()) return out;

        JsonObject obj = biome.getAsJsonObject();
        // When "names" is present it wins even if its value is JSON null, which yields an empty
        // list and ignores "name".
        JsonElement names = obj.has("names") ? obj.get("names") : obj.get("biomes");
        if (names != null) {
            out.addAll(readCompatTriggerBiomeNames(names));
            return out;
        }

        JsonElement one = obj.has("name") ? obj.get("name") : obj.get("biome");
        if (one != null) out.addAll(readCompatTriggerBiomeNames(one));
        return out;
    }

    private static File getFile() {
        Path configDir = getConfigDirectory();
        try { Files.createDirectories(configDir); } catch (Exception ignored) {}
        return configDir.resolve("punchy").resolve("punchy_tuning.json").toFile();
    }

    /** Load defaults and overlay with disk config (best effort). */
    public static void loadAndApply() {
        // With no client the resource manager is null and only the classpath defaults are used.
        class_310 client = class_310.method_1551();
        loadAndApply(client != null ? client.method_1478() : null);
    }

    /** Load defaults and overlay with disk config (best effort), with explicit resources. */
    public static void loadAndApply(class_3300 resourceManager) {
        try {
            // Cleared first so repeated loads do not accumulate groups or tunings from earlier
            // runs.
            clearGroupsRegistry();
            resetAllTunings();

            Data defaults = loadDefaultsFromResource(resourceManager);
            // Gson round trip gives an independent copy, so later changes to the objects in
            // defaults do not reach this snapshot; it stays null when no defaults were found.
            DEFAULTS_RESOURCE_STATE = defaults == null
                    ? null
                    : GSON.fromJson(GSON.toJsonTree(defaults), Data.class);
            if (defaults != null) {
                if (defaults.customGroups != null) {
                    for (CustomGroupDefinition g : defaults.customGroups) {
                        if (g.name != null && g.items != null) {
                            REGISTRY_CUSTOM_GROUPS.put(g.name, g.items);
                        }
                    }
                }
                applyData(defaults);
            }
            File f = getFile();
            // The shipped defaults are written out only when no user file exists; the file then
            // exists and is read back and applied a second time below.
            if (defaults != null && !f.exists()) saveData(defaults);

            Data d = null;
            if (f.exists()) {
                // An empty file parses to null and leaves only the defaults applied; malformed
                // JSON throws to the outer catch, which skips the baseline, the overlays and the
                // snapshot.
                try (FileReader r = new FileReader(f)) { d = GSON.fromJson(r, Data.class); }
            }

            if (d != null) {
                if (d.customGroups != null) {
                    for (CustomGroupDefinition g : d.customGroups) {
                        if (g.name != null && g.items != null) {
                            // A disk group with the same name replaces the default group; entries
                            // missing a name or an item list are ignored.
                            REGISTRY_CUSTOM_GROUPS.put(g.name, g.items);
                        }
                    }
                }
                applyData(d);
            }

            // Nothing loaded means there is no baseline to restore to.
            if (defaults == null && d == null) {
                BASELINE_STATE = null;
            } else {
                // Baseline should represent the user's saved/default tuning state,
                // WITHOUT temporary compatibility animation overlays.
                rememberBaseline();

                applyCompatOverlays(resourceManager);
            }

            // Snapshot current state
            INITIAL_STATE = captureCurrent();
        } catch (Exception ignored) {}
    }

    private static Data DEFAULTS_RESOURCE_STATE;

    private static Data loadDefaultsFromResource(class_3300 resourceManager) {
        try {
            InputStream s = null;
            if (resourceManager != null) {
                // The resource manager is tried first so resource packs can replace the defaults;
                // the classpath copy is the fallback, and null means neither exists.
                class_3298 res = resourceManager.method_14486(DEFAULTS_ID).orElse(null);
                if (res != null) {
                    s = res.method_14482();
                }
            }
            if (s == null) {
                s = PunchyTuningConfig.class.getResourceAsStream("/assets/punchy/default_tuning.json");
            }
            if (s == null) return null;

            try (var in = s; var reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return GSON.fromJson(reader, Data.class);
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * An array yields its first element with a non-blank name, so an array of unnamed override
     * objects resolves to null. Type mismatches are swallowed and also give null.
     */
    private static PhysicsEntry resolvePhysicsEntry(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        try {
            if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
                String name = e.getAsString();
                if (name == null || name.isBlank()) return null;
                PhysicsEntry pe = new PhysicsEntry();
                pe.name = name;
                return pe;
            }
            if (e.isJsonObject()) {
                PhysicsEntry pe = GSON.fromJson(e, PhysicsEntry.class);
                // A blank name becomes null so the overrides survive while no mode is selected.
                if (pe != null && pe.name != null && pe.name.isBlank()) pe.name = null;
                return pe;
            }
            if (e.isJsonArray()) {
                for (JsonElement sub : e.getAsJsonArray()) {
                    PhysicsEntry pe = resolvePhysicsEntry(sub);
                    if (pe != null && pe.name != null && !pe.name.isBlank()) return pe;
                }
                return null;
            }
        } catch (Exception ignored) {}
        return null;
    }

    private static ToolTuning.PhysicsMode resolvePhysicsMode(PhysicsEntry pe) {
        if (pe == null || pe.name == null || pe.name.isBlank()) return null;
        // Locale.ROOT keeps upper-casing independent of the user's locale. Unknown names give
        // null.
        try { return ToolTuning.PhysicsMode.valueOf(pe.name.toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException ignored) { return null; }
    }

    /**
     * Copies only the fields that are set; returns null when none are, so callers can tell there
     * are no overrides.
     */
    private static ToolTuning.PhysicsSettings resolvePhysicsSettings(PhysicsEntry pe) {
        if (pe == null) return null;
        ToolTuning.PhysicsSettings s = new ToolTuning.PhysicsSettings();
        boolean any = false;
        if (pe.limitDeg != null) { s.limitDeg = pe.limitDeg; any = true; }
        if (pe.limitDegUp != null) { s.limitDegUp = pe.limitDegUp; any = true; }
        if (pe.limitDegDown != null) { s.limitDegDown = pe.limitDegDown; any = true; }
        if (pe.force != null) { s.force = pe.force; any = true; }
        if (pe.speed != null) { s.speed = pe.speed; any = true; }
        if (pe.cameraSens != null) { s.cameraSens = pe.cameraSens; any = true; }
        if (pe.gravity != null) { s.gravity = pe.gravity; any = true; }
        if (pe.motionSens != null) { s.motionSens = pe.motionSens; any = true; }
        if (pe.invert != null) { s.invert = pe.invert; any = true; }
        if (pe.handSpace != null) { s.handSpace = pe.handSpace; any = true; }
        if (pe.enableCreaturePhysics != null) { s.enableCreaturePhysics = pe.enableCreaturePhysics; any = true; }
        return any ? s : null;
    }
}
