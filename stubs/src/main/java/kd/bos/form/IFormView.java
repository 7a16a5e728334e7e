// Stand-in for the host platform: a form's view as plug-ins and helpers see it.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    String getPageId();

    IFormView getParentView();

    IFormView getMainView();

    /** The open view with this page id, or null. */
    IFormView getView(String pageId);

    /** The control with this key, or null. */
    <T extends Control> T getControl(String key);

    /** A service of the view, such as {@link IClientViewProxy}; null when there is none. */
    <T> T getService(Class<T> type);

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void invokeOperation(String operationKey);

    void setReturnData(Object returnData);

    void close();

    void sendFormAction(IFormView view);

    void updateView(String key);

    void setVisible(Boolean visible, String... keys);
}
