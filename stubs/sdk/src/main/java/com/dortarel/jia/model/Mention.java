// Stand-in for the Jiver chat SDK (com.dortarel.jia): a mention of the signed-in user (no mentions occur in-process).
package com.dortarel.jia.model;

public class Mention {
}
