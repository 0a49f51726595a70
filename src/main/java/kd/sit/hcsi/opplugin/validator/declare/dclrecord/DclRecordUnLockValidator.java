/*
 * Only a locked declaration record (lockstatus "1") can be unlocked.
 */
package kd.sit.hcsi.opplugin.validator.declare.dclrecord;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class DclRecordUnLockValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject record = dataEntity.getDataEntity();
            // Any value other than "1", null included, is refused. The discard status is not
            // looked at, so a discarded record that is locked can still be unlocked.
            if (!"1".equals(record.getString("lockstatus"))) {
                // In DeclareJobsTest, DR-01 is refused and DR-02 is unlocked.
                addErrorMessage(dataEntity, ResManager.loadKDString("申报记录“{0}”未锁定，不能解锁。", "DclRecordUnLockValidator_0", "sit-hcsi-opplugin", record.getString("number")));
            }
        }
    }
}
