/*
 * Lets an employee type an SMS for the current client (RunningParams.clientID), confirm it in a
 * dialog and send it through HttpHelper.sendSMS on a SimpleAsyncTask. A TextWatcher keeps a
 * remaining-characters counter and the send button's state in step with the text, and the action
 * bar tool item clicks that same button. Client info, needed for the main phone number, is looked
 * up in onCreate and onResume, and again at send time if still missing. When the SMS service
 * replies with a numeric id, the message is also written as a feed entry under the client's Lenta
 * node in Firebase, with recipients read from the local ClientOtv table.
 */
package ru.torledex.rszone.fragments;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.torledex.rszone.ContentProvider;
import ru.torledex.rszone.DBHelper;
import ru.torledex.rszone.Helper;
import ru.torledex.rszone.HttpHelper;
import ru.torledex.rszone.R;
import ru.torledex.rszone.RunningParams;
import ru.torledex.rszone.activities.MainActivity;
import ru.torledex.rszone.data.ClientInfo;
import ru.torledex.rszone.data.Contact;
import ru.torledex.rszone.tasks.SimpleAsyncTask;

public class SmsSendFragment extends Fragment {

	/**
	 * Inflated only once in onCreateView and returned on later calls, so the listeners attached
	 * there are set up a single time.
	 */
	private View mView;
	private EditText mEditText;
	private TextView mBytesCountTextView;
	private TextView mClientNameTextView;
	/**
	 * Stays null until a client info lookup succeeds; each lookup site checks it first, so a
	 * failed lookup is simply retried at the next one.
	 */
	private ClientInfo mClientInfo = null;

	/**
	 * Attached to the message field in onCreateView; only afterTextChanged does any work.
	 */
	private final TextWatcher editTextWatcher = new TextWatcher() {

		/**
		 * These methods are called before, during and after the text change respectively. Nothing really interesting happens in the first two.
		 */
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		/**
		 * This method is called after the text has been changed. It shows the number of characters remaining and enables or disables the send button
		 */
		@Override
		public void afterTextChanged(Editable s) {
			/* Convert the the Editable s into a String */
			String text = s.toString();

			/* Write the characters remaining information */
			mBytesCountTextView.setText("Осталось символов: " + String.valueOf(250 - text.length()));

			/*
			 *  Get the button so we can enable / disable it. If the user has not typed
			 *  anything but whitespace, we want the button to be disabled.
			 */
			Button sendButton = (Button)mView.findViewById(R.id.sms_send_button);

			// The counter above is 250 minus the length and is not clamped, so 260 characters
			// shows -10. Trimming means whitespace-only text such as "   " counts as empty and
			// greys the button out.
			if (text.trim().isEmpty()) {
				sendButton.setEnabled(false);
				sendButton.setBackgroundResource(R.drawable.btn_grey);
			} else {
				sendButton.setEnabled(true);
				sendButton.setBackgroundResource(R.drawable.btn_green);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		Helper.getSupportActionBar(this.getActivity()).setTitle("Отправить SMS");
		// An IOException is only printed and leaves mClientInfo null, so onResume or the confirm
		// handler tries again.
		if (mClientInfo==null) {
			try {
				mClientInfo = ContentProvider.requestGetClientInfo(RunningParams.clientID);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onResume(){
		super.onResume();
		// Sets the title again each time the fragment returns to the foreground, and repeats the
		// lookup if it has not yet succeeded.
		Helper.getSupportActionBar(this.getActivity()).setTitle("Отправить SMS");
		if (mClientInfo==null) {
			try {
				mClientInfo = ContentProvider.requestGetClientInfo(RunningParams.clientID);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		super.onCreateOptionsMenu(menu, inflater);

		// The shared tool item is repurposed as a send icon on this screen, while filter and
		// search are hidden.
		menu.findItem(R.id.main_menu_tool).setVisible(true);
		menu.findItem(R.id.main_menu_tool).setIcon(R.drawable.ic_send_white_36dp);
		menu.findItem(R.id.main_menu_filter).setVisible(false);
		menu.findItem(R.id.main_menu_search).setVisible(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				getActivity().onBackPressed();
				break;
			// Sending from the action bar goes through the button's listener, so the empty-text
			// check and the confirm dialog apply here too; this needs mView to have been inflated.
			case R.id.main_menu_tool:
				Button sendButton = (Button)mView.findViewById(R.id.sms_send_button);
				sendButton.callOnClick();
				break;
			default:
				// Unhandled items go to the superclass and its result is returned, while the
				// handled ones fall through to return true.
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void setupSendButton() {
		Button sendButton = (Button)mView.findViewById(R.id.sms_send_button);

		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String sendText = getMessageText();

				// Checked again here because callOnClick from the menu runs the listener even
				// while the button is disabled.
				if (! sendText.trim().equals("")) {
					AlertDialog.Builder sendDialog = new AlertDialog.Builder(getContext(), R.style.GWDDialogTheme);
					sendDialog.setTitle("Отправка SMS сообщения");
					sendDialog.setMessage("Вы действительно хотите отправить SMS клиенту:" + RunningParams.clientName);
					sendDialog.setNegativeButton(R.string.no, null);
					sendDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								// Retries the lookup if the ones in onCreate and onResume failed.
								if (mClientInfo==null) mClientInfo = ContentProvider.requestGetClientInfo(RunningParams.clientID);
								// Strips plus signs, parentheses, hyphens and whitespace, so "+7
								// (912) 345-67-89" becomes "79123456789".
								String phone = mClientInfo.getMainPhone().replaceAll("\\+", "").replaceAll("\\(", "").replaceAll("\\)", "").replaceAll("-", "").replaceAll("\\s+", "").trim();
								Log.i("phone", "phone= " + phone);
								// The text is read from the field again at confirm time rather
								// than captured when the button was pressed.
								sendingSMS(phone, getMessageText());
							} catch (IOException e) {
								// Only a failed client lookup reaches here; the user sees an error
								// toast and the screen is closed.
								e.printStackTrace();
								Toast.makeText(getContext(), "Ошибка отправки SMS", Toast.LENGTH_LONG).show();
								getActivity().onBackPressed();
							}

						}
					});
					// Replaces the earlier No handler, so pressing No dismisses the dialog.
					sendDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					sendDialog.show();
				} else {
					Toast.makeText(getContext(), "Нельзя отправить пустое сообщение", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	// ЗАпись данных в firebase Лента
	private void sendDataToFirebaseLenta(String smsMessage){
		// An empty message writes nothing to Firebase.
		if (!"".equals(smsMessage)) {
			List<Contact> info = getListSotr(RunningParams.clientID);
			String Recipient = "";
			// Joins responsible employee ids with semicolons: the first id is assigned and later
			// ones appended, so ids A, B, C give "A;B;C" and no rows give "".
			for (int i = 0; i < info.size(); i++) {
				Contact contact = info.get(i);
				if (info.size() != 1 && i != 0){
					Recipient += ";" + contact.getIdContact();
				}else{
					Recipient = contact.getIdContact();
				}

			}
			boolean ReadAll = false;
			// ReadAll is true only when the sole recipient is the sending employee, since a joined
			// list of several ids never equals one id.
			if (Recipient.equals(RunningParams.IDSotr)){
				ReadAll =true;
			}
			// The formatted current time is both the entry key and its Datatrace value, so two
			// sends within the same second write to the same entry.
			String idMessage = Helper.formatDateInsertFeedSend(new Date(), "yyyy-MM-dd HH:mm:ss");
			DatabaseReference mDatabase;
			mDatabase=  FirebaseDatabase.getInstance().getReference("ClientInfo").child(RunningParams.clientID).child("Lenta");
			mDatabase.limitToLast(61);

			// Paths are relative to the client's Lenta node, and updateChildren writes all fields
			// of the new entry in one multi-path update.
			Map<String, Object> childUpdates = new HashMap<>();
			childUpdates.put("/" + idMessage + "/Author", RunningParams.FIO);
			childUpdates.put("/" + idMessage + "/AuthorFoto", RunningParams.Foto);
			childUpdates.put("/" + idMessage + "/AuthorID", RunningParams.IDSotr);
			childUpdates.put("/" + idMessage + "/ClientFIO", RunningParams.clientName);
			childUpdates.put("/" + idMessage + "/Contract", "");
			childUpdates.put("/" + idMessage + "/DataTrackingClient", "");
			childUpdates.put("/" + idMessage + "/Datatrace", idMessage);
			childUpdates.put("/" + idMessage + "/DateReading", "");
			childUpdates.put("/" + idMessage + "/DateReadingClient", "");
			childUpdates.put("/" + idMessage + "/DateReceipt", "");
			childUpdates.put("/" + idMessage + "/Event", "Сообщение от сотрудника");
			childUpdates.put("/" + idMessage + "/Message", "Клиенту было отправлено SMS сообщение:" + smsMessage);
			childUpdates.put("/" + idMessage + "/Object", "");
			childUpdates.put("/" + idMessage + "/QuantityReading", "0");
			childUpdates.put("/" + idMessage + "/QuantityReceive", "0");
			childUpdates.put("/" + idMessage + "/Read", RunningParams.IDSotr);
			childUpdates.put("/" + idMessage + "/ReadAll", ReadAll);
			childUpdates.put("/" + idMessage + "/Received", RunningParams.IDSotr);
			childUpdates.put("/" + idMessage + "/Recipient", Recipient);
			childUpdates.put("/" + idMessage + "/Source", "");
			childUpdates.put("/" + idMessage + "/SourceType", "Message");
			// When offline the entry's Stage is marked NO_RECEVE; when online it is left empty.
			if (HttpHelper.isOnline()) {
				childUpdates.put("/" + idMessage + "/Stage","");
			}else {
				childUpdates.put("/" + idMessage + "/Stage", "NO_RECEVE");
			}
			childUpdates.put("/" + idMessage + "/Client", RunningParams.clientID);
			mDatabase.updateChildren(childUpdates);
		}
	}
	// Получить список ответственных сотрудников клиента
	private List<Contact> getListSotr(String ClientID) {
		// Each SotrId row for the client becomes a Contact with only its id set; the cursor and
		// helper are closed before returning.
		DBHelper dbHelper = new DBHelper(RunningParams.getMainContext());
		List<Contact> info = new ArrayList<>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT SotrId FROM ClientOtv WHERE clientID=?", new String[]{String.valueOf(ClientID)});
		while (cursor.moveToNext()) {
			Contact contact = new Contact();
			contact.setIdContact(cursor.getString(0));
			info.add(contact);
		}
		cursor.close();
		dbHelper.close();
		return info;
	}

	/**
	 * Static flags carry the outcome from asyncWork to doOnPostExecute and are reset before each
	 * send so a previous result cannot leak in.
	 */
	private static boolean sIsMessageSend = false;
	private static String sIdSMS = "";
	private void sendingSMS(final String Phone, final String TextMessage) {//Отправка SMS
		if (HttpHelper.isOnline()) {
			sIsMessageSend = false;
			sIdSMS = "";

			SimpleAsyncTask sendTask = new SimpleAsyncTask(getActivity(), false) {
				@Override
				protected void asyncWork() {
					try {
						try {
							// The body is the sender prefix, which ends with an opening quote
							// mark, then the typed text and a fixed closing phrase with a contact
							// number.
							sIdSMS = HttpHelper.sendSMS(Phone, getSenderInfo() + TextMessage + "» Телефон для связи 8 000 000-00-00");
							// A numeric reply is the id of the sent SMS
							Double.parseDouble(sIdSMS);
							// Reached only when the reply parsed as a number, which marks the SMS
							// as sent.
							sIsMessageSend = true;
						} catch (NumberFormatException nfe) {
							// A non-numeric reply is treated as a failed send and its text
							// discarded.
							sIsMessageSend = false;
							sIdSMS = "";
						}
					} catch (Exception e) {
						// Any other failure during sending is handled the same way as a
						// non-numeric reply.
						e.printStackTrace();
						sIsMessageSend = false;
						sIdSMS = "";
					}
				}

				@Override
				protected void doOnPostExecute() {
					try {
						//Если сообщение отправлено, то в Firebase (Лента)
						if (sIsMessageSend) {
							// The Firebase feed entry is written only after a confirmed send, then
							// the screen is closed.
							sendDataToFirebaseLenta(TextMessage);
							Toast.makeText(getActivity(), "Сообщение отправлено", Toast.LENGTH_SHORT).show();
							getActivity().onBackPressed();
						} else {
							Toast.makeText(getActivity(), "В процессе отправки SMS произошли проблемы, сообщение не отправлено!", Toast.LENGTH_SHORT).show();
						}
					}
					catch(Exception ignored) {
					}
				}
			};

			// Without a connection no task is started and only a toast is shown.
			sendTask.execute();
		} else {
			Toast.makeText(getActivity(), "Отсутствует подключение к Интернету. Отправить SMS нельзя!", Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 *	Получение роли и ФИО сотрудника для SMS сообщения клиенту
	 * @return роль и ФИО сотрудника
	 */
	private String getSenderInfo(){
		// Builds the prefix from the employee's role and short name, using local data only.
		String EmployeeFunctions = "", Functions = "", Name = "";
		String[] splitEmployeeFunctions;
		String[] splitEmployeeFIO;
		try {
			Cursor cursor = MainActivity.DataBase.rawQuery("SELECT responsibleManager FROM employees WHERE contactID =?", new String[]{String.valueOf(RunningParams.IDSotr)});
			// If several rows match, the last one read wins.
			if (cursor.getCount()>0) { while (cursor.moveToNext()) EmployeeFunctions = cursor.getString(0);} cursor.close();

			// The role is the fourth comma-separated field, so "a,b,c,Manager" gives "Manager";
			// fewer than four fields leave the role empty.
			splitEmployeeFunctions = EmployeeFunctions.split(","); if (splitEmployeeFunctions.length > 0) {
				if (splitEmployeeFunctions.length > 1) {
					if (splitEmployeeFunctions.length > 2) {
						if (splitEmployeeFunctions.length > 3) {
							Functions = splitEmployeeFunctions[3];
						}
					}
				}
			}

				//работаем с ФИО
			splitEmployeeFIO= RunningParams.FIO.split(" ");
			// Keeps at most the first two words of RunningParams.FIO, so "A B C" gives "A B".
			if (splitEmployeeFIO.length>0) {
				Name = splitEmployeeFIO[0];
				if (splitEmployeeFIO.length>1){
					Name=Name+" "+splitEmployeeFIO[1];
				}
			}
		} catch (Exception e){
			// Any failure, such as a null FIO, falls back to a generic employee label with no
			// role.
			Functions = "";
			Name = "Сотрудник компании Examplesoft";
		}
		// For example, role "Manager" and name "A B" give "Manager A B пишет «"; an empty role
		// leaves a leading space.
		return Functions+" "+Name+" пишет «";
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		// Later calls reuse the view built the first time, keeping the typed text and listeners.
		if (mView == null) {
			mView = inflater.inflate(R.layout.fragment_sms_send, container, false);

			getActivity().setTitle(R.string.send);

			mEditText = (EditText)mView.findViewById(R.id.sms_send_textfield);
			mEditText.addTextChangedListener(editTextWatcher);

			mBytesCountTextView = (TextView)mView.findViewById(R.id.sms_bytes_count);
			// Matches the 250-character count used by the watcher before anything is typed.
			mBytesCountTextView.setText("Осталось символов: 250");

			mClientNameTextView = (TextView)mView.findViewById(R.id.sms_client_name);
			try {
				// Without a client name the label is hidden rather than left blank.
				if (RunningParams.clientName != null) {
					mClientNameTextView.setText(RunningParams.clientName);
				} else {
					mClientNameTextView.setVisibility(View.GONE);
				}
			}
			catch(Exception ex) {
				Helper.logException(ex);
				mClientNameTextView.setVisibility(View.GONE);
			}

			// Needs mView and mEditText to be set, since the click handler reads the text through
			// getMessageText.
			setupSendButton();
		}
        return mView;
    }

	/**
	 * Returns "" before the view exists, so callers that trim the result never get null.
	 */
	public String getMessageText() {
		return mEditText == null
				? ""
				: mEditText.getText().toString();
	}


}
