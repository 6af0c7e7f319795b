/*
 * Builds SOAP request strings for a set of remote operations and parses their SOAP replies into
 * data objects or status values. Each request builder resets the two shared fields through
 * startNewRequest, then writes its operation element inside Envelope/Body. It closes them with
 * endNewRequest and returns the formatted text from getNewRequest, so those three helpers must run
 * in that order within one call. The two image-upload builders write their own envelope with
 * different prefixes and return the text unformatted. The parsers run an XmlPullParser loop that
 * remembers the last text seen and acts on end tags; the send-result parsers also store a status
 * string in the static AsyncTaskSendMessages.ErrorSendingMessage.
 */
package ru.torledex.rszone;

import android.util.Log;
import android.util.Xml;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import ru.torledex.rszone.data.Brigadir;
import ru.torledex.rszone.data.BusinesUnit;
import ru.torledex.rszone.data.CheckListItem;
import ru.torledex.rszone.data.CheckListMessage;
import ru.torledex.rszone.data.CheckListMessageITN;
import ru.torledex.rszone.data.CheckListTypeITN;
import ru.torledex.rszone.data.Client;
import ru.torledex.rszone.data.Contract;
import ru.torledex.rszone.data.Message;
import ru.torledex.rszone.data.MessagePhoto;
import ru.torledex.rszone.data.Prorab;
import ru.torledex.rszone.data.Stage;
import ru.torledex.rszone.data.Type;
import ru.torledex.rszone.tasks.AsyncTaskSendMessages;

/**
 * Holds one serializer and one writer per instance, so an instance builds one request at a time. A
 * builder called while another is still writing on the same instance replaces both fields
 * mid-build.
 */
public class XMLCreationAK {
	/**
	 * Log tag used by the Log.e calls in the builders and parsers.
	 */
	private static final String TAG = "AK_XML_CREATION";
	/**
	 * Replaced on every request build. Every startTag, text and endTag in a builder goes through
	 * it, and its output lands in writer.
	 */
	private  XmlSerializer xmlSerializer;
	/**
	 * Receives the serializer output. Its contents are read only after endDocument has flushed the
	 * serializer.
	 */
	private StringWriter writer;
	
	

	
/**
 * Creates a fresh serializer and writer so text from a previous request never carries into the
 * next one. It then opens Envelope, writes an empty Header and leaves Body open for the caller's
 * operation element.
 */
private void  startNewRequest() throws Exception{
		
		xmlSerializer = Xml.newSerializer();
		writer = new StringWriter();
		xmlSerializer.setOutput(writer);
		// Writes the XML declaration with UTF-8 encoding and standalone set to true.
		xmlSerializer.startDocument("UTF-8", true); 
		// Prefixes set before the first startTag are written as xmlns declarations on the Envelope
		// element. The element names below carry the prefix as literal text with an empty
		// namespace URI, so each endTag must repeat exactly the same string as its startTag.
		xmlSerializer.setPrefix("soapenv", "http://schemas.xmlsoap.org/soap/envelope/");
		xmlSerializer.setPrefix("arc", "ArchiveClient.gwd.ru");
		xmlSerializer.startTag("", "soapenv:Envelope");
		// The Header is opened and closed at once, producing an empty header element.
		xmlSerializer.startTag("", "soapenv:Header");
		xmlSerializer.endTag("", "soapenv:Header"); // end of Header
		xmlSerializer.startTag("", "soapenv:Body");	
	}	
/**
 * Closes Body and Envelope in reverse order of opening. It must run after the caller has closed
 * its own operation element, otherwise the names would not match the innermost open tag.
 */
private void endNewRequest() throws Exception{
		xmlSerializer.endTag("", "soapenv:Body"); // end of Body
		xmlSerializer.endTag("", "soapenv:Envelope"); // end of Envelope
		// endDocument also flushes the serializer, which makes the full text available in writer.
		xmlSerializer.endDocument();
	}
	
/**
 * Reads the accumulated text and passes it through Helper.formatXml. Only meaningful after
 * endNewRequest, because before that the writer holds an unfinished document.
 */
private String getNewRequest(){
		return Helper.formatXml(writer.toString());
	}

//  Формирование xml запроса для функции УВ - GetClients
	public String createGetClientsRequest()  throws Exception{
		
		 // Body holds GetClients with the current login as UserID and an empty StatusID element.
		 startNewRequest();
		 xmlSerializer.startTag("", "arc:GetClients");
		 xmlSerializer.startTag("", "arc:UserID");
		 xmlSerializer.text(GlobalParams.getLogin());
		 xmlSerializer.endTag("", "arc:UserID"  );
		 // StatusID is opened and closed with no text, so the element is present but empty.
		 xmlSerializer.startTag("", "arc:StatusID");
		 xmlSerializer.endTag("", "arc:StatusID"  );
		 xmlSerializer.endTag("", "arc:GetClients"  );

		 endNewRequest();
		 return getNewRequest();
	}
	
//  Формирование xml запроса для функции УВ - GetContracts
	public String createGetContractsRequest(Client client)  throws Exception{
		
		 // Same envelope as the client request, carrying the login and the given client's ID;
		 // client must be non-null because getID is called on it.
		 startNewRequest();
		 xmlSerializer.startTag("", "arc:GetContracts");
			 xmlSerializer.startTag("", "arc:UserID");
			 xmlSerializer.text(GlobalParams.getLogin());
			 xmlSerializer.endTag("", "arc:UserID");
			 xmlSerializer.startTag("", "arc:ClientID");
			 // The client ID is written as plain text; the serializer escapes any XML special
			 // characters in it.
			 xmlSerializer.text(client.getID());
			 xmlSerializer.endTag("", "arc:ClientID");
		 xmlSerializer.endTag("", "arc:GetContracts"  );
		 endNewRequest();
		 return getNewRequest();
	}
	
//  Формирование xml запроса для функции УВ - GetStages
	public String createGetStagesRequest(Contract contract)  throws Exception{
		
		 // Requests stages for a contract by sending the login plus the contract's ID; contract
		 // must be non-null.
		 startNewRequest();
		 xmlSerializer.startTag("", "arc:GetStages");
			 xmlSerializer.startTag("", "arc:UserID");
			 xmlSerializer.text(GlobalParams.getLogin());
			 xmlSerializer.endTag("", "arc:UserID");
			 xmlSerializer.startTag("", "arc:ContractID");
			 xmlSerializer.text(contract.getID());
			 xmlSerializer.endTag("", "arc:ContractID");
		 xmlSerializer.endTag("", "arc:GetStages"  );
		 endNewRequest();
		 return getNewRequest();
	}
	
//  Формирование xml запроса для функции УВ - GetBrigadirList
	public String createGetBrigadirListRequest()  throws Exception{
		 // Operation element with no children; the request carries nothing but the empty
		 // GetBrigadirList element.
		 startNewRequest();
		 xmlSerializer.startTag("", "arc:GetBrigadirList");
		 xmlSerializer.endTag("", "arc:GetBrigadirList"  );
		 endNewRequest();
		 return getNewRequest();
	}
	
//  Формирование xml запроса для функции УВ - GetProrabList
	public String createGetProrabListRequest()  throws Exception{
		
		 // Same shape as the brigadir list request, with only the operation element name changed.
		 startNewRequest();
		 xmlSerializer.startTag("", "arc:GetProrabList");
		 xmlSerializer.endTag("", "arc:GetProrabList"  );
		 endNewRequest();
		 return getNewRequest();
	}
	
//  Формирование xml запроса для функции УВ - GetBusinessUnit
	public String createGetBusinessUnitListRequest()  throws Exception{
		
		 // Parameterless GetBusinessUnit request, built the same way as the two list requests
		 // above.
		 startNewRequest();
		 xmlSerializer.startTag("", "arc:GetBusinessUnit");
		 xmlSerializer.endTag("", "arc:GetBusinessUnit"  );
		 endNewRequest();
		 return getNewRequest();
	}
	
//  Формирование xml запроса для функции УВ - GetCheckListStructure
	public String createGetCheckListStructureRequest()  throws Exception{
		
		 // CheckListType is sent empty here; the WithType variant below fills it from a string
		 // argument.
		 startNewRequest();
		 xmlSerializer.startTag("", "arc:GetCheckListStructure");  
		 xmlSerializer.startTag("", "arc:CheckListType");  
		 xmlSerializer.endTag("", "arc:CheckListType");  
		 xmlSerializer.endTag("", "arc:GetCheckListStructure");	    		    	
		 endNewRequest();
		 return getNewRequest();
	}
	
	//  Формирование xml запроса для функции УВ - GetCheckListStructureWithType
	public String createGetCheckListStructureWithTypeRequest(String checkListType)  throws Exception{
		
		 // Writes checkListType as the text of CheckListType inside GetCheckListStructureWithType.
		 startNewRequest();
		 xmlSerializer.startTag("", "arc:GetCheckListStructureWithType");  
		 xmlSerializer.startTag("", "arc:CheckListType");  
		 xmlSerializer.text(checkListType);
		 xmlSerializer.endTag("", "arc:CheckListType");  
		 xmlSerializer.endTag("", "arc:GetCheckListStructureWithType");	    		    	
		 endNewRequest();
		 return getNewRequest();
	}	
	//  Формирование xml запроса для функции УВ - GetCheckListStructureITN
	public String createGetCheckListITNStructureRequest(CheckListTypeITN checkType)  throws Exception{
		
		 // Takes the type ID from the CheckListTypeITN object, so checkType must be non-null.
		 startNewRequest();
		 xmlSerializer.startTag("", "arc:GetCheckListStructureITN");  
		 xmlSerializer.startTag("", "arc:CheckListType");  
		 xmlSerializer.text(checkType.getID());
		 xmlSerializer.endTag("", "arc:CheckListType");  
		 xmlSerializer.endTag("", "arc:GetCheckListStructureITN");	    		    	
		 endNewRequest();
		 return getNewRequest();
	}
	
//  Формирование xml запроса для функции УВ - GetCheckListTypeRequest
	public String getCheckListTypeRequest() throws Exception{
		 // Parameterless GetCheckListType request.
		 startNewRequest();
		 xmlSerializer.startTag("", "arc:GetCheckListType");
		 xmlSerializer.endTag("", "arc:GetCheckListType");
		 endNewRequest();
		 return getNewRequest();
	}
	
	/**
	 * Parameterless request built like getCheckListTypeRequest, differing only in the operation
	 * element name.
	 */
	public String GetCheckListTypeMarketing() throws Exception{
		 startNewRequest();
		 xmlSerializer.startTag("", "arc:GetCheckListTypeMarketing");
		 xmlSerializer.endTag("", "arc:GetCheckListTypeMarketing");
		 endNewRequest();
		 return getNewRequest();
	}
	
//  Формирование xml запроса для функции УВ - createSendCheckListRequest -- PT
	public String createSendCheckListRequestPT(CheckListMessage message) throws Exception{
		
		 // Emits SendCheckList with the same child elements in the same order as
		 // createSendCheckListRequest. The message's client, contract, stage, prorab and brigadir
		 // must be non-null because getID is called on each.
		 startNewRequest();
		 xmlSerializer.startTag("", "arc:SendCheckList"); 
		 xmlSerializer.startTag("", "arc:UserID");
		 xmlSerializer.text(GlobalParams.getLogin());		
		 xmlSerializer.endTag("", "arc:UserID"  );
		 xmlSerializer.startTag("", "arc:Data");
	 
			 // CheckListType is written empty in this builder; only the ITN builder fills it.
			 xmlSerializer.startTag("", "arc:CheckListType");
			 xmlSerializer.endTag("", "arc:CheckListType"  );
			 
			 xmlSerializer.startTag("", "arc:ClientID");
			 xmlSerializer.text(message.getClient().getID());
			 xmlSerializer.endTag("", "arc:ClientID"  );
			 
			 xmlSerializer.startTag("", "arc:ContractID");
			 xmlSerializer.text(message.getContract().getID());
			 xmlSerializer.endTag("", "arc:ContractID"  );
			 
			 xmlSerializer.startTag("", "arc:StageID");
			 xmlSerializer.text(message.getStage().getID());
			 xmlSerializer.endTag("", "arc:StageID"  );
			 
			 // Dates are passed through as the strings the message already holds; no date
			 // formatting happens here.
			 xmlSerializer.startTag("", "arc:DateStart");
			 xmlSerializer.text(message.getDateStart());
			 xmlSerializer.endTag("", "arc:DateStart"  );
			 
			 xmlSerializer.startTag("", "arc:DateEnd");
			 xmlSerializer.text(message.getDateEnd());
			 xmlSerializer.endTag("", "arc:DateEnd"  );
			 
			 xmlSerializer.startTag("", "arc:Conditions");
			 // Conditions, DateInfoList and DateCorpLetter are written without null checks, unlike
			 // in the ITN builder.
			 xmlSerializer.text(message.getConditions());
			 xmlSerializer.endTag("", "arc:Conditions"  );
			 
			 xmlSerializer.startTag("", "arc:ProrabID");
			 xmlSerializer.text(message.getProrab().getID());
			 xmlSerializer.endTag("", "arc:ProrabID");
			 
			 xmlSerializer.startTag("", "arc:BrigadirID");			 
			 xmlSerializer.text(message.getBrigadir().getID());
			 xmlSerializer.endTag("", "arc:BrigadirID");
			 
			 xmlSerializer.startTag("", "arc:NoBrigade");
			 // Booleans go through String.valueOf, giving the text true or false.
			 xmlSerializer.text(String.valueOf(message.isNoBrigade()));
			 xmlSerializer.endTag("", "arc:NoBrigade");
			 
			 xmlSerializer.startTag("", "arc:DateInfoList");
			 xmlSerializer.text(message.getDateInfoList());
			 xmlSerializer.endTag("", "arc:DateInfoList");
			 
			 xmlSerializer.startTag("", "arc:DateCorpLetter");
			 xmlSerializer.text(message.getDateCorpLetter());
			 xmlSerializer.endTag("", "arc:DateCorpLetter");
			 
	    	// One Positions element per item, in list order; an empty list writes no Positions
	    	// elements at all.
	    	for (CheckListItem checkItem:message.getPositions()){
	    		xmlSerializer.startTag("", "arc:Positions");
				 xmlSerializer.startTag("", "arc:ID");
				 xmlSerializer.text(checkItem.getId());
				 xmlSerializer.endTag("", "arc:ID");				 
				 
				 xmlSerializer.startTag("", "arc:NotUsed");			 
				 // NotUsed carries the negation of isUsing: an item in use is sent as false, an
				 // unused one as true.
				 xmlSerializer.text(String.valueOf(!checkItem.isUsing()));
				 xmlSerializer.endTag("", "arc:NotUsed");
				 
	    		 xmlSerializer.startTag("", "arc:Checked");
	    		 xmlSerializer.text(String.valueOf(checkItem.isChecked()));
	    		 xmlSerializer.endTag("", "arc:Checked");

	    		 xmlSerializer.startTag("", "arc:Qty");
	    		 // Qty is written as String.valueOf of whatever getQty returns.
	    		 xmlSerializer.text(String.valueOf(checkItem.getQty()));
	    		 xmlSerializer.endTag("", "arc:Qty");

	    		 xmlSerializer.startTag("", "arc:Comment");
	    		 xmlSerializer.text(checkItem.getComment());
	    		 xmlSerializer.endTag("", "arc:Comment");
	    		xmlSerializer.endTag("", "arc:Positions");
	    		}
	    	
	    	
	    	// Accepted and the comment fields follow the positions. The element order is header
	    	// fields, positions, summary fields, files, then coordinates.
	    	xmlSerializer.startTag("", "arc:Accepted");
			 xmlSerializer.text(String.valueOf(message.isAccepted()));
			 xmlSerializer.endTag("", "arc:Accepted");	
			 
			 xmlSerializer.startTag("", "arc:Comments");
			 xmlSerializer.text(message.getComments());
			 xmlSerializer.endTag("", "arc:Comments");	
			 
			 xmlSerializer.startTag("", "arc:ClientQuestions");
			 xmlSerializer.text(message.getClientQuestions());
			 xmlSerializer.endTag("", "arc:ClientQuestions");	
			 
			 xmlSerializer.startTag("", "arc:ClientWishes");
			 xmlSerializer.text(message.getClientWishes());
			 xmlSerializer.endTag("", "arc:ClientWishes");	
			 
			 xmlSerializer.startTag("", "arc:WorkerComments");
			 xmlSerializer.text(message.getWorkerComments());
			 xmlSerializer.endTag("", "arc:WorkerComments");	
			 
			 xmlSerializer.startTag("", "arc:OtherComments");
			 xmlSerializer.text(message.getOtherComments());
			 xmlSerializer.endTag("", "arc:OtherComments");	
			

			 //Добавляем файлы
			 for (MessagePhoto photo :message.getPhotos()){
		    		// Photos without an external URL are skipped, so only photos that already have
		    		// a URL appear as Files entries.
		    		if (photo.getExternalUrl()!=null){
		    			xmlSerializer.startTag("", "arc:Files");
		    			// The entry text is the URL, a hash sign, then the photo comment. For
		    			// example, photo1.jpg with comment wall becomes photo1.jpg#wall, and with
		    			// no comment it becomes photo1.jpg#.
		    			String photoString = "#";
		    			if (photo.getComments() != null){	    					
		    				photoString += photo.getComments();
		    			}
		    			xmlSerializer.text(photo.getExternalUrl()+photoString);
		    			xmlSerializer.endTag("", "arc:Files");
		    			}
		    		}
			// GPS_E receives the longitude and GPS_N below receives the latitude.
			xmlSerializer.startTag("", "arc:GPS_E");
			 xmlSerializer.text(message.getCoordinatesLongitude());
			 xmlSerializer.endTag("", "arc:GPS_E");
			 
			 xmlSerializer.startTag("", "arc:GPS_N");
			 xmlSerializer.text(message.getCoordinatesLatitude());
			 xmlSerializer.endTag("", "arc:GPS_N");
			 
		 xmlSerializer.endTag("", "arc:Data");
		 xmlSerializer.endTag("", "arc:SendCheckList"  );
	    	// Data and SendCheckList are closed just above, so endNewRequest finds Body as the
	    	// innermost open tag.
	    	endNewRequest();		 
		 return getNewRequest();
	}
	
//  Формирование xml запроса для функции УВ - createSendCheckListRequestSeb
	public String createSendCheckListRequestSeb(CheckListMessage message) throws Exception{
		
		 // Same element sequence as the SendCheckList builders, wrapped in SendCheckListSeb
		 // instead.
		 startNewRequest();
		 xmlSerializer.startTag("", "arc:SendCheckListSeb"); 
		 xmlSerializer.startTag("", "arc:UserID");
		 xmlSerializer.text(GlobalParams.getLogin());		
		 xmlSerializer.endTag("", "arc:UserID"  );
		 xmlSerializer.startTag("", "arc:Data");
	 
			 xmlSerializer.startTag("", "arc:CheckListType");
			 xmlSerializer.endTag("", "arc:CheckListType"  );
			 
			 xmlSerializer.startTag("", "arc:ClientID");
			 xmlSerializer.text(message.getClient().getID());
			 xmlSerializer.endTag("", "arc:ClientID"  );
			 
			 xmlSerializer.startTag("", "arc:ContractID");
			 xmlSerializer.text(message.getContract().getID());
			 xmlSerializer.endTag("", "arc:ContractID"  );
			 
			 xmlSerializer.startTag("", "arc:StageID");
			 xmlSerializer.text(message.getStage().getID());
			 xmlSerializer.endTag("", "arc:StageID"  );
			 
			 xmlSerializer.startTag("", "arc:DateStart");
			 xmlSerializer.text(message.getDateStart());
			 xmlSerializer.endTag("", "arc:DateStart"  );
			 
			 xmlSerializer.startTag("", "arc:DateEnd");
			 xmlSerializer.text(message.getDateEnd());
			 xmlSerializer.endTag("", "arc:DateEnd"  );
			 
			 xmlSerializer.startTag("", "arc:Conditions");
			 xmlSerializer.text(message.getConditions());
			 xmlSerializer.endTag("", "arc:Conditions"  );
			 
			 xmlSerializer.startTag("", "arc:ProrabID");
			 xmlSerializer.text(message.getProrab().getID());
			 xmlSerializer.endTag("", "arc:ProrabID");
			 
			 xmlSerializer.startTag("", "arc:BrigadirID");			 
			 xmlSerializer.text(message.getBrigadir().getID());
			 xmlSerializer.endTag("", "arc:BrigadirID");
			 
			 xmlSerializer.startTag("", "arc:NoBrigade");
			 xmlSerializer.text(String.valueOf(message.isNoBrigade()));
			 xmlSerializer.endTag("", "arc:NoBrigade");
			 
			 xmlSerializer.startTag("", "arc:DateInfoList");
			 xmlSerializer.text(message.getDateInfoList());
			 xmlSerializer.endTag("", "arc:DateInfoList");
			 
			 xmlSerializer.startTag("", "arc:DateCorpLetter");
			 xmlSerializer.text(message.getDateCorpLetter());
			 xmlSerializer.endTag("", "arc:DateCorpLetter");
			 
	    	// Positions loop identical to the one in the SendCheckList builders, including the
	    	// inverted NotUsed flag.
	    	for (CheckListItem checkItem:message.getPositions()){
	    		xmlSerializer.startTag("", "arc:Positions");
				 xmlSerializer.startTag("", "arc:ID");
				 xmlSerializer.text(checkItem.getId());
				 xmlSerializer.endTag("", "arc:ID");				 
				 
				 xmlSerializer.startTag("", "arc:NotUsed");			 
				 xmlSerializer.text(String.valueOf(!checkItem.isUsing()));
				 xmlSerializer.endTag("", "arc:NotUsed");
				 
	    		 xmlSerializer.startTag("", "arc:Checked");
	    		 xmlSerializer.text(String.valueOf(checkItem.isChecked()));
	    		 xmlSerializer.endTag("", "arc:Checked");

	    		 xmlSerializer.startTag("", "arc:Qty");
	    		 xmlSerializer.text(String.valueOf(checkItem.getQty()));
	    		 xmlSerializer.endTag("", "arc:Qty");

	    		 xmlSerializer.startTag("", "arc:Comment");
	    		 xmlSerializer.text(checkItem.getComment());
	    		 xmlSerializer.endTag("", "arc:Comment");
	    		xmlSerializer.endTag("", "arc:Positions");
	    		}
	    	
	    	
	    	xmlSerializer.startTag("", "arc:Accepted");
			 xmlSerializer.text(String.valueOf(message.isAccepted()));
			 xmlSerializer.endTag("", "arc:Accepted");	
			 
			 xmlSerializer.startTag("", "arc:Comments");
			 xmlSerializer.text(message.getComments());
			 xmlSerializer.endTag("", "arc:Comments");	
			 
			 xmlSerializer.startTag("", "arc:ClientQuestions");
			 xmlSerializer.text(message.getClientQuestions());
			 xmlSerializer.endTag("", "arc:ClientQuestions");	
			 
			 xmlSerializer.startTag("", "arc:ClientWishes");
			 xmlSerializer.text(message.getClientWishes());
			 xmlSerializer.endTag("", "arc:ClientWishes");	
			 
			 xmlSerializer.startTag("", "arc:WorkerComments");
			 xmlSerializer.text(message.getWorkerComments());
			 xmlSerializer.endTag("", "arc:WorkerComments");	
			 
			 xmlSerializer.startTag("", "arc:OtherComments");
			 xmlSerializer.text(message.getOtherComments());
			 xmlSerializer.endTag("", "arc:OtherComments");	
			

			 //Добавляем файлы
			 for (MessagePhoto photo :message.getPhotos()){
		    		// Files entries use the same URL, hash and comment text as the other send
		    		// builders.
		    		if (photo.getExternalUrl()!=null){
		    			xmlSerializer.startTag("", "arc:Files");
		    			String photoString = "#";
		    			if (photo.getComments() != null){	    					
		    				photoString += photo.getComments();
		    			}
		    			xmlSerializer.text(photo.getExternalUrl()+photoString);
		    			xmlSerializer.endTag("", "arc:Files");
		    			}
		    		}
			xmlSerializer.startTag("", "arc:GPS_E");
			 xmlSerializer.text(message.getCoordinatesLongitude());
			 xmlSerializer.endTag("", "arc:GPS_E");
			 
			 xmlSerializer.startTag("", "arc:GPS_N");
			 xmlSerializer.text(message.getCoordinatesLatitude());
			 xmlSerializer.endTag("", "arc:GPS_N");
			 
		 xmlSerializer.endTag("", "arc:Data");
		 xmlSerializer.endTag("", "arc:SendCheckListSeb"  );
	    	endNewRequest();		 
		 return getNewRequest();
	}
		
//  Формирование xml запроса для функции УВ - createSendCheckListRequest
	public String createSendCheckListRequest(CheckListMessage message) throws Exception{
		
		 // Writes the SendCheckList body. The PT variant produces identical elements, and the Seb
		 // variant differs only in the wrapper name.
		 startNewRequest();
		 xmlSerializer.startTag("", "arc:SendCheckList"); 
		 xmlSerializer.startTag("", "arc:UserID");
		 xmlSerializer.text(GlobalParams.getLogin());		
		 xmlSerializer.endTag("", "arc:UserID"  );
		 xmlSerializer.startTag("", "arc:Data");
	 
			 xmlSerializer.startTag("", "arc:CheckListType");
			 xmlSerializer.endTag("", "arc:CheckListType"  );
			 
			 xmlSerializer.startTag("", "arc:ClientID");
			 xmlSerializer.text(message.getClient().getID());
			 xmlSerializer.endTag("", "arc:ClientID"  );
			 
			 xmlSerializer.startTag("", "arc:ContractID");
			 xmlSerializer.text(message.getContract().getID());
			 xmlSerializer.endTag("", "arc:ContractID"  );
			 
			 xmlSerializer.startTag("", "arc:StageID");
			 xmlSerializer.text(message.getStage().getID());
			 xmlSerializer.endTag("", "arc:StageID"  );
			 
			 xmlSerializer.startTag("", "arc:DateStart");
			 xmlSerializer.text(message.getDateStart());
			 xmlSerializer.endTag("", "arc:DateStart"  );
			 
			 xmlSerializer.startTag("", "arc:DateEnd");
			 xmlSerializer.text(message.getDateEnd());
			 xmlSerializer.endTag("", "arc:DateEnd"  );
			 
			 xmlSerializer.startTag("", "arc:Conditions");
			 xmlSerializer.text(message.getConditions());
			 xmlSerializer.endTag("", "arc:Conditions"  );
			 
			 xmlSerializer.startTag("", "arc:ProrabID");
			 xmlSerializer.text(message.getProrab().getID());
			 xmlSerializer.endTag("", "arc:ProrabID");
			 
			 xmlSerializer.startTag("", "arc:BrigadirID");			 
			 xmlSerializer.text(message.getBrigadir().getID());
			 xmlSerializer.endTag("", "arc:BrigadirID");
			 
			 xmlSerializer.startTag("", "arc:NoBrigade");
			 xmlSerializer.text(String.valueOf(message.isNoBrigade()));
			 xmlSerializer.endTag("", "arc:NoBrigade");
			 
			 xmlSerializer.startTag("", "arc:DateInfoList");
			 xmlSerializer.text(message.getDateInfoList());
			 xmlSerializer.endTag("", "arc:DateInfoList");
			 
			 xmlSerializer.startTag("", "arc:DateCorpLetter");
			 xmlSerializer.text(message.getDateCorpLetter());
			 xmlSerializer.endTag("", "arc:DateCorpLetter");
			 
	    	for (CheckListItem checkItem:message.getPositions()){
	    		xmlSerializer.startTag("", "arc:Positions");
				 xmlSerializer.startTag("", "arc:ID");
				 xmlSerializer.text(checkItem.getId());
				 xmlSerializer.endTag("", "arc:ID");				 
				 
				 xmlSerializer.startTag("", "arc:NotUsed");			 
				 xmlSerializer.text(String.valueOf(!checkItem.isUsing()));
				 xmlSerializer.endTag("", "arc:NotUsed");
				 
	    		 xmlSerializer.startTag("", "arc:Checked");
	    		 xmlSerializer.text(String.valueOf(checkItem.isChecked()));
	    		 xmlSerializer.endTag("", "arc:Checked");

	    		 xmlSerializer.startTag("", "arc:Qty");
	    		 xmlSerializer.text(String.valueOf(checkItem.getQty()));
	    		 xmlSerializer.endTag("", "arc:Qty");

	    		 xmlSerializer.startTag("", "arc:Comment");
	    		 xmlSerializer.text(checkItem.getComment());
	    		 xmlSerializer.endTag("", "arc:Comment");
	    		xmlSerializer.endTag("", "arc:Positions");
	    		}
	    	
	    	
	    	xmlSerializer.startTag("", "arc:Accepted");
			 xmlSerializer.text(String.valueOf(message.isAccepted()));
			 xmlSerializer.endTag("", "arc:Accepted");	
			 
			 xmlSerializer.startTag("", "arc:Comments");
			 xmlSerializer.text(message.getComments());
			 xmlSerializer.endTag("", "arc:Comments");	
			 
			 xmlSerializer.startTag("", "arc:ClientQuestions");
			 xmlSerializer.text(message.getClientQuestions());
			 xmlSerializer.endTag("", "arc:ClientQuestions");	
			 
			 xmlSerializer.startTag("", "arc:ClientWishes");
			 xmlSerializer.text(message.getClientWishes());
			 xmlSerializer.endTag("", "arc:ClientWishes");	
			 
			 xmlSerializer.startTag("", "arc:WorkerComments");
			 xmlSerializer.text(message.getWorkerComments());
			 xmlSerializer.endTag("", "arc:WorkerComments");	
			 
			 xmlSerializer.startTag("", "arc:OtherComments");
			 xmlSerializer.text(message.getOtherComments());
			 xmlSerializer.endTag("", "arc:OtherComments");	
			

			 //Добавляем файлы
			 for (MessagePhoto photo :message.getPhotos()){
		    		// Photos without a URL are left out; each remaining one becomes URL#comment,
		    		// or URL# when the comment is null.
		    		if (photo.getExternalUrl()!=null){
		    			xmlSerializer.startTag("", "arc:Files");
		    			String photoString = "#";
		    			if (photo.getComments() != null){	    					
		    				photoString += photo.getComments();
		    			}
		    			xmlSerializer.text(photo.getExternalUrl()+photoString);
		    			xmlSerializer.endTag("", "arc:Files");
		    			}
		    		}
			xmlSerializer.startTag("", "arc:GPS_E");
			 xmlSerializer.text(message.getCoordinatesLongitude());
			 xmlSerializer.endTag("", "arc:GPS_E");
			 
			 xmlSerializer.startTag("", "arc:GPS_N");
			 xmlSerializer.text(message.getCoordinatesLatitude());
			 xmlSerializer.endTag("", "arc:GPS_N");
			 
		 xmlSerializer.endTag("", "arc:Data");
		 xmlSerializer.endTag("", "arc:SendCheckList"  );
	    	endNewRequest();		 
		 return getNewRequest();
	}
	
//  Формирование xml запроса для функции УВ - createSendCheckListITNRequest
	public String createSendCheckListITNRequest(CheckListMessageITN message) throws Exception{
		
		 // Extends the SendCheckList layout with a filled CheckListType, null guards on the
		 // optional people and dates, and a second position list. It also adds route and act
		 // photos and several scalar fields after the coordinates. Client, contract and stage
		 // still must be non-null.
		 startNewRequest();
		 xmlSerializer.startTag("", "arc:SendCheckListITN"); 
		 xmlSerializer.startTag("", "arc:UserID");
		 xmlSerializer.text(GlobalParams.getLogin());		
		 xmlSerializer.endTag("", "arc:UserID"  );
		 xmlSerializer.startTag("", "arc:Data");
	 
			 // Unlike the other send builders, CheckListType carries the message's type ID.
			 xmlSerializer.startTag("", "arc:CheckListType");
			 xmlSerializer.text(message.getCheckListTypeID());
			 xmlSerializer.endTag("", "arc:CheckListType"  );
			 
			 xmlSerializer.startTag("", "arc:ClientID");
			 xmlSerializer.text(message.getClient().getID());
			 xmlSerializer.endTag("", "arc:ClientID"  );
			 
			 xmlSerializer.startTag("", "arc:ContractID");
			 xmlSerializer.text(message.getContract().getID());
			 xmlSerializer.endTag("", "arc:ContractID"  );
			 
			 xmlSerializer.startTag("", "arc:StageID");
			 xmlSerializer.text(message.getStage().getID());
			 xmlSerializer.endTag("", "arc:StageID"  );
			 
			 xmlSerializer.startTag("", "arc:DateStart");
			 xmlSerializer.text(message.getDateStart());
			 xmlSerializer.endTag("", "arc:DateStart"  );
			 
			 xmlSerializer.startTag("", "arc:DateEnd");
			 xmlSerializer.text(message.getDateEnd());
			 xmlSerializer.endTag("", "arc:DateEnd"  );
			 
			 xmlSerializer.startTag("", "arc:Conditions");
			 xmlSerializer.text(message.getConditions());
			 xmlSerializer.endTag("", "arc:Conditions"  );
			 
			 xmlSerializer.startTag("", "arc:ProrabID");
			 // A missing prorab is sent as an empty ProrabID element instead of calling getID on
			 // null. BrigadirID, DateInfoList and DateCorpLetter below follow the same pattern.
			 if (message.getProrab()==null){
				 xmlSerializer.text("");
			 }else{
				 xmlSerializer.text(message.getProrab().getID());
			 }			 
			 xmlSerializer.endTag("", "arc:ProrabID");
			 
			 xmlSerializer.startTag("", "arc:BrigadirID");	
			 if (message.getBrigadir()==null){
				 xmlSerializer.text("");
			 }else{
			 xmlSerializer.text(message.getBrigadir().getID());
			 }
			 xmlSerializer.endTag("", "arc:BrigadirID");
			 
			 xmlSerializer.startTag("", "arc:NoBrigade");
			 xmlSerializer.text(String.valueOf(message.isNoBrigade()));
			 xmlSerializer.endTag("", "arc:NoBrigade");
			 
			 xmlSerializer.startTag("", "arc:DateInfoList");			 
			 if (message.getDateInfoList()==null){				 
				 xmlSerializer.text("");
			 }else {
				 xmlSerializer.text(message.getDateInfoList());
			 }			 
			 xmlSerializer.endTag("", "arc:DateInfoList");
			 
			 xmlSerializer.startTag("", "arc:DateCorpLetter");
			 if (message.getDateCorpLetter()==null){
				 xmlSerializer.text("");
			 }else{
				 xmlSerializer.text(message.getDateCorpLetter());
			 }			 
			 xmlSerializer.endTag("", "arc:DateCorpLetter");
			 
	    	// Regular positions, written exactly as in the SendCheckList builders.
	    	for (CheckListItem checkItem:message.getPositions()){
	    		xmlSerializer.startTag("", "arc:Positions");
				 xmlSerializer.startTag("", "arc:ID");
				 xmlSerializer.text(checkItem.getId());
				 xmlSerializer.endTag("", "arc:ID");				 
				 
				 xmlSerializer.startTag("", "arc:NotUsed");			 
				 xmlSerializer.text(String.valueOf(!checkItem.isUsing()));
				 xmlSerializer.endTag("", "arc:NotUsed");
				 
	    		 xmlSerializer.startTag("", "arc:Checked");
	    		 xmlSerializer.text(String.valueOf(checkItem.isChecked()));
	    		 xmlSerializer.endTag("", "arc:Checked");

	    		 xmlSerializer.startTag("", "arc:Qty");
	    		 xmlSerializer.text(String.valueOf(checkItem.getQty()));
	    		 xmlSerializer.endTag("", "arc:Qty");

	    		 xmlSerializer.startTag("", "arc:Comment");
	    		 xmlSerializer.text(checkItem.getComment());
	    		 xmlSerializer.endTag("", "arc:Comment");
	    		xmlSerializer.endTag("", "arc:Positions");	    		
	    		}
	    	//ПОзиции, заполняемые Юнитами
	    	for (CheckListItem checkItem:message.getPositionsITN()){
	    		// Second position list under PositionsITN. These entries carry ID, NotUsed,
	    		// Checked and Comment, but no Qty element.
	    		xmlSerializer.startTag("", "arc:PositionsITN");
				 xmlSerializer.startTag("", "arc:ID");
				 xmlSerializer.text(checkItem.getId());
				 xmlSerializer.endTag("", "arc:ID");				 
				 
				 xmlSerializer.startTag("", "arc:NotUsed");			 
				 xmlSerializer.text(String.valueOf(!checkItem.isUsing()));
				 xmlSerializer.endTag("", "arc:NotUsed");
				 
	    		 xmlSerializer.startTag("", "arc:Checked");
	    		 xmlSerializer.text(String.valueOf(checkItem.isChecked()));
	    		 xmlSerializer.endTag("", "arc:Checked");

	    		 xmlSerializer.startTag("", "arc:Comment");
	    		 xmlSerializer.text(checkItem.getComment());
	    		 xmlSerializer.endTag("", "arc:Comment");
	    		xmlSerializer.endTag("", "arc:PositionsITN");
	    		}
	    	
	    	
			 xmlSerializer.startTag("", "arc:Accepted");
			 xmlSerializer.text(String.valueOf(message.isAccepted()));
			 xmlSerializer.endTag("", "arc:Accepted");	
			 
			 xmlSerializer.startTag("", "arc:Comments");
			 xmlSerializer.text(message.getComments());
			 xmlSerializer.endTag("", "arc:Comments");	
			 
			 xmlSerializer.startTag("", "arc:ClientQuestions");
			 xmlSerializer.text(message.getClientQuestions());
			 xmlSerializer.endTag("", "arc:ClientQuestions");	
			 
			 xmlSerializer.startTag("", "arc:ClientWishes");
			 xmlSerializer.text(message.getClientWishes());
			 xmlSerializer.endTag("", "arc:ClientWishes");	
			 
			 xmlSerializer.startTag("", "arc:WorkerComments");
			 xmlSerializer.text(message.getWorkerComments());
			 xmlSerializer.endTag("", "arc:WorkerComments");	
			 
			 xmlSerializer.startTag("", "arc:OtherComments");
			 xmlSerializer.text(message.getOtherComments());
			 xmlSerializer.endTag("", "arc:OtherComments");	
			

			 //Добавляем файлы с фотографиями
			 for (MessagePhoto photo :message.getPhotos()){
		    		if (photo.getExternalUrl()!=null){
		    			xmlSerializer.startTag("", "arc:Files");
		    			String photoString = "#";
		    			if (photo.getComments() != null){	    					
		    				photoString += photo.getComments();
		    			}
		    			xmlSerializer.text(photo.getExternalUrl()+photoString);
		    			xmlSerializer.endTag("", "arc:Files");
		    			}
		    		}
			xmlSerializer.startTag("", "arc:GPS_E");
			 xmlSerializer.text(message.getCoordinatesLongitude());
			 xmlSerializer.endTag("", "arc:GPS_E");
			 
			 xmlSerializer.startTag("", "arc:GPS_N");
			 xmlSerializer.text(message.getCoordinatesLatitude());
			 xmlSerializer.endTag("", "arc:GPS_N");
			 // Final is written after the coordinates, using String.valueOf of getFinal.
			 xmlSerializer.startTag("", "arc:Final");
			 xmlSerializer.text(String.valueOf(message.getFinal()));
			 xmlSerializer.endTag("", "arc:Final");
			 
			 //Добавляем файлы с фотографиями маршрута
			 for (MessagePhoto photo :message.getRoutePhotos()){
		    		// Route photos become DrivingDirections elements holding only the URL, without
		    		// the hash-and-comment suffix used for Files; photos without a URL are
		    		// skipped.
		    		if (photo.getExternalUrl()!=null){
		    			xmlSerializer.startTag("", "arc:DrivingDirections");
		    			xmlSerializer.text(photo.getExternalUrl());
		    			xmlSerializer.endTag("", "arc:DrivingDirections");

		    			}
		    		}
			 
			 // CodeProject, Speed, Quality, Culture and CheckOnTheObject are copied as text
			 // without null checks.
			 xmlSerializer.startTag("", "arc:CodeProject");
			 xmlSerializer.text(message.getCodeProject());
			 xmlSerializer.endTag("", "arc:CodeProject");
			 
			 xmlSerializer.startTag("", "arc:Speed");
			 xmlSerializer.text(message.getSpeed());
			 xmlSerializer.endTag("", "arc:Speed");
			 
			 xmlSerializer.startTag("", "arc:Quality");
			 xmlSerializer.text(message.getQuality());
			 xmlSerializer.endTag("", "arc:Quality");
			 
			 xmlSerializer.startTag("", "arc:Culture");
			 xmlSerializer.text(message.getCulture());
			 xmlSerializer.endTag("", "arc:Culture");
			 xmlSerializer.startTag("", "arc:CheckOnTheObject");
			 xmlSerializer.text(message.getCheckOnTheObject());
			 xmlSerializer.endTag("", "arc:CheckOnTheObject");	
			 
			 xmlSerializer.startTag("", "arc:ProvidedProrab");
			 // When CheckOnTheObject is the string 2, ProvidedProrab is forced to false regardless
			 // of getProvidedProrab; otherwise the stored value is written. getCheckOnTheObject
			 // must be non-null here, since equals is called on it.
			 if(message.getCheckOnTheObject().equals("2")){
				 xmlSerializer.text("false");
			 }else{
				 xmlSerializer.text(String.valueOf(message.getProvidedProrab()));
			 }
			 
			 xmlSerializer.endTag("", "arc:ProvidedProrab");	
			 
			 xmlSerializer.startTag("", "arc:ProvidedBrigadir");
			 // Same rule as for ProvidedProrab: CheckOnTheObject equal to 2 forces false.
			 if(message.getCheckOnTheObject().equals("2")){
				 xmlSerializer.text("false");
			 }else{
				 xmlSerializer.text(String.valueOf(message.getProvidedBrigadir()));
			 }
			 xmlSerializer.endTag("", "arc:ProvidedBrigadir");	
				// BusinessUnit is written on both branches, so the element is present even when no
				// unit is set; a null unit gives an empty element.
				if (message.getBusinesUnit()!= null){
						xmlSerializer.startTag("", "arc:BusinessUnit");
						xmlSerializer.text(message.getBusinesUnit().getID());
						xmlSerializer.endTag("", "arc:BusinessUnit");	
			 		}else{
			 			xmlSerializer.startTag("", "arc:BusinessUnit");
						xmlSerializer.text("");
						xmlSerializer.endTag("", "arc:BusinessUnit");
			 		}
				
				//Добавляем фотки с актами по итогам посещения
				 for (MessagePhoto photo :message.getSpotPhotos()){
			    		// Act photos go out as ActSpot elements with the URL only, skipping photos
			    		// without a URL.
			    		if (photo.getExternalUrl()!=null){
			    			xmlSerializer.startTag("", "arc:ActSpot");
			    			xmlSerializer.text(photo.getExternalUrl());
			    			xmlSerializer.endTag("", "arc:ActSpot");

			    			}
			    		}
	
				//ЭкономияМатериалов
				xmlSerializer.startTag("", "arc:MaterialsEconomy");
				// MaterialsEconomy is the last child of Data.
				xmlSerializer.text(message.getMaterials());
				xmlSerializer.endTag("", "arc:MaterialsEconomy");
				
		 xmlSerializer.endTag("", "arc:Data");
		 xmlSerializer.endTag("", "arc:SendCheckListITN"  );
	    	endNewRequest();		 
		 return getNewRequest();
	}
	
	
	/**
	 * Builds ExecuteTask with a Task element nested inside another Task, taking the task ID and
	 * type from the map keys ID and Type. A missing key makes Map.get return null, and that null
	 * is what reaches text.
	 */
	public String createExecuteTaskZaezdRequest(Map<String, String> mapData) throws Exception{
		 startNewRequest();
		
		 // Logged at error level each time this request is built.
		 Log.e(TAG, "createExecuteTaskZaezdRequest");
		 
		 xmlSerializer.startTag("", "arc:ExecuteTask"); 
		 xmlSerializer.startTag("", "arc:Task");
		 xmlSerializer.startTag("", "arc:Task");
		 // The inner fields use unprefixed names, unlike the arc-prefixed wrappers around them.
		 xmlSerializer.startTag("", "ID");
		 xmlSerializer.text(mapData.get("ID"));
		 xmlSerializer.endTag("", "ID");				 
		 xmlSerializer.startTag("", "Type");
		 xmlSerializer.text(mapData.get("Type"));
		 xmlSerializer.endTag("", "Type");
		
		 xmlSerializer.endTag("", "arc:Task"  );
		 xmlSerializer.endTag("", "arc:Task"  );
		 xmlSerializer.endTag("", "arc:ExecuteTask");
					
		
		 endNewRequest();		 
		 return getNewRequest();
	}

	
	
//  Формирование xml запроса для функции УВ - GetTypeRequest
	public String createGetTypeRequest(Contract contract, Stage stage) throws Exception{
		
		 // The operation element is GetStatus, containing an empty Error element, the stage ID and
		 // the login; stage must be non-null.
		 startNewRequest();
		 xmlSerializer.startTag("", "arc:GetStatus");
		 xmlSerializer.startTag("", "arc:Error");
		 xmlSerializer.endTag("", "arc:Error");
		 xmlSerializer.startTag("", "arc:StageID");
		 xmlSerializer.text(stage.getID());
		 xmlSerializer.endTag("", "arc:StageID");
		 xmlSerializer.startTag("", "arc:UserID");
		 xmlSerializer.text(GlobalParams.getLogin());
		 xmlSerializer.endTag("", "arc:UserID");
		 xmlSerializer.endTag("", "arc:GetStatus");

		 endNewRequest();
		 return getNewRequest();
	}
	
//  Формирование xml запроса для функции УВ - UpdateGPS
	public String UpdateGPS(String IDObject,String GPS_N,String GPS_E) throws Exception{
	
		 startNewRequest();
		 xmlSerializer.startTag("", "arc:UpdateGPS");
			 xmlSerializer.startTag("", "arc:LoginUser");
			 xmlSerializer.text(GlobalParams.getLogin());
			 xmlSerializer.endTag("", "arc:LoginUser");
			 xmlSerializer.startTag("", "arc:IDObject");
			 xmlSerializer.text(IDObject);
			 xmlSerializer.endTag("", "arc:IDObject");
			 xmlSerializer.startTag("", "arc:GPS_N");
			 xmlSerializer.text(GPS_N);
			 xmlSerializer.endTag("", "arc:GPS_N");
			 xmlSerializer.startTag("", "arc:GPS_E");
			 xmlSerializer.text(GPS_E);
			 xmlSerializer.endTag("", "arc:GPS_E");
		 xmlSerializer.endTag("", "arc:UpdateGPS");
		 endNewRequest();
		 return getNewRequest();
	}
	
//  Формирование xml запроса для этапа -befordepartsure (Назначение бригады)
	public String setBrigadir(String id, String brigdirID, String phone) throws Exception{
		
		 // Same ExecuteTask/Task/Task nesting as createExecuteTaskZaezdRequest, with a fixed task
		 // type plus the brigadir ID and phone.
		 startNewRequest();
		 xmlSerializer.startTag("", "arc:ExecuteTask"); 
		 xmlSerializer.startTag("", "arc:Task");
		 xmlSerializer.startTag("", "arc:Task");
		 xmlSerializer.startTag("", "ID");
		 xmlSerializer.text(id);
		 xmlSerializer.endTag("", "ID");				 
		 xmlSerializer.startTag("", "Type");
		 // Type is a constant here rather than a caller-supplied value.
		 xmlSerializer.text("Task_StageStart_SetBrigadir");
		 xmlSerializer.endTag("", "Type");
		 xmlSerializer.startTag("", "BrigadirID");
		 xmlSerializer.text(brigdirID);
		 xmlSerializer.endTag("", "BrigadirID");
		 xmlSerializer.startTag("", "BrigadirPhone");
		 xmlSerializer.text(phone);
		 xmlSerializer.endTag("", "BrigadirPhone");
		 xmlSerializer.endTag("", "arc:Task"  );
		 xmlSerializer.endTag("", "arc:Task"  );
		 xmlSerializer.startTag("", "arc:UserID");		 
		 // UserID comes from RunningParams.clientID, not from GlobalParams.getLogin as in the
		 // other builders. It sits after the Task wrapper, inside ExecuteTask.
		 xmlSerializer.text(RunningParams.clientID);
		 xmlSerializer.endTag("", "arc:UserID");
		 xmlSerializer.endTag("", "arc:ExecuteTask");
		
		
		 endNewRequest();		 
		 return getNewRequest();
	}
	
//  Формирование xml запроса для этапа -beforedepartsure (добавление бригады)
	public String newBrigadir(String name, String phone) throws Exception{
		
		 // Sends a brigadir record with an empty ID, the given name and the given phone.
		 startNewRequest();
		 xmlSerializer.startTag("", "arc:NewBrigadir"); 
		 xmlSerializer.startTag("", "arc:Brigadir");
			 xmlSerializer.startTag("", "arc:ID");
			 // ID is sent empty; only name and phone carry data.
			 xmlSerializer.text("");
			 xmlSerializer.endTag("", "arc:ID");				
			 xmlSerializer.startTag("", "arc:Name");
			 xmlSerializer.text(name);
			 xmlSerializer.endTag("", "arc:Name");
			 xmlSerializer.startTag("", "arc:Phone");
			 xmlSerializer.text(phone);
			 xmlSerializer.endTag("", "arc:Phone");
		 xmlSerializer.endTag("", "arc:Brigadir"  );
		 xmlSerializer.endTag("", "arc:NewBrigadir");		
		
		 endNewRequest();		 
		 return getNewRequest();
	}
	
	
//  Формирование xml запроса для функции УВ - SendFilesInCheckList
	public String SendFilesInCheckList(Message msg) throws Exception{
		 
		 // Wraps the document ID, the login and one Files entry per photo URL inside a Param
		 // element.
		 startNewRequest();
		 xmlSerializer.startTag("", "arc:SendFilesInCheckList");
			 xmlSerializer.startTag("", "arc:Param");
				xmlSerializer.startTag("", "arc:IDDoc");				
				// IDDoc is taken from msg.getDocumentID.
				xmlSerializer.text(msg.getDocumentID());
				xmlSerializer.endTag("", "arc:IDDoc");
				
				xmlSerializer.startTag("", "arc:UserID");				
				xmlSerializer.text(GlobalParams.getLogin());
				xmlSerializer.endTag("", "arc:UserID");
		 
				
				for (MessagePhoto photo :msg.getPhotos()){	
					// Only photos with an external URL are listed. Extension and Data are written
					// empty, so each entry carries just the URL in Name.
					if (photo.getExternalUrl()!=null){
						xmlSerializer.startTag("", "arc:Files");
						xmlSerializer.startTag("", "arc:Name");
						xmlSerializer.text(photo.getExternalUrl());
						xmlSerializer.endTag("", "arc:Name");							
						xmlSerializer.startTag("", "arc:Extension"); //Расширение файла
						xmlSerializer.endTag("", "arc:Extension");
						xmlSerializer.startTag("", "arc:Data"); //Данные файла
						xmlSerializer.endTag("", "arc:Data");                                                                                   
						xmlSerializer.endTag("", "arc:Files"  );
					}
				}				
			 xmlSerializer.endTag("", "arc:Param");
		 xmlSerializer.endTag("", "arc:SendFilesInCheckList");

		 endNewRequest();
		 return getNewRequest();
	}

	

	
//  Формирование xml запроса для функции УВ - createTransferDataRequest
	public String createTransferDataRequest(Message msg) throws Exception {
		 
		 // Builds TransferData with an empty DocID and an IcomingData block holding the login,
		 // client, contract and stage IDs, the photo URLs, the message type and the text. Names
		 // and other descriptive elements are sent empty.
		 startNewRequest();
		 xmlSerializer.startTag("", "arc:TransferData");
		 // DocID is opened and closed without text.
		 xmlSerializer.startTag("", "arc:DocID");				//ID документа по которому отправляется сообщение 
		 xmlSerializer.endTag("", "arc:DocID");
		 xmlSerializer.startTag("", "arc:IcomingData");			//Данные по документу
			xmlSerializer.startTag("", "arc:UserID");			//Код пользователя системы УВ
			xmlSerializer.text(GlobalParams.getLogin());
			xmlSerializer.endTag("", "arc:UserID"  );
			
			xmlSerializer.startTag("", "arc:Client");			//Реквизиты клиента
				// Each of the Client, Contract and Stage blocks carries only its ID; its Name
				// element is left empty.
				xmlSerializer.startTag("", "arc:ID");			//Идентификатор клиента
				xmlSerializer.text(msg.getClient().getID());
				xmlSerializer.endTag("", "arc:ID"  );
				
				xmlSerializer.startTag("", "arc:Name");			//Наименование клиента
				xmlSerializer.endTag("", "arc:Name");
			xmlSerializer.endTag("", "arc:Client"  );
			
			xmlSerializer.startTag("", "arc:Contract");			//Реквизиты договора
				xmlSerializer.startTag("", "arc:ID");			//Идентификатор договора
				xmlSerializer.text(msg.getContract().getID());
				xmlSerializer.endTag("", "arc:ID"  );
				
				xmlSerializer.startTag("", "arc:Name");			//Наименование договора
				xmlSerializer.endTag("", "arc:Name");
			xmlSerializer.endTag("", "arc:Contract"  );
				
			xmlSerializer.startTag("", "arc:Stage");			//Реквизиты этапа
				xmlSerializer.startTag("", "arc:ID");			//Идентификатор этапа
				xmlSerializer.text(msg.getStage().getID());
				xmlSerializer.endTag("", "arc:ID"  );
				
				xmlSerializer.startTag("", "arc:Name");			//Наименование этапа
				xmlSerializer.endTag("", "arc:Name");
				
				// These extra Stage children are all written empty, so Stage carries nothing
				// beyond its ID.
				xmlSerializer.startTag("", "arc:IDContract");	//Идентификатор договора
				xmlSerializer.endTag("", "arc:IDContract");		//В данном запросе договор не указываем
				
				xmlSerializer.startTag("", "arc:NameContract");	//Наименование договора
				xmlSerializer.endTag("", "arc:NameContract");	//В данном запросе договор не указываем
				
				xmlSerializer.startTag("", "arc:Brigadir");	    //Бригадир		
				xmlSerializer.endTag("", "arc:Brigadir");	   
				
				xmlSerializer.startTag("", "arc:Status");	    //Статус		
				xmlSerializer.endTag("", "arc:Status");	   
				xmlSerializer.startTag("", "arc:Prorab");	    //Прораб		
				xmlSerializer.endTag("", "arc:Prorab");	   
				xmlSerializer.startTag("", "arc:ProrabID");	    //Идентификатор прораба		
				xmlSerializer.endTag("", "arc:ProrabID");	
			xmlSerializer.endTag("", "arc:Stage"  );
		 
			// Each photo with a URL becomes a Files entry whose Name is the URL; other photos are
			// skipped.
			for (MessagePhoto photo :msg.getPhotos()){	
				if (photo.getExternalUrl()!=null){
					xmlSerializer.startTag("", "arc:Files");			//Файлы
					xmlSerializer.startTag("", "arc:Name");				//Имя файла	
					xmlSerializer.text(photo.getExternalUrl());
								
					xmlSerializer.endTag("", "arc:Name"  );
					xmlSerializer.startTag("", "arc:Extension");		//Расширение файла
					xmlSerializer.endTag("", "arc:Extension"  );
					xmlSerializer.startTag("", "arc:Data");				//Данные файла
					xmlSerializer.endTag("", "arc:Data"  );
					xmlSerializer.endTag("", "arc:Files"  );
				}
			} 
				xmlSerializer.startTag("", "arc:Type");			//Тип документа
					xmlSerializer.startTag("", "arc:ID");		//Идентфикатор типа документа
					// Needs msg.getType to be non-null. Its ID and IsValid are sent, while Name
					// stays empty.
					xmlSerializer.text(msg.getType().getID());
					xmlSerializer.endTag("", "arc:ID"  );
					xmlSerializer.startTag("", "arc:Name");		//Наименование типа документа
					xmlSerializer.endTag("", "arc:Name");
					xmlSerializer.startTag("", "arc:IsValid");
					xmlSerializer.text(msg.getType().getIsValid());
					xmlSerializer.endTag("", "arc:IsValid");
				xmlSerializer.endTag("", "arc:Type"  );
				
				xmlSerializer.startTag("", "arc:Substance");		//Текст сообщения
				// The modified text wins when present; the original text is sent only when
				// getTextModified returns null.
				if (msg.getTextModified()==null){
					xmlSerializer.text(msg.getText());
				} else {
					xmlSerializer.text(msg.getTextModified());
				}				
				xmlSerializer.endTag("", "arc:Substance"  );
				
				// UseMail is fixed to false.
				xmlSerializer.startTag("", "arc:UseMail");			//Использовать обратную связь по 
				xmlSerializer.text("false");						//e-mail
				xmlSerializer.endTag("", "arc:UseMail"  );
							
			xmlSerializer.endTag("", "arc:IcomingData"  );
			
		 xmlSerializer.endTag("", "arc:TransferData");
		
		 endNewRequest();
		 return getNewRequest();
	}
	
	/**
	 * Writes its own envelope instead of calling startNewRequest: no Header, SOAP-ENV and ns1
	 * prefixes, and no Helper.formatXml on the result. It still overwrites the shared fields, so
	 * it must not overlap another build on the same instance.
	 */
	public String createImageRequest(String name, String data, String md5, int packnum, int packall) throws Exception {
		xmlSerializer = Xml.newSerializer();
		writer = new StringWriter();
		xmlSerializer.setOutput(writer);
		xmlSerializer.startDocument("UTF-8", true); 
		// As in startNewRequest, these prefixes become xmlns declarations on the first start tag,
		// which here is SOAP-ENV:Envelope.
		xmlSerializer.setPrefix("SOAP-ENV", "http://schemas.xmlsoap.org/soap/envelope/");
		xmlSerializer.setPrefix("ns1", "LKWsdl.gwd.ru");
		xmlSerializer.startTag("", "SOAP-ENV:Envelope");
		xmlSerializer.startTag("", "SOAP-ENV:Body");
		xmlSerializer.startTag("", "ns1:Request");
			xmlSerializer.startTag("", "ns1:messageList");
				// BOGUS is written literally as the element that wraps one chunk record.
				xmlSerializer.startTag("", "BOGUS");
					xmlSerializer.startTag("", "name");
					xmlSerializer.text(name);
					xmlSerializer.endTag("", "name");
					xmlSerializer.startTag("", "sender");
					// The sender is the login in lower case, so User1 becomes user1; getLogin must
					// not return null here.
					String login = GlobalParams.getLogin();
					login = login.toLowerCase();
					xmlSerializer.text(login);
					xmlSerializer.endTag("", "sender");
					xmlSerializer.startTag("", "data");
					xmlSerializer.text(data);
					xmlSerializer.endTag("", "data");
					xmlSerializer.startTag("", "md5c");
					xmlSerializer.text(md5);
					xmlSerializer.endTag("", "md5c");	
					// packnum and packall are sent as decimal text of the two int arguments.
					xmlSerializer.startTag("", "packnum");
					xmlSerializer.text(String.valueOf(packnum));
					xmlSerializer.endTag("", "packnum");
					xmlSerializer.startTag("", "packall");
					xmlSerializer.text(String.valueOf(packall));
					xmlSerializer.endTag("", "packall");
				xmlSerializer.endTag("", "BOGUS");
			xmlSerializer.endTag("", "ns1:messageList");
		xmlSerializer.endTag("", "ns1:Request");	
		xmlSerializer.endTag("", "SOAP-ENV:Body");
		xmlSerializer.endTag("", "SOAP-ENV:Envelope");
		xmlSerializer.endDocument();
		// endDocument above has flushed the serializer, so the writer contents are complete at
		// this point.
		return (writer.toString());	
	}
	
	/**
	 * Same message as createImageRequest except for the sender text.
	 */
	public String createImageRequestFeed(String name, String data, String md5, int packnum, int packall) throws Exception {
		xmlSerializer = Xml.newSerializer();
		writer = new StringWriter();
		xmlSerializer.setOutput(writer);
		xmlSerializer.startDocument("UTF-8", true); 
		xmlSerializer.setPrefix("SOAP-ENV", "http://schemas.xmlsoap.org/soap/envelope/");
		xmlSerializer.setPrefix("ns1", "LKWsdl.gwd.ru");
		xmlSerializer.startTag("", "SOAP-ENV:Envelope");
		xmlSerializer.startTag("", "SOAP-ENV:Body");
		xmlSerializer.startTag("", "ns1:Request");
			xmlSerializer.startTag("", "ns1:messageList");
				xmlSerializer.startTag("", "BOGUS");
					xmlSerializer.startTag("", "name");
					xmlSerializer.text(name);
					xmlSerializer.endTag("", "name");
					xmlSerializer.startTag("", "sender");
					
					String login = GlobalParams.getLogin();
					login = login.toLowerCase();
					// The sender gets a fixed prefix ending in a slash in front of the lower-cased
					// login, so user1 is sent as that prefix followed by user1.
					login = "2.goodzone/"+login;
					xmlSerializer.text(login);
					xmlSerializer.endTag("", "sender");
					xmlSerializer.startTag("", "data");
					xmlSerializer.text(data);
					xmlSerializer.endTag("", "data");
					xmlSerializer.startTag("", "md5c");
					xmlSerializer.text(md5);
					xmlSerializer.endTag("", "md5c");	
					xmlSerializer.startTag("", "packnum");
					xmlSerializer.text(String.valueOf(packnum));
					xmlSerializer.endTag("", "packnum");
					xmlSerializer.startTag("", "packall");
					xmlSerializer.text(String.valueOf(packall));
					xmlSerializer.endTag("", "packall");
				xmlSerializer.endTag("", "BOGUS");
			xmlSerializer.endTag("", "ns1:messageList");
		xmlSerializer.endTag("", "ns1:Request");	
		xmlSerializer.endTag("", "SOAP-ENV:Body");
		xmlSerializer.endTag("", "SOAP-ENV:Envelope");
		xmlSerializer.endDocument();
		return (writer.toString());	
	}

//Разбор ответа от  методов УВ- GetClients
	public List<Client> parseGetClientsResponse(String response)  throws Exception{
		// Logged at error level at the start and end of every parse.
		Log.e(TAG, "getClients start");
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		// With namespace awareness on, getName returns the local name, so prefixed tags are
		// matched by their bare names below.
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		String tagname = ""; 
		List<Client> clientList = new ArrayList<Client>();
		// Placeholder object, so ID or Name end tags seen before the first Client start tag have a
		// target instead of a null reference.
		Client tempObject = new Client();
		String Text = null;
		xpp.setInput(new StringReader(response));
		// обработчик событий
		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			// getName returns null for TEXT and document-start events. That is harmless because
			// tagname is only compared inside the START_TAG and END_TAG branches.
			tagname = xpp.getName();
			switch (eventType){
				case XmlPullParser.START_TAG:
					// Every Client start tag begins a new object, and the fields set until the
					// matching end tag belong to it.
					if (tagname.equalsIgnoreCase("Client")) {
						tempObject = new Client();
					}
					break;
				case XmlPullParser.TEXT:
					// Text keeps the most recent character data, including whitespace between
					// tags. An element with no text of its own therefore passes the previous text
					// to its setter.
					Text=xpp.getText();
				break;
				case XmlPullParser.END_TAG:
					// The finished object is added when its Client element closes. ID and Name
					// tags at any depth, in any letter case, write into the current object.
					if (tagname.equalsIgnoreCase("Client")) {
							clientList.add(tempObject);
					} else if (tagname.equalsIgnoreCase("ID")) {
						tempObject.setID(Text);
					} else if (tagname.equalsIgnoreCase("Name")) {
						tempObject.setName(Text);					
					} else if (tagname.equalsIgnoreCase("html")) {
						tempObject.setName("HTML");
						clientList.add(tempObject);
						Log.e(TAG, "FIND HTML");
					}
					break;				
				default:
					break;
			}
			// next moves to the following event and the loop stops at END_DOCUMENT. Malformed
			// input makes next throw, and the exception leaves the method.
			eventType = xpp.next();	
		}
		Log.e(TAG, "getClients end");
		return clientList;
	}	
		
//Разбор ответа от  методов УВ- SendImage
	public Map<String, String> parseImageResponse(String response) throws Exception{
		// The only keys written are status and path_href; 20 is just the initial capacity.
		Map <String, String>  imagesMap= new HashMap <String, String> (20);
		// A null response short-circuits to a map holding only status set to Error, without
		// parsing.
		if (response == null)
		{
			imagesMap.put("status", "Error");
		}
		else {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		String tagname = ""; 
		String Text = null;
		xpp.setInput(new StringReader(response));
		// обработчик событий
		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			tagname = xpp.getName();
			switch (eventType){
				case XmlPullParser.START_TAG:
					break;
				case XmlPullParser.TEXT:
					Text=xpp.getText();
				break;
				case XmlPullParser.END_TAG:
					// status takes the last text seen; a later status element overwrites an
					// earlier one.
					if (tagname.equalsIgnoreCase("status")) {
						imagesMap.put("status", Text);
					} else if (tagname.equalsIgnoreCase("path_href")) {
						// A non-null href is stored only if it contains http; otherwise no
						// path_href key is added. A null text stores the key with a null value, so
						// containsKey is true while get returns null.
						if (Text != null)
						{
							 if (Text.contains("http"))
								imagesMap.put("path_href", Text);
						}else																	{
							imagesMap.put("path_href", null);							
						}	
					}
					break;				
				default:
					break;
			}
			eventType = xpp.next();				
		}	}
			// Returns an empty map when the reply has neither a status nor a path_href element.
			return imagesMap;
		}
	
	
//Разбор ответа от  методов УВ- GetContracts
	public List<Contract> parseGetContractsResponse(String response)  throws Exception{
		// Same loop as the clients parser, keyed on Contract elements and filling ID and Name.
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		String tagname = ""; 
		List<Contract> clientList = new ArrayList<Contract>();
		Contract tempObject = new Contract();
		String Text = null;
		xpp.setInput(new StringReader(response));
		// обработчик событий
		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			tagname = xpp.getName();
			switch (eventType){
				case XmlPullParser.START_TAG:
					if (tagname.equalsIgnoreCase("Contract")) {
						tempObject = new Contract();
					}
					break;
				case XmlPullParser.TEXT:
					Text=xpp.getText();
				break;
				case XmlPullParser.END_TAG:
					if (tagname.equalsIgnoreCase("Contract")) {
							// A Contract end tag appends the current object. A reply without
							// Contract elements gives an empty list unless an html end tag
							// appeared.
							clientList.add(tempObject);
					} else if (tagname.equalsIgnoreCase("ID")) {
						tempObject.setID(Text);
					} else if (tagname.equalsIgnoreCase("Name")) {
						tempObject.setName(Text);					
					} else if (tagname.equalsIgnoreCase("html")) {
						tempObject.setName("HTML");
						clientList.add(tempObject);
						Log.e(TAG, "FIND HTML");
					}
					break;				
				default:
					break;
			}
			eventType = xpp.next();				
		}
		return clientList;
	}

// Метод разбора ответа от  методов УВ- GetStages
	public List<Stage> parseGetStagesResponse(String response)  throws Exception {
		// Like the contracts parser, keyed on Stage, and also copies the Brigadir and Status text
		// into the stage.
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		String tagname = ""; 
		List<Stage> clientList = new ArrayList<Stage>();
		Stage tempObject = new Stage();
		String Text = null;
		xpp.setInput(new StringReader(response));
		// обработчик событий
		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			tagname = xpp.getName();
			switch (eventType){
				case XmlPullParser.START_TAG:
					if (tagname.equalsIgnoreCase("Stage")) {
						tempObject = new Stage();
					}
					break;
				case XmlPullParser.TEXT:
					Text=xpp.getText();
				break;
				case XmlPullParser.END_TAG:
					if (tagname.equalsIgnoreCase("Stage")) {
							clientList.add(tempObject);
					} else if (tagname.equalsIgnoreCase("ID")) {
						tempObject.setID(Text);
					} else if (tagname.equalsIgnoreCase("Name")) {
						tempObject.setName(Text);
					} else if (tagname.equalsIgnoreCase("Brigadir")) {
						tempObject.setBrigadir(Text);
					} else if (tagname.equalsIgnoreCase("Status")) {
						tempObject.setStatus(Text);					
					} else if (tagname.equalsIgnoreCase("html")) {
						tempObject.setName("HTML");
						clientList.add(tempObject);
						Log.e(TAG, "FIND HTML");
					}
					break;				
				default:
					break;
			}
			eventType = xpp.next();				
		}
		return clientList;
	}
	
// Метод разбора ответа от  методов УВ- GetCheckListType
		public List<CheckListTypeITN> parseGetTypeListResponse(String response)  throws Exception {
			// Records are Rows elements; each becomes a CheckListTypeITN with ID, Name, Parent and
			// ShowMaterialsEconomy.
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			String tagname = ""; 
			List<CheckListTypeITN> leftitems = new ArrayList<CheckListTypeITN>();
			CheckListTypeITN tempObject = new CheckListTypeITN();
			String Text = null;
			xpp.setInput(new StringReader(response));
			// обработчик событий
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				tagname = xpp.getName();
				switch (eventType){
					case XmlPullParser.START_TAG:
						if (tagname.equalsIgnoreCase("Rows")) {
							tempObject = new CheckListTypeITN();
						}
						break;
					case XmlPullParser.TEXT:
						Text=xpp.getText();
					break;
					case XmlPullParser.END_TAG:
						if (tagname.equalsIgnoreCase("Rows")) {
							// Closing Rows appends the record; matching is case-insensitive, so
							// rows or ROWS work as well.
							leftitems.add(tempObject);
						} else if (tagname.equalsIgnoreCase("ID")) {
							tempObject.setID(Text);
						} else if (tagname.equalsIgnoreCase("Name")) {
							tempObject.setName(Text);
						} else if (tagname.equalsIgnoreCase("Parent")) {
							tempObject.setParent(Text);
						} else if (tagname.equalsIgnoreCase("ShowMaterialsEconomy")) {
							tempObject.setShowMaterialsEconomy(Text);					
						}else if (tagname.equalsIgnoreCase("html")) {
							tempObject.setName("HTML");
							leftitems.add(tempObject);
							Log.e(TAG, "FIND HTML");
						}
						break;				
					default:
						break;
				}
				eventType = xpp.next();				
			}
			return leftitems;
		}
		
	//Разбор ответа от  методов УВ- GetBrigadirList
		public List<Brigadir> parseGetBrigadirListResponse(String response)  throws Exception{
			// Rows records are mapped to Brigadir objects with ID, Name and Phone.
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			String tagname = ""; 
			List<Brigadir> clientList = new ArrayList<Brigadir>();
			Brigadir tempObject = new Brigadir();
			String Text = null;
			xpp.setInput(new StringReader(response));
			// обработчик событий
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				tagname = xpp.getName();
				switch (eventType){
					case XmlPullParser.START_TAG:
						if (tagname.equalsIgnoreCase("Rows")) {
							tempObject = new Brigadir();
						}
						break;
					case XmlPullParser.TEXT:
						Text=xpp.getText();
					break;
					case XmlPullParser.END_TAG:
						if (tagname.equalsIgnoreCase("Rows")) {
								clientList.add(tempObject);
						} else if (tagname.equalsIgnoreCase("ID")) {
							tempObject.setID(Text);
						} else if (tagname.equalsIgnoreCase("Name")) {
							tempObject.setName(Text);
						} else if (tagname.equalsIgnoreCase("Phone")) {
							tempObject.setPhone(Text);					
						} else if (tagname.equalsIgnoreCase("html")) {
							tempObject.setName("HTML");
							clientList.add(tempObject);
							Log.e(TAG, "FIND HTML");
						}
						break;				
					default:
						break;
				}
				eventType = xpp.next();				
			}
			return clientList;
		}	
		
	//Разбор ответа от  методов УВ- GetProrabList
		public List<Prorab> parseGetProrabListResponse(String response)  throws Exception{
			// Rows records are mapped to Prorab objects carrying only ID and Name.
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			String tagname = ""; 
			List<Prorab> ProrabList = new ArrayList<Prorab>();
			Prorab tempObject = new Prorab();
			String Text = null;
			xpp.setInput(new StringReader(response));
			// обработчик событий
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				tagname = xpp.getName();
				switch (eventType){
					case XmlPullParser.START_TAG:
						if (tagname.equalsIgnoreCase("Rows")) {
							tempObject = new Prorab();
						}
						break;
					case XmlPullParser.TEXT:
						Text=xpp.getText();
					break;
					case XmlPullParser.END_TAG:
						if (tagname.equalsIgnoreCase("Rows")) {
								ProrabList.add(tempObject);
						} else if (tagname.equalsIgnoreCase("ID")) {
							tempObject.setID(Text);
						} else if (tagname.equalsIgnoreCase("Name")) {
							tempObject.setName(Text);					
						} else if (tagname.equalsIgnoreCase("html")) {
							tempObject.setName("HTML");
							ProrabList.add(tempObject);
							Log.e(TAG, "FIND HTML");
						}
						break;				
					default:
						break;
				}
				eventType = xpp.next();				
			}
			return ProrabList;
		}	
		
	//Разбор ответа от  методов УВ- GetBusinessUnitList
		public List<BusinesUnit> parseGetBusinesUnitListResponse(String response)  throws Exception{
			// Same as the prorab parser, but building BusinesUnit objects.
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			String tagname = ""; 
			List<BusinesUnit> BusinesUnitList = new ArrayList<BusinesUnit>();
			BusinesUnit tempObject = new BusinesUnit();
			String Text = null;
			xpp.setInput(new StringReader(response));
			// обработчик событий
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				tagname = xpp.getName();
				switch (eventType){
					case XmlPullParser.START_TAG:
						if (tagname.equalsIgnoreCase("Rows")) {
							tempObject = new BusinesUnit();
						}
						break;
					case XmlPullParser.TEXT:
						Text=xpp.getText();
					break;
					case XmlPullParser.END_TAG:
						if (tagname.equalsIgnoreCase("Rows")) {
								BusinesUnitList.add(tempObject);
						} else if (tagname.equalsIgnoreCase("ID")) {
							tempObject.setID(Text);
						} else if (tagname.equalsIgnoreCase("Name")) {
							tempObject.setName(Text);					
						} else if (tagname.equalsIgnoreCase("html")) {
							tempObject.setName("HTML");
							BusinesUnitList.add(tempObject);
							Log.e(TAG, "FIND HTML");
						}
						break;				
					default:
						break;
				}
				eventType = xpp.next();				
			}
			return BusinesUnitList;
		}
	
// Метод разбора ответа от  методов УВ- GetCheckListStructure
	public List<CheckListItem>  parseGetCheckListStructureResponse(String response) throws Exception {
 		// The whole structure arrives as one delimited string inside the return element. It is
 		// split into items here rather than read from nested XML.
 		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
 		factory.setNamespaceAware(true);
 		XmlPullParser xpp = factory.newPullParser();
 		String tagname = ""; 
 		List<CheckListItem> items = new ArrayList<CheckListItem>();
 		// Holds the last character data, which is the delimited payload when the return end tag
 		// fires.
 		String response1 = null;
 		xpp.setInput(new StringReader(response));
 			// обработчик событий
 	 		int eventType = xpp.getEventType();
 	 		while (eventType != XmlPullParser.END_DOCUMENT) {
 	 			tagname = xpp.getName();
 	 			switch (eventType){
 	 				case XmlPullParser.START_TAG:
 	 					break;
 	 				case XmlPullParser.TEXT:
 	 					response1=xpp.getText();
 	 					break;
 	 				case XmlPullParser.END_TAG:
 	 					if (tagname.equalsIgnoreCase("return")) {
 	 						try{
 	 							// Records are separated by the pipe character, escaped because
 	 							// split takes a regular expression. A null payload throws here and
 	 							// is caught below, leaving the list with whatever was added so
 	 							// far.
 	 							String[] responseArray = response1.split("\\|");
 	 							for (String item:responseArray){
 	 								String[] responseItem = item.split(";");
 	 								// A record needs at least ID, parent ID, group flag and one
 	 								// name part, and shorter ones are skipped. Because split drops
 	 								// trailing empty strings, 5;1;0; yields three fields and is
 	 								// skipped.
 	 								if (responseItem.length>=4){
 	 									CheckListItem citem = new CheckListItem();
 	 									citem.setId(responseItem[0]);
 	 									citem.setParentId(responseItem[1]);
 	 									// Group flag: the text 0 means false, and any other value
 	 									// means true.
 	 									citem.setGroup(responseItem[2].equals("0")?false:true);
 	 									String name = "";
 	 									// Name parts are rejoined with semicolons, so a name
 	 									// containing semicolons survives. For example,
 	 									// 12;3;1;Walls;ceiling gives ID 12, parent 3, group true
 	 									// and name Walls;ceiling.
 	 									for (int i=3;i<responseItem.length;i++){
 	 										name += responseItem[i]+(i!=responseItem.length-1?";":"");
 	 									}
 	 									citem.setName(name);
 	 									items.add(citem);
 	 								}
 	 							}
 	 						}
 	 						catch(Exception e){
 	 							// Helper.logException records the failure. The exception does not
 	 							// propagate, and parsing continues with the next event.
 	 							Helper.logException(e);
 	 						}
 	 						
 	 					} 
 	 					break;				
 	 				default:
 	 					break;
 	 			}
 	 			eventType = xpp.next();				
 	 		}
		return items;
	}
	
	// Метод разбора ответа от  методов УВ- GetType
		public List<Type> parseGetTypeResponse(String response)  throws Exception {
			// Same loop keyed on Type elements, also copying IsValid.
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			String tagname = ""; 
			List<Type> clientList = new ArrayList<Type>();
			Type tempObject = new Type();
			String Text = null;
			xpp.setInput(new StringReader(response));
			// обработчик событий
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				tagname = xpp.getName();
				switch (eventType){
					case XmlPullParser.START_TAG:
						if (tagname.equalsIgnoreCase("Type")) {
							tempObject = new Type();
						}
						break;
					case XmlPullParser.TEXT:
						Text=xpp.getText();
					break;
					case XmlPullParser.END_TAG:
						if (tagname.equalsIgnoreCase("Type")) {
								clientList.add(tempObject);
						} else if (tagname.equalsIgnoreCase("ID")) {
							tempObject.setID(Text);
						} else if (tagname.equalsIgnoreCase("Name")) {
							tempObject.setName(Text);
						} else if (tagname.equalsIgnoreCase("IsValid")) {
							tempObject.setIsValid(Text);					
						} else if (tagname.equalsIgnoreCase("html")) {
							tempObject.setName("HTML");
							clientList.add(tempObject);
							Log.e(TAG, "FIND HTML");
						}
						break;				
					default:
						break;
				}
				eventType = xpp.next();				
			}
			return clientList;
		}

 // метод проверки ошибки при разборе ответа от 1C
  	public String checkError(String response)  throws Exception {
     	// Returns the content of the last TEXT event, or Error once an html end tag is seen unless
     	// later text overwrites it. Returns null when the reply contains no text.
     	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
     	factory.setNamespaceAware(true);
     	XmlPullParser xpp = factory.newPullParser();
     	String tagname = ""; 
     	Type tempObject = new Type();
     	String Text = null;
     	xpp.setInput(new StringReader(response));
     	// обработчик событий
 		int eventType = xpp.getEventType();
 		while (eventType != XmlPullParser.END_DOCUMENT) {
 			tagname = xpp.getName();
 			switch (eventType){
 				case XmlPullParser.START_TAG:
 					break;
 				case XmlPullParser.TEXT:
 					Text=xpp.getText();
 				break;
 				case XmlPullParser.END_TAG:
 					// An HTML reply replaces the remembered text with Error, which then becomes
 					// the return value.
 					if (tagname.equalsIgnoreCase("html")) {
 						tempObject.setName("HTML"); 						
 						Text = "Error";
 						Log.e(TAG, "FIND HTML");
 					}
 					break;				
 				default:
 					break;
 			}
 			eventType = xpp.next();				
 		}
 		return Text;
 	}
  	
 // метод проверки ответа от 1C на запрос TransferData
  	public boolean parseTransferDataResponse(String response) throws Exception {
     	// Returns true when a return element carries one of the success texts. Each outcome
     	// records a three-part, semicolon-separated status string in
     	// AsyncTaskSendMessages.ErrorSendingMessage.
     	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
  		factory.setNamespaceAware(true);
  		XmlPullParser xpp = factory.newPullParser();
  		String tagname = ""; 
  		String Text = null;
  		boolean res = false; 
  		xpp.setInput(new StringReader(response));
  		// обработчик событий
  		int eventType = xpp.getEventType();
  		while (eventType != XmlPullParser.END_DOCUMENT) {
  			tagname = xpp.getName();
  			switch (eventType){
  			// START_DOCUMENT is the first event, so this check on the raw response runs once,
  			// before any element is read.
  			case XmlPullParser.START_DOCUMENT:
  				// If the raw reply contains this fixed phrase, the status is set to ERROR3 and
  				// false is returned at once; ERROR3 texts say the message will be sent later.
  				if (response.contains("Начало сеанса с информационной базой запрещено.")){
  					AsyncTaskSendMessages.ErrorSendingMessage = "ERROR3;Сообщение будет отправленно позже;Подождите, идет обновление 1С";			
  					return false;
  				}
  			break;
  			case XmlPullParser.TEXT:
  				Text=xpp.getText();
  				break;
  			case XmlPullParser.END_TAG:
  					if (tagname.equalsIgnoreCase("return")) {
  						Log.e(TAG, "TEXT "+ Text);
  						// Success requires an exact OK, an exact second fixed phrase, or text
  						// starting with a third phrase; a null text never counts as success.
  						if (Text != null && (Text.equals ("OK") || Text.equals("Все операции успешно выполнены!") || Text.startsWith("Сообщение отправлено."))){							
  							res = true;
  							// On success the status is reset to three empty fields separated by
  							// semicolons.
  							AsyncTaskSendMessages.ErrorSendingMessage = " ; ; ";
  							Log.e(TAG, " IN TRUE ");
  						}else{
  							// Не получилось загрузить сообщение - трактуем причины ошибки
  							if (Text != null && Text.contains("данной транзакции уже происходили")){
  								// Two substrings map to ERROR3 (sent later). Every other failure
  								// maps to ERROR2, whose text says the message will not be sent
  								// again, with the server text appended; a null text concatenates
  								// as the word null.
  								AsyncTaskSendMessages.ErrorSendingMessage = "ERROR3;Сообщение будет отправленно позже;Подождите, база данных недоступна";
  							}else if (Text != null && Text.contains("was deadlocked on lock resources with another process and has been chosen as the deadlock victim")){
  								AsyncTaskSendMessages.ErrorSendingMessage = "ERROR3;Сообщение будет отправленно позже;Подождите, база данных недоступна";
  							}else if (Text != null && Text.contains("Выбранный")){
  								// This branch and the next two produce the same ERROR2 string as
  								// the final else; they differ only in which substring matched.
  								AsyncTaskSendMessages.ErrorSendingMessage = "ERROR2;Сообщение больше отправляться не будет;"+Text;
  							}
  							else if (Text != null && Text.contains("IcomingData.")){
  								AsyncTaskSendMessages.ErrorSendingMessage = "ERROR2;Сообщение больше отправляться не будет;"+Text;
  							}else if (Text != null && Text.contains("(Записать)")){
  								AsyncTaskSendMessages.ErrorSendingMessage = "ERROR2;Сообщение больше отправляться не будет;"+Text;
  							}else {
  								AsyncTaskSendMessages.ErrorSendingMessage = "ERROR2;Сообщение больше отправляться не будет;"+Text;
  							}
  						}
  					} else if (xpp.getName().equals("faultstring")) {						
  						// faultstring is matched case-sensitively here, unlike return. Only the
  						// two listed fault texts set ERROR2; other faults leave the status
  						// unchanged and the result false.
  						if (Text != null){
  							if (Text.contains ("Неизвестная ошибка") || (Text.contains ("Ошибка разбора SOAP сообщения"))){
  								AsyncTaskSendMessages.ErrorSendingMessage = "ERROR2;Сообщение больше отправляться не будет;"+Text;
  							}							
  						}
  					}
  				break;
  			default:
  				break;
  			}
  			eventType = xpp.next();				
  		}
  		// If several return elements appear, res stays true once set, even when a later one fails.
  		return res;
  	}
  	
 // метод проверки ошибки при разборе ответа чек-листе
  	public boolean parseSendCheckListResponse(String response) throws Exception {
		
		
     	// Returns true when a return element's text contains the OK. creation phrase, stopping at
     	// the first such element. Failure texts set ERROR2 in ErrorSendingMessage.
     	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
  		factory.setNamespaceAware(true);
  		XmlPullParser xpp = factory.newPullParser();
  		String Text = null;
  		boolean res = false; 
  		xpp.setInput(new StringReader(response));
  		// обработчик событий
  		int eventType = xpp.getEventType();
  		 // The label lets the success branch leave the while loop from inside the switch, where a
  		 // plain break would only end the switch.
  		 outer:while (eventType != XmlPullParser.END_DOCUMENT) {
  			switch (eventType){
  			// Same session-refused check as in parseTransferDataResponse, returning false with
  			// ERROR3.
  			case XmlPullParser.START_DOCUMENT:
  				if (response.contains("Начало сеанса с информационной базой запрещено.")){
  					AsyncTaskSendMessages.ErrorSendingMessage = "ERROR3;Сообщение будет отправленно позже;Подождите, идет обновление 1С";
  					return false;
  				}
  			break;
  			case XmlPullParser.TEXT:
  				Text=xpp.getText();
  				break;
  			case XmlPullParser.END_TAG:
  					if (xpp.getName().equalsIgnoreCase("return")) {  						
  						if (Text != null){
  							// Error markers are tested first, so a text containing both an error
  							// marker and the creation phrase counts as a failure.
  							if (Text.contains ("OK. Ошибка:") || Text.contains("Документ создан, но не")){
		  						Log.i("checklist",Text);
		  						AsyncTaskSendMessages.ErrorSendingMessage = "ERROR2;Сообщение больше отправляться не будет;"+Text;
		  					}else if (Text.contains("OK. Создан")){
		  						// On success the status string is left as it was, not reset as in
		  						// parseTransferDataResponse.
		  						Log.i("checklist",Text);	
		  						res = true;
		  						// Leaving the loop here skips any later return or faultstring
		  						// elements, so they cannot overwrite the status.
		  						break outer;
		  					}else{
		  						// Не получилось загрузить сообщение - трактуем причины ошибки
		  							AsyncTaskSendMessages.ErrorSendingMessage = "ERROR2;Сообщение больше отправляться не будет;"+Text;																			
		  					}
  						}	
  					}else if (xpp.getName().equals("faultstring")) {	
  						// A null fault text is ignored; only a fault containing the fixed
  						// unknown-error phrase sets ERROR2.
  						if (Text != null)
  							if (Text.contains ("Неизвестная ошибка")){
  								AsyncTaskSendMessages.ErrorSendingMessage = "ERROR2;Сообщение больше отправляться не будет;"+Text;
  							}
  					}
  				break;
  			default:
  				break;
  			}
  			eventType = xpp.next();				
  		}
  		// False unless the success phrase was found before END_DOCUMENT.
  		return res;
  	}
	
}
