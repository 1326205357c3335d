/*
 * Unchecked exception with no message or cause; callers need not declare it.
 */
package com.valrelor.beat.exceptions;

public final class UserNotFoundException extends RuntimeException {}
