/*
 * Validates and normalises social insurance base rows before they are saved. validate runs three
 * passes in a fixed order: mustInputValidate, then validateWelfareTypeInsuredFile, then
 * truncation. The first pass fills the shared welfare type IDs, employee IDs and file-to-standard
 * map that the later passes depend on. Each later pass skips any entity already marked failed.
 * Required checks may replace a base with zero, and zero bases are then left untouched by
 * truncation, so the order of the passes matters.
 */
package kd.sit.hcsi.opplugin.validator.file.attach;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sit.hcsi.common.InsuredStandard;
import kd.sdk.sit.sitbp.common.StdResultInfoDTO;
import kd.sit.hcsi.business.common.helper.StandardCfgHelper;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;
import kd.sit.hcsi.business.file.attach.SIBaseHelper;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.hrperson.SInsurFileStdHelper;
import kd.sit.sitbp.business.insurance.helper.InsuranceItemHelper;
import kd.sit.sitbp.common.enums.InsurTypeAttrEnum;
import kd.sit.sitbp.common.enums.TruncationEnum;

/**
 * 社保基数设置保存校验器
 */
public class SIBaseSaveValidator extends AbstractValidator {

    /**
     * Shared logger for the timing and progress messages written during validate.
     */
    private static final Log LOG = LogFactory.getLog(SIBaseSaveValidator.class);

    /**
     * Entry point called by the validation framework. It returns early when there are no entities,
     * so none of the queries below run for an empty batch.
     */
    @Override
    public void validate() {
        // Every later log line subtracts from this one start time, so each logged cost is
        // cumulative from the beginning of validate, not the time of that single step.
        long start = System.currentTimeMillis();
        LOG.info("SIT_HCSI_SINSURFILE, SIBaseSaveValidator.validate: begin");
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        //赋值人员
        SinsurFileServiceHelper.updateWelfarePayerAndEmployee(Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList()));

        // These collections start empty and are filled only inside mustInputValidate. That is why
        // mustInputValidate must run before the two passes that read them.
        Set<Long> insuranceTypeIds = new HashSet<>(dataEntities.length);
        //参保档案ID与标准ID映射
        Map<Long, Long> sinSurFileAndRefStdIdMap = new HashMap<>(dataEntities.length);
        // Receives only employees of rows that pass every early continue in mustInputValidate.
        // Rows skipped there are therefore never part of the duplicate insurance query.
        Set<Long> employeeIds = new HashSet<>(dataEntities.length);
        //必填校验
        mustInputValidate(sinSurFileAndRefStdIdMap, insuranceTypeIds, employeeIds);
        // Sizes the collections by the batch length, which is only a capacity hint.
        LOG.info("SIT_HCSI_SINSURFILE, SIBaseSaveValidator.mustInputValidate: total size = {} and cost time : {}", dataEntities.length, System.currentTimeMillis() - start);
        //唯一性校验， 同时间段内，“{福利类型}”在社保档案：“{档案编号}”中已参保，不可重复参保。
        validateWelfareTypeInsuredFile(dataEntities, insuranceTypeIds, employeeIds);
        // Duplicate insurance check. It reads the existing bases of the collected employees and
        // welfare types, and adds an error when the same period is already covered.
        LOG.info("SIT_HCSI_SINSURFILE, SIBaseSaveValidator.validateWelfareTypeInsuredFile cost time : {}", System.currentTimeMillis() - start);
        //截位处理
        truncation(dataEntities, insuranceTypeIds, sinSurFileAndRefStdIdMap);
        // Truncation runs last, so it only sees base values that survived the required checks and
        // the zero resets.
        LOG.info("SIT_HCSI_SINSURFILE, SIBaseSaveValidator.truncation cost time : {}", System.currentTimeMillis() - start);
    }

    /**
     * Loads precision data once for the whole batch: per welfare type precision, and standard info
     * keyed by standard ID. It then truncates the employee and company base of each row that is
     * not already marked failed.
     */
    private void truncation(ExtendedDataEntity[] dataEntities, Set<Long> insuranceTypeIds, Map<Long, Long> sinSurFileAndRefStdIdMap) {
        long start = System.currentTimeMillis();
        //险种精度范围
        Map<Long, InsuredStandard> insuranceItemInfo = getInsuranceItemInfo(insuranceTypeIds);
        // Only the standard IDs are passed, so duplicate file entries that share one standard are
        // looked up together.
        Map<Long, StdResultInfoDTO> stdResultInfoDTOMap = SInsurFileStdHelper.getStdInfoAndStdDim(sinSurFileAndRefStdIdMap.values());
        LOG.info("SIBaseSaveValidator.truncation: getStdInfoAndStdDimFromColl cost time : {}", System.currentTimeMillis() - start);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            // Rows that already carry an error from the earlier passes keep their entered values
            // and are not rounded.
            if (this.getFalseDataEntities().contains(extendedDataEntity)) {
                continue;
            }
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObject insuredFile = dataEntity.getDynamicObject("sinsurfile");
            DynamicObject insuranceType = dataEntity.getDynamicObject("welfaretype");
            if (insuredFile == null || insuranceType == null) {
                continue;
            }
            long insuranceTypeId = insuranceType.getLong("id");
            BigDecimal payBaseOfEmployee = dataEntity.getBigDecimal(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getKey());
            BigDecimal payBaseOfCompany = dataEntity.getBigDecimal(InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getKey());
            //处理截位
            truncation(insuranceItemInfo, dataEntity, insuranceTypeId, stdResultInfoDTOMap, payBaseOfEmployee, InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE);
            truncation(insuranceItemInfo, dataEntity, insuranceTypeId, stdResultInfoDTOMap, payBaseOfCompany, InsurTypeAttrEnum.PAY_BASE_OF_COMPANY);
        }
    }

    /**
     * 根据保险类型进行截位
     * @param insuranceItemInfo 险种精度信息
     * @param dataEntity 实体对象
     * @param insuranceTypeId 险种ID
     * @param stdResultInfoDTOMap 参保档案标准ID与参保档案所属标准组信息
     * @param payBase 缴费基数
     * @param insurTypeAttrEnum 险种属性
     */
    private void truncation(Map<Long, InsuredStandard> insuranceItemInfo , DynamicObject dataEntity, long insuranceTypeId,
                            Map<Long, StdResultInfoDTO> stdResultInfoDTOMap,
                            BigDecimal payBase, InsurTypeAttrEnum insurTypeAttrEnum) {
        // Null and zero bases are left unchanged. This covers the zero written by
        // mustInputValidate when a base is not required or the row is not insured.
        if (payBase != null && payBase.compareTo(BigDecimal.ZERO) != 0) {
            //获取参保档案当前险种的截位方式
            String truncationCode = SIBaseHelper.getTruncationCode(insuranceTypeId, insurTypeAttrEnum.getId(),
                    dataEntity.getLong("sinsurfile.sinsurstd.id"), stdResultInfoDTOMap);
            // A truncation code found for the file's standard takes priority. Only when none is
            // found does the welfare type precision apply.
            if(HRStringUtils.isNotEmpty(truncationCode)) {
                dataEntity.set(insurTypeAttrEnum.getKey(), TruncationEnum.getBigDecimalValue(payBase, truncationCode));
            } else { // 要按险种截位
                InsuredStandard insuredStandard = insuranceItemInfo.get(insuranceTypeId);
                if(insuredStandard != null) {
                    // setScale with an int rounding mode is the legacy BigDecimal form. For
                    // example, a scale of 2 with ROUND_HALF_UP (4) turns 1234.567 into 1234.57.
                    // When the welfare type has no precision entry, the value stays as entered.
                    payBase = payBase.setScale(insuredStandard.getScale().intValue(), insuredStandard.getDataRound().intValue());
                    dataEntity.set(insurTypeAttrEnum.getKey(), payBase);
                }
            }
        }
    }

    /**
     * 险种精度信息
     * @param insuranceTypeIds 险种IDs
     * @return Map
     */
    private Map<Long, InsuredStandard> getInsuranceItemInfo(Set<Long> insuranceTypeIds){
        // Finds insurance items whose group is one of the batch's welfare types. Their IDs are
        // passed to InsuranceItemHelper, which returns the precision map used by truncation.
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("sitbs_insuranceitem");
        DynamicObject[] insuranceItemDynamicObject = baseServiceHelper.query(
                BaseDataHisHelper.getSelectProperties("sitbs_insuranceitem"), new QFilter[]{new QFilter("group", "in", insuranceTypeIds)});
        Set<Long> allItemIds = new HashSet<>(insuranceItemDynamicObject.length);
        for (DynamicObject dynamicObject : insuranceItemDynamicObject) {
            allItemIds.add(dynamicObject.getLong("id"));
        }
        // The set is never null, so Optional.of cannot throw here. An empty set is passed through
        // when no items match.
        return InsuranceItemHelper.getInsuranceItemInfo(Optional.of(allItemIds));
    }

    /**
     * 唯一性校验， 同时间段内，“{福利类型}”在社保档案：“{档案编号}”中已参保，不可重复参保。
     * <br>0 校验人员社保对应的保险类型 是否允许跨地区参保
     */
    private void validateWelfareTypeInsuredFile(ExtendedDataEntity[] dataEntities,
                                                Set<Long> insuranceTypeIds,
                                                Set<Long> employeeIds) {
        long start = System.currentTimeMillis();
        // The result is keyed by employee ID, then by a string key such as "hcsi_sibase", then a
        // list of rows. This same map is later extended with rows accepted from this batch.
        Map<Long, Map<String, List<DynamicObject>>> employeeSinSurBases = SIBaseHelper.queryEmployeeSinSurBases(employeeIds, insuranceTypeIds);
        LOG.info("SIBaseSaveValidator.queryEmployeeSinSurBases cost time : {}", System.currentTimeMillis() - start);
        // 0 校验人员社保对应的保险类型 是否允许跨地区参保
        Set<Long> insurTypeIdsAllowedPayInMultipleArea = StandardCfgHelper.filterInsurTypeIdsInMultipleArea();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            if (this.getFalseDataEntities().contains(extendedDataEntity)) {
                continue;
            }
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            //人员
            Long employeeId = dataEntity.getLong("sinsurfile.employee.id");
            DynamicObject insuredFile = dataEntity.getDynamicObject("sinsurfile");
            DynamicObject insuranceType = dataEntity.getDynamicObject("welfaretype");
            if (insuredFile == null || insuranceType == null) {
                continue;
            }
            Date startDate = dataEntity.getDate("startdate");
            // Rows without a start date cannot form a period, so they are skipped rather than
            // flagged.
            if(startDate == null) {
                continue;
            }
            long insuranceTypeId = insuranceType.getLong("id");
            // 停缴不参与校验
            if (dataEntity.getBoolean("insured")
                    && !insurTypeIdsAllowedPayInMultipleArea.contains(insuranceTypeId)) {
                // Returns the conflicting file when the row's start to end period overlaps an
                // existing base for the same welfare type. Otherwise it returns null.
                DynamicObject insuredSinSurBaseFile = SIBaseHelper.validateWelfareTypeInsuredFile(insuredFile, insuranceTypeId,
                        dataEntity.getDate("startdate"),
                        dataEntity.getDate("enddate"),
                        employeeSinSurBases);
                // The message names the welfare type and the number of the file where it is
                // already insured.
                if (insuredSinSurBaseFile != null) {
                    addErrorMessage(extendedDataEntity,
                            MessageFormat.format(ResManager.loadKDString("同时间段内，“{0}”在社保档案：“{1}”中已参保，不可重复参保。",
                                    "SIBaseSaveValidator_0", "sit-hcsi-opplugin", new Object[0]),
                                    insuranceType.getString("name"),
                                    insuredSinSurBaseFile.getString("number")));
                } else {
                    // A row that passes is added to its employee's "hcsi_sibase" list. Because the
                    // same map is passed to the helper for every later row, a second overlapping
                    // row for the same employee in this batch can also be caught.
                    Map<String, List<DynamicObject>> employeeSinSurBase = employeeSinSurBases.get(employeeId);
                    if (employeeSinSurBase != null) {
                        List<DynamicObject> dynamicObjects = employeeSinSurBase.get("hcsi_sibase");
                        // An existing empty list is replaced by a new one, which gives the same
                        // result as appending to it.
                        if (dynamicObjects != null && dynamicObjects.size() > 0) {
                            dynamicObjects.add(dataEntity);
                        } else {
                            dynamicObjects = new ArrayList<>(10);
                            dynamicObjects.add(dataEntity);
                            employeeSinSurBase.put("hcsi_sibase", dynamicObjects);
                        }
                    } else {
                        // The capacities 16 and 10 are only initial sizes. The nested map is
                        // created lazily for an employee who had no bases in the query result.
                        employeeSinSurBase = new HashMap<>(16);
                        List<DynamicObject> dynamicObjects = new ArrayList<>(10);
                        dynamicObjects.add(dataEntity);
                        employeeSinSurBase.put("hcsi_sibase", dynamicObjects);
                        employeeSinSurBases.put(employeeId, employeeSinSurBase);
                    }
                }
            }
        }
    }

    /**
     * 1 断言为true时，必填
     * @param sinSurFileAndRefStdIdMap  参保档案ID与参保档案标准ID 映射
     * @param insuranceTypeIds 参保类型ID集合
     * @param employeeIds 人员ID集合
     */
    private void mustInputValidate(Map<Long, Long> sinSurFileAndRefStdIdMap,Set<Long> insuranceTypeIds, Set<Long> employeeIds) {
        // Unlike the later passes, this loop covers every entity, including ones another validator
        // has already failed.
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // Collected before the attribute query, so the query covers every row's welfare type,
            // even rows that are skipped below.
            insuranceTypeIds.add(dataEntity.getLong("welfaretype.id"));
        }
        // 查询保险类型属性设置
        Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap = SIBaseHelper.queryInsuranceTypeAttrSetting(insuranceTypeIds,
                Arrays.asList(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getId(),InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getId()));
        // The second loop checks the submitted state, required bases and period fields, and fills
        // the employee and standard collections. A row that hits any continue contributes nothing
        // to those collections.
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();

            DynamicObject insuredFile = dataEntity.getDynamicObject("sinsurfile");
            if (insuredFile == null) {
                continue;
            }
            //已提交的档案，不允许新增和修改基数的个人基数、单位基数。
            if("B".equals(insuredFile.getString("status"))) {
                // The row is rejected and skipped, so its bases are neither reset nor collected.
                addErrorMessage(extendedDataEntity ,
                        ResManager.loadKDString("档案编号{0}：已提交状态的档案无法新增/修改社保基数设置。",
                                "SIBaseSaveValidator_2", "sit-hcsi-opplugin", insuredFile.getString("number")));
                continue;
            }
            DynamicObject insuranceType = dataEntity.getDynamicObject("welfaretype");
            if(insuranceType == null) {
                continue;
            }
            Date startDate = dataEntity.getDate("startdate");
            if(startDate == null) {
                continue;
            }
            // A missing end date is an open-ended period: the row is checked and collected like
            // any other.
            // The inner map gives, per attribute ID, whether that base is required for the welfare
            // type.
            Map<Long, Boolean> insuranceTypeAttrMap = welfareTypeInsuranceTypeAttrMap.get(insuranceType.getLong("id"));
            // 个人基数
            BigDecimal payBaseOfEmployee = dataEntity.getBigDecimal(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getKey());
            // 判断标准属性=》（断言）个人基数：true 必填
            if (insuranceTypeAttrMap.get(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getId()) && dataEntity.getBoolean("insured")) {
                // 个人基数非空校验
                if (payBaseOfEmployee == null) {
                    // "{0}参保时{1}必填。"
                    addErrorMessage(extendedDataEntity,
                            MessageFormat.format(ResManager.loadKDString("{0}参保时{1}必填。", "SIBaseSaveValidator_1", "sit-hcsi-opplugin", new Object[0]),
                                    insuranceType.getString("name"), InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getName()));
                }
            } else {
                // If the base is not required, or the row is not insured, any entered employee
                // base is replaced with zero. The truncation pass then ignores it.
                dataEntity.set(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getKey(), BigDecimal.ZERO);
            }

            // 单位基数
            BigDecimal payBaseOfCompany = dataEntity.getBigDecimal(InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getKey());
            // 判断标准属性=》（断言）单位基数：true 必填
            if (insuranceTypeAttrMap.get(InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getId()) && dataEntity.getBoolean("insured")) {
                // 单位基数非空校验
                if (payBaseOfCompany == null) {
                    // "{0}参保时{1}必填。"
                    addErrorMessage(extendedDataEntity,
                            MessageFormat.format(ResManager.loadKDString("{0}参保时{1}必填。", "SIBaseSaveValidator_1", "sit-hcsi-opplugin", new Object[0]),
                                    insuranceType.getString("name"), InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getName()));
                }
            } else {
                // Same rule for the company base. For example, a non-insured row with a company
                // base of 5000 is saved with 0.
                dataEntity.set(InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getKey(), BigDecimal.ZERO);
            }

            // Reached only by rows with a file, a welfare type, a start date and no submitted
            // status, even if a required base error was added above.
            employeeIds.add(dataEntity.getLong("sinsurfile.employee.id"));
            // Keyed by file ID. Several rows of one file map to the same standard, and a later row
            // overwrites the entry with the same value.
            sinSurFileAndRefStdIdMap.put(dataEntity.getLong("sinsurfile.id"), dataEntity.getLong("sinsurfile.sinsurstd.id"));
        }
    }
}
