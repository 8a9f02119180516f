/* Stand-in for the platform: organisations of the stand-in store; the root is the bos_org row without a parent. */
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    public static long getRootOrgId() {
        DynamicObjectCollection roots = QueryServiceHelper.query("QueryRootOrg", "bos_org", "id", new QFilter[]{new QFilter("parent", "=", 0L)}, "id");
        if (roots.isEmpty()) {
            throw new IllegalStateException("there is no root organisation (a bos_org row without a parent)");
        }
        return roots.get(0).getLong("id");
    }
}
