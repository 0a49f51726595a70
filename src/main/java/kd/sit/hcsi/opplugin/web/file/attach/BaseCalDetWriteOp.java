/*
 * Writes approved social-insurance contribution bases from base-calculation detail rows into
 * hcsi_sibase records, inside the operation transaction. Details are grouped by their calculation
 * record. Each welfare-type entry of each detail becomes one new hcsi_sibase object with a
 * pre-generated id. The objects go through the save operation twice: first only to validate, then
 * to save what passed. Errors are traced back to details through the sinsurfile id, written to
 * failreason and reported on the operation result. Each record's writetotal is then recounted from
 * the saved details, and failed details are removed from the outer operation's entities.
 */
package kd.sit.hcsi.opplugin.web.file.attach;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sit.hcsi.opplugin.validator.file.attach.BaseCalDetWriteValidator;
import kd.sit.sitbp.common.constants.BaseCalDetConstants;
import kd.sit.sitbp.common.enums.InsurTypeAttrEnum;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

public class BaseCalDetWriteOp extends AbstractOperationServicePlugIn implements BaseCalDetConstants {

    /**
     * 默认的多个错误信息项分割符
     */
    private static final String DEFAULT_APPEND_SPLIT = System.lineSeparator();
    private static final int PARTITION = 100;
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Only the keys listed here are loaded onto the entities. The sinsurfile and entryentity
        // paths feed the validator and setSinSurFile, and writestatus and failreason must be
        // present so they can be set and saved.
        List<String> fieldKeys = e.getFieldKeys();
        // 业务校验属性：附件信息-公共字段
        fieldKeys.add("sinsurfile.id");
        fieldKeys.add("sinsurfile.name");
        fieldKeys.add("sinsurfile.number");
        fieldKeys.add("sinsurfile.status");
        fieldKeys.add("sinsurfile.employee.id");
        fieldKeys.add("sinsurfile.empgroup.id");
        fieldKeys.add("sinsurfile.adminorg.id");
        fieldKeys.add("sinsurfile.sinsurstd.id");
        fieldKeys.add("employee");
        fieldKeys.add("welfarepayer");

        // 业务逻辑使用属性：基数明细字段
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
        fieldKeys.add("entryentity.welfaretype.id");
        fieldKeys.add("entryentity.welfaretype.name");
        fieldKeys.add("entryentity.welfaretype.number");
        fieldKeys.add("entryentity.welfaretype.status");
        fieldKeys.add("entryentity.paybaseofemployee");
        fieldKeys.add("entryentity.paybaseofcompany");
    }

    /**
     * 加载校验类
     *
     * @param e 添加校验器参数
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new BaseCalDetWriteValidator());
    }

    /**
     * 开启事务后，更新数据前执行这个方法
     *
     * @param e 事务参数
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEnts = e.getDataEntities();
        // With no entities, nothing is written and no calculation record is touched.
        if (dataEnts == null || dataEnts.length <= 0) {
            return;
        }
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sibase");
        HRBaseServiceHelper detHelper = new HRBaseServiceHelper("hcsi_basecaldet");
        HRBaseServiceHelper recHelper = new HRBaseServiceHelper("hcsi_basecalrec");
        List<DynamicObject> recordObjList = new ArrayList<>(10);
        // Shared across all record groups, keyed by detail id. Insertion order is kept so errors
        // are reported in processing order. Its keys later decide which entities are removed.
        Map<Long, String> recordDetErrMap = new LinkedHashMap<>(16);
        Map<Long, String> numberMap = new HashMap<>(16);

        // 按基数核定记录分组
        Map<Long, List<DynamicObject>> groupByRecId = Arrays.stream(dataEnts)
            .collect(Collectors.groupingBy(item -> item.getLong("basecalrec.id"), Collectors.toList()));
        // 基数核定明细分批次处理
        for (Map.Entry<Long, List<DynamicObject>> entry : groupByRecId.entrySet()) {
            List<DynamicObject> recordDetList = entry.getValue();
            Long recordId = entry.getKey();
            List<DynamicObject> siBaseDyObjs = new ArrayList<>(recordDetList.size());
            // key：附件id，value：社保福利信息id
            Map<Long, List<Long>> fileIdAndSiBaseIdMap = new HashMap<>(recordDetList.size());
            // 按基数明细分录生成社保福利基础信息
            setSinSurFile(hrBaseServiceHelper, recordDetList, siBaseDyObjs);
            // 设置社保福利基础信息其他必填默认值并生成id
            setDefaultValueAndGenId(siBaseDyObjs, fileIdAndSiBaseIdMap);
            OperationServiceImpl opImpl = new OperationServiceImpl();
            // 第一遍只做校验，检验不通过将错误信息返回给基数核定明细
            OperateOption siBaseOperateOption = OperateOption.create();
            // Uses the calling operation's currbizappid when one is set, otherwise the fixed
            // default. The same value is passed to both save passes.
            String currBizAppId = getOption().getVariableValue("currbizappid", "2AXKDRPJUQ77");
            siBaseOperateOption.setVariableValue("onlyvalidate", "true");
            siBaseOperateOption.setVariableValue("currbizappid", currBizAppId);
            // 默认为成功，在校验操作后进行更新状态
            for (DynamicObject calDet : recordDetList) {
                // Every detail starts as written. dealSaveResult changes a failing detail to "2".
                calDet.set("writestatus", "1");
            }
            if (!siBaseDyObjs.isEmpty()) {
                // 进行校验，如果校验能通过，那么认为所有业务规则都符合
                OperationResult operationResult = opImpl.localInvokeOperation("save", siBaseDyObjs.toArray(new DynamicObject[0]), siBaseOperateOption);
                Map<String, Object> parMap = new HashMap<>(16);
                parMap.put("recList", recordDetList);
                parMap.put("successIBaseDyObjs", siBaseDyObjs);
                parMap.put("fileIdAndSiBaseIdMap", fileIdAndSiBaseIdMap);
                parMap.put("operationResult", operationResult);
                parMap.put("recordDetErrMap", recordDetErrMap);
                // false selects the branch that marks failing details as "2" and drops their
                // hcsi_sibase objects, so the second pass only sees rows that passed validation.
                parMap.put("isAllWriteFail", false);
                dealSaveResult(parMap);
            }
            // 对剩余明细进行保存，再次校验
            if (!siBaseDyObjs.isEmpty()) {
                // 第二遍，做保存和业务校验
                OperateOption saveOperateOption = OperateOption.create();
                saveOperateOption.setVariableValue("strictvalidation", "true");
                saveOperateOption.setVariableValue("currbizappid", currBizAppId);
                OperationResult operationResult = opImpl.localInvokeOperation("save", siBaseDyObjs.toArray(new DynamicObject[0]), saveOperateOption);
                Map<String, Object> parMap = new HashMap<>(16);
                parMap.put("recList", recordDetList);
                parMap.put("successIBaseDyObjs", siBaseDyObjs);
                parMap.put("fileIdAndSiBaseIdMap", fileIdAndSiBaseIdMap);
                parMap.put("operationResult", operationResult);
                parMap.put("recordDetErrMap", recordDetErrMap);
                // true selects the branch for the real save: a failing detail is marked "2" and
                // gets its failure reason and error entry.
                parMap.put("isAllWriteFail", true);
                dealSaveResult(parMap);
            }
            for (DynamicObject recordDet : recordDetList) {
                numberMap.put(recordDet.getLong("id"), recordDet.getString("number"));
            }
            // The details must be saved before the count below, because the count reads the stored
            // writestatus rather than the in-memory objects.
            detHelper.save(recordDetList.toArray(new DynamicObject[0]));
            QFilter filterDetCalSuccess = new QFilter("writestatus", "=", "1")
                .and("basecalrec.id", "=", recordId);
            int calSuccessTotal = detHelper.count("hcsi_basecaldet", new QFilter[]{filterDetCalSuccess});
            // 记录写入成功数量，最后统一更新
            DynamicObject recordObj = recHelper.loadOne("id,writetotal", recordId);
            // writetotal becomes the number of details of this record stored with writestatus "1",
            // including any written in earlier runs.
            recordObj.set("writetotal", calSuccessTotal);
            recordObjList.add(recordObj);
        }
        // All records collected in the loop are updated in one batch after every group is done.
        recHelper.update(recordObjList.toArray(new DynamicObject[0]));
        ValidateResultCollection validateResult = getOperationResult().getValidateResult();
        int errCount = validateResult != null ? validateResult.errorSize() : 0;
        for (Map.Entry<Long, String> recordDetErrEntry : recordDetErrMap.entrySet()) {
            Long recordDetId = recordDetErrEntry.getKey();
            String errMsg = recordDetErrEntry.getValue();
            // Example: a single entity with no validator errors reports "msg" unchanged. With two
            // entities, detail number D01 reports "D01:msg".
            if (errCount > 0 || dataEnts.length > 1) {
                // 多条数据或已有校验错误时，错误信息前加上单据编号
                errMsg = numberMap.get(recordDetId) + ":" + errMsg;
            }
            ValidationErrorInfo operateErrorInfo = new ValidationErrorInfo();
            operateErrorInfo.setPkValue(recordDetId);
            operateErrorInfo.setErrorLevel(ErrorLevel.Error.toString());
            operateErrorInfo.setMessage(errMsg);
            getOperationResult().addErrorInfo(operateErrorInfo);
        }
        // 已校验失败的数据列表，不再进行后续操作
        Set<Long> errorDyIds = recordDetErrMap.keySet();
        List<DynamicObject> dataEntityList = Arrays.stream(dataEnts).collect(Collectors.toList());
        // removeIf returns true only when something was removed, so the entity array is replaced
        // only when at least one detail failed.
        if (dataEntityList.removeIf(data -> errorDyIds.contains(data.getLong("id")))) {
            e.setDataEntities(dataEntityList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 对保存后的结果进行处理
     *
     * @param dealSaveVarMap 处理参数
     */
    private void dealSaveResult(Map<String, Object> dealSaveVarMap) {
        List<DynamicObject> recList = (List<DynamicObject>) dealSaveVarMap.get("recList");
        List<DynamicObject> successIBaseDyObjs = (List<DynamicObject>) dealSaveVarMap.get("successIBaseDyObjs");
        Map<Long, List<Long>> fileIdAndSiBaseIdMap = (Map<Long, List<Long>>) dealSaveVarMap.get("fileIdAndSiBaseIdMap");
        OperationResult operationResult = (OperationResult) dealSaveVarMap.get("operationResult");
        Map<Long, String> recordDetErrMap = (Map<Long, String>) dealSaveVarMap.get("recordDetErrMap");
        Boolean isAllWriteFail = (Boolean) dealSaveVarMap.get("isAllWriteFail");
        // On a successful result nothing changes, so every detail keeps writestatus "1" and all
        // objects stay in the list.
        if (!operationResult.isSuccess()) {
            // 校验失败的信息列表
            List<IOperateInfo> errorInfoList = operationResult.getAllErrorOrValidateInfo();
            Map<Long, String> errMapById = new HashMap<>(16);
            if (errorInfoList != null && !errorInfoList.isEmpty()) {
                // Error pk values are the ids pre-assigned in setDefaultValueAndGenId. Several
                // messages for one id are joined with line separators instead of raising a
                // duplicate-key error.
                errMapById = errorInfoList.stream()
                    .collect(Collectors.toMap(item ->
                            (Long) BaseDataConverter.convert(item.getPkValue(), Long.class)
                        , IOperateInfo::getMessage,
                        (oldMsg, newMsg) -> oldMsg + DEFAULT_APPEND_SPLIT + newMsg));
            }
            for (DynamicObject calDet : recList) {
                long fileId = calDet.getLong("sinsurfile.id");
                // Ids are looked up by file id, not detail id. All hcsi_sibase rows built from
                // details with the same sinsurfile are collected together; a file whose details have
                // no entries has none.
                List<Long> baseIds = fileIdAndSiBaseIdMap.getOrDefault(fileId, Collections.emptyList());
                StringBuilder errSb = new StringBuilder();
                // 获取需要更新的错误信息
                for (Long baseId : baseIds) {
                    String errMsg = errMapById.get(baseId);
                    // 如果校验错误中，包含业务id，则需要将错误传递给附件
                    if (StringUtils.isNotEmpty(errMsg)) {
                        errSb.append(errMsg).append(DEFAULT_APPEND_SPLIT);
                    }
                }
                if (isAllWriteFail) {
                    // 附件只要存在一个错误，则写入失败，全部撤销本次写入
                    if (errSb.length() > 0) {
                        calDet.set("writestatus", "2");
                        setErrorsIBaseResult(calDet, recordDetErrMap, errSb.toString());
                        // 本条附件若写入失败，则从成功写入列表中剔除
                        successIBaseDyObjs.removeIf(item -> baseIds.contains(item.getLong("id")));
                    }
                } else {
                    // 如果错误信息不为空，则表示这条记录校验不通过
                    if (errSb.length() > 0) {
                        // 校验不通过，设置为写入失败
                        calDet.set("writestatus", "2");
                        setErrorsIBaseResult(calDet, recordDetErrMap, errSb.toString());
                        // 本条附件若写入失败，则从成功写入列表中剔除
                        successIBaseDyObjs.removeIf(item -> baseIds.contains(item.getLong("id")));
                    }
                }
            }
        }
    }

    /**
     * 设置社保福利基础信息其他必填默认值并生成id
     *
     * @param successIBaseParams 社保福利基础信息列表
     * @param fileIdAndSiBaseIdMap 附件id与社保福利信息id的映射
     */
    private void setDefaultValueAndGenId(List<DynamicObject> successIBaseParams,
                                         Map<Long, List<Long>> fileIdAndSiBaseIdMap) {
        // 批量获取id
        long[] sIBaseIds = DB.genLongIds("hcsi_sibase", successIBaseParams.size());
        for (int index = 0; index < successIBaseParams.size(); index++) {
            DynamicObject successIBase = successIBaseParams.get(index);
            Object endDate = successIBase.get("enddate");
            // An empty end date is filled with the system maximum date, so the new base stays
            // open-ended.
            if (endDate == null) {
                successIBase.set("enddate", HRDateTimeUtils.getSysMaxDate());
            }
            successIBase.set("id", sIBaseIds[index]);
            // One file can own several rows. For example, a detail with three welfare types adds
            // three ids under its file id.
            List<Long> longs = fileIdAndSiBaseIdMap.computeIfAbsent(successIBase.getLong("sinsurfile.id"), k -> new ArrayList<>(10));
            longs.add(sIBaseIds[index]);
        }
    }

    /**
     * 按基数明细分录生成社保福利基础信息
     *
     * @param hrBaseServiceHelper 社保福利基础信息服务
     * @param recList 基数明细列表
     * @param successIBaseDyObjs 生成的社保福利基础信息列表
     */
    private void setSinSurFile(HRBaseServiceHelper hrBaseServiceHelper,
                               List<DynamicObject> recList, List<DynamicObject> successIBaseDyObjs) {
        for (DynamicObject calDet : recList) {
            // 按福利类型获取基数数据并写入
            DynamicObjectCollection entryentity = calDet.getDynamicObjectCollection("entryentity");
            // 遍历所有的福利类型
            for (DynamicObject entry : entryentity) {
                // One empty hcsi_sibase object is made per welfare-type entry. A detail whose
                // entryentity is empty produces none and gets no id list.
                DynamicObject dynamicObject = hrBaseServiceHelper.generateEmptyDynamicObject();
                // 生效日期
                dynamicObject.set("startdate", calDet.get("startdate"));
                // 附件信息
                DynamicObject sinSurFile = calDet.getDynamicObject("sinsurfile");
                dynamicObject.set("sinsurfile", sinSurFile);
                // 福利类型
                DynamicObject welfareType = entry.getDynamicObject("welfaretype");
                dynamicObject.set("welfaretype", welfareType);
                // 个人缴存基数
                dynamicObject.set(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getKey(),
                        entry.getBigDecimal("paybaseofemployee"));
                // 单位缴存基数
                dynamicObject.set(InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getKey(),
                        entry.getBigDecimal("paybaseofcompany"));
                successIBaseDyObjs.add(dynamicObject);
            }
        }
    }

    /**
     * 设置错误信息写入结果
     *
     * @param calDet        基数明细
     * @param recordDetErrMap 错误缓存映射
     * @param errorMsg      信息错误
     */
    private void setErrorsIBaseResult(DynamicObject calDet, Map<Long, String> recordDetErrMap, String errorMsg) {
        errorMsg = StringUtils.trim(errorMsg);
        if (errorMsg.length() > 255) {
            errorMsg = errorMsg.substring(0, 255);
        }
        calDet.set("failreason", errorMsg);
        // A later pass for the same detail replaces the earlier entry, so the last message wins.
        recordDetErrMap.put(calDet.getLong("id"), errorMsg);
    }
}
