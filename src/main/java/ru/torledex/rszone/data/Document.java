package ru.torledex.rszone.data;

/**
 * One document row of an object: a message from the object (type 0), a ZNR (type 1) or a check
 * list (type 2). The strings start empty, so mainText can be measured before it is set.
 */
public class Document implements java.io.Serializable {
    String id = "";
    String mainText = "";
    String lowText = "";
    String date = "";
    String adopted = "";
    int type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMainText() {
        return mainText;
    }

    public void setMainText(String mainText) {
        this.mainText = mainText;
    }

    public String getLowText() {
        return lowText;
    }

    public void setLowText(String lowText) {
        this.lowText = lowText;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    // Признак принятия чек-листа
    public String getAdopted() {
        return adopted;
    }

    public void setAdopted(String adopted) {
        this.adopted = adopted;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
