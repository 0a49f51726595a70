/*
 * Applies a status change, supplied in the operation's "returnData" variable, to every record in
 * the batch. The variable holds a JSON map whose "sinsurstatus", "bsed" and "comment" values are
 * copied onto each file. If the date cannot be parsed, every record gets a fatal error and nothing
 * is set. Without the variable, records are left unchanged.
 */
package kd.sit.hcsi.opplugin.validator.file;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sit.hcsi.common.constants.SinsurFileConstants;

public class SinsurFileSetStatusValidator extends AbstractValidator implements SinsurFileConstants {
    private static final Log LOG = LogFactory.getLog(SinsurFileSetStatusValidator.class );

    public void validate() {
        long startTime = System.currentTimeMillis();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities != null && dataEntities.length != 0) {
            RefObject<String> returnDataRef = new RefObject<>();
            // The RefObject only tests whether the variable is present; the value is read again as
            // a String below.
            if (this.getOption().tryGetVariableValue("returnData", returnDataRef)) {
                String returnDataJson = this.getOption().getVariableValue("returnData");
                // The map's values are cast to String. "bsed" must be text that
                // HRDateTimeUtils.parseDate accepts.
                Map<String,Object> returnData = SerializationUtils.fromJsonString(returnDataJson, Map.class);
                String sinsurStatus = (String) returnData.get("sinsurstatus");
                String bsedJson = (String)returnData.get("bsed");
                Date bsed = null;
                try {
                    bsed = HRDateTimeUtils.parseDate(bsedJson);
                } catch (ParseException e) {
                    LOG.error("HCSI_SINSURFILE, parseDate Exception data：{}, {}", bsedJson, e);
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("日期转换异常。", "SinsurFileSetStatusValidator_0", "sit-hcsi-opplugin", new Object[0]));
                    }
                    // Returns before the copy loop and the timing log, so a bad date leaves all
                    // records unchanged.
                    return;
                }

                String comment = (String)returnData.get("comment");
                // Every record receives the same status, date and comment. The comment is null
                // when the key is absent.
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject fileDy = dataEntity.getDataEntity();
                    fileDy.set("sinsurstatus", sinsurStatus);
                    fileDy.set("bsed", bsed);
                    fileDy.set("comment", comment);
                }
            }

            LOG.info("SIT_HCSI_SINSURFILE, SinsurFileSetStatusValidator.validate: size = {}, cost time = {} ", dataEntities.length, System.currentTimeMillis() - startTime);
        }
    }
}
