// Stand-in for the host platform's kd.bos.db.DBRoute: every route names the one embedded database.
package kd.bos.db;

public class DBRoute {

    public static final DBRoute basedata = new DBRoute("basedata");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
