package com.google.firebase.perf.network;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/*
 * Stand-in for Firebase Performance Monitoring (not served here; a monitoring service is not
 * rebuilt). The real one times the call for its reports; this one only runs it.
 */
public class FirebasePerfOkHttpClient {

    public static Response execute(Call call) throws IOException {
        return call.execute();
    }
}
