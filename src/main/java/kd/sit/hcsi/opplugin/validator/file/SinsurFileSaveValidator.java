/*
 * Checks social insurance file records before they are saved. Each failure is attached to its
 * record as an error or fatal error, and nothing is thrown. validate() first runs the
 * protected-field and employee-group checks, then the code-rule check (only for the "save"
 * operation key), then the payer and standard checks on in-memory data. Last come the checks that
 * query stored "hcsi_sinsurfile" and "sitbs_welfarepayer" rows, for duplicate numbers, duplicate
 * employee/payer pairs and mismatched organisation or country. Elapsed time is logged after
 * several steps.
 */
package kd.sit.hcsi.opplugin.validator.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.common.constants.SinsurFileConstants;
import kd.sit.sitbp.business.helper.mandatory.MandatoryHelper;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.util.ModifyNotAllowedHelper;
import kd.sit.sitbp.common.util.SITStringUtils;

public class SinsurFileSaveValidator extends AbstractValidator implements SinsurFileConstants {
    private static final Log LOG = LogFactory.getLog(SinsurFileSaveValidator.class);
    /**
     * Fields that must all be filled before checkFieldModifiedWhichNotAllowedModify reports
     * changes to protected fields.
     */
    private static final List<String> MANDATORY_FIELDS = Arrays.asList("employee", "number", "org", "manageregion", "welfarepayer");
    /**
     * Fields passed to ModifyNotAllowedHelper as protected. They are the same names as the
     * mandatory list, in a different order.
     */
    private static final List<String> NOT_ALLOWED_MODIFY_FIELDS = Arrays.asList("number", "org", "manageregion", "welfarepayer", "employee");

    public void validate() {
        long startTime = System.currentTimeMillis();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // A null or empty batch skips every check and the timing logs.
        if (dataEntities != null && dataEntities.length != 0) {
            this.checkFieldModifiedWhichNotAllowedModify();
            this.checkEmpGroup();
            // The code-rule lookup runs only for the "save" operation key. Any other operation
            // using this validator skips it.
            if (SITStringUtils.equals("save", this.getOperateKey())) {
                this.validateExistsCodeRule(dataEntities);
            }

            this.validateWelfarePayer(dataEntities);
            this.validateStd(dataEntities);
            // Logged times are cumulative from startTime, not per step.
            LOG.info("SIT_HCSI_SINSURFILE, SinsurFileSaveValidator.validate: cost time = {} to validateWelfarePayer step", System.currentTimeMillis() - startTime);
            this.validateFileNumber(dataEntities);
            this.validateEmployeeAndWelfarepayer(dataEntities);
            LOG.info("SIT_HCSI_SINSURFILE, SinsurFileSaveValidator.validate: cost time = {} to validateEmployeeAndWelfarepayer step", System.currentTimeMillis() - startTime);
            this.validateWelfarePayerOrgAndCountry(dataEntities);
            LOG.info("SIT_HCSI_SINSURFILE, SinsurFileSaveValidator.validate: size = {}, cost time = {} ", dataEntities.length, System.currentTimeMillis() - startTime);
        }
    }

    /**
     * Runs only for records that have a payer, a standard and a "bsed" date. At most one of three
     * errors is reported, checked in order: the standard's "firstbsed" is later than the record's
     * "bsed"; the standard is not among the payer's listed standards; the standard's insured area
     * differs from the payer's place of welfare under "same" control. A later check runs only if
     * the earlier ones passed.
     */
    private void validateStd(ExtendedDataEntity[] dataEntities) {
        for (int i = 0; i < dataEntities.length; ++i) {
            ExtendedDataEntity extendedDataEntity = dataEntities[i];
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObject welfarepayerDy = dataEntity.getDynamicObject("welfarepayer");
            DynamicObject sinsurstdDy = dataEntity.getDynamicObject("sinsurstd");
            Date bsed = dataEntity.getDate("bsed");
            if (welfarepayerDy != null && sinsurstdDy != null && bsed != null) {
                Date firstBsed = sinsurstdDy.getDate("firstbsed");
                // Only a strictly later date fails, so equal dates pass. For example, a firstbsed
                // in March against a bsed in February fails.
                if (firstBsed != null && firstBsed.compareTo(bsed) > 0) {
                    this.addErrorMessage(extendedDataEntity, HCSIErrInfoEnum.FILE_FIRST_BSED_ERROR_OF_STD.getErrInfo());
                } else {
                    // Collects the ids of the payer's multi-select "mulsinsurstd" entries from
                    // their "fbasedataid_id" column.
                    Set<Long> stdIdsInCompany = welfarepayerDy.getDynamicObjectCollection("mulsinsurstd").stream()
                            .map(mulStd -> mulStd.getLong("fbasedataid_id")).collect(Collectors.toSet());
                    // An empty set means the payer lists no standards, and then any standard is
                    // accepted.
                    if (!stdIdsInCompany.isEmpty() && !stdIdsInCompany.contains(sinsurstdDy.getLong("id"))) {
                        this.addErrorMessage(extendedDataEntity, HCSIErrInfoEnum.FILE_STD_NOT_IN_COMPANY.getErrInfo());
                    } else {
                        long placeOfWelfareId = welfarepayerDy.getLong("placeofwelfare.id");
                        long insurareaId = sinsurstdDy.getLong("insurarea.id");
                        // An insurarea id of 0 skips this check. The check applies only when the
                        // payer's "sinsurstdcontrol" is "same".
                        if (insurareaId > 0L && insurareaId != placeOfWelfareId && "same".equals(welfarepayerDy.getString("sinsurstdcontrol"))) {
                            this.addErrorMessage(extendedDataEntity, HCSIErrInfoEnum.FILE_INSUR_AREA_ERROR_OF_STD.getErrInfo());
                        }
                    }
                }
            }
        }

    }

    /**
     * Gives a fatal error to records whose employee group is set (id above 0) but not among the
     * groups returned for app number "hcsi". Records with no group pass.
     */
    private void checkEmpGroup() {
        List<Long> empGroupIds = SITPermissionServiceHelper.getEmpgroupByAppNumber("hcsi");
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            long empgroupId = dataEntity.getLong("empgroup.id");
            if (empgroupId > 0L && !empGroupIds.contains(empgroupId)) {
                this.addFatalErrorMessage(extendedDataEntity, HCSIErrInfoEnum.FILE_EMPGROUP_ERROR.getErrInfo());
            }
        }

    }

    /**
     * Calls ModifyNotAllowedHelper once for the whole batch. It returns a message keyed by data
     * entity object, and the loop looks it up with those same object instances.
     */
    private void checkFieldModifiedWhichNotAllowedModify() {
        List<DynamicObject> siFileDyObjs = Arrays.stream(this.getDataEntities()).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        Map<DynamicObject, String> notAllowedModifyEntityDyMap = ModifyNotAllowedHelper.checkFieldNotAllowedModify(siFileDyObjs, NOT_ALLOWED_MODIFY_FIELDS);
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            StringJoiner errMandatoryFields = MandatoryHelper.checkMandatoryField(dataEntity, MANDATORY_FIELDS);
            // only report modified fields when all mandatory fields are filled
            if (errMandatoryFields.length() == 0) {
                String notAllowedModifyFieldMsg = notAllowedModifyEntityDyMap.get(dataEntity);
                if (notAllowedModifyFieldMsg != null) {
                    this.addErrorMessage(extendedDataEntity, notAllowedModifyFieldMsg);
                }
            }
        }

    }

    /**
     * Loads each referenced payer's "org.id" and "country.id" in one query. These are then
     * compared with the record's "org" and "manageregion" ids.
     */
    private void validateWelfarePayerOrgAndCountry(ExtendedDataEntity[] dataEntities) {
        Set<Long> welfarepayerIds = Arrays.stream(dataEntities).map(entity -> entity.getDataEntity().getLong("welfarepayer.id"))
                .collect(Collectors.toSet());
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_welfarepayer");
        DynamicObjectCollection welfarepayers = helper.queryOriginalCollection("id,org.id,country.id", new QFilter("id", "in", welfarepayerIds).toArray());
        // If ids repeat, the first row is kept, so toMap does not throw on duplicates.
        Map<Long, DynamicObject> welfarepayerIdMap = welfarepayers.stream()
                .collect(Collectors.toMap(payer -> payer.getLong("id"), payer -> payer, (oldVal, newVal) -> oldVal));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long welfarepayerId = dataEntity.getDataEntity().getLong("welfarepayer.id");
            // A payer id that matched no stored row gives null here, and there is nothing to compare.
            DynamicObject welfarepayer = welfarepayerIdMap.get(welfarepayerId);
            if (welfarepayer == null) {
                continue;
            }
            long welOrgId = welfarepayer.getLong("org.id");
            long welCountryID = welfarepayer.getLong("country.id");
            long orgId = dataEntity.getDataEntity().getLong("org.id");
            long manageregionId = dataEntity.getDataEntity().getLong("manageregion.id");
            // The two mismatches are checked independently, so one record can receive both fatal
            // errors.
            if (orgId != welOrgId) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("档案的社保公积金管理组织与实际参保单位的社保公积金管理组织不一致，请调整。", "SinsurFileSaveValidator_12", "sit-hcsi-opplugin", new Object[0]));
            }

            // The record's "manageregion" id must equal the payer's "country" id.
            if (welCountryID != manageregionId) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("档案的社保管理属地与实际参保单位的国家/地区不一致，请调整。", "SinsurFileSaveValidator_13", "sit-hcsi-opplugin", new Object[0]));
            }
        }

    }

    /**
     * Looks up the code rule once, using only the first record as context. If none is found, every
     * record in the batch gets the same error.
     */
    private void validateExistsCodeRule(ExtendedDataEntity[] dataEntities) {
        String errorMsg = ResManager.loadKDString("社保档案无可用的编码规则，请检查“编码规则配置”。", "SinsurFileBsedValidator_27", "sit-hcsi-opplugin", new Object[0]);
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule("hcsi_sinsurfile", dataEntities[0].getDataEntity(), null);
        if (codeRule == null) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                this.addErrorMessage(dataEntity, errorMsg);
            }
        }

    }

    /**
     * A record flagged "isescrowstaff" must have its theoretical payer filled and differing from the
     * actual payer; any other record must have its theoretical payer equal to the actual payer.
     */
    private void validateWelfarePayer(ExtendedDataEntity[] dataEntities) {
        String msg = ResManager.loadKDString("代管员工必须填写“理论参保单位”。", "SinsurFileSaveValidator_9", "sit-hcsi-opplugin", new Object[0]);
        String msgNotEqual = ResManager.loadKDString("代管员工的理论参保单位不能等于实际参保单位。", "SinsurFileSaveValidator_10", "sit-hcsi-opplugin", new Object[0]);
        String msgEqual = ResManager.loadKDString("非代管员工的理论参保单位应等于实际参保单位。", "SinsurFileSaveValidator_11", "sit-hcsi-opplugin", new Object[0]);

        for (int i = 0; i < dataEntities.length; ++i) {
            ExtendedDataEntity extendedDataEntity = dataEntities[i];
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            if (dataEntity.getBoolean("isescrowstaff")) {
                Long welfarepayertheoryId = dataEntity.getLong("welfarepayertheory.id");
                // A theoretical payer id of 0 is treated as not filled.
                if (welfarepayertheoryId == 0L) {
                    this.addFatalErrorMessage(extendedDataEntity, msg);
                } else if (welfarepayertheoryId == dataEntity.getLong("welfarepayer.id")) {
                    this.addFatalErrorMessage(extendedDataEntity, msgNotEqual);
                }
            } else if (!dataEntity.getBoolean("isescrowstaff") && dataEntity.getLong("welfarepayertheory.id") != dataEntity.getLong("welfarepayer.id")) {
                this.addFatalErrorMessage(extendedDataEntity, msgEqual);
            }
        }

    }

    /**
     * Finds stored files that share a number with a record in the batch. A fatal error is reported
     * when the stored file has a different boid, so a record matching its own stored file passes.
     */
    private void validateFileNumber(ExtendedDataEntity[] dataEntities) {
        if (dataEntities != null && dataEntities.length != 0) {
            HRBaseServiceHelper sinsurFileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
            List<String> fileNumbers = new ArrayList<>(dataEntities.length);

            for (int i = 0; i < dataEntities.length; ++i) {
                ExtendedDataEntity extendedDataEntity = dataEntities[i];
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                String fileNumber = dataEntity.getString("number");
                // Empty numbers are left out of the query, so such records never match below.
                if (SITStringUtils.isNotEmpty(fileNumber)) {
                    fileNumbers.add(fileNumber);
                }
            }

            QFilter fileNumberFilter = new QFilter("number", "in", fileNumbers);
            // Stored rows with status "E" are excluded from the duplicate search.
            QFilter statusFilter = new QFilter("status", "!=", "E");
            // Adds BaseDataHisHelper's current-history condition to the number filter before the
            // query.
            BaseDataHisHelper.addHisCurrFilter(fileNumberFilter);
            DynamicObject[] queryResult = sinsurFileHelper.query("boid,number", new QFilter[]{fileNumberFilter, statusFilter});
            if (queryResult != null && queryResult.length != 0) {
                Map<String, Long> existKeys = new HashMap<>(queryResult.length);
                for (int i = 0; i < queryResult.length; ++i) {
                    DynamicObject dynamicObject = queryResult[i];
                    // If several stored rows share a number, the last one read is kept.
                    existKeys.put(dynamicObject.getString("number"), dynamicObject.getLong("boid"));
                }

                for (int i = 0; i < dataEntities.length; ++i) {
                    ExtendedDataEntity extendedDataEntity = dataEntities[i];
                    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                    String key = dataEntity.getString("number");
                    Long fileBoId = dataEntity.getLong("boid");
                    Long dbFileBoId = existKeys.get(key);
                    // A stored boid of 0 never conflicts. For example, stored boid 100 against
                    // record boid 100 passes, while stored 100 against record 200 fails.
                    if (dbFileBoId != null && dbFileBoId != 0L && dbFileBoId.compareTo(fileBoId) != 0) {
                        this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("【{0}】已存在，不允许重复创建。", "SinsurFileSaveValidator_1", "sit-hcsi-opplugin", key));
                    }
                }

            }
        }
    }

    /**
     * Reports a fatal error when another stored file, with a different boid, already links the
     * same employee to the same actual payer.
     */
    private void validateEmployeeAndWelfarepayer(ExtendedDataEntity[] dataEntities) {
        if (dataEntities != null && dataEntities.length != 0) {
            HRBaseServiceHelper sinsurFileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
            List<Long> employeeIds = new ArrayList<>(dataEntities.length);
            List<Long> welfarePayerIds = new ArrayList<>(dataEntities.length);
            for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                employeeIds.add(dataEntity.getLong("employee.id"));
                welfarePayerIds.add(dataEntity.getLong("welfarepayer.id"));
            }

            // The employee and payer filters match independently, so the query can return pairs
            // that are not in the batch. The key map below narrows the result to exact pairs.
            QFilter employeeFilter = new QFilter("employee", "in", employeeIds);
            QFilter welfarepayerFilter = new QFilter("welfarepayer", "in", welfarePayerIds);
            QFilter statusFilter = new QFilter("status", "!=", "E");
            // Only stored rows that are enabled ("enable" = "1") and whose status is not "E" are
            // considered.
            QFilter enableFilter = new QFilter("enable", "=", "1");
            BaseDataHisHelper.addHisCurrFilter(employeeFilter);
            DynamicObject[] queryResult = sinsurFileHelper.query("boid,number,employee,welfarepayer,welfarepayer.name", new QFilter[]{employeeFilter, welfarepayerFilter, enableFilter, statusFilter});
            if (queryResult != null && queryResult.length != 0) {
                Map<String, DynamicObject> existKeys = new HashMap<>(queryResult.length);
                for (DynamicObject dynamicObject : queryResult) {
                    // key: employee id + "_" + welfare payer id
                    String key = dynamicObject.getString("employee.id") + "_" + dynamicObject.getString("welfarepayer.id");
                    existKeys.put(key, dynamicObject);
                }

                for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                    // Built the same way as the stored key. For example, employee 11 with payer 22
                    // gives "11_22".
                    String key = dataEntity.getString("employee.id") + "_" + dataEntity.getString("welfarepayer.id");
                    DynamicObject dbFile = existKeys.get(key);
                    if (dbFile != null) {
                        Long dbFileBoId = dbFile.getLong("boid");
                        Long fileBoId = dataEntity.getLong("boid");
                        // A stored boid of 0 is never treated as a conflict.
                        if (dbFileBoId != 0L && dbFileBoId.compareTo(fileBoId) != 0) {
                            this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("{0}（{1}）：员工在实际参保单位（{2}）下已存在档案（{3}）。", "SinsurFileSaveValidator_14", "sit-hcsi-opplugin", dataEntity.getString("employee.name"), dataEntity.getString("employee.empnumber"), dataEntity.getString("welfarepayer.name"), dbFile.getString("number")));
                        }
                    }
                }

            }
        }
    }
}
