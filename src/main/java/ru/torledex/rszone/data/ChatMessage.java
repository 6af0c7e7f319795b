/*
 * A plain holder for one chat message, filled through setters and read back through getters. It
 * does no checking, so every field except fileCount and files starts null or false until set. The
 * attachment list and fileCount are independent: setting files leaves fileCount unchanged, so
 * callers must keep the two in step.
 */
package ru.torledex.rszone.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One chat message between the manager and the client. fileCount is kept as text ("0" when the
 * message has no attachment) and files starts empty, so a new message can be shown and stored
 * without setting them.
 */
public class ChatMessage {
    private String messageId;
    private String dateString;
    /**
     * Has no setter, so it stays null and the adapter shows dateString instead.
     */
    private Date date;
    private String clientId;
    private String contactId;
    private boolean incoming;
    private String text;
    /**
     * The two read flags are separate, so marking the message read by one side leaves the other
     * side's flag as it was.
     */
    private boolean readedByClient;
    private boolean readedByManager;
    /**
     * Starts false, so a message built locally counts as unsent until setSent(true) is called.
     */
    private boolean sent;
    private String senderFIO;
    private String senderFoto;
    private String fileCount = "0";
    /**
     * The empty starting list lets callers add to getFiles() directly; after setFiles(null), those
     * callers would get null instead.
     */
    private List<MessagePhoto> files = new ArrayList<>();

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getDateString() {
        return dateString;
    }

    public void setDateString(String dateString) {
        this.dateString = dateString;
    }

    public Date getDate() {
        return date;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isReadedByClient() {
        return readedByClient;
    }

    public void setReadedByClient(boolean readedByClient) {
        this.readedByClient = readedByClient;
    }

    public boolean isReadedByManager() {
        return readedByManager;
    }

    public void setReadedByManager(boolean readedByManager) {
        this.readedByManager = readedByManager;
    }

    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public String getSenderFIO() {
        return senderFIO;
    }

    public void setSenderFIO(String senderFIO) {
        this.senderFIO = senderFIO;
    }

    public String getSenderFoto() {
        return senderFoto;
    }

    public void setSenderFoto(String senderFoto) {
        this.senderFoto = senderFoto;
    }

    public String getFileCount() {
        return fileCount;
    }

    public void setFileCount(String fileCount) {
        this.fileCount = fileCount;
    }

    /**
     * Returns the list itself, not a copy.
     */
    public List<MessagePhoto> getFiles() {
        return files;
    }

    /**
     * Stores the given list itself, so later changes the caller makes to that list also show in
     * this message.
     */
    public void setFiles(List<MessagePhoto> files) {
        this.files = files;
    }
}
