// Stand-in for the Meizu push SDK's PushSwitchStatus: a status the receiver is given (none is ever sent here).
package com.meizu.cloud.pushsdk.platform.message;

public class PushSwitchStatus {
}
