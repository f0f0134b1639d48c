/*
 * Plain bean for one divination, with no logic beyond its defaults. A new instance gets a random
 * upper-case UUID id, counts as read, has isPublished and isEileen false and has orderNo 0. Stored
 * records are loaded by setting each field, with setId replacing the random id.
 */
package com.midevo.ieileen.app.divination.module;

import java.util.UUID;

/**
 * One divination: the question, the three decks (pais), the round scores and grades (result) and
 * the master answer. Kept in the SQLite table "divination" and the AVOS class "Divination".
 * id is the divination_id shared by both, avId the AVOS objectId.
 */
public class Divination {

    /**
     * Random UUID of 8-4-4-4-12 hex digits in upper case; setId replaces it for stored records.
     */
    private String id = UUID.randomUUID().toString().toUpperCase();
    private String avId;
    private String userId;
    private String userName;
    /**
     * The decks, the round scores and the grades are each held as one String, so their encoding
     * belongs to the code that writes and parses them.
     */
    private String pais;
    private String scores;
    private String result;
    private String question;
    private String masterAnswer;
    private String tip;
    private String createDate;
    private boolean isPublished;
    private boolean isEileen;
    /** False once a comment arrives that the owner has not seen. */
    private boolean isRead = true;
    private int orderNo;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Null until an AVOS object id has been set.
     */
    public String getAvId() {
        return avId;
    }

    public void setAvId(String avId) {
        this.avId = avId;
    }

    public String getUserId() {
        return userId;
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

    public String getPais() {
        return pais;
    }

    public void setPais(String pais) {
        this.pais = pais;
    }

    public String getScores() {
        return scores;
    }

    public void setScores(String scores) {
        this.scores = scores;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getMasterAnswer() {
        return masterAnswer;
    }

    public void setMasterAnswer(String masterAnswer) {
        this.masterAnswer = masterAnswer;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public boolean isPublished() {
        return isPublished;
    }

    public void setPublished(boolean isPublished) {
        this.isPublished = isPublished;
    }

    public boolean isEileen() {
        return isEileen;
    }

    public void setEileen(boolean isEileen) {
        this.isEileen = isEileen;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean isRead) {
        this.isRead = isRead;
    }

    public int getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(int orderNo) {
        this.orderNo = orderNo;
    }
}
