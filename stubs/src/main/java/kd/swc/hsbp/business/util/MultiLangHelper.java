// Stand-in for the host platform: language-dependent punctuation.
package kd.swc.hsbp.business.util;

public class MultiLangHelper {

    private MultiLangHelper() {
    }

    /** The light delimiter between listed names: the Chinese enumeration comma. */
    public static String getMultiLangSlightDelimiter() {
        return "、";
    }
}
