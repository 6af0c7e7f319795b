/*
 * Bundles the data of one error report: sender, message, request, client, contract, stage and
 * type, plus an app version fixed at construction. FireBaseErrorSending hands the whole object to
 * Firebase, which stores it by its public getters. Each getX here therefore becomes a stored key.
 */
package ru.torledex.rszone.data;

public class ErrorInfo {

    private String mNameSender = null; //Имя отправитель

    private String mErrorMessage = null;

    private String mErrorRequest = null;

    private String mAppVersion = null;

    private String mNameClient = null;

    private String mContract = null;

    private String mType = null;

    private String mStage = null;

    /**
     * The arguments put Stage before Type, while the fields are declared the other way round. The
     * app version is not a parameter: it is set to a constant string, and no setter can change it
     * afterwards.
     */
    public ErrorInfo(String NameSending, String ErrorMessage, String ErrorRequest, String NameClient, String Contract, String Stage, String Type) {
        this.mNameSender = NameSending;
        this.mErrorMessage = ErrorMessage;
        this.mErrorRequest = ErrorRequest;
        this.mAppVersion = "4.1";
        this.mNameClient = NameClient;
        this.mContract = Contract;
        this.mType = Type;
        this.mStage = Stage;
    }

    public String getNameSending() {
        return mNameSender;
    }
    /**
     * The accessors are named NameSending while the field is mNameSender. The key stored in
     * Firebase follows the getter name, not the field name.
     */
    public void setNameSending(String NameSending) {
        this.mNameSender = NameSending;
    }

    public String getErrorRequest() {
        return mErrorRequest;
    }
    public void setErrorRequest(String ErrorRequest) {
        this.mErrorRequest = ErrorRequest;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
    public void setErrorMessage(String ErrorMessage) {
        this.mErrorMessage = ErrorMessage;
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    public String getNameClient() {
        return mNameClient;
    }
    public void setNameClient(String NameClient) { this.mNameClient = NameClient; }

    public String getContract() {
        return mContract;
    }
    public void setContract(String Contract) {
        this.mContract = Contract;
    }

    public String getType() { return mType; }

    public void setType(String Type) {
        this.mType = Type;
    }

    public String getStage() { return mStage; }

    public void setStage(String Stage) {
        this.mStage = Stage;
    }
}
