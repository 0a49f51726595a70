// Stand-in for the SIT base platform's SITDataBaseOp: an operation plug-in base that knows the app checked for rights.
package kd.sit.sitbp.opplugin.web;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class SITDataBaseOp extends AbstractOperationServicePlugIn {

    /** The option variable currbizappid, else the given app id. */
    public String getCheckRightAppId(String appId) {
        return getOption().getVariableValue("currbizappid", appId);
    }
}
