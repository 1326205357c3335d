// Stand-in for the Jiver chat SDK (com.dortarel.jia; its host cannot be had): an error with its code.
package com.dortarel.jia;

public class JiverException extends Exception {
    private final int code;

    public JiverException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
