/*
 * Runs an asynchronous GET through one OkHttpClient shared by all instances and hands the body or
 * an error text to a listener on the main thread. Every outcome goes through post(), including a
 * URL the request builder rejects. post() reads the listener only when the posted task runs, so a
 * listener set right after get() still gets the result.
 */
package com.vallalio.base;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One GET request whose answer comes back on the main thread to the listener, which may be set
 * after get() is called.
 */
public class OkHttpUtils {

	private static final OkHttpClient client = new OkHttpClient();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OKHttpGetListener listener;

	public void get(String url) {
		Request request;
		try {
			request = new Request.Builder().url(url).build();
		} catch (IllegalArgumentException e) {
			// A URL the builder rejects is reported like a network failure, posted to the main
			// thread rather than delivered inline.
			post(false, e.toString());
			return;
		}
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				post(false, e.toString());
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// The body is read before the status check so that error answers keep their text;
				// for example, a 404 with body "missing" is reported as "404 missing".
				String body = response.body().string();
				if (response.isSuccessful()) {
					post(true, body);
				} else {
					post(false, response.code() + " " + body);
				}
			}
		});
	}

	private void post(final boolean success, final String text) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// With no listener set when the task runs, the result is dropped.
				if (listener == null) {
					return;
				}
				if (success) {
					listener.success(text);
				} else {
					listener.error(text);
				}
			}
		});
	}

	public void setOnOKHttpGetListener(OKHttpGetListener listener) {
		this.listener = listener;
	}

	public interface OKHttpGetListener {
		void success(String response);

		void error(String error);
	}
}
