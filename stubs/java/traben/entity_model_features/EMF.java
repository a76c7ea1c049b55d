// Stand-in for Entity Model Features' EMF: the mod's main class, handing out its config handler.
package traben.entity_model_features;

import traben.entity_model_features.config.EMFConfig;
import traben.tconfig.TConfigHandler;

public class EMF {
    private static final TConfigHandler<EMFConfig> CONFIG = new TConfigHandler<>(new EMFConfig());

    public static TConfigHandler<EMFConfig> config() {
        return CONFIG;
    }
}
