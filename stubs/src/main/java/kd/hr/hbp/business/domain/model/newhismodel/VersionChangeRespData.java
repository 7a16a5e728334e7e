// Stand-in for the host platform: what a version change stored.
package kd.hr.hbp.business.domain.model.newhismodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VersionChangeRespData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Object> newVersionIds = new ArrayList<>();

    /** The ids of the versions stored, in the order given. */
    public List<Object> getNewVersionIds() {
        return newVersionIds;
    }
}
