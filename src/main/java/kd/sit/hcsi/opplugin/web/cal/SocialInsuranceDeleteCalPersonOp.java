/*
 * Deletes social insurance calculation detail records and cleans up the data tied to them. Repay
 * details that were marked repaid for these files and tasks are always set back first. Then the
 * "isRecalculate" option chooses the path. On recalculation only the detail records are deleted.
 * Otherwise the task's person count is lowered, the records are deleted, the task is saved,
 * adjustment data and records for the files are deleted, and the task's calculation status is
 * refreshed.
 */
package kd.sit.hcsi.opplugin.web.cal;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.declare.repay.SinSurRePayDetServiceHelper;
import kd.sit.hcsi.opplugin.validator.cal.SocialInsuranceDeleteCalPersonValidator;

/**
 * 社保计算台账删除操作
 *
 */
public final class SocialInsuranceDeleteCalPersonOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(SocialInsuranceDeleteCalPersonOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // Loads the id, status, file number, file boid and task id that the validator and the
        // cleanup steps read.
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("calstatus");
        fieldKeys.add("sinsurfilev.number");
        fieldKeys.add("sinsurtask.id");
        fieldKeys.add("sinsurfilev.boid");
        fieldKeys.add("sinsurtask.id");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new SocialInsuranceDeleteCalPersonValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        // 已补缴的补缴明细回退为未补缴
        revertRepayDetails(dataEntities);

        RefObject<String> refObject = new RefObject<>();
        // The option must both exist and equal "true". Any other value, or no value at all, takes
        // the full delete path.
        if (getOption().tryGetVariableValue("isRecalculate", refObject) && "true".equals(getOption().getVariableValue("isRecalculate"))){
            // 重新计算时，直接删除社保计算明细
            HRBaseServiceHelper detailHelper = new HRBaseServiceHelper("hcsi_calperson");
            // On recalculation the task count, adjustment data and task status are left as they
            // are, and only the detail rows are removed.
            Object[] pkIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getLong("id")).toArray();
            detailHelper.delete(pkIds);
        }else{
            // 计算明细个数处理
            Long taskId = dataEntities[0].getLong("sinsurtask.id");
            // 删除社保计算明细
            HRBaseServiceHelper detailHelper = new HRBaseServiceHelper("hcsi_calperson");
            // 修改社保计算任务上统计数据
            HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("hcsi_sinsurtask");
            QFilter taskFilter = new QFilter("id", "=", taskId);
            DynamicObject taskDy = taskHelper.queryOne("id,personcount", taskFilter.toArray());
            // The count drops by the number of records in the batch. For example, 10 persons with
            // 3 records deleted becomes 7.
            taskDy.set("personcount", taskDy.getInt("personcount") - dataEntities.length);
            Object[] pkIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getLong("id")).toArray();
            detailHelper.delete(pkIds);
            taskHelper.saveOne(taskDy);

            // 同时删除相关的社保调整数据以及调整记录
            Set<Long> fileIdSet = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getLong("sinsurfilev.boid")).collect(Collectors.toSet());
            HRBaseServiceHelper adjDataHelper = new HRBaseServiceHelper("hcsi_sinsuradjdata");
            QFilter filter = new QFilter("sinsurfile", "in", fileIdSet);
            filter.and(new QFilter("sinsurtask", "=", taskId));
            adjDataHelper.deleteByFilter(new QFilter[]{filter});
            // The same helper is pointed at the second entity, so the identical filter deletes the
            // matching adjustment records.
            adjDataHelper.setEntityName("hcsi_sinsuradjrec");
            adjDataHelper.deleteByFilter(new QFilter[]{filter});
            Set<Long> taskIdSet = new HashSet<>(1);
            taskIdSet.add(taskId);
            // The status is refreshed last, after the details and adjustments for the task are
            // gone.
            SocialInsuranceCalHelper.updateSinsurTaskCalStatus(taskIdSet);
        }
    }

    /**
     * 回退补缴明细状态为未补缴
     * @param dataEntities 社保明细
     */
    private void revertRepayDetails(DynamicObject[] dataEntities) {
        // File boids and task ids are collected as sets, so duplicate records add nothing to the
        // query.
        Set<Long> fileBoIds = new HashSet<>(dataEntities.length);
        Set<Long> sinSurTaskIds = new HashSet<>(16);
        for (DynamicObject det : dataEntities) {
            fileBoIds.add(det.getLong("sinsurfilev.boid"));
            sinSurTaskIds.add(det.getLong("sinsurtask.id"));
        }

        // 查询该社保任务范围内已补缴的关联明细进行回退
        DynamicObject[] repaidDets = SinSurRePayDetServiceHelper.queryRepaidRepayDetails(fileBoIds, sinSurTaskIds);
        if (repaidDets.length == 0) {
            return;
        }

        for (DynamicObject repayDet : repaidDets) {
            repayDet.set("repaystatus", "undopay");
            // The task link is cleared with 0 so the repay detail can be picked up again by a
            // later calculation.
            repayDet.set("sinsurtask", 0L);
        }
        HRBaseServiceHelper repayHelper = new HRBaseServiceHelper("hcsi_sinsurrepaydet");
        repayHelper.save(repaidDets);
        log.info("回退补缴明细状态, fileBoIdCount={}, sinSurTaskCount={}, revertCount={}",
                fileBoIds.size(), sinSurTaskIds.size(), repaidDets.length);
    }
}
