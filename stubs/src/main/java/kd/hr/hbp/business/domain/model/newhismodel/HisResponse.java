// Stand-in for the host platform: the answer of a history (versioning) call.
package kd.hr.hbp.business.domain.model.newhismodel;

import java.io.Serializable;

public class HisResponse<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String errorMessage;

    private final T data;

    public HisResponse(T data, String errorMessage) {
        this.data = data;
        this.errorMessage = errorMessage;
    }

    /** Null when the call succeeded. */
    public String getErrorMessage() {
        return errorMessage;
    }

    public T getData() {
        return data;
    }
}
