/*
 * Checks the reports that cover a date range. Each test seeds a table, runs a report code and
 * compares the name and lines. The VAT test also reads back the submission records the runs write.
 */
package kd.tmc.sar.business.reporthelper;

import static kd.tmc.sar.ReportTask.day;
import static kd.tmc.sar.ReportTask.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.sar.ReportTask;
import kd.tmc.sar.ReportTask.Csv;

/** The date-range reports A, P, Q: last month's rows, and the submission records of the runs. */
class PeriodReportTest {

    /**
     * Only flows 1 and 2 can fall inside the range: 3 is 40 days back, 4 is a day after, and 5 has
     * a zero amount. Flow 2 comes from inner finance.
     */
    private static final String FLOWS = "id,banktradedate,amount,datasource\n"
            + "1,{-5},100,bank\n2,{0},50,fromifm\n3,{-40},70,bank\n4,{1},80,bank\n5,{-3},0,bank\n";
    private static final String FLOW_HEADER = "统一社会信用代码,企业名称,报表日期,交易日期,金额,数据来源";

    @Test
    void fundSettleKeepsTheMonthsNonZeroFlowsWithoutInnerFinanceWhenTheParameterIsUnset() {
        // With no parameter row, flow 2 from inner finance is left out.
        ReportTask.reset("sar_fundsettlebill.csv", FLOWS);

        Csv csv = ReportTask.run("A");

        assertEquals("C1234567890_某某集团有限公司_FundSettle_01_" + day(0) + ".csv", csv.name());
        assertEquals(List.of(FLOW_HEADER, row("{-5},100.00,bank")), csv.lines());
    }

    @Test
    void fundSettleKeepsInnerFinanceWhenTheRootOrganisationAllowsIt() {
        // An app parameter on org 1 with containinnerfinance true brings flow 2 back in.
        ReportTask.reset("sar_fundsettlebill.csv", FLOWS, "sar_appparameter.csv", "id,org,containinnerfinance\n1,1,true\n");

        assertEquals(List.of(FLOW_HEADER, row("{-5},100.00,bank"), row("{0},50.00,fromifm")), ReportTask.run("A").lines());
    }

    @Test
    void contractKeepsAuditedNormalContractsOverlappingTheMonth() {
        // Contract 1 overlaps the range and prints 1000.5 as 1000.50. Contract 2 ends 40 days
        // back, 3 starts after the date, and 4 has validity status A.
        ReportTask.reset("sar_contractbill.csv", "id,billstatus,validstatus,biztimebegin,biztimeend,totalallamount,paidallamount\n"
                + "1,C,B,{-60},{-10},1000.5,300\n2,C,B,{-60},{-40},5,0\n3,C,B,{1},{90},7,0\n4,C,A,{-60},{90},9,0\n");

        Csv csv = ReportTask.run("P");

        assertEquals("C1234567890_某某集团有限公司_Contract_01_" + day(0) + ".csv", csv.name());
        assertEquals(List.of("统一社会信用代码,企业名称,报表日期,单据状态,合同生命周期,业务日期,合同开始日期,合同结束日期,合同总金额,累计支付金额",
                row("C,B,,{-60},{-10},1000.50,300.00")), csv.lines());
    }

    @Test
    void vatInvoiceKeepsTheMonthsInvoicesAndASecondRunLeavesOnlyTheNewestRecordLatest() {
        ReportTask.reset("sar_vatinvoice.csv", "id,invoicedate\n1,{0}\n2,{-40}\n3,{1}\n");

        // The first run leaves a record that the second run must mark as no longer the newest.
        ReportTask.run("Q");
        Csv csv = ReportTask.run("Q");

        assertEquals("C1234567890_某某集团有限公司_VatInvoice_01_" + day(0) + ".csv", csv.name());
        assertEquals(List.of("统一社会信用代码,企业名称,报表日期,开票日期", row("{0}")), csv.lines());
        // The expected range runs from the first of the report date's month to the report date.
        String month = day(0).substring(0, 8) + "01 " + day(0);
        // Records are read in id order, so the first run's record reads false and the second's
        // reads true.
        assertEquals(List.of("Q " + month + " false", "Q " + month + " true"),
                QueryServiceHelper.query("q", "sar_submitfiledownload", "reporttype,startdate,enddate,isnew", null, "id").stream()
                        .map(r -> r.get("reporttype") + " " + DateUtils.formatString(r.getDate("startdate"), "yyyy-MM-dd") + " "
                                + DateUtils.formatString(r.getDate("enddate"), "yyyy-MM-dd") + " " + r.get("isnew"))
                        .collect(Collectors.toList()));
    }
}
