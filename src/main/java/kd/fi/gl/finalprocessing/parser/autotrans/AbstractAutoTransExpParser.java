/*
 * Base class for parsers over an auto-transfer scheme. The constructor extracts the scheme entity,
 * its entry rows and the account book from AutoTransGenVchInfo. Each subclass's parse then reads
 * only these protected fields.
 */
package kd.fi.gl.finalprocessing.parser.autotrans;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.finalprocessing.info.AutoTransGenVchInfo;
import kd.fi.gl.finalprocessing.parser.IParser;

/**
 * 解析器功能根据规则将实体数据，如单据、凭证信息等解析为可操作的对象；
 * */
public abstract class AbstractAutoTransExpParser<V> implements IParser<V> {
	
	/**
	 * Property names on the scheme and its entry rows, shared by every subclass.
	 */
	protected static final String Key_AutoTransEntry = "autotransentry";

	protected static final String Key_Rowid = "autorowid";
	protected static final String Key_OrgId = "org_id";
	protected static final String Key_BooksTypeId = "bookstype_id";
	protected static final String Key_Org = "org";
	protected static final String Key_DataType = "datasourcetype";

	protected AutoTransGenVchInfo schemeInfo;
	protected DynamicObject scheme;
	protected DynamicObjectCollection entries;
	protected AccountBookInfo accountBookInfo;

	/**
	 * Requires schemeInfo to already hold its data entity and account book, since all three fields
	 * are derived here at construction.
	 */
	public AbstractAutoTransExpParser(AutoTransGenVchInfo schemeInfo) {
		this.schemeInfo = schemeInfo;
		this.scheme = this.schemeInfo.getDataEntity();
		this.entries = scheme.getDynamicObjectCollection(Key_AutoTransEntry);
		this.accountBookInfo = this.schemeInfo.getAccountBookInfo();
	}

	@Override
	public abstract V parse();
}
