package pickfirst;

import bb.b_2;

/**
 * a always returns "pick_first", b always returns 5 and c always returns true.
 */
public final class PickFirstLoadBalancerProvider extends b_2 {

  @Override
  public boolean c() {
    return true;
  }

  @Override
  public int b() {
    return 5;
  }

  @Override
  public String a() {
    return "pick_first";
  }

}
