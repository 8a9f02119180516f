/*
 * Turns a queried collection into a CSV report file and returns a link to it. export reads the
 * template columns to build one header row, then renders each row's values in column order and
 * writes them through an ExportCsvWriter. It then reopens the written temp file and hands the
 * stream either to a submitted-file record or to the temporary file cache, depending on isTask.
 * The file name is built from organisation settings, the report type name and the end date.
 */
package kd.tmc.sar.business.reporthelper;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.export.ExportCsvWriter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.sar.business.entityhelper.EntityFactory;
import kd.tmc.sar.business.entityhelper.SubmitFileDownloadEntity;
import kd.tmc.sar.business.entityhelper.SubmitOrgSettingEntity;
import kd.tmc.sar.common.enums.ReportTypeEnum;

import org.apache.commons.io.FilenameUtils;

public class RptExportCsvHelper {
    private static Log log = LogFactory.getLog(RptExportCsvHelper.class);

    /**
     * @param collection      业务数据
     * @param entityNumber   业务表单
     * @param templateNumber 模板
     * @param params         endate:时间,reporttype:报送类型
     * @return
     */
    public static String export(DynamicObjectCollection collection, String entityNumber, String templateNumber, HashMap<String, String> params, boolean isTask) {
        String url = "";

        // 表头列名
        // 固定转换成csv之后表头只有一行
        List<KeyValue> fieldCaptions = ReportBaseHelper.getExportTemplateColumns(entityNumber,templateNumber);
        // Nested captions are flattened so the CSV keeps a single header row, and each caption
        // contributes the String at the end of its KeyValue chain.
        String[] headerNames = parseToCsvHeader(fieldCaptions);
        // 结束日期
        Date endDate = DateUtils.stringToDate(params.get("enddate"),"yyyy-MM-dd");
        // 报送类型
        String reportType = params.get("reporttype");
        // 文件名
        String fileName = getFileName(reportType,endDate);

        // 字段类型
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(entityNumber);

        // 导出
        ExportCsvWriter csvWriter = ExportCsvHelper.getExportCsvWriter(headerNames,
                null, mainType, fileName, null);

        // 数据
        List<List<Object>> dataRows = new ArrayList<>();

        // 数据行
        int i = 0;
        // The property map is fetched once, so each cell's property type decides how dates and
        // decimals are rendered.
        Map<String, IDataEntityProperty> allFields = mainType.getAllFields();
        for (DynamicObject row : collection) {
            List<Object> rowData = new ArrayList<>(10);
            // The check runs before the row is added, so at most 10000000 rows are written. The
            // next row aborts the whole export, and no file is produced.
            if(i>=10000000){
                throw new KDBizException(String.format(ResManager.loadKDString("本次需要导出的总数据行数超出CSV文件最大行数限制10000000行，请合理设置过滤条件，分批导出。","SAR-W-106657",
                        "tmc-sar-business"), Integer.valueOf(1048576)));
            }
            // 数据列,按固定表头顺序取
            for (KeyValue fieldCaption : fieldCaptions) {
                // Cells follow template column order, so a row lines up with headerNames unless
                // fillRowData spreads a List across several cells.
                Object value = row.get(fieldCaption.key);

                // 处理数据精度
                if (value != null) {
                    IDataEntityProperty dataEntityProperty = allFields.get(fieldCaption.key);
                    // 时间转字符串
                    if (value instanceof Date) {
                        // A Date on a DateProp field becomes yyyy-MM-dd and on a DateTimeProp
                        // field yyyy-MM-dd HH:mm:ss. Any other property type leaves the Date
                        // object as it is.
                        if (dataEntityProperty instanceof DateProp) {
                            value = DateUtils.formatString((Date)value, "yyyy-MM-dd");
                        } else if (dataEntityProperty instanceof DateTimeProp) {
                            value = DateUtils.formatString((Date)value, "yyyy-MM-dd HH:mm:ss");
                        }
                    } else if (value instanceof BigDecimal) {
                        if (dataEntityProperty instanceof DecimalProp) {
                            BigDecimal v = (BigDecimal)value;
                            // The value is rounded half-up to two places and written without an
                            // exponent. For example, 12.345 becomes "12.35" and 1E+3 becomes
                            // "1000.00".
                            value = v.setScale(2,BigDecimal.ROUND_HALF_UP).toPlainString();
                        }
                    }
                }
                fillRowData(rowData, value);
            }

            dataRows.add(rowData);
            i++;
        }

        // 写入csv
        FileInputStream fis = null;
        try {
            csvWriter.lists2csv(dataRows);
            csvWriter.flush();
            // The writer is closed before the temp file is reopened, so the stream below reads the
            // complete content.
            csvWriter.close();

            // 获取文件
            String tempUrl = ExportCsvHelper.getTempUrl(csvWriter);
            String path = FilenameUtils.getFullPath(tempUrl).concat(FilenameUtils.getName(tempUrl));
            if (StringUtils.isNotEmpty(path)) {
                // The stream stays open until the finally block, after getUrl has consumed it.
                fis = new FileInputStream(FilenameUtils.getFullPath(tempUrl).concat(FilenameUtils.getName(tempUrl)));
                url = getUrl(fis,fileName,params,isTask);
            }
        } catch (IOException e) {
            // Any IO failure is logged and reported as one business exception, and no link is
            // returned.
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("导出失败，请查看日志分析。", "SAR-W-172756",
                    "tmc-sar-business"));
        } finally {
            // 安全关闭流
            if (fis != null) {
                safeIPClose(fis);
            }
            try {
                csvWriter.close();
            } catch (IOException e) {
                log.error(e);
            }
        }

        return url;
    }

    public static void safeIPClose(FileInputStream fis) {
        if (fis != null) {
            try {
                fis.close();
            } catch (IOException e) {
                log.error(e);
            }
        }
    }

    /**
     * 获取提交文件下载的链接
     */
    private static String getUrl(FileInputStream fis, String fileName,HashMap<String, String> params, boolean isTask) throws IOException {
        // available() on the freshly opened stream serves as the size passed to the storage call.
        int size = fis.available();

        // Task runs store the file through SubmitFileDownloadEntity together with the report
        // parameters. Interactive runs put it in the temporary file cache with a lifetime argument
        // of 7200.
        if (isTask) {
            return EntityFactory.getService(SubmitFileDownloadEntity.class).save(params, fis, size, fileName);
        } else {
            return  CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, fis, 7200);
        }
    }

    /**
     * 组装名称
     */
    private static String getFileName(String reportType, Date endDate) {
        String reportTypeName = ReportTypeEnum.getName(reportType);

        // 总部机构信息
        Map<String, String> orgInfo = EntityFactory
                .getService(SubmitOrgSettingEntity.class)
                .getOrgInfo();
        String serialNumber = orgInfo.get("centralserialnumber");
        String orgName = orgInfo.get("ffirmname");

        String date = endDate==null ? "" : DateUtils.formatString(endDate,"yyyy-MM-dd");

        // 机构名称最多取前50个字符
        if (orgName.length() > 50) {
            // For example, a 60-character organisation name keeps its first 50 characters.
            orgName = orgName.substring(0,50);
        }

        // The name is serial number, organisation name, report type name, the fixed segment 01 and
        // the yyyy-MM-dd end date, joined by underscores and ending in .csv.
        return serialNumber+"_"+orgName+"_"+reportTypeName+"_01_"+date+".csv";
    }

    /**
     * 填充行数据
     */
    private static void fillRowData(List<Object> rowData, Object value) {
        // A List value adds one cell per element, so a row can hold more cells than there are
        // template columns.
        if (value instanceof List) {
            rowData.addAll((List)value);
        } else {
            rowData.add(value);
        }
    }

    /**
     * 合并二级列名
     */
    private static String[] parseToCsvHeader(List<KeyValue> fieldCaptions) {
        List<String> headNamesList = new ArrayList<>();
        for (KeyValue fieldCaption : fieldCaptions) {
            setHeadName(fieldCaption,headNamesList);
        }
        return headNamesList.toArray(new String[] {});
    }

    private static void setHeadName(KeyValue fieldCaption, List<String> headNamesList) {

        if (fieldCaption.value instanceof String) {
            headNamesList.add(fieldCaption.value.toString());
        }
        if (fieldCaption.value instanceof KeyValue) {
            // Recurses through KeyValue values until it reaches a String; a value of any other
            // type adds no header name.
            setHeadName((KeyValue) fieldCaption.value, headNamesList);
        }
    }
}
