/*
 * Declares an empty final class in this package, with no fields or methods.
 */
package io.github.dallevio.android;

public final /* synthetic */ class FlyaAiActivity$$ExternalSyntheticBackportWithForwarding0 {
}
