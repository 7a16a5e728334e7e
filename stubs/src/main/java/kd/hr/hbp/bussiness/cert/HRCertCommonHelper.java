// Stand-in for the host platform: the licence check.
package kd.hr.hbp.bussiness.cert;

/** There is no licence here: the check always refuses. */
public class HRCertCommonHelper {

    /** The licence group of a business object: never one. */
    public static String getGroupIdByBizObjID(String appId, String bizObjId) {
        return null;
    }
}
