package io.selvedex.sdk.domain.model;

/** The server's answer to a login or logout. */
public class Response {
}
