// Stand-in for the TConfig library's TConfigHandler (shipped with Entity Model Features): holds one live config object.
package traben.tconfig;

public class TConfigHandler<T> {
    private final T config;

    public TConfigHandler(T config) {
        this.config = config;
    }

    public T getConfig() {
        return config;
    }
}
