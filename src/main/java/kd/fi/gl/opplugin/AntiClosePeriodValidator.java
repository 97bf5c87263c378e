/*
 * Reopens a general-ledger period by moving the main account book back to a given period.
 * validate() reads the org id and target period id from the operation option variables. It
 * resolves the book id with fromOrgGetBook, then startAnitClosePeriod loads that book, sets its
 * current period and saves it. A failure in either step is thrown as a KDBizException with a
 * localized message rather than added as a per-entity error.
 */
package kd.fi.gl.opplugin;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class AntiClosePeriodValidator extends AbstractValidator {
   
    private OperateOption option;
    
    public AntiClosePeriodValidator(OperateOption option) {
        this.option = option;
    }
    
    @Override
    public void validate() {
       
        String org = (String)option.getVariables().get("orgid");
        String period = (String)option.getVariables().get("anitPeriod");
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        Long bookid = fromOrgGetBook(org, rootOrgId);
        startAnitClosePeriod(bookid,Long.valueOf(period));
    }
    
    private Long fromOrgGetBook(String org, long rootOrgId) {
        long bookId = 0;
        try {
            // The filter uses rootOrgId alone, and the org argument takes no part in the query.
            // The first main book returned is used, and an empty result makes get(0) throw, which
            // becomes the no-book-id error.
            QFilter qf = new QFilter("org","in",rootOrgId+"");
            QFilter isMain = new QFilter("ismainbook", "=", "1");
            DynamicObjectCollection bookid = QueryServiceHelper.query("gl_accountbook", "id", new QFilter[] {qf,isMain});
            bookId = bookid.get(0).getLong("id");
        }catch (Exception e) { 
            throw new KDBizException(ResManager.loadKDString("没有取到账簿ID", "AntiClosePeriodValidator_0", "fi-gl-opplugin", new Object[] {}));
        }
        return bookId;
    }
    
    private void startAnitClosePeriod(Long companyid , Long periodID) {
        
        try {
            DynamicObject book = BusinessDataServiceHelper.loadSingle(companyid,
                "gl_accountbook");
            // curperiod takes the period id as given and is written with BusinessDataWriter
            // against the gl_accountbook entity type. Any exception's message is appended to the
            // localized failure prefix.
            book.set("curperiod", periodID);
            BusinessDataWriter.save(EntityMetadataCache.getDataEntityType("gl_accountbook"), new DynamicObject[] {book});
          }catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("反结账失败：", "AntiClosePeriodValidator_1", "fi-gl-opplugin", new Object[] {}) + e.getMessage());
          }
    }
}
