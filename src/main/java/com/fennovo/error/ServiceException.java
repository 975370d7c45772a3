/*
 * A checked exception with no message or fields of its own.
 */
package com.fennovo.error;

public class ServiceException extends Exception {
    public ServiceException() {
    }
}
