// Host stand-in internals: a page cache held in memory.
package standin;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {

    @Override
    public void put(String key, String value) {
    }
}
