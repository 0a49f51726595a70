/*
 * Discards declaration records. After the discard validator passes, each record gets dclstatus
 * "D". Its name is rebuilt from the DCL_RECORD_DISCARD_NAME message, with the old name as the
 * message argument. All records are then saved together.
 */
package kd.sit.hcsi.opplugin.web.declare.dclrecord;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.common.constants.SocialInsuranceDeclareConstants;
import kd.sit.hcsi.opplugin.validator.declare.dclrecord.DclRecordDiscardValidator;

public final class DclRecordDiscardOp extends AbstractOperationServicePlugIn implements SocialInsuranceDeclareConstants {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> propertyName = args.getFieldKeys();
        // The name field must be loaded here because the discard step reads it to build the new
        // name.
        propertyName.add("id");
        propertyName.add("lockstatus");
        propertyName.add("dclstatus");
        propertyName.add("name");
        propertyName.add("number");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new DclRecordDiscardValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_dclrecord");
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("dclstatus", "D");
            // The old name is captured before the set below overwrites it, because it becomes the
            // message argument.
            String name = dataEntity.getString("name");
            dataEntity.set("name", HCSIErrInfoEnum.DCL_RECORD_DISCARD_NAME.getErrInfo(name));
        }
        // One save persists both the new status and the new name of every record.
        hrBaseServiceHelper.save(dataEntities);
    }
}
