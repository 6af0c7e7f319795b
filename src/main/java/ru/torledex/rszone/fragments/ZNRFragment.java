/*
 * Reads one ЗНР from the local DB into message and shows it as a titled list, with counters for
 * attachments and approval history. Rows 1 and 2, the attachment counter and the history counter
 * open CallFragment, ImagesFragment and ZNRNegotiationFragment. Each is handed its data through a
 * static field before the commit. When the row is missing, onCreate starts a Firebase listener and
 * a poll that rereads the DB until the row appears, then redraws through updateView. Confirm and
 * refuse send the decision through ContentProvider, and finishDecision acts on the parsed answer.
 * ZNRActivity.documentID must be set before the fragment is created; ClientID and LentaDateZNR may
 * be null.
 */
package ru.torledex.rszone.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.torledex.rszone.ContentProvider;
import ru.torledex.rszone.Helper;
import ru.torledex.rszone.HttpHelper;
import ru.torledex.rszone.R;
import ru.torledex.rszone.XMLParser;
import ru.torledex.rszone.activities.ZNRActivity;
import ru.torledex.rszone.data.ClientInfo;
import ru.torledex.rszone.data.FireBaseLoader;
import ru.torledex.rszone.data.ZNR;
import ru.torledex.rszone.tasks.SimpleAsyncTask;

/**
 * Заявка на расходы (ЗНР) ZNRActivity.documentID: its fields, attachments, approval history and, in
 * approval mode (ZNRActivity.flagSogl, opened from the feed with ClientID and LentaDateZNR), the
 * confirm and refuse-with-cause decisions. A document not yet stored locally is fetched from
 * Firebase ClientInfo/{client}/Znr/{documentID} and the DB is polled every 200 ms while openZNRList
 * is set, as AKMessageFragment does for AK documents.
 */
public class ZNRFragment extends Fragment {

	public String TAG = "ZNRFragment";

	/**
	 * Set by the caller. The poll runs only while this is true, so with it false a missing row is
	 * never reread and the screen keeps the empty record.
	 */
	public static boolean openZNRList = false;

	/**
	 * Replaced on each poll tick. The click handlers read it at click time, so they see the latest
	 * copy.
	 */
	ZNR message;

	ListView listView;
	TextView attachFiles, txtNegotiation, text;
	Button btnConfirm, btnRefuse;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// The result is used without a null check; a missing row shows up as a null ID.
		message = ContentProvider.getZNRDB(ZNRActivity.documentID);
		// selectZNR sets the ID only when the row exists.
		if (message.getID() == null) {
			RunTimerUpdate();
			// The poll and the listener start together. The listener is for the missing document,
			// and the poll picks up its row once it is in the DB.
			FireBaseLoader.getInstance().CreateListnerChild(ZNRActivity.ClientID, "Znr", ZNRActivity.documentID);
		}
	}

	void RunTimerUpdate() {
		if (openZNRList) {
			// A Handler created here posts to the looper of the calling thread, which for onCreate
			// is the main thread, so updateView runs there too.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// A tick after the fragment is detached ends the chain; getResources in
					// updateView would otherwise throw.
					if (!isAdded()) return;
					message = ContentProvider.getZNRDB(ZNRActivity.documentID);
					// Each tick schedules at most one next tick, so only one chain runs. It ends
					// when the row appears or openZNRList is cleared.
					if (message.getID() != null) {
						// If the row appears before onCreateView, updateView returns at once and
						// onCreateView draws it later.
						updateView();
					} else {
						RunTimerUpdate();
					}
				}
			}, 200);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Helper.getSupportActionBar(getActivity()).setTitle(getResources().getString(R.string.znr));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.e(TAG, "onCreateView " + ZNRActivity.documentID);
		View view = inflater.inflate(R.layout.znr_fragment, container, false);
		listView = (ListView) view.findViewById(R.id.znr_fragment_list);
		attachFiles = (TextView) view.findViewById(R.id.znr_fragment_files);
		txtNegotiation = (TextView) view.findViewById(R.id.znr_fragment_negotiation);
		text = (TextView) view.findViewById(R.id.znr_fragment_text);
		btnConfirm = (Button) view.findViewById(R.id.znr_fragment_btn_confirm);
		btnRefuse = (Button) view.findViewById(R.id.znr_fragment_btn_refuse);

		// Drawn before the listeners are set. With the row still missing, this shows the empty
		// record until the poll redraws.
		updateView();

		// Строки 1 и 2 - составитель и заказчик: звонок через CallFragment
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Positions follow getMainList: 1 is the made-by FIO and 2 the ordered FIO. Any
				// other row gives a null ID and returns below.
				String personID = position == 1 ? message.getMadeID() : position == 2 ? message.getOrdered() : null;
				String personFIO = position == 1 ? message.getMadeFIO() : message.getOrderedFIO();
				if (isNone(personID)) return;

				ClientInfo childClientInfo = new ClientInfo();
				childClientInfo.setClientID(personID);
				childClientInfo.setClientName(personFIO);
				// CallFragment's inputs are static fields, so both are set before the commit.
				CallFragment.type = 3;
				CallFragment.clientInfo = childClientInfo;

				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				fragmentManager.beginTransaction().replace(R.id.containerView, new CallFragment(), "CallFragment").addToBackStack("CallFragment").commit();
			}
		});

		attachFiles.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Five characters or fewer count as no files. updateView uses the same test, so a
				// "(0)" counter and this toast agree.
				if (message.getFiles() != null && message.getFiles().length() > 5) {
					Fragment fragment = new ImagesFragment();
					ImagesFragment.message = message.getFiles();
					FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
					fragmentManager.beginTransaction().replace(R.id.containerView, fragment, "FilesFragment").addToBackStack("FilesFragment").commit();
				} else {
					Toast.makeText(getActivity(), "Нет файлов", Toast.LENGTH_SHORT).show();
				}
			}
		});

		txtNegotiation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each record of the history needs its fields, separated by "!;!".
				if (message.getNegotiation() != null && message.getNegotiation().contains("!;!")) {
					Fragment fragment = new ZNRNegotiationFragment();
					ZNRNegotiationFragment.message = message.getNegotiation();
					FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
					fragmentManager.beginTransaction().replace(R.id.containerView, fragment, "ZNRNegotiationFragment").addToBackStack("ZNRNegotiationFragment").commit();
				} else {
					Toast.makeText(getActivity(), getString(R.string.list_empty), Toast.LENGTH_SHORT).show();
				}
			}
		});

		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (HttpHelper.isOnline()) {
					// answer starts empty, so a thrown request leaves "" and finishDecision shows
					// the error toast with nothing after the colon.
					new SimpleAsyncTask(getActivity(), true) {
						String answer = "";

						@Override
						protected void asyncWork() {
							try {
								answer = XMLParser.parseReturn(ContentProvider.znrConfirm(ZNRActivity.documentID));
							} catch (Exception e) {
								Helper.logException(e);
							}
						}

						@Override
						protected void doOnPostExecute() {
							// "1" is the read state that updateView shows as approved.
							finishDecision(answer, "1", getString(R.string.znr_fragment_confirmed));
						}
					}.execute();
				} else {
					Toast.makeText(getActivity(), "Отсутствует подключение к интернету. Подключитесь к сети и повторите попытку", Toast.LENGTH_SHORT).show();
				}
			}
		});

		btnRefuse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final EditText editCause = new EditText(getActivity());
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.GWDDialogTheme);
				builder.setTitle(R.string.znr_fragment_cause_title);
				builder.setView(editCause);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final String cause = editCause.getText().toString().trim();
						// An empty or all-space cause only shows a toast. The dialog has already
						// closed, so the user must tap Refuse again.
						if (cause.length() == 0) {
							Toast.makeText(getActivity(), getString(R.string.znr_fragment_cause_empty), Toast.LENGTH_SHORT).show();
						} else if (HttpHelper.isOnline()) {
							new SimpleAsyncTask(getActivity(), true) {
								String answer = "";

								@Override
								protected void asyncWork() {
									try {
										answer = XMLParser.parseReturn(ContentProvider.znrRefuse(ZNRActivity.documentID, cause));
									} catch (Exception e) {
										Helper.logException(e);
									}
								}

								@Override
								protected void doOnPostExecute() {
									finishDecision(answer, "2", getString(R.string.znr_fragment_refused));
								}
							}.execute();
						} else {
							Toast.makeText(getActivity(), "Отсутствует подключение к интернету. Подключитесь к сети и повторите попытку", Toast.LENGTH_SHORT).show();
						}
					}
				});
				builder.setNegativeButton(R.string.negative, null);
				builder.show();
			}
		});

		return view;
	}

	/**
	 * An answer starting with "OK" (Latin or Cyrillic) is a success: the feed entry is removed from
	 * Firebase and locally and the decision ("1" confirmed, "2" refused) is stored. The screen is
	 * left in every case, as AKMessageFragment does.
	 */
	void finishDecision(String answer, String read, String successText) {
		// Only the prefix is checked, so "OK" followed by any text counts as success.
		if (answer.startsWith("OK") || answer.startsWith("\u041e\u041a")) {
			Toast.makeText(getActivity(), successText, Toast.LENGTH_LONG).show();
			// When the screen is opened outside the feed, ClientID or LentaDateZNR is null and
			// Firebase is left alone; the local read state below is still written.
			if (ZNRActivity.ClientID != null && ZNRActivity.LentaDateZNR != null) {
				FirebaseDatabase.getInstance().getReference("ClientInfo").child(ZNRActivity.ClientID).child("Lenta").child(ZNRActivity.LentaDateZNR).removeValue();
			}
			ContentProvider.setChangeRead(message.getID(), read, "znrMessages");
			try {
				// A failure here is logged and does not stop the screen from closing; the read
				// state is already saved by then.
				ContentProvider.removeFeedMessage(ZNRActivity.LentaDateZNR);
			} catch (Exception ex) {
				Helper.logException(ex);
			}
		} else {
			Toast.makeText(getActivity(), "При выполнении операции произошла ошибка: " + answer, Toast.LENGTH_LONG).show();
		}
		getActivity().onBackPressed();
	}

	void updateView() {
		// The poll can call this before onCreateView has set the views; onCreateView draws them
		// itself.
		if (listView == null) return;
		// A new adapter is made on each call, so a redraw after the poll shows the fresh record.
		// The titles are taken by the same index as getMainList's rows.
		listView.setAdapter(new MessageArrayAdapter(getMainList(),
				Arrays.asList(getResources().getStringArray(R.array.znr_fragment_titles))));

		if (message.getFiles() != null && message.getFiles().length() > 5) {
			// Counts the pieces between "!;!": "a.jpg!;!b.jpg!;!c.jpg" gives 3.
			attachFiles.setText(getString(R.string.attaches_photo) + " (" + message.getFiles().split("!;!").length + ")");
		} else {
			attachFiles.setText(getString(R.string.attaches_photo) + " (0)");
		}
		if (message.getNegotiation() != null && message.getNegotiation().contains("!;!")) {
			// The test looks for a field separator, but the count is of records split on "!!;!!":
			// "a!;!b!!;!!c!;!d" gives 2.
			txtNegotiation.setText(getString(R.string.history_matching) + " (" + message.getNegotiation().split("!!;!!").length + ")");
		} else {
			txtNegotiation.setText(getString(R.string.history_matching) + " (0)");
		}

		// Кнопки видны только в режиме согласования, пока решение не принято ("0")
		btnConfirm.setVisibility(View.GONE);
		// All three are hidden first, so a redraw after the read state changes shows none of the
		// old state.
		btnRefuse.setVisibility(View.GONE);
		text.setVisibility(View.GONE);
		// Outside approval mode, with a null state, or with any value other than "0", "1" or "2",
		// all three stay hidden.
		if (ZNRActivity.flagSogl && message.getRead() != null) {
			switch (message.getRead()) {
				case "0":
					btnConfirm.setVisibility(View.VISIBLE);
					btnRefuse.setVisibility(View.VISIBLE);
					break;
				case "1":
					text.setVisibility(View.VISIBLE);
					text.setText(getString(R.string.approved));
					break;
				case "2":
					text.setVisibility(View.VISIBLE);
					text.setText(getString(R.string.refused));
					break;
			}
		}
	}

	List<String> getMainList() {
		// Sixteen rows in a fixed order. The click handler and the call icon depend on rows 1 and
		// 2, and each title is picked by the same index, so a new row needs a title at the same
		// place.
		List<String> list = new ArrayList<>();
		list.add(message.getNumber());
		list.add(message.getMadeFIO());
		list.add(message.getOrderedFIO());
		list.add(message.getContactFIO());
		list.add(message.getTextPayment());
		list.add(message.getComment());
		list.add(message.getExpensesContract());
		list.add(message.getOtherExpenses());
		list.add(message.getTotal());
		list.add(message.getPaymentFromAccount());
		list.add(message.getINN());
		list.add(message.getKPP());
		list.add(message.getBIK());
		list.add(message.getAccount());
		list.add(message.getBankContact());
		// Таблица: строки разделены "!!;!!", поля "!;!"
		String table = message.getTabExpensesContract();
		// "!!;!!" is replaced first because it contains "!;!"; the other order would leave "! !"
		// at each row break. Example: "a!;!b!!;!!c!;!d" becomes "a b", a new line, then "c d".
		list.add(table == null ? null : table.replace("!!;!!", "\n").replace("!;!", " "));
		return list;
	}

	static boolean isNone(String value) {
		// The literal "null" and "none" in any case count as empty, so such a value shows as a
		// blank row and hides the call icon.
		return value == null || value.length() == 0 || value.equals("null") || value.equalsIgnoreCase("none");
	}

	public class MessageArrayAdapter extends ArrayAdapter<String> {

		private List<String> list;
		private List<String> titles;

		/**
		 * _list also goes to ArrayAdapter, so the row count follows its size.
		 */
		public MessageArrayAdapter(List<String> _list, List<String> _titles) {
			super(getActivity(), R.layout.message_list_item, _list);
			list = _list;
			titles = _titles;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// A recycled row is reused; every field is set below, so nothing from its previous
			// position remains.
			if (view == null)
				view = LayoutInflater.from(getContext()).inflate(R.layout.message_list_item, null);

			TextView textTitle = (TextView) view.findViewById(R.id.message_item_title);
			TextView textMain = (TextView) view.findViewById(R.id.message_item_text);
			ImageView image = (ImageView) view.findViewById(R.id.message_img);

			textTitle.setText(titles.get(position));
			textMain.setText(isNone(list.get(position)) ? "" : list.get(position));
			// The call icon marks the rows that open CallFragment.
			boolean callable = (position == 1 && !isNone(message.getMadeID()))
					|| (position == 2 && !isNone(message.getOrdered()));
			// INVISIBLE rather than GONE keeps the icon's space in the row.
			image.setVisibility(callable ? View.VISIBLE : View.INVISIBLE);
			return view;
		}
	}

	/**
	 * Home closes the activity and clears the static flags; clearing openZNRList also stops a
	 * running poll.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Finishing the activity closes every fragment in it. Clearing flagSogl means the
				// next screen opens outside approval mode unless the flag is set again.
				getActivity().finish();
				openZNRList = false;
				ZNRActivity.flagSogl = false;
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
