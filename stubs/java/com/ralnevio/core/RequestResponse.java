package com.ralnevio.core;

/**
 * Stand-in for the maker's Core API class, which is not served: only the public fields that
 * com.ralnevio.common.http.RequestResponseData copies to and from.
 */
public class RequestResponse {
    public int command;
    public byte[] buffer;
    public byte[] json;
}
