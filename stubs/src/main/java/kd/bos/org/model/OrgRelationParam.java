// Stand-in for the host platform's organisation-relation query: the organisations asked about,
// the two function views of the delegation, and which side is wanted ("fromorg": the delegating
// organisations of the given ones; otherwise the organisations they delegate to).
package kd.bos.org.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OrgRelationParam {

    private List<Long> orgIds = new ArrayList<>();
    private String fromViewType;
    private String toViewType;
    private String directViewType;
    private boolean includeSelf;

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public void setOrgId(Long orgId) {
        this.orgIds = new ArrayList<>(Collections.singletonList(orgId));
    }

    public String getFromViewType() {
        return fromViewType;
    }

    public void setFromViewType(String fromViewType) {
        this.fromViewType = fromViewType;
    }

    public String getToViewType() {
        return toViewType;
    }

    public void setToViewType(String toViewType) {
        this.toViewType = toViewType;
    }

    public String getDirectViewType() {
        return directViewType;
    }

    public void setDirectViewType(String directViewType) {
        this.directViewType = directViewType;
    }

    public void setIncludeSelf(boolean includeSelf) {
        this.includeSelf = includeSelf;
    }
}
