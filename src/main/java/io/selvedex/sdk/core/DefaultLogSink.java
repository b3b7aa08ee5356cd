package io.selvedex.sdk.core;

/** The log sink used when the components give none: the SDK's own log. */
public class DefaultLogSink implements LogSink {
}
