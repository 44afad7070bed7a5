package pickfirst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bb.b_2;

import org.junit.Test;

public class PickFirstLoadBalancerProviderTest {

    @Test
    public void describesAnAvailablePickFirstPolicy() {
        b_2 provider = new PickFirstLoadBalancerProvider();
        assertEquals("pick_first", provider.a());
        assertEquals(5, provider.b());
        assertTrue(provider.c());
    }
}
