// Stand-in for the host platform's ValidationErrorInfo: an error of one row, with its level and message.
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.IOperateInfo;

public class ValidationErrorInfo implements IOperateInfo {

    private Object pkValue;
    private String errorLevel = ErrorLevel.Error.toString();
    private String message;
    private int dataEntityIndex = -1;

    public ValidationErrorInfo() {
    }

    public ValidationErrorInfo(Object pkValue, String errorLevel, String message) {
        this.pkValue = pkValue;
        this.errorLevel = errorLevel;
        this.message = message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    public void setErrorLevel(String errorLevel) {
        this.errorLevel = errorLevel;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public void setDataEntityIndex(int dataEntityIndex) {
        this.dataEntityIndex = dataEntityIndex;
    }
}
