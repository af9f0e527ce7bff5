// Stand-in for the host platform's database route. Every route leads to the one host database.
package kd.bos.db;

public class DBRoute {

    private DBRoute() {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }

    public DBRoute(String routeKey) {
    }
}
