// Stand-in for the Jiver chat SDK (com.dortarel.jia): a broadcast message of a channel (no broadcasts occur in-process).
package com.dortarel.jia.model;

public class BroadcastMessage {
}
