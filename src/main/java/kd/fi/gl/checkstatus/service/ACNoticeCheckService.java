/*
 * Configures the shared check service for these notices. It wraps not-yet-checked records as
 * ACNoticeEntity, builds the list of check units for each check type, and supplies the table,
 * entity and log entity names. It also supplies the one-to-many flag and the starting
 * local-currency flag.
 */
package kd.fi.gl.checkstatus.service;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.checkstatus.checkinfo.ACNoticeEntity;
import kd.fi.gl.checkstatus.checkinfo.AbstractNotice;
import kd.fi.gl.checkstatus.unit.AbstractNoticeCheckLogicUnit;
import kd.fi.gl.checkstatus.unit.DapCheckLogicUnit;
import kd.fi.gl.checkstatus.unit.SameReceiveOrgCheckLogicUnit;
import kd.fi.gl.checkstatus.unit.SameVchAndROrgCheckLogicUnit;
import kd.fi.gl.checkstatus.unit.TimeSequenceCheckLogicUnit;
import kd.fi.gl.checkstatus.unit.VoucherAgainstCheckLogicUnit;
import kd.fi.gl.util.SystemParamHelper;

/**
 * 应收应付通知单勾稽服务
 */
public class ACNoticeCheckService extends AbstractNoticeCheckService {
    @Override
    protected List<AbstractNotice> convertToAbstractNoticeWithOutChecked(DynamicObject[] allNotices) {
        // Only records with checkstatus "0" are wrapped; records with any other status, such as
        // "1", are dropped.
        return Stream.of(allNotices).filter(x -> "0".equals(x.getString("checkstatus")))
                .map(ACNoticeEntity::new)
                .collect(Collectors.toList());
    }

    @Override
    protected List<AbstractNoticeCheckLogicUnit> getLogicUnits(String checkType) {
        // Units are added in the order listed, and a new list is built on every call.
        List<AbstractNoticeCheckLogicUnit> units = new ArrayList<>();
        switch (checkType) {
            case "checktype_manual":
                units.add(new SameVchAndROrgCheckLogicUnit());
                units.add(new SameReceiveOrgCheckLogicUnit());
                units.add(new TimeSequenceCheckLogicUnit());
                break;
            case "checktype_auto":
                units.add(new SameVchAndROrgCheckLogicUnit());
                units.add(new SameReceiveOrgCheckLogicUnit());
                units.add(new DapCheckLogicUnit());
                units.add(new VoucherAgainstCheckLogicUnit());
                units.add(new TimeSequenceCheckLogicUnit());
                break;
            // Semi-auto uses only the two units that the auto type adds in its middle.
            case "checktype_semi_auto":
                units.add(new DapCheckLogicUnit());
                units.add(new VoucherAgainstCheckLogicUnit());
                break;
            // An unknown check type yields an empty list. A null check type throws
            // NullPointerException at the switch.
            default:
        }
        return units;
    }

    @Override
    protected String getEntityDbTableName() {
        return "t_gl_acnotice";
    }

    @Override
    protected String getLogEntityName() {
        return "gl_acnotice_relation";
    }

    @Override
    protected boolean getMulCheckEnable(String checkType) {
        // One-to-many matching is allowed for manual and semi-auto runs, but not for auto runs.
        return "checktype_manual".equals(checkType)
                || "checktype_semi_auto".equals(checkType);
    }

    @Override
    protected boolean getInitLocCurrencyCheckEnable(long excuteOrgId) {
        // A positive org id reads the same parameter that ACNoticeEntity.isLocCheckEnable uses,
        // with false as the default. A zero or negative id enables local-currency checking.
        if (excuteOrgId > 0) {
            return SystemParamHelper.getBooleanParam("acnloccurenbale", excuteOrgId, false);
        } else {
            return true;
        }
    }

    @Override
    protected String getEntityName() {
        return "gl_acnotice";
    }

}
