// Stand-in for the host platform: makes a download URL safe for a form; here it is passed on.
package kd.swc.hsbp.business.url;

public class SWCURLHelper {

    public static String getSafeUrl(String appId, String formId, String url) {
        return url;
    }
}
