// Stand-in for the host platform's CodeRuleServiceHelper: finds an enabled bos_coderule row of the entity in the store.
package kd.bos.servicehelper.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.orm.query.QFilter;

public final class CodeRuleServiceHelper {

    private CodeRuleServiceHelper() {
    }

    public static CodeRuleInfo getCodeRule(String entity, DynamicObject object, String orgId) {
        QFilter filter = new QFilter("bizobject", "=", entity).and("enable", "=", "1");
        DynamicObject[] rules = Store.load("bos_coderule", filter.toArray(), null);
        return rules.length == 0 ? null : new CodeRuleInfo(rules[0]);
    }
}
