package ru.torledex.rszone.data;

/**
 * A link to an object's file: two category levels, the file name and its URL.
 */
public class FileLink {
    String kat1 = "";
    String kat2 = "";
    String fileName = "";
    String fileURL = "";

    public String getKat1() {
        return kat1;
    }

    public void setKat1(String kat1) {
        this.kat1 = kat1;
    }

    public String getKat2() {
        return kat2;
    }

    public void setKat2(String kat2) {
        this.kat2 = kat2;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileURL() {
        return fileURL;
    }

    public void setFileURL(String fileURL) {
        this.fileURL = fileURL;
    }
}
