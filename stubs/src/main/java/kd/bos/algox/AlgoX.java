// Stand-in for the host platform's AlgoX engine (distributed jobs): a job session runs in this
// process on the stand-in Algo engine when it is committed.
package kd.bos.algox;

public final class AlgoX {

    private AlgoX() {
    }

    public static JobSession createSession(String jobName, String jobTitle) {
        return new JobSession();
    }
}
