/*
 * Rejects saving base-calculation detail records that were already written (writestatus "1") or
 * that lack a linked basecalrec record. Each check adds its own message, so a record can collect
 * both.
 */
package kd.sit.hcsi.opplugin.validator.file.attach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;

/**
 * 一体化计算 保存校验器
 *
 */
public class BaseCalDetSaveValidator extends AbstractValidator {

    public void validate() {
        ExtendedDataEntity[] dataEnts = getDataEntities();
        for (ExtendedDataEntity dataEnt : dataEnts) {
            DynamicObject  recordDet = dataEnt.getDataEntity();
            // 写入成功的  不能保存
            if ("1".equals(recordDet.getString("writestatus"))) {
                this.addErrorMessage(dataEnt, HCSIErrInfoEnum.BASE_CAL_DET_SAVE_HAV_WRITE.getErrInfo());
            }
            // 必须需要一体化记录
            Object record = recordDet.get("basecalrec");
            // Only null is tested; any non-null value passes.
            if (record == null) {
                this.addErrorMessage(dataEnt, HCSIErrInfoEnum.BASE_CAL_DET_SAVE_RECORD_NOT_EXIST.getErrInfo());
            }
        }
    }
}
