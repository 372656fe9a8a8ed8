/*
 * Mutable bean with three text fields and no checks or defaults; each getter gives null until its
 * setter is called.
 */
package com.fenvora.finnsys.model;

/**
 * A note on a client: what to do, when, and its details.
 */
public class EventModel {

    private String eventName;
    /**
     * Kept as the text given; nothing here parses or checks its format.
     */
    private String eventDate;
    private String eventDescription;

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getEventDate() {
        return eventDate;
    }

    public void setEventDate(String eventDate) {
        this.eventDate = eventDate;
    }

    public String getEventDescription() {
        return eventDescription;
    }

    public void setEventDescription(String eventDescription) {
        this.eventDescription = eventDescription;
    }
}
