/*
 * Before a manual save of base calculation details, checks whether any entry row's employee or
 * company base differs from the stored value. When a row differs or is new, calculstatus is set to
 * "4" and failreason is cleared. Stored values for all saved details are fetched in one
 * queryOriginalArray call and indexed by entry id, so no per-detail query is needed.
 */
package kd.sit.hcsi.opplugin.web.file.attach;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.opplugin.validator.file.attach.BaseCalDetSaveValidator;
import kd.sit.sitbp.common.constants.BaseCalDetConstants;

/***
 * @description 基数计算详情保存操作插件
 */
public class BaseCalDetSaveOp extends AbstractOperationServicePlugIn implements BaseCalDetConstants {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("sinsurfile");
        fieldKeys.add("employee");
        fieldKeys.add("entryentity.welfaretype");
        fieldKeys.add("entryentity.paybaseofemployee");
        fieldKeys.add("entryentity.paybaseofcompany");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new BaseCalDetSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        HRBaseServiceHelper detHelper = new HRBaseServiceHelper("hcsi_basecaldet");
        DynamicObject[] dataEnts = e.getDataEntities();
        if (dataEnts != null && dataEnts.length > 0) {
            List<Long> detIds = Arrays.stream(dataEnts).map(item -> item.getLong("id")).collect(Collectors.toList());
            // Each returned row is flat, holding one entry, which is why entryentity.id is read as
            // a top-level property below.
            DynamicObject[] oldDetObjArr = detHelper.queryOriginalArray(
                    "entryentity.id,entryentity.paybaseofemployee,entryentity.paybaseofcompany",
                    new QFilter[]{new QFilter("id", "in", detIds)});
            // 获取旧数据的明细ID
            Map<Long, DynamicObject> oldDetEntryMap = Arrays.stream(oldDetObjArr)
                    .filter(Objects::nonNull).collect(Collectors.toMap(ele -> ele.getLong("entryentity.id"), ele -> ele, (v1, v2) -> v1));

            for (DynamicObject dataEntity : dataEnts) {
                // 基数明细
                DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
                boolean isChanged = false;
                // A detail with no entry rows is never marked changed.
                if (entryentity.size() > 0) {
                    for (DynamicObject entry : entryentity) {
                        // 基数明细ID
                        long entryId = entry.getLong("id");
                        DynamicObject oldDetEntry = oldDetEntryMap.get(entryId);
                        // 新增明细行
                        if(oldDetEntry == null) {
                            isChanged = true;
                            break;
                        }
                        BigDecimal oldPaybaseofemployee = oldDetEntry.getBigDecimal("entryentity.paybaseofemployee");
                        BigDecimal oldPaybaseofcompany = oldDetEntry.getBigDecimal("entryentity.paybaseofcompany");
                        BigDecimal paybaseofemployee = entry.getBigDecimal("paybaseofemployee");
                        BigDecimal paybaseofcompany = entry.getBigDecimal("paybaseofcompany");
                        // The comparison is null-aware on both sides. BigDecimal.equals also
                        // compares scale, so a stored 100.00 against an incoming 100.0 counts as a
                        // change.
                        if (oldPaybaseofemployee != null && !oldPaybaseofemployee.equals(paybaseofemployee) ||
                                oldPaybaseofcompany != null && !oldPaybaseofcompany.equals(paybaseofcompany) ||
                                oldPaybaseofemployee == null && paybaseofemployee != null ||
                                oldPaybaseofcompany == null && paybaseofcompany != null
                        ) {
                            isChanged = true;
                            break;
                        }
                    }
                }

                // Unchanged details keep their existing calculstatus and failreason.
                if (isChanged) {
                    dataEntity.set("calculstatus", "4");
                    dataEntity.set("failreason", null);
                }
            }
        }
    }
}
