/*
 * Recalculates contribution bases for the selected base calculation details and writes the results
 * back before the operation saves them. Details are grouped first by their parent calculation
 * record, then by welfare payer. Each group triggers one synchronous remote call that receives the
 * group's file ids, the record's start date and the record's insurance type ids. The returned rule
 * id, the per-file error texts and the per-type base values are written onto each detail and its
 * entry rows, and the details are saved. The parent record's caltotal is then refreshed, errors
 * become operation error infos, and failed details are dropped from the operation's data entities.
 */
package kd.sit.hcsi.opplugin.web.file.attach;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.opplugin.validator.file.attach.BaseCalDetRecalculateValidator;
import kd.sit.sitbp.common.constants.BaseCalDetConstants;
import kd.sit.sitbp.common.enums.InsurTypeAttrEnum;
import kd.sit.sitbp.common.util.SITMServiceUtils;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * @Description 基数计算详情-重新计算 op
 *
 */
public class BaseCalDetRecalculateOp extends AbstractOperationServicePlugIn implements BaseCalDetConstants {

    /**
     * Registers every field that beginOperationTransaction reads or writes so it is loaded on the
     * data entities. This includes basecalrec used for grouping, welfarepayer used for
     * sub-grouping, sinsurfile.id sent as the file id, and the entry base columns that the result
     * overwrites.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("sinsurfile.id");
        fieldKeys.add("sinsurfile.empgroup.id");
        fieldKeys.add("sinsurfile.adminorg.id");
        fieldKeys.add("employee");
        fieldKeys.add("welfarepayer");
        fieldKeys.add("calculstatus");
        fieldKeys.add("writestatus");
        fieldKeys.add("failreason");
        fieldKeys.add("startdate");
        fieldKeys.add("trace");
        fieldKeys.add("basecalrule");
        fieldKeys.add("adminorg");
        fieldKeys.add("empgroup");
        fieldKeys.add("basecalrec");
        fieldKeys.add("entryentity.welfaretype");
        fieldKeys.add("entryentity.paybaseofemployee");
        fieldKeys.add("entryentity.paybaseofcompany");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new BaseCalDetRecalculateValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEnts = e.getDataEntities();
        if (dataEnts != null && dataEnts.length > 0) {
            HRBaseServiceHelper detHelper = new HRBaseServiceHelper("hcsi_basecaldet");
            HRBaseServiceHelper recHelper = new HRBaseServiceHelper("hcsi_basecalrec");
            List<DynamicObject> recordObjList = new ArrayList<>(10);
            // 错误信息收集
            Map<Long, String> recordDetErrMap = new LinkedHashMap<>(16);
            // 数据对应的编号
            Map<Long, String> numberMap = new HashMap<>(16);
            // Each distinct basecalrec.id becomes one outer iteration, so details of the same
            // record share one record load, one save and one recount.
            Map<Long, List<DynamicObject>> groupByRecId = Arrays.stream(dataEnts).collect(Collectors.groupingBy(
                    item -> item.getLong("basecalrec.id"),
                    Collectors.toList()
            ));
            // All parent records are loaded in one query, with only caltotal, start date and
            // insurance types, instead of one query per group.
            DynamicObject[] recordArr = recHelper.load("caltotal,startdate,sinsurtypes.fbasedataid_id",
                    new QFilter("id", "in", groupByRecId.keySet()).toArray());
            // If ids repeat, the later object wins. The map is keyed by record id so each group
            // can find its record.
            Map<Long, DynamicObject> recordMap = Arrays.stream(recordArr).collect(Collectors.toMap(item -> item.getLong("id"), item -> item, (old, newItem) -> newItem));
            for (Map.Entry<Long, List<DynamicObject>> entry : groupByRecId.entrySet()) {
                List<DynamicObject> recList = entry.getValue();
                Long recordId = entry.getKey();
                // 记录需要保存的数据
                List<DynamicObject> saveRecordDetList = new ArrayList<>(10);
                // 基数计算记录加载
                DynamicObject record = recordMap.get(recordId);
                // 社保险种
                DynamicObjectCollection sinsurtypes = record.getDynamicObjectCollection("sinsurtypes");
                // 社保险种ID
                List<Long> sinsurtypeIds = new ArrayList<>(10);
                // sinsurtypes is a multi-valued basedata collection, and each element carries the
                // referenced type id in fbasedataid_id.
                for (DynamicObject sinsurtype : sinsurtypes) {
                    sinsurtypeIds.add(sinsurtype.getLong("fbasedataid_id"));
                }
                // 计算开始时间
                Date startDate = record.getDate("startdate");
                // 福利发放方归集
                Map<Long, List<DynamicObject>> welfarePayerMap = recList.stream().collect(Collectors.groupingBy(dyobj -> dyobj.getLong("welfarepayer.id")));
                // 循环处理各个福利发放方逻辑
                for (Map.Entry<Long, List<DynamicObject>> welEntry  : welfarePayerMap.entrySet()) {
                    Long welfarepayerId= welEntry.getKey();
                    // 社保档案ID
                    List<Long> sinSurFileIds = new ArrayList<>(10);
                    List<DynamicObject> recordDetList = welEntry.getValue();
                    for (DynamicObject recordDet : recordDetList) {
                        Long sinsurfileId = recordDet.getLong("sinsurfile.id");
                        sinSurFileIds.add(sinsurfileId);
                        // 缓存基数计算记录详情单号，用于返回信息增加单号
                        numberMap.put(recordDet.getLong("id"), recordDet.getString("number"));
                    }
                    // 调接口计算基数
                    Map<String,Object> params = new HashMap<>(16);
                    params.put("fileIds", sinSurFileIds);
                    params.put("welfarepayerId", welfarepayerId);
                    params.put("startDate", startDate);
                    params.put("sinsurtypeIds", sinsurtypeIds);
                    params.put("isSync", Boolean.TRUE);

                    // Starts as an empty map so that, when the invocation throws, result.size()
                    // stays 0 and the result block below is skipped; the catch block has already
                    // marked those details.
                    Map<String,Object> result = new HashMap<>(16);
                    try {
                        result = (Map<String, Object>) SITMServiceUtils.invokeSITService("sitcs","SocInsuranceCalService","baseCalService",new Object[]{params});
                    } catch (Exception ex) {
                        for (DynamicObject recordDet : recordDetList) {
                            // The rule reference is cleared, since no rule was applied to this
                            // failed call.
                            recordDet.set("basecalrule_id", null);
                            // 报错的封装异常信息
                            dealDetEntrys(recordDetErrMap, recordDet, HCSIErrInfoEnum.BASE_CAL_DET_BASE_CAL_SERVICE_FAIL.getErrInfo(), new HashMap<>(16));
                        }
                        saveRecordDetList.addAll(recordDetList);
                    }
                    if(result.size() > 0) {
                        // 基数计算异常信息
                        String errMsg= (String) result.get("errMsg");
                        JSONObject errMsgObj = new JSONObject();
                        if(StringUtils.isNotEmpty(errMsg)){
                            // errMsg is parsed as a JSON object keyed by file id string. When it
                            // is empty, errMsgObj stays empty and the per-file lookup below yields
                            // null, meaning success for every detail.
                            errMsgObj = JSONObject.parseObject(errMsg);
                        }
                        // 使用的基数计算规则ID
                        Long ruleId = (Long) BaseDataConverter.convert(result.getOrDefault("ruleId", null), Long.class);
                        // 基数计算结果数据
                        Map<Long, Object> data = (Map<Long, Object>) result.getOrDefault("data", new HashMap<>(16));
                        //封装基数计算结果到对应的基数计算详情数据
                        for (DynamicObject recordDet : recordDetList) {
                            String fileIdStr = recordDet.getString("sinsurfile.id");
                            // 当前人报错信息
                            String eMsg = StringUtils.trim(errMsgObj.getString(fileIdStr));
                            recordDet.set("basecalrule_id", ruleId);
                            // key:福利待遇类别，value:map,key:缴费基数类型 value:基数结果
                            Map<Long, Map<Long, BigDecimal>> baseMap = (Map<Long, Map<Long, BigDecimal>>) data.getOrDefault(Long.parseLong(fileIdStr), new HashMap<>(16));
                            dealDetEntrys(recordDetErrMap, recordDet, eMsg, baseMap);
                        }
                        saveRecordDetList.addAll(recordDetList);
                    }
                }
                // Saving happens per record group before the count below, so the count sees the
                // statuses just written.
                if (saveRecordDetList.size() > 0) {
                    detHelper.save(saveRecordDetList.toArray(new DynamicObject[0]));
                }
                // 修改基数计算人数
                QFilter filterDetCalSuccess = new QFilter("calculstatus", "=", "2").and("basecalrec.id", "=", recordId);
                // 计算成功的数量
                int calSuccessTotal = detHelper.count("hcsi_basecaldet", new QFilter[]{filterDetCalSuccess});
                record.set("caltotal", calSuccessTotal);
                recordObjList.add(record);
            }
            // All parent records are updated in one call after every group is processed.
            recHelper.update(recordObjList.toArray(new DynamicObject[0]));

            // 用于处理错误信息添加
            ValidateResultCollection validateResult = this.getOperationResult().getValidateResult();
            // errCount holds errors already reported by validators, such as
            // BaseCalDetRecalculateValidator.
            int errCount = validateResult != null ? validateResult.errorSize() : 0;

            for (Map.Entry<Long, String> recordDetErrEntry : recordDetErrMap.entrySet()) {
                Long recordDetId = recordDetErrEntry.getKey();
                String errMsg = recordDetErrEntry.getValue();
                // 存在多条异常信息附加前缀
                if (errCount > 0 || dataEnts.length > 1) {
                    errMsg = numberMap.get(recordDetId) + "：" + errMsg;
                }
                ValidationErrorInfo operateErrorInfo = new ValidationErrorInfo();
                operateErrorInfo.setPkValue(recordDetId);
                operateErrorInfo.setErrorLevel(ErrorLevel.Error.toString());
                operateErrorInfo.setMessage(errMsg);
                this.getOperationResult().addErrorInfo(operateErrorInfo);
            }

            Set<Long> errorDyIds = recordDetErrMap.keySet();
            List<DynamicObject> dataEntityList = Arrays.stream(dataEnts).collect(Collectors.toList());
            // 不需要存储的数据从需要处理的数据集合中删除
            if (dataEntityList.removeIf(data -> errorDyIds.contains(data.getLong("id")))) {
                e.setDataEntities(dataEntityList.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * @description 基数计算详情数据处理
     * @param recordDetErrMap key:基数计算详情ID value:错误信息，方便统一分析使用
     * @param recordDet 缴费明细数据
     * @param eMsg 缴费明细数据对应的基数计算错误信息
     * @param baseMap key:福利待遇类别ID，value:map,key:缴费基数类型ID value:基数结果
     * @return void
     */
    private static void dealDetEntrys(Map<Long, String> recordDetErrMap, DynamicObject recordDet, String eMsg, Map<Long, Map<Long, BigDecimal>> baseMap) {
        // A non-empty message sets status "1", stores failreason and records the error under the
        // detail id. Otherwise status becomes "2" and failreason is cleared. Entry bases are
        // rewritten in both cases.
        DynamicObjectCollection dtEntryEntity = recordDet.getDynamicObjectCollection("entryentity");
        if (StringUtils.isNotEmpty(eMsg)) {
            recordDet.set("failreason", eMsg);
            recordDet.set("calculstatus", "1");
            recordDetErrMap.put(recordDet.getLong("id"), eMsg);
        } else {
            recordDet.set("failreason", null);
            recordDet.set("calculstatus", "2");
        }
        setDtEntryValue(baseMap, dtEntryEntity);
    }

    /**
     * For each entry row, the row's welfaretype.id is looked up in baseMap. The employee and
     * company values are read by InsurTypeAttrEnum ids and written to the fields named by the enum
     * keys. A missing type, or a missing base type inside a found map, yields null for that row's
     * field.
     */
    private static void setDtEntryValue(Map<Long, Map<Long, BigDecimal>> baseMap, DynamicObjectCollection dtEntryEntity) {
        // 循环明细分录
        for (DynamicObject dtEntry : dtEntryEntity) {
            long welfareTypeId = dtEntry.getLong("welfaretype.id");
            Map<Long, BigDecimal> sIBaseResult = baseMap.get(welfareTypeId);
            if (sIBaseResult != null) {
                // 个人缴费基数
                BigDecimal personValue = sIBaseResult.get(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getId());
                // 公司缴费基数
                BigDecimal companyValue = sIBaseResult.get(InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getId());
                dtEntry.set(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getKey(), personValue);
                dtEntry.set(InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getKey(), companyValue);
            } else {
                // 未查询到对应福利待遇类别的基数值 清空
                dtEntry.set(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getKey(), null);
                dtEntry.set(InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getKey(), null);
            }
        }
    }
}
