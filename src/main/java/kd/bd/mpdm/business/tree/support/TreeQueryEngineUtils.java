/*
 * Answers level questions from a TreeQueryContext.
 */
package kd.bd.mpdm.business.tree.support;

import kd.bd.mpdm.business.tree.TreeQueryContext;

/**
 * 树形查询引擎工具
 */
public class TreeQueryEngineUtils {

    public static boolean isOnlyFirstLevel(TreeQueryContext treeQueryContext) {
        return treeQueryContext.isOnlyFirstLevel();
    }

    /**
     * 是否已达到目标层级；未设置目标层级时始终为false
     */
    public static boolean reachedTargetLevel(int currentLevel, TreeQueryContext treeQueryContext) {
        // Example: a target of 3 gives false at level 2 and true at levels 3 and 4; a target of 0
        // or below is never reached.
        return treeQueryContext.getTargetLevel() > 0 && currentLevel >= treeQueryContext.getTargetLevel();
    }
}
