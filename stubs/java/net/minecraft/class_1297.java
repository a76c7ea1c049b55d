// Stand-in for Minecraft's Entity (class_1297): position, motion, rotation and the state flags the mod reads; it carries
// Entity Culling's Cullable, as that mod puts it on every entity.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import dev.tr7zw.entityculling.versionless.access.Cullable;

public class class_1297 implements Cullable {
    private static int lastId;
    public final int id = ++lastId;
    public class_1937 world;
    public class_243 pos = class_243.field_1353;
    public class_243 lastPos = class_243.field_1353;
    public class_243 velocity = class_243.field_1353;
    public float yaw;
    public float pitch;
    public float lastYaw;
    public float lastPitch;
    public float standingEyeHeight;
    public int field_6012;
    public double field_6017;
    public boolean onGround;
    public boolean touchingWater;
    public boolean inLava;
    public boolean sprinting;
    public boolean swimming;
    public boolean inSwimmingPose;
    public boolean onFire;
    public boolean spectator;
    public boolean invulnerable;
    public boolean attackable = true;
    public boolean removed;
    public int frozenTicks;
    public class_1297 vehicle;
    // The fluid tags the eyes are in (water when submerged).
    public final Set<class_6862<class_3611>> submergedIn = new HashSet<>();
    public final class_5819 random = class_5819.method_43047();
    // The sounds played at this entity since the launcher last told, oldest first.
    public final List<class_3414> playedSounds = new ArrayList<>();
    // Entity Culling: how often the entity was kept from being culled (setTimeout) since the launcher last told.
    public int cullingTimeouts;

    public class_1297(class_1937 world) {
        this.world = world;
    }

    public int method_5628() {
        return id;
    }

    public class_1937 method_37908() {
        return world;
    }

    public class_243 method_19538() {
        return pos;
    }

    public class_2338 method_24515() {
        return class_2338.method_49637(pos.field_1352, pos.field_1351, pos.field_1350);
    }

    public class_243 method_18798() {
        return velocity;
    }

    public float method_36454() {
        return yaw;
    }

    public float method_36455() {
        return pitch;
    }

    public float method_5751() {
        return standingEyeHeight;
    }

    public class_243 method_33571() {
        return pos.method_1031(0.0, standingEyeHeight, 0.0);
    }

    // getCameraPosVec: the eye position between the last and the current tick.
    public class_243 method_5836(float tickDelta) {
        double x = lastPos.field_1352 + (pos.field_1352 - lastPos.field_1352) * tickDelta;
        double y = lastPos.field_1351 + (pos.field_1351 - lastPos.field_1351) * tickDelta + standingEyeHeight;
        double z = lastPos.field_1350 + (pos.field_1350 - lastPos.field_1350) * tickDelta;
        return new class_243(x, y, z);
    }

    public class_243 method_5720() {
        return rotationVector(pitch, yaw);
    }

    public class_243 method_5828(float tickDelta) {
        return rotationVector(class_3532.method_16439(tickDelta, lastPitch, pitch), class_3532.method_16439(tickDelta, lastYaw, yaw));
    }

    private static class_243 rotationVector(float pitch, float yaw) {
        float p = pitch * ((float) Math.PI / 180f);
        float y = -yaw * ((float) Math.PI / 180f);
        float cy = class_3532.method_15362(y), sy = class_3532.method_15374(y);
        float cp = class_3532.method_15362(p), sp = class_3532.method_15374(p);
        return new class_243(sy * cp, -sp, cy * cp);
    }

    public class_5819 method_59922() {
        return random;
    }

    public boolean method_24828() {
        return onGround;
    }

    public boolean method_5799() {
        return touchingWater;
    }

    public boolean method_5869() {
        return submergedIn.contains(class_3486.field_15517);
    }

    public boolean method_5777(class_6862<class_3611> fluidTag) {
        return submergedIn.contains(fluidTag);
    }

    public boolean method_5771() {
        return inLava;
    }

    public boolean method_5765() {
        return vehicle != null;
    }

    public boolean method_5624() {
        return sprinting;
    }

    public boolean method_5681() {
        return swimming;
    }

    // isCrawling: in the swimming pose out of water.
    public boolean method_20448() {
        return inSwimmingPose && !touchingWater;
    }

    public boolean method_5809() {
        return onFire;
    }

    public boolean method_7325() {
        return spectator;
    }

    public boolean method_5805() {
        return !removed;
    }

    public boolean method_5732() {
        return attackable;
    }

    public boolean method_5655() {
        return invulnerable;
    }

    public int method_32312() {
        return frozenTicks;
    }

    // Minecraft's getMinFreezeDamageTicks: 140 ticks in powder snow before freezing hurts.
    public int method_32315() {
        return 140;
    }

    // playSound: plays the sound at the entity; here it is recorded.
    public void method_5783(class_3414 sound, float volume, float pitch) {
        playedSounds.add(sound);
    }

    @Override
    public void setTimeout() {
        cullingTimeouts++;
    }
}
