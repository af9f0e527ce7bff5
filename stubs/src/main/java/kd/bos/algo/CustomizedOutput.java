// Stand-in for the host platform's Algo engine: an output that receives the rows of a job.
package kd.bos.algo;

import java.io.Serializable;

public interface CustomizedOutput extends Serializable {

    void open();

    void write(Object[] values);

    void close();
}
