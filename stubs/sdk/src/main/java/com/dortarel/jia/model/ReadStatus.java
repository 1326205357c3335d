// Stand-in for the Jiver chat SDK (com.dortarel.jia): a read receipt from another member (no other member is in-process).
package com.dortarel.jia.model;

public class ReadStatus {
}
