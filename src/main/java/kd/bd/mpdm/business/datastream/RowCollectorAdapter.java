/*
 * Gives the common functions a collector over plain value arrays and passes each array unchanged
 * to the wrapped Algo Collector.
 */
package kd.bd.mpdm.business.datastream;

import kd.bos.algo.Collector;

/**
 * 行收集器：函数输出的行交给底层的Collector
 */
public class RowCollectorAdapter {

    private final Collector collector;

    public RowCollectorAdapter(Collector collector) {
        this.collector = collector;
    }

    public void collect(Object[] values) {
        collector.collect(values);
    }
}
