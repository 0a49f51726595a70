/*
 * Marks selected declaration-person rows as declared. The validator, built with true, checks each
 * row. Every row then gets dclstatus "A", and the whole array is saved once through the
 * hcsi_dclperson helper. If a dclRecordId option was passed, the parent declaration record is then
 * updated with the "donothing_mark_declare" action.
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

public final class DclPersonMarkDeclaredOp extends AbstractOperationServicePlugIn implements SocialInsuranceDeclareConstants {

    public void onPreparePropertys(PreparePropertysEventArgs event) {
        List<String> propertyName = event.getFieldKeys();
        // Listing these fields makes them available on the entities passed to the validator and to
        // the save.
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
    public void onAddValidators(AddValidatorsEventArgs event) {
        super.onAddValidators(event);
        event.addValidator(new DclPersonDeclaredValidator(true)); // 标识申报
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs event) {
        DynamicObject[] dataEntities = event.getDataEntities();
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_dclperson");
        for (DynamicObject dataEntity : dataEntities) {
            // All rows are changed before one save, so the write is a single batch call.
            dataEntity.set("dclstatus", "A");
        }
        hrBaseServiceHelper.save(dataEntities);

        // Both conditions must hold: the option must carry dclRecordId, and the batch must not be
        // empty. A non-numeric id makes Long.parseLong throw NumberFormatException.
        if (getOption().tryGetVariableValue("dclRecordId", new RefObject<>()) && dataEntities.length > 0) {
            String dclRecordId = getOption().getVariableValue("dclRecordId");
            DclRecordService.writeBackDclRecordStatus(Long.parseLong(dclRecordId), "donothing_mark_declare");
        }
    }
}
