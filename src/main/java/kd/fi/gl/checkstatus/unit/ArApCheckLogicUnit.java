/*
 * Its excute step does nothing, so doAction records no pairings.
 */
package kd.fi.gl.checkstatus.unit;

import kd.fi.gl.checkstatus.checkinfo.NoticeCheckContext;

public class ArApCheckLogicUnit extends AbstractNoticeCheckLogicUnit {

    @Override
    protected void excute(NoticeCheckContext checkContext) {
    }
}
