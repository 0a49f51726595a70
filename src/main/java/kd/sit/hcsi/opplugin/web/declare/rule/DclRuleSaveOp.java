/*
 * Declares the header and entry-row fields that a save of a declaration rule loads, so that
 * DclRuleSaveValidator, the only check registered here, can read them. The plugin adds no steps of
 * its own to the save.
 */
package kd.sit.hcsi.opplugin.web.declare.rule;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.sit.hcsi.common.constants.SocialInsuranceDeclareConstants;
import kd.sit.hcsi.opplugin.validator.declare.rule.DclRuleSaveValidator;

/**
 * @Description 申报规则保存操作插件
 */
public final class DclRuleSaveOp extends AbstractOperationServicePlugIn implements SocialInsuranceDeclareConstants {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // Fields not added here are not loaded, so a validator reading any other field gets
        // nothing. The entry keys use the "entryentity." prefix so the entry rows' columns come
        // along with the rows.
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("number");
        fieldKeys.add("name");
        fieldKeys.add("country");
        fieldKeys.add("entryentity");
        fieldKeys.add("entryentity.dclbusinessname");
        fieldKeys.add("entryentity.modifytype");
        fieldKeys.add("entryentity.haswelfaretype");
        fieldKeys.add("entryentity.welfaretypemul");
        fieldKeys.add("entryentity.dcldisplayscm");
        fieldKeys.add("entryentity.dclbusinessname");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new DclRuleSaveValidator());
    }
}
