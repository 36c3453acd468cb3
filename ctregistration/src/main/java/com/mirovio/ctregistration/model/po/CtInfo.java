/*
 * Holds CtInfoItem entries under the "ct-info" JSON key. The list starts empty, so when the key is
 * absent the getter returns an empty list, not null.
 */
package com.mirovio.ctregistration.model.po;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedList;
import java.util.List;

public class CtInfo {
    @JsonProperty("ct-info")
    private List<CtInfoItem> ctInfoItemList = new LinkedList<>();

    public List<CtInfoItem> getCtInfoItemList() {
        return ctInfoItemList;
    }

    public void setCtInfoItemList(List<CtInfoItem> ctInfoItemList) {
        this.ctInfoItemList = ctInfoItemList;
    }
}
