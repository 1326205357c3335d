package com.valrelor.beat;

/**
 * Holds one credit value as a double, fixed at construction.
 */
public class Events$CreditPolicyUpdateEvent {
    private final double credit;

    public Events$CreditPolicyUpdateEvent(double credit) {
        this.credit = credit;
    }

    public double getCredit() {
        return credit;
    }
}
