package com.veltevex.hitin;

/**
 * How podcast episodes are played: streamed, or downloaded first.
 */
public enum StreamType {
    STREAM,
    DOWNLOAD
}
