package punchy.config;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import punchy.client.render.ToolKindResolver;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.ArmMeshTuning;
import punchy.client.renderer.layer.ArmToolTuning;
import punchy.client.renderer.layer.PlayerArmModelLayer;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;

/**
 * Loads a parsed tuning Data into the runtime tuning tables. Steps run in a fixed order: custom
 * groups, global item, per-kind groups, empty hand, global arm, arm mesh, proxies, item-specific
 * entries, then one refresh. A later step overrides an earlier one wherever both touch the same
 * profile.
 */
public final class PunchyTuningConfig {

    /**
     * One pose per hand. A null side means the stored profile for that side is kept and only
     * patched with group flags; it is not replaced.
     */
    public static final class SideSet {
        public Pose right;
        public Pose left;
    }

    /**
     * The maps start empty, but a deserializer can still set them to null. applyData checks each
     * one before use.
     */
    public static final class Data {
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

    /**
     * Every field is boxed so that an absent value stays null and can be told apart from an
     * explicit zero or false.
     */
    public static final class PhysicsEntry {
        public String name;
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

    /**
     * Maps a group name to its item id strings. applyData only reads it. An item key with no entry
     * here is matched only against tool kind names in the per-kind loop.
     */
    private static final Map<String, List<String>> REGISTRY_CUSTOM_GROUPS = new HashMap<>();

    /**
     * A null data is a no-op. The Data is changed in place: flat right/left move into transforms,
     * and group physics and flags are copied into null side fields. Applying the same Data again
     * sees those filled-in values.
     */
    private static void applyData(Data data) {
        if (data == null) {
            return;
        }
        if (data.item == null) {
            data.item = new HashMap<>();
        }
        
        for (Map.Entry<String, GroupEntry> entry : data.item.entrySet()) {
            String key = entry.getKey();
            GroupEntry groupConfig = entry.getValue();
            if (groupConfig == null) {
                continue;
            }
            
            // Only keys registered as custom groups are handled here. Their settings go onto each
            // listed item as an item-specific profile, not onto a tool kind.
            List<String> items = REGISTRY_CUSTOM_GROUPS.get(key);
            if (items != null) {
                // Flat right/left poses are moved into transforms only when transforms is absent.
                // If both forms are present, transforms wins and the flat ones are ignored.
                if (groupConfig.transforms == null && (groupConfig.right != null || groupConfig.left != null)) {
                    groupConfig.transforms = new SideSet();
                    groupConfig.transforms.right = groupConfig.right;
                    groupConfig.transforms.left = groupConfig.left;
                }
                for (String itemId : items) {
                    // An id string that yields null is skipped, so one bad entry does not stop the
                    // rest of the group.
                    class_2960 id = class_2960.method_12829(itemId);
                    if (id == null) {
                        continue;
                    }
                    // Any id that resolves to the fallback item is skipped. That covers ids
                    // missing from the registry and ids that name the fallback item itself.
                    class_1792 item = (class_1792) class_7923.field_41178.method_17966(id).orElse(class_1802.field_8162);
                    if (item == class_1802.field_8162) {
                        continue;
                    }
                    // This throwaway stack exists only to classify the item. INGREDIENT is the
                    // kind used when the resolver finds no match.
                    class_1799 dummyStack = new class_1799(item);
                    VanillaFirstPersonItemLayer.ToolKind resolvedKind = ToolKindResolver.resolveItemKind(
                        dummyStack, 
                        VanillaFirstPersonItemLayer.ToolKind.INGREDIENT
                    );
                    
                    // Profiles are rebuilt for every item in the group rather than built once and
                    // shared across items.
                    ToolTuning.Profile right = groupConfig.transforms != null && groupConfig.transforms.right != null ? 
                        groupConfig.transforms.right.toTool() : null;
                    ToolTuning.Profile left = groupConfig.transforms != null && groupConfig.transforms.left != null ? 
                        groupConfig.transforms.left.toTool() : null;
                    
                    PhysicsEntry physicsEntry = resolvePhysicsEntry(groupConfig.physics);
                    ToolTuning.PhysicsMode mode = resolvePhysicsMode(physicsEntry);
                    ToolTuning.PhysicsSettings settings = resolvePhysicsSettings(physicsEntry);
                    
                    // Physics is stamped onto explicit side profiles before applySpecific receives
                    // them. Each side gets its own copy of the settings, so changing one side
                    // later cannot change the other.
                    if (mode != null) {
                        if (right != null) {
                            right.physicsMode = mode;
                            if (settings != null) {
                                right.physicsSettings = settings.copy();
                            }
                        }
                        if (left != null) {
                            left.physicsMode = mode;
                            if (settings != null) {
                                left.physicsSettings = settings.copy();
                            }
                        }
                    }
                    
                    ToolTuning.applySpecific(id, resolvedKind, null, groupConfig.customAnimation, 
                        groupConfig.customItemAnimations, readCompatParticleEffects(groupConfig), 
                        groupConfig.betterCombat, right, left);
                    
                    // Sides with no explicit pose were passed to applySpecific as null. This step
                    // patches whatever profile is stored for that id and side afterwards, so it
                    // must run after applySpecific.
                    if (mode != null) {
                        if (right == null) {
                            ToolTuning.Profile profile = ToolTuning.getSpecificProfile(id, resolvedKind, false);
                            if (profile != null) {
                                profile.physicsMode = mode;
                                if (settings != null) {
                                    profile.physicsSettings = settings.copy();
                                }
                            }
                        }
                        if (left == null) {
                            ToolTuning.Profile profile = ToolTuning.getSpecificProfile(id, resolvedKind, true);
                            if (profile != null) {
                                profile.physicsMode = mode;
                                if (settings != null) {
                                    profile.physicsSettings = settings.copy();
                                }
                            }
                        }
                    }

                    // The arm kind is resolved from the same stack, falling back to AXE, and can
                    // differ from the item kind used above.
                    if (groupConfig.armTransforms != null) {
                        PlayerArmModelLayer.ToolKind armKind = ToolKindResolver.resolveArmKind(
                            dummyStack,
                            PlayerArmModelLayer.ToolKind.AXE
                        );
                        ArmToolTuning.Profile armRight = groupConfig.armTransforms.right != null
                            ? deserializeSpecificArmProfileForRuntime(armKind, false, groupConfig.armTransforms.right.toArm())
                            : null;
                        ArmToolTuning.Profile armLeft = groupConfig.armTransforms.left != null
                            ? deserializeSpecificArmProfileForRuntime(armKind, true, groupConfig.armTransforms.left.toArm())
                            : null;
                        ArmToolTuning.applySpecific(id, armKind, armRight, armLeft);
                    }
                }
            }
        }

        // The global item pose is applied before the per-kind groups. Any kind group that touches
        // a side therefore takes effect on top of it.
        SideSet globalItem = resolveGlobalItem(data);
        if (globalItem != null) {
            if (globalItem.right != null) {
                ToolTuning.applyGlobal(false, globalItem.right.toTool());
            }
            if (globalItem.left != null) {
                ToolTuning.applyGlobal(true, globalItem.left.toTool());
            }
        }

        // Keys in data.item must match a ToolKind constant name exactly, including case.
        // EMPTY_HAND can be set here too, but the emptyHand block below runs later and wins for
        // the fields it sets.
        for (VanillaFirstPersonItemLayer.ToolKind kind : VanillaFirstPersonItemLayer.ToolKind.values()) {
            GroupEntry entry = data.item.get(kind.name());
            if (entry == null) {
                continue;
            }
            // Same promotion of flat right/left into transforms as for custom groups.
            if (entry.transforms == null && (entry.right != null || entry.left != null)) {
                entry.transforms = new SideSet();
                entry.transforms.right = entry.right;
                entry.transforms.left = entry.left;
            }
            // Animations, particle emitters and BetterCombat settings apply to the kind whether or
            // not any transforms are given.
            if (entry.customAnimation != null) {
                ToolTuning.applyGroupAnimation(kind, entry.customAnimation);
            }
            if (entry.customItemAnimations != null) {
                ToolTuning.applyGroupItemAnimation(kind, entry.customItemAnimations);
            }
            List<String> groupParticles = readCompatParticleEffects(entry);
            if (groupParticles != null) {
                ToolTuning.applyGroupParticleEmitters(kind, groupParticles);
            }
            if (entry.betterCombat != null) {
                ToolTuning.applyGroupBetterCombat(kind, entry.betterCombat);
            }

            SideSet set = entry.transforms;
            PhysicsEntry physicsEntry = resolvePhysicsEntry(entry.physics);
            ToolTuning.PhysicsMode groupPhysics = resolvePhysicsMode(physicsEntry);
            ToolTuning.PhysicsSettings groupSettings = resolvePhysicsSettings(physicsEntry);
            Boolean groupDisableSprintLateralTilt = entry.disableSprintLateralTilt;
            Boolean groupKeepMainArmTuning = entry.keepTriggerArmTuning;
            // The shared keepArmTuning and the per-side R/L values are merged by
            // resolveSideKeepArmTuning. A null result leaves that side untouched.
            Boolean groupKeepArmTuningRight = resolveSideKeepArmTuning(entry.keepArmTuning, entry.keepArmTuningR);
            Boolean groupKeepArmTuningLeft = resolveSideKeepArmTuning(entry.keepArmTuning, entry.keepArmTuningL);

            // Group physics is pushed into each explicit side that has no physics name of its own;
            // a blank name counts as unset. Sides without a pose instead get their existing stored
            // profile edited and committed, so their current transform is kept.
            if (groupPhysics != null) {
                if (set != null) {
                    if (set.right != null) {
                        if (set.right.physics == null || set.right.physics.isBlank()) {
                            set.right.physics = groupPhysics.name();
                        }
                    }
                    if (set.left != null) {
                        if (set.left.physics == null || set.left.physics.isBlank()) {
                            set.left.physics = groupPhysics.name();
                        }
                    }
                }
                // commitKind follows every in-place edit of a stored kind profile. Without it, the
                // change made through get() is not committed.
                if (set == null || set.right == null) {
                    ToolTuning.Profile profile = ToolTuning.get(kind, false);
                    if (profile != null) {
                        profile.physicsMode = groupPhysics;
                        if (groupSettings != null) {
                            profile.physicsSettings = groupSettings.copy();
                        }
                        ToolTuning.commitKind(kind, false);
                    }
                }
                if (set == null || set.left == null) {
                    ToolTuning.Profile profile = ToolTuning.get(kind, true);
                    if (profile != null) {
                        profile.physicsMode = groupPhysics;
                        if (groupSettings != null) {
                            profile.physicsSettings = groupSettings.copy();
                        }
                        ToolTuning.commitKind(kind, true);
                    }
                }
            }

            // Same pattern as physics: explicit sides take the group value only if their own field
            // is null. Sides without a pose have their stored profile patched and committed.
            if (groupDisableSprintLateralTilt != null) {
                if (set != null) {
                    if (set.right != null && set.right.disableSprintLateralTilt == null) {
                        set.right.disableSprintLateralTilt = groupDisableSprintLateralTilt;
                    }
                    if (set.left != null && set.left.disableSprintLateralTilt == null) {
                        set.left.disableSprintLateralTilt = groupDisableSprintLateralTilt;
                    }
                }
                if (set == null || set.right == null) {
                    ToolTuning.Profile profile = ToolTuning.get(kind, false);
                    if (profile != null) {
                        profile.disableSprintLateralTilt = groupDisableSprintLateralTilt;
                        ToolTuning.commitKind(kind, false);
                    }
                }
                if (set == null || set.left == null) {
                    ToolTuning.Profile profile = ToolTuning.get(kind, true);
                    if (profile != null) {
                        profile.disableSprintLateralTilt = groupDisableSprintLateralTilt;
                        ToolTuning.commitKind(kind, true);
                    }
                }
            }

            // Each side is checked on its own, so a group can set keepArmTuning for one hand and
            // leave the other hand's stored value as it is.
            if (groupKeepArmTuningRight != null || groupKeepArmTuningLeft != null) {
                if (set != null) {
                    if (set.right != null && set.right.keepArmTuning == null && groupKeepArmTuningRight != null) {
                        set.right.keepArmTuning = groupKeepArmTuningRight;
                    }
                    if (set.left != null && set.left.keepArmTuning == null && groupKeepArmTuningLeft != null) {
                        set.left.keepArmTuning = groupKeepArmTuningLeft;
                    }
                }
                if ((set == null || set.right == null) && groupKeepArmTuningRight != null) {
                    ToolTuning.Profile profile = ToolTuning.get(kind, false);
                    if (profile != null) {
                        profile.keepArmTuning = groupKeepArmTuningRight;
                        ToolTuning.commitKind(kind, false);
                    }
                }
                if ((set == null || set.left == null) && groupKeepArmTuningLeft != null) {
                    ToolTuning.Profile profile = ToolTuning.get(kind, true);
                    if (profile != null) {
                        profile.keepArmTuning = groupKeepArmTuningLeft;
                        ToolTuning.commitKind(kind, true);
                    }
                }
            }

            if (groupKeepMainArmTuning != null) {
                if (set != null) {
                    if (set.right != null && set.right.keepTriggerArmTuning == null) {
                        set.right.keepTriggerArmTuning = groupKeepMainArmTuning;
                    }
                    if (set.left != null && set.left.keepTriggerArmTuning == null) {
                        set.left.keepTriggerArmTuning = groupKeepMainArmTuning;
                    }
                }
                if (set == null || set.right == null) {
                    ToolTuning.Profile profile = ToolTuning.get(kind, false);
                    if (profile != null) {
                        profile.keepTriggerArmTuning = groupKeepMainArmTuning;
                        ToolTuning.commitKind(kind, false);
                    }
                }
                if (set == null || set.left == null) {
                    ToolTuning.Profile profile = ToolTuning.get(kind, true);
                    if (profile != null) {
                        profile.keepTriggerArmTuning = groupKeepMainArmTuning;
                        ToolTuning.commitKind(kind, true);
                    }
                }
            }

            // Explicit sides replace the stored profile outright and are then marked detached.
            // Sides that were only patched above are committed but not detached. The side's own
            // values always win; group values fill only fields the side left null.
            if (set != null) {
                if (set.right != null) {
                    ToolTuning.Profile profile = set.right.toTool();
                    if (groupDisableSprintLateralTilt != null && set.right.disableSprintLateralTilt == null) {
                        profile.disableSprintLateralTilt = groupDisableSprintLateralTilt;
                    }
                    if (groupKeepArmTuningRight != null && set.right.keepArmTuning == null) {
                        profile.keepArmTuning = groupKeepArmTuningRight;
                    }
                    if (groupKeepMainArmTuning != null && set.right.keepTriggerArmTuning == null) {
                        profile.keepTriggerArmTuning = groupKeepMainArmTuning;
                    }
                    if (groupPhysics != null && (set.right.physics == null || set.right.physics.isBlank())) {
                        profile.physicsMode = groupPhysics;
                    }
                    // Group physics settings are copied only when the side's final mode equals the
                    // group mode. A side that chose a different mode keeps its own settings.
                    if (groupSettings != null && groupPhysics != null && profile.physicsMode == groupPhysics) {
                        profile.physicsSettings = groupSettings.copy();
                    }
                    ToolTuning.apply(kind, false, profile);
                    ToolTuning.markKindDetached(kind, false);
                }
                if (set.left != null) {
                    ToolTuning.Profile profile = set.left.toTool();
                    if (groupDisableSprintLateralTilt != null && set.left.disableSprintLateralTilt == null) {
                        profile.disableSprintLateralTilt = groupDisableSprintLateralTilt;
                    }
                    if (groupKeepArmTuningLeft != null && set.left.keepArmTuning == null) {
                        profile.keepArmTuning = groupKeepArmTuningLeft;
                    }
                    if (groupKeepMainArmTuning != null && set.left.keepTriggerArmTuning == null) {
                        profile.keepTriggerArmTuning = groupKeepMainArmTuning;
                    }
                    if (groupPhysics != null && (set.left.physics == null || set.left.physics.isBlank())) {
                        profile.physicsMode = groupPhysics;
                    }
                    if (groupSettings != null && groupPhysics != null && profile.physicsMode == groupPhysics) {
                        profile.physicsSettings = groupSettings.copy();
                    }
                    ToolTuning.apply(kind, true, profile);
                    ToolTuning.markKindDetached(kind, true);
                }
            }

            SideSet armSet = entry.armTransforms;
            if (armSet != null) {
                PlayerArmModelLayer.ToolKind armKind = null;
                // Not every item kind has an arm kind with the same name. In that case valueOf
                // throws, armKind stays null, and this group's arm transforms are skipped without
                // error.
                try {
                    armKind = PlayerArmModelLayer.ToolKind.valueOf(kind.name());
                } catch (IllegalArgumentException ignored) {
                }
                if (armKind != null) {
                    if (armSet.right != null) {
                        ArmToolTuning.apply(armKind, false, deserializeKindArmProfileForRuntime(false, armSet.right.toArm()));
                        ArmToolTuning.markKindDetached(armKind, false);
                    }
                    if (armSet.left != null) {
                        ArmToolTuning.apply(armKind, true, deserializeKindArmProfileForRuntime(true, armSet.left.toArm()));
                        ArmToolTuning.markKindDetached(armKind, true);
                    }
                }
            }
        }

        // Runs after the kind loop, so any value it sets for EMPTY_HAND replaces one given under
        // data.item["EMPTY_HAND"].
        if (data.emptyHand != null) {
            if (data.emptyHand.customAnimation != null) {
                ToolTuning.applyGroupAnimation(VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND, data.emptyHand.customAnimation);
            }
            if (data.emptyHand.customItemAnimations != null) {
                ToolTuning.applyGroupItemAnimation(VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND, data.emptyHand.customItemAnimations);
            }
            if (data.emptyHand.betterCombat != null) {
                ToolTuning.applyGroupBetterCombat(VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND, data.emptyHand.betterCombat);
            }
            // The tilt and keep-arm flags for the empty hand take effect only when transforms or
            // physics is also present. On their own, the whole block is skipped.
            if (data.emptyHand.transforms != null || data.emptyHand.physics != null) {
                VanillaFirstPersonItemLayer.ToolKind kind = VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND;
                SideSet set = data.emptyHand.transforms;
                PhysicsEntry physicsEntry = resolvePhysicsEntry(data.emptyHand.physics);
                ToolTuning.PhysicsMode groupPhysics = resolvePhysicsMode(physicsEntry);
                ToolTuning.PhysicsSettings groupSettings = resolvePhysicsSettings(physicsEntry);
                Boolean groupDisableSprintLateralTilt = data.emptyHand.disableSprintLateralTilt;
                Boolean groupKeepMainArmTuning = data.emptyHand.keepTriggerArmTuning;
                Boolean groupKeepArmTuningRight = resolveSideKeepArmTuning(data.emptyHand.keepArmTuning, data.emptyHand.keepArmTuningR);
                Boolean groupKeepArmTuningLeft = resolveSideKeepArmTuning(data.emptyHand.keepArmTuning, data.emptyHand.keepArmTuningL);

                // Mirrors the per-kind steps above for EMPTY_HAND: push values into null side
                // fields, patch and commit sides without a pose, then apply and detach explicit
                // sides.
                if (groupPhysics != null) {
                    if (set != null) {
                        if (set.right != null) {
                            if (set.right.physics == null || set.right.physics.isBlank()) {
                                set.right.physics = groupPhysics.name();
                            }
                        }
                        if (set.left != null) {
                            if (set.left.physics == null || set.left.physics.isBlank()) {
                                set.left.physics = groupPhysics.name();
                            }
                        }
                    }
                    if (set == null || set.right == null) {
                        ToolTuning.Profile profile = ToolTuning.get(kind, false);
                        if (profile != null) {
                            profile.physicsMode = groupPhysics;
                            if (groupSettings != null) {
                                profile.physicsSettings = groupSettings.copy();
                            }
                            ToolTuning.commitKind(kind, false);
                        }
                    }
                    if (set == null || set.left == null) {
                        ToolTuning.Profile profile = ToolTuning.get(kind, true);
                        if (profile != null) {
                            profile.physicsMode = groupPhysics;
                            if (groupSettings != null) {
                                profile.physicsSettings = groupSettings.copy();
                            }
                            ToolTuning.commitKind(kind, true);
                        }
                    }
                }

                if (groupDisableSprintLateralTilt != null) {
                    if (set != null) {
                        if (set.right != null && set.right.disableSprintLateralTilt == null) {
                            set.right.disableSprintLateralTilt = groupDisableSprintLateralTilt;
                        }
                        if (set.left != null && set.left.disableSprintLateralTilt == null) {
                            set.left.disableSprintLateralTilt = groupDisableSprintLateralTilt;
                        }
                    }
                    if (set == null || set.right == null) {
                        ToolTuning.Profile profile = ToolTuning.get(kind, false);
                        if (profile != null) {
                            profile.disableSprintLateralTilt = groupDisableSprintLateralTilt;
                            ToolTuning.commitKind(kind, false);
                        }
                    }
                    if (set == null || set.left == null) {
                        ToolTuning.Profile profile = ToolTuning.get(kind, true);
                        if (profile != null) {
                            profile.disableSprintLateralTilt = groupDisableSprintLateralTilt;
                            ToolTuning.commitKind(kind, true);
                        }
                    }
                }

                if (groupKeepArmTuningRight != null || groupKeepArmTuningLeft != null) {
                    if (set != null) {
                        if (set.right != null && set.right.keepArmTuning == null && groupKeepArmTuningRight != null) {
                            set.right.keepArmTuning = groupKeepArmTuningRight;
                        }
                        if (set.left != null && set.left.keepArmTuning == null && groupKeepArmTuningLeft != null) {
                            set.left.keepArmTuning = groupKeepArmTuningLeft;
                        }
                    }
                    if ((set == null || set.right == null) && groupKeepArmTuningRight != null) {
                        ToolTuning.Profile profile = ToolTuning.get(kind, false);
                        if (profile != null) {
                            profile.keepArmTuning = groupKeepArmTuningRight;
                            ToolTuning.commitKind(kind, false);
                        }
                    }
                    if ((set == null || set.left == null) && groupKeepArmTuningLeft != null) {
                        ToolTuning.Profile profile = ToolTuning.get(kind, true);
                        if (profile != null) {
                            profile.keepArmTuning = groupKeepArmTuningLeft;
                            ToolTuning.commitKind(kind, true);
                        }
                    }
                }

                if (groupKeepMainArmTuning != null) {
                    if (set != null) {
                        if (set.right != null && set.right.keepTriggerArmTuning == null) {
                            set.right.keepTriggerArmTuning = groupKeepMainArmTuning;
                        }
                        if (set.left != null && set.left.keepTriggerArmTuning == null) {
                            set.left.keepTriggerArmTuning = groupKeepMainArmTuning;
                        }
                    }
                    if (set == null || set.right == null) {
                        ToolTuning.Profile profile = ToolTuning.get(kind, false);
                        if (profile != null) {
                            profile.keepTriggerArmTuning = groupKeepMainArmTuning;
                            ToolTuning.commitKind(kind, false);
                        }
                    }
                    if (set == null || set.left == null) {
                        ToolTuning.Profile profile = ToolTuning.get(kind, true);
                        if (profile != null) {
                            profile.keepTriggerArmTuning = groupKeepMainArmTuning;
                            ToolTuning.commitKind(kind, true);
                        }
                    }
                }

                if (set != null) {
                    if (set.right != null) {
                        ToolTuning.Profile profile = set.right.toTool();
                        if (groupDisableSprintLateralTilt != null && set.right.disableSprintLateralTilt == null) {
                            profile.disableSprintLateralTilt = groupDisableSprintLateralTilt;
                        }
                        if (groupKeepArmTuningRight != null && set.right.keepArmTuning == null) {
                            profile.keepArmTuning = groupKeepArmTuningRight;
                        }
                        if (groupKeepMainArmTuning != null && set.right.keepTriggerArmTuning == null) {
                            profile.keepTriggerArmTuning = groupKeepMainArmTuning;
                        }
                        if (groupPhysics != null && (set.right.physics == null || set.right.physics.isBlank())) {
                            profile.physicsMode = groupPhysics;
                        }
                        if (groupSettings != null && groupPhysics != null && profile.physicsMode == groupPhysics) {
                            profile.physicsSettings = groupSettings.copy();
                        }
                        ToolTuning.apply(kind, false, profile);
                        ToolTuning.markKindDetached(kind, false);
                    }
                    if (set.left != null) {
                        ToolTuning.Profile profile = set.left.toTool();
                        if (groupDisableSprintLateralTilt != null && set.left.disableSprintLateralTilt == null) {
                            profile.disableSprintLateralTilt = groupDisableSprintLateralTilt;
                        }
                        if (groupKeepArmTuningLeft != null && set.left.keepArmTuning == null) {
                            profile.keepArmTuning = groupKeepArmTuningLeft;
                        }
                        if (groupKeepMainArmTuning != null && set.left.keepTriggerArmTuning == null) {
                            profile.keepTriggerArmTuning = groupKeepMainArmTuning;
                        }
                        if (groupPhysics != null && (set.left.physics == null || set.left.physics.isBlank())) {
                            profile.physicsMode = groupPhysics;
                        }
                        if (groupSettings != null && groupPhysics != null && profile.physicsMode == groupPhysics) {
                            profile.physicsSettings = groupSettings.copy();
                        }
                        ToolTuning.apply(kind, true, profile);
                        ToolTuning.markKindDetached(kind, true);
                    }
                }
            }
            // Empty-hand arm transforms are applied even when the transform and physics block
            // above was skipped.
            if (data.emptyHand.armTransforms != null) {
                SideSet armSet = data.emptyHand.armTransforms;
                PlayerArmModelLayer.ToolKind armKind = PlayerArmModelLayer.ToolKind.EMPTY_HAND;
                if (armSet.right != null) {
                    ArmToolTuning.apply(armKind, false, deserializeKindArmProfileForRuntime(false, armSet.right.toArm()));
                    ArmToolTuning.markKindDetached(armKind, false);
                }
                if (armSet.left != null) {
                    ArmToolTuning.apply(armKind, true, deserializeKindArmProfileForRuntime(true, armSet.left.toArm()));
                    ArmToolTuning.markKindDetached(armKind, true);
                }
            }
        }

        // Global arm poses are applied after every per-kind arm profile.
        SideSet globalArm = resolveGlobalArm(data);
        if (globalArm != null) {
            if (globalArm.right != null) {
                ArmToolTuning.applyGlobal(false, globalArm.right.toArm());
            }
            if (globalArm.left != null) {
                ArmToolTuning.applyGlobal(true, globalArm.left.toArm());
            }
            // Whenever a global arm pose is present, the global arm mesh is reset for both hands.
            // This must come before the armMesh step below, or the reset would wipe the mesh
            // values it applies.
            ArmMeshTuning.resetGlobal(false);
            ArmMeshTuning.resetGlobal(true);
        }
        
        if (data.armMesh != null) {
            // Only the "global" key of armMesh is read; other keys are ignored.
            SideSet meshSet = data.armMesh.get("global");
            if (meshSet != null) {
                if (meshSet.right != null) {
                    ArmMeshTuning.applyGlobal(false, meshSet.right.toArmMesh());
                }
                if (meshSet.left != null) {
                    ArmMeshTuning.applyGlobal(true, meshSet.left.toArmMesh());
                }
            }
        }

        if (data.chestProxy != null) {
            applyChestProxy(data.chestProxy);
        }
        if (data.fluidProxy != null) {
            applyFluidProxy(data.fluidProxy);
        }
        if (data.enchantParticleProxy != null) {
            applyEnchantParticleProxy(data.enchantParticleProxy);
        }
        if (data.paddleProxy != null) {
            applyPaddleProxy(data.paddleProxy);
        }
        if (data.fishingLineProxy != null) {
            applyFishingLineProxy(data.fishingLineProxy);
        }

        // Item-specific entries are applied last among the tuning steps, so they override custom
        // groups that list the same item.
        if (data.itemSpecific != null) {
            for (Map.Entry<String, SpecificEntry> entry : data.itemSpecific.entrySet()) {
                if (entry == null || entry.getValue() == null) {
                    continue;
                }
                class_2960 id = resolveSpecificItemId(entry.getKey());
                if (id == null) {
                    continue;
                }

                VanillaFirstPersonItemLayer.ToolKind kind = null;
                // An explicit kind name is used if it is a valid constant. An invalid name is
                // silently ignored, and the kind is resolved from the item instead.
                if (entry.getValue().kind != null) {
                    try {
                        kind = VanillaFirstPersonItemLayer.ToolKind.valueOf(entry.getValue().kind);
                    } catch (IllegalArgumentException ignored) {
                    }
                }

                // If the item is not in the registry and no valid kind was given, kind stays null.
                // Transforms, animations and particles for this entry are then dropped, and only
                // the arm transforms below still apply.
                if (kind == null) {
                    class_1792 item = (class_1792) class_7923.field_41178.method_17966(id).orElse(class_1802.field_8162);
                    if (item != class_1802.field_8162) {
                        class_1799 dummyStack = new class_1799(item);
                        kind = ToolKindResolver.resolveItemKind(dummyStack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
                    }
                }

                SideSet transforms = entry.getValue().transforms;
                ToolTuning.Profile right = (transforms != null && transforms.right != null) ? transforms.right.toTool() : null;
                ToolTuning.Profile left = (transforms != null && transforms.left != null) ? transforms.left.toTool() : null;

                Boolean specificDisableSprintLateralTilt = entry.getValue().disableSprintLateralTilt;
                Boolean specificKeepMainArmTuning = entry.getValue().keepTriggerArmTuning;
                Boolean specificKeepArmTuningRight = resolveSideKeepArmTuning(entry.getValue().keepArmTuning, entry.getValue().keepArmTuningR);
                Boolean specificKeepArmTuningLeft = resolveSideKeepArmTuning(entry.getValue().keepArmTuning, entry.getValue().keepArmTuningL);

                if (specificDisableSprintLateralTilt != null) {
                    if (transforms != null) {
                        if (transforms.right != null && transforms.right.disableSprintLateralTilt == null) {
                            if (right != null) {
                                right.disableSprintLateralTilt = specificDisableSprintLateralTilt;
                            }
                        }
                        if (transforms.left != null && transforms.left.disableSprintLateralTilt == null) {
                            if (left != null) {
                                left.disableSprintLateralTilt = specificDisableSprintLateralTilt;
                            }
                        }
                    }
                    
                    // Sides without an explicit pose edit the profile already stored for this id.
                    // This happens before applySpecific runs below, and unlike kind profiles there
                    // is no commit call.
                    if (transforms == null || transforms.right == null) {
                        if (kind != null) {
                            ToolTuning.Profile profile = ToolTuning.getSpecificProfile(id, kind, false);
                            if (profile != null) {
                                profile.disableSprintLateralTilt = specificDisableSprintLateralTilt;
                            }
                        }
                    }
                    if (transforms == null || transforms.left == null) {
                        if (kind != null) {
                            ToolTuning.Profile profile = ToolTuning.getSpecificProfile(id, kind, true);
                            if (profile != null) {
                                profile.disableSprintLateralTilt = specificDisableSprintLateralTilt;
                            }
                        }
                    }
                }

                if (specificKeepArmTuningRight != null || specificKeepArmTuningLeft != null) {
                    if (transforms != null) {
                        // Side fields set in the entry take precedence. The entry-level value
                        // fills only nulls, and only on profiles that were actually built.
                        if (transforms.right != null && transforms.right.keepArmTuning == null && right != null && specificKeepArmTuningRight != null) {
                            right.keepArmTuning = specificKeepArmTuningRight;
                        }
                        if (transforms.left != null && transforms.left.keepArmTuning == null && left != null && specificKeepArmTuningLeft != null) {
                            left.keepArmTuning = specificKeepArmTuningLeft;
                        }
                    }
                    if ((transforms == null || transforms.right == null) && specificKeepArmTuningRight != null && kind != null) {
                        ToolTuning.Profile profile = ToolTuning.getSpecificProfile(id, kind, false);
                        if (profile != null) {
                            profile.keepArmTuning = specificKeepArmTuningRight;
                        }
                    }
                    if ((transforms == null || transforms.left == null) && specificKeepArmTuningLeft != null && kind != null) {
                        ToolTuning.Profile profile = ToolTuning.getSpecificProfile(id, kind, true);
                        if (profile != null) {
                            profile.keepArmTuning = specificKeepArmTuningLeft;
                        }
                    }
                }

                if (specificKeepMainArmTuning != null) {
                    if (transforms != null) {
                        if (transforms.right != null && transforms.right.keepTriggerArmTuning == null && right != null) {
                            right.keepTriggerArmTuning = specificKeepMainArmTuning;
                        }
                        if (transforms.left != null && transforms.left.keepTriggerArmTuning == null && left != null) {
                            left.keepTriggerArmTuning = specificKeepMainArmTuning;
                        }
                    }
                    if ((transforms == null || transforms.right == null) && kind != null) {
                        ToolTuning.Profile profile = ToolTuning.getSpecificProfile(id, kind, false);
                        if (profile != null) {
                            profile.keepTriggerArmTuning = specificKeepMainArmTuning;
                        }
                    }
                    if ((transforms == null || transforms.left == null) && kind != null) {
                        ToolTuning.Profile profile = ToolTuning.getSpecificProfile(id, kind, true);
                        if (profile != null) {
                            profile.keepTriggerArmTuning = specificKeepMainArmTuning;
                        }
                    }
                }

                PhysicsEntry physicsEntry = resolvePhysicsEntry(entry.getValue().physics);
                ToolTuning.PhysicsMode specificPhysics = resolvePhysicsMode(physicsEntry);
                ToolTuning.PhysicsSettings specificSettings = resolvePhysicsSettings(physicsEntry);

                // Here only a null physics name on the side counts as unset. A blank name keeps
                // the side's own mode, unlike the group steps, which treat blank as unset.
                if (specificPhysics != null) {
                    if (right != null && (transforms.right == null || transforms.right.physics == null)) {
                        right.physicsMode = specificPhysics;
                    }
                    if (left != null && (transforms.left == null || transforms.left.physics == null)) {
                        left.physicsMode = specificPhysics;
                    }
                    if (kind != null) {
                        if (transforms == null || transforms.right == null) {
                            ToolTuning.Profile profile = ToolTuning.getSpecificProfile(id, kind, false);
                            if (profile != null) {
                                profile.physicsMode = specificPhysics;
                                if (specificSettings != null) {
                                    profile.physicsSettings = specificSettings.copy();
                                }
                            }
                        }
                        if (transforms == null || transforms.left == null) {
                            ToolTuning.Profile profile = ToolTuning.getSpecificProfile(id, kind, true);
                            if (profile != null) {
                                profile.physicsMode = specificPhysics;
                                if (specificSettings != null) {
                                    profile.physicsSettings = specificSettings.copy();
                                }
                            }
                        }
                    }
                }

                // Settings go only to sides whose final mode equals the entry's mode. A side that
                // kept its own mode is left with its own settings.
                if (specificSettings != null && specificPhysics != null) {
                    if (right != null && right.physicsMode == specificPhysics) {
                        right.physicsSettings = specificSettings.copy();
                    }
                    if (left != null && left.physicsMode == specificPhysics) {
                        left.physicsSettings = specificSettings.copy();
                    }
                }

                // applySpecific is skipped when no kind could be determined.
                if (kind != null) {
                    ToolTuning.applySpecific(id, entry.getValue().customModelData, kind, entry.getValue().renamed, entry.getValue().model, entry.getValue().customAnimation, entry.getValue().customItemAnimations, readCompatParticleEffects(entry.getValue()), entry.getValue().betterCombat, right, left);
                }

                SideSet armTransforms = entry.getValue().armTransforms;
                if (armTransforms != null) {
                    // Arm kind precedence: a valid armKind first, then kind if it names an arm
                    // kind, otherwise AXE. An invalid kind name also falls back to AXE through the
                    // catch block.
                    PlayerArmModelLayer.ToolKind armKind = null;
                    if (entry.getValue().armKind != null) {
                        try {
                            armKind = PlayerArmModelLayer.ToolKind.valueOf(entry.getValue().armKind);
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                    if (armKind == null && entry.getValue().kind != null) {
                        try {
                            armKind = PlayerArmModelLayer.ToolKind.valueOf(entry.getValue().kind);
                        } catch (IllegalArgumentException ignored) {
                            armKind = PlayerArmModelLayer.ToolKind.AXE;
                        }
                    }
                    if (armKind == null) {
                        armKind = PlayerArmModelLayer.ToolKind.AXE;
                    }
                    // Item-specific arm poses go through the FromSource deserializer, whereas the
                    // group arm poses use ForRuntime.
                    ArmToolTuning.Profile armRight = armTransforms.right != null
                        ? deserializeSpecificArmProfileFromSource(armKind, false, armTransforms.right.toArm())
                        : null;
                    ArmToolTuning.Profile armLeft = armTransforms.left != null
                        ? deserializeSpecificArmProfileFromSource(armKind, true, armTransforms.left.toArm())
                        : null;
                    ArmToolTuning.applySpecific(id, armKind, armRight, armLeft);
                }
            }
        }

        // A single refresh after all writes, so the runtime sees one consistent state rather than
        // one that changes after every step.
        ToolTuning.refreshAll();
    }

}
