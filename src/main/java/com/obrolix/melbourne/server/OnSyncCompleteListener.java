/*
 * Callback interface that receives a completed sync's JSON data and status code.
 */
package com.obrolix.melbourne.server;

import org.json.JSONObject;

public interface OnSyncCompleteListener {

    public void onSyncComplete(JSONObject data, int statusCode);

}
