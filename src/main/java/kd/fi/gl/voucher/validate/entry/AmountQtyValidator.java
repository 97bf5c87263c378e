/*
 * Checks a voucher entry's amounts, exchange rate, debit/credit exclusivity, required amounts, and
 * quantity/price/unit consistency. Both public validate methods read the same values, from the
 * entry wrapper or by column position from a Row. They then run the same private checks in a fixed
 * order: all-zero, rate, debit/credit, must-input, quantity. The first check that yields a message
 * becomes the error, and later checks are skipped. The row variant delegates to the entry variant
 * whenever an entry wrapper is supplied.
 */
package kd.fi.gl.voucher.validate.entry;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.common.VoucherSourceType;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.SystemParamHelper;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.AccountWrapper;
import kd.fi.gl.voucher.validate.VchDynWrapper;
import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;

/**
 * 分录金额及数量相关校验
 *
 */
public class AmountQtyValidator implements IVchEntryValidator {

	@Override
	public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper,
			VoucherContext voucherContext) {

		BigDecimal debitLocAmt = vchEntryWrapper.getDebitLocAmt();
		BigDecimal creditLocAmt = vchEntryWrapper.getCreditLocAmt();
		BigDecimal debitOriAmt = vchEntryWrapper.getDebitOriAmt();
		BigDecimal creditOriAmt = vchEntryWrapper.getCreditOriAmt();
		BigDecimal qty = vchEntryWrapper.getBigDecimal("quantity");

		ValidateResult result = ValidateResult.create();
		// Fails only when all four amounts and the quantity are zero; for example, quantity 2 with
		// zero amounts passes.
		Optional<String> err = validateAllAmountAndQtyZero(debitLocAmt, creditLocAmt, debitOriAmt, creditOriAmt, qty);
		if (err.isPresent()) {
			return result.setErrorMsg(err.get());
		}

		// A null or zero rate passes; only a negative rate fails.
		err = validateRate(vchEntryWrapper.getBigDecimal("localrate"));
		if (err.isPresent()) {
			return result.setErrorMsg(err.get());
		}

		// A direction of "1" means debit; any other value is treated as credit.
		boolean isDebit = "1".equals(vchEntryWrapper.getString("entrydc"));
		err = validateDebitCreditAmount(vchExtDataEntityWrapper, isDebit, debitLocAmt, creditLocAmt, debitOriAmt,
				creditOriAmt);
		if (err.isPresent()) {
			return result.setErrorMsg(err.get());
		}

		// Only the amounts on the entry's own side are passed to the must-input and quantity
		// checks.
		BigDecimal locAmt = isDebit ? debitLocAmt : creditLocAmt;
		BigDecimal oriAmt = isDebit ? debitOriAmt : creditOriAmt;
		err = validateAmountMustInput(vchExtDataEntityWrapper, locAmt, oriAmt);
		if (err.isPresent()) {
			return result.setErrorMsg(err.get());
		}

		AccountWrapper account = vchEntryWrapper.getAccount();
		BigDecimal price = vchEntryWrapper.getBigDecimal("price");
		Object unit = vchEntryWrapper.get("measureunit");
		// Both precisions come from the entry's currency and are used for rounding in the
		// price/quantity consistency check.
		int amtPrecision = vchEntryWrapper.getDynamicObject("currency").getInt("amtprecision");
		int pricePrecision = vchEntryWrapper.getDynamicObject("currency").getInt("priceprecision");
		err = validateQty(vchExtDataEntityWrapper, oriAmt, qty, price, unit, account.isQty(), amtPrecision, pricePrecision);
		if (err.isPresent()) {
			return result.setErrorMsg(err.get());
		}

		return result;
	}

	private Optional<String> validateRate(BigDecimal rate) {
		if (rate != null && rate.compareTo(BigDecimal.ZERO) < 0) {
			return Optional.of(ResManager.loadKDString("汇率不能为负数", "AmountQtyValidator_0", GLApp.instance.oppluginModule()));
		}
		return Optional.empty();
	}

	private Optional<String> validateDebitCreditAmount(VchExtDataEntityWrapper vchExtDataEntityWrapper, boolean isDebit,
			BigDecimal debitLocAmt, BigDecimal creditLocAmt, BigDecimal debitOriAmt, BigDecimal creditOriAmt) {
		// Any non-zero amount on both sides fails; for example, debit local 100 together with
		// credit original 5 is rejected.
		if (debitLocAmt.signum() != 0 || debitOriAmt.signum() != 0) {
			if (creditLocAmt.signum() != 0 || creditOriAmt.signum() != 0) {
				// 借贷方都有值
				return Optional.of(ResManager.loadKDString("借贷方都有值", "AmountQtyValidator_1", GLApp.instance.oppluginModule()));
			}
		}

		BigDecimal locAmt = isDebit ? debitLocAmt : creditLocAmt;
		BigDecimal oriAmt = isDebit ? debitOriAmt : creditOriAmt;
		// On the chosen side, an original amount with a zero local amount is rejected; the reverse
		// (local set, original zero) passes.
		if (oriAmt.signum() != 0 && locAmt.signum() == 0) {
			// 不允许原币有值本位币为零
			return Optional.of(ResManager.loadKDString("不允许原币有值本位币为零", "AmountQtyValidator_2", GLApp.instance.oppluginModule()));
		}

		return Optional.empty();
	}

	private Optional<String> validateAmountMustInput(VchExtDataEntityWrapper vchExtDataEntityWrapper, BigDecimal locAmt,
			BigDecimal oriAmt) {
		boolean enableAmountMustInputValidate = isEnableAmountMustInputValidate(vchExtDataEntityWrapper);
		if (!enableAmountMustInputValidate) {
			return Optional.empty();
		}

		if (vchExtDataEntityWrapper.isFinalProcessVch()) {
			if (locAmt.signum() == 0) {
				return Optional.of(ResManager.loadKDString("未勾选金额为0允许提交参数，请检查本位币是否录入", "AmountQtyValidator_7",
						GLApp.instance.oppluginModule()));
			}
		} else if (oriAmt.signum() == 0 && locAmt.signum() == 0) {
			// Fails only when both the original and the local amount on the chosen side are zero.
			return Optional.of(
					ResManager.loadKDString("未勾选金额为0允许提交参数，请检查本位币和原币是否录入", "AmountQtyValidator_8", GLApp.instance.oppluginModule()));
		}

		return Optional.empty();
	}

	/**
	 * 决定是否启用金额必录校验
	 *
	 * @param vchExtDataEntityWrapper 关联凭证信息及上下文
	 * @return 是否校验
	 */
	private boolean isEnableAmountMustInputValidate(VchExtDataEntityWrapper vchExtDataEntityWrapper) {
		// 金额非必录
		if (vchExtDataEntityWrapper.isAmountNonMustInput()) {
			// The check is off when amounts are configured as non-mandatory, for reverse vouchers
			// and for final-process vouchers; otherwise it is on.
			return false;
		}
		VchDynWrapper vchDynWrapper = vchExtDataEntityWrapper.getVchDynWrapper();
		// 反结账凭证不校验
		if (vchDynWrapper.isReverse()) {
			return false;
		}

		// 结账处理
		if (vchExtDataEntityWrapper.isFinalProcessVch()) {
			return false;
		}
		return true;
	}

	private Optional<String> validateQty(VchExtDataEntityWrapper vchExtDataEntityWrapper, BigDecimal oriAmt, BigDecimal qty,
			BigDecimal price, Object unit, boolean isAccQty, int amtPrecision, int pricePrecision) {

		// A unit object counts as present, a Long counts only when non-zero, and anything else,
		// including null, counts as absent.
		boolean existsUnit = false;
		if (unit instanceof DynamicObject) {
			existsUnit = true;
		} else if (unit instanceof Long) {
			existsUnit = ((Long) unit) != 0;
		}

		boolean existsQty = qty != null && qty.signum() != 0;
		boolean existsPrice = price != null && price.signum() != 0;
		// For quantity-accounting accounts, a quantity or price needs a unit, and price must not
		// be negative.
		if (isAccQty) {
			if (!existsUnit && (existsQty || existsPrice)) {
				return Optional.of(ResManager.loadKDString("未填写计量单位，请清除单价和数量", "AmountQtyValidator_4",
						GLApp.instance.oppluginModule()));
			}
			if (price != null && price.compareTo(BigDecimal.ZERO) < 0) {
				return Optional.of(ResManager.loadKDString("单价不能为负数", "AmountQtyValidator_5", GLApp.instance.oppluginModule()));
			}
			// The consistency check runs only when price × quantity is positive. The product is
			// rounded HALF_UP to the amount precision; for example, 3.333 × 3 = 9.999 becomes
			// 10.00.
			if (price != null && price.multiply(qty).doubleValue() > 0) {
				BigDecimal amt = price.multiply(qty).setScale(amtPrecision, RoundingMode.HALF_UP);
				// Ending-process vouchers also accept an amount or derived price equal in size and
				// opposite in sign; for example, a computed 9.99 against an original −9.99 sums to
				// zero and passes.
				if (VoucherSourceType.fromEndingProcess(vchExtDataEntityWrapper.getVchDynWrapper().getSourceType())) {
					if (amt.compareTo(oriAmt) != 0 && amt.add(oriAmt).compareTo(BigDecimal.ZERO) != 0) {
						if (oriAmt.divide(qty, pricePrecision, RoundingMode.HALF_UP).compareTo(price) != 0
								&& oriAmt.divide(qty, pricePrecision, RoundingMode.HALF_UP).add(price).compareTo(BigDecimal.ZERO) != 0) {
							return Optional.of(ResManager.loadKDString("单价、数量与实际发生额不一致", "AmountQtyValidator_6",
									GLApp.instance.oppluginModule()));
						}
					}
				} else {
					// Fails only if both tests miss. For example, price 3.33 × quantity 3 gives
					// 9.99, which is not 10.00, but 10.00 ÷ 3 at price precision 2 gives 3.33,
					// which equals the price, so it passes.
					if (amt.compareTo(oriAmt) != 0
							&& oriAmt.divide(qty, pricePrecision, RoundingMode.HALF_UP).compareTo(price) != 0) {
						return Optional.of(ResManager.loadKDString("单价、数量与实际发生额不一致", "AmountQtyValidator_6",
								GLApp.instance.oppluginModule()));
					}
				}
			}
			// This applies the organization's quantity-required parameter.
			boolean qtyAndPriceZeroSubmitable = getQtyAndPriceZeroSubmitable(vchExtDataEntityWrapper.getOrgId(), qty, price);
			if (!qtyAndPriceZeroSubmitable) {
				return Optional.of(ResManager.loadKDString("未录数量和单价", "AmountQtyValidator_10", GLApp.instance.oppluginModule()));
			}
		} else {
			// Accounts without quantity accounting must carry no quantity, price or unit.
			if (existsQty || existsPrice || existsUnit) {
				return Optional
						.of(ResManager.loadKDString("不包含数量核算，请清除计量单位、单价和数量", "AmountQtyValidator_9", GLApp.instance.oppluginModule()));
			}
		}

		return Optional.empty();
	}

	private boolean getQtyAndPriceZeroSubmitable(long orgId, BigDecimal qty, BigDecimal price) {
		// The parameter defaults to false. When it is on, both quantity and price must be
		// non-zero; for example, quantity 5 with price 0 fails.
		boolean qtyMustInput = SystemParamHelper.getBooleanParam("qtymustinput", orgId, false);
		if (qtyMustInput) {
			return qty != null && qty.signum() != 0 && price != null && price.signum() != 0;
		}
		return true;
	}

	@Override
	public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper,
			VoucherRowWrapper vchRowWrapper, VoucherContext voucherContext) {

		// 存在分录包装时走分录校验
		if (vchEntryWrapper != null) {
			return validate(vchExtDataEntityWrapper, vchEntryWrapper, voucherContext);
		}

		BigDecimal debitLocAmt = vchRowWrapper.getDebitLocAmt();
		BigDecimal creditLocAmt = vchRowWrapper.getCreditLocAmt();
		BigDecimal debitOriAmt = vchRowWrapper.getDebitOriAmt();
		BigDecimal creditOriAmt = vchRowWrapper.getCreditOriAmt();
		// The row path reads the same fields by column position. Its account is the one attached
		// to the row wrapper, which AccountInitValidator's row path sets.
		BigDecimal qty = vchRowWrapper.getBigDecimal(19);

		ValidateResult result = ValidateResult.create();
		Optional<String> err = validateAllAmountAndQtyZero(debitLocAmt, creditLocAmt, debitOriAmt, creditOriAmt, qty);
		if (err.isPresent()) {
			return result.setErrorMsg(err.get());
		}

		err = validateRate(vchRowWrapper.getBigDecimal(29));
		if (err.isPresent()) {
			return result.setErrorMsg(err.get());
		}

		boolean isDebit = "1".equals(vchRowWrapper.getDirection());

		err = validateDebitCreditAmount(vchExtDataEntityWrapper, isDebit, debitLocAmt, creditLocAmt, debitOriAmt,
				creditOriAmt);
		if (err.isPresent()) {
			return result.setErrorMsg(err.get());
		}

		BigDecimal locAmt = isDebit ? debitLocAmt : creditLocAmt;
		BigDecimal oriAmt = isDebit ? debitOriAmt : creditOriAmt;
		err = validateAmountMustInput(vchExtDataEntityWrapper, locAmt, oriAmt);
		if (err.isPresent()) {
			return result.setErrorMsg(err.get());
		}

		AccountWrapper account = vchRowWrapper.getAccount();
		BigDecimal price = vchRowWrapper.getBigDecimal(22);
		Object unit = vchRowWrapper.get(25);
		int amtPrecision = vchRowWrapper.getInt(30);
		int pricePrecision = vchRowWrapper.getInt(28);
		err = validateQty(vchExtDataEntityWrapper, oriAmt, qty, price, unit, account.isQty(), amtPrecision, pricePrecision);
		if (err.isPresent()) {
			return result.setErrorMsg(err.get());
		}

		return result;
	}

	private Optional<String> validateAllAmountAndQtyZero(BigDecimal debitLocAmt, BigDecimal creditLocAmt,
			BigDecimal debitOriAmt, BigDecimal creditOriAmt, BigDecimal qty) {
		// Zero is tested with signum, so a value such as 0.00 counts as zero regardless of its
		// scale.
		if (debitLocAmt.signum() == 0 && creditLocAmt.signum() == 0 && debitOriAmt.signum() == 0
				&& creditOriAmt.signum() == 0 && qty.signum() == 0) {
			return Optional.of(ResManager.loadKDString("数量、原币金额、本位币金额不允许全部为零，请检查是否录入", "AmountQtyValidator_11",
					GLApp.instance.oppluginModule()));
		}
		return Optional.empty();
	}
}
