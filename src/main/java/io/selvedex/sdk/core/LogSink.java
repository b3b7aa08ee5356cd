package io.selvedex.sdk.core;

/** Where the dispatcher's log goes. */
public interface LogSink {
}
