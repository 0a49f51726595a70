/*
 * Blocks recalculation of base-calculation detail records that were already written (writestatus
 * "1") or that have no linked insurance file. Both checks run on their own, so one record can get
 * two errors, and the loop never stops early.
 */
package kd.sit.hcsi.opplugin.validator.file.attach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;

/**
 * 一体化计算 重新计算校验器
 *
 */
public class BaseCalDetRecalculateValidator extends AbstractValidator {

    public void validate() {
        ExtendedDataEntity[] dataEnts = getDataEntities();
        for (ExtendedDataEntity dataEnt : dataEnts) {
            DynamicObject recordDet = dataEnt.getDataEntity();
            // 二次校验，不能重新计算已写入的数据  写入成功
            if ("1".equals(recordDet.getString("writestatus"))) {
                this.addErrorMessage(dataEnt, HCSIErrInfoEnum.BASE_CAL_DET_WRITE_SUCCESS_NO_CAL.getErrInfo());
            }
            // 二次校验，必须需要档案存在
            Object file = recordDet.get("sinsurfile");
            // Only a null link is tested; an existing link is not loaded or checked further here.
            if (file == null) {
                this.addErrorMessage(dataEnt, HCSIErrInfoEnum.BASE_CAL_DET_WRITE_FILE_NOT_EXIST.getErrInfo());
            }
        }
    }
}
