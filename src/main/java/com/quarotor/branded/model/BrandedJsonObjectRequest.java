package com.quarotor.branded.model;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * A JSON request of the app, made for the context that sends it.
 */
public class BrandedJsonObjectRequest extends JsonObjectRequest {

    public BrandedJsonObjectRequest(Context context, int method, String url, JSONObject jsonRequest,
                                    Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Volley hands the listener the body parsed as a JSONObject; a null jsonRequest sends no
        // body.
        super(method, url, jsonRequest, listener, errorListener);
    }
}
