/*
 * A checked exception; when it is a request's failure cause, AddToCollectionCallback shows the
 * owner-specific message.
 */
package com.fennovo.error;

public class NotOwnerException extends Exception {
    public NotOwnerException() {
    }
}
