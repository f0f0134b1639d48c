package com.midevo.ieileen.app.marshal.model;

import java.util.List;

/**
 * 页索引 (…/pageInfo.js): one PageInfo per pageN.js of the same folder.
 */
public class Pages {
    private List<PageInfo> pageInfo;

    public List<PageInfo> getPageInfo() {
        return pageInfo;
    }

}
