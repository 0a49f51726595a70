// Stand-in for the HR SDK's TimelineServiceHelper: deletes timeline rows and closes the gaps they leave.
package kd.sdk.hr.hbp.business.helper.timeline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.constants.timeline.api.TimelineResultInfo;

public final class TimelineServiceHelper {

    private TimelineServiceHelper() {
    }

    /**
     * Deletes the rows; on each deleted row's timeline (same sinsurfile and welfaretype) the row
     * just before it takes over its end date and is reported in idsOfModify.
     */
    public static HrApiResponse<TimelineResultInfo> deleteTimespans(String entity, List<Long> pkIds) {
        List<DynamicObject> deleted = new ArrayList<>(Arrays.asList(Store.load(entity, new QFilter("id", "in", pkIds).toArray(), null)));
        deleted.sort(Comparator.comparing(row -> row.getDate("startdate"), Comparator.nullsFirst(Comparator.naturalOrder())));
        Store.delete(entity, pkIds);
        Set<Long> modified = new LinkedHashSet<>();
        for (DynamicObject row : deleted) {
            QFilter line = new QFilter("sinsurfile", "=", row.getLong("sinsurfile")).and("welfaretype", "=", row.getLong("welfaretype"));
            DynamicObject before = null;
            for (DynamicObject other : Store.load(entity, line.toArray(), "startdate asc")) {
                if (other.getDate("startdate") != null && row.getDate("startdate") != null
                        && other.getDate("startdate").before(row.getDate("startdate"))) {
                    before = other;
                }
            }
            if (before != null) {
                before.set("enddate", row.get("enddate"));
                Store.save(entity, new DynamicObject[]{before});
                modified.add(before.getLong("id"));
            }
        }
        TimelineResultInfo info = new TimelineResultInfo();
        info.setIdsOfModify(new ArrayList<>(modified));
        return new HrApiResponse<>(info);
    }
}
