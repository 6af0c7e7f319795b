/*
 * Holds one stage's data, all as strings: costs, expenses, people, a comment, a checklist number,
 * document links, an average score, payment-related values and the stage name. Each field starts
 * as an empty string, so getters return null only when a setter was given null. Values are stored
 * exactly as given with no parsing or checks. The fields are package-private, so code in the same
 * package can set them directly.
 */
package ru.torledex.rszone.data;

public class StageInfo {
	/**
	 * Cost, expense and score fields are text, not numbers, so comparing or summing them needs
	 * parsing by the caller; an empty string means no value was set.
	 */
	String CustomerCost = "";
	String InnerCost = "";
	String Producer = "";
	String Brigadier = "";
	String Comment = "";
	String ActualExpenses = "";
	String FinalCheckListNumber = "";
	String RunListLink = "";
	String ActLink = "";
	String AnketaLink = "";
	String AvarageScore = "";
	/**
	 * Unlike ObjectInfo, which keeps a list of FileLink entries, this class keeps its file links
	 * as one string, and splitting it is up to the reader.
	 */
	String fileLinks = "";
	
	/**
	 * These four payment-related values are also plain strings with no format enforced.
	 */
	String UnpaidZNRNumbers = "";
	String UnrealizedWarehouseDocumentsNumbers = "";
	String PaidApplicationsForPayment = "";
	String PaymentEnough = "";
	
	String StageName = "";

	public String getAvarageScore() {
		return AvarageScore;
	}

	public void setAvarageScore(String avarageScore) {
		AvarageScore = avarageScore;
	}

	public void setFileLinks(String fileLinks) {
		this.fileLinks = fileLinks;
	}

	public String getFileLinks() {
		return fileLinks;
	}

	public String getCustomerCost() {
		return CustomerCost;
	}

	public void setCustomerCost(String customerCost) {
		CustomerCost = customerCost;
	}

	public String getInnerCost() {
		return InnerCost;
	}

	public void setInnerCost(String innerCost) {
		InnerCost = innerCost;
	}

	public String getProducer() {
		return Producer;
	}

	public void setProducer(String producer) {
		Producer = producer;
	}

	public String getBrigadier() {
		return Brigadier;
	}

	public void setBrigadier(String brigadier) {
		Brigadier = brigadier;
	}

	public String getComment() {
		return Comment;
	}

	public void setComment(String comment) {
		Comment = comment;
	}

	public String getActualExpenses() {
		return ActualExpenses;
	}

	public void setActualExpenses(String actualExpenses) {
		ActualExpenses = actualExpenses;
	}

	public String getFinalCheckListNumber() {
		return FinalCheckListNumber;
	}

	public void setFinalCheckListNumber(String finalCheckListNumber) {
		FinalCheckListNumber = finalCheckListNumber;
	}

	public String getRunListLink() {
		return RunListLink;
	}

	public void setRunListLink(String runListLink) {
		RunListLink = runListLink;
	}

	public String getActLink() {
		return ActLink;
	}

	public void setActLink(String actLink) {
		ActLink = actLink;
	}

	public String getStageName() {
		return StageName;
	}

	public void setStageName(String stageName) {
		StageName = stageName;
	}

	public String getAnketaLink() {
		return AnketaLink;
	}

	public void setAnketaLink(String anketaLink) {
		AnketaLink = anketaLink;
	}

	public String getUnrealizedWarehouseDocumentsNumbers() {
		return UnrealizedWarehouseDocumentsNumbers;
	}

	public void setUnrealizedWarehouseDocumentsNumbers(
			String unrealizedWarehouseDocumentsNumbers) {
		UnrealizedWarehouseDocumentsNumbers = unrealizedWarehouseDocumentsNumbers;
	}

	public String getUnpaidZNRNumbers() {
		return UnpaidZNRNumbers;
	}

	public void setUnpaidZNRNumbers(String unpaidZNRNumbers) {
		UnpaidZNRNumbers = unpaidZNRNumbers;
	}

	public String getPaidApplicationsForPayment() {
		return PaidApplicationsForPayment;
	}

	public void setPaidApplicationsForPayment(String paidApplicationsForPayment) {
		PaidApplicationsForPayment = paidApplicationsForPayment;
	}

	public String getPaymentEnough() {
		return PaymentEnough;
	}

	public void setPaymentEnough(String paymentEnough) {
		PaymentEnough = paymentEnough;
	}
	
	
}
