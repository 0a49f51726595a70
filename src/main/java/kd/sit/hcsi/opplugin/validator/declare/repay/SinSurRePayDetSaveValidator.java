/*
 * Checks repay detail records before save and gives each failing record exactly one error message.
 * A first pass gathers file, period, welfare type and insurance type attribute ids from all
 * entities. Those ids drive four bulk queries for file versions, period end dates, base records
 * and attribute settings, so the checks that follow read only in-memory maps. Each record must
 * pass, in order: the required fields, a pay period other than the repay period, an unsealed file
 * version covering the repay period's end date, an enabled attribute for its welfare type, an
 * insured base record covering that date and, when the option is on, a non-zero amount.
 */
package kd.sit.hcsi.opplugin.validator.declare.repay;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.declare.repay.SinSurRePayDetServiceHelper;
import kd.sit.hcsi.business.file.attach.SIBaseHelper;

public class SinSurRePayDetSaveValidator extends AbstractValidator {
    /**
     * Resource project name passed to every loadKDString call in this class.
     */
    private static final String SYSTEM_TYPE = "sit-hcsi-opplugin";
    /**
     * Operation variable name; the zero-amount check runs only when this variable is present and
     * its value is exactly the string "true".
     */
    public static final String CHECK_ZERO_AMOUNT = "checkZeroAmount";

    @Override
    public void validate() {
        // Read once for the whole batch; it decides below whether a negative amount is treated as
        // zero.
        boolean saveZero = SinSurRePayDetServiceHelper.minusDeal();
        // tryGetVariableValue short-circuits the check, so getVariableValue is only reached when
        // the variable exists; any value other than "true" leaves the check off.
        boolean checkZeroAmount = getOption().tryGetVariableValue(CHECK_ZERO_AMOUNT, new RefObject<>())
                && "true".equals(getOption().getVariableValue(CHECK_ZERO_AMOUNT));

        // 步骤1: 收集所有需要查询的参数ID
        Set<Long> allFileBoIds = new HashSet<>(dataEntities.length);
        Set<Long> allPeriodIds = new HashSet<>(dataEntities.length);
        Set<Long> allWelfareTypeIds = new HashSet<>(dataEntities.length);
        // 收集所有险种项目的险种参数ID
        Set<Long> insuranceTypeAttrs = new HashSet<>(dataEntities.length);

        // Null references are skipped here, so records missing a file, period or item add no id
        // and later fail their own required-field check.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dy = dataEntity.getDataEntity();
            DynamicObject sinsurFile = dy.getDynamicObject("sinsurfile");
            DynamicObject repayPeriod = dy.getDynamicObject("repayperiod");
            if (sinsurFile != null) {
                allFileBoIds.add(sinsurFile.getLong("id"));
            }
            if (repayPeriod != null) {
                allPeriodIds.add(repayPeriod.getLong("id"));
            }
            // 收集福利类别ID和险种参数ID（以便批量查询SIBaseHelper）
            DynamicObject insuranceItem = dy.getDynamicObject("insuranceitem");
            if (insuranceItem != null) {
                // 福利类别
                Long insuranceItemWelfareTypeId = insuranceItem.getLong("group.id");
                allWelfareTypeIds.add(insuranceItemWelfareTypeId);
                // 险种参数
                Long insuranceItemTypeAttrId = insuranceItem.getLong("insurancetypeattr.id");
                insuranceTypeAttrs.add(insuranceItemTypeAttrId);
            }
        }

        // 步骤2: 批量查询基础数据（通过服务方法模块化）
        // 查询1: 社保档案版本
        Map<Long, List<DynamicObject>> fileVersionsMap = SinSurRePayDetServiceHelper.queryAllFileVersions(allFileBoIds);

        // 查询2: 期间结束日期
        Map<Long, Date> periodEndDateMap = SinSurRePayDetServiceHelper.queryPeriodEndDates(allPeriodIds);

        // 查询3: 社保基数（仅查询一次）
        Map<Long, List<DynamicObject>> siBaseMap = querySiBaseByFileBoIds(allFileBoIds);

        // 查询4: 批量查询SIBaseHelper获取所有必需的险种参数配置
        Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap =
                SIBaseHelper.queryInsuranceTypeAttrSetting(allWelfareTypeIds, insuranceTypeAttrs);

        // 步骤3: 在内存中进行所有校验
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Everything from here on reads only the maps built above; no query runs per record.
            DynamicObject dynamicObject = dataEntity.getDataEntity();

            // 基础字段校验
            if (dynamicObject.getDynamicObject("sinsurfile") == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("社保档案不能为空。", "SinSurRePayDetSaveValidator_0", SYSTEM_TYPE));
                // Every failed check ends with continue, so only the first failing rule is
                // reported for a record.
                continue;
            }
            if (dynamicObject.getDynamicObject("insuranceitem") == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("险种项目不能为空。", "SinSurRePayDetSaveValidator_1", SYSTEM_TYPE));
                continue;
            }

            DynamicObject repayPeriod = dynamicObject.getDynamicObject("repayperiod");
            if (repayPeriod == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("补缴期间不能为空。", "SinSurRePayDetSaveValidator_2", SYSTEM_TYPE));
                continue;
            }

            DynamicObject payPeriod = dynamicObject.getDynamicObject("payperiod");
            if (payPeriod == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("实际缴纳期间不能为空。", "SinSurRePayDetSaveValidator_3", SYSTEM_TYPE));
                continue;
            }

            if (dynamicObject.get("repayamount") == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("补缴金额不能为空。", "SinSurRePayDetSaveValidator_4", SYSTEM_TYPE));
                continue;
            }

            if (dynamicObject.get("repaystatus") == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("补缴状态不能为空。", "SinSurRePayDetSaveValidator_5", SYSTEM_TYPE));
                continue;
            }

            // Both sides are primitive long values, so this compares ids, not object identity.
            if (payPeriod.getLong("id") == repayPeriod.getLong("id")) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("\"实际缴纳期间\"不能是需补缴的期间，请检查后重试。", "SinSurRePayDetSaveValidator_6", SYSTEM_TYPE));
                continue;
            }

            // ========== 关键业务规则校验：档案版本存在性与参保状态 ==========
            DynamicObject sinsurFile = dynamicObject.getDynamicObject("sinsurfile");
            Long fileBoId = sinsurFile.getLong("id");
            Long repayPeriodId = repayPeriod.getLong("id");
            // The period name is used only to fill the placeholders in later error messages.
            String periodName = repayPeriod.getString("name");

            // 从内存Map中获取期间结束日期
            Date periodEndDate = periodEndDateMap.get(repayPeriodId);

            // 从内存Map中获取档案版本，并在内存中找出匹配版本（目标日期属于版本期间）
            List<DynamicObject> versions = fileVersionsMap.get(fileBoId);
            DynamicObject matchedVersion = null;
            // A missing end date or an empty version list leaves matchedVersion null, so the
            // record gets the "no file version" error below.
            if (periodEndDate != null && versions != null && !versions.isEmpty()) {
                matchedVersion = SinSurRePayDetServiceHelper.findMatchedVersion(versions, periodEndDate);
            }

            if (matchedVersion == null) {
                this.addErrorMessage(dataEntity, MessageFormat.format(
                        ResManager.loadKDString("在当前补缴期间”{0}”内无档案版本。", "SinSurRePayDetSaveValidator_8", SYSTEM_TYPE),
                        periodName));
                continue;
            }

            // 检查版本状态：如果为"非参保"(seal)，则报错
            String status = matchedVersion.getString("sinsurstatus");
            // The sealed status is checked on the version that covers the period end date, not on
            // the file's current state.
            if ("seal".equals(status)) {
                DynamicObject insuranceItem = dynamicObject.getDynamicObject("insuranceitem");
                String itemName = insuranceItem != null ? insuranceItem.getString("name") : "";
                this.addErrorMessage(dataEntity, MessageFormat.format(
                        ResManager.loadKDString("档案的“{0}”在补缴期间“{1}”未参保，无法创建补缴明细。", "SinSurRePayDetSaveValidator_9", SYSTEM_TYPE),
                        itemName, periodName));
                continue;
            }

            // 险种项目校验（社保基数检查）- 从内存中分析
            DynamicObject insuranceItem = dynamicObject.getDynamicObject("insuranceitem");
            // This welfare type id selects both the inner attribute map and the base records that
            // findSiBaseInPeriod accepts.
            Long insuranceItemWelfareTypeId = insuranceItem.getLong("group.id");
            String itemName = insuranceItem.getString("name");

            // 校验方式：检查当前险种（insuranceitem）的“险种参数（insurancetypeattr）”是否已在“福利类别（welfaretype）”的对应参数设置中配置并被启用。
            // 前置步骤：已在查询4中通过SIBaseHelper.queryInsuranceTypeAttrSetting获取了指定福利类别的险种参数设置。
            // 实现说明：从welfareTypeInsuranceTypeAttrMap获取当前福利类别的险种启用状态映射，再检查险种参数ID是否被启用。
            // 如果未启用，则直接调用addErrorMessage添加错误信息，禁止继续处理。

            // 获取当前福利类别的险种启用状态
            Map<Long, Boolean> insuranceTypeAttrMap = welfareTypeInsuranceTypeAttrMap.get(insuranceItemWelfareTypeId);

            // 获取当前险种参数ID
            Long itemTypeAttrId = insuranceItem.getLong("insurancetypeattr.id");

            // 检查险种参数是否启用
            boolean isAttrEnabled = insuranceTypeAttrMap.get(itemTypeAttrId);

            // A disabled attribute stops the record before the base lookup, so the base-related
            // errors never show up for it.
            if (!isAttrEnabled) {
                // 险种参数未启用，报错
                this.addErrorMessage(dataEntity, MessageFormat.format(
                        ResManager.loadKDString("{0}的“险种参数设置”中，未配置险种项目“{1}”，无法保存补缴明细。", "SinSurRePayDetSaveValidator_12", SYSTEM_TYPE),
                        insuranceItem.getString("group.name"), itemName));
                continue;
            }

            // 检查该档案在期间内是否有社保基数设置
            List<DynamicObject> siBaseList = siBaseMap.getOrDefault(fileBoId, Collections.emptyList());
            // getOrDefault turns a file with no base records into an empty list, which
            // findSiBaseInPeriod maps to null.
            DynamicObject matchedSiBase = findSiBaseInPeriod(siBaseList, insuranceItemWelfareTypeId, periodEndDate);

            if (matchedSiBase == null) {
                // 没有找到对应的社保基数
                this.addErrorMessage(dataEntity, MessageFormat.format(
                        ResManager.loadKDString("对应的险种项目”{0}”在补缴期间”{1}”内无社保基数设置。", "SinSurRePayDetSaveValidator_10", SYSTEM_TYPE),
                        itemName, periodName));
                continue;
            }

            // 找到社保基数，检查参保状态
            boolean isInsured = matchedSiBase.getBoolean("insured");
            // A base record that matches by welfare type and date but is not marked insured is
            // still rejected, with its own message.
            if (!isInsured) {
                // 档案未参保
                this.addErrorMessage(dataEntity, MessageFormat.format(
                        ResManager.loadKDString("档案的“{0}”在补缴期间“{1}”基数未参保，无法创建补缴明细。", "SinSurRePayDetSaveValidator_11", SYSTEM_TYPE),
                        itemName, periodName));
                continue;
            }

            // 补缴金额校验
            if (checkZeroAmount) {
                BigDecimal repayAmount = dynamicObject.getBigDecimal("repayamount");
                // Example: an amount of -50 with saveZero true becomes 0 and is rejected as zero;
                // with saveZero false, -50 passes this check.
                if (repayAmount != null && repayAmount.compareTo(BigDecimal.ZERO) < 0 && saveZero) {
                    repayAmount = BigDecimal.ZERO;
                }
                // Only an exact zero or a null amount fails; positive amounts, and negatives when
                // saveZero is false, are accepted.
                if (repayAmount == null || repayAmount.compareTo(BigDecimal.ZERO) == 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("补缴金额为0，无需补缴。", "SinSurRePayDetSaveValidator_7", SYSTEM_TYPE));
                }
            }
        }
    }

    /**
     * 批量查询社保基数，按档案ID分组
     * 仅在内存中使用，避免多次DB查询
     */
    private Map<Long, List<DynamicObject>> querySiBaseByFileBoIds(Set<Long> fileBoIds) {
        // The map is sized for the number of file ids, and ids with no base records get no key.
        Map<Long, List<DynamicObject>> siBaseMap = new HashMap<>(fileBoIds.size());
        // An empty id set returns at once, so no query is built with an empty "in" list.
        if (fileBoIds.isEmpty()) {
            return siBaseMap;
        }

        // 一次性查询所有档案的社保基数
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sibase");
        QFilter filter = new QFilter("sinsurfile.id", "in", fileBoIds);
        DynamicObject[] siBaseDys = helper.load(
                "sinsurfile.id,welfaretype.id,insured,startdate,enddate",
                new QFilter[]{filter}
        );

        // 在内存中按档案ID分组
        if (siBaseDys != null) {
            // One file can own several base records for different welfare types and date ranges;
            // they are all kept in load order.
            for (DynamicObject siBase : siBaseDys) {
                Long fileId = siBase.getLong("sinsurfile.id");
                // computeIfAbsent creates the list the first time a file id appears and appends to
                // it after that.
                siBaseMap.computeIfAbsent(fileId, k -> new ArrayList<>()).add(siBase);
            }
        }

        return siBaseMap;
    }

    /**
     * 从内存中的社保基数列表中查找命中期间的记录
     * 条件：福利类别匹配 + 生效期间包含期间结束日期
     */
    private DynamicObject findSiBaseInPeriod(List<DynamicObject> siBaseList, Long welfareTypeId,
                                             Date periodEndDate) {
        // A null period end date returns null, so a repay period with no end date always ends in
        // the "no base" error.
        if (siBaseList == null || siBaseList.isEmpty() || periodEndDate == null) {
            return null;
        }

        // 在内存中遍历查找命中记录
        for (DynamicObject siBase : siBaseList) {
            // 匹配福利类别
            if (siBase.getLong("welfaretype.id") != welfareTypeId) {
                continue;
            }

            // 匹配时间期间（生效期间包含期间结束日期）
            Date startDate = siBase.getDate("startdate");
            Date endDate = siBase.getDate("enddate");

            // Both bounds are inclusive: a period ending exactly on the record's start or end date
            // matches. Records missing either date never match.
            if (startDate != null && endDate != null
                    && !periodEndDate.before(startDate)
                    && !periodEndDate.after(endDate)) {
                // The first matching record in list order wins; later overlapping records are not
                // examined.
                return siBase;
            }
        }

        return null;
    }
}
