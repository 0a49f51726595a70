/*
 * Blocks deletion of repay detail records whose repay status is "repaid", adding one localized
 * error for each such record; records with any other status, or with no status, pass.
 */
package kd.sit.hcsi.opplugin.validator.declare.repay;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public final class SinSurRePayDetDeleteValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            String repayStatus = dynamicObject.getString("repaystatus");
            // Calling equals on the constant means a null status does not throw and is simply let
            // through.
            if ("repaid".equals(repayStatus)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("补缴状态为\"已补缴\"，不可操作\"删除\"。", "SinSurRePayDetDeleteValidator_0", "sit-hcsi-opplugin"));
            }
        }
    }
}
