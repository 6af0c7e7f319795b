package ru.torledex.rszone.data;

/**
 * A file URL of a document under moderation, and whether it is to be shown to the client.
 */
public class ImagesSendURL {
    String url = "";
    boolean send;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isSend() {
        return send;
    }

    public void setSend(boolean send) {
        this.send = send;
    }
}
