// Stand-in for the host platform: the progress of a cost allocation run, kept in the app cache.
package kd.swc.hsbp.business.costallocation.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A plain bean (the cache stores it as JSON). Status: 0 started, 1 running, 2 finished; finish
 * counts the files done well, fail the files that failed.
 */
public class CostAllocationProgressInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int total;

    private int finish;

    private int fail;

    private int status;

    private Date startDate;

    private List<String> failList;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getFinish() {
        return finish;
    }

    public void setFinish(int finish) {
        this.finish = finish;
    }

    /** The files that came through: the same count as finish (fail counts the others). */
    public int getSuccess() {
        return finish;
    }

    public int getFail() {
        return fail;
    }

    public void setFail(int fail) {
        this.fail = fail;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public List<String> getFailList() {
        return failList;
    }

    public void setFailList(List<String> failList) {
        this.failList = failList;
    }
}
