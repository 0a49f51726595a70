/*
 * Deletes social insurance files according to their status. Inside the transaction, temp-saved
 * ("A") rows are passed to SinsurFileServiceHelper.deleteFileAll, and audited ("C") rows are
 * passed to abandonFile. Code-rule numbers are then recycled for every selected row. After the
 * transaction, a deletion success message is always shown.
 */
package kd.sit.hcsi.opplugin.web.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileDelValidator;
import kd.sit.sitbp.business.coderule.CodeRuleHelper;

/**
 * @Description 社保档案删除操作插件
 */
public final class SinsurFileDelOp extends AbstractOperationServicePlugIn {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // status is required because endOperationTransaction chooses the delete or abandon path
        // from it, and number is needed when code-rule numbers are recycled.
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("status");
        fieldKeys.add("number");
        fieldKeys.add("employee");
        fieldKeys.add("employee.globalperson");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new SinsurFileDelValidator());
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        DynamicObject[] selectedRows = args.getDataEntities();
        // Only null stops here; an empty array loops over nothing and still reaches recycleNumbers
        // with an empty list.
        if (selectedRows == null) {
            return;
        }

        ArrayList<Long> idDelList = new ArrayList<>(10);
        ArrayList<Long> idAbandonList = new ArrayList<>(10);
        // Rows with any status other than "A" or "C" go into neither list, but their numbers are
        // still recycled.
        for (DynamicObject selectedRow : selectedRows) {
            if ("A".equals(selectedRow.getString("status"))) {
                idDelList.add(selectedRow.getLong("id"));
            } else if ("C".equals(selectedRow.getString("status"))) {
                idAbandonList.add(selectedRow.getLong("id"));
            }
        }

        if (!idDelList.isEmpty()) {
            // 删除暂存档案及其关联数据
            SinsurFileServiceHelper.deleteFileAll(idDelList);
        }

        if (!idAbandonList.isEmpty()) {
            // 废弃已审核档案
            SinsurFileServiceHelper.abandonFile(idAbandonList);
        }

        // Receives every selected row regardless of status, wrapped in a new ArrayList built from
        // the array.
        CodeRuleHelper.recycleNumbers(new ArrayList<>(Arrays.asList(selectedRows)));
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        // Set unconditionally, with no list-page check like the one in the audit plugin.
        String preMsg = ResManager.loadKDString("删除成功。", "SinsurFileDelOp_0", "sit-hcsi-opplugin", new Object[0]);
        this.getOperationResult().setMessage(preMsg);
        this.getOperationResult().setShowMessage(true);
    }
}
