/*
 * Blocks the current operation on social-insurance files whose employee's onboarding has been
 * withdrawn. validate gathers every file's employee ID and passes the list to validateEmployeeHr.
 * That method runs one query against hsbs_employee for those IDs combined with isdeleted equal to
 * "1", keeps the matching IDs in a set, and attaches an error to each file whose employee is in
 * that set. The error text names the employee, their employee number and the operation being run.
 */
package kd.sit.hcsi.opplugin.validator.file;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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

public class SinsurFileAbandonValidator extends AbstractValidator {

    private static final Log LOG = LogFactory.getLog(SinsurFileAbandonValidator.class);

    @Override
    public void validate() {
        long startTime = System.currentTimeMillis();
        LOG.info("SIT_HCSI_SINSURFILE, SinsurFileAbandonValidator.validate: begin");

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        ArrayList<Long> employeeIds = new ArrayList<>();
        // Duplicate IDs are kept when several files share an employee; the "in" filter matches
        // each employee once either way.
        Arrays.stream(dataEntities).forEach(dataEntity -> employeeIds.add(dataEntity.getDataEntity().getLong("employee.id")));
        // 校验员工的入职是否已被撤回
        this.validateEmployeeHr(dataEntities, employeeIds);
        LOG.info("SIT_HCSI_SINSURFILE, SinsurFileAbandonValidator.validate: size = {}, cost time = {}", dataEntities.length,
            System.currentTimeMillis() - startTime);
    }

    private void validateEmployeeHr(ExtendedDataEntity[] dataEntities, List<Long> employeeIdList) {
        HRBaseServiceHelper employeeHelper = new HRBaseServiceHelper("hsbs_employee");
        QFilter idFilter = new QFilter("id", "in", employeeIdList);
        idFilter.and("isdeleted", "=", "1");
        DynamicObject[] employeeObjs = employeeHelper.loadDynamicObjectArray(new QFilter[] {idFilter});
        // The set makes each per-file lookup a direct membership check. An employee absent from
        // the query result, including one not found at all, never raises an error.
        Set<Long> abandonEmployeeIds = Arrays.stream(employeeObjs).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        String msg = ResManager.loadKDString("{0}（{1}）的入职已被撤回，不允许{2}档案。", "SinsurFileAbandonValidator_0", "sit-hcsi-opplugin");
        String opName = this.getOperationName();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject fileDy = dataEntity.getDataEntity();

            Long personId = fileDy.getLong("employee.id");
            if (abandonEmployeeIds.contains(personId)) {
                super.addErrorMessage(dataEntity, MessageFormat.format(msg, fileDy.getString("employee.name"), fileDy.getString("employee.empnumber"), opName));
            }

        }

    }

}
