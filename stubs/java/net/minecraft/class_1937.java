// Stand-in for Minecraft's World / Level (class_1937): time, weather, biomes, block and fluid states and light.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/**
 * Block, fluid and biome state sit in plain maps keyed by block position rather than in chunks,
 * and light comes from two fixed fields instead of Minecraft's light engine.
 */
public abstract class class_1937 implements class_1920 {
    private static final class_3610 NO_FLUID = new class_3610(class_3612.field_15906);

    public final class_5819 field_9229 = class_5819.method_43047();
    public long time;
    public long timeOfDay;
    public boolean raining;
    public class_2874 dimension = new class_2874(true);
    public int skyLight = 15;
    public int blockLight;
    // Unset positions hold air, no fluid, and the default biome.
    public final Map<class_2338, class_2680> blockStates = new HashMap<>();
    public final Map<class_2338, class_3610> fluidStates = new HashMap<>();
    public final Map<class_2338, class_6880<class_1959>> biomes = new HashMap<>();
    public class_6880<class_1959> biome = biome(class_2960.method_60655("minecraft", "plains"));
    public final Map<class_9209, class_22> mapStates = new HashMap<>();
    public final class_5455 registryManager = new class_5455();
    /** The biome holder of that id (the world's default, and the one the launcher's biome step sets). */
    public static class_6880<class_1959> biome(class_2960 id) {
        return new class_6880<>(class_5321.method_29179(class_7924.field_41236, id), new class_1959());
    }

    public long method_8510() {
        return time;
    }

    public long method_8532() {
        return timeOfDay;
    }

    public class_2874 method_8597() {
        return dimension;
    }

    public boolean method_8419() {
        return raining;
    }

    // hasRain: raining, and no solid block above the position.
    public boolean method_8520(class_2338 pos) {
        // Unlike Minecraft, the biome's precipitation is never checked here.
        if (!raining) {
            return false;
        }
        for (Map.Entry<class_2338, class_2680> e : blockStates.entrySet()) {
            class_2338 p = e.getKey();
            if (p.method_10263() == pos.method_10263() && p.method_10260() == pos.method_10260() && p.method_10264() > pos.method_10264() && e.getValue().method_51366()) {
                return false;
            }
        }
        return true;
    }

    public class_6880<class_1959> method_23753(class_2338 pos) {
        return biomes.getOrDefault(pos.method_10062(), biome);
    }

    public class_2680 method_8320(class_2338 pos) {
        return blockStates.getOrDefault(pos.method_10062(), class_2246.field_10124.method_9564());
    }

    public class_3610 method_8316(class_2338 pos) {
        return fluidStates.getOrDefault(pos.method_10062(), NO_FLUID);
    }

    @Override
    public int method_8314(class_1944 type, class_2338 pos) {
        // Every position gets the same levels here, unlike Minecraft's per-block light.
        return type == class_1944.field_9284 ? (dimension.comp_642() ? skyLight : 0) : blockLight;
    }

    public class_22 method_17891(class_9209 id) {
        return mapStates.get(id);
    }

    public class_5455 method_30349() {
        return registryManager;
    }

    // addParticle: the stand-in has no particle engine to hand it to.
    public void method_8406(class_2394 effect, double x, double y, double z, double vx, double vy, double vz) {
    }

    // raycast: walks the blocks along the ray and stops at the first solid one.
    public class_3965 method_17742(class_3959 context) {
        // Every solid block counts as a full cube, and the context's shape and fluid modes are
        // ignored, unlike Minecraft's trace against each block's outline shape.
        class_243 a = context.method_17750();
        class_243 b = context.method_17747();
        double dx = b.field_1352 - a.field_1352, dy = b.field_1351 - a.field_1351, dz = b.field_1350 - a.field_1350;
        int x = (int) Math.floor(a.field_1352), y = (int) Math.floor(a.field_1351), z = (int) Math.floor(a.field_1350);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tdx = sx == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dx);
        double tdy = sy == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dy);
        double tdz = sz == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dz);
        double tx = sx == 0 ? Double.MAX_VALUE : (sx > 0 ? x + 1 - a.field_1352 : a.field_1352 - x) * tdx;
        double ty = sy == 0 ? Double.MAX_VALUE : (sy > 0 ? y + 1 - a.field_1351 : a.field_1351 - y) * tdy;
        double tz = sz == 0 ? Double.MAX_VALUE : (sz > 0 ? z + 1 - a.field_1350 : a.field_1350 - z) * tdz;
        double t = 0.0;
        class_2350 face = facing(-dx, -dy, -dz);
        while (t <= 1.0) {
            class_2338 pos = new class_2338(x, y, z);
            if (method_8320(pos).method_51366()) {
                return new class_3965(a.method_1031(dx * t, dy * t, dz * t), face, pos, t == 0.0);
            }
            if (tx <= ty && tx <= tz) {
                x += sx; t = tx; tx += tdx; face = sx > 0 ? class_2350.field_11039 : class_2350.field_11034;
            } else if (ty <= tz) {
                y += sy; t = ty; ty += tdy; face = sy > 0 ? class_2350.field_11033 : class_2350.field_11036;
            } else {
                z += sz; t = tz; tz += tdz; face = sz > 0 ? class_2350.field_11043 : class_2350.field_11035;
            }
        }
        return class_3965.method_17778(b, facing(-dx, -dy, -dz), class_2338.method_49637(b.field_1352, b.field_1351, b.field_1350));
    }

    // Direction.getFacing: the face whose axis the vector points along most.
    private static class_2350 facing(double x, double y, double z) {
        double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        if (ax >= ay && ax >= az) {
            return x > 0 ? class_2350.field_11034 : class_2350.field_11039;
        }
        if (ay >= az) {
            return y > 0 ? class_2350.field_11036 : class_2350.field_11033;
        }
        return z > 0 ? class_2350.field_11035 : class_2350.field_11043;
    }
}
