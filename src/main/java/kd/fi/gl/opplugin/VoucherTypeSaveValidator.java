/*
 * For each voucher type being saved, trims the number and writes the trimmed value back to the
 * entity. It passes the entity and a map holding that number to OperationUtil.isRepetition. Any
 * non-blank message returned is recorded as a fatal error.
 */
package kd.fi.gl.opplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.gl.util.OperationUtil;

public class VoucherTypeSaveValidator extends AbstractValidator
{
  public static final String COMPANY = "company";
  public static final String NUMBER = "number";
  public static final String NAME = "name";
  public static final String ISDEFAULT = "isdefault";

  public VoucherTypeSaveValidator()
  {
    setEntityKey("gl_vouchertype");
    setOperationName(ResManager.loadKDString("凭证类型保存", "VoucherTypeSaveValidator_0", "fi-gl-opplugin", new Object[0]));
  }

  public void validate()
  {
    for (ExtendedDataEntity dataEntity : this.dataEntities) {
      Map map = new HashMap();
      String number = dataEntity.getDataEntity().getString("number").trim();
      map.put("number", number);

      // The trimmed number is written back so the duplicate check and the stored record use the
      // same value; " 01 " is checked and saved as "01".
      dataEntity.getDataEntity().set("number", number);
      String errorMess = OperationUtil.isRepetition(dataEntity.getDataEntity(), map);
      // A null or blank result means no duplicate, so no message is added.
      if (!StringUtils.isBlank(errorMess))
        addMessage(dataEntity, errorMess, ErrorLevel.FatalError);
    }
  }
}
