// Stand-in for the host platform's Algo engine: how a DataSet is cached.
package kd.bos.algo;

public class CacheHint {

    public static CacheHint getDefault() {
        return new CacheHint();
    }
}
