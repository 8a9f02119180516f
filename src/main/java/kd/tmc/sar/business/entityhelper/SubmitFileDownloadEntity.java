/*
 * Stores a generated submission file against a new "sar_submitfiledownload" record and marks that
 * record as the latest one. save first clears the isnew flag on older records with the same report
 * type and dates, then creates the new record. It then puts the stream in the temporary file
 * cache, moves it to the file service under the new record's primary key, and registers it in the
 * record's attachment panel.
 */
package kd.tmc.sar.business.entityhelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 文件存储
 */
public class SubmitFileDownloadEntity {

    private static final Log log = LogFactory.getLog(SubmitFileDownloadEntity.class);

    /**
     * 报送文件下载保存业务数据节点，前提要先有相应的表单、实体
     */
    public String save(HashMap<String, String> params, InputStream inputStream, int size, String fileName) {

        // Only KDException is caught; other runtime exceptions reach the caller.
        try {
            // 查询已存在的相同截止日期，上报类型的报送文件，重置“是否最新报送”字段
            Date endDate = DateUtils.stringToDate(params.get("enddate"), "yyyy-MM-dd");
            // "reporttype" and "enddate" are always read, while "startdate" is optional and also
            // narrows the reset query.
            String reportType = params.get("reporttype");
            Date startDate = null;
            if (params.containsKey("startdate")) {
                startDate = DateUtils.stringToDate(params.get("startdate"), "yyyy-MM-dd");
            }
            // The reset runs before the new record is saved, so the new record, which is saved
            // with isnew true, is not cleared by it.
            updateIsnew(reportType, endDate, startDate);
            // 先生成业务单据
            DynamicObject newBill = saveNewBill(reportType, endDate, startDate);
            // 将附件上传
            String saveUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inputStream, 60 * 60 * 2);
            // 提交的表单实体
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("sar_submitfiledownload");
            String appId = dataEntityType.getAppId();
            // Needs newBill's primary key, so the record must already be saved. The temporary URL
            // from the cache is the source, and the returned file-service URL goes into the
            // attachment entry.
            String fileServiceFileUrl = AttachmentServiceHelper.saveTempToFileService(saveUrl, appId,
                    "sar_submitfiledownload", newBill.getPkValue(), fileName);
            // 组件参数配置
            List<Map<String, Object>> attachments = new ArrayList<>(1);
            // One attachment entry whose keys are read by AttachmentServiceHelper.upload for the
            // "attachmentpanel" control. Size is the caller's value, not measured from the stream.
            Map<String, Object> attachmentMap = new HashMap<>(6);
            attachmentMap.put("lastModified", System.currentTimeMillis());
            attachmentMap.put("name", fileName);
            attachmentMap.put("size", size);
            attachmentMap.put("uid", UUID.randomUUID().toString());
            attachmentMap.put("url", fileServiceFileUrl);
            attachments.add(attachmentMap);
            AttachmentServiceHelper.upload("sar_submitfiledownload", newBill.getPkValue(), "attachmentpanel", attachments);
            // Returns the temporary cache URL, not the file-service URL. That temporary file was
            // stored with a timeout argument of 60*60*2 = 7200.
            return saveUrl;
        } catch (KDException exception) {
            log.error(exception.getStackTraceMessage());
            // An empty string tells the caller the save failed; the stack trace goes only to the
            // log.
            return "";
        }
    }

    // 通过截止时间、报送类型过滤，将“是否最新报送”改为否
    private void updateIsnew(String reportType, Date endDate, Date startDate) {
        // Matches only records still flagged isnew for the same report type and end date.
        QFilter qFilter = new QFilter("reporttype", "=", reportType)
                .and("enddate", "=", endDate)
                .and("isnew", "=", true);
        // Without a start date, records with any start date are matched. For example, every isnew
        // record of that type ending on the same day is reset.
        if (startDate != null) {
            qFilter.and("startdate", "=", startDate);
        }
        // 查询需要更改“是否最新报送”数据
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("sar_submitfiledownload",
                "id, isnew", new QFilter[]{
                qFilter
        });
        if (dynamicObjects.length > 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                dynamicObject.set("isnew", false);
            }
            // 更新数据
            SaveServiceHelper.save(dynamicObjects);
        }
    }

    /**
     * Builds and saves the new record through the save operation and returns the same object,
     * whose primary key save() then uses.
     */
    private DynamicObject saveNewBill(String reportType, Date endDate, Date startDate) {
        // 需要存储数据的实体
        DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("sar_submitfiledownload");
        // Sets a fixed bill status "C" and isnew true for every new record.
        newDynamicObject.set("billstatus", "C");
        newDynamicObject.set("isnew", true);
        newDynamicObject.set("enddate", endDate);
        if (startDate != null) {
            newDynamicObject.set("startdate", startDate);
        }
        newDynamicObject.set("reporttype", reportType);
        SaveServiceHelper.saveOperate("sar_submitfiledownload", new DynamicObject[]{newDynamicObject}, OperateOption.create());
        return newDynamicObject;
    }
}
