/*
 * Works out the number for an account book, preferring the number generated by the
 * "gl_accountbook" code rule for the book and its org, and otherwise falling back to the org and
 * books type numbers.
 */
package kd.fi.gl.util;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class AccountBookUtil {

    public static String getAccountBookNumber(String orgNumber, String booksTypeNumber, DynamicObject accountBook) {
        // 通过组织ID得到编码
        DynamicObject orgObj = accountBook.getDynamicObject("org");
        String orgId = null;
        if (orgObj != null) {
            orgId = Long.valueOf(orgObj.getLong("id")).toString();
        }
        // Fallback example: org "100" and books type "01" give "100@01"; orgId stays null when the
        // book has no org.
        String accountBookNumber = orgNumber + "@" + booksTypeNumber;
        CodeRuleInfo coderule = CodeRuleServiceHelper.getCodeRule("gl_accountbook", accountBook, orgId);
        if (coderule != null) {
            accountBookNumber = CodeRuleServiceHelper.getNumber("gl_accountbook", accountBook, orgId);
        }
        return accountBookNumber;
    }
}
