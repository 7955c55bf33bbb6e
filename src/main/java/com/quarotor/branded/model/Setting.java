/*
 * Realm name and value pair from the feed's settings array, all rows replaced on every homepage
 * save; only the value can be read back.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * A named setting the station's feed sends.
 */
public class Setting extends RealmObject {

    private String settingName;
    private String settingValue;

    public void setSettingName(String settingName) {
        this.settingName = settingName;
    }

    public String getSettingValue() {
        return settingValue;
    }

    public void setSettingValue(String settingValue) {
        this.settingValue = settingValue;
    }
}
