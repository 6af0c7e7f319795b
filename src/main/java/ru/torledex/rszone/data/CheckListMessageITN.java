/*
 * Extends CheckListMessage with further check list data: a separate list of positions, a check
 * list type ID, a final flag, project code, speed, quality, culture, an on-object check value, two
 * provided flags, a business unit and spot photos. toBundle runs through CheckListMessage.toBundle
 * and Message.toBundle before adding these fields, so one bundle carries all three levels. Reading
 * them back requires these keys and value kinds.
 */
package ru.torledex.rszone.data;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class CheckListMessageITN extends CheckListMessage {

    public static final String BUNDLE_KEY_POSITIONS_ITN = "positionsITN";
    public static final String BUNDLE_KEY_CHECK_LIST_TYPE_ID = "checkListTypeID";
    public static final String BUNDLE_KEY_IS_FINAL = "isFinal";
    public static final String BUNDLE_KEY_CODE_PROJECT = "CodeProject";
    public static final String BUNDLE_KEY_SPEED = "Speed";
    public static final String BUNDLE_KEY_QUALITY = "Quality";
    public static final String BUNDLE_KEY_CULTURE = "Culture";
    public static final String BUNDLE_KEY_CHECK_ON_THE_OBJECT = "CheckOnTheObject";
    /**
     * This key string ends with a space. Code that reads the value must use this constant, because
     * a literal typed without the space finds nothing.
     */
    public static final String BUNDLE_KEY_IS_PROVIDED_PRORAB = "isProvidedProrab ";
    public static final String BUNDLE_KEY_IS_PROVIDED_BRIGADIR = "isProvidedBrigadir";
    /**
     * Despite the IS_ prefix, this key holds the Parcelable business unit, not a boolean.
     */
    public static final String BUNDLE_KEY_IS_BUSINES_UNIT = "BusinesUnit";
    public static final String BUNDLE_KEY_SPOT_PHOTOS = "spotPhotos";

    /**
     * positionsITN is separate from the inherited positions list, and each is written under its
     * own key. Both are always stored, even when empty.
     */
    private List<CheckListItem> positionsITN = new ArrayList<>();
    private String checkListTypeID = null;
    /**
     * isFinal and both provided flags default to false, so in the bundle an unset flag cannot be
     * told apart from an explicit false.
     */
    private boolean isFinal = false;
    private String mCodeProject = null;
    private String mSpeed = null;
    private String mQuality = null;
    private String mCulture = null;
    private String mCheckOnTheObject = null;
    private boolean isProvidedProrab = false;
    private boolean isProvidedBrigadir = false;
    private BusinesUnit mBusinesUnit = null;
    private List<MessagePhoto> mSpotPhotos = new ArrayList<>();

    public List<CheckListItem> getPositionsITN() {
        return positionsITN;
    }

    public void setPositionsITN(List<CheckListItem> positionsITN) {
        this.positionsITN = positionsITN;
    }

    public String getCodeProject() {
        return mCodeProject;
    }

    public void setCodeProject(String codeProject) {
        mCodeProject = codeProject;
    }

    public BusinesUnit getBusinesUnit() {
        return mBusinesUnit;
    }

    public void setBusinesUnit(BusinesUnit businesUnit) {
        mBusinesUnit = businesUnit;
    }

    public String getSpeed() {
        return mSpeed;
    }

    public void setSpeed(String speed) {
        mSpeed = speed;
    }

    public String getQuality() {
        return mQuality;
    }

    public void setQuality(String quality) {
        mQuality = quality;
    }

    public String getCulture() {
        return mCulture;
    }

    public void setCulture(String culture) {
        mCulture = culture;
    }

    public String getCheckOnTheObject() {
        return mCheckOnTheObject;
    }

    public void setCheckOnTheObject(String checkOnTheObject) {
        mCheckOnTheObject = checkOnTheObject;
    }

    public boolean getProvidedProrab() {
        return isProvidedProrab;
    }

    public void setProvidedProrab(boolean fn) {
        isProvidedProrab = fn;
    }

    public boolean getProvidedBrigadir() {
        return isProvidedBrigadir;
    }

    public void setProvidedBrigadir(boolean fn) {
        isProvidedBrigadir = fn;
    }


    public boolean getFinal() {
        return isFinal;
    }

    public void setFinal(boolean fn) {
        isFinal = fn;
    }

    public String getCheckListTypeID() {
        return checkListTypeID;
    }

    public void setCheckListTypeID(String checkListTypeID) {
        this.checkListTypeID = checkListTypeID;
    }

    public List<MessagePhoto> getSpotPhotos() {
        return mSpotPhotos;
    }

    public void setSpotPhotos(List<MessagePhoto> spotPhotos) {
        mSpotPhotos = spotPhotos;
    }

    /**
     * Runs the parent chain first so its entries are present before these are added; if a key here
     * matches one written by a parent, the value from this class wins.
     */
    @Override
    public void toBundle(Bundle bundle) {
        super.toBundle(bundle);

        bundle.putString(BUNDLE_KEY_CHECK_LIST_TYPE_ID, checkListTypeID);
        // As in the parent class, the list is copied into an ArrayList<Parcelable>, which requires
        // CheckListItem to be Parcelable. A positionsITN list set to null throws
        // NullPointerException here.
        bundle.putParcelableArrayList(BUNDLE_KEY_POSITIONS_ITN, new ArrayList<Parcelable>(positionsITN));
        bundle.putBoolean(BUNDLE_KEY_IS_FINAL, isFinal);
        bundle.putString(BUNDLE_KEY_CODE_PROJECT, mCodeProject);
        bundle.putString(BUNDLE_KEY_SPEED, mSpeed);
        bundle.putString(BUNDLE_KEY_QUALITY, mQuality);
        bundle.putString(BUNDLE_KEY_CULTURE, mCulture);
        bundle.putString(BUNDLE_KEY_CHECK_ON_THE_OBJECT, mCheckOnTheObject);
        bundle.putBoolean(BUNDLE_KEY_IS_PROVIDED_PRORAB, isProvidedProrab);
        bundle.putBoolean(BUNDLE_KEY_IS_PROVIDED_BRIGADIR, isProvidedBrigadir);
        bundle.putParcelable(BUNDLE_KEY_IS_BUSINES_UNIT, mBusinesUnit);
        // Spot photos are copied the same way, so MessagePhoto must be Parcelable. An empty list
        // is stored as an empty entry rather than left out.
        bundle.putParcelableArrayList(BUNDLE_KEY_SPOT_PHOTOS, new ArrayList<Parcelable>(mSpotPhotos));
    }
}
