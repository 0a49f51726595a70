/*
 * Audits social insurance files. It loads the fields that the abandon and social-insurance-base
 * validators need and registers those validators. Inside the transaction, it groups the selected
 * files' related primary keys by entity and hands each group to
 * SinsurFileServiceHelper.auditFileRelatedData. Once the transaction is done, it shows a success
 * message unless the caller marked the operation as coming from a list page.
 */
package kd.sit.hcsi.opplugin.web.file;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileAbandonValidator;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileSinSurBaseValidator;

/**
 * @Description 社保档案审核操作插件
 */
public final class SinsurFileAuditOp extends AbstractOperationServicePlugIn {

    /**
     * Used only for the timing line written at the end of endOperationTransaction.
     */
    private static final Log LOG = LogFactory.getLog(SinsurFileAuditOp.class);


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("number");
        fieldKeys.add("bsed");
        fieldKeys.add("bsled");
        fieldKeys.add("employee");
        fieldKeys.add("employee.empnumber");
        fieldKeys.add("welfarepayer");
        fieldKeys.add("welfarepayer.name");

        fieldKeys.add("manageregion.id");
        fieldKeys.add("org.id");
        fieldKeys.add("sinsurstatus");
        fieldKeys.add("number");
        fieldKeys.add("employee.globalperson");

    }


    /**
     * Both validators run before any transaction step, so rows they reject never reach
     * endOperationTransaction.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new SinsurFileAbandonValidator());
        args.addValidator(new SinsurFileSinSurBaseValidator());

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        // Taken before the empty check but only logged after the work, so the logged cost covers
        // key collection and every auditFileRelatedData call.
        long startTime = System.currentTimeMillis();
        DynamicObject[] selectedRows = args.getDataEntities();
        if (ArrayUtils.isEmpty(selectedRows)) {
            return;
        }

        // 解析操作数据，获取所有需要处理的对象
        Map<String, List<Long>> multiEntityPkIds = SinsurFileServiceHelper.getFileMultiEntityPkIds(args);
        // An empty map skips the loop, and the timing line is still logged.
        if (!multiEntityPkIds.isEmpty()) {
            for (Map.Entry<String, List<Long>> entrySet : multiEntityPkIds.entrySet()) {
                // Called once per map key, so related data is handled in one batch per entity
                // rather than once per row.
                SinsurFileServiceHelper.auditFileRelatedData(entrySet.getKey(), entrySet.getValue());
            }
        }
        // size is the number of selected rows, not the number of ids passed on; for example, 3
        // files with related rows in 2 entities log size = 3 after 2 calls.
        LOG.info("SIT_HCSI_SINSURFILE, SinsurFileAuditOp.endOperationTransaction: size = {}, cost time = {} ", selectedRows.length, System.currentTimeMillis() - startTime);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        // 非列表页面时显示审核成功提示
        if (!Boolean.TRUE.toString().equals(this.getOption().getVariableValue("isListPage", Boolean.FALSE.toString()))) {
            String preMsg = ResManager.loadKDString("审核成功。", "SinsurFileAuditOp_1", "swc-hsas-formplugin", new Object[0]);
            this.getOperationResult().setMessage(preMsg);
            this.getOperationResult().setShowMessage(true);
        }
    }
}
