/*
 * Holds one object's descriptive data: text fields for address, area, location, names and document
 * links, plus lists of Document and FileLink entries. Every string starts as an empty string and
 * every list as an empty ArrayList, so getters return non-null values until a setter is given
 * null. The fields are package-private, so code in the same package can read or assign them
 * directly without the setters.
 */
package ru.torledex.rszone.data;

import java.util.ArrayList;
import java.util.List;

public class ObjectInfo {
	/**
	 * Every value is kept as a string, area and coordinates included, so any parsing or checking
	 * is left to the caller.
	 */
	String Address = "";
	String Square = "";
	String Direction = "";
	String Coordinates = "";
	String Village = "";
	String Oname = "";
	String District = "";
	String DrivingDirectionsLink = "";
	String BuildingSpotActLink = "";
	String AccommodationBuildingsActLink = "";
	String CheckListsID = "";
	String ArchiveClientReportsID = "";
	/**
	 * Getters return these lists themselves, not copies, and setters replace the reference, so
	 * changes made through either are seen by every holder of the list.
	 */
	List<Document> listCheckIDs = new ArrayList<Document>();
	List<Document> listMessagesIDs = new ArrayList<Document>();
	List<FileLink> fileLinks = new ArrayList<FileLink>();

	public List<Document> getListMessagesIDs() {
		return listMessagesIDs;
	}

	public void setListMessagesIDs(List<Document> listMessagesIDs) {
		this.listMessagesIDs = listMessagesIDs;
	}

	public List<Document> getListCheckIDs() {
		return listCheckIDs;
	}

	public void setListCheckIDs(List<Document> listCheckIDs) {
		this.listCheckIDs = listCheckIDs;
	}

	public List<FileLink> getFileLinks() {
		return fileLinks;
	}

	public void setFileLinks(List<FileLink> fileLinks) {
		this.fileLinks = fileLinks;
	}

	public String getAddress() {
		return Address;
	}

	public void setAddress(String address) {
		Address = address;
	}

	public String getSquare() {
		return Square;
	}

	public void setSquare(String square) {
		Square = square;
	}

	/**
	 * getName and setName read and write the field Oname.
	 */
	public String getName() {
		return Oname;
	}

	public void setName(String oname) {
		Oname = oname;
	}

	public String getDirection() {
		return Direction;
	}

	public void setDirection(String direction) {
		Direction = direction;
	}

	public String getCoordinates() {
		return Coordinates;
	}

	public void setCoordinates(String coordinates) {
		Coordinates = coordinates;
	}

	public String getVillage() {
		return Village;
	}

	public void setVillage(String village) {
		Village = village;
	}

	public String getDistrict() {
		return District;
	}

	public void setDistrict(String district) {
		District = district;
	}

	public String getDrivingDirectionsLink() {
		return DrivingDirectionsLink;
	}

	public void setDrivingDirectionsLink(String drivingDirectionsLink) {
		DrivingDirectionsLink = drivingDirectionsLink;
	}

	public String getBuildingSpotActLink() {
		return BuildingSpotActLink;
	}

	public void setBuildingSpotActLink(String buildingSpotActLink) {
		BuildingSpotActLink = buildingSpotActLink;
	}

	public String getAccommodationBuildingsActLink() {
		return AccommodationBuildingsActLink;
	}

	public void setAccommodationBuildingsActLink(
			String accommodationBuildingsActLink) {
		AccommodationBuildingsActLink = accommodationBuildingsActLink;
	}

	public String getCheckListsID() {
		return CheckListsID;
	}

	public void setCheckListsID(String checkListsID) {
		CheckListsID = checkListsID;
	}

	public String getArchiveClientReportsID() {
		return ArchiveClientReportsID;
	}

	public void setArchiveClientReportsID(String archiveClientReportsID) {
		ArchiveClientReportsID = archiveClientReportsID;
	}
	
	public boolean isEquals( ObjectInfo o1, ObjectInfo o2 ) {
		return true;
	}
}
