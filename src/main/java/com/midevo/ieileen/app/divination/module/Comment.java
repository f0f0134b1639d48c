/*
 * Holds one divination comment. It is built either empty, for a new comment with a fresh
 * upper-case UUID as its commentId, or from a stored AVOS "Comment" object. In the second case the
 * "user" pointer supplies the author fields and the creation time becomes a minute-precision
 * string.
 */
package com.midevo.ieileen.app.divination.module;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.midevo.ieileen.app.common.utils.Utils;

import java.util.UUID;

/**
 * A comment on a published divination (AVOS class "Comment"). id is the commentId, avId the
 * AVOS objectId.
 */
public class Comment {

    private String id = UUID.randomUUID().toString().toUpperCase();
    private String avId;
    private String divinationId;
    private String userId;
    private String userName;
    private String content;
    private String createTime;
    private boolean isRead;

    public Comment() {
    }

    /**
     * From a saved "Comment" object whose "user" is an AVUser.
     */
    public Comment(AVObject obj) {
        // The "user" field must hold a fetched AVUser; the cast and the username and nickName
        // reads below depend on it.
        AVUser avUser = (AVUser) obj.getAVObject("user");
        avId = obj.getObjectId();
        // Replaces the random default id with the stored one.
        id = obj.getString("commentId");
        content = obj.getString("content");
        isRead = obj.getBoolean("isRead");
        // userId takes the user's login username.
        userId = avUser.getUsername();
        userName = avUser.getString("nickName");
        // Server creation time, formatted by Utils.date2String as yyyy-MM-dd HH:mm.
        createTime = Utils.date2String(obj.getCreatedAt());
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setAvId(String avId) {
        this.avId = avId;
    }

    public void setDivinationId(String divinationId) {
        this.divinationId = divinationId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean isRead) {
        this.isRead = isRead;
    }
}
