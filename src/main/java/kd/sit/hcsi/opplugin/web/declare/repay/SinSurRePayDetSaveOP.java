/*
 * Guards the saving of repayment detail rows. It loads the pay period, repay period and repay
 * amount, and registers SinSurRePayDetSaveValidator to check them before the save. No data is
 * changed here.
 */
package kd.sit.hcsi.opplugin.web.declare.repay;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.sit.hcsi.opplugin.validator.declare.repay.SinSurRePayDetSaveValidator;

public final class SinSurRePayDetSaveOP  extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // This plugin loads repayamount where the delete plugin loads repaystatus.
        fieldKeys.add("payperiod");
        fieldKeys.add("repayperiod");
        fieldKeys.add("repayamount");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new SinSurRePayDetSaveValidator());
    }
}
