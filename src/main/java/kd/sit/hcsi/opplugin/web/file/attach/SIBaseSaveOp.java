/*
 * Save operation plugin for social-insurance base records. It loads the linked file's fields,
 * registers SIBaseSaveValidator, and, inside the transaction, fills an empty welfare payer or
 * employee from the record's sinsurfile before the data is stored. It then logs the batch size and
 * the time the fill took.
 */
package kd.sit.hcsi.opplugin.web.file.attach;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.hcsi.opplugin.validator.file.attach.SIBaseSaveValidator;
import kd.sit.sitbp.common.enums.InsurTypeAttrEnum;

/**
 * 社保福利基础信息-保存(hcsi_sibase)[操作插件]
 * @see AbstractOperationServicePlugIn 操作插件基类 参考
 */
public final class SIBaseSaveOp extends AbstractOperationServicePlugIn{
    private static final Log LOG = LogFactory.getLog(SIBaseSaveOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // sinsurfile.welfarepayer.id and sinsurfile.employee.id are needed here so the fallback in
        // beginOperationTransaction has the file's values to copy.
        List<String> fieldKeys = e.getFieldKeys();
        // 附件信息
        fieldKeys.add("sinsurfile.employee.id");
        fieldKeys.add("sinsurfile.welfarepayer.id");
        fieldKeys.add("sinsurfile.sinsurstd.id");
        fieldKeys.add("sinsurfile");
        fieldKeys.add("sinsurfile.status");

        // 社保福利基础信息
        fieldKeys.add("insured");
        fieldKeys.add(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getKey());
        fieldKeys.add(InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getKey());
        fieldKeys.add("startdate");
        fieldKeys.add("enddate");
        fieldKeys.add("welfaretype");
        fieldKeys.add("welfaretype.name");
        fieldKeys.add("welfarepayer");
        fieldKeys.add("employee");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e){
        e.addValidator(new SIBaseSaveValidator());
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e){
        // Start time for the cost figure in the log below. Only the fill loop is timed.
        long startTime = System.currentTimeMillis();
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities != null) {
            // 缴纳单位、员工为空时取附件上的值
            for (DynamicObject dataEntity : dataEntities) {
                // An id of 0 means no payer is set. In that case the file's payer object is
                // copied, and a set payer is never overwritten.
                if (dataEntity.getLong("welfarepayer.id") == 0) {
                    dataEntity.set("welfarepayer", dataEntity.getDynamicObject("sinsurfile.welfarepayer"));
                }
                if (dataEntity.getLong("employee.id") == 0) {
                    dataEntity.set("employee", dataEntity.getDynamicObject("sinsurfile.employee"));
                }
            }

            // The log is written only when the entity array is not null.
            LOG.info("SIT_HCSI_SINSURFILE, SIBaseSaveOp.beginOperationTransaction, dataEntities size = {}, cost time = {}",
                dataEntities.length, System.currentTimeMillis() - startTime);
        }
    }
}
