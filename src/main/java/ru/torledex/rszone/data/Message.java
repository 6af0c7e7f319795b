/*
 * Holds one message in memory: its identifiers, the client, contract, stage and type it belongs
 * to, its original and modified text, a date, two photo lists, and flags for sending, drafts,
 * large-file upload and errors. Callers fill it through the setters and read it through the
 * getters, and no setter checks or copies its argument. toBundle flattens this state into an
 * Android Bundle under the BUNDLE_KEY constants, so any code that rebuilds a message must read the
 * same keys with the matching value types.
 */
package ru.torledex.rszone.data;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Message
{
    /**
     * These keys are shared by toBundle and any reader of the bundle, so changing a value breaks
     * bundles already written under the old key. Each key pairs with one value type: strings for
     * ids and texts, parcelables for the linked objects, a long for the date and booleans for the
     * flags.
     */
    public static final String BUNDLE_KEY_UUID = "UUID";
    public static final String BUNDLE_KEY_CLIENT = "client";
    public static final String BUNDLE_KEY_CONTRACT = "contract";
    public static final String BUNDLE_KEY_STAGE = "stage";
    public static final String BUNDLE_KEY_TYPE = "type";
    public static final String BUNDLE_KEY_TEXT = "text";
    public static final String BUNDLE_KEY_TEXT_MODIFIED = "textModified";
    public static final String BUNDLE_KEY_DATE = "date";
    public static final String BUNDLE_KEY_PHOTOS = "photos";
    public static final String BUNDLE_KEY_ROUTE_PHOTOS = "routePhotos";
    public static final String BUNDLE_KEY_IS_SENT = "isSent";
    public static final String BUNDLE_KEY_IS_ZAEZD = "isZaezd";
    public static final String BUNDLE_KEY_IS_BIGFILESUPLOAD = "isBigFilesUpload";
    public static final String BUNDLE_KEY_TASK_ID = "taskID";
    public static final String BUNDLE_KEY_TASK_TYPE = "taskType";
    public static final String BUNDLE_KEY_IS_DRAFT = "isDraft";
    /**
     * This key holds the errorMessage string, written with putString, not a flag.
     */
    public static final String BUNDLE_KEY_IS_ERROR_MESSAGE = "errorMessage";
    public static final String BUNDLE_KEY_DOCUMENT_ID = "documentID";

    private String uuid = null;
    private Client client = null;
    private Contract contract = null;
    private Stage stage = null;
    private Type type = null;
    private String text = null;
    private String textModified = null;
    private Date date = null;
    /**
     * Both photo lists start empty rather than null, so callers can add to them directly and
     * toBundle can copy them without a set call first.
     */
    private List<MessagePhoto> photos = new ArrayList<MessagePhoto>();
    private List<MessagePhoto> mRoutePhotos = new ArrayList<MessagePhoto>();
    private boolean isSent = false;
    /**
     * Starts as a fixed non-null string, so a message that never gets an error still writes a
     * string under its key.
     */
    private String errorMessage = " ; ; ";
    /**
     * This counter is kept only on this object and toBundle does not write it, so a message
     * rebuilt from a bundle does not get it back.
     */
    private int mMessageSendCount = 0;

    private boolean isZaezd = false;

    private boolean isBigFilesUploading = false; // Флаг что это сообщение с картинкой которое загружается большими файлами

    private String documentID = null; // Уникальный номер созданного документа в УЕ при размещении сообщения

    private String taskID = null;

    private String taskType = null;

    private boolean isDraft = false;

    public int getMessageSendCount()
    {
        return mMessageSendCount;
    }

    public void setMessageSentCount(int messageSendCount)
    {
         mMessageSendCount = messageSendCount;
    }

    public String getUuid()
    {
        return uuid;
    }

    public void setUuid(String uuid)
    {
        this.uuid = uuid;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getDocumentID() {
        return documentID;
    }

    public void setDocumentID(String documentID) {
        this.documentID = documentID;
    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public Contract getContract() {
        return contract;
    }

    public void setContract(Contract contract) {
        this.contract = contract;
    }

    public Stage getStage() {
        return stage;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTextModified() {
        return textModified;
    }

    public void setTextModified(String textModified) {
        this.textModified = textModified;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Returns the live list, not a copy, so adding or removing photos here changes the message and
     * what toBundle later writes.
     */
    public List<MessagePhoto> getPhotos() {
        return photos;
    }

    public void setPhotos(List<MessagePhoto> photos) {
        this.photos = photos;
    }

    public List<MessagePhoto> getRoutePhotos() {
        return mRoutePhotos;
    }

    public void setRoutePhotos(List<MessagePhoto> routePhotos) {
        this.mRoutePhotos = routePhotos;
    }

    public boolean isSent() {
        return isSent;
    }

    public void setSent(boolean sended) {
        this.isSent = sended;
    }

    public boolean isZaezd() {
        return isZaezd;
    }

    public void setZaezd(boolean zaezd) {
        isZaezd = zaezd;
    }

    public boolean isBigFilesUploading()
    {
        return isBigFilesUploading;
    }

    public void setBigFilesUploading(boolean upload)
    {
        isBigFilesUploading = upload;
    }

    public String getTaskID() {
        return taskID;
    }

    public void setTaskID(String taskID) {
        this.taskID = taskID;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public boolean isDraft() {
        return isDraft;
    }

    public void setDraft(boolean draft) {
        isDraft = draft;
    }

    /**
     * Writes every bundled field into the given bundle and overwrites any values already under
     * these keys. The bundle, date, photos and route photo list must be non-null because each is
     * dereferenced; the other references may be null and are stored as null.
     */
    public void toBundle(Bundle bundle){
        bundle.putString(Message.BUNDLE_KEY_UUID, uuid);
        bundle.putParcelable(Message.BUNDLE_KEY_CLIENT, client);
        bundle.putParcelable(Message.BUNDLE_KEY_CONTRACT, contract);
        bundle.putParcelable(Message.BUNDLE_KEY_STAGE, stage);
        bundle.putParcelable(Message.BUNDLE_KEY_TYPE, type);
        bundle.putString(Message.BUNDLE_KEY_TEXT, text);
        bundle.putString(Message.BUNDLE_KEY_TEXT_MODIFIED, textModified);
        // Stores the date as milliseconds since the epoch, which new Date(long) turns back into
        // the same instant.
        bundle.putLong(Message.BUNDLE_KEY_DATE, date.getTime());
        // putParcelableArrayList needs an ArrayList, so the list is copied into a new one. Later
        // edits to the message's list therefore stay out of the bundle, though the MessagePhoto
        // objects themselves are shared.
        bundle.putParcelableArrayList(Message.BUNDLE_KEY_PHOTOS, new ArrayList<MessagePhoto>(photos));
        bundle.putBoolean(Message.BUNDLE_KEY_IS_SENT, isSent);
        bundle.putBoolean(Message.BUNDLE_KEY_IS_ZAEZD, isZaezd);
        bundle.putString(Message.BUNDLE_KEY_TASK_ID, taskID);
        bundle.putString(Message.BUNDLE_KEY_TASK_TYPE, taskType);
        bundle.putBoolean(Message.BUNDLE_KEY_IS_DRAFT, isDraft);
        bundle.putString(Message.BUNDLE_KEY_IS_ERROR_MESSAGE, errorMessage);
        bundle.putParcelableArrayList(Message.BUNDLE_KEY_ROUTE_PHOTOS, new ArrayList<MessagePhoto>(mRoutePhotos));
        bundle.putBoolean(Message.BUNDLE_KEY_IS_BIGFILESUPLOAD, isBigFilesUploading);
        bundle.putString(Message.BUNDLE_KEY_DOCUMENT_ID, documentID);
    }
}
