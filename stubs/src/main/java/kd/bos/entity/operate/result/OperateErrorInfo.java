// Stand-in for the host platform: a message that a validator or an operation reports.
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {

    public static final String ERROR = "Error";

    public static final String FATAL = "FatalError";

    public static final String WARNING = "Warning";

    private final Object pkValue;

    private final String message;

    private final String level;

    public OperateErrorInfo(Object pkValue, String message, String level) {
        this.pkValue = pkValue;
        this.message = message;
        this.level = level;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String getLevel() {
        return level;
    }

    public boolean isError() {
        return !WARNING.equals(level);
    }

    @Override
    public String toString() {
        return level + " " + pkValue + ": " + message;
    }
}
