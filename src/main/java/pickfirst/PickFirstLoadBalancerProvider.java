package pickfirst;

import io.grpc.LoadBalancerProvider;

/**
 * getPolicyName always returns "pick_first", getPriority always returns 5 and isAvailable always
 * returns true.
 */
public final class PickFirstLoadBalancerProvider extends LoadBalancerProvider {

  @Override
  public boolean isAvailable() {
    return true;
  }

  @Override
  public int getPriority() {
    return 5;
  }

  @Override
  public String getPolicyName() {
    return "pick_first";
  }

}
