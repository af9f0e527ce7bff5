/*
 * Turns each first-level row of a tree into a row of the result layout. It copies the row's values
 * in order, then sets the parent id and level to the constructor's values and marks the row as a
 * leaf. Field positions are looked up once, when the function is built, and reused for every row.
 * Subclasses can change each row through onMap, which runs after those fixed fields are set.
 */
package kd.bd.mpdm.business.tree.function;

import kd.bd.mpdm.business.tree.TreeQueryContext;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;

public class GenericFirstLevelDataInitFunction extends MapFunction {

	private static final long serialVersionUID = 1721424076634372167L;

	protected final int pidIndex;
	protected final int levelIndex;
	protected final int isLeafIndex;
	protected final int longNumberIndex;

	protected final int pid;
	protected final int level;
	protected final RowMeta rowMeta;
	protected final TreeQueryContext treeQueryContext;

	/**
	 * 初始化一级节点数据：复制原行，并设置pid、level和叶子标识
	 * 
	 * @param pid
	 * @param level
	 * @param rowMeta
	 * @param treeQueryContext
	 */
	public GenericFirstLevelDataInitFunction(int pid, int level, RowMeta rowMeta,
			TreeQueryContext treeQueryContext) {
		this.pid = pid;
		this.level = level;
		this.rowMeta = rowMeta;
		this.treeQueryContext = treeQueryContext;
		// Positions are resolved from the result layout, not from the input row, so they index
		// into newValues in map.
		this.pidIndex = rowMeta.getFieldIndex("pid");
		this.levelIndex = rowMeta.getFieldIndex("level");
		this.isLeafIndex = rowMeta.getFieldIndex("isLeaf");
		this.longNumberIndex = rowMeta.getFieldIndex("longnumber");
	}

	@Override
	public Object[] map(Row row) {
		Object[] values = RowUtil.toArray(row);
		// The array is sized by the result layout, not by the input row. When rowMeta has more
		// fields than the row, the trailing slots stay null; a 6-field row in an 8-field layout
		// leaves the last two empty.
		Object[] newValues = new Object[rowMeta.getFieldCount()];
		System.arraycopy(values, 0, newValues, 0, values.length);
		newValues[pidIndex] = pid;
		newValues[levelIndex] = level;
		newValues[isLeafIndex] = true;
		onMap(newValues);
		return newValues;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	protected void onMap(Object[] values) {
	}
}
