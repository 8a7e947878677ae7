package io.onthe.media.sdk;

/**
 * The tracker's standard events: a page view and the four reading depths of a page.
 */
public enum IoSdkStandartEvents {
    VIEW_EVENT("view"),
    READ_TOP_EVENT("read_top"),
    READ_MIDDLE_EVENT("read_middle"),
    READ_BOTTOM_EVENT("read_bottom"),
    READ_FINISHED_EVENT("read_finished");

    private final String eventString;

    IoSdkStandartEvents(String eventString) {
        this.eventString = eventString;
    }

    public String getEventString() {
        return eventString;
    }

    /**
     * Read events take their previous URL from RequireParams.getPreviousForRead.
     */
    public boolean isReadEvent() {
        return this != VIEW_EVENT;
    }
}
