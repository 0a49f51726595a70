/*
 * Rejects social-insurance files that lack either an assignment or an empposorgrel reference,
 * reporting one error per file and logging the batch size and the time taken.
 */
package kd.sit.hcsi.opplugin.validator.file;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SinsurFileEmployeeValidator extends AbstractValidator {
    private static final Log LOG = LogFactory.getLog(SinsurFileEmployeeValidator.class);

    @Override
    public void validate() {
        long startTime = System.currentTimeMillis();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // An empty batch simply leaves the loop without errors.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // A file missing both references still gets only one error, since the two conditions
            // share a single check.
            if (dataEntity.getDataEntity().getDynamicObject("assignment") == null
                || dataEntity.getDataEntity().getDynamicObject("empposorgrel") == null) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("员工无主组织分配或无主任职，请检查员工信息。",
                    "SinsurFileEmployeeValidator_1", "sit-hcsi-opplugin"));
            }
        }
        LOG.info("SIT_HCSI_SINSURFILE, SinsurFileEmployeeValidator.validate: size = {}, cost time = {} ", dataEntities.length,
            (System.currentTimeMillis() - startTime));
    }


}
