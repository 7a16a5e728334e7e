// Stand-in for the host platform: resource text, with {0}-style arguments filled in.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        if (text == null || args == null) {
            return text;
        }
        String result = text;
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }

    public static String loadKDString(String text, String key, String project) {
        // Key and project are ignored here, so the given text always comes back as it is, unlike
        // the platform, which looks the text up by key.
        return text;
    }
}
