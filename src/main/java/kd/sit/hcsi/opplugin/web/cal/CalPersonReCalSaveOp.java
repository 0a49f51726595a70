/*
 * Runs inside the save transaction of a recalculated social insurance detail batch and changes the
 * loaded entities in place. It first finds repay details for the batch's files and periods and
 * adds their repay amounts to the matching insurance item lines. It then saves those repay details
 * with a new status and a link to the task. After that it writes the sum item entries on every
 * entity. The entities, already changed by the repay step, are what the sum item step receives, so
 * the two calls must run in this order. A failure in either step becomes one error per entity and
 * is rethrown, so nothing of the batch is saved.
 */
package kd.sit.hcsi.opplugin.web.cal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.hcsi.common.InsuredSumItem;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.declare.repay.SinSurRePayDetServiceHelper;
import kd.sit.sitbp.opplugin.web.SITDataBaseOp;

/**
 * 社保计算明细重新计算保存后处理
 * <p>
 * 功能：处理重新计算后的个人后置处理逻辑，包含关联补缴明细、计算合计项。
 * </p>
 */
public final class CalPersonReCalSaveOp extends SITDataBaseOp {

    private static final Log log = LogFactory.getLog(CalPersonReCalSaveOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // Adds the properties read later (file boid, period, task and the entry line item, amount,
        // seq and currency) so they are loaded on the entities this transaction receives.
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("sinsurfilev.boid");
        fieldKeys.add("sinsurperiod.id");
        fieldKeys.add("sinsurtask.id");
        fieldKeys.add("entryentity.insuranceitem.id");
        fieldKeys.add("entryentity.amountvalue");
        fieldKeys.add("entryentity.seq");
        fieldKeys.add("entryentity.currency");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        if (null == dataEntities || dataEntities.length == 0) {
            return;
        }
        // Repay amounts go into the entry lines before the sum item step, so processSumItems is
        // handed entities whose amounts already include the repay money.
        try {
            processRepayDetails(dataEntities);
            processSumItems(dataEntities);
        } catch (Exception ex) {
            log.error("关联补缴明细异常", ex);
            recordError(dataEntities, ex.getMessage());
            // Rethrown so that the transaction rolls back the partly changed amounts and repays.
            throw ex;
        }
    }

    private void processRepayDetails(DynamicObject[] dataEntities) {
        // 根据档案boId，查询补缴明细进行合并处理
        Set<Long> fileBoIds = new HashSet<>(dataEntities.length);
        Set<Long> periodIds = new HashSet<>(16);
        // The task id comes from the first entity only, so every repay detail written in this
        // batch is linked to that one task.
        Long taskId = dataEntities[0].getLong("sinsurtask.id");
        Map<Long, DynamicObject> fileBoIdToCalPersonMap = new HashMap<>(dataEntities.length);

        for (DynamicObject det : dataEntities) {
            Long fileBoId = det.getLong("sinsurfilev.boid");
            fileBoIds.add(fileBoId);
            periodIds.add(det.getLong("sinsurperiod.id"));
            // If two entities share a file boid, the later one replaces the earlier one in this
            // map and is the only one that receives repay amounts.
            fileBoIdToCalPersonMap.put(fileBoId, det);
        }

        // 查询该社保期间下该档案未补缴的补缴明细
        DynamicObject[] repayDets = SinSurRePayDetServiceHelper.queryUndopayRepayDetails(fileBoIds, periodIds);
        // When no repay details are found this method returns with nothing saved, but the caller
        // still goes on to the sum item step.
        if (repayDets.length == 0) {
            return;
        }

        log.info("查询到未补缴的补缴明细, repayDetCount={}", repayDets.length);

        // 按档案boId分组
        Map<Long, List<DynamicObject>> repayByFileBoId = new HashMap<>(16);
        for (DynamicObject repayDet : repayDets) {
            Long fileBoId = repayDet.getLong("sinsurfile.boid");
            // Repay details are keyed by their own "sinsurfile.boid" so they can be matched
            // against the calculation entities' "sinsurfilev.boid".
            repayByFileBoId.computeIfAbsent(fileBoId, k -> new ArrayList<>(10)).add(repayDet);
        }

        List<DynamicObject> successRepayDets = new ArrayList<>(repayDets.length);

        // 遍历每个档案的补缴明细，找到对应的计算人员直接累加写入
        for (Map.Entry<Long, List<DynamicObject>> entry : repayByFileBoId.entrySet()) {
            Long fileBoId = entry.getKey();
            DynamicObject calPerson = fileBoIdToCalPersonMap.get(fileBoId);
            // Repay details whose file has no entity in this batch are neither written nor saved,
            // so they keep their status.
            if (calPerson == null) {
                log.warn("未找到档案BoID={}对应的社保明细, 跳过补缴关联", fileBoId);
                continue;
            }
            // Only repay details whose insurance item matched an entry line come back here. These
            // are the only ones whose status is changed below.
            List<DynamicObject> written = writeRepayToCalPersonEntry(calPerson, entry.getValue());
            successRepayDets.addAll(written);
        }

        if (successRepayDets.isEmpty()) {
            return;
        }

        // 批量更新补缴明细状态：未补缴 -> 已补缴，并关联社保计算任务
        for (DynamicObject repayDet : successRepayDets) {
            // The status change and the task link are set on every written repay detail and then
            // saved in one batch call.
            repayDet.set("repaystatus", "repaid");
            repayDet.set("sinsurtask", taskId);
        }
        HRBaseServiceHelper repayHelper = new HRBaseServiceHelper("hcsi_sinsurrepaydet");
        repayHelper.save(successRepayDets.toArray(new DynamicObject[0]));

        log.info("补缴明细关联完成, successCount={}", successRepayDets.size());
    }

    /**
     * 将补缴明细金额累加到社保明细的险种行上
     * <p>
     * 补缴明细中的补缴费用不是按照该档案下的所有险种进行补缴，而是按补缴险种的实际的补缴费用进行补缴
     * </p>
     *
     * @param calPerson  社保明细动态对象
     * @param repayDets  该档案下的补缴明细列表
     * @return 成功写入的补缴明细列表
     */
    private List<DynamicObject> writeRepayToCalPersonEntry(DynamicObject calPerson,
                                                            List<DynamicObject> repayDets) {
        DynamicObjectCollection entryCollection = calPerson.getDynamicObjectCollection("entryentity");
        List<DynamicObject> successRepayDets = new ArrayList<>(repayDets.size());

        // 构建险种ID -> 补缴明细列表的映射
        Map<Long, List<DynamicObject>> repayDetsByItemId = new HashMap<>(repayDets.size());
        for (DynamicObject repayDet : repayDets) {
            // Grouping by item id lets several repay details for the same insurance item all add
            // onto one entry line.
            Long itemId = repayDet.getLong("insuranceitem.id");
            repayDetsByItemId.computeIfAbsent(itemId, k -> new ArrayList<>()).add(repayDet);
        }

        // 遍历社保明细的险种明细行，将补缴明细金额累加
        for (DynamicObject entryEntity : entryCollection) {
            // Entry lines whose insurance item has no repay detail keep their amount and their
            // isnull flag unchanged.
            Long entryItemId = entryEntity.getLong("insuranceitem.id");
            // 查找该险种对应的补缴明细
            List<DynamicObject> matchedRepayDets = repayDetsByItemId.get(entryItemId);
            // 如果没有找到补缴明细则跳过
            if (matchedRepayDets == null || matchedRepayDets.isEmpty()) {
                continue;
            }
            BigDecimal currentAmount = entryEntity.getBigDecimal("amountvalue");
            // A missing amount counts as zero. For example, a null amount with repay amounts 20
            // and 30 becomes 50, and an existing 100 becomes 150.
            if (currentAmount == null) {
                currentAmount = BigDecimal.ZERO;
            }
            // 累加所有匹配的补缴明细金额
            for (DynamicObject repayDet : matchedRepayDets) {
                BigDecimal repayAmount = repayDet.getBigDecimal("repayamount");
                currentAmount = currentAmount.add(repayAmount);
                successRepayDets.add(repayDet);
            }
            entryEntity.set("amountvalue", currentAmount);
            // The line is marked as holding a value because it now carries an amount written by
            // this step.
            entryEntity.set("isnull", Boolean.FALSE);
        }

        return successRepayDets;
    }


    private void processSumItems(DynamicObject[] dataEntities) {
        // The app id for this constant is passed to the helper that assembles the sum item
        // definitions.
        String appId = getCheckRightAppId("2AXKDRPJUQ77");
        List<InsuredSumItem> sumItemList = SocialInsuranceCalHelper.assembleSumItemList(appId);
        // With no sum item definitions, no entity gets sum item entries.
        if (sumItemList.isEmpty()) {
            return;
        }
        // The item map is built once from the definitions and reused for every entity in the
        // batch.
        Map<Long, List<Long>> sumItemEntryMap = SocialInsuranceCalHelper.buildSumItemEntryMap(sumItemList);
        for (DynamicObject calPerson : dataEntities) {
            SocialInsuranceCalHelper.writeSumItemEntries(calPerson, sumItemEntryMap);
        }
        log.info("合计项计算完成, calPersonCount={}, sumItemCount={}", dataEntities.length, sumItemList.size());
    }

    private void recordError(DynamicObject[] dataEntities, String errorMsg) {
        for (DynamicObject det : dataEntities) {
            // Each error is keyed by the entity's primary key, so every record in the failed batch
            // shows the same message.
            Long pkId = det.getLong("id");
            ValidationErrorInfo errorInfo = new ValidationErrorInfo();
            errorInfo.setPkValue(pkId);
            errorInfo.setErrorLevel(ErrorLevel.Error.toString());
            errorInfo.setMessage(errorMsg);
            getOperationResult().addErrorInfo(errorInfo);
        }
    }
}
