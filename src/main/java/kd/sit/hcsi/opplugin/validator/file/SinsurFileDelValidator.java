/*
 * Stops the deletion of social-insurance files that are already referenced elsewhere. validate
 * collects the IDs of all files in the batch and asks SinsurFileServiceHelper once for the IDs
 * that already have social-insurance detail data and once for those on a declaration list. It then
 * checks each file against both sets.
 */
package kd.sit.hcsi.opplugin.validator.file;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;

/**
 * @description:档案删除检验器
 */
public class SinsurFileDelValidator extends AbstractValidator {
    private static final Log LOG = LogFactory.getLog(SinsurFileDelValidator.class);



    @Override
    public void validate() {
        long startTime = System.currentTimeMillis();

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<Long> idList = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities){
            idList.add(dataEntity.getDataEntity().getLong("id"));
        }
        Set<Long> alreadyCalFileIds = SinsurFileServiceHelper.getAlreadyCalFileIds(idList);
        // Both lookups run for the whole batch before any single file is checked.
        Set<Long> alreadyDclFileIds = SinsurFileServiceHelper.getAlreadyDclFileIds(idList);


        // The templates are loaded once and filled per file through MessageFormat, whose {0}
        // receives the file's number field.
        String calMsg = ResManager.loadKDString("{0}存在社保明细数据，删除失败。", "SinsurFileDelValidator_0", "sit-hcsi-opplugin", new Object[0]);
        String dclMsg = ResManager.loadKDString("{0}存在申报名单数据，删除失败。", "SinsurFileDelValidator_1", "sit-hcsi-opplugin", new Object[0]);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            long id = dataEntity.getDataEntity().getLong("id");
            // The detail-data check takes precedence: a file found in both sets gets only the
            // detail-data error, never both.
            if(alreadyCalFileIds.contains(id)) {
                //存在社保明细数据，删除失败
                addFatalErrorMessage(dataEntity, MessageFormat.format(calMsg, dataEntity.getDataEntity().getString("number")));
            }
            else if(alreadyDclFileIds.contains(id)){
                //存在申报名单数据，删除失败
                addFatalErrorMessage(dataEntity, MessageFormat.format(dclMsg, dataEntity.getDataEntity().getString("number")));
            }
        }

        LOG.info("SIT_HCSI_SINSURFILE, SinsurFileDelValidator.validate: size = {}, cost time = {} ", dataEntities.length,
                (System.currentTimeMillis() - startTime));
    }
}
