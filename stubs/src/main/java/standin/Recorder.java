// Host stand-in internals: what the host was asked to do that leaves no row behind (operations of
// other modules, published messages), in order, for the start to print and tests to read.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Recorder {

    private static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

    private Recorder() {
    }

    public static void record(String call) {
        CALLS.add(call);
    }

    public static List<String> calls() {
        return new ArrayList<>(CALLS);
    }

    public static void clear() {
        CALLS.clear();
    }
}
