/*
 * Before saved control information is committed, deletes the gl_controlinformation rows of the
 * same voucher type for every org below the saved row's org in the default type-10 organization
 * tree. getChildOrgId walks bos_org_structure through parent links, recursing level by level and
 * keeping only orgs that are not frozen.
 */
package kd.fi.gl.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/* 保存控制信息时，
 * 删除此组织下所有下级组织在同一凭证类型下的控制信息
 */

public class ControlInformationSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// 当前保存的控制信息
		for (DynamicObject dyn : e.getDataEntities()) {
			// Each data entity drives its own deletion.
			Long voucherType = (Long) dyn.get("vouchertype_id"); 
			// The casts assume the reference ids are Long. A null org id fails when it is unboxed
			// for getChildOrgId.
			Long orgId = (Long) dyn.get("orgid_id"); 

			// 此组织下所有下级组织Id
			List<Long> childrenOrgIds = getChildOrgId("10", getOrgViewId(), orgId);

			// 筛选下级组织的控制信息
			QFilter orgIdFilter = new QFilter("orgid", "in", childrenOrgIds);
			QFilter voucherTypeFilter = new QFilter("vouchertype", "=", voucherType);

			// 删除筛选出的信息
			DeleteServiceHelper.delete("gl_controlinformation",
					new QFilter[] { voucherTypeFilter, orgIdFilter });
		}

	}


	/**
	 * 获取多维组织结构所有子节点,可以从一级到底级所有
	 * @param ovType  组织类型
	 * @param iOrgViewId 多维组织ID
	 * @param parentid 组织节点ID
	 * @return
	 */
	public List<Long> getChildOrgId(String ovType, long iOrgViewId, long parentid) {
		List<Long> childOrgs = new ArrayList<Long>();
		QFilter freezeFilter = new QFilter("isfreeze", "=", "0");//未冻结
		QFilter freezeFilter1 = new QFilter("isfreeze", "is null", null);
		// A null isfreeze counts as not frozen, the same as 0.
		freezeFilter.or(freezeFilter1);
		QFilter fovType = new QFilter("view.treetype", "=", "10");
		QFilter fisdefault = new QFilter("view.isdefault", "=", "1");//默认组织架构
		QFilter fparentId = new QFilter("parent", "=", parentid);//上级组织为父公司
		DynamicObjectCollection orgids = QueryServiceHelper.query("bos_org_structure", "org.id id",
				new QFilter[] { fovType,  fparentId, freezeFilter, fisdefault });

		// Depth-first, with one query per node: each child is added before its own descendants.
		for (DynamicObject orgid : orgids) {
			childOrgs.add(orgid.getLong("id"));
			// 递归获取此节点的孩子
			List<Long> children = getChildOrgId(ovType, iOrgViewId, orgid.getLong("id"));
			if (children != null && children.size() > 0) {
				childOrgs.addAll(children);
			}
		}
		return childOrgs;
	}

	//获取多维组织架构id
	public Long getOrgViewId(){
		QFilter defaultFilter = new QFilter("isdefault", "=", "1");
		QFilter treetypeFilter = new QFilter("treetype", "=", "10");
		DynamicObjectCollection dyncll = QueryServiceHelper.query("bos_org_viewschema", "id",
				new QFilter[] { defaultFilter, treetypeFilter });
		// Takes the first matching view. An empty result throws IndexOutOfBoundsException.
		return (Long) dyncll.get(0).get("id");
	}

}
