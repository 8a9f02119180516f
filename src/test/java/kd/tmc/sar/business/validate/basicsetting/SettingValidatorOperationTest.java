/*
 * Checks the save and enable validators of the data-match rule and submit-org forms. rules seeds
 * the account tables and rules, and op runs an operation on the given ids and returns its refusal
 * messages. enabled reads back which rules ended up enabled.
 */
package kd.tmc.sar.business.validate.basicsetting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Operations;
import kd.tmc.sar.TestData;

class SettingValidatorOperationTest {

    private static final String RULE = "sar_datamatchrule";
    /**
     * Messages for a repeated match type and a repeated account table; each expected message is
     * prefixed with the refused rule's id.
     */
    private static final String SAME_TYPE = "相同“匹配类型”，只允许设置一次，请检查。";
    private static final String SAME_TABLE = "相同“科目表”，只允许设置一次，请检查。";

    private static void rules(String rows) {
        // Every case seeds account tables 1-3 and accounts 101 and 102 next to the given rules.
        TestData.reset("bd_accounttable.csv", "id\n1\n2\n3\n", "bd_accountview.csv", "id\n101\n102\n",
                "sar_datamatchrule.csv", "id,name,matchtype,accounttable,enable\n" + rows);
    }

    private static List<String> op(String form, String operation, Long... ids) {
        return Operations.run(form, operation, List.of(ids));
    }

    private static List<Boolean> enabled(Long... ids) {
        return QueryServiceHelper.query("q", RULE, "enable", new QFilter("id", "in", List.of(ids)).toArray(), "id").stream()
                .map(rule -> rule.getBoolean("enable")).collect(Collectors.toList());
    }

    @Test
    void saveRefusesARuleRepeatingAnEnabledRulesMatchType() {
        // Rule 21 repeats the match type of rule 20, which is enabled, so saving 21 is refused
        // even though 21 itself is off. Rule 22 is the only bank rule and passes.
        rules("20,现金,cash,1,true\n21,现金二,cash,1,false\n22,银行,bank,1,false\n");

        assertEquals(List.of("21: " + SAME_TYPE), op(RULE, "save", 21L));
        assertEquals(List.of(), op(RULE, "save", 22L));
    }

    @Test
    void enableRefusesTheFirstOfAMatchTypeTwiceInABatchOrOneAgainstAnEnabledRule() {
        rules("20,,cash,1,true\n21,现金二,cash,1,false\n23,,bill,1,false\n24,,bill,1,false\n"
                + "26,,fund,1,false\n27,,fund,1,false\n28,,fund,1,false\n");

        // Within one batch the last rule of a repeated match type is enabled and the earlier ones
        // are refused: 23 of the pair 23, 24, and 26 and 27 of 26, 27, 28.
        assertEquals(List.of("23: " + SAME_TYPE), op(RULE, "enable", 23L, 24L));
        assertEquals(List.of(false, true), enabled(23L, 24L));
        assertEquals(List.of("26: " + SAME_TYPE, "27: " + SAME_TYPE), op(RULE, "enable", 26L, 27L, 28L));
        assertEquals(List.of(false, false, true), enabled(26L, 27L, 28L));
        assertEquals(List.of("21: " + SAME_TYPE), op(RULE, "enable", 21L));
    }

    @Test
    void aRefusedRuleLeavesTheOtherRulesOfTheBatchToBeEnabled() {
        // Rule 21 is refused against enabled rule 20, while 25 in the same batch is still enabled.
        rules("20,,cash,1,true\n21,现金二,cash,1,false\n25,银行,bank,1,false\n");

        assertEquals(List.of("21: " + SAME_TYPE), op(RULE, "enable", 21L, 25L));
        assertEquals(List.of(false, true), enabled(21L, 25L));
    }

    @Test
    void contractRulesAreOnePerAccountTable() {
        // Contract rules are checked by account table, not by match type. Rules 40 and 41 share
        // table 1, 42 alone has table 2, and 43 to 45 share table 3.
        rules("40,,contract,1,false\n41,,contract,1,false\n42,,contract,2,false\n"
                + "43,,contract,3,false\n44,,contract,3,false\n45,,contract,3,false\n");

        assertEquals(List.of("40: " + SAME_TABLE), op(RULE, "enable", 40L, 41L));
        // Once 41 is enabled, 40 is refused both when enabled alone and on save.
        assertEquals(List.of("40: " + SAME_TABLE), op(RULE, "enable", 40L));
        assertEquals(List.of("40: " + SAME_TABLE), op(RULE, "save", 40L));
        assertEquals(List.of(), op(RULE, "enable", 42L));
        assertEquals(List.of(), op(RULE, "save", 42L));
        assertEquals(List.of("43: " + SAME_TABLE, "44: " + SAME_TABLE), op(RULE, "enable", 43L, 44L, 45L));
        assertEquals(List.of(false, false, true), enabled(43L, 44L, 45L));
    }

    @Test
    void saveRefusesARepeatedAccountingSubjectAndADuplicateName() {
        rules("50,,bank,1,false\n51,,bill,1,false\n60,规则,cash,1,false\n61,规则,fund,1,false\n");
        // Rule 50 lists account 101 twice, while rule 51 lists 101 and 102. Account 101 appearing
        // in both rules is not refused.
        TestData.load("sar_datamatchrule.entryentity2.csv", "id,parentid,accountview\n1,50,101\n2,50,101\n3,51,101\n4,51,102\n");

        assertEquals(List.of("50: 相同“会计科目”，只允许设置一次，请检查。"), op(RULE, "save", 50L));
        assertEquals(List.of(), op(RULE, "save", 51L));
        // Rule 61 reuses rule 60's name. Rules 50 and 51 both have blank names, yet neither was
        // refused for that.
        assertEquals(List.of("61: “名称”不能重复，请检查。"), op(RULE, "save", 61L));
    }

    @Test
    void submitOrgSaveRefusesAnOrganisationWithoutCreditCodeOrFirmName() {
        // Org 2 lacks a credit code and org 3 lacks a firm name, and settings 11 and 12 point at
        // them.
        TestData.reset("bos_org.csv", "id,uniformsocialcreditcode,ffirmname\n1,91310000MA1FL0001X,集团\n2,,分公司\n3,91310000MA1FL0003Z,\n",
                "sar_submitorgsetting.csv", "id,org\n10,1\n11,2\n12,3\n");
        String message = "“统一社会信用代码”和“组织名称”不允许为空，请在业务单元基础资料中维护。";

        assertEquals(List.of("11: " + message, "12: " + message), op("sar_submitorgsetting", "save", 10L, 11L, 12L));
    }
}
