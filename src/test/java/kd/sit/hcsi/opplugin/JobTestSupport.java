package kd.sit.hcsi.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.runner.Runner;
import kd.bos.service.operation.OperationServiceImpl;

/** Runs operations as the runner does, on a store built by each test from JSON text (single quotes allowed). */
public abstract class JobTestSupport {

    protected static void store(String json) {
        RequestContext.get().setCurrUserId(1L);
        Runner.loadStore(json.replace('\'', '"'));
    }

    /** Runs the operation on stored rows ("1,2") or, when ids starts with "[", on submitted objects. */
    protected static OperationResult run(String entity, String opKey, String ids, String... options) {
        OperateOption option = OperateOption.create();
        for (String pair : options) {
            String[] parts = pair.split("=", 2);
            option.setVariableValue(parts[0], parts[1]);
        }
        DynamicObject[] rows = ids.startsWith("[") ? Runner.submitted(entity, ids.replace('\'', '"')) : Runner.stored(entity, ids);
        return new OperationServiceImpl().localInvokeOperation(opKey, rows, option);
    }

    protected static DynamicObject row(String entity, long id) {
        return Store.loadOne(entity, id);
    }

    protected static int count(String entity) {
        return Store.rows(entity).size();
    }

    /** "pk: message" of every error of the result. */
    protected static List<String> errors(OperationResult result) {
        List<String> errors = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            errors.add(info.getPkValue() + ": " + info.getMessage());
        }
        return errors;
    }
}
