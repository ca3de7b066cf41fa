// Stand-in for the host platform: the view of an open form, as a plug-in sees it.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    String getEntityId();

    String getPageId();

    void showForm(FormShowParameter parameter);

    void showSuccessNotification(String message);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void invokeOperation(String operationKey);

    void setEnable(Boolean enable, String... keys);

    void updateView();

    void cacheFormShowParameter();

    <T extends Control> T getControl(String key);
}
