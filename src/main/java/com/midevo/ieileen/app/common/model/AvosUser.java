/*
 * A plain subclass of AVUser that only declares private fields for account, verification, session
 * and app-specific reading data; it adds no methods, so nothing in this class reads or writes
 * these fields.
 */
package com.midevo.ieileen.app.common.model;

import com.avos.avoscloud.AVUser;

import java.util.Date;

public class AvosUser extends AVUser {

    private Date createdAt;

    private Object authData;

    private Date updatedAt;

    private String objectId;

    private String salt;

    private String mobilePhoneNumber;

    private boolean importFromParse;

    private boolean mobilePhoneVerified;

    private String iEileen_TYM_UnderLine;

    private String iEileen_TYM_BookMark;

    private String email;

    private int iEileen_TYM_FontSize;

    private String iEileen_TYM_NovelReadProgress;

    private String username;

    private String sessionToken;

    private String io_yuedu_iEileen_tymPurchase;

    private String password;

    private String nickName;

    private boolean emailVerified;

}
