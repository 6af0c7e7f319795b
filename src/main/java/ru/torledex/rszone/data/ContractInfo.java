/*
 * Carries the details of one contract as text: dates, cost, payment, debt, expenses, score, name
 * and several document links, each with a get/set pair. Every field starts as an empty string, so
 * a value the source never filled reads as "" rather than null. Amounts and dates are not parsed
 * here, so any arithmetic or formatting is up to the caller.
 */
package ru.torledex.rszone.data;

public class ContractInfo {

    String BeginDate = "";
    String EndDate = "";
    String Cost = "";
    String Payment = "";
    String Debt = "";
    String Expenses = "";
    String VicariousLink = "";
    String ContractLink = "";
    String ActLink = "";
    String AnketaLink = "";
    String SmetaLink = "";
    /**
     * Unlike the single-link fields, this holds the remaining file links in one string. The class
     * never splits it, so its format is whatever the caller stored.
     */
    String fileLinks = "";
    String AvarageScore = "";
    String ContractName = "";

    public String getAvarageScore() {
        return AvarageScore;
    }

    /**
     * Setters here assign the capitalised field directly with no trimming or checks, so passing
     * null replaces the "" default with null.
     */
    public void setAvarageScore(String avarageScore) {
        AvarageScore = avarageScore;
    }

    public String getBeginDate() {
        return BeginDate;
    }

    public void setBeginDate(String beginDate) {
        BeginDate = beginDate;
    }

    public String getContractName() {
        return ContractName;
    }

    public void setContractName(String contractName) {
        ContractName = contractName;
    }

    public String getCost() {
        return Cost;
    }

    public void setCost(String cost) {
        Cost = cost;
    }

    public String getEndDate() {
        return EndDate;
    }

    public void setEndDate(String endDate) {
        EndDate = endDate;
    }

    public String getPayment() {
        return Payment;
    }

    public void setPayment(String payment) {
        Payment = payment;
    }

    public String getDebt() {
        return Debt;
    }

    public void setDebt(String debt) {
        Debt = debt;
    }

    public String getExpenses() {
        return Expenses;
    }

    public void setExpenses(String expenses) {
        Expenses = expenses;
    }

    public String getVicariousLink() {
        return VicariousLink;
    }

    public void setVicariousLink(String vicariousLink) {
        VicariousLink = vicariousLink;
    }

    public String getContractLink() {
        return ContractLink;
    }

    public void setContractLink(String contractLink) {
        ContractLink = contractLink;
    }

    public String getActLink() {
        return ActLink;
    }

    public void setActLink(String actLink) {
        ActLink = actLink;
    }

    public String getAnketaLink() {
        return AnketaLink;
    }

    public void setAnketaLink(String anketaLink) {
        AnketaLink = anketaLink;
    }

    public String getSmetaLink() {
        return SmetaLink;
    }

    public void setSmetaLink(String smetaLink) {
        SmetaLink = smetaLink;
    }

    public void setFileLinks(String fileLinks) {
        this.fileLinks = fileLinks;
    }

    public String getFileLinks() {
        return fileLinks;
    }
}
