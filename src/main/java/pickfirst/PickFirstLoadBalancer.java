package pickfirst;

import io.grpc.LoadBalancer;

/**
 * This declares no members, so all behaviour comes from LoadBalancer.
 */
public final class PickFirstLoadBalancer extends LoadBalancer {

}
