/*
 * Runs as a scheduled job that turns job parameters into report exports. The querydate parameter
 * picks a business date and a start/end range. The comma-separated reporttype letters each select
 * a helper class, which is loaded by name and obtained from ReportFactory. Time-point reports
 * receive the single business date, while period reports receive the range. A failure in one
 * report is logged and does not stop the others.
 */
package kd.tmc.sar.business.task;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.sar.business.reporthelper.IReportBaseHelper;
import kd.tmc.sar.business.reporthelper.ReportFactory;

/**
 * @description: 报送定时任务
 */
public class TreasuryBusinessReportTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(TreasuryBusinessReportTask.class);
    /**
     * Letters whose helper is called with one business date (curDate).
     */
    private static final String[] timePointReportArray = new String[]{"B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O"};
    /**
     * Letters whose helper is called with a start and end date instead.
     */
    private static final String[] periodReportArray = new String[]{"A", "P", "Q"};
    /**
     * Package prefix joined to a helper's simple class name from reportMap to form the name passed
     * to Class.forName.
     */
    private static String path = "kd.tmc.sar.business.reporthelper.";
    /**
     * Maps "Report_" plus an upper-case letter to a helper class simple name; a letter missing
     * here is silently skipped.
     */
    private static Map<String, String> reportMap = new HashMap<>(16);
    /**
     * The only accepted querydate values: "0d" keeps today, "1d" is yesterday, "1m" is last month
     * and "1q" is last quarter.
     */
    private static String[] validatorParamArray = new String[]{"0d", "1d", "1m", "1q"};

    static {
        reportMap.put("Report_A", "FundSettleRptHelper");
        reportMap.put("Report_B", "BankAccountRptHelper");
        reportMap.put("Report_C", "BankLoanRptHelper");
        reportMap.put("Report_D", "CusSuppRptHelper");
        reportMap.put("Report_E", "FundDerivativesBizRptHelper");
        reportMap.put("Report_F", "SupplyFinanceRptHelper");
        reportMap.put("Report_G", "FinaInvestBusinessRptHelper");
        reportMap.put("Report_H", "GuaranteeRptHelper");
        reportMap.put("Report_I", "CreditLetterRptHelper");
        reportMap.put("Report_J", "GuaranteeContractRptHelper");
        reportMap.put("Report_K", "ReceivableBillRptHelper");
        reportMap.put("Report_L", "PayableBillRptHelper");
        reportMap.put("Report_M", "ReceAccountRptHelper");
        reportMap.put("Report_N", "ApBondRptHelper");
        reportMap.put("Report_P", "ContractRptHelper");
        reportMap.put("Report_O", "PayAccountRptHelper");
        reportMap.put("Report_Q", "VatInvoiceHelper");
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Missing parameters or an unlisted querydate make the job end without exporting anything
        // or logging.
        if (!map.containsKey("querydate") || !map.containsKey("reporttype") || !Arrays.asList(validatorParamArray).contains(map.get("querydate").toString())) {
            return;
        }
        //  时点表依赖日期
        String queryDate = map.get("querydate").toString();
        // "0d" uses these defaults, so curDate, startDate and endDate are all today's date.
        Date curDate = DateUtils.getDataFormat(new Date(), true);
        Date startDate = curDate, endDate = curDate;

        // 根据配置参数设置业务日期
        if ("1d".equals(queryDate)) {
            // For "1d", curDate, startDate and endDate are all the same day, so period reports
            // also cover exactly one day.
            curDate = DateUtils.getNextDay(DateUtils.getDataFormat(new Date(), true), -1); //  上一天业务日期
            startDate = curDate;
            endDate = curDate;
        } else if ("1m".equals(queryDate)) {
            // For "1m" run on any day of March, the range is the first to the last day of
            // February, and curDate is the last day.
            curDate = DateUtils.getLastDateOfAnyMonth(new Date(), -1); //  上个月的月末业务日期
            startDate = DateUtils.getFirstDateOfAnyMonth(new Date(), -1); //  上个月的月初日期
            endDate = curDate;
        } else if ("1q".equals(queryDate)) {
            curDate = DateUtils.getLastSeasonLastDay();   // 上季度的季末业务日期
            startDate = DateUtils.getLastSeasonFirstDay(); // 上季度的季初日期
            endDate = curDate;
        }

        // 获取定时任务配置参数中的表类型列表
        String reportType = map.get("reporttype").toString();
        // 逗号分隔的报表序号 比如 B,C,D 转 数组
        String[] reportTypeArray = reportType.split(",");

        // Each letter is handled on its own, so a bad letter or a failing helper only affects that
        // one report.
        for (int i = 0; i < reportTypeArray.length; i++) {
            // Trimmed and upper-cased, so "b" or " C" (with a space) selects report B or C.
            String type = reportTypeArray[i].trim().toUpperCase();
            String key = "Report_" + type;
            if (reportMap.containsKey(key) && Arrays.asList(timePointReportArray).contains(type)) {
                String report = reportMap.get(key);
                try {
                    // The helper is resolved by reflection on every run, so a class renamed
                    // without updating reportMap only surfaces as a logged error.
                    IReportBaseHelper service = (IReportBaseHelper) ReportFactory.getService(Class.forName(path + report));
                    // The true flag is passed through unchanged to the helper.
                    service.executeReportExport(curDate, true);
                } catch (ClassNotFoundException e) {
                    // Logged and swallowed so the loop moves on to the next letter.
                    log.error(e);
                } catch (Exception e) {
                    log.error("Exception:" + e);
                }
            } else if (reportMap.containsKey(key) && Arrays.asList(periodReportArray).contains(type)) {
                String report = reportMap.get(key);
                try {
                    IReportBaseHelper service = (IReportBaseHelper) ReportFactory.getService(Class.forName(path + report));
                    // Period reports get the whole range; with "0d" or "1d" startDate equals
                    // endDate.
                    service.executeReportExport(startDate, endDate, true);
                } catch (ClassNotFoundException e) {
                    log.error(e);
                } catch (Exception e) {
                    log.error("Exception:" + e);
                }
            }
        }
    }


}
