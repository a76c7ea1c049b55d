// Stand-in for Spell Engine's SpellEngineClient: holds the client config object.
package net.spell_engine.client;

import net.spell_engine.config.ClientConfig;

public class SpellEngineClient {
    public static ClientConfig config = new ClientConfig();
}
