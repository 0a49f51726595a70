/*
 * Changes the social insurance status of files while keeping their time-axis history. It loads a
 * fixed set of fields plus every simple field of the bill type, so that a full copy of each row
 * can be made. It registers status, start-date, base and abandon validators. In
 * beginOperationTransaction, audited rows become new time versions saved through
 * BaseDataHisHelper, while temp-saved rows are updated in place in hcsi_sinsurfile. Failures
 * reported by the version save are turned into row errors by the inherited addErrorInfo.
 */
package kd.sit.hcsi.opplugin.web.file;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.history.param.HisCreateVersionReturnData;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileAbandonValidator;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileBsedValidator;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileChangeStatusValidator;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileSetStatusValidator;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileSinSurBaseValidator;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.servicehelper.SITBaseDataHelper;
import kd.sit.sitbp.opplugin.web.AbstractSITCommonAddErrorOpPlugin;

/**
 * @Description 档案调整状态
 */
public final class SinsurFileChangeSinsurStatusOp extends AbstractSITCommonAddErrorOpPlugin {

    /**
     * Used only for the timing line at the end of beginOperationTransaction.
     */
    private static final Log LOG = LogFactory.getLog(SinsurFileChangeSinsurStatusOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("bsed");
        fieldKeys.add("bsled");
        fieldKeys.add("sinsurstatus");
        fieldKeys.add("bsed");
        fieldKeys.add("comment");
        fieldKeys.add("status");
        fieldKeys.add("welfarepayer.org.id");
        fieldKeys.add("welfarepayer.country.id");
        fieldKeys.add("employee");
        fieldKeys.add("sinsurstatus");
        fieldKeys.add("number");
        fieldKeys.add("boid");
        fieldKeys.add("employee.globalperson");


        // Loading every field lets transferDynamicObject copy a complete row into the new version.
        // The list is sized from getFields() but filled from getAllFields(), so it may grow past
        // that first capacity.
        List<String> fieldsNameList = Lists.newArrayListWithExpectedSize(billEntityType.getFields().size());
        billEntityType.getAllFields().forEach((propertyName, entityProperty) -> {
            // Skips the key "multilanguagetext" and any name ending in "_id"; for example "org_id"
            // is dropped while "org" is kept.
            if (HRStringUtils.equals(propertyName, "multilanguagetext") || propertyName.endsWith("_id")) {
                return;
            }
            fieldsNameList.add(propertyName);
        });
        fieldKeys.addAll(fieldsNameList);

    }


    /**
     * These validators run before beginOperationTransaction, so only rows that pass them are
     * versioned or updated.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new SinsurFileSetStatusValidator());
        args.addValidator(new SinsurFileChangeStatusValidator());


        args.addValidator(new SinsurFileBsedValidator());
        args.addValidator(new SinsurFileSinSurBaseValidator());
        args.addValidator(new SinsurFileAbandonValidator());

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        // Taken first so that the logged cost includes both the direct update and the version
        // save.
        long startTime = System.currentTimeMillis();

        DynamicObject[] dataEntities = args.getDataEntities();
        if (ArrayUtils.isEmpty(dataEntities)) {
            return;
        }

        // Every new version gets this system maximum date as its end date, so it stays open-ended
        // from its start date.
        Date maxBsled = HRDateTimeUtils.getSysMaxDate();
        // Built from the first row's entity name, so all selected rows are treated as the same
        // entity type.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(dataEntities[0].getDataEntityType().getName());
        List<DynamicObject> newHisDys = new ArrayList<>(10);
        List<DynamicObject> newNonHisDys = new ArrayList<>(10);

        // Rows whose status is neither "C" nor "A" are neither updated nor versioned by this loop.
        for (DynamicObject dynamicObject : dataEntities) {
            String status = dynamicObject.getString("status");
            // 已审核的数据生成新的时间版本
            if ("C".equals(status)) {
                // A fresh object is filled instead of editing the audited row, so the current
                // version stays unchanged and the copy becomes the new time version.
                DynamicObject hisDyn = serviceHelper.generateEmptyDynamicObject();
                // 复制属性
                SITBaseDataHelper.transferDynamicObject(dynamicObject, hisDyn, null, null);
                // Set after the copy, so these two values overwrite whatever was copied from the
                // source row.
                hisDyn.set("createtime", new Date());
                hisDyn.set("bsled", maxBsled);
                newHisDys.add(hisDyn);
            } else if ("A".equals(status)) {
                newNonHisDys.add(dynamicObject);
            }
        }

        // Runs even when no row is temp-saved, in which case an empty array is passed.
        HRBaseServiceHelper.create("hcsi_sinsurfile").update(newNonHisDys.toArray(new DynamicObject[0]));
        // 按时间轴存储
        HrApiResponse<HisCreateVersionReturnData> res = BaseDataHisHelper.saveTimeVersion(newHisDys.toArray(new DynamicObject[0]), true);
        HisCreateVersionReturnData data;
        // Errors are mapped only when both the response and its data are present; a null response
        // adds no row errors.
        if (res != null && (data = res.getData()) != null) {
            addErrorInfo(data, dataEntities, args);
        }

        LOG.info("SIT_HCSI_SINSURFILE, SinsurFileChangeSinsurStatusOp.beginOperationTransaction: size = {}, cost time = {} ", dataEntities.length, System.currentTimeMillis() - startTime);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
    }
}
