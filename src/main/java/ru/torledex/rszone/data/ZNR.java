/*
 * Holds one ZNR record as strings: numbers, people ids and names, payment texts and amounts, bank
 * details, a status, negotiation and read markers, and file references. Nearly every field starts
 * as an empty string and is package-private, so code in the same package can set it without the
 * setters. The setters store values as given with no checks. Status and ID start differently from
 * the rest, as noted on their lines.
 */
package ru.torledex.rszone.data;

public class ZNR {
	String Number = "";
	String MadeID = "";
	String MadeFIO = "";
	String Ordered = "";
	String OrderedFIO = "";
	String TextPayment = "";
	String Comment = "";
	String ExpensesContract = "";
	String OtherExpenses = "";
	/**
	 * Total and the expense fields are text, so any arithmetic needs the caller to parse them; an
	 * empty string means not set.
	 */
	String Total = "";
	String PaymentFromAccount = "";
	String ContactID = "";
	String ContactFIO = "";
	String INN = "";
	String KPP = "";
	String BIK = "";
	String Account = "";
	String BankContact = "";
	/**
	 * Only Status starts as "0" rather than empty, so a new record returns that value until
	 * setStatus is called.
	 */
	String Status = "0";
	String TabExpensesContract = "";
	String Files = "";
	/**
	 * ID is private and has no initializer, so getID returns null until setID runs, while every
	 * other field starts as an empty string.
	 */
	private String ID;
	String Negotiation = "";

	/**
	 * read is stored as a string like the other fields, not a boolean, and no value format is
	 * enforced here.
	 */
	String read = "";

	public String getRead() {
		return read;
	}

	public void setRead(String read) {
		this.read = read;
	}

	public String getContactFIO() {
		return ContactFIO;
	}

	public void setContactFIO(String contactFIO) {
		ContactFIO = contactFIO;
	}

	public String getOrderedFIO() {
		return OrderedFIO;
	}

	public void setOrderedFIO(String orderedFIO) {
		OrderedFIO = orderedFIO;
	}

	public String getMadeFIO() {
		return MadeFIO;
	}

	public void setMadeFIO(String madeFIO) {
		MadeFIO = madeFIO;
	}

	public String getNegotiation() {
		return Negotiation;
	}

	public void setNegotiation(String negotiation) {
		Negotiation = negotiation;
	}

	public String getNumber() {
		return Number;
	}

	public void setNumber(String number) {
		Number = number;
	}

	public String getMadeID() {
		return MadeID;
	}

	public void setMadeID(String madeID) {
		MadeID = madeID;
	}

	public String getOrdered() {
		return Ordered;
	}

	public void setOrdered(String ordered) {
		Ordered = ordered;
	}

	public String getExpensesContract() {
		return ExpensesContract;
	}

	public void setExpensesContract(String expensesContract) {
		ExpensesContract = expensesContract;
	}

	public String getComment() {
		return Comment;
	}

	public void setComment(String comment) {
		Comment = comment;
	}

	public String getTextPayment() {
		return TextPayment;
	}

	public void setTextPayment(String textPayment) {
		TextPayment = textPayment;
	}

	public String getTotal() {
		return Total;
	}

	public void setTotal(String total) {
		Total = total;
	}

	public String getOtherExpenses() {
		return OtherExpenses;
	}

	public void setOtherExpenses(String otherExpenses) {
		OtherExpenses = otherExpenses;
	}

	public String getPaymentFromAccount() {
		return PaymentFromAccount;
	}

	public void setPaymentFromAccount(String paymentFromAccount) {
		PaymentFromAccount = paymentFromAccount;
	}

	public String getContactID() {
		return ContactID;
	}

	public void setContactID(String contactID) {
		ContactID = contactID;
	}

	public String getINN() {
		return INN;
	}

	public void setINN(String iNN) {
		INN = iNN;
	}

	public String getKPP() {
		return KPP;
	}

	public void setKPP(String kPP) {
		KPP = kPP;
	}

	public String getBankContact() {
		return BankContact;
	}

	public void setBankContact(String bankContact) {
		BankContact = bankContact;
	}

	public String getAccount() {
		return Account;
	}

	public void setAccount(String account) {
		Account = account;
	}

	public String getBIK() {
		return BIK;
	}

	public void setBIK(String bIK) {
		BIK = bIK;
	}

	public String getStatus() {
		return Status;
	}

	public void setStatus(String status) {
		Status = status;
	}

	public String getTabExpensesContract() {
		return TabExpensesContract;
	}

	public void setTabExpensesContract(String tabExpensesContract) {
		TabExpensesContract = tabExpensesContract;
	}

	public String getFiles() {
		return Files;
	}

	public void setFiles(String files) {
		Files = files;
	}

	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		ID = iD;
	}
}
