// Stand-in for the host platform's kd.bos.ext.fi.fcm.mservice.CheckItemDetail.
package kd.bos.ext.fi.fcm.mservice;

/** A close-period check item: its name, icon and the view that lists what it found. */
public class CheckItemDetail {
    private final String name;
    private final String customizeIcon;
    private final String onlineViewId;

    public CheckItemDetail(String name, String customizeIcon, String onlineViewId) {
        this.name = name;
        this.customizeIcon = customizeIcon;
        this.onlineViewId = onlineViewId;
    }

    public String getName() {
        return name;
    }

    public String getCustomizeIcon() {
        return customizeIcon;
    }

    public String getOnlineViewId() {
        return onlineViewId;
    }
}
