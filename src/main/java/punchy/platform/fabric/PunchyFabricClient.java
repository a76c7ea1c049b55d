/*
 * Fabric calls onInitializeClient once when the client starts. It only forwards to
 * PunchyClient.init, so all client setup lives there.
 */
package punchy.platform.fabric;

import net.fabricmc.api.ClientModInitializer;

import punchy.client.PunchyClient;

/**
 * The client entrypoint named in fabric.mod.json.
 */
public final class PunchyFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        PunchyClient.init();
    }
}
