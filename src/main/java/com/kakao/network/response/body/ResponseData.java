package com.kakao.network.response.body;

public final class ResponseData {
    public final int httpStatusCode;
    public final String responseString;

    public ResponseData(int statusCode, String resp) {
        this.httpStatusCode = statusCode;
        this.responseString = resp;
    }

    public final int getHttpStatusCode() {
        return httpStatusCode;
    }

    public final String getResponseString() {
        return responseString;
    }

    @Override
    public final String toString() {
        return "ResponseData { httpStatusCode=" + httpStatusCode +
                ", responseString=" + responseString + "}";
    }
}
