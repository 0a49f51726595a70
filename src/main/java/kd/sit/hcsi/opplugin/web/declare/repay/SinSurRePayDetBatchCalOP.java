/*
 * Runs a batch repayment calculation for the detail records of an operation inside its
 * transaction, then saves the records that produce a non-zero amount and reports every record it
 * leaves out. beginOperationTransaction drives the flow through doCalculate. Each detail's file is
 * matched to a file version by the repayment period's end date, and duplicates, item attributes
 * and rules are pre-validated. A pre-calculation config and a batch DTO are staged in the app
 * cache, the social insurance calculation service is called, and each rule expression is evaluated
 * over new, old and already-repaid amounts summed per attribute within the item's group. The
 * errorDets set, the errorInfos list and the VO map keyed "fileBoId_periodId" are shared by every
 * step, and later steps both read and extend them. The per-batch success, fail and no-need counts
 * are written to the record cache at the end.
 */
package kd.sit.hcsi.opplugin.web.declare.repay;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Maps;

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
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.declare.repay.RepayCalErrorInfo;
import kd.sit.hcsi.business.declare.repay.RepayCalRule;
import kd.sit.hcsi.business.declare.repay.RepayCalRuleParser;
import kd.sit.hcsi.business.declare.repay.SinSurRePayDetServiceHelper;
import kd.sit.hcsi.common.vo.SiPreCalFileVo;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.entity.social.CalSocialDetailDTO;
import kd.sit.sitbp.common.entity.social.CalTaskBatchDTO;
import kd.sit.sitbp.common.entity.social.PreCalCfgDTO;
import kd.sit.sitbp.common.entity.social.SocialDetailDTO;
import kd.sit.sitbp.common.entity.social.SocialDetailResultDTO;
import kd.sit.sitbp.common.util.SITMServiceUtils;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * 补缴明细批量计算OP
 *
 */
public final class SinSurRePayDetBatchCalOP extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(SinSurRePayDetBatchCalOP.class);

    /**
     * Resource project name passed to every ResManager.loadKDString call in this class, so all
     * message keys here are looked up under it.
     */
    private static final String SYSTEM_TYPE = "sit-hcsi-opplugin";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // The fields read later through paths such as "sinsurfile.id", "repayperiod.id" and
        // "insuranceitem.id" are requested here, so that the entities handed to
        // beginOperationTransaction carry them.
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("sinsurfile");
        fieldKeys.add("payperiod");
        fieldKeys.add("repayperiod");
        fieldKeys.add("insuranceitem");
        fieldKeys.add("repaystatus");
        fieldKeys.add("repayresaon");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // recordId and taskId come from the operation option variables. If the taskId text is not
        // numeric, Long.valueOf throws before any detail is processed.
        String recordId = this.getOption().getVariableValue("recordId");
        Long taskId = Long.valueOf(this.getOption().getVariableValue("taskId"));
        // Cache scoped to recordId. The pre-calculation config, the welfare type set and the batch
        // DTO are put here, and the calculation service is then called with only recordId and
        // batchId.
        ISITAppCache appCache = SITAppCache.get(recordId);
        DynamicObject[] dataEntities = e.getDataEntities();

        // An empty batch returns before any cache write, so the record cache counts are left as
        // they were.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        log.info("开始补缴计算OP, recordId={}, taskId={}, batchSize={}", recordId, taskId, dataEntities.length);
        // errorDets collects every detail that must not be saved, including the zero-amount ones.
        // errorInfos receives one report entry for each of them.
        Set<DynamicObject> errorDets = new HashSet<>(16);
        List<RepayCalErrorInfo> errorInfos = new ArrayList<>(10);
        // Created outside the try block so the catch block can still reach any VOs that matching
        // had stored before the exception.
        Map<String, SiPreCalFileVo> fileBoIdPeriodVoMap = new HashMap<>(16);
        try {
            this.doCalculate(dataEntities, recordId, taskId, appCache, errorDets, errorInfos, fileBoIdPeriodVoMap);
        } catch (Exception ex) {
            log.error("补缴计算过程异常, recordId={}, batchSize={}", recordId, dataEntities.length, ex);
            // On any exception the partial results are discarded and every entity goes into
            // errorDets. saveRepayDetails then finds nothing to save, and each detail gets the
            // same exception message.
            errorDets.clear();
            errorInfos.clear();
            Collections.addAll(errorDets, dataEntities);
            String errorMsg = ResManager.loadKDString("补缴计算过程异常：{0}。",
                    "SinSurRePayDetBatchCalOP_2", SYSTEM_TYPE, ex.getMessage());
            for (DynamicObject det : dataEntities) {
                Long fileBoId = det.getLong("sinsurfile.id");
                Long periodId = det.getLong("repayperiod.id");
                // The VO is null when the exception happened before this file and period were
                // matched. buildErrorInfo then records the file BOID in place of a version id.
                SiPreCalFileVo vo = fileBoIdPeriodVoMap.get(fileBoId + "_" + periodId);
                errorInfos.add(this.buildErrorInfo(det, vo, errorMsg));
            }
        }
        // Saving must run before the report is written, because zero-amount notes and save
        // failures are appended to errorInfos during the save.
        this.saveRepayDetails(dataEntities, errorDets, errorInfos, fileBoIdPeriodVoMap);
        this.writeCalReportDetails(recordId, errorInfos);
        // Zero-amount details carry failType "1" and also sit in errorDets, so they are taken out
        // of failCount. For example, 10 details with 3 in errorDets, one of them zero-amount, give
        // noNeed 1, fail 2 and success 7.
        int noNeedRepayCount = (int) errorInfos.stream()
                .filter(info -> "1".equals(info.getFailType())).count();
        int failCount = errorDets.size() - noNeedRepayCount;
        int successCount = dataEntities.length - errorDets.size();
        // The counts go under fixed keys in the record cache and are overwritten by each batch
        // that reaches this point.
        IHRAppCache recordCache = HRAppCache.get(recordId);
        recordCache.put("batchSuccessCount", successCount);
        recordCache.put("batchFailCount", failCount);
        recordCache.put("batchNoNeedRepayCount", noNeedRepayCount);
        log.info("补缴计算OP结束, recordId={}, successCount={}, failCount={}, noNeedRepayCount={}",
                recordId, successCount, failCount, noNeedRepayCount);
    }

    /**
     * 执行补缴计算主流程
     *
     * @param dataEntities      补缴明细数据实体数组
     * @param recordId          上下文标识
     * @param taskId            任务ID
     * @param appCache          应用缓存
     * @param errorDets         错误明细集合
     * @param errorInfos        错误信息列表
     * @param fileBoIdPeriodVoMap 档案BOID与期数的VO映射
     */
    private void doCalculate(DynamicObject[] dataEntities, String recordId, Long taskId,
                              ISITAppCache appCache, Set<DynamicObject> errorDets,
                              List<RepayCalErrorInfo> errorInfos,
                              Map<String, SiPreCalFileVo> fileBoIdPeriodVoMap) {
        // Every file BOID in the batch is gathered so that all versions of all files are loaded in
        // one query instead of one per detail.
        Set<Long> allFileBoIds = this.collectFileBoIds(dataEntities);
        Map<Long, List<DynamicObject>> allFileVersionsMap = this.queryAllFileVersions(allFileBoIds);
        log.info("查询档案版本, fileBoIdCount={}, versionGroupCount={}",
                allFileBoIds.size(), allFileVersionsMap.size());
        // The end dates of all repayment periods in the batch are needed to choose which file
        // version applies to each detail.
        Set<Long> allPeriodIds = this.collectRepayPeriodIds(dataEntities);
        Map<Long, Date> periodEndDateMap = this.queryPeriodEndDates(allPeriodIds);
        // Filled during matching with the standard id of every matched version.
        // invokeCalAndCalculate uses it to build the pre-calculation config.
        Set<Long> stdBoIds = new HashSet<>(16);
        List<DynamicObject> unmatchedDets = new ArrayList<>(10);
        List<DynamicObject> sealedDets = new ArrayList<>(10);
        // Splits the details three ways: matched ones get a VO in fileBoIdPeriodVoMap, and the
        // rest land in unmatchedDets or sealedDets. Both of those lists become errors right below.
        this.matchFileVersionsByPeriod(dataEntities, allFileVersionsMap, periodEndDateMap,
                stdBoIds, fileBoIdPeriodVoMap, unmatchedDets, sealedDets);
        this.collectUnmatchedErrors(unmatchedDets, errorDets, errorInfos);
        this.collectSealedErrors(sealedDets, errorDets, errorInfos);
        // The period of the first detail is used for the rest of the flow: VO lookups in
        // preValidate, the history and repaid queries, and the batch DTO all use this id.
        Long periodId = dataEntities[0].getLong("repayperiod.id");
        Date periodEndDate = periodEndDateMap.get(periodId);
        List<RepayCalRule> rules = this.parseRepayCalRules();
        // Keyed by target attribute id. If two rules share a target attribute, the later one in
        // the list replaces the earlier.
        Map<Long, RepayCalRule> ruleByAttrId = this.buildRuleByAttrIdMap(rules);
        Map<Long, Long> itemIdToAttrIdMap = this.queryItemAttrMapping(this.collectAllItemIds(dataEntities));
        // Returns only the details that passed matching and validation. Rejected ones are added to
        // errorDets and errorInfos inside the call.
        List<DynamicObject> validDets = this.preValidate(dataEntities, periodId, fileBoIdPeriodVoMap,
                itemIdToAttrIdMap, ruleByAttrId, errorDets, errorInfos);
        // When nothing survives validation, the calculation service is not called. The caller
        // still runs the save step, which finds nothing to save.
        if (validDets.isEmpty()) {
            log.info("预校验后无有效数据, recordId={}, periodId={}", recordId, periodId);
            return;
        }
        // The welfare payer of the first detail's file filters the history query for the whole
        // batch.
        DynamicObject firstFile = dataEntities[0].getDynamicObject("sinsurfile");
        Long welfarepayerId = firstFile.getLong("welfarepayer.id");
        // History is keyed by file BOID and then item id, summed from calculation records in
        // status "2". Repaid amounts use the same shape, summed from earlier repayment details.
        Map<Long, Map<Long, BigDecimal>> historyByFile = this.queryHistoryResultMap(dataEntities, periodId, welfarepayerId);
        Map<Long, Map<Long, BigDecimal>> repaidByFile = this.queryRepaidAmounts(dataEntities, periodId);
        this.invokeCalAndCalculate(validDets, recordId, taskId, periodId, periodEndDate, stdBoIds,
                appCache, fileBoIdPeriodVoMap, ruleByAttrId, itemIdToAttrIdMap,
                historyByFile, repaidByFile, errorDets, errorInfos);
        log.info("补缴计算完成, recordId={}, periodId={}, batchSize={}", recordId, periodId, dataEntities.length);
    }

    /**
     * 收集未匹配到档案版本的补缴明细并记录错误
     */
    private void collectUnmatchedErrors(List<DynamicObject> unmatchedDets,
                                         Set<DynamicObject> errorDets,
                                         List<RepayCalErrorInfo> errorInfos) {
        // A null VO goes to buildErrorInfo because no version was matched. The report then shows
        // the file BOID as the version id and the file's own welfare payer.
        if (unmatchedDets.isEmpty()) {
            return;
        }
        log.warn("存在{}条补缴明细未匹配到档案版本", unmatchedDets.size());
        errorDets.addAll(unmatchedDets);
        for (DynamicObject det : unmatchedDets) {
            errorInfos.add(this.buildErrorInfo(det, null,
                    ResManager.loadKDString("未匹配到档案版本。",
                            "SinSurRePayDetBatchCalOP_0", SYSTEM_TYPE)));
        }
    }

    /**
     * 收集档案版本状态为停止缴纳的补缴明细并记录错误
     */
    private void collectSealedErrors(List<DynamicObject> sealedDets,
                                      Set<DynamicObject> errorDets,
                                      List<RepayCalErrorInfo> errorInfos) {
        // Sealed details had a version found, but no VO was stored for them, so they are reported
        // the same way as unmatched ones with a different message.
        if (sealedDets.isEmpty()) {
            return;
        }
        log.warn("存在{}条补缴明细的档案版本为停止缴纳", sealedDets.size());
        errorDets.addAll(sealedDets);
        for (DynamicObject det : sealedDets) {
            errorInfos.add(this.buildErrorInfo(det, null,
                    ResManager.loadKDString("档案版本为停止缴纳状态，不参与补缴计算。",
                            "SinSurRePayDetBatchCalOP_10", SYSTEM_TYPE)));
        }
    }

    /**
     * 从规则列表构建按险种属性分组的规则Map
     */
    private Map<Long, RepayCalRule> buildRuleByAttrIdMap(List<RepayCalRule> rules) {
        // Later entries overwrite earlier ones with the same target attribute id, so the last rule
        // per attribute is the one applied.
        Map<Long, RepayCalRule> ruleByAttrId = new HashMap<>(rules.size());
        for (RepayCalRule rule : rules) {
            ruleByAttrId.put(rule.getTargetAttrId(), rule);
        }
        return ruleByAttrId;
    }

    /**
     * 从补缴明细中收集所有唯一险种项目ID
     */
    private Set<Long> collectAllItemIds(DynamicObject[] dataEntities) {
        // A set, so an item shared by several details is queried only once in
        // queryItemAttrMapping.
        Set<Long> allItemIds = new HashSet<>(16);
        for (DynamicObject det : dataEntities) {
            allItemIds.add(det.getLong("insuranceitem.id"));
        }
        return allItemIds;
    }

    /**
     * 预校验：去重、险种项目映射与规则匹配检查
     *
     * <p>校验内容包括：
     * 1. 补缴明细是否重复（同一档案+期数+险种项目出现多次）
     * 2. 险种项目是否已关联险种属性
     * 3. 险种属性是否存在对应的补缴计算规则
     * </p>
     * <p>校验失败的明细将被记录到errorDets和errorInfos中，不参与后续计算流程</p>
     *
     * @param dataEntities        原始补缴明细数组
     * @param periodId            当前期数ID
     * @param fileBoIdPeriodVoMap 档案BOID与期数的VO映射
     * @param itemIdToAttrIdMap   险种项目ID到险种属性ID的映射
     * @param ruleByAttrId        险种属性ID到补缴计算规则的映射
     * @param errorDets           错误明细集合（输出参数，校验失败的明细会被添加）
     * @param errorInfos          错误信息列表（输出参数，校验失败的错误信息会被添加）
     * @return 通过校验的有效补缴明细列表
     */
    private List<DynamicObject> preValidate(DynamicObject[] dataEntities, Long periodId,
                                             Map<String, SiPreCalFileVo> fileBoIdPeriodVoMap,
                                             Map<Long, Long> itemIdToAttrIdMap,
                                             Map<Long, RepayCalRule> ruleByAttrId,
                                             Set<DynamicObject> errorDets,
                                             List<RepayCalErrorInfo> errorInfos) {
        List<DynamicObject> validDets = new ArrayList<>(dataEntities.length);
        Set<String> processedKeys = new HashSet<>(dataEntities.length);
        for (DynamicObject det : dataEntities) {
            // Details already rejected during version matching are skipped, so each detail is
            // reported only once.
            if (errorDets.contains(det)) {
                continue;
            }
            Long fileBoId = det.getLong("sinsurfile.id");
            Long itemId = det.getLong("insuranceitem.id");
            // The key uses the batch period, not the detail's own repayment period. It must match
            // the keys written by matchFileVersionsByPeriod for the lookup to find a VO.
            String voKey = fileBoId + "_" + periodId;
            SiPreCalFileVo vo = fileBoIdPeriodVoMap.get(voKey);
            // The first detail with a given file, period and item passes. Any later one with the
            // same key, for example "1001_20_5", is rejected as a duplicate.
            String dedupKey = fileBoId + "_" + periodId + "_" + itemId;
            if (!processedKeys.add(dedupKey)) {
                errorDets.add(det);
                errorInfos.add(this.buildErrorInfo(det, vo,
                        ResManager.loadKDString("重复的补缴明细。",
                                "SinSurRePayDetBatchCalOP_3", SYSTEM_TYPE)));
                continue;
            }
            // A null means the batch item query returned no entry for this item, so no attribute
            // or rule can be chosen.
            Long attrId = itemIdToAttrIdMap.get(itemId);
            if (attrId == null) {
                errorDets.add(det);
                errorInfos.add(this.buildErrorInfo(det, vo,
                        ResManager.loadKDString("险种项目未关联险种属性。",
                                "SinSurRePayDetBatchCalOP_4", SYSTEM_TYPE)));
                continue;
            }
            // Checking for a rule here ensures calculateRepayAmounts always finds a rule for every
            // valid detail's attribute.
            if (!ruleByAttrId.containsKey(attrId)) {
                errorDets.add(det);
                errorInfos.add(this.buildErrorInfo(det, vo,
                        ResManager.loadKDString("险种属性无对应补缴计算规则。",
                                "SinSurRePayDetBatchCalOP_5", SYSTEM_TYPE)));
                continue;
            }
            validDets.add(det);
        }
        log.info("预校验完成, totalCount={}, validCount={}, errorCount={}",
                dataEntities.length, validDets.size(), errorDets.size());
        return validDets;
    }

    /**
     * 调用社保计算微服务并设置档案版本ID，然后执行补缴计算
     *
     * <p>核心流程：
     * 1. 构建预计算配置DTO并缓存
     * 2. 提取当前期数的档案版本映射（fileBoId → SiPreCalFileVo）
     * 3. 收集福利类型ID集合并缓存
     * 4. 构建批次DTO（包含档案明细）并缓存
     * 5. 调用社保计算微服务获取计算结果
     * 6. 设置档案版本ID到映射Vo中
     * 7. 过滤计算失败的结果
     * 8. 调用calculateRepayAmounts方法根据规则计算补缴金额
     * </p>
     *
     * @param validDets           预校验通过的有效补缴明细列表
     * @param recordId            上下文标识，用于微服务调用和缓存
     * @param taskId              任务ID，用于缓存预计算配置
     * @param periodId            当前期数ID
     * @param periodEndDate       当前期数截止日期
     * @param stdBoIds            社保标准BOID集合，用于构建预计算配置
     * @param appCache            应用缓存
     * @param fileBoIdPeriodVoMap 档案BOID与期数的VO映射（用于填充档案版本ID）
     * @param ruleByAttrId        险种属性ID到补缴计算规则的映射
     * @param itemIdToAttrIdMap   险种项目ID到险种属性ID的映射
     * @param historyByFile       档案BOID → (险种项目ID → 历史缴纳结果金额)
     * @param repaidByFile        档案BOID → (险种项目ID → 已补缴金额)
     * @param errorDets           错误明细集合（输出参数）
     * @param errorInfos          错误信息列表（输出参数）
     * @see #calculateRepayAmounts #补缴计算方法
     */
    private void invokeCalAndCalculate(List<DynamicObject> validDets, String recordId,
                                        Long taskId, Long periodId, Date periodEndDate,
                                        Set<Long> stdBoIds,
                                        ISITAppCache appCache,
                                        Map<String, SiPreCalFileVo> fileBoIdPeriodVoMap,
                                        Map<Long, RepayCalRule> ruleByAttrId,
                                        Map<Long, Long> itemIdToAttrIdMap,
                                        Map<Long, Map<Long, BigDecimal>> historyByFile,
                                        Map<Long, Map<Long, BigDecimal>> repaidByFile,
                                        Set<DynamicObject> errorDets,
                                        List<RepayCalErrorInfo> errorInfos) {
        // The config is built from the matched standards and the period end date, then stored
        // Base64-serialized under the task id as the cache key.
        PreCalCfgDTO preCalCfgDTO = SocialInsuranceCalHelper.getPreCalCfgDTOBy(stdBoIds, periodEndDate);
        appCache.put(String.valueOf(taskId), SerializationUtils.serializeToBase64(preCalCfgDTO));
        // Reduces the composite-key map to the entries of the batch period, keyed by file BOID
        // alone, for building the per-file DTOs.
        Map<Long, SiPreCalFileVo> currentPeriodFileVoMap = this.extractCurrentPeriodFileVoMap(
                fileBoIdPeriodVoMap, periodId);
        // Welfare type ids are taken from each valid detail's item group and cached under
        // "welfareTypeIdSet_" plus the task id.
        Set<Long> welfareTypeIdSet = this.collectWelfareTypeIds(validDets);
        appCache.put(MessageFormat.format("welfareTypeIdSet_{0}", taskId), welfareTypeIdSet);
        // A fresh random batch id keys the serialized batch DTO in the cache, so separate calls do
        // not overwrite each other's batch.
        String batchId = UUID.randomUUID().toString();
        // One DTO per file rather than per detail, so a file with several items is sent to the
        // calculation once.
        Map<Long, CalSocialDetailDTO> fileBoIdDetailMap =
                this.buildFileBoIdDetailMap(validDets, currentPeriodFileVoMap);
        CalTaskBatchDTO batchDTO = new CalTaskBatchDTO();
        batchDTO.setSocialTaskId(taskId);
        batchDTO.setBatchId(batchId);
        batchDTO.setInsuredPeriodId(periodId);
        batchDTO.setPeriodEndDate(periodEndDate);
        batchDTO.setCalType("2");
        batchDTO.setInsuredFileBoIdDetailMap(fileBoIdDetailMap);
        appCache.put(batchId, SerializationUtils.serializeToBase64(batchDTO));
        // Only recordId and batchId are sent. The service receives the batch through the cache
        // entries written above.
        List<SocialDetailDTO> latestResults = this.invokeCalService(recordId, batchId);
        log.info("社保计算微服务返回, recordId={}, periodId={}, resultCount={}",
                recordId, periodId, latestResults.size());
        // Runs before failed results are filtered out, so that files whose calculation failed
        // still get a standard version id into their VO for the error report.
        this.setSinsurstdvIdFromResults(latestResults, fileBoIdPeriodVoMap, periodId);
        Map<Long, String> calFailErrorMap = new HashMap<>(16);
        // Failed results are removed here, and their error text is kept per file BOID to explain
        // the missing result later.
        List<SocialDetailDTO> successResults = this.filterCalFailResults(latestResults, calFailErrorMap);
        this.calculateRepayAmounts(validDets, successResults, ruleByAttrId, itemIdToAttrIdMap,
                historyByFile, repaidByFile, fileBoIdPeriodVoMap, periodId,
                calFailErrorMap, errorDets, errorInfos);
    }

    /**
     * 从全部档案版本映射中提取当前期数的映射
     *
     * @param fileBoIdPeriodVoMap 全部档案版本映射（key为fileBoId_periodId）
     * @param periodId            当前期数ID
     * @return 当前期数的档案BOID→VO映射
     */
    private Map<Long, SiPreCalFileVo> extractCurrentPeriodFileVoMap(
            Map<String, SiPreCalFileVo> fileBoIdPeriodVoMap, Long periodId) {
        // For example, with periodId 20, the keys "1001_20" and "1002_21" yield only {1001 → VO}.
        // The leading underscore in the suffix stops "1001_120" from matching.
        Map<Long, SiPreCalFileVo> currentPeriodFileVoMap = new HashMap<>(16);
        String suffix = "_" + periodId;
        for (Map.Entry<String, SiPreCalFileVo> voEntry : fileBoIdPeriodVoMap.entrySet()) {
            if (voEntry.getKey().endsWith(suffix)) {
                // The part before the first underscore is the file BOID, because keys are always
                // built as fileBoId + "_" + periodId.
                Long fileBoId = Long.valueOf(voEntry.getKey().split("_")[0]);
                currentPeriodFileVoMap.put(fileBoId, voEntry.getValue());
            }
        }
        return currentPeriodFileVoMap;
    }

    /**
     * 从社保计算结果中设置档案版本ID到映射Vo中
     *
     * @param latestResults       社保计算结果列表
     * @param fileBoIdPeriodVoMap 档案BOID与期数的VO映射
     * @param periodId            当前期数ID
     */
    private void setSinsurstdvIdFromResults(List<SocialDetailDTO> latestResults,
                                             Map<String, SiPreCalFileVo> fileBoIdPeriodVoMap, Long periodId) {
        // A null or empty result list leaves every VO's standard version id unset.
        if (latestResults == null || latestResults.isEmpty()) {
            return;
        }
        for (SocialDetailDTO dto : latestResults) {
            Long fileBoId = dto.getSinsurfileId();
            String voKey = fileBoId + "_" + periodId;
            SiPreCalFileVo vo = fileBoIdPeriodVoMap.get(voKey);
            // Only an unset id is filled, so if a file appears in several results the first one
            // wins.
            if (vo != null && vo.getSinsurstdvId() == null) {
                vo.setSinsurstdvId(dto.getSinsurstdvId());
            }
        }
    }

    /**
     * 保存补缴明细到数据库
     *
     * <p>保存逻辑：
     * 1. 根据负数处理配置决定是否将负数补缴金额重置为0
     * 2. 过滤出有效的补缴明细（去除校验失败的明细）
     * 3. 校验补缴金额是否为0（零补缴明细不保存）
     * 4. 调用OperationServiceImpl执行数据保存
     * 5. 记录保存过程中的错误信息
     * </p>
     *
     * @param dataEntities        原始补缴明细数组
     * @param errorDets           错误明细集合
     * @param errorInfos          错误信息列表（保存失败的错误信息会被添加）
     * @param fileBoIdPeriodVoMap 档案BOID与期数的VO映射
     */
    private void saveRepayDetails(DynamicObject[] dataEntities, Set<DynamicObject> errorDets,
                                   List<RepayCalErrorInfo> errorInfos,
                                   Map<String, SiPreCalFileVo> fileBoIdPeriodVoMap) {
        // Besides filtering, this also reports zero-amount details with failType "1" and adds them
        // to errorDets.
        List<DynamicObject> validDets = this.filterValidDets(dataEntities, errorDets, errorInfos,
                fileBoIdPeriodVoMap);
        if (validDets.isEmpty()) {
            log.info("无需保存的补缴明细, totalCount={}, errorCount={}",
                    dataEntities.length, errorDets.size());
            return;
        }
        // Only details with a non-zero amount reach the save operation, and any save failures are
        // appended to the error collections.
        this.invokeRepayDetSaveOp(validDets, errorDets, errorInfos, fileBoIdPeriodVoMap);
        log.info("保存补缴明细, totalCount={}, errorCount={}", dataEntities.length, errorDets.size());
    }

    /**
     * 过滤出有效的补缴明细
     */
    private List<DynamicObject> filterValidDets(DynamicObject[] dataEntities, Set<DynamicObject> errorDets,
                                                List<RepayCalErrorInfo> errorInfos,
                                                Map<String, SiPreCalFileVo> fileBoIdPeriodVoMap) {
        // When this setting is true, negative amounts are clamped to zero and stored back on the
        // entity. A detail calculated at -12.50 therefore becomes 0 and is treated as needing no
        // repayment.
        boolean saveZero = SinSurRePayDetServiceHelper.minusDeal();
        List<DynamicObject> validDets = new ArrayList<>(dataEntities.length);
        List<DynamicObject> noNeedRepayDets = new ArrayList<>(10);
        for (DynamicObject det : dataEntities) {
            if (errorDets.contains(det)) {
                continue;
            }
            BigDecimal repayAmount = det.getBigDecimal("repayamount");
            if (saveZero && repayAmount != null && repayAmount.compareTo(BigDecimal.ZERO) < 0) {
                repayAmount = BigDecimal.ZERO;
                det.set("repayamount", BigDecimal.ZERO);
            }
            // A null amount or one equal to zero counts as no-need. compareTo ignores scale, so
            // 0.00 is treated as zero as well.
            if (repayAmount == null || repayAmount.compareTo(BigDecimal.ZERO) == 0) {
                noNeedRepayDets.add(det);
                continue;
            }
            validDets.add(det);
        }
        // Runs after the loop so every zero-amount detail is recorded in one pass, and none of
        // them reaches the save list.
        this.collectNoNeedRepayErrors(noNeedRepayDets, errorDets, errorInfos, fileBoIdPeriodVoMap);
        return validDets;
    }

    /**
     * 收集无需补缴的明细并记录错误
     */
    private void collectNoNeedRepayErrors(List<DynamicObject> noNeedRepayDets,
                                           Set<DynamicObject> errorDets,
                                           List<RepayCalErrorInfo> errorInfos,
                                           Map<String, SiPreCalFileVo> fileBoIdPeriodVoMap) {
        if (noNeedRepayDets.isEmpty()) {
            return;
        }
        // The message is loaded once and shared by every no-need entry in this batch.
        String noNeedMsg = ResManager.loadKDString("补缴金额为0，无需补缴。",
                "SinSurRePayDetBatchCalOP_9", SYSTEM_TYPE);
        for (DynamicObject det : noNeedRepayDets) {
            Long fileBoId = det.getLong("sinsurfile.id");
            Long periodId = det.getLong("repayperiod.id");
            // Uses the detail's own repayment period to build the key, whereas preValidate builds
            // it from the batch period.
            SiPreCalFileVo vo = fileBoIdPeriodVoMap.get(fileBoId + "_" + periodId);
            RepayCalErrorInfo noNeedInfo = this.buildErrorInfo(det, vo, noNeedMsg);
            // Type "1" is what beginOperationTransaction counts as noNeedRepay, which separates
            // these entries from real failures of type "0".
            noNeedInfo.setFailType("1");
            errorInfos.add(noNeedInfo);
        }
        errorDets.addAll(noNeedRepayDets);
        log.info("无需补缴的明细, count={}", noNeedRepayDets.size());
    }

    /**
     * 调用补缴明细保存OP执行数据保存
     */
    private void invokeRepayDetSaveOp(List<DynamicObject> validDets, Set<DynamicObject> errorDets,
                                       List<RepayCalErrorInfo> errorInfos,
                                       Map<String, SiPreCalFileVo> fileBoIdPeriodVoMap) {
        // Keyed by primary key so that errors from the save result, which carry only a pk value,
        // can be traced back to their detail.
        Map<Long, DynamicObject> detailMap = Maps.newHashMapWithExpectedSize(validDets.size());
        for (DynamicObject det : validDets) {
            detailMap.put(det.getLong("id"), det);
        }
        DynamicObject[] saveArr = validDets.toArray(new DynamicObject[0]);
        try {
            OperationServiceImpl opImpl = new OperationServiceImpl();
            OperateOption operateOption = OperateOption.create();
            // The checkZeroAmount variable is passed to the save operation as "true".
            operateOption.setVariableValue("checkZeroAmount", "true");
            // Runs the "save" operation locally on the array and collects its result instead of
            // throwing on validation failures.
            OperationResult result = opImpl.localInvokeOperation("save", saveArr, operateOption);
            List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
            if (errors != null && !errors.isEmpty()) {
                for (IOperateInfo error : errors) {
                    // The error's pk value is converted to Long to match the map keys. Errors
                    // whose pk is not in this batch are only logged.
                    Long pkId = (Long) ObjectConverter.convert(error.getPkValue(), Long.class, false);
                    DynamicObject det = detailMap.get(pkId);
                    if (det != null) {
                        errorDets.add(det);
                        Long fileBoId = det.getLong("sinsurfile.id");
                        Long periodId = det.getLong("repayperiod.id");
                        SiPreCalFileVo vo = fileBoIdPeriodVoMap.get(fileBoId + "_" + periodId);
                        String errorMsg = ResManager.loadKDString("保存补缴明细失败：{0}",
                                "SinSurRePayDetBatchCalOP_7", SYSTEM_TYPE, error.getMessage());
                        errorInfos.add(this.buildErrorInfo(det, vo, errorMsg));
                    }
                    log.error("保存补缴明细失败, pkId={}, msg={}", pkId, error.getMessage());
                }
            }
        } catch (Exception e) {
            log.error("保存补缴明细OP调用异常, batchSize={}", saveArr.length, e);
            // If the save call itself throws, every detail sent to save is marked failed with the
            // same message, since which ones were stored cannot be told from here.
            String errorMsg = ResManager.loadKDString("保存补缴明细OP调用异常：{0}。",
                    "SinSurRePayDetBatchCalOP_8", SYSTEM_TYPE, e.getMessage());
            for (DynamicObject det : validDets) {
                errorDets.add(det);
                Long fileBoId = det.getLong("sinsurfile.id");
                Long periodId = det.getLong("repayperiod.id");
                SiPreCalFileVo vo = fileBoIdPeriodVoMap.get(fileBoId + "_" + periodId);
                errorInfos.add(this.buildErrorInfo(det, vo, errorMsg));
            }
        }
    }

    /**
     * 过滤计算失败的社保结果，记录失败档案的错误信息
     *
     * @param latestResults  社保计算结果列表
     * @param calFailErrorMap 计算失败档案的错误映射（fileBoId → errorInfo，输出参数）
     * @return 计算成功的社保结果列表
     */
    private List<SocialDetailDTO> filterCalFailResults(List<SocialDetailDTO> latestResults,
                                                        Map<Long, String> calFailErrorMap) {
        // Returns an empty list for null input, so callers never receive null.
        if (latestResults == null || latestResults.isEmpty()) {
            return Collections.emptyList();
        }
        List<SocialDetailDTO> successResults = new ArrayList<>(latestResults.size());
        for (SocialDetailDTO dto : latestResults) {
            // A result with calstatus "1" counts as failed. Its message is stored under the file
            // BOID, and calculateRepayAmounts shows it when no amounts exist for that file.
            if ("1".equals(dto.getCalstatus())) {
                calFailErrorMap.put(dto.getSinsurfileId(), dto.getErrorInfo());
                continue;
            }
            successResults.add(dto);
        }
        if (successResults.size() < latestResults.size()) {
            log.warn("社保计算存在失败结果, totalCount={}, failCount={}",
                    latestResults.size(), latestResults.size() - successResults.size());
        }
        return successResults;
    }

    /**
     * 将错误信息写入计算报告
     *
     * @param recordId  上下文标识
     * @param errorInfos 错误信息列表
     */
    private void writeCalReportDetails(String recordId, List<RepayCalErrorInfo> errorInfos) {
        // recordId is parsed as a Long here, so it must be numeric text.
        SinSurRePayDetServiceHelper.writeCalReportDetails(Long.valueOf(recordId), errorInfos);
    }

    /**
     * 构建补缴计算错误信息对象
     */
    private RepayCalErrorInfo buildErrorInfo(DynamicObject det, SiPreCalFileVo vo, String errorMsg) {
        Long fileBoId = det.getLong("sinsurfile.id");
        Long periodId = det.getLong("repayperiod.id");
        Long itemId = det.getLong("insuranceitem.id");
        // New entries start with fail type "0". Only collectNoNeedRepayErrors changes this, to
        // "1".
        RepayCalErrorInfo errorInfo = new RepayCalErrorInfo("0", fileBoId, periodId, itemId, errorMsg);
        DynamicObject fileDy = det.getDynamicObject("sinsurfile");
        if (fileDy != null) {
            DynamicObject employee = fileDy.getDynamicObject("employee");
            if (employee != null) {
                errorInfo.setEmployeeId(employee.getLong("id"));
            }
        }
        // With a VO, the matched version and its payer and standard version ids are recorded.
        // Without one, the file BOID fills the version id and the payer comes from the detail's
        // file.
        if (vo != null) {
            errorInfo.setFileVId(vo.getSiFileVId());
            errorInfo.setWelfarepayerId(vo.getWelfarepayerId());
            errorInfo.setSinsurstdvId(vo.getSinsurstdvId());
        } else {
            errorInfo.setFileVId(fileBoId);
            if (fileDy != null) {
                DynamicObject welfarepayer = fileDy.getDynamicObject("welfarepayer");
                if (welfarepayer != null) {
                    errorInfo.setWelfarepayerId(welfarepayer.getLong("id"));
                }
            }
        }
        return errorInfo;
    }

    /**
     * 调用社保计算微服务
     */
    private List<SocialDetailDTO> invokeCalService(String recordId, String batchId) {
        // Only these two identifiers are sent to the service. It reads the batch data from the
        // cache entries keyed by them.
        Map<String, Object> params = new HashMap<>(16);
        params.put("recordId", recordId);
        params.put("batchId", batchId);
        Object result = SITMServiceUtils.invokeSWCService("sitcs", "SocInsuranceCalService",
                "calSocialInsuranceService", new Object[]{params});
        // Any non-list result, null included, becomes an empty list. Every valid detail then fails
        // later with the no-result message.
        if (result instanceof List) {
            return (List<SocialDetailDTO>) result;
        }
        return Collections.emptyList();
    }

    /**
     * 收集补缴明细中的社保档案BOID集合
     */
    private Set<Long> collectFileBoIds(DynamicObject[] dataEntities) {
        Set<Long> fileBoIds = new HashSet<>(dataEntities.length);
        for (DynamicObject det : dataEntities) {
            fileBoIds.add(det.getLong("sinsurfile.id"));
        }
        return fileBoIds;
    }

    /**
     * 收集补缴明细中的补缴期数ID集合
     */
    private Set<Long> collectRepayPeriodIds(DynamicObject[] dataEntities) {
        Set<Long> periodIds = new HashSet<>(16);
        for (DynamicObject det : dataEntities) {
            periodIds.add(det.getLong("repayperiod.id"));
        }
        return periodIds;
    }

    /**
     * 从有效明细中收集唯一的福利类型ID集合
     *
     * @param batch 有效补缴明细列表
     * @return 福利类型ID集合
     */
    private Set<Long> collectWelfareTypeIds(List<DynamicObject> batch) {
        // Details whose item or item group is absent add nothing to the set.
        Set<Long> welfareTypeIds = new HashSet<>(16);
        for (DynamicObject det : batch) {
            DynamicObject item = det.getDynamicObject("insuranceitem");
            if (item != null) {
                DynamicObject group = item.getDynamicObject("group");
                if (group != null) {
                    welfareTypeIds.add(group.getLong("id"));
                }
            }
        }
        return welfareTypeIds;
    }

    /**
     * 根据档案BOID集合批量查询全部档案版本
     */
    private Map<Long, List<DynamicObject>> queryAllFileVersions(Set<Long> fileBoIds) {
        return SinSurRePayDetServiceHelper.queryAllFileVersions(fileBoIds);
    }

    /**
     * 按补缴期数的截止日期匹配档案版本并填充映射
     */
    private void matchFileVersionsByPeriod(DynamicObject[] dataEntities,
                                            Map<Long, List<DynamicObject>> allFileVersionsMap,
                                            Map<Long, Date> periodEndDateMap,
                                            Set<Long> stdBoIds,
                                            Map<String, SiPreCalFileVo> fileBoIdPeriodVoMap,
                                            List<DynamicObject> unmatchedDets,
                                            List<DynamicObject> sealedDets) {
        for (DynamicObject det : dataEntities) {
            Long fileBoId = det.getLong("sinsurfile.id");
            Long periodId = det.getLong("repayperiod.id");
            String key = fileBoId + "_" + periodId;
            // A file and period already matched by an earlier detail are not matched again; the
            // later detail reuses the stored VO.
            if (fileBoIdPeriodVoMap.containsKey(key)) {
                continue;
            }
            Date periodEndDate = periodEndDateMap.get(periodId);
            // A missing end date, no stored versions, or no version matching the date all count as
            // unmatched.
            if (periodEndDate == null) {
                unmatchedDets.add(det);
                continue;
            }
            List<DynamicObject> versions = allFileVersionsMap.get(fileBoId);
            if (versions == null || versions.isEmpty()) {
                unmatchedDets.add(det);
                continue;
            }
            // The choice of version for the end date is left to the service helper. A null return
            // means no version applies.
            DynamicObject matchedVersion = this.findMatchedVersion(versions, periodEndDate);
            if (matchedVersion == null) {
                unmatchedDets.add(det);
                continue;
            }
            // A version with status "seal" is set aside, and no VO or standard id is recorded for
            // it.
            if ("seal".equals(matchedVersion.getString("sinsurstatus"))) {
                sealedDets.add(det);
                continue;
            }
            // The VO holds the version id, the file BOID, the welfare payer and the theoretical
            // welfare payer of the matched version.
            SiPreCalFileVo vo = new SiPreCalFileVo(
                    matchedVersion.getLong("id"),
                    matchedVersion.getLong("boid"),
                    matchedVersion.getLong("welfarepayer.id"),
                    matchedVersion.getLong("welfarepayertheory.id"));
            // Each matched version's standard id is added, and the set removes duplicates across
            // files.
            stdBoIds.add(matchedVersion.getLong("sinsurstd.id"));
            fileBoIdPeriodVoMap.put(key, vo);
        }
    }

    /**
     * 在档案版本列表中查找与期数截止日期匹配的版本
     *
     * @param versions     档案版本列表
     * @param periodEndDate 期数截止日期
     * @return 匹配的档案版本
     */
    private DynamicObject findMatchedVersion(List<DynamicObject> versions, Date periodEndDate) {
        return SinSurRePayDetServiceHelper.findMatchedVersion(versions, periodEndDate);
    }

    /**
     * 批量查询补缴期数的截止日期
     */
    private Map<Long, Date> queryPeriodEndDates(Set<Long> periodIds) {
        return SinSurRePayDetServiceHelper.queryPeriodEndDates(periodIds);
    }

    /**
     * 构建档案BOID→社保明细DTO的映射
     *
     * @param batch               有效补缴明细列表
     * @param currentPeriodFileVoMap 档案BOID→档案版本Vo的映射
     * @return 档案BOID→社保明细DTO的映射
     */
    private Map<Long, CalSocialDetailDTO> buildFileBoIdDetailMap(List<DynamicObject> batch,
                                                                  Map<Long, SiPreCalFileVo> currentPeriodFileVoMap) {
        Map<Long, CalSocialDetailDTO> detailMap = Maps.newHashMapWithExpectedSize(batch.size());
        for (DynamicObject det : batch) {
            Long fileBoId = det.getLong("sinsurfile.id");
            // Only the first detail of each file creates a DTO. Later items of the same file are
            // already covered.
            if (detailMap.containsKey(fileBoId)) {
                continue;
            }
            SiPreCalFileVo vo = currentPeriodFileVoMap.get(fileBoId);
            // A file with no VO for the batch period gets no DTO and is not sent to the
            // calculation.
            if (vo == null) {
                continue;
            }
            CalSocialDetailDTO dto = new CalSocialDetailDTO(vo.getSiFileVId(), vo.getWelfarepayerId());
            detailMap.put(fileBoId, dto);
        }
        return detailMap;
    }

    /**
     * 解析补缴计算规则（优先从插件参数获取，失败时使用默认规则）
     */
    private List<RepayCalRule> parseRepayCalRules() {
        // The option value is used only when the variable exists and is non-empty. A parse failure
        // is logged and falls back to the default rules as well.
        if (this.getOption().tryGetVariableValue("repayCalRules", new RefObject<>())) {
            String rulesJson = this.getOption().getVariableValue("repayCalRules");
            if (!SITStringUtils.isEmpty(rulesJson)) {
                try {
                    return JSON.parseObject(rulesJson, new TypeReference<List<RepayCalRule>>() {});
                } catch (Exception e) {
                    log.error("解析补缴计算规则失败, rulesJson={}", rulesJson, e);
                }
            }
        }
        return RepayCalRuleParser.getDefaultRules();
    }

    /**
     * 根据计算规则计算每条补缴明细的补缴金额并赋值
     *
     * <p>核心计算逻辑：
     * 对于每条补缴明细，根据其险种项目ID查询对应的险种属性ID，
     * 然后按补缴计算规则中配置的表达式计算金额。
     * - 新：当前期数最新社保计算结果中同分组险种属性的金额
     * - 老：当前期数历史缴纳结果中同分组险种属性的合计金额
     * - 已补：已补缴明细中同分组险种属性的合计金额
     * </p>
     *
     * @param batch               有效补缴明细列表
     * @param latestResults       社保计算结果列表（成功的）
     * @param ruleByAttrId        险种属性ID→补缴计算规则的映射
     * @param itemIdToAttrIdMap   险种项目ID→险种属性ID的映射
     * @param historyByFile       档案BOID→(险种项目ID→历史缴纳结果金额)的映射
     * @param repaidByFile        档案BOID→(险种项目ID→已补缴金额)的映射
     * @param fileBoIdPeriodVoMap 档案BOID→期数VO的映射
     * @param periodId            当前期数ID
     * @param calFailErrorMap     计算失败档案的错误映射
     * @param errorDets           错误明细集合（输出参数，补缴金额计算失败的明细会被添加）
     * @param errorInfos          错误信息列表（输出参数，计算失败时的错误信息会被添加）
     */
    private void calculateRepayAmounts(List<DynamicObject> batch,
                                        List<SocialDetailDTO> latestResults,
                                        Map<Long, RepayCalRule> ruleByAttrId,
                                        Map<Long, Long> itemIdToAttrIdMap,
                                        Map<Long, Map<Long, BigDecimal>> historyByFile,
                                        Map<Long, Map<Long, BigDecimal>> repaidByFile,
                                        Map<String, SiPreCalFileVo> fileBoIdPeriodVoMap,
                                        Long periodId, Map<Long, String> calFailErrorMap,
                                        Set<DynamicObject> errorDets,
                                        List<RepayCalErrorInfo> errorInfos) {
        // Latest results are keyed by file version id, not file BOID, so the lookup below goes
        // through the VO's version id.
        Map<Long, Map<Long, BigDecimal>> latestByVid = this.buildLatestResultMap(latestResults);
        // A copy is widened with items from the results and history, so the batch map stays
        // unchanged for choosing each detail's rule.
        Map<Long, Long> allItemIdToAttrIdMap = new HashMap<>(itemIdToAttrIdMap);
        Map<Long, Long> itemIdToGroupIdMap = new HashMap<>(16);
        this.expandItemMappings(allItemIdToAttrIdMap, itemIdToGroupIdMap, latestByVid, historyByFile);
        // The current user is set as creator on every calculated detail.
        long currUserId = RequestContext.get().getCurrUserId();
        for (DynamicObject det : batch) {
            Long fileBoId = det.getLong("sinsurfile.id");
            Long itemId = det.getLong("insuranceitem.id");
            String voKey = fileBoId + "_" + periodId;
            SiPreCalFileVo vo = fileBoIdPeriodVoMap.get(voKey);
            // A detail of another period has no VO for the batch period; it finds no result below.
            Long fileVId = vo != null ? vo.getSiFileVId() : null;
            // preValidate has already checked that the attribute and a rule exist for this item,
            // so the rule lookup finds an entry.
            Long attrId = itemIdToAttrIdMap.get(itemId);
            RepayCalRule rule = ruleByAttrId.get(attrId);
            // If the group query did not return this item, the group is null and every value map
            // below comes back empty.
            Long groupId = itemIdToGroupIdMap.get(itemId);
            Map<Long, BigDecimal> latestByItem = latestByVid.getOrDefault(fileVId, Collections.emptyMap());
            // No result for this file's version means the amount cannot be computed. The
            // calculation's own error text is used when there is one.
            if (latestByItem.isEmpty()) {
                errorDets.add(det);
                String calFailMsg = calFailErrorMap.get(fileBoId);
                String errorMsg = calFailMsg != null ? calFailMsg
                        : ResManager.loadKDString("社保计算未返回该档案的结果。",
                                "SinSurRePayDetBatchCalOP_6", SYSTEM_TYPE);
                errorInfos.add(this.buildErrorInfo(det, vo, errorMsg));
                continue;
            }
            Map<Long, BigDecimal> historyByItem = historyByFile.getOrDefault(fileBoId, Collections.emptyMap());
            // Each source is cut down to items in the detail's group and summed per attribute.
            // This gives the new, old and repaid values the expression works on.
            Map<Long, BigDecimal> latestValues = this.filterByGroupAndConvertToAttr(
                    latestByItem, groupId, allItemIdToAttrIdMap, itemIdToGroupIdMap);
            Map<Long, BigDecimal> historyValues = this.filterByGroupAndConvertToAttr(
                    historyByItem, groupId, allItemIdToAttrIdMap, itemIdToGroupIdMap);
            Map<Long, BigDecimal> repaidByItem = repaidByFile.getOrDefault(fileBoId, Collections.emptyMap());
            Map<Long, BigDecimal> repaidValues = this.filterByGroupAndConvertToAttr(
                    repaidByItem, groupId, allItemIdToAttrIdMap, itemIdToGroupIdMap);
            // The rule expression is evaluated over the three attribute maps. The result, which
            // may be negative, is stored as the detail's repayment amount.
            BigDecimal amount = RepayCalRuleParser.evaluate(
                    rule.getExpression(), latestValues, historyValues, repaidValues);
            det.set("repayamount", amount);
            det.set("creator", currUserId);
            det.set("currencyfield", 1L);
        }
    }

    /**
     * 将社保计算结果列表转换为档案版本→(险种项目ID→金额)的嵌套Map
     *
     * @param latestResults 社保计算结果列表
     * @return 档案版本ID→(险种项目ID→金额)的嵌套Map
     */
    private Map<Long, Map<Long, BigDecimal>> buildLatestResultMap(List<SocialDetailDTO> latestResults) {
        Map<Long, Map<Long, BigDecimal>> resultMap = new HashMap<>(16);
        // A null list gives an empty map, which makes every detail fail with the no-result
        // message.
        if (latestResults == null) {
            return resultMap;
        }
        for (SocialDetailDTO dto : latestResults) {
            Long fileVId = dto.getSinsurfilevId();
            // An entry is created even for a result with no lines, so such a file still counts as
            // having no amounts.
            Map<Long, BigDecimal> itemMap = resultMap.computeIfAbsent(fileVId, k -> new HashMap<>(16));
            if (dto.getResultList() != null) {
                for (SocialDetailResultDTO resultDTO : dto.getResultList()) {
                    Long itemId = resultDTO.getInsuranceItemId();
                    // Lines with a null item or null amount are skipped. A repeated item within
                    // one result keeps the last amount instead of adding them up.
                    if (itemId != null && resultDTO.getAmountvalue() != null) {
                        itemMap.put(itemId, resultDTO.getAmountvalue());
                    }
                }
            }
        }
        return resultMap;
    }

    /**
     * 根据险种项目ID集合查询险种项目→险种属性的映射
     */
    private Map<Long, Long> queryItemAttrMapping(Set<Long> itemIds) {
        // Items missing from the load simply get no entry, and preValidate treats that as an
        // unlinked attribute.
        Map<Long, Long> mapping = new HashMap<>(itemIds.size());
        if (itemIds.isEmpty()) {
            return mapping;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_insuranceitem");
        QFilter filter = new QFilter("id", "in", itemIds);
        DynamicObject[] items = helper.load("id,insurancetypeattr.id",
                new QFilter[]{filter});
        for (DynamicObject item : items) {
            mapping.put(item.getLong("id"), item.getLong("insurancetypeattr.id"));
        }
        return mapping;
    }

    /**
     * 扩展险种项目映射，包含计算结果和历史结果中的所有险种项目
     *
     * @param itemIdToAttrIdMap  待扩展的险种项目→属性映射
     * @param itemIdToGroupIdMap 待填充的险种项目→分组映射
     * @param latestByVid       本期计算结果映射
     * @param historyByFile      历史结果映射
     */
    private void expandItemMappings(Map<Long, Long> itemIdToAttrIdMap, Map<Long, Long> itemIdToGroupIdMap,
                                     Map<Long, Map<Long, BigDecimal>> latestByVid,
                                     Map<Long, Map<Long, BigDecimal>> historyByFile) {
        // Starts from the batch items and adds every item seen in the latest results and history,
        // so their attributes and groups can be resolved in one query.
        Set<Long> allItemIds = new HashSet<>(itemIdToAttrIdMap.keySet());
        for (Map<Long, BigDecimal> itemMap : latestByVid.values()) {
            allItemIds.addAll(itemMap.keySet());
        }
        for (Map<Long, BigDecimal> itemMap : historyByFile.values()) {
            allItemIds.addAll(itemMap.keySet());
        }
        if (!allItemIds.isEmpty()) {
            Map<Long, long[]> fullMapping = this.queryItemAttrAndGroupMapping(allItemIds);
            for (Map.Entry<Long, long[]> entry : fullMapping.entrySet()) {
                Long itemId = entry.getKey();
                long[] ids = entry.getValue();
                // putIfAbsent keeps the attribute already known from the batch query. The group is
                // always taken from this fuller query.
                itemIdToAttrIdMap.putIfAbsent(itemId, ids[0]);
                itemIdToGroupIdMap.put(itemId, ids[1]);
            }
            log.info("构建险种项目完整映射, totalItemCount={}, mappingCount={}",
                    allItemIds.size(), fullMapping.size());
        }
    }

    /**
     * 批量查询险种项目→(险种属性ID, 分组ID)的映射
     */
    private Map<Long, long[]> queryItemAttrAndGroupMapping(Set<Long> itemIds) {
        Map<Long, long[]> mapping = new HashMap<>(itemIds.size());
        if (itemIds.isEmpty()) {
            return mapping;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_insuranceitem");
        QFilter filter = new QFilter("id", "in", itemIds);
        DynamicObject[] items = helper.load("id,insurancetypeattr.id,group.id",
                new QFilter[]{filter});
        for (DynamicObject item : items) {
            Long itemId = item.getLong("id");
            Long attrId = item.getLong("insurancetypeattr.id");
            Long groupId = item.getLong("group.id");
            // Packed as {attributeId, groupId}; expandItemMappings reads index 0 as the attribute
            // and index 1 as the group.
            mapping.put(itemId, new long[]{attrId, groupId});
        }
        return mapping;
    }

    /**
     * 按分组过滤并将险种项目金额转换为险种属性金额
     */
    private Map<Long, BigDecimal> filterByGroupAndConvertToAttr(Map<Long, BigDecimal> itemMap,
                                                                 Long targetGroupId,
                                                                 Map<Long, Long> itemIdToAttrIdMap,
                                                                 Map<Long, Long> itemIdToGroupIdMap) {
        // A null target group or an empty source gives an empty map, so that source contributes
        // nothing to the expression.
        if (itemMap.isEmpty() || targetGroupId == null) {
            return Collections.emptyMap();
        }
        Map<Long, BigDecimal> attrMap = new HashMap<>(16);
        for (Map.Entry<Long, BigDecimal> entry : itemMap.entrySet()) {
            Long itemId = entry.getKey();
            Long groupId = itemIdToGroupIdMap.get(itemId);
            // Items from another group, or with no known group, are dropped.
            if (!targetGroupId.equals(groupId)) {
                continue;
            }
            Long attrId = itemIdToAttrIdMap.get(itemId);
            if (attrId != null && entry.getValue() != null) {
                // Items sharing an attribute are summed. For example, items 5 and 6 in group 3
                // with attribute 9 and amounts 40 and 10 give {9: 50}, while item 7 in group 4 is
                // ignored.
                attrMap.merge(attrId, entry.getValue(), BigDecimal::add);
            }
        }
        return attrMap;
    }

    /**
     * 查询档案在补缴期数的历史缴纳结果金额
     *
     * <p>查询逻辑：
     * 根据社保档案BOID、补缴期数、福利发放机构，从hcsi_calperson中查询计算状态为"2"的记录，
     * 再从其分录中取出每个险种项目的金额（数值型取numvalue，其余取amountvalue），
     * 用于在计算公式中作为"老"值参与计算。
     * </p>
     *
     * @param dataEntities  补缴明细数据实体数组，用于收集档案BOID集合
     * @param periodId      当前期数ID
     * @param welfarepayerId 福利发放机构ID
     * @return 档案BOID→(险种项目ID→金额)的嵌套Map
     */
    private Map<Long, Map<Long, BigDecimal>> queryHistoryResultMap(DynamicObject[] dataEntities,
                                                                    Long periodId, Long welfarepayerId) {
        Map<Long, Map<Long, BigDecimal>> historyMap = new HashMap<>(16);
        Set<Long> fileBoIds = this.collectFileBoIds(dataEntities);
        if (fileBoIds.isEmpty()) {
            return historyMap;
        }
        // Only calculation records of this batch's files, period and welfare payer with calstatus
        // "2" are loaded.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_calperson");
        String fileBoIdField = "sinsurfilev.boid";
        String amountField = "entryentity.amountvalue";
        String numvalueField = "entryentity.numvalue";
        String selectFields = fileBoIdField + "," + amountField +
                ",entryentity.insuranceitem,entryentity.insuranceitem.insurancetypeattr.id,"
                        + "entryentity.storagetype," + numvalueField;
        QFilter filter = new QFilter(fileBoIdField, "in", fileBoIds);
        filter.and("sinsurperiod", "=", periodId);
        filter.and("welfarepayer", "=", welfarepayerId);
        filter.and("calstatus", "=", "2");
        DynamicObject[] calPersons = helper.load(selectFields,
                new QFilter[]{filter});
        for (DynamicObject calPerson : calPersons) {
            Long fileBoId = calPerson.getLong(fileBoIdField);
            DynamicObjectCollection entryentity = calPerson.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObject : entryentity) {
                Long itemId = dynamicObject.getLong("insuranceitem.id");
                String storageType = dynamicObject.getString("storagetype");
                BigDecimal amount;
                // Lines stored as "number" take their value from numvalue. All other lines use
                // amountvalue.
                if ("number".equals(storageType)) {
                    amount = dynamicObject.getBigDecimal("numvalue");
                } else {
                    amount = dynamicObject.getBigDecimal("amountvalue");
                }
                // Lines with item id 0 or no amount are skipped. The same item across several
                // records of one file is summed, so amounts of 100 and 20 give 120.
                if (itemId != 0 && amount != null) {
                    historyMap.computeIfAbsent(fileBoId, k -> new HashMap<>(16))
                        .merge(itemId, amount, BigDecimal::add);
                }
            }
        }
        log.info("查询历史缴纳结果, fileBoIdCount={}, periodId={}, calPersonCount={}",
                fileBoIds.size(), periodId, calPersons.length);
        return historyMap;
    }

    /**
     * 查询档案的已补缴明细，按险种项目分组汇总已补缴金额
     *
     * <p>查询逻辑：
     * 根据社保档案BOID集合和补缴期数查询已补缴明细，
     * 按档案BOID和险种项目ID分组汇总补缴金额，
     * 用于在计算公式中作为"已补"值参与计算。
     * </p>
     *
     * @param dataEntities 当前补缴明细数据实体数组，用于收集档案BOID集合
     * @param periodId     当前补缴期数ID
     * @return 档案BOID→(险种项目ID→已补缴金额)的嵌套Map
     */
    private Map<Long, Map<Long, BigDecimal>> queryRepaidAmounts(DynamicObject[] dataEntities,
                                                                  Long periodId) {
        Map<Long, Map<Long, BigDecimal>> repaidMap = new HashMap<>(16);
        // Built from every entity in the batch, including those rejected during validation, so the
        // query covers all files of the batch.
        Set<Long> fileBoIds = new HashSet<>(dataEntities.length);
        for (DynamicObject det : dataEntities) {
            fileBoIds.add(det.getLong("sinsurfile.id"));
        }
        if (fileBoIds.isEmpty()) {
            return repaidMap;
        }
        String fileBoIdField = "sinsurfile.boid";
        String itemIdField = "insuranceitem.id";
        // The service helper returns the earlier repayment details for these files and this
        // period.
        DynamicObject[] repaidDets = SinSurRePayDetServiceHelper.queryRepaidAmountDetails(
                fileBoIds, periodId);
        for (DynamicObject repaidDet : repaidDets) {
            Long fileBoId = repaidDet.getLong(fileBoIdField);
            Long itemId = repaidDet.getLong(itemIdField);
            BigDecimal amount = repaidDet.getBigDecimal("repayamount");
            // Amounts are summed per file BOID and item id. Two earlier repayments of 30 and 15
            // for one item give 45 as its "repaid" value.
            repaidMap.computeIfAbsent(fileBoId, k -> new HashMap<>(16))
                    .merge(itemId, amount, BigDecimal::add);
        }
        log.info("查询已补缴金额, fileBoIdCount={}, periodId={}, repaidRecordCount={}",
                fileBoIds.size(), periodId, repaidDets.length);
        return repaidMap;
    }
}
