// Host stand-in internals: the page cache. Nothing in the module reads a value back, so what is put
// is not kept.
package standin;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {

    @Override
    public void put(String key, String value) {
    }
}
