/*
 * Maps a debt form code to the field keys to read for each debt item. getDebtBillQueryFieldObj
 * starts from the defaults billno, org, currency, bizdate and expiredate, then overrides or adds
 * keys for the given type. There are no setters, so a returned object keeps the keys set here.
 */
package kd.tmc.sar.common.builder;

/**
 * 债务单据字段：按债务单据类型给出各项取值所用的字段标识；该单据类型不取的项为 null，未知的单据类型为 null
 */
public class DebtBillQueryFieldBuilder {

    /** 单据编号 */
    private String billNo = "billno";
    /** 借款人（组织） */
    private String org = "org";
    /** 出票公司 */
    private String company;
    /** 币种 */
    private String currency = "currency";
    /** 本金 */
    private String debtCapitalAmt;
    /** 债权人 */
    private String creditor;
    /** 利率：这四类单据都不取利率字段（借款单、债券取最新调息利率，票据、信用证为 0） */
    private String debtInterestRate;
    /** 业务日期 */
    private String bizData = "bizdate";
    /** 到期日 */
    private String expireDate = "expiredate";
    /** 展期到期日 */
    private String renewalexpiredate;
    /** 本期到期日 */
    private String currentExpireDate;
    /** 本期到期金额 */
    private String currentExpireAmt;

    public static DebtBillQueryFieldBuilder getDebtBillQueryFieldObj(String billType) {
        DebtBillQueryFieldBuilder fields = new DebtBillQueryFieldBuilder();
        // A switch on a null String throws NullPointerException, and an unknown code returns null
        // rather than an object holding only the defaults.
        switch (billType) {
            case "cfm_loanbill":
            // Draw bills and bond draw bills share one mapping: capital from drawamount, creditor
            // from textcreditor, and a renewal expiry key alongside expiredate.
            case "cfm_loanbill_bond":
                fields.debtCapitalAmt = "drawamount";
                fields.creditor = "textcreditor";
                fields.renewalexpiredate = "renewalexpiredate";
                return fields;
            case "cdm_payablebill":
                // Payable bills replace org with drawerorg, add drawercompany, and use amount both
                // as capital and as the current-period expiry amount, with acceptdate as that
                // period's expiry date.
                fields.org = "drawerorg";
                fields.company = "drawercompany";
                fields.debtCapitalAmt = "amount";
                fields.creditor = "receivername";
                fields.currentExpireDate = "acceptdate";
                fields.currentExpireAmt = "amount";
                return fields;
            case "lc_lettercredit":
                fields.debtCapitalAmt = "amount";
                fields.creditor = "creditor";
                fields.renewalexpiredate = "renewalexpiredate";
                return fields;
            default:
                return null;
        }
    }

    public String getBillNo() {
        return billNo;
    }

    public String getOrg() {
        return org;
    }

    public String getCompany() {
        return company;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDebtCapitalAmt() {
        return debtCapitalAmt;
    }

    public String getCreditor() {
        return creditor;
    }

    public String getDebtInterestRate() {
        return debtInterestRate;
    }

    public String getBizData() {
        return bizData;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public String getRenewalexpiredate() {
        return renewalexpiredate;
    }

    public String getCurrentExpireDate() {
        return currentExpireDate;
    }

    public String getCurrentExpireAmt() {
        return currentExpireAmt;
    }
}
