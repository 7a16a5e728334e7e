// Stand-in for the host platform: a list form's view.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    ListSelectedRowCollection getSelectedRows();

    /** The entity the list shows. */
    String getBillFormId();
}
