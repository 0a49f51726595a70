// Stand-in for the SIT base platform's AbstractSITCommonAddErrorOpPlugin: turns rows refused by a version save into operation errors.
package kd.sit.sitbp.opplugin.web;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.hr.hbp.common.model.history.param.HisCreateVersionReturnData;

public abstract class AbstractSITCommonAddErrorOpPlugin extends AbstractOperationServicePlugIn {

    /** Each entity whose boid the save refused gets an error (pk, message) and leaves the args' entities. */
    protected void addErrorInfo(HisCreateVersionReturnData data, DynamicObject[] entities, BeginOperationTransactionArgs args) {
        Map<Long, String> errors = data.getErrorMsgByBoId();
        if (errors.isEmpty()) {
            return;
        }
        List<Long> refusedIds = new ArrayList<>();
        for (DynamicObject entity : entities) {
            String message = errors.get(entity.getLong("boid"));
            if (message != null) {
                getOperationResult().addErrorInfo(new ValidationErrorInfo(entity.getLong("id"), ErrorLevel.Error.toString(), message));
                refusedIds.add(entity.getLong("id"));
            }
        }
        List<DynamicObject> kept = new ArrayList<>();
        for (DynamicObject entity : args.getDataEntities()) {
            if (!refusedIds.contains(entity.getLong("id"))) {
                kept.add(entity);
            }
        }
        args.setDataEntities(kept.toArray(new DynamicObject[0]));
    }
}
