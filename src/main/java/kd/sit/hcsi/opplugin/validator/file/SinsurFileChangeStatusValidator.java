/*
 * Validates a request to change the insurance status (sinsurstatus) of social-insurance files.
 * validate returns at once on an empty batch, then runs two independent checks in order, so one
 * file can collect both errors. validateFileStatus accepts only files whose status field is "A" or
 * "C". validateFileNumber loads the stored copies of the files by ID and rejects any file whose
 * requested sinsurstatus equals the one already stored, and getSinsurStatusDesc turns that code
 * into a localized label for the error text.
 */
package kd.sit.hcsi.opplugin.validator.file;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;
import kd.sit.hcsi.common.constants.SinsurFileConstants;

/**
 * @description 档案参保状态调整校验
 */
public class SinsurFileChangeStatusValidator extends AbstractValidator implements SinsurFileConstants {
    private static final Log LOG = LogFactory.getLog(SinsurFileChangeStatusValidator.class);

    @Override
    public void validate() {
        long startTime = System.currentTimeMillis();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        this.validateFileStatus(dataEntities);
        this.validateFileNumber(dataEntities);
        LOG.info("SIT_HCSI_SINSURFILE, SinsurFileChangeStatusValidator.validate: size = {}, cost time = {} ", dataEntities.length,
                (System.currentTimeMillis() - startTime));
    }

    /**
     * 校验数据状态是否允许调整参保状态
     */
    private void validateFileStatus(ExtendedDataEntity[] dataEntities) {
        // Repeats the caller's guard so the method also holds up when called on its own.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String fileStatus = dataEntity.getString("status");
            // Any other value, including a null status, fails this check.
            if (!("A".equals(fileStatus) || "C".equals(fileStatus))) {
                // 数据状态不是A或C，不能调整参保状态
                this.addFatalErrorMessage(extendedDataEntity,
                        HCSIErrInfoEnum.FILE_CHANGE_INSURE_STATUS.getErrInfo());
            }
        }
    }

    /**
     * 校验档案新旧参保状态是否相等
     */
    private void validateFileNumber(ExtendedDataEntity[] dataEntities) {
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        List<Long> fileIds = new ArrayList<>(dataEntities.length);
        for (int i = 0; i < dataEntities.length; i++) {
            ExtendedDataEntity extendedDataEntity = dataEntities[i];
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            fileIds.add(dataEntity.getLong("id"));
        }

        // 查询数据库的档案
        DynamicObject[] queryResult = SinsurFileServiceHelper.queryFile(fileIds);
        if (queryResult == null || queryResult.length == 0) {
            // With no stored files there is nothing to compare, so every file passes this check.
            return;
        }

        // Keying the stored files by ID lets each submitted file find its stored counterpart
        // directly.
        Map<Long, DynamicObject> dbFileMap = new HashMap<>(queryResult.length);
        for (int i = 0; i < queryResult.length; i++) {
            DynamicObject dynamicObject = queryResult[i];
            dbFileMap.put(dynamicObject.getLong("id"), dynamicObject);
        }

        for (int i = 0; i < dataEntities.length; i++) {
            ExtendedDataEntity extendedDataEntity = dataEntities[i];
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            Long key = dataEntity.getLong("id");
            DynamicObject dbFileDy = dbFileMap.get(key);

            // 如果数据库参保状态与调整后参保状态相等，则提示
            if (dbFileDy != null && dbFileDy.getString("sinsurstatus").equals(dataEntity.getString("sinsurstatus"))) {
                // "调整后参保状态不能等于当前参保状态【{0}】。"
                this.addFatalErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("调整后参保状态不能等于当前参保状态【{0}】。",
                                "SinsurFileChangeStatusValidator_0", "sit-hcsi-opplugin",
                                this.getSinsurStatusDesc(dataEntity.getString("sinsurstatus"))));
            }
        }
    }

    /**
     * 参保状态
     * {"正常缴纳":"normal"
     * "停止缴纳":"seal"
     * }
     */
    private String getSinsurStatusDesc(String sinsurStatus) {
        // Maps the two known codes to localized labels; any other code is returned unchanged, so
        // the message still shows something.
        switch (sinsurStatus) {
            case "normal":
                // "正常缴纳"
                return ResManager.loadKDString("正常缴纳", "SinsurFileChangeStatusValidator_1", "sit-hcsi-opplugin");
            case "seal":
                // "停止缴纳"
                return ResManager.loadKDString("停止缴纳", "SinsurFileChangeStatusValidator_2", "sit-hcsi-opplugin");
            default:
                return sinsurStatus;
        }

    }
}
