package pickfirst;

import bb.g_2;

/**
 * This declares no members, so all behaviour comes from g_2.
 */
public final class PickFirstLoadBalancer extends g_2 {

}
