// Stand-in for the host platform's form show parameter: which form to show, its caption, how it
// opens and whom it calls back on close, the page it opens from and its custom parameters.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class FormShowParameter {

    private String formId;
    private String caption;
    private CloseCallBack closeCallBack;
    private final OpenStyle openStyle = new OpenStyle();
    private String serviceAppId;
    private boolean hasRight;
    private final Map<String, Object> customParams = new HashMap<>();

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public String getFormId() {
        return formId;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public String getRootPageId() {
        // Always null in this stub, unlike the platform, where the parameter of a shown form
        // carries the id of its root page.
        return null;
    }

    public String getServiceAppId() {
        return serviceAppId;
    }

    public void setServiceAppId(String serviceAppId) {
        this.serviceAppId = serviceAppId;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    /** A parameter for the form named by "formId"; the other entries become its custom parameters. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if ("formId".equals(param.getKey())) {
                parameter.setFormId((String) param.getValue());
            } else {
                parameter.setCustomParam(param.getKey(), param.getValue());
            }
        }
        return parameter;
    }
}
