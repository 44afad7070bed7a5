// Stand-in for gRPC's io.grpc.LoadBalancerProvider (grpc-api). The served grpc-api also declares
// newLoadBalancer(Helper) abstract, which the vendored PickFirstLoadBalancerProvider does not
// implement, so it cannot build against the real class. Only the members it overrides are here.
package io.grpc;

/**
 * A load-balancing policy provider: getPolicyName names the policy, getPriority ranks it among
 * providers of the same policy, and isAvailable tells whether it can be used.
 */
public abstract class LoadBalancerProvider {

  public abstract boolean isAvailable();

  public abstract int getPriority();

  public abstract String getPolicyName();

}
