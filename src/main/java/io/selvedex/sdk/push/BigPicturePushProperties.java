package io.selvedex.sdk.push;

/** Properties of a big-picture push. */
public class BigPicturePushProperties {
}
