/*
 * Validates social insurance tasks on save so that two tasks with the same period and paying
 * company do not share an insurance type. It first loads the stored tasks whose period and company
 * appear in the batch, grouped into a table keyed by period id and company id. Each entity is then
 * checked for its two mandatory fields. If its welfare type list is empty, it is given a default
 * list. It is then compared with the tasks in its table cell. A task that passes joins that cell,
 * so later entities in the same batch are compared against it too. An option variable can switch
 * off every check.
 */
package kd.sit.hcsi.opplugin.validator.cal;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.cal.errInfo.CalApiResultErrInfoEnum;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.sitbp.business.helper.mandatory.MandatoryHelper;

/**
 * 社保任务保存时的数据校验
 *
 */
public class SiTaskSaveValidator extends AbstractValidator {
    /**
     * Both fields must be filled before the overlap check, because their ids form the table key
     * used to find competing tasks.
     */
    private static final List<String> MANDATORY_FIELDS = Arrays.asList("sinsurperiod", "welfarepayer");

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        boolean isCheckTaskRepeated = true;
        // The variable holds a Base64-serialized map. Checks are skipped only when its
        // "skipchecktaskrepeated" entry equals the string "1". A missing variable, a null map or
        // any other value keeps the checks.
        String saveTaskExtendParams = this.getOption().getVariableValue("SaveTaskExtendParams", null);
        if (saveTaskExtendParams != null) {
            Map<String, Object> extendTaskParamForSaveTask = (Map) SerializationUtils.deSerializeFromBase64(saveTaskExtendParams);
            boolean skipCheckTaskRepeated = extendTaskParamForSaveTask != null && "1".equals(extendTaskParamForSaveTask.get("skipchecktaskrepeated"));
            isCheckTaskRepeated = !skipCheckTaskRepeated;
        }
        if(!isCheckTaskRepeated){
            //跳过重复任务校验时，也不做非空校验
            return;
        }
        Table<Long, Long, List<DynamicObject>> taskTableGroupByPeriodAndCompany = getTaskGroupByPeriodAndCompany(dataEntities);
        // These are the ids of all loaded tasks. A batch entity whose id is already here is not
        // checked for overlap, so it is never compared with its own stored copy.
        Set<Long> taskIdsInDb = taskTableGroupByPeriodAndCompany.cellSet().stream().flatMap((cell) -> {
            return cell.getValue().stream();
        }).map((taskDy) -> {
            return taskDy.getLong("id");
        }).collect(Collectors.toSet());

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject taskDy = extendedDataEntity.getDataEntity();
            StringJoiner errMsgSj = MandatoryHelper.checkMandatoryField(taskDy, MANDATORY_FIELDS);
            // A non-empty joiner means at least one mandatory field is blank, and that entity gets
            // only this error.
            if (errMsgSj.length() != 0) {
                this.addErrorMessage(extendedDataEntity, HCSIErrInfoEnum.COMMON_PROP_FIELD_IS_NULL.getErrInfo(errMsgSj.toString()));
            } else {
                if (!taskIdsInDb.contains(taskDy.getLong("id"))) {
                    Set<Long> insuranceTypeIds = null;
                    DynamicObjectCollection insuranceTypeColl = taskDy.getDynamicObjectCollection("welfaretype");
                    // The default ids are written into the entity as new rows, so the saved task
                    // carries them. The LinkedHashSet drops duplicate ids and keeps the helper's
                    // order.
                    if (insuranceTypeColl.isEmpty()) {
                        List<Long> welfareTypeIdList = SocialInsuranceCalHelper.getAllChineseWelfareTypeIdList();
                        insuranceTypeIds = new LinkedHashSet<>(welfareTypeIdList);
                        insuranceTypeIds.forEach((welfareTypeId) -> {
                            insuranceTypeColl.addNew().set("fbasedataid_id", ObjectConverter.convert(welfareTypeId, Long.class));
                        });
                    } else {
                        // Collecting into a set removes welfare types that appear more than once
                        // in the entity's own list.
                        insuranceTypeIds = insuranceTypeColl.stream().map((insuranceType) -> {
                            return insuranceType.getLong("fbasedataid.id");
                        }).collect(Collectors.toSet());
                    }

                    // This branch is reached only when the default list from the helper is empty.
                    if (insuranceTypeIds.isEmpty()) {
                        this.addErrorMessage(extendedDataEntity, HCSIErrInfoEnum.CAL_TASK_NOT_VALID_INSUR_TYPE.getErrInfo(errMsgSj.toString()));
                    } else {
                        long periodId = taskDy.getLong("sinsurperiod.id");
                        long companyId = taskDy.getLong("welfarepayer.id");
                        // The cell holds the stored tasks plus any tasks from this batch that were
                        // accepted earlier.
                        List<DynamicObject> taskDyList = taskTableGroupByPeriodAndCompany.get(periodId, companyId);
                        if (taskDyList != null && !taskDyList.isEmpty()) {
                            StringJoiner overlapTypeBuilder = new StringJoiner(HCSIErrInfoEnum.COMMON_CHINA_COMMA.getErrInfo());
                            boolean isOverlap = false;

                            // Every task in the cell is checked rather than stopping at the first
                            // match, so the joiner gathers the overlapping type names from all of
                            // them.
                            for (DynamicObject taskDyInTable : taskDyList) {
                                DynamicObjectCollection usedWelfareTypes = taskDyInTable.getDynamicObjectCollection("welfaretype");
                                if (checkWelfareTypeOverlap(insuranceTypeIds, usedWelfareTypes, overlapTypeBuilder)) {
                                    isOverlap = true;
                                }
                            }

                            if (isOverlap) {
                                String sinsurPeriodName = taskDy.getString("sinsurperiod.name");
                                String companyName = taskDy.getString("welfarepayer.name");
                                String errorMsg = CalApiResultErrInfoEnum.EXISTS_TASK_FOR_PERIOD_AND_COMPANY_COMBINED.getInfo(sinsurPeriodName, companyName, overlapTypeBuilder);
                                this.addErrorMessage(extendedDataEntity, errorMsg);
                            } else {
                                // 记录本批次中已通过校验的任务，供后续任务比对
                                taskDyList.add(taskDy);
                            }
                        } else {
                            // No task exists yet for this pair, so a new cell is created. For
                            // example, if two new tasks for period P and company C both contain
                            // type A, the first creates the cell and the second fails on A.
                            taskDyList = new ArrayList<>(10);
                            taskDyList.add(taskDy);
                            taskTableGroupByPeriodAndCompany.put(periodId, companyId, taskDyList);
                        }
                    }
                }
            }
        }

    }

    /**
     * Period ids and company ids are collected as separate sets. The query therefore also loads
     * tasks for cross pairs: for a batch with (P1,C1) and (P2,C2), tasks for (P1,C2) are loaded as
     * well. Lookups later use only each entity's own pair.
     */
    private static Table<Long, Long, List<DynamicObject>> getTaskGroupByPeriodAndCompany(ExtendedDataEntity[] dataEntities) {
        Set<Long> periodIds = new HashSet<>(dataEntities.length);
        Set<Long> companyIds = new HashSet<>(dataEntities.length);

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject taskDy = extendedDataEntity.getDataEntity();
            periodIds.add(taskDy.getLong("sinsurperiod.id"));
            companyIds.add(taskDy.getLong("welfarepayer.id"));
        }

        QFilter qFilter = new QFilter("welfarepayer", "in", companyIds);
        qFilter.and("sinsurperiod", "in", periodIds);
        DynamicObject[] taskDys = SocialInsuranceCalHelper.SINSURTASK_HELPER.load("welfarepayer,welfaretype,sinsurperiod", qFilter.toArray());
        Table<Long, Long, List<DynamicObject>> table = HashBasedTable.create();
        if (taskDys != null && taskDys.length > 0) {
            for (DynamicObject taskDy : taskDys) {
                long periodId = taskDy.getLong("sinsurperiod.id");
                long companyId = taskDy.getLong("welfarepayer.id");
                List<DynamicObject> taskDyList = table.get(periodId, companyId);
                if (taskDyList == null) {
                    taskDyList = new ArrayList<>(10);
                    table.put(periodId, companyId, taskDyList);
                }

                taskDyList.add(taskDy);
            }
        }

        return table;
    }

    /**
     * Returns true when any used type id is in the set. Matching names are appended once per call;
     * for the set {A,B} and used types [A,C,A], A is appended once and the method returns true.
     */
    private static boolean checkWelfareTypeOverlap(Set<Long> insuranceTypeIdSet, DynamicObjectCollection usedInsuranceTypes, StringJoiner overlapInsuranceTypeNameSj) {
        boolean isOverlap = false;
        Set<Long> existedTypeIds = new HashSet<>(insuranceTypeIdSet.size());

        for (DynamicObject welfaretype : usedInsuranceTypes) {
            long typeId = welfaretype.getLong("fbasedataid.id");
            if (insuranceTypeIdSet.contains(typeId) && existedTypeIds.add(typeId)) {
                overlapInsuranceTypeNameSj.add(welfaretype.getString("fbasedataid.name"));
                isOverlap = true;
            }
        }

        return isOverlap;
    }
}
