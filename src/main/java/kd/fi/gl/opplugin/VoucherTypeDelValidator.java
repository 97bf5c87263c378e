/*
 * Binds a validator under a localized delete operation name to gl_vouchertype; its validate body
 * is empty, so it adds no messages.
 */
package kd.fi.gl.opplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;

public class VoucherTypeDelValidator extends AbstractValidator
{
  public VoucherTypeDelValidator()
  {
    setOperationName(ResManager.loadKDString("凭证类型删除 ", "VoucherTypeDelValidator_0", "fi-gl-opplugin", new Object[0]));
    setEntityKey("gl_vouchertype");
  }

  public void validate()
  {
  }
}
