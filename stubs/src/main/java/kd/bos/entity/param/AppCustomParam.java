// Stand-in for the host platform's app parameters: which custom parameters of an app to read.
package kd.bos.entity.param;

import java.util.Set;

public class AppCustomParam {

    private final String appId;
    private final Set<String> searchKeySet;

    public AppCustomParam(String appId, Set<String> searchKeySet) {
        this.appId = appId;
        this.searchKeySet = searchKeySet;
    }

    public String getAppId() {
        return appId;
    }

    public Set<String> getSearchKeySet() {
        return searchKeySet;
    }
}
