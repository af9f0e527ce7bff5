// Host stand-in internals: which plug-in the host hands a business event, a queued message or an
// extension point to, from the subscriptions.properties files on the class path (shipped with the module).
package standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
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

    /** Every subscriptions.properties on the class path (a module's, a test's), merged, read on first use. */
    private static synchronized Properties subscriptions() throws IOException {
        if (subscriptions == null) {
            Properties loaded = new Properties();
            for (URL url : Collections.list(Subscriptions.class.getClassLoader().getResources("subscriptions.properties"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    loaded.load(reader);
                }
            }
            subscriptions = loaded;
        }
        return subscriptions;
    }
}
