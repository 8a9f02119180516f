/*
 * Checks the receivable, payable and derivative reports, whose rows are merged per hash.
 * loadAccounts seeds one shared ledger for M and O. Each test runs a report and compares its
 * lines, sorting them where the order is not fixed.
 */
package kd.tmc.sar.business.reporthelper;

import static kd.tmc.sar.ReportTask.day;
import static kd.tmc.sar.ReportTask.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.sar.ReportTask;

/** The merged reports E, M and O: rows merged per hash instead of the template query. */
class MergedReportTest {

    /**
     * The column header shared by the receivable and payable reports.
     */
    private static final String ACCOUNT_HEADER = "统一社会信用代码,企业名称,报表日期,科目编码,科目名称,往来单位编码,往来单位名称,往来单位类别,国家地区,内部单位标识,"
            + "合同编号,合同名称,项目编码,项目名称,账户名称,币种,应收应付金额,应收应付金额(本位币),汇率,余额,余额(本位币),已计提坏账准备,已计提坏账准备(本位币),"
            + "坏账损失,坏账损失(本位币),累计坏账金额,累计坏账金额(本位币),记账日期,到期日,用途,来源单据编号,来源凭证号,数据校验,错误信息";

    private static void loadAccounts() {
        // Account 1 has dc 1 and account 2 has dc -1, and both have init states on org 1 only. The
        // log pairs bill 3 with write-off 4 and bill 8 with write-off 9, which the M test relies
        // on.
        ReportTask.reset("sar_paramsetting.csv", "id,accountbooktype,isinnerunit,enable\n1,1,false,true\n",
                "bd_accountview.csv", "id,dc\n1,1\n2,-1\n",
                "sar_reci_init_state.csv", "id,org,booktype,account,isendinit\n1,1,1,1,1\n2,1,1,2,1\n",
                "sar_reptpl_recepayaccount.csv", "id,masterid,account,booktype,orgid,subcompany,bookeddate,amountfor,amount,amountbalfor,amountbal,status,hash,acntmcode,amountreceivable,standardcurrencyamount,currencyid,localcurrencyid,sourcebillno\n"
                        + "1,1,1,1,1,T00,{-20},100,700,100,700,0,H1,1122,100,700,2,1,AR-1\n"
                        + "2,2,1,1,1,T00,{-18},50,350,50,350,1,H1,1122,50,350,2,1,AR-2\n"
                        + "3,3,1,1,1,T00,{-25},200,200,0,0,2,H2,1122,200,200,1,1,AR-3\n"
                        + "4,4,1,1,1,T00,{5},200,200,0,0,2,H9,1122,-200,-200,1,1,RC-4\n"
                        + "5,5,1,1,9,T00,{-20},80,80,80,80,0,H5,1122,80,80,1,1,AR-5\n"
                        + "6,6,2,1,1,T00,{-15},300,300,300,300,0,P1,2202,300,300,1,1,AP-6\n"
                        + "7,7,1,1,1,T00,{2},60,60,60,60,0,H7,1122,60,60,1,1,AR-7\n"
                        + "8,8,1,1,1,T00,{-25},90,90,0,0,2,H8,1122,90,90,1,1,AR-8\n"
                        + "9,9,1,1,1,T00,{-10},-90,-90,0,0,2,H8,1122,-90,-90,1,1,RC-9\n",
                "sar_recepayaccount_log.csv", "id,buyerentry,writeoffentry\n1,3,4\n2,8,9\n");
    }

    @Test
    void receivablesMergeRowsSharingAHashAndCountBackWriteOffsAfterTheDate() {
        loadAccounts();

        List<String> lines = ReportTask.run("M").lines();

        // The header is checked alone and the rest sorted, so hash order does not matter. H1 sums
        // 100 + 50 = 150 and 700 + 350 = 1050 and takes the later booked date of the two. Its
        // joined source numbers are quoted because they contain a comma.
        assertEquals(ACCOUNT_HEADER, lines.get(0));
        // H1: two rows merged, rate = local / foreign; H2: fully written off after the date, its 200 counts back.
        // Not reported: row 5 (no end-of-period init state), row 7 (booked after the date), H8 (written off before it).
        assertEquals(List.of(row("1122,,,,,,T00,,,,,,,150.00,1050.00,7.00,150.00,1050.00,0.00,0.00,0.00,0.00,0.00,0.00,{-18},,,\"AR-1,AR-2\",,,"),
                row("1122,,,,,,T00,,,,,,,200.00,200.00,1.00,200.00,200.00,0.00,0.00,0.00,0.00,0.00,0.00,{-25},,,AR-3,,,")),
                lines.subList(1, lines.size()).stream().sorted().collect(Collectors.toList()));
    }

    @Test
    void payablesTakeThePayableAccountsOnly() {
        loadAccounts();

        // O keeps only account 2, the one with dc -1, so only payable row 6 remains, at rate 300 /
        // 300 = 1.00.
        ReportTask.Csv csv = ReportTask.run("O");

        assertEquals("C1234567890_某某集团有限公司_PayAccount_01_" + day(0) + ".csv", csv.name());
        assertEquals(List.of(ACCOUNT_HEADER, row("2202,,,,,,T00,,,,,,,300.00,300.00,1.00,300.00,300.00,0.00,0.00,0.00,0.00,0.00,0.00,{-15},,,AP-6,,,")),
                csv.lines());
    }

    @Test
    void writtenOffLinesStayOutWhenNothingWasWrittenOffAfterTheDate() {
        // Bill 2 of hash P1 was written off by payment 3 on day -18, before the date. It stays
        // out, so P1 shows only bill 1's 100 and source AP-1.
        ReportTask.reset("sar_paramsetting.csv", "id,accountbooktype,isinnerunit,enable\n1,1,false,true\n",
                "bd_accountview.csv", "id,dc\n2,-1\n",
                "sar_reci_init_state.csv", "id,org,booktype,account,isendinit\n1,1,1,2,1\n",
                "sar_reptpl_recepayaccount.csv", "id,masterid,account,booktype,orgid,subcompany,bookeddate,amountfor,amount,amountbalfor,amountbal,status,hash,acntmcode,amountreceivable,standardcurrencyamount,currencyid,localcurrencyid,sourcebillno\n"
                        + "1,1,2,1,1,T00,{-20},100,100,100,100,0,P1,2202,100,100,1,1,AP-1\n"
                        + "2,2,2,1,1,T00,{-20},40,40,0,0,2,P1,2202,40,40,1,1,AP-2\n"
                        + "3,3,2,1,1,T00,{-18},0,0,0,0,2,P1,2202,-40,-40,1,1,PY-3\n",
                "sar_recepayaccount_log.csv", "id,buyerentry,writeoffentry\n1,2,3\n");

        assertEquals(List.of(ACCOUNT_HEADER, row("2202,,,,,,T00,,,,,,,100.00,100.00,1.00,100.00,100.00,0.00,0.00,0.00,0.00,0.00,0.00,{-20},,,AP-1,,,")),
                ReportTask.run("O").lines());
    }

    @Test
    void derivativesSumConvertedAmountsPerHashWithTheYearToDatePart() {
        // lastYear is derived through DateUtils from the last day of the previous month. The
        // expected year-to-date 14.00 shows that bill 1, dated on it, falls outside this year's
        // part.
        String lastYear = DateUtils.formatString(DateUtils.getNextDay(DateUtils.getFirstYearDate(DateUtils.getLastDateOfAnyMonth(new Date(), -1)), -1), "yyyy-MM-dd");
        // Bill 3 is not recalculated and adds none of its 99999. Bill 4 is on org 9, which has no
        // rate table. Bill 6, in currency 1, settles three days after the date and counts as 30000
        // -> 3.00 万元.
        ReportTask.reset("sar_funderivative.csv", "id,billstatus,bizdate,adjustsettledate,org,currency,amount,hash,orgname,isrecalculate,isomorphism\n"
                        + "1,D," + lastYear + ",,1,2,10000,F1,A,true,true\n"
                        + "2,D,{-5},,1,2,20000,F1,A,true,true\n"
                        + "3,D,{-5},,1,2,99999,F1,A,false,true\n"
                        + "4,D,{-5},,9,2,5000,F2,B,true,true\n"
                        + "5,E,{-5},{-1},1,1,40000,F4,C,true,true\n"
                        + "6,E,{-5},{3},1,1,30000,F3,D,true,true\n",
                "sar_cashmgtinit.csv", "id,org,exratetable\n1,1,1\n",
                "bd_exrate.csv", "id,exratetable,orgcur,cur,excval,effectdate\n1,1,2,1,7,2000-01-01\n");

        // Unlike M, these lines are compared in the order the report gives them: A, B, D.
        List<String> lines = ReportTask.run("E").lines();

        // F1: (10000 + 20000) x 7 in 万元, this year's part 20000 x 7; F2 has no rate table; F4 settled before the date.
        assertEquals(List.of("统一社会信用代码,企业名称,报表日期,机构代码,机构名称,交易类型,交易品种,业务类型,净持仓,风险敞口,本年商品衍生品交易额,本年货币衍生品交易额,本年交易量,数据校验,错误信息",
                row(",A,,,,21.00人民币万元,,,14.00人民币万元,,,"), row(",B,,,,,,,,,notpass,B"), row(",D,,,,3.00人民币万元,,,3.00人民币万元,,,")), lines);
    }
}
