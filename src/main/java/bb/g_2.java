package bb;

/**
 * A load balancer built by a provider. No member is used.
 */
public abstract class g_2 {

}
