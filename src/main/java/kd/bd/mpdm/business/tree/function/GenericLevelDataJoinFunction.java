/*
 * Builds one tree level by joining child rows (left) to parent rows (right). Each child row is
 * copied into the result layout, given the fixed level, marked as a leaf and linked to its parent
 * by taking the parent's rowid as its pid. onJoin then lets subclasses adjust the row using the
 * parent's values.
 */
package kd.bd.mpdm.business.tree.function;

import java.util.Arrays;

import kd.bd.mpdm.business.datastream.CommonJoinFunction;
import kd.bd.mpdm.business.tree.TreeQueryContext;
import kd.bos.algo.RowMeta;

public class GenericLevelDataJoinFunction extends CommonJoinFunction {

	private static final long serialVersionUID = -2247524029892345362L;
	protected final int pidIndex;
	protected final int rowIdIndex;
	protected final int levelIndex;
	protected final int isLeafIndex;
	protected final int longNumberIndex;
	protected final int level;
	protected final RowMeta rowMeta;
	protected final TreeQueryContext treeQueryContext;

	public GenericLevelDataJoinFunction(TreeQueryContext treeQueryContext, int level, RowMeta rowMeta) {
		this.level = level;
		this.rowMeta = rowMeta;
		this.treeQueryContext = treeQueryContext;
		this.pidIndex = rowMeta.getFieldIndex("pid");
		this.rowIdIndex = rowMeta.getFieldIndex("rowid");
		this.levelIndex = rowMeta.getFieldIndex("level");
		this.isLeafIndex = rowMeta.getFieldIndex("isleaf");
		this.longNumberIndex = rowMeta.getFieldIndex("longnumber");
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	protected Object[] join(Object[] leftValues, Object[] rightValues) {
		// Arrays.copyOf pads with null when the layout is longer than the left row, and drops
		// trailing values when it is shorter.
		Object[] newValues = Arrays.copyOf(leftValues, rowMeta.getFieldCount());
		newValues[levelIndex] = level;
		newValues[isLeafIndex] = true;
		// The parent row is read at rowIdIndex, which comes from rowMeta, so the right-hand row
		// must hold rowid at the same position as the result layout.
		newValues[pidIndex] = rightValues[rowIdIndex];
		onJoin(newValues, rightValues);
		return newValues;
	}

	protected void onJoin(Object[] values, Object[] parentValues) {

	}

}
