// Stand-in for Better Combat's ClientConfig: the first-person animations setting.
package net.bettercombat.config;

public class ClientConfig {
    public TriStateAuto firstPersonAnimations = TriStateAuto.AUTO;
}
