/*
 * Holds one message record as a flat set of strings: IDs and full names of the foreman, brigadier,
 * client manager and author, the displayed text, file links, check-in date, object address, stage
 * and contract. Beyond paired getters and setters it has no behaviour. Nothing here parses or
 * validates a value, so the code that fills an instance decides every format. Any field may be set
 * on its own, in any order.
 */
package ru.torledex.rszone.data;

/**
 * Fields other than ID have no access modifier, so code in the same package can read or assign
 * them directly without going through the setters.
 */
public class AKMessage {
    String foremanID;
    String displayedAK;
    String foremanFIO;
    String authorFIO;
    String brigadierID;
    String brigadierFIO;
    String managerClientID;
    String managerClientFIO;
    String acCheck;
    String authorID;
    String linksFiles;
    String message;
    String dateCheckIn;
    String addressObjec;
    /**
     * messageType and read start as empty strings, while every other field starts as null, so a
     * check for an unset value has to test for the right one of the two.
     */
    String messageType = "";
    String stage;
    String contract;
    String read="";
    public String getRead() {
        return read;
    }

    public void setRead(String read) {
        this.read = read;
    }
    public String getAcCheck() {
        return acCheck;
    }

    public void setAcCheck(String acCheck) {
        this.acCheck = acCheck;
    }

    public String getAuthorFIO() {
        return authorFIO;
    }

    public void setAuthorFIO(String authorFIO) {
        this.authorFIO = authorFIO;
    }

    public String getBrigadierFIO() {
        return brigadierFIO;
    }

    public void setBrigadierFIO(String brigadierFIO) {
        this.brigadierFIO = brigadierFIO;
    }

    public String getForemanFIO() {
        return foremanFIO;
    }

    public void setForemanFIO(String foremanFIO) {
        this.foremanFIO = foremanFIO;
    }

    public String getManagerClientFIO() {
        return managerClientFIO;
    }

    public void setManagerClientFIO(String managerClientFIO) {
        this.managerClientFIO = managerClientFIO;
    }

    public String getDisplayedAK() {
        return displayedAK;
    }

    public void setDisplayedAK(String displayedAK) {
        this.displayedAK = displayedAK;
    }

    public String getLinksFiles() {
        return linksFiles;
    }

    public void setLinksFiles(String linksFiles) {
        this.linksFiles = linksFiles;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDateCheckIn() {
        return dateCheckIn;
    }

    public void setDateCheckIn(String dateCheckIn) {
        this.dateCheckIn = dateCheckIn;
    }

    public String getAddressObjec() {
        return addressObjec;
    }

    public void setAddressObjec(String addressObjec) {
        this.addressObjec = addressObjec;
    }

    public String getManagerClientID() {
        return managerClientID;
    }

    public void setManagerClientID(String managerClientID) {
        this.managerClientID = managerClientID;
    }

    public String getBrigadierID() {
        return brigadierID;
    }

    public void setBrigadierID(String brigadierID) {
        this.brigadierID = brigadierID;
    }

    public String getForemanID() {
        return foremanID;
    }

    public void setForemanID(String foremanID) {
        this.foremanID = foremanID;
    }

    public String getAuthorID() {
        return authorID;
    }

    public void setAuthorID(String authorID) {
        this.authorID = authorID;
    }

    public String getMessageType() {
        return messageType;
    }

    /**
     * Passing null replaces the empty-string default, after which getMessageType returns null.
     */
    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getStage() {
        return stage;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }

    public String getContract() {
        return contract;
    }

    public void setContract(String contract) {
        this.contract = contract;
    }



    /**
     * ID is the only private field. It has no initializer, so getID returns null until setID has
     * been called.
     */
    private String ID;

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }
}
