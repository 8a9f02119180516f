/* Stand-in for the platform: queries on the stand-in store. A row has one property per select item, named by its alias or its text. */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Entities;
import kd.bos.stub.EntityQuery;
import kd.bos.stub.Store;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return Entities.query(entityName, selectFields, filters, null);
    }

    /**
     * The algoKey argument is ignored in this stub, here and in queryDataSet.
     */
    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return Entities.query(entityName, selectFields, filters, orderBy);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        EntityQuery query = new EntityQuery(entityName);
        return new DataSet(query.select(selectFields, filters, orderBy), query.params, query.names);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        EntityQuery query = new EntityQuery(entityName);
        return !Store.query(query.select("id", filters, null) + " LIMIT 1", query.params).isEmpty();
    }
}
