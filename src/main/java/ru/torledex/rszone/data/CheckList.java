/*
 * Describes a check list entirely as strings: its ID, stage, contract, object and address,
 * exploration start, end and elapsed time, the responsible person, rating, point counts, several
 * dates, a map link, files and comment fields. Dates, times, ratings and points are all kept as
 * text, so any arithmetic or date handling happens in the code that reads them. Each getter and
 * setter pair is independent, and no setter checks or converts its argument.
 */
package ru.torledex.rszone.data;

/**
 * Apart from ID, every field is package-private and declared next to its accessors, so
 * same-package code can skip the setters and assign the fields directly.
 */
public class CheckList {
    /**
     * ID has no initializer and is null until setID runs. The other fields start as empty strings,
     * except isFinalCheckList, which starts as "none".
     */
    private  String ID;
    /**
     * Returns isFinalCheckList, whose name differs from the accessor's. The value is a string, not
     * a boolean, so an object whose flag was never set reads as "none" rather than as empty.
     */
    public  String getFinalCheckList() {
        return isFinalCheckList;
    }

    public  void setFinalCheckList(String finalCheckList) {
        isFinalCheckList = finalCheckList;
    }

    /**
     * Passing null to setFinalCheckList replaces the "none" default, after which the getter
     * returns null.
     */
    String isFinalCheckList = "none";
    public  String getFilesComment() {
        return FilesComment;
    }

    public  void setFilesComment(String filesComment) {
        FilesComment = filesComment;
    }

    String FilesComment = "";


    public  String getID() {
        return ID;
    }

    public  void setID(String ID) {
        this.ID = ID;
    }

    public  String getViewCheckList() {
        return ViewCheckList;
    }

    public  void setViewCheckList(String viewCheckList) {
        ViewCheckList = viewCheckList;
    }

    String ViewCheckList = "";

    public  String getAdopted() {
        return Adopted;
    }

    public  void setAdopted(String adopted) {
        Adopted = adopted;
    }

    String Adopted = "";

    public  String getDate() {
        return Date;
    }

    public  void setDate(String date) {
        Date = date;
    }

    String Date = "";
    public  String getStage() {
        return Stage;
    }

    public  void setStage(String stage) {
        Stage = stage;
    }

    String Stage = "";

    public  String getCommentsStage() {
        return CommentsStage;
    }

    public  void setCommentsStage(String commentsStage) {
        CommentsStage = commentsStage;
    }

    String CommentsStage = "";

    public  String getContract() {
        return Contract;
    }

    public  void setContract(String contract) {
        Contract = contract;
    }

    String Contract = "";

    public  String getObject() {
        return Object;
    }

    public  void setObject(String object) {
        Object = object;
    }

    /**
     * Inside this class, Object used as an expression name resolves to this String field rather
     * than to java.lang.Object. A call written here as Object.something is therefore made on the
     * field.
     */
    String Object = "";

    public  String getStartExploring() {
        return StartExploring;
    }

    public  void setStartExploring(String startExploring) {
        StartExploring = startExploring;
    }

    String StartExploring = "";


    public  String getEndExploring() {
        return EndExploring;
    }

    public  void setEndExploring(String endExploring) {
        EndExploring = endExploring;
    }

    String EndExploring = "";

    public  String getElapsedTime() {
        return ElapsedTime;
    }

    public  void setElapsedTime(String elapsedTime) {
        ElapsedTime = elapsedTime;
    }

    /**
     * ElapsedTime is stored exactly as given and is never derived from StartExploring and
     * EndExploring, so changing either end leaves it unchanged.
     */
    String ElapsedTime = "";

    public  String getAddressObject() {
        return AddressObject;
    }

    public  void setAddressObject(String addressObject) {
        AddressObject = addressObject;
    }

    String AddressObject = "";

    public  String getResponsibleID() {
        return ResponsibleID;
    }

    public  void setResponsibleID(String responsibleID) {
        ResponsibleID = responsibleID;
    }

    String ResponsibleID = "";

    public  String getFiles() {
        return Files;
    }

    public  void setFiles(String files) {
        Files = files;
    }

    String Files = "";

    public  String getRating() {
        return Rating;
    }

    public  void setRating(String rating) {
        Rating = rating;
    }

    /**
     * Rating, PointsITN and PointsAC are strings, so comparing or summing them requires parsing.
     * An unset value is the empty string, which Integer.parseInt rejects with
     * NumberFormatException.
     */
    String Rating = "";
    public  String getDateInfoList() {
        return DateInfoList;
    }

    public  void setDateInfoList(String dateInfoList) {
        DateInfoList = dateInfoList;
    }

    String DateInfoList = "";


    public  String getPointsITN() {
        return PointsITN;
    }

    public  void setPointsITN(String pointsITN) {
        PointsITN = pointsITN;
    }

    String PointsITN = "";

    public  String getBrigACNo() {
        return BrigACNo;
    }

    public  void setBrigACNo(String brigACNo) {
        BrigACNo = brigACNo;
    }

    String BrigACNo = "";

    public  String getDateNewspaper() {
        return DateNewspaper;
    }

    public  void setDateNewspaper(String dateNewspaper) {
        DateNewspaper = dateNewspaper;
    }

    String DateNewspaper = "";

    public  String getPointsAC() {
        return PointsAC;
    }

    public  void setPointsAC(String pointsAC) {
        PointsAC = pointsAC;
    }

    String PointsAC = "";

    public  String getLinkLocationMap() {
        return LinkLocationMap;
    }

    public  void setLinkLocationMap(String linkLocationMap) {
        LinkLocationMap = linkLocationMap;
    }

    String LinkLocationMap = "";

    public  String getComment() {
        return Comment;
    }

    public  void setComment(String comment) {
        Comment = comment;
    }


    String Comment = "";

    public  String getWishesContact() {
        return WishesContact;
    }

    public  void setWishesContact(String wishesContact) {
        WishesContact = wishesContact;
    }

    String WishesContact = "";

    public  String getCommentsBuilders() {
        return CommentsBuilders;
    }

    public  void setCommentsBuilders(String commentsBuilders) {
        CommentsBuilders = commentsBuilders;
    }

    String CommentsBuilders = "";

    public  String getQuestionsContact() {
        return QuestionsContact;
    }

    public  void setQuestionsContact(String questionsContact) {
        QuestionsContact = questionsContact;
    }

    String QuestionsContact = "";

    public  String getResponsibleFIO() {
        return ResponsibleFIO;
    }

    public  void setResponsibleFIO(String responsibleFIO) {
        ResponsibleFIO = responsibleFIO;
    }

    String ResponsibleFIO = "";

}
