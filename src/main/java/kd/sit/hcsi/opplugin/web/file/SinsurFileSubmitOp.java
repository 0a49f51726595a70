/*
 * Submits social insurance files. It loads the start and end dates, employee, status and number,
 * and registers the base and abandon validators. It adds no transaction steps, so a submit adds
 * only these checks.
 */
package kd.sit.hcsi.opplugin.web.file;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileAbandonValidator;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileSinSurBaseValidator;

/**
 * @Description 档案提交
 */
public final class SinsurFileSubmitOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("bsed");
        fieldKeys.add("bsled");
        fieldKeys.add("employee");
        fieldKeys.add("sinsurstatus");
        fieldKeys.add("number");
    }

    /**
     * No save-time validators are registered here, only the base and abandon checks.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new SinsurFileSinSurBaseValidator());
        args.addValidator(new SinsurFileAbandonValidator());
    }



}
