/* Stand-in for the platform's serialization utilities: JSON through gson. */
package kd.bos.dataentity.serialization;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class SerializationUtils {

    private static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    public static String toJsonString(Object obj) {
        return GSON.toJson(obj);
    }
}
