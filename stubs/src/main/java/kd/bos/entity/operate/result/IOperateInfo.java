// Stand-in for the host platform: one message of an operation, with its record's pk.
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    Object getPkValue();

    String getMessage();

    String getLevel();
}
