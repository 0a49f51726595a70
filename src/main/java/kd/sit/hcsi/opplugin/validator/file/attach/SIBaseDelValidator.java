/*
 * Simulates deleting the base records inside a new transaction that is then rolled back. The
 * timeline service deletes the timespans, and the ids it adds or modifies in response are
 * reloaded. These are filtered to insured records whose welfare types may not be paid in several
 * areas. Each remaining record is checked against the employee's other bases for a file that is
 * already insured over its period. Conflicts are gathered per insurance file id. After the
 * transaction, each deleted record whose period lies inside a conflicting period gets an error
 * naming the other file.
 */
package kd.sit.hcsi.opplugin.validator.file.attach;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.constants.timeline.api.TimelineResultInfo;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sdk.hr.hbp.business.helper.timeline.TimelineServiceHelper;
import kd.sit.hcsi.business.common.helper.StandardCfgHelper;
import kd.sit.hcsi.business.file.attach.SIBaseHelper;
import kd.sit.sitbp.business.history.BaseDataHisHelper;

/**
 * <h1>当前类用于控制删除档案的基数后，是否会出现隶属于同一险种，在相同有效期时间段中出现多条基数的情况，如果出现，则中断本次删除操作</h1>
 */
public class SIBaseDelValidator extends AbstractValidator {
    private static final Log LOG = LogFactory.getLog(SIBaseDelValidator.class);

    @Override
    public void validate() {
        long startTime = System.currentTimeMillis();
        LOG.info("SIT_HCSI_SINSURFILE, SIBaseDelValidator.validate: begin");
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // Primary keys of the bases being deleted, passed to the timeline service.
        List<Long> pkIds = Arrays.stream(dataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .map(item -> item.getLong("id"))
                .collect(Collectors.toList());
        // Filled inside the transaction and read after it; this in-memory map is not affected by
        // the rollback.
        Map<Long, List<RepeatedEntity>> invalidSiFileIds = new HashMap<>(64);
        // requiresNew runs the simulated deletion in its own transaction, apart from the caller's.
        try (TXHandle txHandle = TX.requiresNew()) {
            // Marked first so that every path, the early returns too, discards the simulated deletion.
            txHandle.markRollback();
            try {
                HrApiResponse<TimelineResultInfo> timelineResultInfoHrApiResponse = TimelineServiceHelper.deleteTimespans("hcsi_sibase", pkIds);
                TimelineResultInfo data = timelineResultInfoHrApiResponse.getData();
                // No timeline result or no changed ids means there is nothing to check, so no
                // errors are added.
                if (data == null) {
                    return;
                }
                // 删除后新增或修改的参保基数ID
                LinkedHashSet<Long> idsOfAddOrModify = new LinkedHashSet<>(64);
                List<Long> idsOfModify = data.getIdsOfModify();
                List<Long> idsOfAdd = data.getIdsOfAdd();
                if (idsOfModify != null) {
                    idsOfAddOrModify.addAll(idsOfModify);
                }
                if (idsOfAdd != null) {
                    idsOfAddOrModify.addAll(idsOfAdd);
                }
                if (idsOfAddOrModify.size() == 0) {
                    return;
                }
                // 全部险种ID集
                Set<Long> validInsurTypeIds = HRBaseServiceHelper.create("sitbs_welfaretype").
                        queryOriginalCollection("id", new QFilter[0]).
                        stream().
                        map(item -> item.getLong("id")).
                        collect(Collectors.toSet());
                // 允许多地缴纳的险种集
                Set<Long> insurTypeIdsAllowedPayInMultipleArea = StandardCfgHelper.filterInsurTypeIdsInMultipleArea();
                // 险种集中去除允许多地缴纳的险种，剩余的险种需校验重复参保
                validInsurTypeIds.removeAll(insurTypeIdsAllowedPayInMultipleArea);
                // Example: if the welfare types are A, B and C and only B may be paid in several
                // areas, only records of A and C reach this query.
                QFilter filter = new QFilter("id", "in", idsOfAddOrModify);
                filter.and("welfaretype.id", "in", validInsurTypeIds);
                // 未参保的数据直接排除
                filter.and("insured", "=", Boolean.TRUE);
                DynamicObject[] siBaseDys = HRBaseServiceHelper.create("hcsi_sibase").
                        load(BaseDataHisHelper.getSelectProperties("hcsi_sibase"), filter.toArray(), "sinsurfile asc,welfaretype asc,startdate asc");
                if (siBaseDys == null || siBaseDys.length == 0) {
                    return;
                }
                // Employees and welfare types are collected so that all related bases are fetched
                // in one query, not one per record.
                Set<Long> employeeIds = new HashSet<>(64);
                Set<Long> welfareTypeIds = new HashSet<>(64);
                for (DynamicObject siBaseDy : siBaseDys) {
                    employeeIds.add(siBaseDy.getLong("employee.id"));
                    welfareTypeIds.add(siBaseDy.getLong("welfaretype.id"));
                }
                Map<Long, Map<String, List<DynamicObject>>> employeeSinSurBases = SIBaseHelper.queryEmployeeSinSurBases(employeeIds, welfareTypeIds);
                for (DynamicObject siBaseDy : siBaseDys) {
                    DynamicObject sinSurFile = siBaseDy.getDynamicObject("sinsurfile");
                    DynamicObject welfareType = siBaseDy.getDynamicObject("welfaretype");
                    if (sinSurFile == null || welfareType == null) {
                        continue;
                    }
                    Date startDate = siBaseDy.getDate("startdate");
                    if (startDate == null) {
                        continue;
                    }
                    long welfareTypeId = welfareType.getLong("id");
                    // Returns the file that already covers this welfare type over the given
                    // period, or null if there is none.
                    DynamicObject insuredSinSurBaseFile = SIBaseHelper.
                            validateWelfareTypeInsuredFile(sinSurFile, welfareTypeId, siBaseDy.getDate("startdate"), siBaseDy.getDate("enddate"), employeeSinSurBases);
                    if (insuredSinSurBaseFile != null) {
                        // 检测出重复基数
                        List<RepeatedEntity> repeatedEntityList = invalidSiFileIds.computeIfAbsent(siBaseDy.getLong("sinsurfile.id"), key -> new ArrayList<>(10));
                        repeatedEntityList.add(new RepeatedEntity(insuredSinSurBaseFile.getString("number"), siBaseDy.getDate("startdate"), siBaseDy.getDate("enddate")));
                    }
                }
            } catch (Throwable e) {
                LOG.error("SIT_HCSI_SINSURFILE, SIBaseDelValidator.validate error, ", e);
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }
        }
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            List<RepeatedEntity> repeatedEntityList = invalidSiFileIds.get(dataEntity.getLong("sinsurfile.id"));
            if (repeatedEntityList == null) {
                continue;
            }
            Date startDate = dataEntity.getDate("startdate");
            Date endDate = dataEntity.getDate("enddate");
            // A deleted record with no start date is never reported.
            if (startDate == null) {
                continue;
            }
            if (endDate == null) {
                // An open end becomes the system maximum, so an open-ended deleted record only
                // matches a surviving period that ends at or after that date.
                endDate = HRDateTimeUtils.getSysMaxDate();
            }
            RepeatedEntity resultRepeatedEntity = null;
            for (RepeatedEntity repeatedEntity : repeatedEntityList) {
                // Surviving periods missing either bound are ignored.
                if (repeatedEntity.startDate == null) {
                    continue;
                }
                if (repeatedEntity.endDate == null) {
                    continue;
                }
                // Containment test: a deleted period running from month 3 to month 6 lies inside a
                // surviving period from month 1 to month 12 and matches, while one running from
                // month 3 to month 14 does not.
                if (startDate.compareTo(repeatedEntity.startDate) >= 0 && endDate.compareTo(repeatedEntity.endDate) <= 0) {
                    resultRepeatedEntity = repeatedEntity;
                    break;
                }
            }
            if (resultRepeatedEntity == null) {
                // skip 没有发现相关的重复基数参保记录
                continue;
            }
            // The message names the deleted record's file and welfare type, and the file of the
            // first containing conflict.
            this.addErrorMessage(extendedDataEntity,
                    MessageFormat.format(ResManager.loadKDString("删除档案“{0}”的“{1}”基数后，会与档案“{2}”形成重复参保记录，删除失败。"
                            , "SIBaseDelValidator_0", "sit-hcsi-opplugin", new Object[0]),
                            dataEntity.getString("sinsurfile.number"), dataEntity.getString("welfaretype.name"), resultRepeatedEntity.fileNumber)
            );
        }
        LOG.info("SIT_HCSI_SINSURFILE, SIBaseDelValidator.validate: total size = {} and cost time : {}", dataEntities.length, System.currentTimeMillis() - startTime);
    }

    /**
     * Holds a conflicting file's number and the period of the surviving base that clashed with it.
     */
    private static class RepeatedEntity {
        String fileNumber;
        Date startDate;
        Date endDate;

        public RepeatedEntity(String fileNumber, Date startDate, Date endDate) {
            this.fileNumber = fileNumber;
            this.startDate = startDate;
            this.endDate = endDate;
        }
    }
}
