// Stand-in for the host platform's extension-point proxy: the plug-ins of an extension point are
// the classes subscribed under "ext.<point>" in subscriptions.properties (none when absent).
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import standin.Subscriptions;

public class PluginProxy<T> {

    private final List<T> plugins = new ArrayList<>();

    public static <T> PluginProxy<T> create(Class<T> type, String extensionPoint) {
        PluginProxy<T> proxy = new PluginProxy<>();
        Object plugin = Subscriptions.newPlugin("ext." + extensionPoint);
        if (plugin != null) {
            proxy.plugins.add(type.cast(plugin));
        }
        return proxy;
    }

    /** Calls every plug-in; the last one's answer counts (null when there is none). */
    public <R> R callReplace(Function<T, R> call) {
        R result = null;
        for (T plugin : plugins) {
            result = call.apply(plugin);
        }
        return result;
    }

    /** Every plug-in's answer, in order; empty when there is none. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
