/*
 * Checks the three values gRPC's provider registry reads from a LoadBalancerProvider: the policy
 * name pick_first, priority 5, and that it is available.
 */
package pickfirst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.grpc.LoadBalancerProvider;

import org.junit.Test;

public class PickFirstLoadBalancerProviderTest {

    @Test
    public void describesAnAvailablePickFirstPolicy() {
        LoadBalancerProvider provider = new PickFirstLoadBalancerProvider();
        assertEquals("pick_first", provider.getPolicyName());
        assertEquals(5, provider.getPriority());
        assertTrue(provider.isAvailable());
    }
}
