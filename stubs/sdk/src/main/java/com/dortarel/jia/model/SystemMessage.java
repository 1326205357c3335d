// Stand-in for the Jiver chat SDK (com.dortarel.jia): a system message of a channel (no system messages occur in-process).
package com.dortarel.jia.model;

public class SystemMessage {
}
