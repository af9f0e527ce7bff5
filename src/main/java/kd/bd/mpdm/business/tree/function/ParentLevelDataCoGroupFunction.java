/*
 * Co-groups parent-level rows with the child-level rows grouped with them and emits the parents,
 * setting isleaf to false on those that have at least one child. The result keeps the parent row
 * layout, so later steps read the same fields.
 */
package kd.bd.mpdm.business.tree.function;

import java.util.Iterator;

import kd.bd.mpdm.business.datastream.CommonCoGroupFunction;
import kd.bd.mpdm.business.datastream.RowCollectorAdapter;
import kd.bd.mpdm.business.tree.TreeQueryContext;
import kd.bos.algo.RowMeta;

/**
 * 上级层级数据与下级层级数据协同分组：有下级数据的上级不是叶子
 */
public class ParentLevelDataCoGroupFunction implements CommonCoGroupFunction {

    private static final long serialVersionUID = 2940785167216366283L;

    protected final RowMeta parentRowMeta;
    protected final int isLeafIndex;
    protected final TreeQueryContext treeQueryContext;

    public ParentLevelDataCoGroupFunction(RowMeta parentRowMeta, TreeQueryContext treeQueryContext) {
        this.parentRowMeta = parentRowMeta;
        this.treeQueryContext = treeQueryContext;
        // The isleaf index is resolved once from the parent layout, so that layout must contain an
        // isleaf field.
        this.isLeafIndex = parentRowMeta.getFieldIndex("isleaf");
    }

    /**
     * Every parent row is emitted once. Children without a parent in this group emit nothing.
     */
    @Override
    public void coGroup(Iterator<Object[]> parentValues, Iterator<Object[]> childValues, RowCollectorAdapter collector) {
        // Only whether any child exists is checked, not how many. Parent arrays are changed in
        // place before being collected.
        boolean hasChildren = childValues.hasNext();
        while (parentValues.hasNext()) {
            Object[] values = parentValues.next();
            if (hasChildren) {
                values[isLeafIndex] = false;
            }
            collector.collect(values);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return parentRowMeta;
    }
}
