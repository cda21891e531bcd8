package com.veltevex.hitin;

public interface ShoutcastInfoListener {
    void onShoutcastInfo(ShoutcastInfo info);

    /**
     * The lookup of url failed: -1 the status page could not be fetched, -3 it could not be read.
     */
    void onError(String url, int code);
}
