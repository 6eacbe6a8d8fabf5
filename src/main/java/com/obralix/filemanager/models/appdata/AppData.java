/*
 * Entity for one APP_DATA row: a package name used as the key and a text value stored with it.
 * from builds a filled instance in one call, and AppDataDao reads and writes it through the
 * getters and setters.
 */
package com.obralix.filemanager.models.appdata;

/**
 * Data kept for one installed package (its app name), one row of APP_DATA.
 */
public class AppData {
    private String packagename;
    private String data;

    public static AppData from(String packageName, String data) {
        AppData appData = new AppData();
        appData.packagename = packageName;
        appData.data = data;
        return appData;
    }

    public String getPackagename() {
        return packagename;
    }

    public void setPackagename(String packagename) {
        this.packagename = packagename;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
