/*
 * Deletes social insurance calculation tasks together with their dependent data, in an order where
 * children go before parents. Adjustment data linked to the tasks is removed first. Then the
 * generation record ids are read so their details can be deleted, and then the records themselves.
 * The tasks are deleted last, and their numbers are handed back to the code rule helper.
 */
package kd.sit.hcsi.opplugin.web.cal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.opplugin.validator.cal.SocialInsuranceDeleteValidator;
import kd.sit.sitbp.business.coderule.CodeRuleHelper;

/**
 * 社保计算任务删除
 *
 */
public final class SocialInsuranceDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("personcount");
        fieldKeys.add("number");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new SocialInsuranceDeleteValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        // Only null stops the method. An empty array runs through with empty id lists.
        if (dataEntities == null) {
            return;
        }
        List<Long> sinsurTaskIdList = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getLong("id")).collect(Collectors.toList());
        // 1. 批量删除社保调整数据
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsuradjdata");
        // Adjustment data is matched directly by task id, so it needs no lookup first.
        helper.deleteByFilter(new QFilter[]{new QFilter("sinsurtask", "in", sinsurTaskIdList)});

        // 2. 查询社保生成记录并删除社保生成明细
        helper.setEntityName("hcsi_sinsurgenrecord");
        // The record ids must be read before the records are deleted, because the detail filter
        // below uses them.
        DynamicObjectCollection sinsurGenRecords = helper.queryOriginalCollection("id", new QFilter[]{new QFilter("sinsurtask", "in", sinsurTaskIdList)});
        List<Long> recordIdList = sinsurGenRecords.stream().map(sinsurGenRecord -> sinsurGenRecord.getLong("id")).collect(Collectors.toList());
        helper.setEntityName("hcsi_sinsurgendetail");
        // Details are deleted by their parent record id before the records go.
        helper.deleteByFilter(new QFilter[]{new QFilter("sinsurgenrecord", "in", recordIdList)});

        // 3. 删除社保生成记录
        helper.setEntityName("hcsi_sinsurgenrecord");
        helper.delete(recordIdList.toArray());

        // 4. 删除社保计算任务
        helper.setEntityName("hcsi_sinsurtask");
        // Tasks are deleted only after everything that points to them has been removed.
        helper.delete(sinsurTaskIdList.toArray());
        // The numbers of the deleted tasks are passed back so the code rule can reuse them.
        CodeRuleHelper.recycleNumbers(new ArrayList<>(Arrays.asList(dataEntities)));
    }
}
