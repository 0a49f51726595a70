/*
 * Delete operation plugin whose only work is to load the listed fields and register
 * SIBaseDelValidator. The fields cover the linked file's employee, payer, standard and status, as
 * well as the record's own bases, dates, welfare type, payer and employee, so the validator can
 * read them. The transaction hook does nothing, so the delete itself adds no extra data changes.
 */
package kd.sit.hcsi.opplugin.web.file.attach;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.sit.hcsi.opplugin.validator.file.attach.SIBaseDelValidator;
import kd.sit.sitbp.common.enums.InsurTypeAttrEnum;

public final class SIBaseDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Each key listed here is loaded onto the entities handed to SIBaseDelValidator. A field
        // the validator reads but that is missing here would not be available to it.
        List<String> fieldKeys = e.getFieldKeys();

        // 附件信息
        fieldKeys.add("sinsurfile.employee.id");
        fieldKeys.add("sinsurfile.welfarepayer.id");
        fieldKeys.add("sinsurfile.sinsurstd.id");
        fieldKeys.add("sinsurfile");
        fieldKeys.add("sinsurfile.status");

        // 社保福利基础信息
        fieldKeys.add("insured");
        fieldKeys.add(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getKey());
        fieldKeys.add(InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getKey());
        fieldKeys.add("startdate");
        fieldKeys.add("enddate");
        fieldKeys.add("welfaretype");
        fieldKeys.add("welfaretype.name");
        fieldKeys.add("welfarepayer");
        fieldKeys.add("employee");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.addValidator(new SIBaseDelValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

    }
}
