/*
 * Checks a declaration rule's entry rows in order and reports the first fault: a row with
 * haswelfaretype needs welfaretypemul, and a dclbusinessname may appear on one row only.
 */
package kd.sit.hcsi.opplugin.validator.declare.rule;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class DclRuleSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            Set<String> names = new HashSet<>();
            int row = 0;
            for (DynamicObject entry : dataEntity.getDataEntity().getDynamicObjectCollection("entryentity")) {
                row++;
                String name = entry.getString("dclbusinessname");
                if (entry.getBoolean("haswelfaretype") && entry.getDynamicObjectCollection("welfaretypemul").isEmpty()) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("分录第{0}行已勾选“含险种”，请填写险种。", "DclRuleSaveValidator_0", "sit-hcsi-opplugin", row));
                    break;
                }
                if (name != null && !name.isEmpty() && !names.add(name)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("申报业务名称“{0}”重复，只能出现在一行分录中。", "DclRuleSaveValidator_1", "sit-hcsi-opplugin", name));
                    break;
                }
            }
        }
    }
}
