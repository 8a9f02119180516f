/* Stand-in for the platform: runs an operation of a form with the plug-ins its metadata registers ("op <operation> <class>"). */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * Validators first (getSelector, then validate); an item that gets a message is refused and left out, and the
 * messages, as "<id>: <message>", are the result. Then, on the items left, the operation services (process), then
 * the operation's own effect: save stores the objects, enable sets their enable field and stores them.
 */
public final class Operations {

    private Operations() {
    }

    /** The operation on stored objects, loaded by id. */
    public static List<String> run(String form, String operation, Collection<?> ids) {
        return run(form, operation, Entities.load(form, ids).toArray(new DynamicObject[0]));
    }

    public static List<String> run(String form, String operation, DynamicObject[] objects) {
        Meta.Form meta = Meta.form(form);
        List<String> plugins = meta.ops.getOrDefault(operation, List.of());
        List<String> messages = new ArrayList<>();
        Set<ExtendedDataEntity> refused = new HashSet<>();
        ExtendedDataEntity[] entities = Arrays.stream(objects).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        List<Object> instances = plugins.stream().map(Operations::newInstance).collect(Collectors.toList());
        for (Object instance : instances) {
            if (instance instanceof AbstractTmcBizOppValidator) {
                AbstractTmcBizOppValidator validator = (AbstractTmcBizOppValidator) instance;
                validator.getSelector();
                validator.validate(entities);
                for (Map.Entry<ExtendedDataEntity, String> message : validator.getErrorMessages()) {
                    refused.add(message.getKey());
                    messages.add(message.getKey().getDataEntity().getPkValue() + ": " + message.getValue());
                }
            }
        }
        objects = Arrays.stream(entities).filter(entity -> !refused.contains(entity)).map(ExtendedDataEntity::getDataEntity)
                .toArray(DynamicObject[]::new);
        if (objects.length == 0) {
            return messages;
        }
        for (Object instance : instances) {
            if (instance instanceof AbstractTmcBizOppService) {
                ((AbstractTmcBizOppService) instance).process(objects);
            }
        }
        switch (operation) {
            case "save":
                break;
            case "enable":
                Meta.Field enable = meta.fields.get("enable");
                for (DynamicObject object : objects) {
                    object.set("enable", "boolean".equals(enable.type) ? Boolean.TRUE : "1");
                }
                break;
            default:
                throw new IllegalArgumentException("operation " + operation + " is not supported by the stand-in");
        }
        Entities.save(objects);
        return messages;
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create the plug-in " + className, e);
        }
    }
}
