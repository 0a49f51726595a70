/*
 * Audit or unaudit operation for calculation detail records. A validator checks the records first.
 * The transaction then saves the records and asks the helper to refresh the calculation status of
 * their tasks.
 */
package kd.sit.hcsi.opplugin.web.cal;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.opplugin.validator.cal.SocialInsuranceAuditCalPersonValidator;

/**
 * 社保计算台账审核/反审核操作
 *
 */
public final class SocialInsuranceAuditOrUnAuditCalPersonOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // Loads status, bill and task fields so the validator and the task id lookup have data to
        // read.
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("calstatus");
        fieldKeys.add("pushstatus");
        fieldKeys.add("sinsurtask.id");
        fieldKeys.add("billno");
        fieldKeys.add("billstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new SocialInsuranceAuditCalPersonValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        if (null == dataEntities || dataEntities.length == 0) {
            return;
        }
        // The records are saved in their current state before the task status is refreshed, so the
        // refresh runs after that save within the same transaction.
        HRBaseServiceHelper.create("hcsi_calperson").save(dataEntities);
        // 更新社保计算任务状态
        Set<Long> taskIds = Arrays.stream(dataEntities).map(det -> det.getLong("sinsurtask.id")).collect(Collectors.toSet());
        SocialInsuranceCalHelper.updateSinsurTaskCalStatus(taskIds);
    }
}
