// Stand-in for the host platform's Algo engine: a source of rows for Algo.createDataSet and AlgoX.
package kd.bos.algo;

import java.io.Serializable;

public interface Input extends Serializable {
}
