/*
 * Validates closing and cancel-closing of social insurance tasks, chosen by operation key; other
 * keys add no messages. Closing requires that the task is not already at status "1", that it has
 * at least one detail row in hcsi_calperson, and that every one of those rows has calstatus "2".
 * Cancel-closing requires status "1".
 */
package kd.sit.hcsi.opplugin.validator.cal;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 *
 * 社保任务-关闭校验
 */
public class SocialInsuranceCloseValidator extends AbstractValidator {


    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length==0) {
            return;
        }
        if ("donothing_close".equals(this.getOperateKey())){
            checkClose();
        }else if("donothing_cancel".equals(this.getOperateKey())){
            checkCancelClose();
        }

    }


    private void  checkClose(){

        // Open tasks go to the detail query. Already-closed ids are kept so they do not also get
        // the empty-detail error.
        Set<Long> taskIds = new HashSet<Long>(16);
        Set<Long> closedTaskIds =new HashSet<Long>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {

            if(("1").equals(dataEntity.getDataEntity().getString("taskstatus"))){
                //已关闭的不能执行关闭
                String msg = ResManager.loadKDString("社保任务已关闭。", "SocialInsuranceCloseValidator_0", "sit-hcsi-opplugin", new Object[0]);
                this.addErrorMessage(dataEntity, msg);
                closedTaskIds.add(dataEntity.getDataEntity().getLong("id"));
            }else {
                taskIds.add(dataEntity.getDataEntity().getLong("id"));
            }
        }
        // If every selected task is already closed, no query is run.
        if(taskIds.isEmpty()){
            return;
        }

        HRBaseServiceHelper detailHelper = new HRBaseServiceHelper("hcsi_calperson");
        QFilter detailFilter = new QFilter("sinsurtask.id", "in", taskIds);
        //查询明细，包括任务下是否含有明细，以及明细的状态
        DynamicObject[] detailDysArr = detailHelper.query("sinsurtask.id,calstatus", detailFilter.toArray());
        Set<Long> errorTaskIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> hasDetailTaskIds = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject detailDy : detailDysArr) {
            long taskId = detailDy.getLong("sinsurtask.id");
            String calStatus = detailDy.getString("calstatus");
            //任务下存在明细状态 不为“已审核”，则不能执行关闭
            if(!"2".equals(calStatus)){
                errorTaskIds.add(taskId);
            }
            hasDetailTaskIds.add(taskId);
        }


        // Already-closed tasks were never queried, so they cannot appear in errorTaskIds. The two
        // errors below never apply together, since any task in errorTaskIds also has detail rows.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long taskId = dataEntity.getDataEntity().getLong("id");
            if(errorTaskIds.contains(taskId)){
                String msg = ResManager.loadKDString("社保任务中存在状态不为“已审核”的社保明细，不可执行“关闭”操作。", "SocialInsuranceCloseValidator_1", "sit-hcsi-opplugin", new Object[0]);
                this.addErrorMessage(dataEntity, msg);
            }
            //所选任务明细数据为空的，校验不通过
            if(!hasDetailTaskIds.contains(taskId) && !closedTaskIds.contains(taskId)) {
                String msg = ResManager.loadKDString("社保明细数据为空不允许关闭。", "SocialInsuranceCloseValidator_2", "sit-hcsi-opplugin", new Object[0]);
                this.addErrorMessage(dataEntity, msg);
            }

        }





    }

    private void checkCancelClose(){
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // The message is added at error level, so the operation stops for that entity just as
            // with addErrorMessage.
            if(!("1").equals(dataEntity.getDataEntity().getString("taskstatus"))){
                String msg = ResManager.loadKDString("计算状态必须为已关闭才能撤销关闭。", "SocialInsuranceCloseValidator_3", "sit-hcsi-opplugin", new Object[0]);
                this.addMessage(dataEntity, msg, ErrorLevel.Error);
            }
        }
    }


}
