// Stand-in for the host platform: the pay apps' base validator.
package kd.swc.hsbp.opplugin.validator;

import kd.bos.entity.validate.AbstractValidator;

public abstract class SWCDataBaseValidator extends AbstractValidator {
}
