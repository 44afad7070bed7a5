// Stand-in for gRPC's io.grpc.LoadBalancer (grpc-api). The served class declares
// handleNameResolutionError and shutdown abstract, which the vendored PickFirstLoadBalancer does
// not implement, so it cannot build against the real class. No member is used.
package io.grpc;

/**
 * A load balancer built by a provider.
 */
public abstract class LoadBalancer {

}
