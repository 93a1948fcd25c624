package com.brinedor.adcommon.entity.config;

import java.util.List;

/**
 * The ad config: the app version it is for, and its ad positions.
 */
public class ConfigBean {
    private String version;
    private List<AdBean> list;

    public String getVersion() {
        return version;
    }

    public List<AdBean> getList() {
        return list;
    }

    public static class AdBean {
        /** The ad position's name. */
        String position;
        /** The ad type, a key of AdManager's layouts. */
        int type;
    }
}
