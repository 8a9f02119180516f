/*
 * Maps a simple service name to a class in this package and returns the instance the platform's
 * TypesContainer gives for that class. Only the four names registered in the static block resolve.
 */
package kd.tmc.sar.business.entityhelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;

/**
 * 实体构造工厂
 */
public class EntityFactory {

    /**
     * Filled once in the static initializer and only read afterwards; keys are simple names and
     * values are fully qualified class names.
     */
    private static Map<String, String> entityMap;
    private static String mPath = "kd.tmc.sar.business.entityhelper.";

    static {
        entityMap = new HashMap<>(16);

        entityMap.put("DataMatchRuleEntity", mPath + "DataMatchRuleEntity");
        entityMap.put("SubmitOrgSettingEntity", mPath + "SubmitOrgSettingEntity");
        entityMap.put("SubmitFileDownloadEntity", mPath + "SubmitFileDownloadEntity");
        entityMap.put("ParamSettingEntity", mPath + "ParamSettingEntity");
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> clazz) {
        // Looks up by getSimpleName, so getService(ParamSettingEntity.class) becomes the key
        // "ParamSettingEntity" and maps to "kd.tmc.sar.business.entityhelper.ParamSettingEntity".
        return (T) getService(clazz.getSimpleName());
    }

    public static Object getService(String serviceName) {
        String className = entityMap.get(serviceName);
        // Unregistered names throw rather than return null.
        if (null == className) {
            throw new RuntimeException(String.format("service not found, name:%s.", serviceName));
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
