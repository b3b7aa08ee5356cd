package io.selvedex.sdk.push;

/** Properties of a big-text push. */
public class BigTextPushProperties {
}
