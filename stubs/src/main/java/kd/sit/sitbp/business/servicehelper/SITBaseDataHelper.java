// Stand-in for the SIT base platform's SITBaseDataHelper: copies one row into another.
package kd.sit.sitbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;

public final class SITBaseDataHelper {

    private SITBaseDataHelper() {
    }

    /** Copies every property of src but id into dest (deep copies). The last two arguments are unused (callers pass null). */
    public static void transferDynamicObject(DynamicObject src, DynamicObject dest, Object unused3, Object unused4) {
        DynamicObject copy = src.copy();
        copy.getValues().remove("id");
        dest.getValues().putAll(copy.getValues());
    }
}
