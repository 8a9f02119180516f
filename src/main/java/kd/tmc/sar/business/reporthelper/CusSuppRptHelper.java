/*
 * Exports the customer and supplier transaction report as of one cut-off date to CSV. It overrides
 * only the export methods, passing the date as end-date text together with the report type; the
 * date-range overload returns null.
 */
package kd.tmc.sar.business.reporthelper;

import java.util.Date;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.sar.common.enums.ReportTypeEnum;

/**
 * @Description 客商流水
 */
public class CusSuppRptHelper extends ReportBaseHelper implements IReportBaseHelper {

    /**
     * 数据执行导出并返回下载地址
     *
     * @param dateParam 统计参数
     * @param isTask    是否定时任务
     * @return
     */
    @Override
    public String executeReportExport(Date dateParam, boolean isTask) {
        // The inherited query gathers rows for the entity and export scheme named here, and the
        // same keys select the CSV layout below.
        DynamicObjectCollection collection = super.queryDataCollection(dateParam, "sar_cussuppbill", "sar_cussuppbill_EXPT_S", "QueryCusSuppBillDataSet");

        // A null date is written as an empty end-date value.
        HashMap<String, String> params = new HashMap<>(2);
        //截至日期参数
        params.put("enddate", dateParam == null ? "" : DateUtils.formatString(dateParam, "yyyy-MM-dd"));
        params.put("reporttype", ReportTypeEnum.CUSTOM.getValue());

        return RptExportCsvHelper.export(collection, "sar_cussuppbill", "sar_cussuppbill_EXPT_S", params, isTask);
    }

    @Override
    public String executeReportExport(Date startDate, Date endDate, boolean isTask) {
        return null;
    }

}
