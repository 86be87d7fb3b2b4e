package su.selritix.app;

import android.content.res.Resources;

public class Static {
    public static final String LOG_TAG = "selritix";

    // The quiz server; by default the stand-in in stubs/ApiServer.java on this machine.
    public static String API_URL = "http://localhost:8080/";

    public static int dpToPx(int dp) {
        // Rounds to the nearest pixel. At density 2.625, 10 dp is 26.25, which gives 26.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
