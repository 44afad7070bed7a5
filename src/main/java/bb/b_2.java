package bb;

/**
 * A load-balancing policy provider: a names the policy, b gives its priority among providers of
 * the same policy, and c tells whether it can be used.
 */
public abstract class b_2 {

  public abstract String a();

  public abstract int b();

  public abstract boolean c();

}
