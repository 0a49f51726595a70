/*
 * Locks declaration records. The lock validator checks them first. Each record then gets
 * lockstatus "1", and all records are saved in one call through the hcsi_dclrecord helper.
 * DclRecordUnLockOp performs the reverse with "0".
 */
package kd.sit.hcsi.opplugin.web.declare.dclrecord;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.common.constants.SocialInsuranceDeclareConstants;
import kd.sit.hcsi.opplugin.validator.declare.dclrecord.DclRecordLockValidator;

public final class DclRecordLockOp extends AbstractOperationServicePlugIn implements SocialInsuranceDeclareConstants {

    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // These fields are loaded onto the records for the validator and the save. Unlike the
        // declaration-person operations, id is not added here.
        fieldKeys.add("lockstatus");
        fieldKeys.add("dclstatus");
        fieldKeys.add("name");
        fieldKeys.add("number");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new DclRecordLockValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_dclrecord");
        for (DynamicObject dataEntity : dataEntities) {
            // The value is set on every record before the single batch save below.
            dataEntity.set("lockstatus", "1");
        }
        hrBaseServiceHelper.save(dataEntities);
    }
}
