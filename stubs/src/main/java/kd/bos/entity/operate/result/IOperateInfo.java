// Stand-in for the host platform's IOperateInfo: one message of an operation's result.
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    Object getPkValue();

    String getMessage();

    /** The position of the row among the operation's rows, or -1. */
    int getDataEntityIndex();
}
