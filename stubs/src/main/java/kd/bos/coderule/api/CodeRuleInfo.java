// Stand-in for the host platform's CodeRuleInfo: the numbering rule of an entity.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleInfo {

    private final DynamicObject rule;

    public CodeRuleInfo(DynamicObject rule) {
        this.rule = rule;
    }

    public String getNumber() {
        return rule.getString("number");
    }
}
