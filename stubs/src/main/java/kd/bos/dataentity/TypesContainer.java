/* Stand-in for the platform's type container: keeps one instance per class name. */
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDException;

public class TypesContainer {

    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();

    /**
     * Returns the instance registered for the class name, creating it with the public no-arg
     * constructor on first use. The instance is created outside the map, so a constructor may
     * itself look up other singletons; if two threads race, the first registered instance wins.
     */
    public static Object getOrRegisterSingletonInstance(String className) {
        Object instance = INSTANCES.get(className);
        if (instance != null) {
            return instance;
        }
        Object created;
        try {
            created = Class.forName(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new KDException("Cannot create an instance of " + className, e);
        }
        Object previous = INSTANCES.putIfAbsent(className, created);
        return previous != null ? previous : created;
    }
}
