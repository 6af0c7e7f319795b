/*
 * Holds a client's contact and profile data: region, phones, address, e-mails, resume text, ID,
 * name, photo, two lists of contacts, and fictive, VIP and super-VIP flags. String fields start
 * empty and lists start as empty ArrayLists, so a new instance returns no nulls until a setter
 * stores one.
 */
package ru.torledex.rszone.data;

import java.util.ArrayList;
import java.util.List;

/**
 * No equals or hashCode is declared, so two instances holding the same data are unequal under
 * equals.
 */
public class ClientInfo  {

    String region="";

    String mainPhone="";

    String reservePhone="";

    String address="";

    String email="";

    String reserveEmail="";

    String clientResume="";

    String clientID="";

    String clientName="";

    String clientPhoto="";

    /**
     * The getters return these list objects themselves, not copies, so adding to a returned list
     * changes this client. The setters keep the caller's reference, which may be null.
     */
    List<Contact> listResponsible = new ArrayList<>();
    List<Contact> listWatches = new ArrayList<>();
    public String getClientPhoto() {
        return clientPhoto;
    }

    public void setClientPhoto(String clientPhoto) {
        this.clientPhoto = clientPhoto;
    }
    public String getClientResume() {
        return clientResume;
    }

    public String getClientID() {
        return clientID;
    }

    public String getClientName() {
        return clientName;
    }


    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    public void setClientResume(String clientResume) {
        this.clientResume = clientResume;
    }
    public List<Contact> getListResponsible() {
        return listResponsible;
    }
    public void setListResponsible(List<Contact> listResponsible) {
        this.listResponsible = listResponsible;
    }

    public List<Contact> getListWatches() {
        return listWatches;
    }

    public void setListWatches(List<Contact> listWatches) {
        this.listWatches = listWatches;
    }



   /**
    * Sets only the name; every other field keeps its default.
    */
   public ClientInfo(String nameClient) {
       this.clientName=nameClient;
   }

    public  ClientInfo() {
    }

 /**
  * fictive, vip and superVip are independent booleans that default to false. Nothing links vip and
  * superVip, so a client can be superVip without being vip.
  */
 public boolean isFictive() {return fictive;}

    public void setFictive(boolean fictive) {
        this.fictive = fictive;
    }

    public boolean isSuperVip() {
        return superVip;
    }

    public void setSuperVip(boolean superVip) {
        this.superVip = superVip;
    }

    public boolean isVip() {
        return vip;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }

    boolean fictive;

    public String getReserveEmail() {
        return reserveEmail;
    }

    public void setReserveEmail(String reserveEmail) {
        this.reserveEmail = reserveEmail;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getReservePhone() {
        return reservePhone;
    }

    public void setReservePhone(String reservePhone) {
        this.reservePhone = reservePhone;
    }

    public String getMainPhone() {
        return mainPhone;
    }

    public void setMainPhone(String mainPhone) {
        this.mainPhone = mainPhone;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    boolean vip;
    boolean superVip;


}
