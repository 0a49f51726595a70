/*
 * Reverts selected declaration-person rows to undeclared. The validator, built with false, checks
 * each row first. Then every row gets dclstatus "C" and all rows are saved in one batch. When the
 * caller supplied a dclRecordId option, the parent declaration record's status is written back
 * with the "donothing_undeclare" action.
 */
package kd.sit.hcsi.opplugin.web.declare.dclperson;

import java.util.List;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.declare.service.DclRecordService;
import kd.sit.hcsi.common.constants.SocialInsuranceDeclareConstants;
import kd.sit.hcsi.opplugin.validator.declare.dclperson.DclPersonDeclaredValidator;

public final class DclPersonCancelDeclaredOp extends AbstractOperationServicePlugIn implements SocialInsuranceDeclareConstants {

    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> propertyName = args.getFieldKeys();
        // Fields added here are loaded onto the data entities that the validator and the later
        // steps read.
        propertyName.add("id");
        propertyName.add("dclstatus");
        propertyName.add("sinsurfilev.number");
        propertyName.add("sinsurfile.id");
        propertyName.add("sinsurperiod.id");
        propertyName.add("dclrecord.id");
        propertyName.add("insuredcompany");
        propertyName.add("billno");
        propertyName.add("billstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new DclPersonDeclaredValidator(false));
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_dclperson");
        for (DynamicObject dataEntity : dataEntities) {
            // The status is set on every row in memory first, so the single save below persists
            // all of them.
            dataEntity.set("dclstatus", "C");
        }
        hrBaseServiceHelper.save(dataEntities);

        // The write-back runs only when the option carries dclRecordId and at least one row
        // exists. A non-numeric id makes Long.parseLong throw NumberFormatException.
        if (getOption().tryGetVariableValue("dclRecordId", new RefObject<>()) && dataEntities.length > 0) {
            String dclRecordId = getOption().getVariableValue("dclRecordId");
            DclRecordService.writeBackDclRecordStatus(Long.parseLong(dclRecordId), "donothing_undeclare");
        }
    }
}
