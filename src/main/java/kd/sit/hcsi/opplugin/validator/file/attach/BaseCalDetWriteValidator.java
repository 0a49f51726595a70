/*
 * Checks each base-calculation detail before writing. It must not be written already, its
 * calculation must not have failed, its linked insurance file must be in status C or A, and every
 * welfare type in its entry rows must be in status C. Every failed rule adds its own error, so one
 * record can collect several.
 */
package kd.sit.hcsi.opplugin.validator.file.attach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;

/**
 * 一体化计算 写入校验器
 *
 */
public class BaseCalDetWriteValidator extends AbstractValidator {

    public void validate() {
        ExtendedDataEntity[] dataEnts = getDataEntities();
        for (ExtendedDataEntity dataEnt : dataEnts) {
            DynamicObject recordDet = dataEnt.getDataEntity();
            // 写入成功的  不能重复写入
            if ("1".equals(recordDet.getString("writestatus"))) {
                this.addErrorMessage(dataEnt, HCSIErrInfoEnum.BASE_CAL_DET_WRITE_TIP_SUCCESS_WRITE.getErrInfo());
            }
            // 计算失败的  不能写入
            if ("1".equals(recordDet.getString("calculstatus"))) {
                this.addErrorMessage(dataEnt, HCSIErrInfoEnum.BASE_CAL_DET_WRITE_TIP_FAIL_CAL.getErrInfo());
            }
            // 档案状态必须为 C 或 A
            DynamicObject sinsurfile = recordDet.getDynamicObject("sinsurfile");
            // A missing file and a file in another status give the same message.
            if (sinsurfile == null 
                    || !("C".equals(sinsurfile.getString("status")) || "A".equals(sinsurfile.getString("status")))) {
                this.addErrorMessage(dataEnt, HCSIErrInfoEnum.BASE_CAL_DET_WRITE_TIP_FILE_NO_AUDIT.getErrInfo());
            }
            // 险种必须是已审核
            DynamicObjectCollection entryentity = recordDet.getDynamicObjectCollection("entryentity");
            DynamicObject welfaretype = null;
            // One error is added per bad row, so a detail with three unaudited rows gets three
            // identical messages; an empty entry collection passes this rule.
            for (DynamicObject entry :entryentity) {
                welfaretype = entry.getDynamicObject("welfaretype");
                // A row with no welfare type counts as unaudited.
                if (welfaretype != null && "C".equals(welfaretype.getString("status"))) {
                    continue;
                }
                this.addErrorMessage(dataEnt, HCSIErrInfoEnum.BASE_CAL_DET_WRITE_TIP_WELFARETYPE_NO_AUDIT.getErrInfo());
            }
        }
    }
}
