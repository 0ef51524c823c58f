package com.elletor.android.model;

/**
 * A currency with its localized name; the code is the key it was loaded under.
 */
public class LocalizedCurrency {

    private String code;

    private String name;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Has no setter here; only the code can be assigned after loading.
     */
    public String getName() {
        return name;
    }
}
