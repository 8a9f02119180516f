/* Stand-in for the platform's resource manager: there are no translations, so the text is returned as given. */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
