/*
 * Extends Message with the data of a check list: work dates, conditions, the prorab and brigadir,
 * a no-brigade flag, info-list and corporate-letter dates, the list of positions, acceptance,
 * comment fields, coordinates and materials. Each field has a BUNDLE_KEY constant. toBundle first
 * writes the inherited data through Message.toBundle, then adds every field of its own under its
 * key. Code that reads the bundle back must use the same keys and the same value kinds: strings,
 * booleans, single Parcelables and a Parcelable list.
 */
package ru.torledex.rszone.data;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class CheckListMessage extends Message {

    /**
     * These are the keys toBundle writes under. If the parent or a subclass uses the same string,
     * the later write replaces the earlier one in the same bundle.
     */
    public static final String BUNDLE_KEY_DATE_START = "dateStart";
    public static final String BUNDLE_KEY_DATE_END = "dateEnd";
    public static final String BUNDLE_KEY_CONDITIONS = "conditions";
    public static final String BUNDLE_KEY_PRORAB = "prorab";
    public static final String BUNDLE_KEY_BRIGADIR = "brigadir";
    public static final String BUNDLE_KEY_IS_NO_BRIGADE = "isNoBrigade";
    public static final String BUNDLE_KEY_DATE_INFO_LIST = "dateInfoList";
    public static final String BUNDLE_KEY_DATE_CORP_LETTER = "dateCorpLetter";
    public static final String BUNDLE_KEY_POSITIONS = "positions";
    public static final String BUNDLE_KEY_IS_ACCEPTED = "isAccepted";
    public static final String BUNDLE_KEY_COMMENTS = "comments";
    public static final String BUNDLE_KEY_CLIENT_QUESTIONS = "clientQuestions";
    public static final String BUNDLE_KEY_CLIENT_WISHES = "clientWishes";
    public static final String BUNDLE_KEY_WORKER_COMMENTS = "workerComments";
    public static final String BUNDLE_KEY_OTHER_COMMENTS = "otherComments";
    public static final String BUNDLE_KEY_COORDINATES_LATITUDE = "coordinatesLatitude";
    public static final String BUNDLE_KEY_COORDINATES_LONGITUDE = "coordinatesLongitude";
    public static final String BUNDLE_KEY_MATERIALS = "materials";

    /**
     * Reference fields start as null and the two flags as false. toBundle writes them as they are,
     * so a null is stored as a null entry under its key rather than being left out.
     */
    private String dateStart = null;
    private String dateEnd = null;
    private String conditions = null;
    /**
     * Prorab and Brigadir are passed to putParcelable, so both types must implement Parcelable for
     * this class to compile.
     */
    private Prorab prorab = null;
    private Brigadir brigadir = null;
    private boolean isNoBrigade = false;
    private String dateInfoList = null;
    private String dateCorpLetter = null;
    private List<CheckListItem> positions = new ArrayList<>();
    private boolean isAccepted = false;
    private String comments = null;
    private String clientQuestions = null;
    private String clientWishes = null;
    private String workerComments = null;
    private String otherComments = null;
    private String coordinatesLatitude = null;
    private String coordinatesLongitude = null;
    private String materials = null;

    public String getMaterials() {
        return materials;
    }

    public void setMaterials(String materials) {
        this.materials = materials;
    }
    public String getDateStart() {
        return dateStart;
    }

    public void setDateStart(String dateStart) {
        this.dateStart = dateStart;
    }

    public String getDateEnd() {
        return dateEnd;
    }

    public void setDateEnd(String dateEnd) {
        this.dateEnd = dateEnd;
    }

    public String getConditions() {
        return conditions;
    }

    public void setConditions(String conditions) {
        this.conditions = conditions;
    }

    public Prorab getProrab() {
        return prorab;
    }

    public void setProrab(Prorab prorab) {
        this.prorab = prorab;
    }

    public Brigadir getBrigadir() {
        return brigadir;
    }

    public void setBrigadir(Brigadir brigadir) {
        this.brigadir = brigadir;
    }

    public boolean isNoBrigade() {
        return isNoBrigade;
    }

    public void setNoBrigade(boolean noBrigade) {
        isNoBrigade = noBrigade;
    }

    public String getDateInfoList() {
        return dateInfoList;
    }

    public void setDateInfoList(String dateInfoList) {
        this.dateInfoList = dateInfoList;
    }

    public String getDateCorpLetter() {
        return dateCorpLetter;
    }

    public void setDateCorpLetter(String dateCorpLetter) {
        this.dateCorpLetter = dateCorpLetter;
    }

    /**
     * Returns the stored list itself, so a caller that adds or removes items changes this
     * message's positions.
     */
    public List<CheckListItem> getPositions() {
        return positions;
    }

    /**
     * Keeps the caller's list reference, so later changes the caller makes through that list show
     * up here.
     */
    public void setPositions(List<CheckListItem> positions) {
        this.positions = positions;
    }

    public boolean isAccepted() {
        return isAccepted;
    }

    public void setAccepted(boolean accepted) {
        isAccepted = accepted;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getClientQuestions() {
        return clientQuestions;
    }

    public void setClientQuestions(String clientQuestions) {
        this.clientQuestions = clientQuestions;
    }

    public String getClientWishes() {
        return clientWishes;
    }

    public void setClientWishes(String clientWishes) {
        this.clientWishes = clientWishes;
    }

    public String getWorkerComments() {
        return workerComments;
    }

    public void setWorkerComments(String workerComments) {
        this.workerComments = workerComments;
    }

    public String getOtherComments() {
        return otherComments;
    }

    public void setOtherComments(String otherComments) {
        this.otherComments = otherComments;
    }

    public String getCoordinatesLatitude() {
        return coordinatesLatitude;
    }

    public void setCoordinatesLatitude(String coordinatesLatitude) {
        this.coordinatesLatitude = coordinatesLatitude;
    }

    public String getCoordinatesLongitude() {
        return coordinatesLongitude;
    }

    public void setCoordinatesLongitude(String coordinatesLongitude) {
        this.coordinatesLongitude = coordinatesLongitude;
    }

    /**
     * Calls Message.toBundle first so the parent's entries are in place, then writes each field of
     * this class; for any key both levels share, the value written here replaces the parent's. The
     * bundle passed in is modified in place.
     */
    @Override
    public void toBundle(Bundle bundle) {
        super.toBundle(bundle);
        bundle.putString(BUNDLE_KEY_DATE_START,dateStart);
        bundle.putString(BUNDLE_KEY_DATE_END, dateEnd);
        bundle.putString(BUNDLE_KEY_CONDITIONS, conditions);
        bundle.putParcelable(BUNDLE_KEY_PRORAB, prorab);
        bundle.putParcelable(BUNDLE_KEY_BRIGADIR, brigadir);
        // The no-brigade flag and brigadir are written independently, so both are stored even when
        // they disagree, for example when a brigadir is set and isNoBrigade is also true.
        bundle.putBoolean(BUNDLE_KEY_IS_NO_BRIGADE, isNoBrigade);
        bundle.putString(BUNDLE_KEY_DATE_INFO_LIST, dateInfoList);
        bundle.putString(BUNDLE_KEY_DATE_CORP_LETTER,dateCorpLetter);
        // putParcelableArrayList needs an ArrayList<Parcelable>, so positions is copied into a new
        // list of that type, which requires CheckListItem to be Parcelable. The copy holds the
        // same item objects, so later adds or removes on positions do not reach the bundle. A
        // positions list set to null throws NullPointerException here.
        bundle.putParcelableArrayList(BUNDLE_KEY_POSITIONS, new ArrayList<Parcelable>(positions));
        bundle.putBoolean(BUNDLE_KEY_IS_ACCEPTED, isAccepted);
        bundle.putString(BUNDLE_KEY_COMMENTS, comments);
        bundle.putString(BUNDLE_KEY_CLIENT_QUESTIONS, clientQuestions);
        bundle.putString(BUNDLE_KEY_CLIENT_WISHES, clientWishes);
        bundle.putString(BUNDLE_KEY_WORKER_COMMENTS, workerComments);
        bundle.putString(BUNDLE_KEY_OTHER_COMMENTS, otherComments);
        bundle.putString(BUNDLE_KEY_COORDINATES_LATITUDE, coordinatesLatitude);
        bundle.putString(BUNDLE_KEY_COORDINATES_LONGITUDE, coordinatesLongitude);
        bundle.putString(BUNDLE_KEY_MATERIALS, materials);

    }
}
