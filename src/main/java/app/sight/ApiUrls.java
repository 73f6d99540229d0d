package app.sight;

public class ApiUrls {
    public static String tourListUrl() {
        String baseUrl = "https://app.example/api/1_0";
        // Asks the tour list endpoint to include each tour's sights.
        return baseUrl + "/tour/all" + "?sights=true";
    }
}
