// Stand-in for the host platform: a plain form view that records what code asks of it; nothing is drawn.
package kd.bos.mvc.form;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;

/**
 * Holds a model over one record, a show parameter, a page cache, a parent view and controls by
 * key. What code asks of the view is kept in the public lists and fields below, which a test or
 * the example reads. The lists are safe to read while a worker thread writes them.
 */
public class FormView implements IFormView {

    /** Open views by page id, for {@link #getView(String)}. */
    private static final Map<String, IFormView> VIEWS = new ConcurrentHashMap<>();

    /** A confirmation box that was asked for. */
    public record Confirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
    }

    /** A client action (such as {@code download}) with its parameter. */
    public record ClientAction(String name, Object param) {
    }

    // What code asked of the view.
    public final List<FormShowParameter> shownForms = new CopyOnWriteArrayList<>();
    public final List<String> tipNotifications = new CopyOnWriteArrayList<>();
    public final List<String> errorNotifications = new CopyOnWriteArrayList<>();
    public final List<Confirm> confirms = new CopyOnWriteArrayList<>();
    public final List<ClientAction> clientActions = new CopyOnWriteArrayList<>();
    public final List<String> invokedOperations = new CopyOnWriteArrayList<>();
    public final List<IFormView> sentFormActions = new CopyOnWriteArrayList<>();
    public final List<String> updatedViews = new CopyOnWriteArrayList<>();
    /** The last visibility set for each control key. */
    public final Map<String, Boolean> visible = new ConcurrentHashMap<>();
    public volatile Object returnData;
    public volatile boolean closed;

    private final IPageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new ConcurrentHashMap<>();
    private final IClientViewProxy clientViewProxy =
        (name, param) -> clientActions.add(new ClientAction(name, param));
    private volatile IDataModel model;
    private volatile FormShowParameter formShowParameter = new FormShowParameter();
    private volatile IFormView parentView;
    private volatile IFormView mainView;
    private volatile String pageId;

    public FormView() {
        this(new DynamicObject());
    }

    public FormView(DynamicObject dataEntity) {
        setDataEntity(dataEntity);
        setPageId(UUID.randomUUID().toString().replace("-", ""));
    }

    /** Puts a new model over this record. */
    public void setDataEntity(DynamicObject dataEntity) {
        this.model = new DataModel(dataEntity);
    }

    public void setFormShowParameter(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    public void setMainView(IFormView mainView) {
        this.mainView = mainView;
    }

    /** Sets the page id; the view can then be found by it through {@link #getView(String)}. */
    public void setPageId(String pageId) {
        if (this.pageId != null) {
            VIEWS.remove(this.pageId, this);
        }
        this.pageId = pageId;
        if (pageId != null) {
            VIEWS.put(pageId, this);
        }
    }

    /** Adds a control, found afterwards by its key. */
    public void addControl(Control control) {
        controls.put(control.getKey(), control);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public IFormView getMainView() {
        return mainView;
    }

    @Override
    public IFormView getView(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        return type == IClientViewProxy.class ? (T) clientViewProxy : null;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public void showTipNotification(String message) {
        tipNotifications.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        errorNotifications.add(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        // Only recorded here: no box appears and the listener is never called back, unlike the
        // host, where the user's answer reaches it.
        confirms.add(new Confirm(message, options, listener));
    }

    @Override
    public void invokeOperation(String operationKey) {
        // Only recorded here; unlike the host, the operation is not run.
        invokedOperations.add(operationKey);
    }

    @Override
    public void setReturnData(Object returnData) {
        this.returnData = returnData;
    }

    @Override
    public void close() {
        // Only sets the flag here; the host's view closes the page.
        closed = true;
    }

    @Override
    public void sendFormAction(IFormView view) {
        sentFormActions.add(view);
    }

    @Override
    public void updateView(String key) {
        updatedViews.add(key);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }
}
