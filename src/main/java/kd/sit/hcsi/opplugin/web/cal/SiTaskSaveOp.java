/*
 * Save operation for a social insurance calculation task. It loads the task's payer, period, type,
 * status and count fields and registers SiTaskSaveValidator to check them before saving.
 */
package kd.sit.hcsi.opplugin.web.cal;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.sit.hcsi.opplugin.validator.cal.SiTaskSaveValidator;

/**
 * 社保计算任务保存操作
 */
public final class SiTaskSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // These fields are loaded so the validator can read them from the task entities.
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("welfarepayer");
        fieldKeys.add("sinsurperiod");
        fieldKeys.add("welfaretype");
        fieldKeys.add("theorywelfarepayer");
        fieldKeys.add("actualwelfarepayer");
        fieldKeys.add("org");
        fieldKeys.add("number");
        fieldKeys.add("taskstatus");
        fieldKeys.add("personcount");
        fieldKeys.add("pushcount");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new SiTaskSaveValidator());
    }

}
