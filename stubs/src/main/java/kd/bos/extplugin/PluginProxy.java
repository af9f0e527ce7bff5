// Stand-in for the host platform's extension-point proxy: the plug-in registered for the extension
// point (ext.<point> in subscriptions.properties) replaces the default implementation.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import standin.Subscriptions;

public class PluginProxy<T> {

    private final T plugin;

    private PluginProxy(T plugin) {
        this.plugin = plugin;
    }

    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String extPointName) {
        Object registered = Subscriptions.newPlugin("ext." + extPointName);
        return new PluginProxy<>(registered != null ? type.cast(registered) : defaultImpl);
    }

    /** The results of the call on the registered plug-in, or else on the default implementation. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        if (plugin != null) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
