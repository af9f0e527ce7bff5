// Host stand-in internals: which plug-in the host hands a business event or a queued message to,
// from subscriptions.properties on the class path (shipped with the module).
package standin;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

public final class Subscriptions {

    private static Properties subscriptions;

    private Subscriptions() {
    }

    /** A new instance of the plug-in subscribed under the key, or null when there is none. */
    public static Object newPlugin(String key) {
        try {
            String plugin = subscriptions().getProperty(key);
            return plugin == null ? null : Class.forName(plugin.trim()).getDeclaredConstructor().newInstance();
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** subscriptions.properties, read on first use. */
    private static synchronized Properties subscriptions() throws IOException {
        if (subscriptions == null) {
            Properties loaded = new Properties();
            loaded.load(new StringReader(Metadata.readResource("subscriptions.properties")));
            subscriptions = loaded;
        }
        return subscriptions;
    }
}
