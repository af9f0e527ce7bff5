// Stand-in for the host platform's organisation-relation service: the default related
// organisation of one organisation (the relation marked default, else the first), or 0.
package kd.bos.org.service;

import java.util.Map;

import kd.bos.org.model.OrgRelationParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgRelationService {

    public long getDefaultOrgRelation(OrgRelationParam param) {
        long defaultOrg = 0L;
        for (Map<Long, Map<String, Object>> related : OrgUnitServiceHelper.getMultiOrgRelation(param).values()) {
            for (Map.Entry<Long, Map<String, Object>> org : related.entrySet()) {
                if (defaultOrg == 0L || "true".equals(org.getValue().get("isDefault"))) {
                    defaultOrg = org.getKey();
                }
            }
        }
        return defaultOrg;
    }
}
