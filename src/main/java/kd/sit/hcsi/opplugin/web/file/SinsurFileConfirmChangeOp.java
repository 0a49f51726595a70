/*
 * Handles confirming a change to a social insurance file. It loads the employee, payer,
 * assignment, standard and certificate fields the validators need and registers six validators,
 * including one for assignment-relationship changes. Before the transaction it fills default
 * values through SinsurFileServiceHelper.setSinSurFileDefaultValue. The class is not final:
 * SinsurFileSaveAfterAuditOp extends it to reuse all three steps and add a success message.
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
 * @Description 社保档案确认变更操作插件
 */
public class SinsurFileConfirmChangeOp extends AbstractOperationServicePlugIn {

	/**
	 * Declared but not used.
	 */
	private static final Log LOG = LogFactory.getLog(SinsurFileConfirmChangeOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs args) {
		// Beyond the fields SinsurFileSaveOp loads, this list also loads isescrowstaff and
		// welfarepayertheory. Any subclass inherits the list unchanged.
		List<String> fieldKeys = args.getFieldKeys();
		fieldKeys.add("number");
		fieldKeys.add("bsed");
		fieldKeys.add("bsled");
		fieldKeys.add("boid");
		fieldKeys.add("employee");
		fieldKeys.add("employee.empnumber");
		fieldKeys.add("employee.id");
		fieldKeys.add("employee.name");

		fieldKeys.add("employee.globalperson");

		fieldKeys.add("welfarepayer");
		fieldKeys.add("welfarepayer.name");
		fieldKeys.add("welfarepayer.mulsinsurstd");
		fieldKeys.add("welfarepayer.sinsurstdcontrol");
		fieldKeys.add("manageregion.id");
		fieldKeys.add("org.id");
		fieldKeys.add("sinsurstatus");
		fieldKeys.add("isescrowstaff");
		fieldKeys.add("welfarepayertheory");
		fieldKeys.add("empgroup.id");
		fieldKeys.add("number");
		fieldKeys.add("assignment");
		fieldKeys.add("empposorgrel");
		fieldKeys.add("empposorgrel.employee");
		fieldKeys.add("empposorgrel.number");
		fieldKeys.add("sinsurstd.insurarea");
		fieldKeys.add("sinsurstd.firstbsed");
		fieldKeys.add("certificatetype.id");
		fieldKeys.add("certificatenumber");

	}


	/**
	 * Validators run before beforeExecuteOperationTransaction, so rows they reject never receive
	 * default values.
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
		// Runs before the transaction opens, so the defaults set here are part of what gets
		// written.
		SinsurFileServiceHelper.setSinSurFileDefaultValue(args.getDataEntities());
	}
}
