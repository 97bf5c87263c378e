/*
 * Attaches a VoucherTypeSaveValidator to this operation's validators, so each saved voucher type
 * gets its number check.
 */
package kd.fi.gl.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class VoucherTypeSaveOp extends AbstractOperationServicePlugIn
{
  public void onAddValidators(AddValidatorsEventArgs e)
  {
    e.getValidators().add(new VoucherTypeSaveValidator());
  }
}
