// Stand-in for the host platform's coding rule service: an entity's rule is a row of the stand-in
// entity standin_coderule (entitynumber, prefix, seq); a number is the prefix and the next seq.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class CodeRuleServiceHelper {

    private CodeRuleServiceHelper() {
    }

    /** The next number of the entity's rule, or null when the entity has no rule. */
    public static synchronized String getNumber(String entityNumber, DynamicObject bill, String orgId) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingleFromCache("standin_coderule", "prefix,seq",
                new QFilter("entitynumber", "=", entityNumber).toArray());
        if (rule == null) {
            return null;
        }
        rule.set("seq", rule.getLong("seq") + 1);
        SaveServiceHelper.save(new DynamicObject[]{rule});
        return rule.getString("prefix") + rule.getLong("seq");
    }
}
