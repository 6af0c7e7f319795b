/*
 * Holds one contact's profile and messaging state as plain fields with get/set pairs and no logic.
 * Text fields start as empty strings, so callers can show them without null checks. The exceptions
 * are idContact, which stays null until setIdContact is called, and the int fields id and type,
 * which start at 0. Flags such as isLenta, sing and IsMyClient are kept as text, so they are
 * compared as strings like "true" rather than as booleans.
 */
package ru.torledex.rszone.data;

public class Contact {
    String fio = "";
    String responsibleManager = "";
    String mobilePhone = "";
    String workPhone = "";
    String wifePhone = "";
    String husbandPhone = "";
    String photoURL = "";
    /**
     * Unlike the other text fields this one has no initial value, so getIdContact returns null
     * until it is set. It is separate from the int id below.
     */
    String idContact;
    String function = "";
    /**
     * Both ints default to 0, so this class alone cannot tell an unset id or type from a real 0.
     */
    int id;
    int type;
    String sumNewMessage = "";
    String lastMessage = "";

    public String getSing() {
        return sing;
    }

    public void setSing(String sing) {
        this.sing = sing;
    }

    public String getIsLenta() {
        return isLenta;
    }

    public void setIsLenta(String isLenta) {
        this.isLenta = isLenta;
    }

    //Поле при выборе и получении данных из ленты
    String isLenta = "false";

    // Признак подписки на сотрудника
    // true - подписан
    // false - отписан
    String sing = "";

    public String getIsMyClient() {
        return IsMyClient;
    }

    /**
     * The parameter and the field differ only in the case of the first letter, so the field is
     * written without this. and nothing is shadowed.
     */
    public void setIsMyClient(String isMyClient) {
        IsMyClient = isMyClient;
    }

    public String getMainManagerID() {
        return mainManagerID;
    }

    public void setMainManagerID(String mainManagerID) {
        this.mainManagerID = mainManagerID;
    }

    // Признак, что контакт является моим клиентом true - мой клиент
    String IsMyClient = "";
    String mainManagerID = "";


    public String getDateLastMessage() {
        return dateLastMessage;
    }

    public void setDateLastMessage(String dateLastMessage) {
        this.dateLastMessage = dateLastMessage;
    }

    /**
     * Stored as text and never parsed here, so sorting or comparing by date depends on the format
     * the setter's caller supplies.
     */
    String dateLastMessage = "";

    public String getSumNewMessage() {
        return sumNewMessage;
    }

    public void setSumNewMessage(String sumNewMessage) {
        this.sumNewMessage = sumNewMessage;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }


    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public int getId() {
        return id;
    }
    public void setId(int id){ this.id = id; }

    public String getIdContact() {
        return idContact;
    }
    /**
     * The parameter is called id, but it sets the string idContact and not the int id that setId
     * writes.
     */
    public void setIdContact(String id){ idContact = id; }

    public int getType() { return type; }
    public void setType(int type){ this.type = type; }

    public String getHusbandPhone() {
        return husbandPhone;
    }

    public void setHusbandPhone(String husbandPhone) {
        this.husbandPhone = husbandPhone;
    }

    public String getWorkPhone() {
        return workPhone;
    }

    public void setWorkPhone(String workPhone) {
        this.workPhone = workPhone;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public String getResponsibleManager() {
        return responsibleManager;
    }

    public void setResponsibleManager(String responsibleManager) {
        this.responsibleManager = responsibleManager;
    }

    public String getFio() {
        return fio;
    }

    public void setFio(String fio) {
        this.fio = fio;
    }

    public String getWifePhone() {
        return wifePhone;
    }

    public void setWifePhone(String wifePhone) {
        this.wifePhone = wifePhone;
    }

    public void setPhotoURL(String photoURL){ this.photoURL = photoURL; }

    public String getPhotoURL(){ return photoURL; }
}
