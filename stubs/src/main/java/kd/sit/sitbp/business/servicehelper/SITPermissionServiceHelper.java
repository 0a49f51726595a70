// Stand-in for the SIT base platform's SITPermissionServiceHelper: the current user's employee groups in an app.
package kd.sit.sitbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.orm.query.QFilter;

public final class SITPermissionServiceHelper {

    private SITPermissionServiceHelper() {
    }

    /** The empgroup ids of the perm_empgroup rows with that app and user = the current user. */
    public static List<Long> getEmpgroupByAppNumber(String appNumber) {
        QFilter filter = new QFilter("app", "=", appNumber).and("user", "=", RequestContext.get().getCurrUserId());
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : Store.load("perm_empgroup", filter.toArray(), null)) {
            ids.add(row.getLong("empgroup"));
        }
        return ids;
    }
}
