/*
 * Validates audit and unaudit of social insurance detail rows, and sets calstatus directly on each
 * row that passes. The status of the task referenced by the first entity is read once and applied
 * to every entity.
 */
package kd.sit.hcsi.opplugin.validator.cal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 *
 * 社保明细-审核/反审核校验
 */
public class SocialInsuranceAuditCalPersonValidator extends AbstractValidator {


    @Override
    public void validate() {
        String opKey = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length==0) {
            return;
        }

        // Only the first entity's task is looked up, so its status governs the whole batch.
        long taskId = dataEntities[0].getDataEntity().getLong("sinsurtask.id");
        HRBaseServiceHelper taskHelper = HRBaseServiceHelper.create("hcsi_sinsurtask");
        DynamicObject taskDy = taskHelper.queryOriginalOne("taskstatus", taskId);
        String taskStatus = taskDy.getString("taskstatus");

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject detailDy = extendedDataEntity.getDataEntity();
            String calStatus = detailDy.getString("calstatus");
            String pushStatus = detailDy.getString("pushstatus");
            // Task status "1", which the close validator treats as closed, blocks both operations
            // for every row.
            if (SITStringUtils.equals(taskStatus, "1")) {
                addErrorMessage(extendedDataEntity, HCSIErrInfoEnum.CANNOT_AUDIT_OR_UNAUDIT_PERSON.getErrInfo(getOperationName()));
            } else if (SITStringUtils.equals(opKey, "donothing_audit")) {
                if (SITStringUtils.equals(calStatus, "0")) {
                    detailDy.set("calstatus", "2");
                } else{
                    addErrorMessage(extendedDataEntity, HCSIErrInfoEnum.AUDIT_FAILED_FOR_PERSON_OP.getErrInfo());
                }
            } else {
                // Any operation key other than "donothing_audit" is handled as unaudit. It is
                // allowed only from calstatus "2" with pushstatus "notpush" or empty, and it
                // returns the row to "0".
                boolean valid = SITStringUtils.equals(calStatus, "2")
                        && (SITStringUtils.equals(pushStatus, "notpush") || SITStringUtils.isEmpty(pushStatus));
                if (valid) {
                    detailDy.set("calstatus", "0");
                } else{
                    addErrorMessage(extendedDataEntity, HCSIErrInfoEnum.UNAUDIT_FAILED_FOR_PERSON_OP.getErrInfo());
                }

            }
        }
    }


}
