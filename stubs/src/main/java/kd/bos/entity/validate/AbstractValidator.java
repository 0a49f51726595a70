// Stand-in for the host platform's AbstractValidator: the base of every validator of an operation.
package kd.bos.entity.validate;

import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;
    private OperateOption option;
    private String operateKey;
    private String operationName;
    private OperationResult result;
    private Set<ExtendedDataEntity> falseDataEntities;

    /** Called by the operation pipeline before validate(). */
    public void initialize(ExtendedDataEntity[] dataEntities, OperateOption option, String operateKey,
                           String operationName, OperationResult result, Set<ExtendedDataEntity> falseDataEntities) {
        this.dataEntities = dataEntities;
        this.option = option;
        this.operateKey = operateKey;
        this.operationName = operationName;
        this.result = result;
        this.falseDataEntities = falseDataEntities;
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getOperationName() {
        return operationName;
    }

    public OperateOption getOption() {
        return option;
    }

    public Set<ExtendedDataEntity> getFalseDataEntities() {
        return falseDataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, message, ErrorLevel.Error);
    }

    public void addFatalErrorMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, message, ErrorLevel.FatalError);
    }

    public void addMessage(ExtendedDataEntity entity, String message, ErrorLevel level) {
        ValidationErrorInfo info = new ValidationErrorInfo(entity.getBillPkId(), level.toString(), message);
        info.setDataEntityIndex(entity.getDataEntityIndex());
        result.getValidateResult().getErrors().add(info);
        if (level != ErrorLevel.Warning) {
            falseDataEntities.add(entity);
        }
    }
}
