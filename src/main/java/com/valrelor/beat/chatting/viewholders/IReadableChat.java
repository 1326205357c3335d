/*
 * Lets the adapter push a message's read flag into any holder showing it.
 */
package com.valrelor.beat.chatting.viewholders;

public interface IReadableChat {
    void setReadStatus(boolean isRead);
}
