/*
 * Runs the self passes over all ready notices at once: one-to-one pairs first, then multi-entry
 * sets on ori amounts, then on loc amounts, each skipping entries already paired.
 */
package kd.fi.gl.checkstatus.unit;

import java.util.List;

import kd.fi.gl.checkstatus.checkinfo.AbstractNotice;
import kd.fi.gl.checkstatus.checkinfo.NoticeCheckContext;

public class SameReceiveOrgCheckLogicUnit extends AbstractNoticeCheckLogicUnit {

    @Override
    public void excute(NoticeCheckContext checkContext) {
        List<AbstractNotice> checkDatas = checkContext.getReadyCheckDatas();
        //单方单笔对冲
        singleSelfCheck(checkDatas);
        //单方原币多笔对冲
        mulSelfOriCheck(checkDatas);
        //单方本位币多笔对冲
        mulSelfLocCheck(checkDatas);

    }
}
