/* Stand-in for the platform: deletes the objects of a form that the filters keep, entries included. */
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.stub.Entities;

public class DeleteServiceHelper {

    public static void delete(String entityName, QFilter[] filters) {
        Entities.delete(entityName, filters);
    }
}
