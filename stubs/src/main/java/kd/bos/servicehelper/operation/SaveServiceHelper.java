/* Stand-in for the platform: saves objects to the stand-in store, directly or through the form's save operation. */
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.stub.Entities;
import kd.bos.stub.Operations;

public class SaveServiceHelper {

    public static void save(DynamicObject[] dataEntities) {
        Entities.save(dataEntities);
    }

    /** Runs the form's save operation: its validators, its services, then the save; refused items are not saved and their messages are thrown. */
    public static void saveOperate(String entityName, DynamicObject[] dataEntities, OperateOption option) {
        List<String> messages = Operations.run(entityName, "save", dataEntities);
        if (!messages.isEmpty()) {
            throw new KDBizException(String.join("\n", messages));
        }
    }
}
