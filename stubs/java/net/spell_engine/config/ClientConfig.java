// Stand-in for Spell Engine's ClientConfig: the first-person animations setting.
package net.spell_engine.config;

public class ClientConfig {
    public TriStateAuto firstPersonAnimations = TriStateAuto.AUTO;
}
