// Stand-in for Entity Model Features' EMFConfig: whether custom model animations skip the first-person hand.
package traben.entity_model_features.config;

public class EMFConfig {
    public boolean preventFirstPersonHandAnimating = false;
}
