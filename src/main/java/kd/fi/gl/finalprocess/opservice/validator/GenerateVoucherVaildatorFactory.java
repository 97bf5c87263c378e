/*
 * Picks the validator to run before generating vouchers, based on the entity's name.
 */
package kd.fi.gl.finalprocess.opservice.validator;

import kd.bos.entity.validate.AbstractValidator;
import kd.fi.gl.finalprocessing.validate.AdjustExchangeRateViewGenVchValidator;

/**
 * 期末调汇生成凭证校验器工厂
 * 
 */
public class GenerateVoucherVaildatorFactory {

	public static AbstractValidator getGenerateVoucherVaildator(String entityName) {
		switch (entityName) {
		case "gl_adjustexchangerate":
			return new AdjustExchangeRateViewGenVchValidator("org", "bookstype");
		default:
			break;
		}
		// Any entity name other than the exchange-rate adjustment one gets no validator, so
		// callers receive null.
		return null;
	}

}
