/*
 * Saves bank account bill 30, whose crncycode lists currencies 7 and 9, and checks the bills left
 * afterwards.
 */
package kd.tmc.sar.business.opservice.fund;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Operations;
import kd.tmc.sar.TestData;

class SarBankAccountBillSaveServiceTest {

    @Test
    void saveSplitsABillPerCurrencyAndDeletesTheAccountsOtherBills() {
        TestData.reset("bd_currency.csv", "id,number\n7,CNY\n9,USD01\n",
                "sar_bankaccountbill.csv", "id,accountno,crncycode,currency\n30,A1,\"7,9\",7\n31,A1,,7\n32,B2,,7\n");

        assertEquals(List.of(), Operations.run("sar_bankaccountbill", "save", List.of(30L)));

        List<String> bills = QueryServiceHelper.query("", "sar_bankaccountbill", "id,accountno,crncycode,currency,sourcebillid", null, "id")
                .stream().map(r -> r.getString("accountno") + " " + r.getString("crncycode") + " " + r.getString("currency")
                        + " " + r.getString("sourcebillid")).collect(Collectors.toList());
        // Bill 30 keeps currency 7 with crncycode CNY and sourcebillid 30, the other A1 bill 31 is
        // gone, B2 stays with sourcebillid 0, and a new A1 bill for currency 9 gets code USD
        // although that currency's number is USD01.
        assertEquals(List.of("A1 CNY 7 30", "B2  7 0", "A1 USD 9 30"), bills);
    }
}
