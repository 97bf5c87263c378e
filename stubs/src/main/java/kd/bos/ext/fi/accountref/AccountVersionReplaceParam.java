// Stand-in for the host platform's kd.bos.ext.fi.accountref.AccountVersionReplaceParam.
package kd.bos.ext.fi.accountref;

import kd.bos.dataentity.entity.DynamicObject;

/** Arguments of an account-version lookup; the lookup across account tables fills the default assist values. */
public class AccountVersionReplaceParam {
    final long orgId;
    final long acctMasterId;
    final long accountTableId;
    final long curAccountTableId;
    final String accountNumber;
    final DynamicObject period;
    final long bookTypeId;
    final DynamicObject oldAccount;
    AssGrpDefaultVal assgrpDefVal;

    /** The last argument is not used by the stand-in. */
    public AccountVersionReplaceParam(long orgId, long acctMasterId, long accountTableId, long curAccountTableId, String accountNumber,
            DynamicObject period, long bookTypeId, DynamicObject oldAccount, long reserved) {
        this.orgId = orgId;
        this.acctMasterId = acctMasterId;
        this.accountTableId = accountTableId;
        this.curAccountTableId = curAccountTableId;
        this.accountNumber = accountNumber;
        this.period = period;
        this.bookTypeId = bookTypeId;
        this.oldAccount = oldAccount;
    }

    public AssGrpDefaultVal getAssgrpDefVal() {
        return assgrpDefVal;
    }
}
