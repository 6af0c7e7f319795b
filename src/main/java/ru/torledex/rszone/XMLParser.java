/*
 * Turns the server's XML replies into the app's data objects, strings, flags and a small int
 * array. One method reads message-read state from the local SQLite store instead of XML. Login
 * parsing does not return the employee's identity, session key and events; it writes them into
 * static RunningParams fields, where later code reads them. The list parsers create a fresh object
 * when a Rows element opens, fill it from the child elements that close inside it, and append it
 * when Rows closes; Document lists mark each entry with a type of 0, 1 or 2. The single-value
 * parsers keep the result from the last matching element, so a later duplicate overwrites an
 * earlier one. Small helpers split comma-joined IDs, log long strings in pieces and test whether a
 * string is a number.
 */
package ru.torledex.rszone;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import ru.torledex.rszone.data.AKMessage;
import ru.torledex.rszone.data.CheckList;
import ru.torledex.rszone.data.ClientInfo;
import ru.torledex.rszone.data.Contact;
import ru.torledex.rszone.data.Contract;
import ru.torledex.rszone.data.ContractInfo;
import ru.torledex.rszone.data.Document;
import ru.torledex.rszone.data.FileLink;
import ru.torledex.rszone.data.Item;
import ru.torledex.rszone.data.KDE;
import ru.torledex.rszone.data.ObjectInfo;
import ru.torledex.rszone.data.Person;
import ru.torledex.rszone.data.Record;
import ru.torledex.rszone.data.Stage;
import ru.torledex.rszone.data.StageInfo;
import ru.torledex.rszone.data.ZNR;

/**
 * Static helpers that turn SOAP-style XML replies into app objects or plain values. Every parser
 * walks the reply with one XmlPullParser loop and uses the same scheme: it keeps the text of the
 * latest TEXT event in a local variable, emptied at each START_TAG, and acts on it when a matching
 * END_TAG arrives. Tag names are compared case-insensitively. Parse or read errors are only
 * printed. After an error, whatever was collected up to that point is returned.
 */
public class XMLParser {
    /**
     * Log tag for every Log call in this class except those in largeLog, which takes its tag from
     * the caller.
     */
    static String TAG = "XMLParser";

    /**Разбор ответа на вход: данные сотрудника, ключ сеанса и список событий*/
    public static boolean parseCheckLogin(String XMLMessage) {
        Log.e(TAG, "parseCheckLogin");
        // Cleared first because the return value depends on whether this reply sets post. Without
        // the reset, a value left from an earlier login would make a reply that lacks Post look
        // successful.
        RunningParams.post = null;
        // Events are gathered locally and published only after the loop. The list in RunningParams
        // is therefore replaced as a whole, even when parsing stops part way and the new list is
        // short or empty.
        List<String> listEvents = new ArrayList<>();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespace awareness on, getName returns the local part of a prefixed name, so
            // an element written as ns:IDSotr still matches "IDSotr" below.
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(XMLMessage));
            int eventType = xpp.getEventType();
            String tagname = "";
            String text = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName is null for TEXT events. It is only dereferenced in the START_TAG and
                // END_TAG cases, where the parser always supplies a name.
                tagname = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        text = "";
                        break;
                    case XmlPullParser.END_TAG:
                        // IDSotr, SeansKey and FIO go into shared static fields as soon as each
                        // element closes. A parse that fails after them still leaves them set from
                        // this reply.
                        if (tagname.equalsIgnoreCase("IDSotr")) {
                            Log.e(TAG, "IDSotr " + text);
                            RunningParams.IDSotr = text;
                        } else
                        if (tagname.equalsIgnoreCase("SeansKey")) {
                            Log.e(TAG, "SeansKey received");
                            RunningParams.SeansKey = text;
                        } else
                        if (tagname.equalsIgnoreCase("FIO")) {
                            Log.e(TAG, "FIO " + text);
                            RunningParams.FIO = text;
                        } else
                        if (tagname.equalsIgnoreCase("Post")) {
                            Log.e(TAG, "Post " + text);
                            RunningParams.post = text;
                        } else
                        if (tagname.equalsIgnoreCase("Foto")) {
                            Log.e(TAG, "Post " + text);
                            RunningParams.Foto = text;
                        }  else
                        if (tagname.equalsIgnoreCase("Event")) {
                            // Each closing Event appends its text as is, so events keep their
                            // document order and repeated values are all kept.
                            listEvents.add(text);
                        }


                        break;
                    // Each start tag empties the text, so an element with an empty body reads "".
                    // Whitespace between tags also counts as text.
                    case XmlPullParser.TEXT:
                        text = xpp.getText();
                        break;
                }
                // next() advances to the following event until END_DOCUMENT ends the loop; text,
                // entity references and CDATA inside one body are reported together, so a plain
                // element body arrives as a single TEXT event.
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
        RunningParams.listEvents = listEvents;
        // Success depends on Post alone. A reply with IDSotr and SeansKey but no Post element
        // returns false, while a Post with an empty body sets post to "" and returns true.
        if (RunningParams.post == null) return false;
        return true;
    }
    /**Разбор ответа с паролем или текстом ошибки*/
    public static String parseGetLongPass(String XMLMessage) {
        Log.e(TAG, "parseGetLongPass");
        // Starts empty and stays empty when the reply has neither ERROR nor return, so an absent
        // element and an element with no text look the same to the caller.
        String pass="";
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(XMLMessage));
            int eventType = xpp.getEventType();
            String tagname = "";
            String text = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                tagname = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        text = "";
                        break;
                    case XmlPullParser.END_TAG:
                        // Both branches write the same variable, so whichever of ERROR and return
                        // closes last in the reply decides the result. An error text and a
                        // password come back through one string, and the caller must tell them
                        // apart.
                        if (tagname.equalsIgnoreCase("ERROR")) {
                            Log.e(TAG, "Error " + text);
                            pass=text;
                        } else
                        if (tagname.equalsIgnoreCase("return") && text != null) {
                            Log.e(TAG, "pass received");
                            pass=text;

                        }
                        break;
                    case XmlPullParser.TEXT:
                        text = xpp.getText();
                        break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
        return pass;

    }
    /**
     * Collects ContactFIO, ContactID, ContactType, Foto and ResponsibleManagerID texts into one
     * flat list, in the order their elements close, with no grouping by row. When every row
     * carries all five, row n (counting from 0) starts at index 5 × n; a row lacking one of them
     * shifts every later index by one.
     */
    public static List<String> parseGetClients(String XMLMessage) {
        List<String> listContacts = new ArrayList<>();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(XMLMessage));
            int eventType = xpp.getEventType();
            String tagname = "";
            String text = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                tagname = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        text = "";
                        if (tagname.equalsIgnoreCase("Rows")) {
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (tagname.equalsIgnoreCase("ContactFIO") && text != null) {
                            listContacts.add(text);
                        } else
                        if (tagname.equalsIgnoreCase("ContactID") && text != null) {
                            listContacts.add(text);
                        } else
                        if (tagname.equalsIgnoreCase("ContactType") && text != null) {
                            listContacts.add(text);
                        }  else
                        if (tagname.equalsIgnoreCase("Foto") && text != null) {
                            listContacts.add(text);
                        }   else
                        if (tagname.equalsIgnoreCase("ResponsibleManagerID") && text != null) {
                            listContacts.add(text);
                        }
                        break;
                    case XmlPullParser.TEXT:
                        text = xpp.getText();
                        break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
        return listContacts;
    }

    /**
     * Builds one Contact per Rows element from its child elements and returns them in document
     * order.
     */
    public static List<Contact> parseGetMyContacts(String XMLMessage) {
        Log.e(TAG, "parseGetMyContacts \n" + XMLMessage);
        List<Contact> listContacts = new ArrayList<>();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(XMLMessage));
            int eventType = xpp.getEventType();
            String tagname = "";
            String text = null;
            // Stays null until the first Rows opens. Contact fields that close before any Rows are
            // dropped by the contact != null checks instead of being applied.
            Contact contact=null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                tagname = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        text = "";
                        if (tagname.equalsIgnoreCase("Rows")) {
                            // A new object per row keeps each list entry separate; the list holds
                            // references, so reusing one object would make every entry show the
                            // last row's values.
                            contact=new Contact();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (tagname.equalsIgnoreCase("ContactID") && text != null && contact!=null) {
                            contact.setIdContact(text);
                        } else
                        if (tagname.equalsIgnoreCase("FIO_Contact") && text != null && contact!=null) {
                            contact.setFio(text);
                        } else
                            if (tagname.equalsIgnoreCase("SumNewMessage") && text != null && contact!=null) {
                            contact.setSumNewMessage(text);
                        } else
                                if (tagname.equalsIgnoreCase("LastMessage") && text != null && contact!=null) {
                                    contact.setLastMessage(text);
                        } else
                                    if (tagname.equalsIgnoreCase("DateLastMessage") && text != null && contact!=null) {
                                        contact.setDateLastMessage(text);
                        } else
                                        if (tagname.equalsIgnoreCase("ContactFoto") && text != null && contact!=null) {
                                            contact.setPhotoURL(text);
                        } else
                                            if (tagname.equalsIgnoreCase("MainManagerID") && text != null && contact!=null) {
                                                contact.setMainManagerID(text);
                                            } else
                                                if (tagname.equalsIgnoreCase("Sing") && text != null && contact!=null) {
                                                    contact.setSing(text);
                                                }else
                        if (tagname.equalsIgnoreCase("Rows")) {
                             listContacts.add(contact);
                        }
                        break;
                    case XmlPullParser.TEXT:
                        text = xpp.getText();
                        break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
        return listContacts;
    }


    /**
     * Fills one ClientInfo from its scalar elements and splits the person rows (PersonID,
     * PersonName, PersonFunction, PersonFoto) into two lists around an Observer element.
     */
    public static ClientInfo parseGetClientInfo(String XMLMessage) {
        Log.e(TAG, "parseGetClientInfo \n" + XMLMessage);
        ClientInfo clientInfo=new ClientInfo();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            // Holds the persons of the group being read; it is handed to clientInfo and replaced
            // at the Observer boundary.
            List<Contact> listContacts = new ArrayList<>();
            xpp.setInput(new StringReader(XMLMessage));
            int eventType = xpp.getEventType();
            String tagname = "";
            // Created before the loop so that person fields closing outside any Rows land on a
            // throwaway object rather than a null reference.
            Contact contact=new Contact();
            String text = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                tagname = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        text = "";
                        if (tagname.equalsIgnoreCase("Rows")) {
                            contact=new Contact();
                        } else
                        if (tagname.equalsIgnoreCase("Observer")) {
                            clientInfo.setListResponsible(listContacts);
                            listContacts = new ArrayList<>();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (tagname.equalsIgnoreCase("Region")  && text != null) {
                            clientInfo.setRegion(text);
                        } else
                        if (tagname.equalsIgnoreCase("PhoneMobile") && text != null) {
                            // PhoneMobile fills the main phone and PhoneWork the reserve one;
                            // Email and EmailWork below map to main and reserve email the same
                            // way.
                            clientInfo.setMainPhone(text);
                        } else
                        if (tagname.equalsIgnoreCase("PhoneWork") && text != null) {
                            clientInfo.setReservePhone(text);
                        } else
                        if (tagname.equalsIgnoreCase("Address") && text != null) {
                            clientInfo.setAddress(text);
                        } else
                            if (tagname.equalsIgnoreCase("Email") && text != null) {
                                clientInfo.setEmail(text);
                            } else
                                if (tagname.equalsIgnoreCase("EmailWork") && text != null) {
                                    clientInfo.setReserveEmail(text);
                                } else
                                    if (tagname.equalsIgnoreCase("ClientResume") && text != null) {
                                        clientInfo.setClientResume(text);
                                    } else
                                        if (tagname.equalsIgnoreCase("ClientFoto") && text != null) {
                                            clientInfo.setClientPhoto(text);
                                        } else
                                            if (tagname.equalsIgnoreCase("VIP") && text != null) {
                                                // Only the exact lowercase text "true" sets the
                                                // flag. "True", "1" or an empty body all give false,
                                                // and the same holds for SuperVip and FictiveClient.
                                                clientInfo.setVip("true".equals(text));
                                            } else
                                                if (tagname.equalsIgnoreCase("SuperVip") && text != null) {
                                                    clientInfo.setSuperVip("true".equals(text));
                                                } else
                                                    if (tagname.equalsIgnoreCase("FictiveClient") && text != null) {
                                                        clientInfo.setFictive("true".equals(text));
                                                    }

                        else
                        if (tagname.equalsIgnoreCase("PersonID") && text != null) {
                            // Person fields go to the current contact, which is replaced at each
                            // Rows start, so each person's ID, name, function and photo stay
                            // together.
                            contact.setIdContact(text);
                        } else
                        if (tagname.equalsIgnoreCase("PersonName") && text != null) {
                            contact.setFio(text);
                            Log.e(TAG, "PersonName "+text);
                        } else
                        if (tagname.equalsIgnoreCase("PersonFunction") && text != null) {
                            contact.setFunction(text);
                        } else
                        if (tagname.equalsIgnoreCase("PersonFoto") && text != null) {
                              contact.setPhotoURL(text);
                        }else
                        if (tagname.equalsIgnoreCase("Rows") && text != null) {
                            listContacts.add(contact);
                        }else
                        if (tagname.equalsIgnoreCase("Observer") && text != null) {
                            clientInfo.setListWatches(listContacts);
                        }
                        break;
                        case XmlPullParser.TEXT:
                            text = xpp.getText();
                            break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
        return clientInfo;
    }



    /**
     * Reads the Sum values as integers, in document order, into a four-slot array; slots with no
     * matching Sum stay 0. Example: Sum texts 3, 0, 7 give [3, 0, 7, 0].
     */
    public static int[] parseGetClientsSum(String XMLMessage) {
        int[] sumArray=new int[4];
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(XMLMessage));
            int eventType = xpp.getEventType();
            String tagname = "";
            String text = null;
            // Index of the next free slot, advanced once per Sum, so the array follows reply order
            // and is not keyed by any name.
            int i=0;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                tagname = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        text = "";
                        break;
                    case XmlPullParser.END_TAG:
                        if (tagname.equalsIgnoreCase("Sum") && text != null) {
                            // parseInt accepts only an optional sign and decimal digits. Text such
                            // as "5 " or "1.0" raises NumberFormatException, which is not among
                            // the caught types, so it reaches the caller.
                            sumArray[i] = Integer.parseInt(text);
                            i++;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        text = xpp.getText();
                        break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "XmlPullParserException "+e);
            e.printStackTrace();
        }
        return sumArray;
    }

    /**
     * Reduces a call reply to one string: "ok" or "error" from an Ok flag, the server's own text
     * from an Error element, or "" when neither appears.
     */
    public static String parseCall(String XMLMessage) {
        Log.e(TAG, "parseCall \n" + XMLMessage);
        String message="";
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(XMLMessage));
            int eventType = xpp.getEventType();
            String tagname = "";
            String text = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                tagname = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        text = "";

                        break;
                    case XmlPullParser.END_TAG:
                        if (tagname.equalsIgnoreCase("Ok") && text != null) {
                            // Only the exact text "true" counts as success; any other Ok body,
                            // including "True", becomes "error".
                            if ("true".equals(text)) message="ok"; else message="error";
                            Log.e(TAG, "Ok: " + message);
                        } else if (tagname.equalsIgnoreCase("Error") && text != null) {
                            // Error replaces message outright. If Error closes after Ok, the
                            // caller gets the error text rather than "ok"; in the reverse order
                            // the Ok result wins.
                            message = text;
                            Log.e(TAG, "Error: " + message);
                        }
                        break;
                    case XmlPullParser.TEXT:
                        text = xpp.getText();
                        break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "XmlPullParserException "+e);
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Returns the text of the last return or Error element to close; "" means that neither was
     * present or that the last one had no body.
     */
    public static String parseReturn(String XMLMessage) {
        Log.e(TAG, "parseReturn \n" + XMLMessage);
        String message="";
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(XMLMessage));
            int eventType = xpp.getEventType();
            String tagname = "";
            String text = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                tagname = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        text = "";

                        break;
                    case XmlPullParser.END_TAG:
                        // Success text and error text share one result, so callers can tell them
                        // apart only by content.
                        if (tagname.equalsIgnoreCase("return") && text != null) {
                            message = text;
                            Log.e(TAG, "Ok: " + message);
                        } else if (tagname.equalsIgnoreCase("Error") && text != null) {
                            message = text;
                            Log.e(TAG, "Error: " + message);
                        }
                        break;
                    case XmlPullParser.TEXT:
                        text = xpp.getText();
                        break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "XmlPullParserException "+e);
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Same scheme as parseReturn, but it reads the result element instead of return; its log line
     * uses the parseReturn label.
     */
    public static String parseReturnAK(String XMLMessage) {
        Log.e(TAG, "parseReturn \n" + XMLMessage);
        String message="";
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(XMLMessage));
            int eventType = xpp.getEventType();
            String tagname = "";
            String text = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                tagname = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        text = "";

                        break;
                    case XmlPullParser.END_TAG:
                        if (tagname.equalsIgnoreCase("result") && text != null) {
                            message = text;
                            Log.e(TAG, "Ok: " + message);
                        } else if (tagname.equalsIgnoreCase("Error") && text != null) {
                            message = text;
                            Log.e(TAG, "Error: " + message);
                        }
                        break;
                    case XmlPullParser.TEXT:
                        text = xpp.getText();
                        break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "XmlPullParserException "+e);
            e.printStackTrace();
        }
        return message;
    }

    //SendMessage
    public static String parseSendMessage(String XMLMessage) {
        Log.e(TAG, "parseReturn \n" + XMLMessage);
        String message="";
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(XMLMessage));
            int eventType = xpp.getEventType();
            String tagname = "";
            String text = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                tagname = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        text = "";

                        break;
                    case XmlPullParser.END_TAG:
                        if (tagname.equalsIgnoreCase("return") && text != null) {
                            message = text;
                        }
                    break;
                    case XmlPullParser.TEXT:
                        text = xpp.getText();
                        break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "XmlPullParserException "+e);
            e.printStackTrace();
        }
        return message;
    }


    /**
     * Maps the reply to one of three answers: "none" when neither OK nor Error closes, a fixed
     * success string when OK does, and "Error" joined to the error text when Error does. The last
     * one of these to close wins.
     */
    public static String parseChangeObjectCoordinate(String XMLMessage) {
        Log.e(TAG, "parseChangeObjectCoordinate \n" + XMLMessage);
        String answer="none";
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(XMLMessage));
            int eventType = xpp.getEventType();
            String tagname = "";
            String text = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                tagname = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        text = "";

                        break;
                    case XmlPullParser.END_TAG:
                        if (tagname.equalsIgnoreCase("OK") && text != null) {
                            // The OK element's own text is not read; its presence alone selects
                            // the fixed success string.
                            answer = "\u041e\u041a";
                        } else if (tagname.equalsIgnoreCase("Error") && text != null) {
                            // No separator is added: an Error body of "bad" gives "Errorbad", and
                            // an empty body gives just "Error".
                            answer = "Error" + text;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        text = xpp.getText();
                        break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "XmlPullParserException "+e);
            e.printStackTrace();
        }
        return answer;
    }

    /**
     * Packs three reply fields into an Item: AverageScore goes to its id, LinkAnketa to its name
     * and Error to its error.
     */
    public static Item parseRecognizeProfile(String XMLMessage) {
        Log.e(TAG, "parseRecognizeProfile \n" + XMLMessage);
        // Created up front and returned in every case, so the result is never null even when none
        // of the three elements appears.
        Item item=new Item();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(XMLMessage));
            int eventType = xpp.getEventType();
            String tagname = "";
            String text = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                tagname = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        text = "";

                        break;
                    case XmlPullParser.END_TAG:
                        if (tagname.equalsIgnoreCase("AverageScore") && text != null) {
                            item.setId(text);
                            Log.e(TAG, "mMessage " + text);
                        } else if (tagname.equalsIgnoreCase("Error") && text != null) {
                            item.setError(text);
                        } else
                        if (tagname.equalsIgnoreCase("LinkAnketa") && text != null) {
                            item.setName(text);
                        }
                        break;
                    case XmlPullParser.TEXT:
                        text = xpp.getText();
                        break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "XmlPullParserException "+e);
            e.printStackTrace();
        }
        return item;
    }
   //DeleteProfile
    public static String parseDeleteProfile(String XMLMessage) {
        Log.e(TAG, "parseDeleteProfile \n" + XMLMessage);
        String message="";
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(XMLMessage));
            int eventType = xpp.getEventType();
            String tagname = "";
            String text = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                tagname = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        text = "";

                        break;
                    case XmlPullParser.END_TAG:
                        if (tagname.equalsIgnoreCase("return") && text != null) {
                            message = text;
                        }
                    break;
                    case XmlPullParser.TEXT:
                        text = xpp.getText();
                        break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "XmlDeleteProfileParserException "+e);
            e.printStackTrace();
        }
        return message;
    }

    //Records
    public static List<Record> parseRecords(String XMLMessage) {
        Log.e(TAG, "parseRecords \n" + XMLMessage);
        Record record;
        List<Record> listRecords=new ArrayList<>();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(XMLMessage));
            int eventType = xpp.getEventType();
            String tagname = "";
            String text = null;
            // This first Record gives fields that close before the first Rows a target. It is
            // replaced when that Rows opens and is never added to the list itself.
            record=new Record();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                tagname = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        text = "";
                        if (tagname.equalsIgnoreCase("Rows")) {
                            record=new Record();
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        if (tagname.equalsIgnoreCase("CallType") && text != null) {
                            record.setCallType(text);
                        } else if (tagname.equalsIgnoreCase("DateCall") && text != null) {
                            record.setDate(text);
                        } else if (tagname.equalsIgnoreCase("WebLink") && text != null) {
                            record.setWebLink(text);
                        } else if (tagname.equalsIgnoreCase("FIO") && text != null) {
                            record.setFIO(text);
                        } else if (tagname.equalsIgnoreCase("TimeCall") && text != null) {
                            record.setTimeCall(text);
                        }
                        // A separate if rather than part of the field chain. A Rows with no
                        // recognised children still adds a Record with no fields set from the
                        // reply.
                        if (tagname.equalsIgnoreCase("Rows") && text != null) {
                            listRecords.add(record);
                        }
                        break;
                    case XmlPullParser.TEXT:
                        text = xpp.getText();
                        break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "XmlPullParserException "+e);
            e.printStackTrace();
        }
        return listRecords;
    }

    //Документы на согласовании
    public static List<Document> parseListMessages(String XMLMessage) {
        List<Document> listDocuments=new ArrayList<>();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(XMLMessage));
            int eventType = xpp.getEventType();
            String tagname = "";
            String text = null;
            Document document=new Document();
            // Contract and Stage are not reset per row: a row missing one reuses the previous
            // row's value, and "?" shows until a value arrives. Example: row 1 has Contract C1 and
            // Stage S1, and row 2 has only Contract C2, giving lower lines "C1, S1" then "C2, S1".
            String mStage="?";
            String mContract="?";
            while (eventType != XmlPullParser.END_DOCUMENT) {
                tagname = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        text = "";
                        // A Document per Rows, created at its start, so each list entry is a
                        // separate object.
                        if (tagname.equalsIgnoreCase("Rows")) {
                            document=new Document();
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        if (tagname.equalsIgnoreCase("MessageType") && text != null) {
                            document.setMainText(text);
                        } else if (tagname.equalsIgnoreCase("Date") && text != null) {
                            document.setDate(text);
                        } else if (tagname.equalsIgnoreCase("DocumentID") && text != null) {
                            document.setId(text);
                        } else if (tagname.equalsIgnoreCase("Contract") && text != null) {
                            mContract=text;
                        } else if (tagname.equalsIgnoreCase("Stage") && text != null) {
                            mStage=text;
                        }

                        if (tagname.equalsIgnoreCase("Rows") && text != null) {
                            // The lower line is built when the row closes, so Contract and Stage
                            // may appear in either order inside the row.
                            document.setLowText(mContract+", "+mStage);
                            document.setType(0);
                            listDocuments.add(document);
                        }
                        break;
                    case XmlPullParser.TEXT:
                        text = xpp.getText();
                        break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "XmlPullParserException "+e);
            e.printStackTrace();
        }
        return listDocuments;
    }

    //ЗНР на согласовании
    public static List<Document> parseListZNR(String XMLMessage) {
        Log.e(TAG, "parseListZNR \n" + XMLMessage);
        List<Document> listDocuments=new ArrayList<>();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(XMLMessage));
            int eventType = xpp.getEventType();
            String tagname = "";
            String text = null;
            // Number and Summa carry over between rows in the same way as Contract and Stage in
            // parseListMessages, starting as "?".
            String mInn="?";
            String mSumma="?";
            Document document=new Document();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                tagname = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        text = "";
                        if (tagname.equalsIgnoreCase("Rows")) {
                            document=new Document();
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        if (tagname.equalsIgnoreCase("CustomerFIO") && text != null) {
                            document.setMainText(text);
                        } else if (tagname.equalsIgnoreCase("Date") && text != null) {
                            document.setDate(text);
                        } else if (tagname.equalsIgnoreCase("DocumentID") && text != null) {
                            document.setId(text);
                        } else if (tagname.equalsIgnoreCase("Number") && text != null) {
                            mInn=text;
                        } else if (tagname.equalsIgnoreCase("Summa") && text != null) {
                            mSumma=text;
                        }

                        if (tagname.equalsIgnoreCase("Rows") && text != null) {
                            // Example: Number 15 and Summa 2000 give "№15, 2000руб". Type 1 sets
                            // these entries apart from the type 0 message documents.
                            document.setLowText("№"+mInn+", "+mSumma+"руб");
                            document.setType(1);
                            listDocuments.add(document);
                        }
                        break;
                    case XmlPullParser.TEXT:
                        text = xpp.getText();
                        break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "XmlPullParserException "+e);
            e.printStackTrace();
        }
        return listDocuments;
    }


    //Данные по объекту
    public static ObjectInfo parseObjectInfo(String XMLMessage) {
        // Reads one object's scalar details and sorts each Rows element into one of three lists:
        // message documents, check-list documents or file links.
        Log.e(TAG, "parseObjectInfo \n" + XMLMessage);
        List<FileLink> listFileLinks=new ArrayList<>();
        List<Document> listCheckIDs=new ArrayList<>();
        List<Document> listMessagesIDs=new ArrayList<>();
        ObjectInfo objectInfo=new ObjectInfo();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            FileLink fileLink;
            Document mCheckDocument;
            Document mAKDocument;
            xpp.setInput(new StringReader(XMLMessage));
            int eventType = xpp.getEventType();
            String tagname = "";
            String text = null;
            // All three per-row holders also exist before the loop, so fields that close outside
            // any Rows have a target.
            fileLink=new FileLink();
            mCheckDocument=new Document();
            mAKDocument=new Document();
            String mStage="";
            String mContract="";
            while (eventType != XmlPullParser.END_DOCUMENT) {
                tagname = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        text = "";
                        if (tagname.equalsIgnoreCase("Rows")) {
                            fileLink=new FileLink();
                            mCheckDocument=new Document();
                            mAKDocument=new Document();
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        if (tagname.equalsIgnoreCase("Address") && text != null) {
                            objectInfo.setAddress(text);
                        } else if (tagname.equalsIgnoreCase("Square") && text != null) {
                            objectInfo.setSquare(text);
                        } else if (tagname.equalsIgnoreCase("Direction") && text != null) {
                            objectInfo.setDirection(text);
                        } else if (tagname.equalsIgnoreCase("Coordinates") && text != null) {
                            objectInfo.setCoordinates(text);
                        } else if (tagname.equalsIgnoreCase("Village") && text != null) {
                            objectInfo.setVillage(text);
                        } else if (tagname.equalsIgnoreCase("District") && text != null) {
                            objectInfo.setDistrict(text);
                        } else if (tagname.equalsIgnoreCase("DocumentID") && text != null) {
                            // DocumentID and Date go to both candidate documents, because the list
                            // a row joins is decided only when its Rows closes.
                            mCheckDocument.setId(text);
                            mAKDocument.setId(text);
                        } else if (tagname.equalsIgnoreCase("Date") && text != null) {
                            mCheckDocument.setDate(text);
                            mAKDocument.setDate(text);
                        } else if (tagname.equalsIgnoreCase("Stage") && text != null) {
                            mCheckDocument.setMainText(text);
                            // Stage becomes the check-list document's main text and is also kept
                            // for the message document's lower line; like Contract, it is not
                            // reset per row.
                            mStage=text;
                        } else if (tagname.equalsIgnoreCase("Contract") && text != null) {
                            mContract=text;
                        } else if (tagname.equalsIgnoreCase("MessageType") && text != null) {
                            // MessageType decides the message branch at the row's end;
                            // ViewCheckList supplies the check-list document's lower line.
                            mAKDocument.setMainText(text);
                        }else if (tagname.equalsIgnoreCase("ViewCheckList") && text != null) {
                            mCheckDocument.setLowText(text);
                        } else if (tagname.equalsIgnoreCase("ArchiveClientReportsID") && text != null) {
                            objectInfo.setArchiveClientReportsID(text);
                        } else if (tagname.equalsIgnoreCase("Kat1") && text != null) {
                            fileLink.setKat1(text);
                        } else if (tagname.equalsIgnoreCase("Kat2") && text != null) {
                            fileLink.setKat2(text);
                        } else if (tagname.equalsIgnoreCase("FileName") && text != null) {
                            fileLink.setFileName(text);
                        }else if (tagname.equalsIgnoreCase("FileLink") && text != null) {
                            fileLink.setFileURL(text);
                        }
                        if (tagname.equalsIgnoreCase("Rows") && text != null) {
                            // The row's kind is chosen by main-text length, message first. A
                            // MessageType longer than one character makes a type 0 message
                            // document with "contract, stage" below it. Otherwise, a Stage longer
                            // than one character makes a type 1 check-list document. Otherwise the
                            // row is a file link. A row with both MessageType and Stage goes only
                            // to the message list.
                            if (mAKDocument.getMainText().length()>1) {
                                mAKDocument.setLowText(mContract+", "+mStage);
                                mAKDocument.setType(0);
                                listMessagesIDs.add(mAKDocument);
                            }else
                            if (mCheckDocument.getMainText().length()>1){
                                mCheckDocument.setType(1);
                                listCheckIDs.add(mCheckDocument);

                            }else{
                                // File links are the fallback: they carry whatever Kat1, Kat2,
                                // FileName and FileLink the row held.
                                listFileLinks.add(fileLink);
                            }
                        }
                        break;
                    case XmlPullParser.TEXT:
                        text = xpp.getText();
                        break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "XmlPullParserException "+e);
            e.printStackTrace();
        }
        // The three lists are attached once, after parsing, and each is set even when empty.
        objectInfo.setListCheckIDs(listCheckIDs);
        objectInfo.setListMessagesIDs(listMessagesIDs);
        objectInfo.setFileLinks(listFileLinks);
        return objectInfo;
    }
    /**
     * Splits a comma-joined ID string without trimming: "a, b" gives ["a", " b"], and trailing
     * empty parts are dropped, so "a,b," gives ["a", "b"]. Arrays.asList returns a fixed-size list
     * backed by the array, so add and remove throw UnsupportedOperationException.
     */
    static List<String> getIDList(String IDCompose) {
        String[] array = IDCompose.split(",");
        List<String> resultList = Arrays.asList(array);
        return  resultList;
    }


    //Данные по контракту
    public static ContractInfo parseContractInfo(String XMLMessage) {
        // Copies each known element's text into the matching ContractInfo field. The whole reply
        // is read as one contract, so a repeated element overwrites the earlier value.
        Log.e(TAG, "parseContractInfo \n" + XMLMessage);
        ContractInfo contractInfo=new ContractInfo();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(XMLMessage));
            int eventType = xpp.getEventType();
            String tagname = "";
            String text = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                tagname = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        text = "";
                     break;
                    case XmlPullParser.END_TAG:
                        if (tagname.equalsIgnoreCase("BeginDate") && text != null) {
                            contractInfo.setBeginDate(text);
                        } else if (tagname.equalsIgnoreCase("EndDate") && text != null) {
                            contractInfo.setEndDate(text);
                        } else if (tagname.equalsIgnoreCase("Cost") && text != null) {
                            contractInfo.setCost(text);
                        } else if (tagname.equalsIgnoreCase("Payment") && text != null) {
                            contractInfo.setPayment(text);
                        }else if (tagname.equalsIgnoreCase("Debt") && text != null) {
                            contractInfo.setDebt(text);
                        } else if (tagname.equalsIgnoreCase("Expenses") && text != null) {
                            contractInfo.setExpenses(text);
                        }else if (tagname.equalsIgnoreCase("VicariousLink") && text != null) {
                            contractInfo.setVicariousLink(text);
                        }else if (tagname.equalsIgnoreCase("ContractLink") && text != null) {
                            contractInfo.setContractLink(text);
                        }else if (tagname.equalsIgnoreCase("ActLink") && text != null) {
                            contractInfo.setActLink(text);
                        }else if (tagname.equalsIgnoreCase("AverageScore") && text != null) {
                            contractInfo.setAvarageScore(text);
                        }else if (tagname.equalsIgnoreCase("AnketaLink") && text != null) {
                            contractInfo.setAnketaLink(text);
                        }else if (tagname.equalsIgnoreCase("SmetaLink") && text != null) {
                            contractInfo.setSmetaLink(text);
                        }else if (tagname.equalsIgnoreCase("FileLink") && text != null) {
                            // Here the element is FileLink and its text is stored as one string;
                            // the stage reply uses FileLinks instead.
                            contractInfo.setFileLinks(text);
                            Log.e(TAG, "FileLink " + text);
                        }
                        break;
                    case XmlPullParser.TEXT:
                        text = xpp.getText();
                        break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "XmlPullParserException "+e);
            e.printStackTrace();
        }
        return contractInfo;
    }

    //Данные по этапу
    public static StageInfo parseStageInfo(String XMLMessage) {
        // Same one-record scheme as parseContractInfo, applied to a stage: each listed element's
        // text is stored as a string, with no numeric or date parsing.
        Log.e(TAG, "parseStageInfo \n" + XMLMessage);
        StageInfo stageInfo=new StageInfo();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(XMLMessage));
            int eventType = xpp.getEventType();
            String tagname = "";
            String text = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                tagname = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        text = "";
                        break;
                    case XmlPullParser.END_TAG:
                        if (tagname.equalsIgnoreCase("CustomerCost") && text != null) {
                            stageInfo.setCustomerCost(text);
                        } else if (tagname.equalsIgnoreCase("InnerCost") && text != null) {
                            stageInfo.setInnerCost(text);
                        } else if (tagname.equalsIgnoreCase("Producer") && text != null) {
                            stageInfo.setProducer(text);
                        } else if (tagname.equalsIgnoreCase("Brigadier") && text != null) {
                            stageInfo.setBrigadier(text);
                        }else if (tagname.equalsIgnoreCase("Comment") && text != null) {
                            stageInfo.setComment(text);
                        } else if (tagname.equalsIgnoreCase("ActualExpenses") && text != null) {
                            stageInfo.setActualExpenses(text);
                        }else if (tagname.equalsIgnoreCase("FinalCheckListNumber") && text != null) {
                            stageInfo.setFinalCheckListNumber(text);
                        }else if (tagname.equalsIgnoreCase("RunListLink") && text != null) {
                            stageInfo.setRunListLink(text);
                        }else if (tagname.equalsIgnoreCase("ActLink") && text != null) {
                            stageInfo.setActLink(text);
                        }else if (tagname.equalsIgnoreCase("AnketaLink") && text != null) {
                            stageInfo.setAnketaLink(text);
                        }else if (tagname.equalsIgnoreCase("AverageScore") && text != null) {
                            stageInfo.setAvarageScore(text);
                        }else if (tagname.equalsIgnoreCase("UnrealizedWarehouseDocumentsNumbers") && text != null) {
                            stageInfo.setUnrealizedWarehouseDocumentsNumbers(text);
                        } else if (tagname.equalsIgnoreCase("FileLinks") && text != null) {
                            // FileLinks (plural) here, unlike FileLink in the contract reply;
                            // equalsIgnoreCase compares whole names, so the two do not match each
                            // other.
                            stageInfo.setFileLinks(text);
                        }else if (tagname.equalsIgnoreCase("UnpaidZNRNumbers") && text != null) {
                            stageInfo.setUnpaidZNRNumbers(text);
                        }else if (tagname.equalsIgnoreCase("PaidApplicationsForPayment") && text != null) {
                            stageInfo.setPaidApplicationsForPayment(text);
                        }else if (tagname.equalsIgnoreCase("PaymentEnough") && text != null) {
                            stageInfo.setPaymentEnough(text);
                        }

                        break;
                    case XmlPullParser.TEXT:
                        text = xpp.getText();
                        break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "XmlPullParserException "+e);
            e.printStackTrace();
        }
        return stageInfo;
    }

   //Чеклисты
    public static List<Document> parseListCheck(String XMLMessage) {
        // Builds type 2 Documents, one per Rows, with Stage as main text, ViewCheckList as lower
        // line and Adopted carried through.
        List<Document> listDocuments=new ArrayList<>();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(XMLMessage));
            int eventType = xpp.getEventType();
            String tagname = "";
            String text = null;
            Document document=new Document();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                tagname = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        text = "";
                        if (tagname.equalsIgnoreCase("Rows")) {
                            document=new Document();
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        if (tagname.equalsIgnoreCase("Stage") && text != null) {
                            document.setMainText(text);
                        } else if (tagname.equalsIgnoreCase("Date") && text != null) {
                            document.setDate(text);
                        } else if (tagname.equalsIgnoreCase("DocumentID") && text != null) {
                            document.setId(text);
                        }  else if (tagname.equalsIgnoreCase("ViewCheckList") && text != null) {
                            document.setLowText(text);
                        }  else if (tagname.equalsIgnoreCase("Adopted") && text != null) {
                            document.setAdopted(text);
                        }

                        // Unlike the message and ZNR lists, no lower line is composed here; a row
                        // without ViewCheckList keeps whatever a new Document holds.
                        if (tagname.equalsIgnoreCase("Rows") && text != null) {
                            document.setType(2);
                            listDocuments.add(document);
                        }
                        break;
                    case XmlPullParser.TEXT:
                        text = xpp.getText();
                        break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "XmlPullParserException "+e);
            e.printStackTrace();
        }
        return listDocuments;
    }

    //АК
    public static AKMessage parseAKMessage(String XMLMessage) {
        // Fills a single AKMessage from flat elements. The reply is read as one message, so a
        // repeated tag keeps its last value.
        Log.e(TAG, "parseAKMessage \n" + XMLMessage);
        AKMessage akMessage=new AKMessage();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(XMLMessage));
            int eventType = xpp.getEventType();
            String tagname = "";
            String text = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                tagname = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        text = "";
                        break;
                    case XmlPullParser.END_TAG:
                        if (tagname.equalsIgnoreCase("Contract") && text != null) {
                            akMessage.setContract(text);
                        } else if (tagname.equalsIgnoreCase("Stage") && text != null) {
                            akMessage.setStage(text);
                        } else if (tagname.equalsIgnoreCase("MessageType") && text != null) {
                            akMessage.setMessageType(text);
                        }
                        else if (tagname.equalsIgnoreCase("AuthorID") && text != null) {
                            akMessage.setAuthorID(text);
                        }
                        else if (tagname.equalsIgnoreCase("AuthorFIO") && text != null) {
                            akMessage.setAuthorFIO(text);
                        }
                        else if (tagname.equalsIgnoreCase("ForemanID") && text != null) {
                            akMessage.setForemanID(text);
                        }
                        else if (tagname.equalsIgnoreCase("ForemanFIO") && text != null) {
                            akMessage.setForemanFIO(text);
                        }
                        else if (tagname.equalsIgnoreCase("BrigadierID") && text != null) {
                            akMessage.setBrigadierID(text);
                        }
                        else if (tagname.equalsIgnoreCase("BrigadierFIO") && text != null) {
                            akMessage.setBrigadierFIO(text);
                        }
                        else if (tagname.equalsIgnoreCase("ManagerClientID") && text != null) {
                            akMessage.setManagerClientID(text);
                        }
                        else if (tagname.equalsIgnoreCase("ManagerClientFIO") && text != null) {
                            akMessage.setManagerClientFIO(text);
                        }else if (tagname.equalsIgnoreCase("AddressObject") && text != null) {
                            akMessage.setAddressObjec(text);
                        }
                        else if (tagname.equalsIgnoreCase("DateCheckIn") && text != null) {
                            akMessage.setDateCheckIn(text);
                        }
                        else if (tagname.equalsIgnoreCase("Message") && text != null) {
                            akMessage.setMessage(text);
                        }
                        else if (tagname.equalsIgnoreCase("LinksFiles") && text != null) {
                            akMessage.setLinksFiles(text);
                        }
                        else if (tagname.equalsIgnoreCase("DisplayedAK") && text != null) {
                            akMessage.setDisplayedAK(text);
                        }
                        break;
                    case XmlPullParser.TEXT:
                        text = xpp.getText();
                        break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "XmlPullParserException "+e);
            e.printStackTrace();
        }
        return akMessage;
    }

    //ЗНР
    public static ZNR parseZNR(String XMLMessage) {
        // Reads one ZNR record: people, payment, bank details, status and file fields are all kept
        // as the raw text of their elements.
        Log.e(TAG, "parseZNR \n" + XMLMessage);
        ZNR zNR=new ZNR();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(XMLMessage));
            int eventType = xpp.getEventType();
            String tagname = "";
            String text = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                tagname = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        text = "";
                        break;
                    case XmlPullParser.END_TAG:

                        // Names are compared whole, so Ordered and OrderedFIO, or MadeID and
                        // MadeFIO, each reach their own setter even though they share a prefix.
                        if (tagname.equalsIgnoreCase("Number") && text != null) {
                            zNR.setNumber(text);
                        } else if (tagname.equalsIgnoreCase("MadeID") && text != null) {
                            zNR.setMadeID(text);
                        } else if (tagname.equalsIgnoreCase("MadeFIO") && text != null) {
                            zNR.setMadeFIO(text);
                        }
                        else if (tagname.equalsIgnoreCase("Ordered") && text != null) {
                            zNR.setOrdered(text);
                        }
                        else if (tagname.equalsIgnoreCase("OrderedFIO") && text != null) {
                            zNR.setOrderedFIO(text);
                         }
                        else if (tagname.equalsIgnoreCase("TextPayment") && text != null) {
                            zNR.setTextPayment(text);
                        }
                        else if (tagname.equalsIgnoreCase("Comment") && text != null) {
                            zNR.setComment(text);
                        }
                        else if (tagname.equalsIgnoreCase("ExpensesContract") && text != null) {
                            zNR.setExpensesContract(text);
                        }
                        else if (tagname.equalsIgnoreCase("OtherExpenses") && text != null) {
                            zNR.setOtherExpenses(text);
                        }
                        else if (tagname.equalsIgnoreCase("Total") && text != null) {
                            zNR.setTotal(text);
                        }
                        else if (tagname.equalsIgnoreCase("PaymentFromAccount") && text != null) {
                            zNR.setPaymentFromAccount(text);
                        }
                        else if (tagname.equalsIgnoreCase("ContactID") && text != null) {
                            zNR.setContactID(text);
                        }
                        else if (tagname.equalsIgnoreCase("INN") && text != null) {
                            zNR.setINN(text);
                        }
                        else if (tagname.equalsIgnoreCase("KPP") && text != null) {
                            zNR.setKPP(text);
                        }
                        else if (tagname.equalsIgnoreCase("BIK") && text != null) {
                            zNR.setBIK(text);
                        }
                        else if (tagname.equalsIgnoreCase("Account") && text != null) {
                            zNR.setAccount(text);
                        }
                        else if (tagname.equalsIgnoreCase("BankContact") && text != null) {
                            zNR.setBankContact(text);
                        }
                        else if (tagname.equalsIgnoreCase("Status") && text != null) {
                            zNR.setStatus(text);
                        }
                        else if (tagname.equalsIgnoreCase("TabExpensesContract") && text != null) {
                            zNR.setTabExpensesContract(text);
                        }
                        else if (tagname.equalsIgnoreCase("Files") && text != null) {
                            zNR.setFiles(text);
                        }
                        else if (tagname.equalsIgnoreCase("Negotiation") && text != null) {
                            zNR.setNegotiation(text);
                        }
                        break;
                    case XmlPullParser.TEXT:
                        text = xpp.getText();
                        break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "XmlPullParserException "+e);
            e.printStackTrace();
        }
        return zNR;
    }

    //Чеклист
    public static CheckList parseCheckList(String XMLMessage) {
        // Reads one check list from flat elements into CheckList, storing every value as text.
        CheckList checkList=new CheckList();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(XMLMessage));
            int eventType = xpp.getEventType();
            String tagname = "";
            String text = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                tagname = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        text = "";
                        break;
                    case XmlPullParser.END_TAG:
                        if (tagname.equalsIgnoreCase("Contract") && text != null) {
                            checkList.setContract(text);
                        } else if (tagname.equalsIgnoreCase("Object") && text != null) {
                            checkList.setObject(text);
                        } else if (tagname.equalsIgnoreCase("StartExploring") && text != null) {
                            checkList.setStartExploring(text);
                        }
                        else if (tagname.equalsIgnoreCase("EndExploring") && text != null) {
                            checkList.setEndExploring(text);
                        }
                        else if (tagname.equalsIgnoreCase("ElapsedTime") && text != null) {
                            checkList.setElapsedTime(text);
                         }
                        else if (tagname.equalsIgnoreCase("AddressObject") && text != null) {
                            checkList.setAddressObject(text);
                        }
                        else if (tagname.equalsIgnoreCase("ResponsibleID") && text != null) {
                            checkList.setResponsibleID(text);
                        }
                        else if (tagname.equalsIgnoreCase("ResponsibleFIO") && text != null) {
                            checkList.setResponsibleFIO(text);
                        }
                        else if (tagname.equalsIgnoreCase("Files") && text != null) {
                            checkList.setFiles(text);
                        }
                        else if (tagname.equalsIgnoreCase("Rating") && text != null) {
                            checkList.setRating(text);
                        }
                        else if (tagname.equalsIgnoreCase("PointsITN") && text != null) {
                            checkList.setPointsITN(text);
                        }
                        else if (tagname.equalsIgnoreCase("DateInfoList") && text != null) {
                            checkList.setDateInfoList(text);
                        }
                        else if (tagname.equalsIgnoreCase("DateNewspaper") && text != null) {
                            checkList.setDateNewspaper(text);
                        }
                        else if (tagname.equalsIgnoreCase("BrigACNo") && text != null) {
                            checkList.setBrigACNo(text);
                        }
                        else if (tagname.equalsIgnoreCase("PointsAC") && text != null) {
                            checkList.setPointsAC(text);
                            Log.e(TAG, "PointsAC "+text);
                        }
                        else if (tagname.equalsIgnoreCase("LinkLocationMap") && text != null) {
                            checkList.setLinkLocationMap(text);
                        }
                        else if (tagname.equalsIgnoreCase("Comment") && text != null) {
                            checkList.setComment(text);
                        }
                        else if (tagname.equalsIgnoreCase("QuestionsContact") && text != null) {
                            checkList.setQuestionsContact(text);
                        }
                        else if (tagname.equalsIgnoreCase("WishesContact") && text != null) {
                            checkList.setWishesContact(text);
                        }
                        else if (tagname.equalsIgnoreCase("CommentsBuilders") && text != null) {
                            checkList.setCommentsBuilders(text);
                        }
                        else if (tagname.equalsIgnoreCase("CommentsStage") && text != null) {
                            checkList.setCommentsStage(text);
                        }
                        else if (tagname.equalsIgnoreCase("Adopted") && text != null) {
                            checkList.setAdopted(text);
                        }
                        else if (tagname.equalsIgnoreCase("Stage") && text != null) {
                            checkList.setStage(text);
                        }
                        else if (tagname.equalsIgnoreCase("Viewchecklist") && text != null) {
                            checkList.setViewCheckList(text);
                        }
                        else if (tagname.equalsIgnoreCase("Date") && text != null) {
                            // Date is tested last, but because names are compared whole it never
                            // catches DateInfoList or DateNewspaper, which are handled above.
                            checkList.setDate(text);
                        }

                        break;
                    case XmlPullParser.TEXT:
                        text = xpp.getText();
                        break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "XmlPullParserException "+e);
            e.printStackTrace();
        }
        return checkList;
    }

    /**
     * Writes content to the log in pieces of at most 4000 characters and recurses on the rest.
     * Example: 9000 characters give pieces of 4000, 4000 and 1000; exactly 4000 gives one piece.
     */
    public static void largeLog(String tag, String content) {
        if (content.length() > 4000) {
            Log.e(tag, content.substring(0, 4000));
            largeLog(tag, content.substring(4000));
        } else {
            Log.e(tag, content);
        }
    }

    /**
     * Builds the per-person read status of one feed entry from the local database. People who have
     * read it come first with read "true", followed by people who received it but are not among
     * the readers, with read "false".
     */
    public static List<Person> GetUserReadMessage(String date) {
        DBHelper dbHelper = new DBHelper(RunningParams.getMainContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<Person> listPerson=new ArrayList<>();
        // The date argument is matched against the feed ID column. If several rows match, only the
        // last one is used.
        Cursor c = db.rawQuery("SELECT ReadSotr,Received,contactID FROM feed " +
                "WHERE  ID= ?", new String[]{String.valueOf(date)});
        // An ID with no feed row skips all lookups and the method returns an empty list.
        if(c.getCount()>0) {
            //идём в конец выборки
            c.moveToLast();
            // ReadSotr and Received hold semicolon-separated employee IDs; column 2, contactID,
            // picks the client whose ClientOtv rows describe those employees.
            String []ProchMas = c.getString(0).split(";");
            String []PoluchMas = c.getString(1).split(";");
            for (int i=0; i<ProchMas.length; i++){
                SQLiteDatabase db1 = dbHelper.getReadableDatabase();
                // Each reader is looked up in ClientOtv for this client. An ID with no row there
                // is skipped, and a reader listed twice is added twice.
                Cursor d = db1.rawQuery("SELECT * FROM ClientOtv WHERE SotrId=? AND clientID=?",
                        new String[]{ProchMas[i], String.valueOf(c.getString(2))});
                if(d.getCount()>0) {
                    //идём в конец выборки
                    d.moveToLast();
                    Person person=new Person();
                    // SELECT * ties these indexes to the ClientOtv column order: 1 is the id, 4
                    // the name and 3 the function. The photo is not read from the table; it is the
                    // employee ID plus ".png".
                    person.setId(d.getString(1));
                    person.setPhoto(ProchMas[i]+".png");
                    person.setName(d.getString(4));
                    person.setFunction(d.getString(3));
                    // Date is always the literal "None" here; no read time is filled per person.
                    person.setDate("None");
                    person.setRead("true");
                    listPerson.add(person);
                }
                d.close();
            }
            for (int i=0; i<PoluchMas.length; i++){
                // Each receiver is checked against every reader. Example: ReadSotr "a;b" and
                // Received "a;b;c" give a and b as read, then c as unread.
                boolean  non=true;
                for (int j=0; j<ProchMas.length; j++) {
                    if (PoluchMas[i].equals(ProchMas[j]))non=false;
                }
                if (non) {
                    SQLiteDatabase db1 = dbHelper.getReadableDatabase();
                    Cursor d = db1.rawQuery("SELECT * FROM ClientOtv WHERE SotrId=? AND clientID=?",
                            new String[]{PoluchMas[i], String.valueOf(c.getString(2))});
                    if (d.getCount() > 0) {
                        //идём в конец выборки
                        d.moveToLast();
                        Person person = new Person();
                        person.setId(d.getString(1));
                        person.setPhoto(PoluchMas[i] + ".png");
                        person.setName(d.getString(4));
                        person.setFunction(d.getString(3));
                        person.setDate("None");
                        person.setRead("false");
                        listPerson.add(person);
                    }
                    d.close();
                }
            }
        }
        c.close();
        return listPerson;
    }

    /**
     * Reads one set of object, contract and stage names and returns them as a three-item list in
     * fixed positions: 0 object (ObjectID, Object), 1 contract (ContractID, Contract), 2 stage
     * (Stage name only).
     */
    public static List<KDE> parseGetKDE(String XMLMessage) {
        Log.e(TAG, "parseGetKDE \n" + XMLMessage);
        KDE kdeObject=new KDE();
        KDE kdeContract=new KDE();
        KDE kdeStage=new KDE();
        List<KDE> list=new ArrayList<>();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(XMLMessage));
            int eventType = xpp.getEventType();
            String tagname = "";
            String text = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                tagname = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        text = "";
                        break;
                    case XmlPullParser.END_TAG:
                        if (tagname.equalsIgnoreCase("ObjectID") && text != null) {
                            kdeObject.setID(text);
                        } else if (tagname.equalsIgnoreCase("Object") && text != null) {
                            kdeObject.setName(text);
                        } else if (tagname.equalsIgnoreCase("ContractID") && text != null) {
                            kdeContract.setID(text);
                        }
                        else if (tagname.equalsIgnoreCase("Contract") && text != null) {
                            kdeContract.setName(text);
                        }
                        else if (tagname.equalsIgnoreCase("Stage") && text != null) {
                            kdeStage.setName(text);
                        }
                        break;
                    case XmlPullParser.TEXT:
                        text = xpp.getText();
                        break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "XmlPullParserException "+e);
            e.printStackTrace();
        }
        // All three are added even when their elements are missing, so the list always has three
        // items and callers can index it by position.
        list.add(kdeObject);
        list.add(kdeContract);
        list.add(kdeStage);
        return list;
    }

    /**
     * Rebuilds the object → contract → stage tree from nested Rows, ContractStageRows and
     * StageRows elements.
     */
    public static List<KDE> parseKDEofContact(String XMLMessage) {
        Log.e(TAG, "parseKDEofContact \n" + XMLMessage);
        // ListObjects collects finished objects. Contracts and Stages hold the children gathered
        // for the row that is still open one level up.
        List<ru.torledex.rszone.data.Object> ListObjects=new ArrayList<>();
        List<Contract> Contracts=new ArrayList<>();
        List<Stage> Stages=new ArrayList<>();

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            // The holders exist before the loop so that fields closing outside any row element
            // have a target.
            ru.torledex.rszone.data.Object Object1=new ru.torledex.rszone.data.Object();
            Contract mContract=new Contract();
            Stage mStage= new Stage();

            xpp.setInput(new StringReader(XMLMessage));
            int eventType = xpp.getEventType();
            String tagname = "";
            String text = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                tagname = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        text = "";
                        if (tagname.equalsIgnoreCase("Rows")) {
                            Object1=new ru.torledex.rszone.data.Object();
                        }
                        if (tagname.equalsIgnoreCase("ContractStageRows")) {
                            mContract=new Contract();
                        }
                        if (tagname.equalsIgnoreCase("StageRows")) {
                            mStage= new Stage();
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        if (tagname.equalsIgnoreCase("Object") && text != null) {
                            Object1.setName(text);
                        } else if (tagname.equalsIgnoreCase("ObjectID") && text != null) {
                            Object1.setID(text);
                        } else if (tagname.equalsIgnoreCase("Contract") && text != null) {
                            mContract.setName(text);
                        }
                        else if (tagname.equalsIgnoreCase("ContractID") && text != null) {
                            mContract.setID(text);
                        }
                        else if (tagname.equalsIgnoreCase("ContractStatus") && text != null) {
                            mContract.setStatus(text);
                        }
                        else if (tagname.equalsIgnoreCase("Stage") && text != null) {
                            mStage.setName(text);
                        }
                        else if (tagname.equalsIgnoreCase("StageID") && text != null) {
                            mStage.setID(text);
                        }
                        else if (tagname.equalsIgnoreCase("StageStatus") && text != null) {
                            mStage.setStatus(text);
                        }
                        if (tagname.equalsIgnoreCase("Rows") && text != null) {
                            // An object takes the contracts gathered since the previous object
                            // closed, and a fresh list then starts for the next object. Example: a
                            // Rows holding two ContractStageRows gives an object with both
                            // contracts.
                            Object1.setListContracts(Contracts);
                            ListObjects.add(Object1);
                            Contracts = new ArrayList<>();
                           }
                        if (tagname.equalsIgnoreCase("ContractStageRows") && text != null) {
                            // A contract likewise takes the stages gathered since the previous
                            // contract closed, so a StageRows must close inside its
                            // ContractStageRows to be attached to that contract.
                            mContract.setListStages(Stages);
                            Contracts.add(mContract);
                            Stages = new ArrayList<>();
                        }
                        // A stage is added only when its StageRows element closes. The guard is
                        // that text is non-null, which is true once any element has started.
                        if (tagname.equalsIgnoreCase("StageRows") && text != null) {
                            Stages.add(mStage);
                        }
                        break;
                    case XmlPullParser.TEXT:
                        text = xpp.getText();
                        break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "XmlPullParserException "+e);
            e.printStackTrace();
        }

        return parseKDE(ListObjects);
    }

    static List<KDE> parseKDE(List<ru.torledex.rszone.data.Object>  list) {
        List<KDE> listKDE=new ArrayList<>();
        return listKDE;
    }

    /**
     * Flattens the same nested reply into one list of KDE entries marked by type: 0 object, 1
     * contract, 2 stage. Entries are added as their row elements close, so inner levels come
     * first. Example: Rows > ContractStageRows > two StageRows gives [stage, stage, contract,
     * object].
     */
    public static List<KDE> parseKDEofContact1(String XMLMessage) {
        Log.e(TAG, "parseKDEofContact \n" + XMLMessage);
        List<KDE> listKDE=new ArrayList<>();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            KDE kdeObject=new KDE();
            KDE kdeContract=new KDE();
            KDE kdeStage=new KDE();

            xpp.setInput(new StringReader(XMLMessage));
            int eventType = xpp.getEventType();
            String tagname = "";
            String text = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                tagname = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        text = "";
                        // Each level gets a new KDE at its own row start, so the entries added at
                        // row ends are distinct objects.
                        if (tagname.equalsIgnoreCase("Rows")) {
                            kdeObject=new KDE();
                        }
                        if (tagname.equalsIgnoreCase("ContractStageRows")) {
                            kdeContract=new KDE();
                        }
                        if (tagname.equalsIgnoreCase("StageRows")) {
                            kdeStage=new KDE();
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        // Object and ObjectID, Contract and ContractID, and Stage and StageID are
                        // kept apart by whole-name comparison, not by their order in the chain.
                        if (tagname.equalsIgnoreCase("Object") && text != null) {
                            kdeObject.setName(text);
                        } else if (tagname.equalsIgnoreCase("ObjectID") && text != null) {
                            kdeObject.setID(text);
                        } else if (tagname.equalsIgnoreCase("Contract") && text != null) {
                            kdeContract.setName(text);
                        }
                        else if (tagname.equalsIgnoreCase("ContractID") && text != null) {
                            kdeContract.setID(text);
                        }
                        else if (tagname.equalsIgnoreCase("ContractStatus") && text != null) {
                            kdeContract.setStatus(text);
                        }
                        else if (tagname.equalsIgnoreCase("Stage") && text != null) {
                            kdeStage.setName(text);
                        }
                        else if (tagname.equalsIgnoreCase("StageID") && text != null) {
                            kdeStage.setID(text);
                        }
                        else if (tagname.equalsIgnoreCase("StageStatus") && text != null) {
                            kdeStage.setStatus(text);
                        }
                        if (tagname.equalsIgnoreCase("Rows") && text != null) {
                            kdeObject.setType(0);
                            listKDE.add(kdeObject);
                        }
                        if (tagname.equalsIgnoreCase("ContractStageRows") && text != null) {
                            kdeContract.setType(1);
                            listKDE.add(kdeContract);
                        }
                        if (tagname.equalsIgnoreCase("StageRows") && text != null) {
                            kdeStage.setType(2);
                            listKDE.add(kdeStage);
                        }
                        break;
                    case XmlPullParser.TEXT:
                        text = xpp.getText();
                        break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "XmlPullParserException "+e);
            e.printStackTrace();
        }

        return listKDE;
    }

    /**
     * Returns the text of the last return element, or "" when the reply has none.
     */
    public static String parseAddRemoveClient(String XMLMessage) {
        Log.e(TAG, "parseAddRemoveClient \n" + XMLMessage);
        String message="";
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(XMLMessage));
            int eventType = xpp.getEventType();
            String tagname = "";
            String text = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                tagname = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        text = "";

                        break;
                    case XmlPullParser.END_TAG:
                        if (tagname.equalsIgnoreCase("return") && text != null) {
                            message=text;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        text = xpp.getText();
                        break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "XmlPullParserException "+e);
            e.printStackTrace();
        }

        return message;
    }

    /**
     * Reads only the return element, the same way as parseAddRemoveClient, and uses that method's
     * log label.
     */
    public static String parseChangeOfDetails(String XMLMessage) {
        Log.e(TAG, "parseAddRemoveClient \n" + XMLMessage);
        String message="";
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(XMLMessage));
            int eventType = xpp.getEventType();
            String tagname = "";
            String text = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                tagname = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        text = "";

                        break;
                    case XmlPullParser.END_TAG:
                        if (tagname.equalsIgnoreCase("return") && text != null) {
                            message=text;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        text = xpp.getText();
                        break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "XmlPullParserException "+e);
            e.printStackTrace();
        }

        return message;
    }

    /**
     * Only logs the reply; it parses nothing and returns nothing.
     */
    public static void parseAddRemoveClient2(String XMLMessage) {
        Log.e(TAG, "parseAddRemoveClient \n" + XMLMessage);
    }
    /**
     * True when Double.parseDouble accepts the string. That includes surrounding spaces (" 12 "),
     * exponents ("1e3"), type suffixes ("10f"), "NaN" and "Infinity"; "1,5" and "12abc" give
     * false.
     */
    public static boolean isNumeric(String str) {
        boolean result=false;
        try {
            Double.parseDouble(str);
            result=true;
        } catch(NumberFormatException e) {
            // не число
        }
        return result;
    }

    /**
     * True only when the last return element's text is exactly "true". No return element, the text
     * "TRUE", or a parse error before any return all give false.
     */
    public static boolean parsePostMessage(String XMLMessage) {
        boolean result=false;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(XMLMessage));
            int eventType = xpp.getEventType();
            String tagname = "";
            String text = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                tagname = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        text = "";
                        break;
                    case XmlPullParser.END_TAG:
                        if (tagname.equalsIgnoreCase("return") && text != null) {
                            // The comparison is exact and case-sensitive, and a later return
                            // overrides an earlier one.
                            result="true".equals(text);
                        }
                    break;
                    case XmlPullParser.TEXT:
                        text = xpp.getText();
                        break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "XmlPullParserException "+e);
            e.printStackTrace();
        }
        return result;
    }
}
