package com.ss.union.gamecommon.netlib;

/**
 * One name/value pair of a form post.
 */
public class NetParam {

    private final String name;
    private final String value;

    public NetParam(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
