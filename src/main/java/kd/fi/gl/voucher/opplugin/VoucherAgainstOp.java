/*
 * Operation plugin for the against action on vouchers. It registers VoucherAgainstValidator and
 * extends the load list with the header fields and the entry fields that the operation reads.
 */
package kd.fi.gl.voucher.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.gl.voucher.validate.VoucherAgainstValidator;

public class VoucherAgainstOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Header fields added to the load list, including posting, check and status flags, local
		// amounts and source information.
		List<String> keys = e.getFieldKeys();
		keys.add("ispost");
		keys.add("period");
		keys.add("book");
		keys.add("booktype");
		keys.add("description");
		keys.add("vouchertype");
		keys.add("bookeddate");
		keys.add("bizdate");
		keys.add("sourcetype");
		keys.add("vdescription");
		keys.add("creator");
		keys.add("mainstatus");
		keys.add("suppstatus");
		keys.add("debitlocamount");
		keys.add("creditlocamount");
		keys.add("ischeck");
		keys.add("sourcebill");
		keys.add("localcur");
		keys.add("bookeddate");
		keys.add("bizdate");
		keys.add("voucherbatch");
		keys.add("attachment");
		keys.add("sourcesys");
		keys.add("sourcebilltype");

		// 查询凭证分录的字段
		keys.add("entries.localrate");
		keys.add("entries.seq");
		keys.add("entries.edescription");
		keys.add("entries.account");
		keys.add("entries.account.dc");
		keys.add("entries.currency");
		keys.add("entries.measureunit");
		keys.add("entries.oriamount");
		keys.add("entries.creditori");
		keys.add("entries.creditlocal");
		keys.add("entries.debitori");
		keys.add("entries.debitlocal");
		keys.add("entries.expiredate");
		keys.add("entries.businessnum");
		keys.add("entries.quantity");
		keys.add("entries.assgrp");
		keys.add("entries.entrydc");
		keys.add("entries.price");
		keys.add("entries.maincfitem");
		keys.add("entries.maincfassgrp");
		keys.add("entries.maincfamount");
		keys.add("entries.suppcfitem");
		keys.add("entries.suppcfamount");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// Adds the validator straight to the list from getValidators, without calling super.
		e.getValidators().add(new VoucherAgainstValidator());
	}
}
