// Stand-in for the host platform: a bill form's view (a plain recording view).
package kd.bos.mvc.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView {

    public BillView() {
        super();
    }

    /** A view of the bill form {@code formId} over the given record. */
    public BillView(String formId, DynamicObject dataEntity) {
        super(dataEntity);
        getFormShowParameter().setFormId(formId);
    }

    /** The bill form's id, from the show parameter. */
    public String getFormId() {
        return getFormShowParameter().getFormId();
    }
}
