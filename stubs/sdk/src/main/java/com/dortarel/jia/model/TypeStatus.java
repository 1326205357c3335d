// Stand-in for the Jiver chat SDK (com.dortarel.jia): who started or stopped typing.
package com.dortarel.jia.model;

public class TypeStatus {
    private final String userId;

    public TypeStatus(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
