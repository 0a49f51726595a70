/*
 * Checks the effective date (bsed) of each social-insurance file against the employee's employment
 * relation before the operation proceeds. validate skips empty batches, then validateBsed collects
 * all employee IDs and fetches their employment relations in one call through
 * SinsurFileServiceHelper.queryEmpEntRel. It then checks each file in turn. A file fails when its
 * bsed is missing, when no relation is found, or when bsed falls before the relation's start date,
 * and only the first of these failures is reported per file.
 */
package kd.sit.hcsi.opplugin.validator.file;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;
import kd.sit.sitbp.common.util.SITDateTimeUtils;

/**
 * @description 生效日期校验
 */
public class SinsurFileBsedValidator extends AbstractValidator {
    private static final Log LOG = LogFactory.getLog(SinsurFileBsedValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        long startTime = System.currentTimeMillis();
        this.validateBsed();
        LOG.info("SIT_HCSI_SINSURFILE, SinsurFileBsedValidator.validate: size = {}, cost time = {} ", dataEntities.length,
                (System.currentTimeMillis() - startTime));
    }

    /**
     * 校验生效日期
     */
    private void validateBsed() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Only whether the changeSinsurStatus option is present matters here; it picks the wording
        // used for a too-early date, and its value is never read beyond the null check.
        String changeSinSurStatus = this.getOption().getVariableValue("changeSinsurStatus", null);
        List<Long> employeeIds = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject dataEntity = entity.getDataEntity();
            employeeIds.add(dataEntity.getLong("employee.id"));
        }

        Map<Long, List<DynamicObject>> empEntRelMap = SinsurFileServiceHelper.queryEmpEntRel(employeeIds);
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject dataEntity = entity.getDataEntity();
            Date effectDate = dataEntity.getDate("bsed");
            if (effectDate == null) {
                // "生效日期不能为空。"
                this.addFatalErrorMessage(entity, ResManager.loadKDString("生效日期不能为空。",
                        "SinsurFileSaveValidator_4", "sit-hcsi-opplugin"));
                // Skipping to the next file here keeps a null date from reaching the date
                // comparison below.
                continue;
            }

            List<DynamicObject> empEntRel = empEntRelMap.get(dataEntity.getLong("employee.id"));
            if (empEntRel == null || empEntRel.size() == 0) {
                // "未查询到雇佣信息。"
                this.addFatalErrorMessage(entity, ResManager.loadKDString("未查询到雇佣信息。",
                        "SinsurFileSaveValidator_3", "sit-hcsi-opplugin"));
                // Continuing here means a file with no employment relation never reaches the
                // start-date lookup.
                continue;
            }

            // Only the first relation in the returned list is compared; any others for the same
            // employee are ignored.
            Date startDate = empEntRel.get(0).getDate("startdate");

            // Either message includes the start date formatted as year-month-day, so the user sees
            // the earliest date the check accepts.
            if (SITDateTimeUtils.dayBefore(effectDate, startDate)) {
                if (changeSinSurStatus != null) {
                    // "生效日期不能早于雇佣信息开始日期：{0}。"
                    this.addFatalErrorMessage(entity,
                            ResManager.loadKDString("生效日期不能早于雇佣信息开始日期：{0}。",
                                    "SinsurFileSaveValidator_5", "sit-hcsi-opplugin",
                                    SITDateTimeUtils.format(startDate, "yyyy-MM-dd")));
                } else {
                    // "档案基本信息的生效日期不能早于雇佣信息开始日期：{0}。"
                    this.addFatalErrorMessage(entity,
                            ResManager.loadKDString("档案基本信息的生效日期不能早于雇佣信息开始日期：{0}。",
                                    "SinsurFileSaveValidator_0", "sit-hcsi-opplugin",
                                    SITDateTimeUtils.format(startDate, "yyyy-MM-dd")));
                }



            }
        }
    }
}
