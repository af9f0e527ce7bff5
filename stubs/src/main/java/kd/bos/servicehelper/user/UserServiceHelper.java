// Stand-in for the host platform's user service: the current user is the bos_user whose id is
// RequestContext's current user id.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class UserServiceHelper {

    private UserServiceHelper() {
    }

    public static DynamicObject getCurrentUser(String selectProperties) {
        // selectProperties is never passed on, so the property list has no effect in this stub,
        // unlike the platform's helper, which loads the current user with just the listed
        // properties.
        return BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
    }
}
