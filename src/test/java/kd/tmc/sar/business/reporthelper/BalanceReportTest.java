/*
 * Runs four balance reports end to end through ReportTask, comparing each file's name and lines.
 * In the shared fixtures, currency 2 converts to currency 1 at 7.1 in table 1 and org 1 uses that
 * table. Currency 3 has no rate, and base rate 7 has three quotes.
 */
package kd.tmc.sar.business.reporthelper;

import static kd.tmc.sar.ReportTask.day;
import static kd.tmc.sar.ReportTask.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.tmc.sar.ReportTask;
import kd.tmc.sar.ReportTask.Csv;

/** Reports B, C, F, N: balances at the report date, converted to currency 1 (1 USD = 7.1 in rate table 1). */
class BalanceReportTest {

    private static final String RATE = "id,exratetable,orgcur,cur,excval,effectdate\n1,1,2,1,7.1,2000-01-01\n";
    private static final String ORG_TABLE = "id,org,exratetable\n1,1,1\n";
    /**
     * The {-20} quote (3.45) is the latest on or before the report date, because {5} comes later;
     * rate 8 has no quote at all.
     */
    private static final String BASE_RATES = "id,referrate,endprice,bizdate,enable\n1,7,3.45,{-20},1\n2,7,3.1,{-200},1\n3,7,4,{5},1\n";

    @Test
    void bankAccountTakesTheBalanceInForceConvertedWithTheOpeningOrgsTableAndTheAccountState() {
        // Balance 1 of account 101 is in force on the report date while balance 2 ended at {-2},
        // so A1 reports 1000 and 1000 × 7.1 = 7100.00. A3 opens at {1} and is absent, as is A4.
        ReportTask.reset("bd_exrate.csv", RATE, "bd_accountingsys_base.csv", "id,baseacctorg,exratetable\n1,1,1\n",
                "am_accountbank.csv", "id,openorg,acctstatus,closedate,issetbankinterface\n101,1,normal,,true\n102,1,closed,{-20},false\n",
                "am_accountbank.entry.csv", "id,parentid,e_actualopendate\n1,101,{-50}\n2,101,{-100}\n",
                "bei_bankbalance.csv", "id,accountbank,currency,amount,bizdate,enddate\n"
                        + "1,101,2,1000,{-2},{30}\n2,101,2,900,{-10},{-2}\n3,102,1,5,{-30},{30}\n",
                "sar_bankaccountbill.csv", "id,isomorphism,isrecalculate,accountno,currency,sourcebillid,accountstartdt,finorgtype\n"
                        + "1,true,true,A1,2,101,{-200},0\n2,true,true,A2,1,102,{-300},3\n3,true,true,A3,1,101,{1},0\n4,true,true,A4,1,101,{-5},1\n");

        Csv csv = ReportTask.run("B");

        assertEquals("C1234567890_某某集团有限公司_BankAccount_01_" + day(0) + ".csv", csv.name());
        // The open account A1 gets T00 with end date 9999-12-31 and direct mode T01 at {-100}, the
        // earlier of its open dates. The closed account A2 gets T01, a blank end date and T00.
        assertEquals(List.of("统一社会信用代码,企业名称,报表日期,账号,币种代码,币种,来源单据ID,开户日期,金融机构类别,账户余额,余额日期,"
                        + "账户余额(本位币),账户状态,账户结束日期,直连方式,直连时间,错误信息",
                row("A1,,2,101,{-200},0,1000.00,{-2},7100.00,T00,9999-12-31,T01,{-100},"),
                row("A2,,1,102,{-300},3,5.00,{-30},5.00,T01,,T00,,")), csv.lines());
    }

    @Test
    void bankLoanTakesDrawsLessRepaymentsAndTheLatestBaseRateAndFlagsMissingRates() {
        // Contract 1 draws 1000 and repays 300 at {-10}; the repayment at {3} falls after the
        // report date, which leaves 700. Contract 5 starts at {1} and is absent.
        ReportTask.reset("bd_exrate.csv", RATE, "sar_cashmgtinit.csv", ORG_TABLE, "md_datarate.csv", BASE_RATES,
                "sar_banklending.csv", "id,isomorphism,isrecalculate,billstatus,minbizdate,contractstatus,srcloantype,org,currency,"
                        + "amount,interestratetype,referencerate,interestrate\n"
                        + "1,true,true,C,{-100},B,loan,1,1,1000,fixed,,3.1\n2,true,true,C,{-100},B,loan,1,2,500,float,7,0.5\n"
                        + "3,true,true,C,{-100},B,loan,1,1,0,float,8,0.5\n4,true,true,C,{-100},B,loan,1,3,100,fixed,,2\n"
                        + "5,true,true,C,{1},B,loan,1,1,100,fixed,,2\n",
                "cfm_loanbill.csv", "id,billstatus,confirmstatus,bizdate,loancontractbill,drawamount\n"
                        + "1,C,yetconfirm,{-100},1,1000\n2,C,yetconfirm,{-100},2,500\n",
                "cfm_repaymentbill.csv", "id,billstatus,confirmstatus,bizdate,loancontractbill\n1,C,yetconfirm,{-10},1\n2,C,yetconfirm,{3},1\n",
                "cfm_repaymentbill.loans.csv", "id,parentid,e_repayamount\n1,1,300\n2,2,100\n");

        Csv csv = ReportTask.run("C");

        assertEquals("C1234567890_某某集团有限公司_BankLoan_01_" + day(0) + ".csv", csv.name());
        // Floating rows take 3.45 + 0.5 = 3.95 and fixed rows show base rate 0. Row 3 has no
        // rate-8 quote, so it gets rate 0.00 and notpass A; row 4 has no currency-3 rate, so it
        // gets zero amounts and notpass B.
        assertEquals(List.of("统一社会信用代码,企业名称,报表日期,单据状态,最小借款日期,合同状态,结清日期,确认状态,借款类型,借款组织,币种,本金金额,"
                        + "利率类型,基准利率,利率(%),借款余额,借款余额(本位币),数据校验,错误信息",
                row("C,{-100},B,,,loan,1,1,1000.00,fixed,0,3.10,700.00,700.00,,"),
                row("C,{-100},B,,,loan,1,2,500.00,float,7,3.95,500.00,3550.00,,"),
                row("C,{-100},B,,,loan,1,1,0.00,float,8,0.00,0.00,0.00,notpass,A"),
                row("C,{-100},B,,,loan,1,3,100.00,fixed,0,2.00,0.00,0.00,notpass,B")), csv.lines());
    }

    @Test
    void supplyFinanceTakesTheAmountLessRepaymentsAndZeroesRowsWithoutARate() {
        ReportTask.reset("bd_exrate.csv", RATE, "sar_cashmgtinit.csv", ORG_TABLE,
                "sar_findebtsbill.csv", "id,isomorphism,isrecalculate,billstatus,startdate,bizstatus,repaydate,org,currency,amount\n"
                        + "1,true,true,C,{-60},repaying,,1,1,1000\n2,true,true,C,{-60},repaying,,1,2,100\n"
                        + "3,true,true,C,{-60},repaying,,1,3,100\n4,true,true,C,{-60},yetrepay,{-1},1,1,50\n",
                "scf_finrepaybill.csv", "id,findebtsbillf7,amount,bizdate,billstatus\n1,1,300,{-10},C\n2,1,200,{2},C\n");

        Csv csv = ReportTask.run("F");

        assertEquals("C1234567890_某某集团有限公司_SupplyFinance_01_" + day(0) + ".csv", csv.name());
        // Bill 1 nets 1000 − 300 = 700.00 because the {2} repayment is later; bill 2 converts both
        // columns, 100 × 7.1 = 710.00; bill 4 was repaid at {-1} and is left out.
        assertEquals(List.of("统一社会信用代码,企业名称,报表日期,单据状态,融资日期,业务状态,还款日期,融资组织,币种,融资金额,融资余额,数据校验,错误信息",
                row("C,{-60},repaying,,1,1,1000.00,700.00,,"),
                row("C,{-60},repaying,,1,2,710.00,710.00,,"),
                row("C,{-60},repaying,,1,3,0.00,0.00,notpass,B")), csv.lines());
    }

    @Test
    void apBondTakesTheIssueLessRepaymentsConvertedAndTheFloatingIssueRate() {
        // Repayments reach a bond through an entry's e_loanbill matching the bond's sourceid; bond
        // 3 closed out at {-5} and is absent.
        ReportTask.reset("bd_exrate.csv", RATE, "sar_cashmgtinit.csv", ORG_TABLE, "md_datarate.csv", BASE_RATES,
                "sar_apbond.csv", "id,isomorphism,isrecalculate,billstatus,issuedate,issuebizstatus,settledate,sourceid,org,currencyid,"
                        + "issuescale,underwritingamt,issueratetype,referencerate,issuerate\n"
                        + "1,true,true,C,{-100},drawed,,31,1,1,1000,400,fixed,,2.8\n2,true,true,C,{-100},partpayment,,32,1,2,500,0,float,7,0.5\n"
                        + "3,true,true,C,{-100},closeout,{-5},33,1,1,100,0,fixed,,1\n",
                "cfm_repaymentbill.csv", "id,billstatus,bizdate\n1,C,{-10}\n2,C,{3}\n",
                "cfm_repaymentbill.loans.csv", "id,parentid,e_loanbill,e_repayamount\n1,1,31,300\n2,2,31,100\n");

        Csv csv = ReportTask.run("N");

        assertEquals("C1234567890_某某集团有限公司_ApBond_01_" + day(0) + ".csv", csv.name());
        // Issue scale and underwriting stay in the bond's own currency, so bond 2 shows 500.00 but
        // a converted balance of 3550.00.
        assertEquals(List.of("统一社会信用代码,企业名称,报表日期,单据状态,发行日期,业务状态,结清日期,来源债券发行ID,发行组织,币种,发行规模,承销金额,"
                        + "利率类型,基准利率,发行利率(%),债券余额,债券余额(本位币),数据校验,错误信息",
                row("C,{-100},drawed,,31,1,1,1000.00,400.00,fixed,0,2.80,700.00,700.00,,"),
                row("C,{-100},partpayment,,32,1,2,500.00,0.00,float,7,3.95,500.00,3550.00,,")), csv.lines());
    }
}
