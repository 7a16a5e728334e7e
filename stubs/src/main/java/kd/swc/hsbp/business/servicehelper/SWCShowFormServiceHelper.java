// Stand-in for the host platform: builds the parameters of common payroll forms.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public class SWCShowFormServiceHelper {

    /** The form id of the operation-result form. */
    public static final String OPERATION_RESULT_FORM = "bos_operationresult";

    /**
     * The modal operation-result form: the title as caption and custom param "title", the
     * summary as "errorMsg", and the failure lines as "failList".
     */
    public static FormShowParameter getOperationResultParameter(String title, String errorMsg, List<String> failList) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(OPERATION_RESULT_FORM);
        parameter.setCaption(title);
        parameter.setShowTitle(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("errorMsg", errorMsg);
        parameter.setCustomParam("failList", failList == null ? new ArrayList<String>() : new ArrayList<>(failList));
        return parameter;
    }
}
