// Stand-in for the outside platform SDK: REST call options (timeout in milliseconds, 0 = default 60000).
package com.huawei.bsp.roa.util.restclient;

public class RestfulOptions {

    private int restTimeout;

    public int getRestTimeout() {
        return restTimeout;
    }

    public void setRestTimeout(int millis) {
        this.restTimeout = millis;
    }
}
