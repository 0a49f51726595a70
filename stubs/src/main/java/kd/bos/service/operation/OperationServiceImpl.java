// Stand-in for the host platform's operation service: runs an operation's plug-ins, validators and effect.
package kd.bos.service.operation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;

public class OperationServiceImpl {

    /** The project's bindings: "entity.opKey = type, operation name, plug-in class[, plug-in class]". */
    public static final String BINDINGS = "operations.properties";

    public static Properties bindings() {
        Properties properties = new Properties();
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(BINDINGS)) {
            if (in == null) {
                throw new IllegalStateException("resource not found: " + BINDINGS);
            }
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return properties;
    }

    public OperationResult localInvokeOperation(String opKey, DynamicObject[] entities, OperateOption option) {
        OperationResult result = new OperationResult();
        if (entities == null || entities.length == 0) {
            return result;
        }
        option = option == null ? OperateOption.create() : option;
        String entity = entities[0].getDataEntityType().getName();
        // In this stub the type, operation name and plug-ins of an operation come from the
        // operations.properties resource, whereas the platform takes them from the entity's
        // metadata.
        String binding = bindings().getProperty(entity + "." + opKey);
        if (binding == null) {
            throw new IllegalArgumentException("no operation " + opKey + " on " + entity);
        }
        String[] parts = binding.split(",");
        String type = parts[0].trim();
        String operationName = parts[1].trim();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (int i = 2; i < parts.length; i++) {
            try {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(parts[i].trim())
                        .getDeclaredConstructor().newInstance();
                plugin.initialize(new MainEntityType(entity), option, opKey, result);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + parts[i].trim(), e);
            }
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onPreparePropertys(prepare);
        }
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onAddValidators(validators);
        }
        ExtendedDataEntity[] extended = new ExtendedDataEntity[entities.length];
        for (int i = 0; i < entities.length; i++) {
            extended[i] = new ExtendedDataEntity(entities[i], i);
        }
        Set<ExtendedDataEntity> falseEntities = new LinkedHashSet<>();
        for (AbstractValidator validator : validators.getValidators()) {
            validator.initialize(extended, option, opKey, operationName, result, falseEntities);
            validator.validate();
        }
        if ("true".equals(option.getVariableValue("onlyvalidate", null))
                || "true".equals(option.getVariableValue("strictvalidation", null)) && !falseEntities.isEmpty()) {
            return result;
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (ExtendedDataEntity one : extended) {
            if (!falseEntities.contains(one)) {
                passed.add(one.getDataEntity());
            }
        }
        if (passed.isEmpty()) {
            return result;
        }
        BeforeOperationArgs before = new BeforeOperationArgs(opKey, passed.toArray(new DynamicObject[0]));
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.beforeExecuteOperationTransaction(before);
        }
        DynamicObject[] done;
        try (TXHandle tx = TX.requiresNew()) {
            try {
                BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, before.getDataEntities());
                for (AbstractOperationServicePlugIn plugin : plugins) {
                    plugin.beginOperationTransaction(begin);
                }
                done = begin.getDataEntities();
                apply(type, entity, done);
                EndOperationTransactionArgs end = new EndOperationTransactionArgs(opKey, done);
                for (AbstractOperationServicePlugIn plugin : plugins) {
                    plugin.endOperationTransaction(end);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                result.addErrorInfo(new ValidationErrorInfo(null, ErrorLevel.Error.toString(), String.valueOf(e.getMessage())));
                return result;
            }
        }
        AfterOperationArgs after = new AfterOperationArgs(opKey, done);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.afterExecuteOperationTransaction(after);
        }
        return result;
    }

    private static void apply(String type, String entity, DynamicObject[] rows) {
        if (rows == null || rows.length == 0) {
            return;
        }
        String status = "submit".equals(type) ? "B" : "audit".equals(type) ? "C" : "unaudit".equals(type) ? "A" : null;
        if (status != null) {
            for (DynamicObject row : rows) {
                row.set("status", status);
            }
            Store.save(entity, rows);
        } else if ("save".equals(type)) {
            Store.save(entity, rows);
        } else if ("delete".equals(type)) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject row : rows) {
                ids.add(row.get("id"));
            }
            Store.delete(entity, ids);
        } else if (!"donothing".equals(type)) {
            throw new IllegalArgumentException("unknown operation type " + type);
        }
    }
}
