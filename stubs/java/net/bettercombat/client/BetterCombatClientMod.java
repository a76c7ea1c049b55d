// Stand-in for Better Combat's BetterCombatClientMod: holds the client config object.
package net.bettercombat.client;

import net.bettercombat.config.ClientConfig;

public class BetterCombatClientMod {
    public static ClientConfig config = new ClientConfig();
}
