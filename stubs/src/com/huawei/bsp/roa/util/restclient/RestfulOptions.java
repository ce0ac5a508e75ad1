// Stand-in for the outside platform SDK: REST call options (timeout in seconds, 0 = default 60s).
package com.huawei.bsp.roa.util.restclient;

public class RestfulOptions {

    private int restTimeout;

    public int getRestTimeout() {
        return restTimeout;
    }

    public void setRestTimeout(int seconds) {
        this.restTimeout = seconds;
    }
}
