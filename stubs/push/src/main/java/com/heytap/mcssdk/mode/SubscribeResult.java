// Stand-in for OPPO's Heytap push SubscribeResult: an alias or tag the service reports (none is ever sent here).
package com.heytap.mcssdk.mode;

public class SubscribeResult {
}
