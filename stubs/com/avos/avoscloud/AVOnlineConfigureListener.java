// Stands in for com.avos.avoscloud.AVOnlineConfigureListener: called with the online parameters once read.
package com.avos.avoscloud;

import org.json.JSONObject;

public interface AVOnlineConfigureListener {
    void onDataReceived(JSONObject data);
}
