/*
 * Copies each voucher's header org and period onto the redundant eorg and eperiod fields of its
 * entries. It can do this on the in-memory objects or with a batch SQL update of t_gl_voucherentry
 * by voucher id. Both entry points first call isMetaSupport, whose answer is cached, and return
 * silently when the entries entity lacks either field or the input array is empty.
 * filterPartlyLoadVouchers compares the entry count in each voucher's primary key snapshot with
 * the stored row count to find vouchers loaded with only some of their entries.
 */
package kd.fi.gl.voucher;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.ext.fi.ai.dap.cache.CacheKeyPrefix;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheHelper;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheKey;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

public class VoucherEntryRedundantService {

	private static final Log LOG = LogFactory.getLog(VoucherEntryRedundantService.class);
	/**
	 * 凭证分录核算组织字段
	 */
	private static final String ENTRY_ORG = "eorg";
	/**
	 * 凭证分录会计期间字段
	 */
	private static final String ENTRY_PERIOD = "eperiod";

    /**
     * The answer is cached locally under a key built from ACCOUNT_BOOK_VERSION, this class name
     * and the method name, so the metadata is inspected only when no cached value is found.
     */
    private static boolean isMetaSupport() {
		LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.ACCOUNT_BOOK_VERSION, VoucherEntryRedundantService.class.getName(), "isMetaSupport");
        Boolean result = LocalCacheHelper.get(cacheKey, Boolean.class);
		if (result == null) {
			DataEntityPropertyCollection voucherEntryProps = ((EntityType) EntityMetadataCache.getDataEntityType("gl_voucher").getAllEntities().get("entries")).getProperties();
			// True only when the entries entity declares both eorg and eperiod. For example, a
			// model with eorg but no eperiod yields false, and then both update methods do
			// nothing.
			result = voucherEntryProps.containsKey(ENTRY_ORG) && voucherEntryProps.containsKey(ENTRY_PERIOD);
			LocalCacheHelper.put(cacheKey, result);
		}

        return result;
    }

	/**
	 * <p>将凭证头的组织、期间写入分录对象的冗余字段。</p>
	 */
	public static void updateVoucherRedundantInfoOnDynamicObj(DynamicObject[] dataEntities) {

	    if (!isMetaSupport()) {
			return;
	    }

		if (null == dataEntities || dataEntities.length == 0) {
			return;
		}

		long tick = System.currentTimeMillis();
		for (DynamicObject entity : dataEntities) {
			// Objects whose type has no entries property are left alone, and within entries each
			// field is set only on rows whose type declares it.
			if (entity.getDynamicObjectType().getProperties().containsKey("entries")) {
				// The header ids are read once per voucher and written to every qualifying row, so
				// org 100 and period 7 land on all of that voucher's entries.
				long orgId = entity.getLong("org.id");
				long periodId = entity.getLong("period.id");
				DynamicObjectCollection entries = entity.getDynamicObjectCollection("entries");
				if (!entries.isEmpty()) {
					entries.stream().filter(x -> x.getDynamicObjectType().getProperties().containsKey(ENTRY_ORG))
							.forEach(x -> x.set(ENTRY_ORG, orgId));
					entries.stream().filter(x -> x.getDynamicObjectType().getProperties().containsKey(ENTRY_PERIOD))
							.forEach(x -> x.set(ENTRY_PERIOD, periodId));
				}
			}
		}

		LOG.info("updateVoucherRedundantInfo before cost:" + (System.currentTimeMillis() - tick));
	}

	/**
	 * <p>按凭证id直接更新数据库中全部分录的冗余字段，</p>
	 * <p>避免传入的入参是部分字段，导致更新的entry部分数据。</p>
	 */
	public static void checkAndUpdateVoucherRedundantInfo(DynamicObject[] dataEntities) {
        if (!isMetaSupport()) {
			return;
		}

		if (null == dataEntities || dataEntities.length == 0) {
			return;
		}

		long tick = System.currentTimeMillis();
		// Builds one parameter per voucher. The SQL sets the values on every stored entry row with
		// that voucher id, including rows that were not loaded into memory.
		batchUpdateEntry(Arrays.stream(dataEntities)
				.map(x -> new VoucherUpdateParam(x.getLong("id"), x.getLong("org.id"), x.getLong("period.id")))
				.collect(Collectors.toList()));

		LOG.info("updateVoucherRedundantInfo afterTransaction size: " + dataEntities.length + ", cost:" + (System.currentTimeMillis() - tick));
	}

	private static void batchUpdateEntry(List<VoucherUpdateParam> params) {

		if (!CollectionUtils.isEmpty(params)) {
			// Runs a single batch on the gl route, then clears params, so the list passed in must
			// be mutable.
			DB.executeBatch(DBRoute.of("gl"), "update t_gl_voucherentry set forgid = ? , fperiodid = ? where fid = ? ",
					params.stream().map(x -> x.build()).collect(Collectors.toList()));
			params.clear();
		}
	}

	/**
	 * Values for one voucher's entry update; build returns them as org, period, voucher id to
	 * match the placeholders of the update statement.
	 */
	private static class VoucherUpdateParam {
		private long voucherId;
		private long orgId;
		private long periodId;
		public VoucherUpdateParam(long voucherId, long orgId, long periodId) {
			this.voucherId = voucherId;
			this.orgId = orgId;
			this.periodId = periodId;
		}

		public Object[] build() {
			return new Object[]{orgId, periodId, voucherId};
		}
		public long getVoucherId() { return voucherId; }
	}

	/**
	 * Public, non-final and volatile, so it can be replaced at run time and other threads see the
	 * new value. The default returns true only when a changed business property is named
	 * period_id.
	 */
	public static volatile Predicate<DynamicObject> isChangedPeriod = x -> {
		Iterable<IDataEntityProperty> changedProperties = x.getDataEntityState().getBizChangedProperties();
		for (IDataEntityProperty ep : changedProperties) {
			if (ep.getName().equals("period_id")) {
				return true;
			}
		}
		return false;
	};

	/**
	 * Returns the vouchers whose loaded entries are fewer than the entries stored for them, for
	 * example 2 loaded out of 5 in the database. Empty input returns the shared empty set without
	 * running a query.
	 */
	public static Set<DynamicObject> filterPartlyLoadVouchers(List<DynamicObject> dataEntities) {

		if (CollectionUtils.isEmpty(dataEntities)) {
			return Collections.EMPTY_SET;
		}

		// A single grouped query counts the stored entry rows for each voucher id over the fi
		// route.
		SqlBuilder sql = new SqlBuilder();
		sql.appendIn("select fid, count(1) as cnt from t_gl_voucherentry where fid ",
				dataEntities.stream().map(x -> x.getLong("id")).collect(Collectors.toList()));
		sql.append(" group by fid ");
		Map<Long, Integer> entrySizeMap = DB.query(DBRoute.of("fi"), sql, new ResultSetHandler<Map<Long, Integer>>() {
			@Override
			public Map<Long, Integer> handle(ResultSet rs) throws Exception {
				Map<Long, Integer> result = new HashMap<>(10);
				while (rs.next()) {
					result.put(rs.getLong("fid"), rs.getInt("cnt"));
				}
				return result;
			}
		});

		Set<DynamicObject> partLoadAndPeriodChangedVids = dataEntities.stream()
				.filter(x -> {
					// A voucher without a primary key snapshot cannot be counted, so it is left
					// out of the result.
					if (null == x.getDynamicObjectType().getPkSnapshot(x)) {
						LOG.info("voucher_partly_load_with_period_change snapshot is null, skip.");
						return false;
					}

					long vid = x.getLong("id");
					// The stored count comes from entrySizeMap for this voucher id and is compared
					// with the count taken from the snapshot.
					int dbEntrySize = entrySizeMap.get(vid);
					int loadedEntrySize = countLoadEntrySize(x, x.getDynamicObjectType());
					return loadedEntrySize < dbEntrySize;
				})
				.collect(Collectors.toSet());

		return partLoadAndPeriodChangedVids;
	}

	/**
	 * For each snapshot whose table is t_gl_voucherentry, adds the Oids of the second snapshot in
	 * the list to a set, which drops repeats. If no snapshot names that table, the count is 0.
	 */
	private static int countLoadEntrySize(DynamicObject v, DynamicObjectType type) {
		List<PkSnapshot> pkSnapshots = type.getPkSnapshot(v).Snapshots;
		Set<Object> oids = new HashSet<>(1);
		for (PkSnapshot snapshot : pkSnapshots) {
			if (snapshot.TableName.equalsIgnoreCase("t_gl_voucherentry")
					// 分录表仅有父单据的一个字典可进行计数。
					&& type.getPkSnapshot((v)).Snapshots.get(1).Oids != null) {
				oids.addAll(Arrays.asList(type.getPkSnapshot((v)).Snapshots.get(1).Oids));
			}
		}

		return oids.size();
	}

	/**
	 * True when no entry of the voucher has an org or period id that differs from the given
	 * values, decided by a single exists query on gl_voucher.
	 */
	private static boolean isCheckEntryConsistent(long voucherId, long orgId, long periodId) {
		return !QueryServiceHelper.exists("gl_voucher", new QFilter[]{
				new QFilter("id", "=", voucherId),
				new QFilter("entries.eorg.id", "!=", orgId)
						.or(new QFilter("entries.eperiod.id", "!=", periodId))
		});
	}
}
