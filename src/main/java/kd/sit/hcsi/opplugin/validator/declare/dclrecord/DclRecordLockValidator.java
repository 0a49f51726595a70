/*
 * A declaration record can be locked when it is neither locked (lockstatus "1") nor discarded
 * (dclstatus "D").
 */
package kd.sit.hcsi.opplugin.validator.declare.dclrecord;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class DclRecordLockValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject record = dataEntity.getDataEntity();
            // Checked before the discard state, so a record that is both locked and discarded is
            // reported only as already locked.
            if ("1".equals(record.getString("lockstatus"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("申报记录“{0}”已锁定，不能重复锁定。", "DclRecordLockValidator_0", "sit-hcsi-opplugin", record.getString("number")));
            } else if ("D".equals(record.getString("dclstatus"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("申报记录“{0}”已废弃，不能锁定。", "DclRecordLockValidator_1", "sit-hcsi-opplugin", record.getString("number")));
            }
        }
    }
}
