// Stand-in for the host platform's OperationResult: validation errors, operation errors and the message.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.entity.validate.ValidationErrorInfo;

public class OperationResult {

    private final ValidateResultCollection validateResult = new ValidateResultCollection();
    private final List<IOperateInfo> errorInfos = new ArrayList<>();
    private String message;

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public void addErrorInfo(ValidationErrorInfo info) {
        errorInfos.add(info);
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>(validateResult.getErrors());
        all.addAll(errorInfos);
        return all;
    }

    public boolean isSuccess() {
        return validateResult.errorSize() == 0 && errorInfos.isEmpty();
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * The flag is dropped in this stub, unlike the platform's OperationResult, which keeps it for
     * isShowMessage.
     */
    public void setShowMessage(boolean showMessage) {
    }
}
