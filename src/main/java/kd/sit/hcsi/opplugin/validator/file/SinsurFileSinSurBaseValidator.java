/*
 * Checks that no welfare type in the files being operated on is already insured in another file
 * over the same period, and adds one error to each offending file. The entities are copied into a
 * list. The confirm-status operation first forces each end date to the system maximum. Audit
 * requests on files already in status C are then dropped, and the rest go to SIBaseHelper in one
 * batch. Results come back keyed by boid and are matched to the original entities, so the same
 * skip rule is applied in both passes.
 */
package kd.sit.hcsi.opplugin.validator.file;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.file.attach.SIBaseHelper;

/**
 * hcsi_sinsurfile - 险种基数校验器，控制同一险种在相同时间段内重复参保
 */
public class SinsurFileSinSurBaseValidator extends AbstractValidator {
    private static final Log LOG = LogFactory.getLog(SinsurFileSinSurBaseValidator.class);

    @Override
    public void validate() {
        long startTime = System.currentTimeMillis();
        // This is a new list, so removeIf below shrinks only it and not dataEntities; the
        // DynamicObjects inside are shared, though, so set calls change the real entities.
        List<DynamicObject> sinSurFileDys = Arrays.stream(this.dataEntities).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        String operateKey = this.getOperateKey();
        if (HRStringUtils.equals("do_changesinsurstatusconfirm", operateKey)) {
            // 参保状态改变确认,设置结束日期为系统最大日期
            for (DynamicObject sinSurFileDy : sinSurFileDys) {
                // The shared entity is changed, so the check below and the later operation both
                // see the system maximum as the end date.
                sinSurFileDy.set("bsled", HRDateTimeUtils.getSysMaxDate());
            }
        }
        // 过滤掉 审核操作但状态为已审核的档案
        sinSurFileDys.removeIf(this::isAuditOpAndAuditStatus);
        // A null result means nothing to report; the early return also skips the timing log at the
        // end.
        Map<Long, Map<String, DynamicObject>> errorSinSurFiles = SIBaseHelper.validateWelfareTypeInsuredFile(sinSurFileDys);
        if (errorSinSurFiles == null) {
            return;
        }
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject sinSurFile = dataEntity.getDataEntity();
            // This repeats the filter used on the list, so a skipped file never gets an error even
            // if its boid appears in the result map.
            if (isAuditOpAndAuditStatus(sinSurFile)) {
                continue;
            }
            Map<String, DynamicObject> errorSinSurFile = errorSinSurFiles.get(sinSurFile.getLong("boid"));
            if (errorSinSurFile != null) {
                Date bsled = sinSurFile.getDate("bsled");
                // For an open-ended file, a date from generateBsledDate is used only to fill the
                // message text; the entity itself is not changed.
                if (bsled == null) {
                    bsled = SIBaseHelper.generateBsledDate();
                }
                String bsedStr = HRInteDateTimeUtil.formatDate("hcsi_sinsurfile", "bsed", sinSurFile.getDate("bsed"));
                String bsledStr = HRInteDateTimeUtil.formatDate("hcsi_sinsurfile", "bsled", bsled);
                // {0} and {1} are this file's period, {2} is the welfare type name from the
                // hcsi_sibase entry, and {3} is the other file's number from the hcsi_sinsurfile
                // entry.
                this.addErrorMessage(dataEntity, MessageFormat
                        .format(ResManager
                                        .loadKDString("该人员在{0}~{1}时间段内，{2}在档案{3}中已参保，同一险种在相同时间段内只能在一份正常缴纳的档案中参保，请调整后再试。",
                                                "SinsurFileSinSurBaseValidator_0", "sit-hcsi-opplugin", new Object[0]),
                                bsedStr, bsledStr, errorSinSurFile.get("hcsi_sibase").getString("welfaretype.name"),
                                errorSinSurFile.get("hcsi_sinsurfile").getString("number")));
            }
        }
        LOG.info("SIT_HCSI_SINSURFILE, SinsurFileSinSurBaseValidator.validate: size = {}, cost time = {} ", this.dataEntities.length,
                System.currentTimeMillis() - startTime);
    }

    /**
     * True only when the operation key is "audit" and the file's status is "C".
     */
    private boolean isAuditOpAndAuditStatus(DynamicObject sinSurFileDy) {
        return "audit".equals(this.getOperateKey()) && "C".equals(sinSurFileDy.getString("status"));
    }
}
