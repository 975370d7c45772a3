package com.fennovo.event;

/**
 * The user has logged out.
 */
public class LoggedOutEvent {
}
