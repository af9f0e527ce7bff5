/*
 * Base for tree queries. executeQuery stores the context in a field that subclasses read, runs
 * doExecuteQuery, and on a RuntimeException calls releaseIfError before rethrowing; an Error
 * bypasses the hook. TreeNode pairs a level number with its data.
 */
package kd.bd.mpdm.business.tree;

/**
 * 树形查询引擎：按上下文逐级查询，结果类型由子类决定
 *
 * @param <T> 查询结果
 */
public abstract class AbstractTreeQueryEngine<T> {

    protected TreeQueryContext treeQueryContext;

    /**
     * Runs the query in the given context. On any failure the engine releases what it holds, and
     * the failure is rethrown.
     */
    public T executeQuery(TreeQueryContext treeQueryContext) {
        // The context lives in an instance field, so one engine instance runs one query at a time.
        this.treeQueryContext = treeQueryContext;
        try {
            return doExecuteQuery();
        } catch (RuntimeException e) {
            releaseIfError();
            throw e;
        }
    }

    protected abstract T doExecuteQuery();

    /**
     * 查询失败时释放资源
     */
    protected void releaseIfError() {
    }

    /**
     * 查询的实体编码
     */
    protected abstract String entityNumber();

    /**
     * 一个层级的数据
     */
    public static class TreeNode<T> {

        private final int level;
        private final T data;

        public TreeNode(int level, T data) {
            this.level = level;
            this.data = data;
        }

        public int getLevel() {
            return level;
        }

        public T getData() {
            return data;
        }
    }
}
