package su.selritix.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * Posts a JSON request to the quiz server; the answer reaches the callback off the UI thread.
 */
public class NetworkController {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * One client is shared by every instance, so all requests share its connection and thread
     * pools.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private final Context context;
    private final JSONObject json;
    private final Callback callback;

    public NetworkController(Context context, JSONObject json, Callback callback) {
        this.context = context;
        this.json = json;
        this.callback = callback;
    }

    /**
     * Without a network connection the callback gets onFailure(null, null) at once and no call is
     * made, so null is returned.
     */
    public Call execute() throws IOException {
        // A missing active network and one that is not yet connected both count as offline.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            // Both arguments are null here, so a callback must not dereference the call or the
            // exception.
            callback.onFailure(null, null);
            return null;
        }
        Request request = new Request.Builder()
                .url(Static.API_URL)
                .post(RequestBody.create(JSON, json.toString()))
                .build();
        Call call = client.newCall(request);
        // enqueue returns at once; OkHttp runs the request and the callback on its own threads.
        call.enqueue(callback);
        // Returned so that the request in flight can be cancelled.
        return call;
    }
}
