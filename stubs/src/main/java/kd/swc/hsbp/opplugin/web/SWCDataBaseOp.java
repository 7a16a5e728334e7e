// Stand-in for the host platform: the pay apps' base operation plug-in.
package kd.swc.hsbp.opplugin.web;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class SWCDataBaseOp extends AbstractOperationServicePlugIn {
}
