/*
 * Checks that each social-insurance file's linked assignment (empposorgrel) belongs to the file's
 * employee and is still selectable. validate gathers the distinct assignment IDs of the batch and
 * queries hsbs_empposorgrel for them, narrowed by the same base-data condition that the
 * hcsi_sinsurfile form applies to its empposorgrel field. Every ID returned counts as valid. Each
 * file is then checked for an employee mismatch first and, only if that passes, for an assignment
 * missing from the valid set.
 */
package kd.sit.hcsi.opplugin.validator.file;

import java.util.Arrays;
import java.util.Collections;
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
import kd.sit.sitbp.business.helper.form.FormHelper;

/**
 * @description 档案校验==》任职与参保档案的一致性校验
 */
public class SinsurFileEmpPosorgrelValidator extends AbstractValidator {
    private static final Log LOG = LogFactory.getLog(SinsurFileEmpPosorgrelValidator.class);

    @Override
    public void validate() {
        long startTime = System.currentTimeMillis();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0){
            return;
        }

        Set<Long> empposorgrelIds = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity)
                .map(file -> file.getLong("empposorgrel.id")).collect(Collectors.toSet());

        QFilter filter = new QFilter("id", "in", empposorgrelIds);
        filter.and(FormHelper.getF7BdCondQFilterByPropName("hcsi_sinsurfile", "empposorgrel"));

        // Only the id column is fetched because the result serves purely as a membership set.
        List<DynamicObject> empposorgrels = HRBaseServiceHelper.create("hsbs_empposorgrel").queryOriginalCollection("id", filter.toArray());
        if (empposorgrels == null) {
            // Treating a null result as empty makes every linked assignment in the batch count as
            // invalid instead of failing on the stream below.
            empposorgrels = Collections.emptyList();
        }
        Set<Long> validEmpposorgrelIds = empposorgrels.stream().map(empposorgrel -> empposorgrel.getLong( "id"))
                .collect(Collectors.toSet());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject sinSurFile = dataEntity.getDataEntity();
            long employeeId = sinSurFile.getLong("employee.id");
            long empPosorgrelId = sinSurFile.getLong("empposorgrel.id");

            // 校验员工与任职是否一致
            if (empPosorgrelId > 0 && employeeId != sinSurFile.getLong("empposorgrel.employee.id")) {
                LOG.info("SinsurFileEmpPosorgrelValidator.validate：fileNumber={}, employeeNumber={},employeeId={},employeeOfempposorgrel={}.",
                    sinSurFile.getString("number"), sinSurFile.getString("employee.empnumber"),
                    sinSurFile.getLong("employee.id"), sinSurFile.getLong("empposorgrel.employee.id"));

                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("关联任职与员工不匹配。", "SinsurFileEmpPosorgrelValidator_0", "sit-hcsi-opplugin"));
            }
            // 校验任职是否有效
            else if (empPosorgrelId > 0 && !validEmpposorgrelIds.contains(empPosorgrelId)) {
                LOG.info("SinsurFileEmpPosorgrelValidator.validate：fileNumber={}, employeeNumber={},employeeId={},employeeOfempposorgrel={}," +
                        "empPosorgrelId={},validEmpposorgrelIds={}", sinSurFile.getString("number"), sinSurFile.getString("employee.empnumber"),
                    sinSurFile.getLong("employee.id"), sinSurFile.getLong("empposorgrel.employee.id"),
                    empPosorgrelId, validEmpposorgrelIds.toString());

                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("{0}：任职已被删除，或“任职状态分类”不是“在岗”，请检查后重试。",
                    "SinsurFileEmpPosorgrelValidator_1", "sit-hcsi-opplugin", sinSurFile.getString("empposorgrel.number")));
            }
        }

        LOG.info("SIT_HCSI_SINSURFILE, SinsurFileEmpPosorgrelValidator.validate: size = {}, cost time = {} ", dataEntities.length,
            (System.currentTimeMillis() - startTime));
    }


}
