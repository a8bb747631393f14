// Stand-in for Xiaomi MiPush's MiPushCommandMessage: the result of a registration or command (none is ever sent here).
package com.xiaomi.mipush.sdk;

public class MiPushCommandMessage {
}
