// Stand-in for the host platform: the parameters a form is opened with.
package kd.bos.form;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class FormShowParameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new HashMap<>();
    private String formId;
    private CloseCallBack closeCallBack;

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /**
     * The page id is dropped here; the platform's parameter keeps it for getPageId.
     */
    public void setPageId(String pageId) {
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
}
