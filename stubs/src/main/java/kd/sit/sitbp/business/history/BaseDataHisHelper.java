// Stand-in for the SIT base platform's BaseDataHisHelper: time versions of base data (boid, bsed, bsled, iscurrentversion).
package kd.sit.sitbp.business.history;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.history.param.HisCreateVersionReturnData;

public final class BaseDataHisHelper {

    private BaseDataHisHelper() {
    }

    /**
     * Saves each row as the new current version of its boid: the current version ends the day
     * before the new bsed. A row whose bsed is not after the current version's is refused.
     */
    public static HrApiResponse<HisCreateVersionReturnData> saveTimeVersion(DynamicObject[] rows, boolean flag) {
        HisCreateVersionReturnData data = new HisCreateVersionReturnData();
        for (DynamicObject row : rows) {
            String entity = row.getDataEntityType().getName();
            long boid = row.getLong("boid");
            Date bsed = row.getDate("bsed");
            QFilter current = new QFilter("boid", "=", boid).and("iscurrentversion", "=", Boolean.TRUE);
            for (DynamicObject old : Store.load(entity, current.toArray(), null)) {
                if (old.getLong("id") == row.getLong("id")) {
                    continue;
                }
                Date oldBsed = old.getDate("bsed");
                if (bsed == null || oldBsed != null && !bsed.after(oldBsed)) {
                    data.getErrorMsgByBoId().put(boid, MessageFormat.format("{0}：新版本的生效日期必须晚于当前版本的生效日期{1}。",
                            row.getString("number"), oldBsed == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(oldBsed)));
                    break;
                }
                Calendar dayBefore = Calendar.getInstance();
                dayBefore.setTime(bsed);
                dayBefore.add(Calendar.DAY_OF_MONTH, -1);
                old.set("bsled", dayBefore.getTime());
                old.set("iscurrentversion", Boolean.FALSE);
                Store.save(entity, new DynamicObject[]{old});
            }
            if (!data.getErrorMsgByBoId().containsKey(boid)) {
                row.set("iscurrentversion", Boolean.TRUE);
                Store.save(entity, new DynamicObject[]{row});
            }
        }
        return new HrApiResponse<>(data);
    }

    /** Adds iscurrentversion = true to the filter. */
    public static void addHisCurrFilter(QFilter filter) {
        filter.and("iscurrentversion", "=", Boolean.TRUE);
    }

    /** The entity's fields, comma separated. */
    public static String getSelectProperties(String entity) {
        return String.join(",", Store.fields(entity));
    }
}
