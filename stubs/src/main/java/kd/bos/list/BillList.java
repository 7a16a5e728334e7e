// Stand-in for the host platform: a list control; holds the filters the user set on the list.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {

    private final List<QFilter> qFilters = new ArrayList<>();

    public BillList(String key) {
        super(key);
    }

    /** Replaces the list's filters (what a user set in the list's filter panel). */
    public void setQFilters(List<QFilter> filters) {
        qFilters.clear();
        qFilters.addAll(filters);
    }

    /** The list's current filters. */
    public FilterParameter generalFilterParameter() {
        return new FilterParameter(new ArrayList<>(qFilters));
    }

    /** The filters of a list, as handed to a query. */
    public static class FilterParameter {

        private final List<QFilter> qFilters;

        public FilterParameter(List<QFilter> qFilters) {
            this.qFilters = qFilters;
        }

        public List<QFilter> getQFilters() {
            return qFilters;
        }
    }
}
