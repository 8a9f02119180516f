/*
 * Pairs each report letter, A through Q, with the name used in export file names. For example,
 * letter B produces a file named ..._BankAccount_01_<report date>.csv. The names are used exactly
 * as written, with mixed case such as guarantee and CreditLetter.
 */
package kd.tmc.sar.common.enums;

/**
 * 报送报表类型：value 为定时任务参数 reporttype 中的报表字母，name 为导出文件名中的报表名称
 */
public enum ReportTypeEnum {

    FUNDSETTLE("A", "FundSettle"),
    BANKACCOUNT("B", "BankAccount"),
    BANKLOAN("C", "BankLoan"),
    CUSTOM("D", "CusSupp"),
    FINADERIBUSINESS("E", "FunDerivativesBiz"),
    SUPPLYFINANCE("F", "SupplyFinance"),
    FINAINVESTBUSINESS("G", "FinaInvestBusiness"),
    GUARANTEELETTER("H", "guarantee"),
    CREDITLETTER("I", "CreditLetter"),
    GUARANTEE("J", "guaranteeContract"),
    RECEIVABLEBILL("K", "ReceivableBill"),
    PAYABLEBILL("L", "PayableBill"),
    ACCOUNTRECEIVABLE("M", "ReceAccount"),
    APBONDS("N", "ApBond"),
    ACCOUNTPAYABLE("O", "PayAccount"),
    CONTRACT("P", "Contract"),
    VATINVOICE("Q", "VatInvoice");

    private final String value;
    private final String name;

    ReportTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /**
     * 根据报表字母取文件名中的报表名称，未知的字母返回 null
     */
    public static String getName(String value) {
        // Scans all 17 constants in order; each constant's letter calls equals on the argument, so
        // a null or unknown letter returns null.
        for (ReportTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type.name;
            }
        }
        return null;
    }
}
