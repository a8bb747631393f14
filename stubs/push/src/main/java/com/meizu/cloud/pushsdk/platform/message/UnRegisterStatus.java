// Stand-in for the Meizu push SDK's UnRegisterStatus: a status the receiver is given (none is ever sent here).
package com.meizu.cloud.pushsdk.platform.message;

public class UnRegisterStatus {
}
