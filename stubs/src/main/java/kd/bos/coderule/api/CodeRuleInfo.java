// Stand-in for the host platform's CodeRuleInfo: the numbering rule of an entity.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleInfo {

    public CodeRuleInfo(DynamicObject rule) {
    }
}
