/*
 * Serializable settings for one tree query, fixed at construction: an id, the maximum level, the
 * first-level flag and a target level. TreeQueryEngineUtils reads the flag and the target level,
 * and nothing here checks the values.
 */
package kd.bd.mpdm.business.tree;

import java.io.Serializable;

/**
 * 树形查询上下文
 */
public class TreeQueryContext implements Serializable {

    private static final long serialVersionUID = -3518843457101625467L;

    private final String contextId;
    private final int maxLevel;
    private final boolean onlyFirstLevel;
    /**
     * 目标层级，0表示不限
     */
    private final int targetLevel;

    public TreeQueryContext(String contextId, int maxLevel, boolean onlyFirstLevel, int targetLevel) {
        this.contextId = contextId;
        this.maxLevel = maxLevel;
        this.onlyFirstLevel = onlyFirstLevel;
        this.targetLevel = targetLevel;
    }

    public String getContextId() {
        return contextId;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public boolean isOnlyFirstLevel() {
        return onlyFirstLevel;
    }

    public int getTargetLevel() {
        return targetLevel;
    }
}
