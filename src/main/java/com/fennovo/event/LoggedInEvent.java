package com.fennovo.event;

/**
 * The user has logged in.
 */
public class LoggedInEvent {
}
