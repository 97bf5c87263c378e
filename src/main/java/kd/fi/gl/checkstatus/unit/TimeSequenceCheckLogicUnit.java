/*
 * Sorts the ready notices by date in place and then runs the both-side passes, so each send is
 * offered receives in date order and pairs with the earliest one that matches.
 */
package kd.fi.gl.checkstatus.unit;

import java.util.Comparator;
import java.util.List;

import kd.fi.gl.checkstatus.checkinfo.AbstractNotice;
import kd.fi.gl.checkstatus.checkinfo.NoticeCheckContext;

public class TimeSequenceCheckLogicUnit extends AbstractNoticeCheckLogicUnit {

    @Override
    protected void excute(NoticeCheckContext checkContext) {
        List<AbstractNotice> readyCheckDatas = checkContext.getReadyCheckDatas();

        //按日期排序
        readyCheckDatas.sort(Comparator.comparing(AbstractNotice::getDate));

        singleBothCheck(readyCheckDatas);
        //多借多贷
        mulBothOriCheck(readyCheckDatas);
        mulBothLocCheck(readyCheckDatas);
    }
}
