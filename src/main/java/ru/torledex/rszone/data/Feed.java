/*
 * Plays two roles at once. As a RecyclerView.ViewHolder it looks up and holds the views of one
 * feed row, and as a data record it carries the message behind that row through get/set pairs.
 * Both constructors bind the same eleven views by id, but only the two-argument one records
 * isIncoming. Some text fields start as empty strings, while the author name, send and read dates,
 * event text, source fields and ReadSotr stay null until set, so readers of those need null
 * checks.
 */
package ru.torledex.rszone.data;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import ru.torledex.rszone.R;

@SuppressWarnings("SpellCheckingInspection")
public class Feed extends RecyclerView.ViewHolder {
    /**
     * Set only by the two-argument constructor. A holder made with the one-argument constructor
     * keeps the default false.
     */
    public boolean isIncoming;
    /**
     * These public view fields are filled by findViewById, which returns null when the inflated
     * layout lacks that id. A row layout without, for example, the attach container leaves that
     * field null.
     */
    public ImageView imgAuthorPhotoGenerated;
    public TextView textAuthor;
    public TextView textBold;
    public TextView textDate;
    public CircleImageView imgAuthorPhoto;
    public ImageView imgRead;
    public ImageView attach;
    public ImageView attachImageView;
    public ProgressBar progressBar;
    public RelativeLayout feedRelativeLayoutAttach;
    public LinearLayout layoutTextAuthor;
    /**
     * Taking isIncoming lets one holder class serve both incoming and outgoing row layouts. The
     * lookups below match the other constructor line for line, so any new view must be bound in
     * both.
     */
    public Feed(View itemView, boolean isIncoming) {
        super(itemView);
        this.isIncoming = isIncoming;
        // Each cast must match the widget type declared in the layout; a mismatch throws
        // ClassCastException when the row is created.
        textAuthor = (TextView) itemView.findViewById(R.id.feed_author);
        textBold = (TextView) itemView.findViewById(R.id.feed_bold);
        textDate = (TextView) itemView.findViewById(R.id.feed_time);
        imgRead = (ImageView) itemView.findViewById(R.id.feed_read);
        attach = (ImageView) itemView.findViewById(R.id.attach);
        attachImageView = (ImageView) itemView.findViewById(R.id.feed_message_attach_image);
        progressBar = (ProgressBar) itemView.findViewById(R.id.feed_progressBar_image);
        // The layout must declare a CircleImageView here, not a plain ImageView, or this cast
        // fails.
        imgAuthorPhoto = (CircleImageView) itemView.findViewById(R.id.feed_author_photo);
        imgAuthorPhotoGenerated = (ImageView) itemView.findViewById(R.id.client_feed_photo_generated);
        layoutTextAuthor = (LinearLayout) itemView.findViewById(R.id.feed_linearLayout_authorText);
        feedRelativeLayoutAttach = (RelativeLayout) itemView.findViewById(R.id.feed_RelativeLayout_attach);
    }

    /**
     * Binds the same views without recording a direction, so isIncoming stays false.
     */
    public Feed(View itemView) {
        super(itemView);
        textAuthor = (TextView) itemView.findViewById(R.id.feed_author);
        textBold = (TextView) itemView.findViewById(R.id.feed_bold);
        textDate = (TextView) itemView.findViewById(R.id.feed_time);
        imgRead = (ImageView) itemView.findViewById(R.id.feed_read);
        attach = (ImageView) itemView.findViewById(R.id.attach);
        attachImageView = (ImageView) itemView.findViewById(R.id.feed_message_attach_image);
        progressBar = (ProgressBar) itemView.findViewById(R.id.feed_progressBar_image);
        imgAuthorPhoto = (CircleImageView) itemView.findViewById(R.id.feed_author_photo);
        imgAuthorPhotoGenerated = (ImageView) itemView.findViewById(R.id.client_feed_photo_generated);
        layoutTextAuthor = (LinearLayout) itemView.findViewById(R.id.feed_linearLayout_authorText);
        feedRelativeLayoutAttach = (RelativeLayout) itemView.findViewById(R.id.feed_RelativeLayout_attach);
    }

    /**
     * From here on the fields describe the message shown in the row, not its views. They are
     * package-private and reached through the public accessors.
     */
    String MessageAuthorFIO;
    /**
     * Defaults to "1" rather than "", so an unset message id still reads as a plausible value.
     */
    String MessageID = "1"; //Параметр Id сообщения
    String MessageIDAll = ""; // Все сообщения на клиенте
    String MessageAuthorID = ""; //Параметр IDAuthor отправителя сообщения //
    String MessageAuthorFoto = ""; //Параметр ссылка на аватар отправителя сообщения //
    String DateSentSotr; //<!Параметр дата отправкиСотрудником!>///
    String DateSentContact; //<!Параметр дата отправкиКлиентом!>///
    String DateReadContact; //<!Параметр дата прочтения Клиентом!>///
    String Event = "";
    String TextEvent; //Текст события //
    String Source; //Отправитель сообщения Контакт, или Сотрудник //
    String SourceType; //Тип Отправителя сообщения Контакт, или Сотрудник //
    public String getReadAll() {
        return ReadAll;
    }
    public void setReadAll(String readAll) {
        ReadAll = readAll;
    }
    /**
     * ReadAll starts as "", whereas ReadSotr below starts as null, so the two read markers differ
     * on a row where neither has been set.
     */
    String ReadAll = "";
    //Параметры Клиента//
    String QuantityReceive = "";
    String Received = "";
    String Recipient = "";

    public String getObject() {
        return Object;
    }
    public void setObject(String object) {
        Object = object;
    }
    String Object = "";

    public String getContract() {
        return Contract;
    }
    public void setContract(String contract) {
        Contract = contract;
    }
    String Contract = "";

    public String getStage() {
        return Stage;
    }
    public void setStage(String stage) {
        Stage = stage;
    }
    String Stage = "";

    public String getKeyID() {
        return Key_id;
    }
    public void setKeyID(String key_id) {
        Key_id = key_id;
    }
    /**
     * The field is Key_id, but its accessors are named getKeyID and setKeyID.
     */
    String Key_id = "";

    public String getContactID() {
        return ContactID;
    }
    public void setContactID(String ContactID) {
        this.ContactID = ContactID;
    }
    String ContactID = "";

    public String getClientFIO() {
        return ClientFIO;
    }
    public void setClientFIO(String ClientFIO) {
        this.ClientFIO = ClientFIO;
    }
    String ClientFIO = "";

    public String getDateReadContact() {
        return DateReadContact;
    }
    public void setDateReadContact(String DateReadContact) {
        this.DateReadContact = DateReadContact;
    }

    /**
     * DateReading starts as "", while DateReadContact starts as null. They are separate fields
     * with separate accessors.
     */
    public String getDateReading() {
        return DateReading;
    }
    public void setDateReading(String DateReading) {
        this.DateReading = DateReading;
    }
    String DateReading = "";

    public String getDateSentContact() {
        return DateSentContact;
    }
    public void setDateSentContact(String DateSentContact) {
        this.DateSentContact = DateSentContact;
    }

    public String getDateReceipt() {
        return DateReceipt;
    }
    public void setDateReceipt(String DateReceipt) {
        this.DateReceipt = DateReceipt;
    }
    String DateReceipt = "";

    public String getQuantityReading() {
        return QuantityReading;
    }
    public void setQuantityReading(String QuantityReading) {
        this.QuantityReading = QuantityReading;
    }
    String QuantityReading = "";

    public String getQuantityReceive() {
        return QuantityReceive;
    }
    public void setQuantityReceive(String QuantityReceive) {
        this.QuantityReceive = QuantityReceive;
    }

    public String getRecipient() {
        return Recipient;
    }
    public void setRecipient(String Recipient) {
        this.Recipient = Recipient;
    }

    public String getReceived() {
        return Received;
    }
    public void setReceived(String Received) {
        this.Received = Received;
    }

    public void setMessageIDAll(String MessageIDAll) { this.MessageIDAll = MessageIDAll; }
    public String getMessageIDAll() { return MessageIDAll; }

    public String getDateSentSotr() {
        return DateSentSotr;
    }
    public void setDateSentSotr(String DateSentSotr) { this.DateSentSotr = DateSentSotr; }

    public String getMessageID() {
        return MessageID;
    }
    public void setMessageID(String MessageID) {
        this.MessageID = MessageID;
    }

    public String getTextEvent() {
        return TextEvent;
    }
    public void setTextEvent(String textEvent) {
        TextEvent = textEvent;
    }

    public String getEvent() {
        return Event;
    }
    public void setEvent(String Event) {
        this.Event = Event;
    }

    public String getMessageAuthorID() {
        return MessageAuthorID;
    }
    public void setMessageAuthorID(String MessageAuthorID) {
        this.MessageAuthorID = MessageAuthorID;
    }

    public String getMessageAuthorFoto() { return MessageAuthorFoto; }
    public void setMessageAuthorFoto(String MessageAuthorFoto) { this.MessageAuthorFoto = MessageAuthorFoto; }

    /**
     * Returns ReadSotr, the value stored by setReadSotr. There is no getReadSotr, so this is the
     * getter that pairs with that setter.
     */
    public String getRead() {
        return ReadSotr;
    }
    public void setReadSotr(String ReadSotr) {
        this.ReadSotr = ReadSotr;
    }
    String ReadSotr;

    public String getMessageAuthorFIO() {
        return MessageAuthorFIO;
    }
    public void setMessageAuthorFIO(String MessageAuthorFIO) {
        this.MessageAuthorFIO = MessageAuthorFIO;
    }

    /**
     * Defaults to 0 and is written only through setPosition; nothing in this class reads it.
     */
    int position = 0;

    public void setPosition(int position) {
        this.position = position;
    }
    public String getSourceType() {
        return SourceType;
    }
    public void setSourceType(String SourceType) {
        this.SourceType = SourceType;
    }

    public String getSource() {
        return Source;
    }
    public void setSource(String Source) {
        this.Source = Source;
    }
}
