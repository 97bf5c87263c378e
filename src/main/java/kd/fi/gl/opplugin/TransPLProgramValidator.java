/*
 * Checks profit-and-loss transfer program records (entity gl_transplprogram) before an operation.
 * For each record whose isdesacct flag is true, it adds an error when the transacct collection is
 * null or empty. The error text names the record's billno when it has one.
 */
package kd.fi.gl.opplugin;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;

public class TransPLProgramValidator extends AbstractValidator {
	private static final String ENTITY_NAME = "gl_transplprogram";
	private static final String IS_DES_ACCT = "isdesacct";

	public void initializeConfiguration() {
		super.initializeConfiguration();
		setEntityKey(ENTITY_NAME);
	}

	/**
	 * Wraps the message in a ValidationErrorInfo with an empty first argument, the fixed code
	 * "Error001" and the given property name. It then adds that to the shared validation result.
	 */
	protected void addMessage(ExtendedDataEntity extDataEntity, String propName, String message, ErrorLevel errorLevel) {
		ValidationErrorInfo operateInfo = null;
		operateInfo = new ValidationErrorInfo("", extDataEntity, "Error001", propName, message, errorLevel);
		getValidateResult().addErrorInfo(operateInfo);
	}

	public void validate() {

		for (ExtendedDataEntity dataEntity : dataEntities) {
			String billno = (String) dataEntity.getValue("billno");
			DynamicObjectCollection transacct = (DynamicObjectCollection) dataEntity.getValue("transacct");
			boolean isdesacct = ((Boolean) dataEntity.getValue(IS_DES_ACCT)).booleanValue();
			// An error is raised only when both conditions hold. A record with the flag off
			// passes, even with no transfer rows.
			if ((isdesacct) && ((transacct == null) || (transacct.size() == 0))) {
				StringBuffer buf = getFormatErrorString(billno);
				addMessage(dataEntity, buf.toString(), ErrorLevel.Error);
			}

		}

	}

	private StringBuffer getFormatErrorString(String billno) {
		StringBuffer buf = new StringBuffer();
		// A blank or whitespace-only billno gives the bare localized prompt. Otherwise billno is
		// placed before the prompt that starts with a full-width colon, so "P001" yields "P001："
		// followed by the prompt text.
		if ((billno == null) || (billno.trim().equals(""))) {
			buf.append(ResManager.loadKDString("请填写结转科目", "TransPLProgramValidator_0", "fi-gl-opplugin",
					new Object[0]));
		} else {
			buf.append(billno);
			buf.append(ResManager.loadKDString("：请填写结转科目", "TransPLProgramValidator_1", "fi-gl-opplugin",
					new Object[0]));
		}

		return buf;
	}
}
