/*
 * Guards the deletion of repayment detail rows. It loads the pay period, repay period and repay
 * status, and registers SinSurRePayDetDeleteValidator to check the rows before they are deleted.
 * The plugin itself changes no data.
 */
package kd.sit.hcsi.opplugin.web.declare.repay;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.sit.hcsi.opplugin.validator.declare.repay.SinSurRePayDetDeleteValidator;

public final class SinSurRePayDetDeleteOP extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // These fields are loaded so the validator can read them from each row.
        fieldKeys.add("payperiod");
        fieldKeys.add("repayperiod");
        fieldKeys.add("repaystatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new SinSurRePayDetDeleteValidator());
    }
}
