/*
 * Unlocks declaration records and reverses DclRecordLockOp. After the unlock validator passes,
 * lockstatus is set to "0" and all records are saved in one batch.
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
import kd.sit.hcsi.opplugin.validator.declare.dclrecord.DclRecordUnLockValidator;

public final class DclRecordUnLockOp extends AbstractOperationServicePlugIn implements SocialInsuranceDeclareConstants {

    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // Only lockstatus is changed below, and name and number are loaded alongside it. Unlike
        // DclRecordLockOp, this plugin does not request dclstatus.
        fieldKeys.add("lockstatus");
        fieldKeys.add("name");
        fieldKeys.add("number");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new DclRecordUnLockValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_dclrecord");
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("lockstatus", "0");
        }
        hrBaseServiceHelper.save(dataEntities);
    }
}
