/*
 * Refuses to delete an audited calculation detail (calstatus "2").
 */
package kd.sit.hcsi.opplugin.validator.cal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class SocialInsuranceDeleteCalPersonValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Each entity is checked on its own and an error marks only that entity: in CalJobsTest,
        // 902 is refused while 901 and 903 of the same delete are removed.
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject calPerson = dataEntity.getDataEntity();
            // Only "2" blocks. Details in states "0" and "1" pass, as 901 and 903 in CalJobsTest
            // do.
            if ("2".equals(calPerson.getString("calstatus"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("档案“{0}”的核算明细已审核，不能删除。", "SocialInsuranceDeleteCalPersonValidator_0", "sit-hcsi-opplugin", calPerson.getString("sinsurfilev.number")));
            }
        }
    }
}
