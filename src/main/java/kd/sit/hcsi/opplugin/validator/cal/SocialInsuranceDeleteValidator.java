/*
 * Refuses to delete a calculation task that already has calculation details (personcount > 0).
 */
package kd.sit.hcsi.opplugin.validator.cal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class SocialInsuranceDeleteValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject task = dataEntity.getDataEntity();
            // Any positive count blocks. In CalJobsTest, T-1 with 2 is refused, while T-2 with 0
            // is deleted along with its dependent rows.
            if (task.getInt("personcount") > 0) {
                // The message names the task by its number field, and the error is tied to this
                // entity alone.
                addErrorMessage(dataEntity, ResManager.loadKDString("计算任务“{0}”已有核算明细，不能删除。", "SocialInsuranceDeleteValidator_0", "sit-hcsi-opplugin", task.getString("number")));
            }
        }
    }
}
