// Stand-in for the host platform's kd.bos.entity.report.ReportQueryParam.
package kd.bos.entity.report;

public class ReportQueryParam {

    private FilterInfo filter;

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }

    public FilterInfo getFilter() {
        return filter;
    }
}
