// Stand-in for the host platform's AlgoX engine: the cluster, which is always this process.
package kd.bos.algox.cluster;

public final class ClusterFactory {

    private static final ClusterFactory FACTORY = new ClusterFactory();

    public static ClusterFactory getFactory() {
        return FACTORY;
    }

    public ClusterClient getClusterClient() {
        return new ClusterClient();
    }

    public static class ClusterClient {

        public boolean isLocal() {
            return true;
        }
    }
}
