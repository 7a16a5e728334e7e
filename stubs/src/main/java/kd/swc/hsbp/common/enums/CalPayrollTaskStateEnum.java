// Stand-in for the host platform: states of a payroll calculation task (taskstatus).
package kd.swc.hsbp.common.enums;

public enum CalPayrollTaskStateEnum {

    AUDIT("7"),
    APPROVALEDING("8"),
    APPROVALED("9"),
    APPROVALED_NOT_PASS("10");

    private final String code;

    CalPayrollTaskStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
