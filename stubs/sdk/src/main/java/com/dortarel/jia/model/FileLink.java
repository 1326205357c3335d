// Stand-in for the Jiver chat SDK (com.dortarel.jia): a file shared in a channel (file sharing is not offered in-process).
package com.dortarel.jia.model;

public class FileLink {
}
