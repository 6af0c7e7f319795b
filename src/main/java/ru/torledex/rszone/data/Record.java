/*
 * A plain holder for one call record. Every string field starts as "", so until a setter runs the
 * getters return an empty string and never null.
 */
package ru.torledex.rszone.data;

/**
 * One call record: direction ("incoming" or other), date, the other party, duration and the link
 * to the recording.
 */
public class Record {
    String callType = "";
    String date = "";
    String FIO = "";
    String timeCall = "";
    String webLink = "";

    public String getCallType() {
        return callType;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getFIO() {
        return FIO;
    }

    /**
     * A null passed here replaces the empty default, so getFIO then returns null.
     */
    public void setFIO(String FIO) {
        this.FIO = FIO;
    }

    public String getTimeCall() {
        return timeCall;
    }

    public void setTimeCall(String timeCall) {
        this.timeCall = timeCall;
    }

    public String getWebLink() {
        return webLink;
    }

    public void setWebLink(String webLink) {
        this.webLink = webLink;
    }
}
