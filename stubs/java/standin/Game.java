// Stand-in: the game part of the launcher, loaded through the Mixin class loader. Makes the client with a run folder,
// world, player and interaction manager, calls the client entrypoints of fabric.mod.json, fires the reload listeners,
// then runs the steps it is given and tells, after each, what the mod shows.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;
import dev.tr7zw.firstperson.api.FirstPersonAPI;
import fuzs.swordblockingmechanics.handler.SwordBlockingHandler;
import net.bettercombat.client.BetterCombatClientMod;
import net.bettercombat.logic.WeaponRegistry;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1007;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1306;
import net.minecraft.class_156;
import net.minecraft.class_1764;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1839;
import net.minecraft.class_1921;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_22;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2378;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3288;
import net.minecraft.class_3486;
import net.minecraft.class_3610;
import net.minecraft.class_3612;
import net.minecraft.class_3675;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5498;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_636;
import net.minecraft.class_638;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_759;
import net.minecraft.class_7923;
import net.minecraft.class_906;
import net.minecraft.class_9209;
import net.minecraft.class_9334;
import net.spell_engine.client.SpellEngineClient;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.PunchyThirdPersonAnimationManager;
import punchy.client.render.PunchyArmRenderer;
import punchy.compat.FirstPersonModelCompat;
import traben.entity_model_features.EMF;

public final class Game {
    static final String HELP = """
            Usage: standin.Launcher [--run <dir>] [--pack <dir>]... [--mod <id>]... <step>...
              --run <dir>   the run folder (the mod writes config/ there); default run/
              --pack <dir>  a resource-pack folder holding assets/...; repeatable, later packs win
                            (default: the folders under <run>/resourcepacks)
              --mod <id>    another mod that counts as loaded before the entrypoint runs; repeatable: bettercombat,
                            spell_engine, swordblockingmechanics (swords block while used), entityculling, firstperson,
                            entity_model_features. After each step, what those mods hold is printed.
            Steps run in order; after each, the clips, the open screen, the sounds played, the folders and links opened
            and the files written are printed.
              tick | tick:N                 N client ticks (default 1), each firing the end-client-tick event
              main=<item> | off=<item>      the item in the main hand (the selected hotbar slot) / offhand:
                                            minecraft:iron_sword, minecraft:bow, ... or empty
              slot=N                        select hotbar slot N (0-8)
              attack[:entity|block|<block>] doAttack with that in the crosshair (default entity; block = minecraft:stone)
              use[:<block>] | unuse         use (on that block: minecraft:chest, barrel, crafting_table, furnace,
                                            oak_door, lever, stone_button take the use, others pass it to the item),
                                            holding the use key / release the key (a crossbow fully drawn charges)
              break[:<block>] | unbreak     hold the attack key on a block (default minecraft:stone) / release it
              swim= water= underwater= climb= sleep= fire= sprint= crawl= glide= forward=   on | off
                                            (water: one block deep at the feet; underwater: three; forward: the walk
                                            key; forward or sprint walks the player on the spot at the game's speed)
              fall=on|water|off             fall 10 blocks above stone, or above water / land
              freeze=N                      ticks frozen in powder snow
              biome=<id>  rain=on|off  view=first|third  pitch=N (degrees, down)
              other=on|off                  another player stands in view (frame draws its model too)
              weapon=<item>                 Better Combat registers the item as a weapon (its pose named after it)
              firstperson=on|off            First-person Model's on/off switch
              key:<name>                    tap a key (F8, I, escape, left.shift...); to the open screen if any
              click:<label> | click:X,Y     click the widget showing that text / the point X,Y (pixels, may
                                            have decimals) on the open screen
              type:<text> | scroll:N        type into the focused widget / scroll N notches at the screen centre
              frame                         draw a frame; prints the view bob, the fishing line's start while a hook
                                            is out, then in first person the arm and item transforms (with the item
                                            model: idle, cast or using; with First-person Model on, the body's arms
                                            first), in third person the player model's arms
            """;
    private static final class_2338 FEET = new class_2338(0, 64, 0);
    private static final class_2338 TARGET = new class_2338(0, 64, 2);
    private static boolean entrypointsCalled;

    public final class_310 client;
    private final Path run;
    private final List<String> entrypoints = new ArrayList<>();
    private Map<String, String> files = new TreeMap<>();
    private int swingTicks;
    private class_742 otherPlayer;

    /** The client with its world, a player standing on stone at 0 64 0 and an interaction manager, in {@code run}. */
    public Game(Path run, List<Path> packs) {
        this.run = run;
        client = new class_310(run.toFile());
        if (!packs.isEmpty()) {
            client.resourceManager = new PackResourceManager(packs);
        }
        client.field_1687 = new class_638();
        client.field_1724 = new class_746(client.field_1687);
        client.field_1761 = new class_636();
        client.field_1724.pos = client.field_1724.lastPos = new class_243(0.5, 64.0, 0.5);
        client.field_1724.onGround = true;
        client.field_1687.blockStates.put(FEET.method_10074(), class_2246.field_10340.method_9564());
        client.field_1687.mapStates.put(new class_9209(0), new class_22());   // map #0, the one a filled map held shows
        files = snapshot();
    }

    public static void main(String[] args) throws Exception {
        Path run = Path.of("run");
        List<Path> packs = new ArrayList<>();
        List<String> steps = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--help", "-h" -> {
                    System.out.print(HELP);
                    return;
                }
                case "--run" -> run = Path.of(args[++i]);
                case "--pack" -> packs.add(Path.of(args[++i]));
                case "--mod" -> FabricLoader.LOADED_MODS.add(args[++i]);
                default -> steps.add(args[i]);
            }
        }
        Files.createDirectories(run);
        Game game = new Game(run, packs);
        System.out.print(game.boot());
        for (String step : steps) {
            System.out.println("> " + step);
            System.out.print(game.step(step));
        }
    }

    /** Calls the client entrypoints of fabric.mod.json (once per game) and fires the reload listeners. */
    public String boot() throws ReflectiveOperationException, IOException {
        JsonObject mod;
        try (InputStream in = Game.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            if (in == null) {
                throw new IOException("No fabric.mod.json on the class path");
            }
            mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        FabricLoader.LOADED_MODS.add(mod.get("id").getAsString());
        entrypoints.clear();
        // Only the client entrypoint list is run here; Fabric Loader also runs the main
        // entrypoints, and runs them before the client ones.
        for (JsonElement entry : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
            // Only the value of an object entry is read, so any language adapter named in the
            // entry is ignored and each value is treated as a plain Java class name.
            entrypoints.add(entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString());
        }
        if (!entrypointsCalled) {
            entrypointsCalled = true;
            for (String name : entrypoints) {
                // Each value is loaded as a class and built through its no-argument constructor;
                // unlike Fabric's default adapter, a Class::member value naming a static field or
                // method is not resolved and fails here.
                Class<?> type = Class.forName(name, true, Game.class.getClassLoader());
                ((ClientModInitializer) type.getDeclaredConstructor().newInstance()).onInitializeClient();
            }
        }
        ResourceManagerHelper.reloadClientResources(client.method_1478());
        return "started " + mod.get("id").getAsString() + " " + mod.get("version").getAsString() + ": client entrypoints "
                + entrypoints + ", reloaded over packs " + client.method_1520().method_14444().stream().map(class_3288::method_14463).toList()
                + "\n" + report();
    }

    /** Runs one step (see HELP) and returns what the mod shows after it. */
    public String step(String step) {
        int colon = step.indexOf(':');
        int equals = step.indexOf('=');
        int cut = colon < 0 ? equals : equals < 0 ? colon : Math.min(colon, equals);
        String name = cut < 0 ? step : step.substring(0, cut);
        String arg = cut < 0 ? null : step.substring(cut + 1);
        class_746 player = client.field_1724;
        String frame = "";
        switch (name) {
            case "tick" -> {
                for (int i = arg == null ? 1 : Integer.parseInt(arg); i > 0; i--) {
                    tick();
                }
            }
            case "main" -> player.method_6122(class_1268.field_5808, stack(arg));
            case "off" -> player.method_6122(class_1268.field_5810, stack(arg));
            case "slot" -> player.inventory.selected = Integer.parseInt(arg);
            case "attack" -> {
                target(arg == null ? "entity" : arg);
                client.method_1536();
            }
            case "use" -> {
                if (arg != null) {
                    target(arg);
                }
                class_304.method_1416(class_3675.class_307.field_1672.method_1447(1), true);
                client.method_1583();
            }
            case "unuse" -> {
                class_304.method_1416(class_3675.class_307.field_1672.method_1447(1), false);
                player.method_6075();
            }
            case "break" -> {
                target(arg == null ? "block" : arg);
                class_304.method_1416(class_3675.class_307.field_1672.method_1447(0), true);
                client.method_1590(true);
            }
            case "unbreak" -> {
                class_304.method_1416(class_3675.class_307.field_1672.method_1447(0), false);
                client.method_1590(false);
            }
            case "swim", "water", "underwater", "climb", "sleep", "fire", "sprint", "crawl", "glide", "forward", "fall" ->
                    state(name, arg);
            case "freeze" -> player.frozenTicks = Integer.parseInt(arg);
            case "biome" -> client.field_1687.biome = class_1937.biome(class_2960.method_12829(arg));
            case "rain" -> client.field_1687.raining = arg.equals("on");
            case "view" -> client.field_1690.perspective = arg.equals("first") ? class_5498.field_26664 : class_5498.field_26665;
            case "pitch" -> player.pitch = Float.parseFloat(arg);
            case "other" -> otherPlayer = arg.equals("on") ? new class_742(client.field_1687) : null;
            case "weapon" -> WeaponRegistry.REGISTRATIONS.put(stack(arg).method_7909(), arg);
            case "firstperson" -> FirstPersonAPI.enabled = arg.equals("on");
            case "key" -> key(arg);
            case "click" -> click(arg);
            case "type" -> arg.chars().forEach(c -> screen().method_25400((char) c, 0));
            case "scroll" -> screen().method_25401(screen().field_22789 / 2.0, screen().field_22790 / 2.0, 0.0, Double.parseDouble(arg));
            case "frame" -> frame = frame();
            default -> throw new IllegalArgumentException("Unknown step: " + step + " (see --help)");
        }
        return frame + report();
    }

    /** One client tick: the world and the player advance, held keys act, then the end-client-tick event fires. */
    public void tick() {
        class_746 player = client.field_1724;
        // Both the world time and the time of day advance on every tick here; in the game, the
        // time of day stands still while the daylight cycle rule is off.
        client.field_1687.time++;
        client.field_1687.timeOfDay++;
        player.lastPos = player.pos;
        player.lastYaw = player.yaw;
        player.lastPitch = player.pitch;
        player.field_6012++;
        player.lastAttackedTicks++;
        walk(player);
        // The position never changes here, so after fall=on the fall distance grows by 0.5 each
        // tick until fall=off. The game resets the fall distance on landing or on entering water.
        if (!player.onGround && player.velocity.field_1351 < 0.0) {
            player.field_6017 -= player.velocity.field_1351;   // a fall adds to the fall distance each tick, as in the game
        }
        // A swing always ends after a fixed 6 ticks here; in the game, a swing lasts 6 ticks by
        // default but is shortened by Haste and lengthened by Mining Fatigue.
        if (player.field_6252 && ++swingTicks >= 6) {
            player.field_6252 = false;
            swingTicks = 0;
        }
        // Letting go of the use key stops the use; a held use ends when its time is up, a crossbow's only when let go.
        if (player.method_6115() && player.method_5998(player.method_6058()).method_7909() != player.method_6030().method_7909()) {
            player.method_6021();   // the hand no longer holds the item in use, as the game's living-entity tick checks
        } else if (player.method_6115() && !client.field_1690.field_1904.method_1434()) {
            player.method_6075();
        } else if (player.method_6115() && --player.itemUseTimeLeft <= 0 && !(player.method_6030().method_7909() instanceof class_1764)) {
            player.method_6021();
        }
        if (client.field_1755 != null) {
            client.field_1755.method_25393();
        } else {
            client.method_1590(client.field_1690.field_1886.method_1434());
        }
        if (loaded("bettercombat")) {   // Better Combat shows each hand's registered weapon in its pose, every tick
            boolean leftHanded = player.method_6068() == class_1306.field_6182;
            player.mainHandItemPose.setPose(WeaponRegistry.getAttributes(player.method_6047()), leftHanded);
            player.offHandItemPose.setPose(WeaponRegistry.getAttributes(player.method_6079()), leftHanded);
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        class_3675.heldKeys.clear();
    }

    /**
     * The forward key moves the player at the game's steady walking speed (sprinting: sprinting speed) along its yaw, on
     * the spot (the stand-in's world is the block at the feet); walk distance, stride bob and limbs follow as in the game.
     */
    private void walk(class_746 player) {
        boolean forward = client.field_1690.field_1894.method_1434();
        // Sprinting gives the sprint speed even while the forward key is up. In the game, a player
        // stops sprinting once it no longer moves forward.
        float speed = player.sprinting ? 0.2806f : forward ? 0.2158f : 0.0f;
        double yaw = Math.toRadians(player.yaw);
        player.field_6250 = forward ? 1.0f : 0.0f;
        // Only the velocity is set and the position is left unchanged, unlike the game, where each
        // tick moves the player by its velocity.
        player.velocity = new class_243(-Math.sin(yaw) * speed, player.velocity.field_1351, Math.cos(yaw) * speed);
        player.field_53038 = player.field_53039;
        player.field_53039 += speed * 0.6f;
        player.field_7505 = player.field_7483;
        player.field_7483 += ((player.onGround && !player.swimming ? Math.min(0.1f, speed) : 0.0f) - player.field_7483) * 0.4f;
        player.lastLimbSpeed = player.limbSpeed;
        player.limbSpeed += (Math.min(speed * 4.0f, 1.0f) - player.limbSpeed) * 0.4f;
        player.limbPos += player.limbSpeed;
    }

    private void state(String name, String value) {
        boolean on = !value.equals("off");
        class_746 player = client.field_1724;
        switch (name) {
            case "swim" -> player.swimming = player.inSwimmingPose = on;
            case "water" -> {
                player.touchingWater = on;
                water(FEET, on);
            }
            case "underwater" -> {
                player.touchingWater = on;
                for (int y = 0; y < 3; y++) {
                    water(new class_2338(0, 64 + y, 0), on);
                }
                if (on) {
                    player.submergedIn.add(class_3486.field_15517);
                } else {
                    player.submergedIn.remove(class_3486.field_15517);
                }
            }
            case "climb" -> player.climbing = on;
            case "sleep" -> player.sleeping = on;
            case "fire" -> player.onFire = on;
            case "sprint" -> player.sprinting = on;
            case "crawl" -> player.inSwimmingPose = on;
            case "glide" -> {
                player.gliding = on;
                player.onGround = !on;
            }
            case "forward" -> class_304.method_1416(class_3675.class_307.field_1668.method_1447(87), on);
            case "fall" -> {
                // Falling from 10 blocks above the floor; landing puts the player back on it (in the pool if one was there).
                if (value.equals("water")) {
                    water(FEET, true);
                }
                player.onGround = !on;
                player.velocity = new class_243(0.0, on ? -0.5 : 0.0, 0.0);
                player.field_6017 = on ? 2.0 : 0.0;   // 2 blocks into the fall; each tick adds to it
                player.pos = new class_243(0.5, on ? 74.0 : 64.0, 0.5);
                player.touchingWater = !on && client.field_1687.fluidStates.containsKey(FEET);
            }
            default -> throw new IllegalArgumentException(name);
        }
    }

    private void water(class_2338 pos, boolean on) {
        if (on) {
            client.field_1687.fluidStates.put(pos, new class_3610(class_3612.field_15910));
        } else {
            client.field_1687.fluidStates.remove(pos);
        }
    }

    /**
     * The item with that id; an id the stand-in does not know yet is registered as a plain item (a spear, one that
     * charges while used; with Sword Blocking Mechanics, a sword, one that blocks while used).
     */
    private static class_1799 stack(String id) {
        if (id.equals("empty")) {
            return class_1799.field_8037;
        }
        class_2960 key = class_2960.method_12829(id);
        class_1792 item = class_7923.field_41178.method_17966(key)
                .orElseGet(() -> class_2378.method_10230(class_7923.field_41178, key, key.method_12832().endsWith("_spear")
                        ? new class_1792(key, class_1839.field_8951, 72000)
                        : key.method_12832().endsWith("_sword") && loaded("swordblockingmechanics")   // a sword blocks while used
                        ? new class_1792(key, class_1839.field_8949, 72000) : new class_1792(key)));
        class_1799 stack = new class_1799(item);
        if (item == class_1802.field_8204) {
            stack.components.values.put(class_9334.field_49646, new class_9209(0));
        }
        return stack;
    }

    /** Puts an entity, or the named block in front of the player, under the crosshair. */
    private void target(String what) {
        if (what.equals("entity")) {
            class_1297 entity = new class_1297(client.field_1687);
            entity.pos = new class_243(0.5, 64.0, 2.5);
            client.field_1765 = new class_3966(entity);
            return;
        }
        class_2960 id = class_2960.method_12829(what.equals("block") ? "minecraft:stone" : what);
        class_2248 block = class_7923.field_41175.method_17966(id).orElseThrow(() -> new IllegalArgumentException("Unknown block: " + id));
        client.field_1687.blockStates.put(TARGET, block.method_9564());
        client.field_1765 = new class_3965(new class_243(0.5, 64.5, 2.0), class_2350.field_11043, TARGET, false);
    }

    /** A tap: to the open screen, else pressed and released on its key binding (counted for the next tick). */
    private void key(String name) {
        class_3675.class_306 key = class_3675.method_15981("key.keyboard." + name.toLowerCase(Locale.ROOT));
        if (client.field_1755 != null) {
            client.field_1755.method_25404(key.method_1444(), 0, 0);
            return;
        }
        class_304.method_1416(key, true);
        class_304.method_1420(key);
        class_304.method_1416(key, false);
        class_3675.heldKeys.add(key.method_1444());   // the key itself reads as down until the next tick has run
    }

    private void click(String arg) {
        class_437 screen = screen();
        double x;
        double y;
        if (arg.matches("[\\d.]+,[\\d.]+")) {
            x = Double.parseDouble(arg.substring(0, arg.indexOf(',')));
            y = Double.parseDouble(arg.substring(arg.indexOf(',') + 1));
        } else {
            class_339 widget = widgets(screen).stream().filter(w -> label(w).equalsIgnoreCase(arg)).findFirst()
                    .or(() -> widgets(screen).stream().filter(w -> label(w).toLowerCase(Locale.ROOT).contains(arg.toLowerCase(Locale.ROOT))).findFirst())
                    .orElseThrow(() -> new IllegalArgumentException("No widget showing \"" + arg + "\""));
            x = widget.method_46426() + widget.method_25368() / 2.0;
            y = widget.method_46427() + widget.method_25364() / 2.0;
        }
        screen.method_25402(x, y, 0);
        screen.method_25406(x, y, 0);
    }

    private class_437 screen() {
        if (client.field_1755 == null) {
            throw new IllegalStateException("No screen is open");
        }
        return client.field_1755;
    }

    private static List<class_339> widgets(class_437 screen) {
        List<class_339> widgets = new ArrayList<>();
        for (Object child : screen.method_25396()) {
            if (child instanceof class_339 widget && widget.field_22764) {
                widgets.add(widget);
            }
        }
        return widgets;
    }

    private static String label(class_339 widget) {
        return widget.method_25369().getString();
    }

    /**
     * One frame, as the game renderer draws it: the camera at the player's eyes (4 blocks back in third person), the view
     * bob, the fishing line's start while a hook is out, then in first person the hand pass (class_759.method_22976) into
     * fresh recording buffers, in third person the player model posed from the player's render state.
     */
    private String frame() {
        float tickDelta = 0.5f;   // half-way between the last tick and the next
        class_746 player = client.field_1724;
        boolean firstPerson = client.field_1690.method_31044().method_31034();
        client.field_1773.method_19418().method_19321(client.field_1687, player, !firstPerson, false, tickDelta);
        class_4587 bob = new class_4587();
        client.field_1773.method_3186(bob, tickDelta);
        Matrix4f bobbed = bob.method_23760().method_23761();
        StringBuilder out = new StringBuilder("  view bob ").append(bobbed.equals(new Matrix4f(), 0.0f) ? "none" : transform(bobbed)).append('\n');
        if (player.field_7513 != null) {
            class_243 line = ((class_906) client.method_1561().method_3953(player.field_7513)).method_59755(player, 0.0f, tickDelta);
            out.append(String.format(Locale.ROOT, "  fishing line from (%.3f, %.3f, %.3f)%n", line.field_1352, line.field_1351, line.field_1350));
        }
        if (otherPlayer != null) {
            out.append(model("other player", otherPlayer, tickDelta));
        }
        if (!firstPerson) {
            return out.append(model("model", player, tickDelta)).toString();
        }
        if (loaded("firstperson") && FirstPersonAPI.isEnabled()) {   // First-person Model draws the body before the hands
            FirstPersonAPI.renderingPlayer = true;
            out.append(model("body", player, tickDelta));
            FirstPersonAPI.renderingPlayer = false;
        }
        class_759 hands = client.field_1773.field_4012;
        hands.drawn.clear();
        client.field_1773.method_3172(tickDelta);
        for (class_1306 arm : class_1306.values()) {
            Matrix4f world = PunchyArmRenderer.getCachedArmWorld(client.field_1724, arm);
            if (world != null) {
                out.append("  arm ").append(arm == class_1306.field_6182 ? "left " : "right").append(' ').append(transform(world)).append('\n');
            }
        }
        for (class_759.Draw draw : hands.drawn) {
            out.append("  ").append(draw.kind()).append(' ').append(draw.stack()).append(draw.context() == null ? "" : " " + draw.context())
                    .append(draw.model() == null ? "" : " model=" + draw.model()).append(' ').append(transform(draw.pose())).append('\n');
        }
        for (Map.Entry<class_1921, List<class_4597.Vertex>> layer : client.field_1773.handVertexConsumers.recorded().entrySet()) {
            int alpha = layer.getValue().stream().mapToInt(v -> v.alpha).max().orElse(0);
            Vector3f centre = layer.getValue().stream().map(v -> new Vector3f(v.x, v.y, v.z)).reduce(new Vector3f(), Vector3f::add).div(Math.max(1, layer.getValue().size()));
            out.append("  layer ").append(layer.getKey()).append(": ").append(layer.getValue().size()).append(" vertices, alpha ≤ ").append(alpha)
                    .append(String.format(Locale.ROOT, ", centre (%.3f, %.3f, %.3f)", centre.x, centre.y, centre.z)).append('\n');
        }
        return out.toString();
    }

    /** The player model posed from the player's render state, as the player renderer draws it: its two arms. */
    private String model(String name, class_742 player, float tickDelta) {
        class_1007 renderer = (class_1007) client.method_1561().method_3953(player);
        class_591 model = renderer.method_4038();
        model.method_62110(renderer.method_62425(player, tickDelta));
        return "  " + name + " arm right " + drawn(model.field_3401) + "\n  " + name + " arm left  " + drawn(model.field_27433) + "\n";
    }

    /** The transform a model part is drawn with (its pivot in blocks, its rotation). */
    private static String drawn(class_630 part) {
        class_4587 matrices = new class_4587();
        part.method_22703(matrices);
        return transform(matrices.method_23760().method_23761());
    }

    private static String transform(Matrix4f m) {
        Vector3f pos = m.getTranslation(new Vector3f());
        Vector3f rot = m.getNormalizedRotation(new org.joml.Quaternionf()).getEulerAnglesXYZ(new Vector3f());
        return String.format(Locale.ROOT, "pos(%.3f, %.3f, %.3f) rot(%.1f, %.1f, %.1f)", pos.x, pos.y, pos.z,
                Math.toDegrees(rot.x), Math.toDegrees(rot.y), Math.toDegrees(rot.z));
    }

    /**
     * The clips on the handlers, the open screen's widgets and texts, the sounds played, what was opened and the files
     * written since the last report, and what the other mods hold.
     */
    private String report() {
        StringBuilder out = new StringBuilder("  clips: pose ").append(clip(PunchyAnimationManager.POSE_HANDLER))
                .append(" | swim ").append(clip(PunchyAnimationManager.SWIM_HANDLER))
                .append(" | third-person ").append(clip(PunchyThirdPersonAnimationManager.POSE_HANDLER)).append('\n');
        class_437 screen = client.field_1755;
        if (screen != null) {
            class_332 context = new class_332();
            screen.method_25394(context, -1, -1, 0.0f);
            List<String> labels = widgets(screen).stream().map(w -> "[" + label(w) + "]").toList();
            Set<String> texts = new LinkedHashSet<>();
            context.entries.stream().filter(e -> e.kind().equals("text") && !labels.contains("[" + e.text() + "]"))
                    .forEach(e -> texts.add(e.text()));
            out.append("  screen ").append(screen.getClass().getSimpleName()).append(": ").append(shorten(labels, " ")).append('\n');
            if (!texts.isEmpty()) {
                out.append("    texts: ").append(shorten(new ArrayList<>(texts), " | ")).append('\n');
            }
        }
        class_746 player = client.field_1724;
        if (!player.playedSounds.isEmpty()) {
            out.append("  sounds: ").append(String.join(", ", player.playedSounds.stream().map(sound -> sound.comp_3319().toString()).toList())).append('\n');
            player.playedSounds.clear();
        }
        if (!class_156.opened.isEmpty()) {
            out.append("  opened: ").append(String.join(", ", class_156.opened.stream().map(String::valueOf).toList())).append('\n');
            class_156.opened.clear();
        }
        out.append(mods());
        Map<String, String> now = snapshot();
        List<String> written = new ArrayList<>();
        now.forEach((path, stamp) -> {
            if (!stamp.equals(files.get(path))) {
                written.add(path + " (" + stamp.substring(0, stamp.indexOf('@')) + " B)");
            }
        });
        files = now;
        if (!written.isEmpty()) {
            out.append("  files written: ").append(String.join(", ", written)).append('\n');
        }
        return out.toString();
    }

    /** What the other mods given with --mod hold now, as the compat code left it; counts are since the last report. */
    private String mods() {
        class_746 player = client.field_1724;
        StringBuilder out = new StringBuilder();
        if (loaded("bettercombat")) {
            out.append("  bettercombat: firstPersonAnimations ").append(BetterCombatClientMod.config.firstPersonAnimations)
                    .append(", attack animations stopped ").append(player.attackAnimationsStopped).append(", item poses main ")
                    .append(Objects.requireNonNullElse(player.mainHandItemPose.pose, "-")).append(" off ").append(Objects.requireNonNullElse(player.offHandItemPose.pose, "-")).append('\n');
            player.attackAnimationsStopped = 0;
        }
        if (loaded("spell_engine")) {
            out.append("  spell_engine: firstPersonAnimations ").append(SpellEngineClient.config.firstPersonAnimations).append('\n');
        }
        if (loaded("swordblockingmechanics")) {
            out.append("  swordblockingmechanics: blocking ").append(SwordBlockingHandler.isActiveItemStackBlocking(player)).append('\n');
        }
        if (loaded("entityculling") && player.field_7513 != null) {
            out.append("  entityculling: fishing hook kept from culling ").append(player.field_7513.cullingTimeouts).append(" times\n");
            player.field_7513.cullingTimeouts = 0;
        }
        if (loaded("firstperson")) {
            out.append("  firstperson: ").append(FirstPersonAPI.isEnabled() ? "on" : "off").append(", punchy hands ")
                    .append(FirstPersonModelCompat.shouldHideHands() ? "hidden" : "shown").append('\n');
        }
        if (loaded("entity_model_features")) {
            out.append("  entity_model_features: preventFirstPersonHandAnimating ")
                    .append(EMF.config().getConfig().preventFirstPersonHandAnimating).append('\n');
        }
        return out.toString();
    }

    private static boolean loaded(String mod) {
        return FabricLoader.getInstance().isModLoaded(mod);
    }

    private static String clip(PoseHandler handler) {
        if (!handler.isPlaying() || handler.getCurrentClip() == null) {
            return "-";
        }
        return String.format(Locale.ROOT, "%s %.2fs", handler.getCurrentClip().getName(), handler.getCurrentTime());
    }

    private static String shorten(List<String> items, String separator) {
        int shown = Math.min(items.size(), 32);
        String text = String.join(separator, items.subList(0, shown));
        return items.size() > shown ? text + separator + "(+" + (items.size() - shown) + " more)" : text;
    }

    /** Every file under the run folder, with its size and modification time. */
    private Map<String, String> snapshot() {
        Map<String, String> stamps = new TreeMap<>();
        if (!Files.isDirectory(run)) {
            return stamps;
        }
        try (Stream<Path> walk = Files.walk(run)) {
            for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                stamps.put(run.relativize(file).toString().replace('\\', '/'), Files.size(file) + "@" + Files.getLastModifiedTime(file).toMillis());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return stamps;
    }
}
