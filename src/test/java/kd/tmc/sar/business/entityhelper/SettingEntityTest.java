/*
 * Checks that SubmitOrgSettingEntity.getOrgInfo reads the enabled submission setting together with
 * its organisation's credit code and firm name, and that it returns an empty map when no setting
 * is enabled. It also checks that ParamSettingEntity.getParamInfo returns the enabled parameter
 * row.
 */
package kd.tmc.sar.business.entityhelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.tmc.sar.TestData;

class SettingEntityTest {

    private static final String ORGS = "id,number,name,uniformsocialcreditcode,ffirmname,parent\n"
            + "1,ORG01,总部,91310000MA1FL0001X,某某集团有限公司,\n"
            + "2,ORG02,分公司,91310000MA1FL0002Y,某某分公司,1\n";

    @Test
    void orgInfoIsTheEnabledSettingReadThroughItsOrganisation() {
        // Setting 10 points at org 1 but is disabled; setting 11 points at org 2, so the map must
        // carry org 2's code and name plus C123.
        TestData.reset("bos_org.csv", ORGS, "sar_submitorgsetting.csv", "id,org,centralserialnumber,enable\n"
                + "10,1,C000,0\n"
                + "11,2,C123,1\n");

        Map<String, String> info = EntityFactory.getService(SubmitOrgSettingEntity.class).getOrgInfo();

        // Every value is a string, the org id included ("2").
        assertEquals(Map.of("uniformsocialcreditcode", "91310000MA1FL0002Y", "ffirmname", "某某分公司",
                "centralserialnumber", "C123", "org", "2"), info);
    }

    @Test
    void orgInfoIsEmptyWithoutAnEnabledSetting() {
        TestData.reset("bos_org.csv", ORGS, "sar_submitorgsetting.csv", "id,org,centralserialnumber,enable\n10,1,C000,0\n");

        assertTrue(EntityFactory.getService(SubmitOrgSettingEntity.class).getOrgInfo().isEmpty());
    }

    @Test
    void paramInfoIsTheEnabledRow() {
        // Row 1 is disabled, so 7 and false come from row 2, and neither id nor enable appears in
        // the result.
        TestData.reset("sar_paramsetting.csv", "id,accountbooktype,isinnerunit,enable\n"
                + "1,5,true,false\n"
                + "2,7,false,true\n");

        Map<String, String> info = EntityFactory.getService(ParamSettingEntity.class).getParamInfo();

        assertEquals(Map.of("accountbooktype", "7", "isinnerunit", "false"), info);
    }
}
