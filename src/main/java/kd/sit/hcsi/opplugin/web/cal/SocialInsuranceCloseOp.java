/*
 * Close or no-need-close operation for social insurance calculation tasks. After
 * SocialInsuranceCloseValidator passes, every task in the batch gets a task status chosen by the
 * operation key and is saved.
 */
package kd.sit.hcsi.opplugin.web.cal;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.opplugin.validator.cal.SocialInsuranceCloseValidator;

/**
 * 社保计算任务关闭/无需关闭操作
 *
 */
public final class SocialInsuranceCloseOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("taskstatus");
        fieldKeys.add("number");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new SocialInsuranceCloseValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        String taskStatus;
        // The operation key "donothing_close" sets status "1". Any other key that reaches this
        // plugin sets "2".
        if ("donothing_close".equals(args.getOperationKey())){
            taskStatus = "1";
        }else{
            taskStatus = "2";
        }
        // Every entity gets the same status, and the whole batch is then saved in one call.
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("taskstatus", taskStatus);
        }

        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("hcsi_sinsurtask");
        taskHelper.save(dataEntities);
    }
}
