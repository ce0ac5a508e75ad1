// Stand-in for the outside platform SDK: HTTP status and body of a REST call.
package com.huawei.bsp.roa.util.restclient;

public class RestfulResponse {

    private final int status;
    private final String responseContent;

    public RestfulResponse(int status, String responseContent) {
        this.status = status;
        this.responseContent = responseContent;
    }

    public int getStatus() {
        return status;
    }

    public String getResponseContent() {
        return responseContent;
    }
}
