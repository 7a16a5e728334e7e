// Stand-in for the host platform: the coding rules (second entry point), sharing the same running numbers.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private CodeRuleServiceHelper() {
    }

    public static String getNumber(String entityName, DynamicObject dataEntity, String orgId) {
        return kd.bos.servicehelper.CodeRuleServiceHelper.getNumber(entityName, dataEntity, orgId);
    }
}
