package app.sight;

public class ApiUrls {
    /** The API's base URL; the system property api.base.url points the app at another server. */
    public static String baseUrl() {
        return System.getProperty("api.base.url", "https://app.example/api/1_0");
    }

    public static String tourListUrl() {
        String baseUrl = baseUrl();
        // Asks the tour list endpoint to include each tour's sights.
        return baseUrl + "/tour/all" + "?sights=true";
    }
}
