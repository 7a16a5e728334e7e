// Stand-in for the host platform: the callback id (and its owner) answered by a confirmation box.
package kd.bos.form;

public class ConfirmCallBackListener {

    private final String callBackId;

    private final Object owner;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public ConfirmCallBackListener(String callBackId, Object owner) {
        this.callBackId = callBackId;
        this.owner = owner;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public Object getOwner() {
        return owner;
    }
}
