// Stands in for com.avos.avoscloud.AVInstallation: this device's "_Installation" row in the local store;
// its installation id is a random UUID kept in the store file.
package com.avos.avoscloud;

import java.util.UUID;

public class AVInstallation extends AVObject {
    static AVInstallation current;

    public AVInstallation() {
        super("_Installation");
    }

    public static AVInstallation getCurrentInstallation() {
        synchronized (AVStore.class) {
            if (current == null) {
                String id = AVStore.meta("installationId");
                if (id == null) {
                    id = UUID.randomUUID().toString();
                    AVStore.setMeta("installationId", id);
                }
                current = new AVInstallation();
                current.objectId = AVStore.find("_Installation", "installationId", id);
                current.put("installationId", id);
            }
            return current;
        }
    }

    public String getInstallationId() {
        return getString("installationId");
    }
}
