/*
 * Extends SinsurFileConfirmChangeOp, keeping its fields, validators and default values, and adds a
 * "save succeeded" message once the transaction finishes.
 */
package kd.sit.hcsi.opplugin.web.file;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.args.AfterOperationArgs;

/**
 * @Description 社保档案
 */
public final class SinsurFileSaveAfterAuditOp extends SinsurFileConfirmChangeOp {

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs args) {
		String preMsg = ResManager.loadKDString("保存成功。", "SinsurFileSaveAfterAuditOp_1", "swc-hsas-formplugin", new Object[0]);
		this.getOperationResult().setMessage(preMsg);
		this.getOperationResult().setShowMessage(true);
	}
}
