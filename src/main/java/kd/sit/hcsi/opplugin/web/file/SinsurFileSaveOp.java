/*
 * Saves social insurance files. It loads employee, payer, assignment, standard and certificate
 * fields, and registers the same six validators in the same order as the confirm-change plugin.
 * Before the transaction it fills default values through
 * SinsurFileServiceHelper.setSinSurFileDefaultValue. The field list differs from the
 * confirm-change one: it adds sinsurstd, welfarepayer.placeofwelfare and employee.globalperson.id,
 * and it leaves out isescrowstaff and welfarepayertheory.
 */
package kd.sit.hcsi.opplugin.web.file;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileAbandonValidator;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileBsedValidator;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileEmpPosorgrelValidator;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileEmployeeValidator;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileSaveValidator;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileSinSurBaseValidator;

/**
 * @Description 档案保存
 */
public final class SinsurFileSaveOp extends AbstractOperationServicePlugIn {

	/**
	 * Declared but not used.
	 */
	private static final Log LOG = LogFactory.getLog(SinsurFileSaveOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs args) {
		// Only the listed fields are loaded for validators and for the default-value step, so any
		// field either of them reads must appear here.
		List<String> fieldKeys = args.getFieldKeys();
		fieldKeys.add("number");
		fieldKeys.add("bsed");
		fieldKeys.add("bsled");
		fieldKeys.add("employee");
		fieldKeys.add("employee.empnumber");
		fieldKeys.add("employee.name");
		fieldKeys.add("employee.id");

		fieldKeys.add("employee.globalperson");
		fieldKeys.add("employee.globalperson.id");

		fieldKeys.add("welfarepayer");
		fieldKeys.add("welfarepayer.name");
		fieldKeys.add("welfarepayer.mulsinsurstd");
		fieldKeys.add("welfarepayer.sinsurstdcontrol");
		fieldKeys.add("welfarepayer.placeofwelfare");
		fieldKeys.add("org.id");
		fieldKeys.add("manageregion.id");
		fieldKeys.add("assignment");
		fieldKeys.add("empposorgrel");
		fieldKeys.add("empposorgrel.employee");
		fieldKeys.add("empposorgrel.number");
		fieldKeys.add("sinsurstatus");
		fieldKeys.add("empgroup.id");
		fieldKeys.add("boid");
		fieldKeys.add("sinsurstd");
		fieldKeys.add("sinsurstd.insurarea");
		fieldKeys.add("sinsurstd.firstbsed");
		fieldKeys.add("certificatetype.id");
		fieldKeys.add("certificatenumber");

	}


	/**
	 * The order here is the order the validators are registered; every validator runs before
	 * beforeExecuteOperationTransaction.
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		args.addValidator(new SinsurFileSaveValidator());
		args.addValidator(new SinsurFileBsedValidator());
		args.addValidator(new SinsurFileSinSurBaseValidator());
		args.addValidator(new SinsurFileAbandonValidator());
		args.addValidator(new SinsurFileEmployeeValidator());
		//添加任职经历变更校验器
		args.addValidator(new SinsurFileEmpPosorgrelValidator());
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
		// Runs before the transaction opens, so defaults are filled on the rows that are then
		// saved.
		SinsurFileServiceHelper.setSinSurFileDefaultValue(args.getDataEntities());
	}
}
