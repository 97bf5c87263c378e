/*
 * During a voucher-type delete, this collects the id of every voucher type being deleted. It then
 * deletes the gl_controlinformation records whose vouchertype is one of those ids, so their
 * control rows go with them.
 */
package kd.fi.gl.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class VoucherTypeDelOp extends AbstractOperationServicePlugIn
{
  public void beginOperationTransaction(BeginOperationTransactionArgs e)
  {
    DynamicObject[] voucherTypes = e.getDataEntities();
    List ids = new ArrayList();
    // With no entities, ids stays empty and the query below still runs with that empty list.
    if ((voucherTypes != null) && (voucherTypes.length > 0)) {
      for (DynamicObject voucherType : voucherTypes) {
        long pkvt = voucherType.getLong("id");
        ids.add(Long.valueOf(pkvt));
      }
    }
    List objs = QueryServiceHelper.queryPrimaryKeys("", "gl_controlinformation", new QFilter("vouchertype", "in", ids).toArray(), null, -1);
    // The delete is issued only when at least one matching control record was found.
    if ((objs != null) && (objs.size() > 0))
      DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("gl_controlinformation"), objs.toArray());
  }
}
