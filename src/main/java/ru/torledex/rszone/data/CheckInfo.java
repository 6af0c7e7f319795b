package ru.torledex.rszone.data;

/**
 * One row of a received check list: group, the position's description, the answer (the text
 * "Да"/"Нет"), the count and the comment. Fields start empty, so the getters never return null.
 */
public class CheckInfo {
    String group = "";
    String desc = "";
    String check = "";
    String count = "";
    String comment = "";

    public CheckInfo() {
    }

    public CheckInfo(String group, String desc, String check, String count, String comment) {
        this.group = group;
        this.desc = desc;
        this.check = check;
        this.count = count;
        this.comment = comment;
    }

    public String getDesc() {
        return desc;
    }

    public String getCheck() {
        return check;
    }

    public String getCount() {
        return count;
    }

    public String getComment() {
        return comment;
    }
}
