/*
 * Extends Volley's JsonObjectRequest. getHeaders adds the Basic Authorization header on top of the
 * parent's headers. showDialog opens a ProgressDialog held in a field, and deliverResponse or
 * deliverError dismisses it before passing the result on. Call showDialog before the result can
 * arrive; a dialog opened after delivery is only closed by cancelling it.
 */
package com.midevo.ieileen.app.common.model;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.midevo.ieileen.app.Api;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * JSON request of the user web API: sends the Basic Authorization header and can show a progress
 * dialog that closes when the response or the error arrives (cancelling the dialog cancels the
 * request).
 */
public class JsonObjectBaseAuthRequest extends JsonObjectRequest {

    private ProgressDialog dialog;

    public JsonObjectBaseAuthRequest(int method, String url, JSONObject jsonRequest,
                                     Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    public JsonObjectBaseAuthRequest(String url, JSONObject jsonRequest,
                                     Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(url, jsonRequest, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The headers are copied into a fresh HashMap so that put works even when the base map is
        // unmodifiable. An Authorization entry from the parent is overwritten.
        Map<String, String> headers = new HashMap<String, String>(super.getHeaders());
        headers.put("Authorization", Api.BASIC_AUTH);
        return headers;
    }

    public void showDialog(Context context, int titleId, int messageId, boolean cancelable) {
        showDialog(context, context.getString(titleId), context.getString(messageId), cancelable);
    }

    public void showDialog(Context context, String title, String message, boolean cancelable) {
        // The progress is indeterminate. When cancelable is true, dismissing the dialog by Back
        // fires onCancel, which cancels the request, and Volley then delivers neither response nor
        // error.
        dialog = ProgressDialog.show(context, title, message, true, cancelable,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        cancel();
                    }
                });
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // The dialog is gone before the listener runs, so a listener that opens another dialog or
        // leaves the screen does not race with it.
        dismissDialog();
        super.deliverResponse(response);
    }

    @Override
    public void deliverError(VolleyError error) {
        dismissDialog();
        super.deliverError(error);
    }

    private void dismissDialog() {
        // dialog stays null when showDialog was never called; the isShowing check skips a dialog
        // already closed by cancelling.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
