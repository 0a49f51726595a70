/*
 * Marking as declared needs a row not yet declared (dclstatus not "A"); cancelling needs a declared
 * row (dclstatus "A").
 */
package kd.sit.hcsi.opplugin.validator.declare.dclperson;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class DclPersonDeclaredValidator extends AbstractValidator {
    /**
     * Set when the validator is built: true for marking rows as declared, false for cancelling.
     * The same status test serves both directions.
     */
    private final boolean markDeclared;

    public DclPersonDeclaredValidator(boolean markDeclared) {
        this.markDeclared = markDeclared;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject dclPerson = dataEntity.getDataEntity();
            // Any status other than "A", null included, counts as not declared. Only rows in "A"
            // block marking, and every other row blocks cancelling.
            boolean declared = "A".equals(dclPerson.getString("dclstatus"));
            String number = dclPerson.getString("sinsurfilev.number");
            // In DeclareJobsTest, marking 11 and 12 refuses 12, which is in "A", and cancelling
            // the same pair refuses 11, which is in "C".
            if (markDeclared && declared) {
                addErrorMessage(dataEntity, ResManager.loadKDString("档案“{0}”已申报，不能标识申报。", "DclPersonDeclaredValidator_0", "sit-hcsi-opplugin", number));
            } else if (!markDeclared && !declared) {
                addErrorMessage(dataEntity, ResManager.loadKDString("档案“{0}”未申报，不能取消申报。", "DclPersonDeclaredValidator_1", "sit-hcsi-opplugin", number));
            }
        }
    }
}
