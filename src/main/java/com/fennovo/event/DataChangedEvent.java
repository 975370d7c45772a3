package com.fennovo.event;

/**
 * A setting that changes how data is shown (such as the distance unit) has changed.
 */
public class DataChangedEvent {
}
