package punchy.client.input;

import punchy.client.state.InspectStateMachine;
import punchy.platform.Services;

/**
 * The animation keys: the inspect key (I by default), which InspectStateMachine reads each tick.
 */
public final class AnimationKeybinds {
    private AnimationKeybinds() {
    }

    public static void register() {
        Services.CLIENT.registerKeyMapping(InspectStateMachine.INSPECT_KEY);
    }
}
