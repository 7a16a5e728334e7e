// Stand-in for the host platform: a list form's view (a plain recording view with selected rows and a list control).
package kd.bos.mvc.list;

import java.util.Arrays;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

/** Its list control has the key {@code billlistap}. */
public class ListView extends FormView implements IListView {

    private final BillList billList = new BillList("billlistap");

    private volatile String billFormId;

    private volatile ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public ListView() {
        this(null);
    }

    /** A list of the entity {@code billFormId}. */
    public ListView(String billFormId) {
        super();
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(billFormId);
        setFormShowParameter(parameter);
        this.billFormId = billFormId;
        addControl(billList);
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
    }

    /** Sets the filters the user set on the list (read through the {@code billlistap} control). */
    public void setListFilter(QFilter... filters) {
        billList.setQFilters(Arrays.asList(filters));
    }

    @Override
    public String getBillFormId() {
        return billFormId;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }
}
