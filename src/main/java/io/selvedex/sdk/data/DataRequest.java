package io.selvedex.sdk.data;

/**
 * A write to the SDK's data registry, handed to {@link io.selvedex.sdk.disabled.SdkApi#putDataRegistry}.
 */
public class DataRequest {
}
