/*
 * Shows one check list document as a tabbed screen: a main data list, expandable point lists for
 * two point sets, a files pane, and a results list with a final/intermediate checkbox. onCreate
 * loads the record into the static message field using the document ID held in CheckListActivity,
 * starts a polling timer when openCheckList is set, and registers a Firebase child listener.
 * onCreateView then binds the views, builds adapters from getMainList and getMoreList, and wires
 * the tab, click and dialog listeners. Selecting a tab sets the visibility of every pane and swaps
 * the expandable adapter or the nested ImagesFragment. Approve and refuse send a moderation
 * request in a SimpleAsyncTask, clear the matching feed entry on a recognised answer, and leave
 * the screen. Much of the state is shared through static fields of this class, CheckListActivity,
 * ImagesFragment, CallFragment and WebViewFragment.
 */
package ru.torledex.rszone.fragments;

import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ru.torledex.rszone.ContentProvider;
import ru.torledex.rszone.Helper;
import ru.torledex.rszone.HttpHelper;
import ru.torledex.rszone.ImageStorage;
import ru.torledex.rszone.ListUtils;
import ru.torledex.rszone.R;
import ru.torledex.rszone.RunningParams;
import ru.torledex.rszone.activities.CheckListActivity;
import ru.torledex.rszone.adapters.CheckListExpListAdapter;
import ru.torledex.rszone.data.CheckList;
import ru.torledex.rszone.data.ClientInfo;
import ru.torledex.rszone.data.FireBaseLoader;
import ru.torledex.rszone.data.ImagesSendURL;
import ru.torledex.rszone.data.UniversalLoader;
import ru.torledex.rszone.tasks.SimpleAsyncTask;

public class CheckListFragment extends Fragment implements ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener {
	public String TAG = "CheckListFragment";

	
	/**
	 * Static record shown by every list and listener here; replaced in onCreate and on each
	 * polling tick, and read directly by onCreateView, so it must be loaded before the view is
	 * built.
	 */
	public static CheckList message;
	TextView photoCountTextView, attachFiles;
	ListView listView, listViewMore, check_list_extendAS_list;
	ExpandableListView expandCheck;
	RelativeLayout imageTextViewLayout, scrollView, approve_refuse_layout;
	LinearLayout photoContainer, check_message_final_layout;
	ScrollView check_expand_scrollview;
	Button btnApprove, btnRefuse;
	TextView check_textViewWarning;
	MenuItem uploadItemMenu;
	
	/**
	 * RunTimerUpdate polls only while this is true; the home menu item resets it to false.
	 */
	public static boolean  openCheckList = false;
	/**
	 * Static reference assigned in onCreateView each time the view is inflated.
	 */
	public static TabLayout tabLayout;
	
	

	CheckListExpListAdapter adapterExp;
	private AppCompatCheckBox mFinalCheckListCheckBox;
	private TextView mFinalTitleCheckListTextView;
	/**
	 * Kept in a field so the checkbox listener can be detached and reattached around programmatic
	 * setChecked calls, which would otherwise reopen the confirmation dialog.
	 */
	private CompoundButton.OnCheckedChangeListener mFinalListener;

	private Boolean isFinalCheckList = null;
	
	BroadcastReceiver receiver;
	private final Handler handler = new Handler();
	private Runnable runPager;
	

	/**
	 * When still true as the view is recreated, onCreateView reopens the photo tab;
	 * setRetainInstance keeps this value across activity recreation.
	 */
	boolean isPhotoTabSelected = false;

		
		
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A retained instance is not recreated with its activity, so onCreate and its Firebase
		// listener registration do not repeat on rotation, while onCreateView does run again.
		setRetainInstance(true);
		// Without this, neither onCreateOptionsMenu nor onOptionsItemSelected would be called for
		// this fragment.
		setHasOptionsMenu(true);

		Log.e(TAG, "onCreate ");
		// Must run before onCreateView, which dereferences message as soon as it builds the lists.
		message = ContentProvider.getCheckListDB(CheckListActivity.documentID);
		RunTimerUpdate();
		FireBaseLoader fb = FireBaseLoader.getInstance();
		// Registers a FireBaseLoader child listener keyed by the client ID, the "CheckList" node
		// name and the document ID.
		fb.CreateListnerChild(CheckListActivity.ClientID, "CheckList", CheckListActivity.documentID);

	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		try {
			// findItem returns null when the inflated menu lacks this item, and setVisible then
			// throws; the catch logs that case instead of crashing. The reference is kept so that
			// only the photo tab shows the upload item.
			uploadItemMenu =  menu.findItem(R.id.menu_upload_files_item).setVisible(false);
		} catch (NullPointerException e) {
			Helper.logException(e);
		}
	}

	// Polls the local copy of the check list until it is loaded, then fills the lists
	void RunTimerUpdate(){
		
		// Each call schedules one check; a failed check calls this method again, so checks repeat
		// every 200 ms until the record is loaded, the flag is cleared or the fragment detaches.
		if(openCheckList) {
			// A new single-use Timer is made per attempt; run() cancels it first so its background
			// thread ends after this one task.
			final Timer timer = new Timer();
			// The Handler is bound to the calling (main) thread, so the posted Runnable can touch
			// views that the Timer thread must not.
			final Handler handler = new Handler();

			TimerTask doAsynchronousTask = new TimerTask() {
				@Override
				public void run() {
					timer.cancel();
					handler.post(new Runnable() {
						public void run() {
							// Stops the retry chain once the fragment is detached, since building
							// adapters needs the activity.
							if (getActivity() == null) {
								return;
							}
							message = ContentProvider.getCheckListDB(CheckListActivity.documentID);
							// A date longer than 6 characters is taken as the sign that the local
							// copy is filled in; an empty date (length 0) schedules another
							// attempt 200 ms later.
							if (message.getDate().length() > 6) {

								// Rebuilds both lists from the freshly read record; getMoreList
								// also re-syncs the final checkbox.
								MessageArrayAdapter adapter = new MessageArrayAdapter(getMainList(), Arrays.asList(getActivity().getResources().getStringArray(R.array.check_list_list)));
								listView.setAdapter(adapter);
								MessageArrayAdapter adapterMore = new MessageArrayAdapter(getMoreList(), Arrays.asList(getActivity().getResources().getStringArray(R.array.check_list_list_more)));
								listViewMore.setAdapter(adapterMore);

								// Unlike onCreateView, this rebuilds the AC points adapter without
								// checking for the "!;" separator.
								adapterExp = new CheckListExpListAdapter(getActivity(), message.getPointsAC());
								expandCheck.setAdapter(adapterExp);

								updateHeights();
							}else{
								RunTimerUpdate();
							}

						}
						});
					}
			};
			timer.schedule(doAsynchronousTask, 200);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Resets the action bar title every time the fragment resumes.
		Helper.getSupportActionBar(getActivity()).setTitle(getResources().getString(R.string.check_list));
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.check_message_fragment, container, false);

		// Every optional pane starts hidden; the tab listener later shows exactly the ones that
		// belong to the selected tab.
		imageTextViewLayout =  (RelativeLayout)view.findViewById(R.id.imageTextViewLayout);
		imageTextViewLayout.setVisibility(View.GONE);
		
		mFinalCheckListCheckBox = (AppCompatCheckBox) view.findViewById(R.id.check_message_finalcheckBox);
		mFinalCheckListCheckBox.setVisibility(View.GONE);
		mFinalTitleCheckListTextView = (TextView) view.findViewById(R.id.check_message_title_final_textView);
		mFinalTitleCheckListTextView.setVisibility(View.GONE);
		
		check_message_final_layout = (LinearLayout) view.findViewById(R.id.check_message_final_layout);
		check_message_final_layout.setVisibility(View.GONE);

		photoContainer = (LinearLayout) view.findViewById(R.id.containerViewPhoto);
		photoContainer.setVisibility(View.GONE);
		photoCountTextView = (TextView) view.findViewById(R.id.check_list_fragment_files_count_textview);
		try {
			// Files are joined with "!;!", so "a!;!b" yields a count of 2. An empty string splits
			// to a single "" and "None" marks no files, and both show 0. A null files value throws
			// here, and the catch leaves the text empty.
			String[] arrayUrls = message.getFiles().split("!;!");
			if (arrayUrls.length > 0 && !arrayUrls[0].equals("") && !arrayUrls[0].equals("None")) {
				photoCountTextView.setText("\u0444\u0430\u0439\u043B\u043E\u0432: " + arrayUrls.length);
			} else {
				photoCountTextView.setText("\u0444\u0430\u0439\u043B\u043E\u0432: 0");
			}
		} catch (Exception e) {
			photoCountTextView.setText("");
		}

		photoCountTextView.setVisibility(View.GONE);

		listView = (ListView) view.findViewById(R.id.check_message_list);

		scrollView = (RelativeLayout) view.findViewById(R.id.check_message_scroll);
		approve_refuse_layout =  (RelativeLayout)view.findViewById(R.id.approve_refuse_layout);

		listViewMore = (ListView) view.findViewById(R.id.check_message_list_more);
		listViewMore.setVisibility(View.GONE);
		
		check_expand_scrollview = (ScrollView)view.findViewById(R.id.check_expand_scrollview);
		check_expand_scrollview.setVisibility(View.GONE);
		
		btnApprove = (Button) view.findViewById(R.id.message_btn_approve_check_list);
		btnRefuse = (Button) view.findViewById(R.id.message_btn_refuse_check_list);

		check_textViewWarning = (TextView)view.findViewById(R.id.check_textViewWarning);
		check_textViewWarning.setVisibility(View.GONE);

		check_list_extendAS_list = (ListView) view.findViewById(R.id.check_list_extendAS_list);
		check_list_extendAS_list.setVisibility(View.GONE);
		
		expandCheck = (ExpandableListView) view.findViewById(R.id.check_message_expand);
		
		attachFiles = (TextView) view.findViewById(R.id.check_message_photos);

		// Values and titles are paired by position, so the order in getMainList must match the
		// check_list_list string array.
		MessageArrayAdapter adapter = new MessageArrayAdapter(getMainList(), Arrays.asList(getActivity().getResources().getStringArray(R.array.check_list_list)));
		listView.setAdapter(adapter);
		MessageArrayAdapter adapterMore = new MessageArrayAdapter(getMoreList(), Arrays.asList(getActivity().getResources().getStringArray(R.array.check_list_list_more)));
		listViewMore.setAdapter(adapterMore);
		// The AC points list is shown only when its text contains the "!;" separator, which the
		// adapter is given to parse.
		if (message.getPointsAC().contains("!;")) {
			adapterExp = new CheckListExpListAdapter(getActivity(), message.getPointsAC());
			expandCheck.setAdapter(adapterExp);
			updateHeights();
		}

		// Approve and refuse buttons stay visible only in approval mode.
		if(CheckListActivity.FlagSoglCheckList){
			updateSolg();
		}else{
			btnApprove.setVisibility(View.GONE);
			btnRefuse.setVisibility(View.GONE);
		}
		tabLayout = (TabLayout) view.findViewById(R.id.check_tabLayout);

		// Restores the photo tab after the view is recreated. The tab listener is not registered
		// yet, so select() triggers nothing, and the pane visibility is set by hand below. Index 3
		// assumes the layout defines at least four tabs.
		if(isPhotoTabSelected){
			TabLayout.Tab tab = tabLayout.getTabAt(3);
			tab.select();

			photoContainer.setVisibility(View.VISIBLE);
			photoCountTextView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			listViewMore.setVisibility(View.GONE);
			check_message_final_layout.setVisibility(View.GONE);
			imageTextViewLayout.setVisibility(View.GONE);
			check_expand_scrollview.setVisibility(View.GONE);

			isPhotoTabSelected = true;

			if (CheckListActivity.FlagSoglCheckList) {

				// Seeds the shared photo list with every file URL, each marked as sent. A URL
				// already in the list is skipped, so files "u1!;!u2" with u1 already present add
				// only u2. A first entry of "None" means there are no files.
				if (message.getFiles() != null) {
					String[] messageUrls = message.getFiles().split("!;!");
					if (messageUrls != null) {
						if (!messageUrls[0].equals("None")) {
							for (String url : messageUrls) {

								ImagesSendURL sendUrl = new ImagesSendURL();
								sendUrl.setUrl(url);
								sendUrl.setSend(true);
								boolean needAdd = true;
								for (ImagesSendURL element : CheckListActivity.ListURLCheckListPhoto) {
									if (element.getUrl().equals(url)) {
										needAdd = false;
									}
								}
								if (needAdd)
									CheckListActivity.ListURLCheckListPhoto.add(sendUrl);
							}
						}
					}
				}

				// ImagesFragment takes its input through static fields, which are set here before
				// the transaction is committed.
				Fragment fragment = ImagesFragment.newInstance(false, true);

				ImagesFragment.message = message.getFiles();
				ImagesFragment.fragmentManager = this.getActivity().getSupportFragmentManager();

				FragmentManager fragmentManager = this.getActivity().getSupportFragmentManager();
				fragmentManager.beginTransaction()
						.replace(R.id.containerViewPhoto, fragment, "FilesFragment")
						.commit();
			} else {
				// Outside approval mode, the files comment is used unless it is null, the literal
				// "null" or empty; in those cases the plain files string is used.
				Fragment fragment = new ImagesFragment();

				if(message.getFilesComment()!=null){
					if(message.getFilesComment().equals("null") || message.getFilesComment().length() == 0) {
						ImagesFragment.message = message.getFiles();
					}else{
						ImagesFragment.message = message.getFilesComment();
					}
				}else{
					ImagesFragment.message = message.getFiles();
				}

				ImagesFragment.fragmentManager = this.getActivity().getSupportFragmentManager();

				this.getActivity().getSupportFragmentManager().beginTransaction()
						.replace(R.id.containerViewPhoto, fragment, "FilesFragment")
						.commit();
			}
		}

		// Branches match on the tab's visible text, so renaming a tab label in the layout silently
		// stops its branch from running. Each branch sets every pane's visibility, so the
		// previously selected tab does not matter.
		tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				if(tab.getText().equals("Данные")) {
					uploadItemMenu.setVisible(false);
					photoContainer.setVisibility(View.GONE);
					photoCountTextView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					approve_refuse_layout.setVisibility(View.VISIBLE);
					listViewMore.setVisibility(View.GONE);
					check_message_final_layout.setVisibility(View.GONE);
					imageTextViewLayout.setVisibility(View.GONE);
					check_expand_scrollview.setVisibility(View.GONE);
					check_textViewWarning.setVisibility(View.GONE);

					isPhotoTabSelected = false;
				}
				if(tab.getText().equals("ИТН")) {
					uploadItemMenu.setVisible(false);
					photoContainer.setVisibility(View.GONE);
					photoCountTextView.setVisibility(View.GONE);
					listView.setVisibility(View.GONE);
					approve_refuse_layout.setVisibility(View.GONE);
					listViewMore.setVisibility(View.GONE);
					check_message_final_layout.setVisibility(View.GONE);
					check_expand_scrollview.setVisibility(View.VISIBLE);
					imageTextViewLayout.setVisibility(View.GONE);
					check_textViewWarning.setVisibility(View.GONE);

					isPhotoTabSelected = false;

					// The ITN points get their own adapter, created with a third argument of true.
					// Without the "!;" separator, a warning text replaces the list.
					if (message.getPointsITN().contains("!;")) {
						adapterExp = new CheckListExpListAdapter(getActivity(), message.getPointsITN(), true);
						expandCheck.setAdapter(adapterExp);
						updateHeights();
					} else {
						check_expand_scrollview.setVisibility(View.GONE);
						check_textViewWarning.setVisibility(View.VISIBLE);
						check_textViewWarning.setText("По данному чек-листу отсутствует ЧЛ ИТН");
					}
				}
				if(tab.getText().equals("АС")) {
					uploadItemMenu.setVisible(false);
					photoContainer.setVisibility(View.GONE);
					photoCountTextView.setVisibility(View.GONE);
					listView.setVisibility(View.GONE);
					approve_refuse_layout.setVisibility(View.GONE);
					listViewMore.setVisibility(View.GONE);
					check_message_final_layout.setVisibility(View.GONE);
					imageTextViewLayout.setVisibility(View.GONE);
					check_expand_scrollview.setVisibility(View.VISIBLE);
					check_textViewWarning.setVisibility(View.GONE);

					isPhotoTabSelected = false;

					if (message.getPointsAC().contains("!;")) {
						adapterExp = new CheckListExpListAdapter(getActivity(), message.getPointsAC());
						expandCheck.setAdapter(adapterExp);
						updateHeights();
					} else {
						check_expand_scrollview.setVisibility(View.GONE);
						check_textViewWarning.setVisibility(View.VISIBLE);
						check_textViewWarning.setText("По данному чек-листу отсутствует ЧЛ АС");
					}
				}
				if(tab.getText().equals("ФОТО")) {
					// The upload menu item is visible only on the photo tab; every other branch
					// hides it.
					uploadItemMenu.setVisible(true);
					photoContainer.setVisibility(View.VISIBLE);
					photoCountTextView.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
					approve_refuse_layout.setVisibility(View.GONE);
					listViewMore.setVisibility(View.GONE);
					check_message_final_layout.setVisibility(View.GONE);
					imageTextViewLayout.setVisibility(View.GONE);
					check_expand_scrollview.setVisibility(View.GONE);
					check_textViewWarning.setVisibility(View.GONE);

					isPhotoTabSelected = true;

					// Repeats the photo setup from onCreateView on every selection; the URL scan
					// keeps repeated selections from adding duplicates to the shared list.
					if (CheckListActivity.FlagSoglCheckList) {

						if (message.getFiles() != null) {
							String[] messageUrls = message.getFiles().split("!;!");
							if (messageUrls != null) {
								if (!messageUrls[0].equals("None")) {
									for (String url : messageUrls) {

										ImagesSendURL sendUrl = new ImagesSendURL();
										sendUrl.setUrl(url);
										sendUrl.setSend(true);
										boolean needAdd = true;
										for (ImagesSendURL element : CheckListActivity.ListURLCheckListPhoto) {
											if (element.getUrl().equals(url)) {
												needAdd = false;
											}
										}
										if (needAdd)
											CheckListActivity.ListURLCheckListPhoto.add(sendUrl);
									}
								}
							}
						}

						Fragment fragment = ImagesFragment.newInstance(false, true);

						ImagesFragment.message = message.getFiles();


						FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
						fragmentManager.beginTransaction()
								.replace(R.id.containerViewPhoto, fragment, "FilesFragment")
								.commit();
					} else {
						Fragment fragment = new ImagesFragment();

						if (message.getFilesComment() != null) {
							if (message.getFilesComment().equals("null") || message.getFilesComment().length() == 0) {
								ImagesFragment.message = message.getFiles();
							} else {
								ImagesFragment.message = message.getFilesComment();
							}
						} else {
							ImagesFragment.message = message.getFiles();
						}

						ImagesFragment.fragmentManager = getActivity().getSupportFragmentManager();

						FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
						fragmentManager.beginTransaction()
								.replace(R.id.containerViewPhoto, fragment, "FilesFragment")
								.commit();
					}
				}
				// Rebuilding the results adapter also re-syncs the final checkbox with the current
				// record through getMoreList.
				if(tab.getText().equals("Результаты")) {
					uploadItemMenu.setVisible(false);
					photoContainer.setVisibility(View.GONE);
					photoCountTextView.setVisibility(View.GONE);
					listView.setVisibility(View.GONE);
					approve_refuse_layout.setVisibility(View.GONE);
					listViewMore.setVisibility(View.VISIBLE);
					check_message_final_layout.setVisibility(View.VISIBLE);
					check_expand_scrollview.setVisibility(View.GONE);
					imageTextViewLayout.setVisibility(View.GONE);
					check_textViewWarning.setVisibility(View.GONE);

					isPhotoTabSelected = false;

					MessageArrayAdapter adapter = new MessageArrayAdapter(
							getMoreList(),
							Arrays.asList(getActivity().getResources().getStringArray(R.array.check_list_list_more)));
					listViewMore.setAdapter(adapter);
				}
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});

		// Resizes the list for the clicked group; returning false lets the default expand or
		// collapse still run.
		expandCheck.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				ListUtils.setListViewHeight(parent, groupPosition, adapterExp);
				return false;
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				
				Fragment fragment;
				
				// Positions follow getMainList: row 2 is the client name and row 10 the
				// responsible person, so these two open a call screen for that person.
				if (i == 2 || i == 10) {
					fragment = new CallFragment();
					ClientInfo childClientInfo = new ClientInfo();
					switch (i) {
					case 2:
						childClientInfo.setClientID(CheckListActivity.ClientID);
						childClientInfo.setClientName(RunningParams.clientName);
						break;
					case 10:
						childClientInfo.setClientID(message.getResponsibleID());
						childClientInfo.setClientName(message.getResponsibleFIO());
						break;

					default:
						break;
					}
					// A contact with an empty name opens nothing.
					if (!childClientInfo.getClientName().equals("")) {
						CallFragment.clientInfo = childClientInfo;
						
						FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
						fragmentManager.beginTransaction()
						.replace(R.id.containerView, fragment, "CallFragment")
						.addToBackStack("CallFragment")
						.commit();
					}
				}
				
				// Row 14 holds the map link and exists only when the link is non-empty. A locally
				// stored copy, found under a name generated from the link, is preferred over the
				// remote link.
				if (i == 14) {
					UniversalLoader loader = UniversalLoader.getInstance();
					String nameImage = loader.GenerateImageName(message.getLinkLocationMap());
					if (!ImageStorage.getImageFullInternalPath(nameImage).equals("error")) {
						WebViewFragment.arrayUrls1.clear();
						fullScreenImageRoute(nameImage);
					} else {
						fullScreenImageRoute(message.getLinkLocationMap());
					}

					
				}
			}

		});

		attachFiles.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Log.e(TAG, "mMessage.getFiles() " + message.getFiles()+ "!");
				// Files open only when the string is present, has no "None" and contains "https";
				// any other value shows a toast instead.
				if (message.getFiles() != null && !message.getFiles().contains("None") && message.getFiles().contains("https")) {
					Log.e(TAG, "mMessage.getFiles() " + message.getFiles());
					Fragment fragment = new ImagesFragment();
					ImagesFragment.message = message.getFiles();
					ImagesFragment.fragmentManager =  getActivity().getSupportFragmentManager();
					FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
					fragmentManager.beginTransaction().replace(R.id.containerView, fragment, "FilesFragment").addToBackStack("FilesFragment").commit();
				} else {
					Toast.makeText(getActivity(), "Нет файлов", Toast.LENGTH_SHORT).show();
				}
			}
		});


		// The listener is stored while it is being attached, so the rollback code can detach and
		// reattach this same instance.
		this.mFinalCheckListCheckBox.setOnCheckedChangeListener(mFinalListener = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(final CompoundButton view, final boolean isChecked) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.GWDDialogTheme);
				builder.setTitle("Подтверждение изменений");
				// The dialog wording depends on the stored value, not on the new checkbox state.
				if (message.getFinalCheckList().equals("true")) {
					builder.setMessage("Вы действительно хотите сделать чек-лист промежуточным?");
				} else {
					builder.setMessage("Вы действительно хотите сделать чек-лист финальными?");
				}
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new SimpleAsyncTask(CheckListFragment.this.getContext(), true) {

							String answer = "";

							@Override
							protected void asyncWork() {
								try {
									// If the request throws, answer stays "", which does not start
									// with "OK", so the checkbox is rolled back and an error toast
									// is shown.
									answer = ContentProvider.requestChangeOfDetails(CheckListActivity.documentID, RunningParams.IDSotr, isChecked);
								} catch (Exception e) {
									Helper.logException(e);
								}
							}

							@Override
							protected void doOnPostExecute() {
								try {
									if (answer.startsWith("OK")) {
										Toast.makeText(getActivity(), "Чек-лист изменен", Toast.LENGTH_LONG).show();
										// After a successful change the screen is left rather than
										// refreshed.
										getActivity().onBackPressed();
									} else {
										// Roll the checkbox back without triggering the listener again
										mFinalCheckListCheckBox.setOnCheckedChangeListener(null);
										if(isChecked) {
											mFinalCheckListCheckBox.setChecked(false);
										} else {
											mFinalCheckListCheckBox.setChecked(true);
										}
										mFinalCheckListCheckBox.setOnCheckedChangeListener(mFinalListener);
										Toast.makeText(getActivity(), "Ошибка\n" + answer, Toast.LENGTH_LONG).show();
									}

								} catch (Exception ex) {
									Helper.logException(ex);
								}
							}
						}.execute();
					}
				});
				builder.setNegativeButton(R.string.negative, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Declining reverts the checkbox to its previous state with the listener
						// detached, so the dialog does not reopen.
						mFinalCheckListCheckBox.setOnCheckedChangeListener(null);
						if(isChecked) {
							mFinalCheckListCheckBox.setChecked(false);
						} else {
							mFinalCheckListCheckBox.setChecked(true);
						}
						mFinalCheckListCheckBox.setOnCheckedChangeListener(mFinalListener);
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						mFinalCheckListCheckBox.setOnCheckedChangeListener(null);
						// Dismissing the dialog by back or an outside tap reverts the checkbox in
						// the same way as declining.
						mFinalCheckListCheckBox.setChecked(!isChecked);
						mFinalCheckListCheckBox.setOnCheckedChangeListener(mFinalListener);
					}
				});
				builder.show();
			}
		});

		btnApprove.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Offline taps only show a toast; no request is queued.
				if(HttpHelper.isOnline()){
					new SimpleAsyncTask(getActivity(), true) {

						String answer = "";
						@Override
						protected void asyncWork() {
							try {

								String urls = "";

								// Builds "url,flag;" pairs, where a sent entry gets 0 and an
								// unsent one gets 1. Entries (u1, sent) and (u2, not sent) give
								// "u1,0;u2,1;".
								for(ImagesSendURL element : CheckListActivity.ListURLCheckListPhoto){
									urls +=element.getUrl();

									if(element.isSend()) {
										urls +=",0;";
									}else{
										urls +=",1;";
									}
								}

								Log.i("urls = ", urls);

								answer = ContentProvider.requestModerationFiles(CheckListActivity.documentID, "y", urls);
							} catch (Exception e) {
								Helper.logException(e);
							}
						}

						@Override
						protected void doOnPostExecute() {
							// Any answer starting with "Выбрано" counts as success; its two known
							// suffixes only choose which toast to show.
							if (answer.startsWith("Выбрано")) {
								if(answer.startsWith("Выбрано - ПОКАЗАТЬ")){
									Toast.makeText(getActivity(), "Запись отображена в Личном кабинете клиента", Toast.LENGTH_LONG).show();
								}
								if(answer.startsWith("Выбрано - ИСКЛЮЧИТЬ")){
									Toast.makeText(getActivity(), "Запись НЕ будет показана в Личном кабинете клиента", Toast.LENGTH_LONG).show();
								}

								// Removes the feed entry for this check list from
								// ClientInfo/<client>/Lenta/<LentaDateITN> in Firebase, then from
								// local storage.
								DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("ClientInfo").child(CheckListActivity.ClientID).child("Lenta").child(CheckListActivity.LentaDateITN);
								mDatabase.removeValue();
								try {
									ContentProvider.removeFeedMessage(CheckListActivity.LentaDateITN);
								} catch (Exception ex) {
									Helper.logException(ex);
								}
							} else {
								// This not-found answer is handled like success, so the stale feed
								// entry is cleaned up as well.
								if (answer.equals("Не найдено ни одной записи с переданным идентификатором")) {
									DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("ClientInfo").child(CheckListActivity.ClientID).child("Lenta").child(CheckListActivity.LentaDateITN);
									mDatabase.removeValue();
									try {
										ContentProvider.removeFeedMessage(CheckListActivity.LentaDateITN);
									} catch (Exception ex) {
										Helper.logException(ex);
									}
								} else {
									Toast.makeText(getActivity(), "При выполнении операции произошла ошибка:" + answer, Toast.LENGTH_LONG).show();
								}
							}
							// The screen is left whatever the answer, including after an error
							// toast.
							getActivity().onBackPressed();
						}
				}.execute();
				}else{
					Toast.makeText(getActivity(), "Отсутствует подключение к интернету. Подключитесь к сети и повторите попытку", Toast.LENGTH_SHORT).show();
				}
			}
		});


		btnRefuse.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if(HttpHelper.isOnline()){
					new SimpleAsyncTask(getActivity(), true) {

						String answer = "";

						@Override
						protected void asyncWork() {
							try {
								// Refusal sends "n" with an empty URL list; the answer is handled
								// exactly as for approval.
								answer = ContentProvider.requestModerationFiles(CheckListActivity.documentID, "n", "");
							} catch (Exception e) {
								Helper.logException(e);
							}
						}

						@Override
						protected void doOnPostExecute() {
							if (answer.startsWith("Выбрано")) {
								if(answer.startsWith("Выбрано - ПОКАЗАТЬ")){
									Toast.makeText(getActivity(), "Запись отображена в Личном кабинете клиента", Toast.LENGTH_LONG).show();
								}
								if(answer.startsWith("Выбрано - ИСКЛЮЧИТЬ")){
									Toast.makeText(getActivity(), "Запись НЕ будет показана в Личном кабинете клиента", Toast.LENGTH_LONG).show();
								}
								DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("ClientInfo").child(CheckListActivity.ClientID).child("Lenta").child(CheckListActivity.LentaDateITN);
								mDatabase.removeValue();

								try {
									ContentProvider.removeFeedMessage(CheckListActivity.LentaDateITN);
								} catch (Exception ex) {
									Helper.logException(ex);
								}
							} else {
								if (answer.equals("Не найдено ни одной записи с переданным идентификатором")) {
									DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("ClientInfo").child(CheckListActivity.ClientID).child("Lenta").child(CheckListActivity.LentaDateITN);
									mDatabase.removeValue();

									try {
										ContentProvider.removeFeedMessage(CheckListActivity.LentaDateITN);
									} catch (Exception ex) {
										Helper.logException(ex);
									}
								} else {
									Toast.makeText(getActivity(), "При выполнении операции произошла ошибка: " + answer, Toast.LENGTH_LONG).show();
								}
							}
							getActivity().onBackPressed();
						}
					}.execute();
				}else{
					Toast.makeText(getActivity(), "Отсутствует подключение к интернету. Подключитесь к сети и повторите попытку", Toast.LENGTH_SHORT).show();
				}
			}
		});

		return view;
	}

	/**
	 * expandCheck is null until onCreateView has run, so the call is skipped before then.
	 */
	void updateHeights() {
		if (expandCheck != null)
			ListUtils.setListViewHeight(expandCheck);
	}
	
	void updateSolg(){

	}
	
	/**
	 * ImageStorage returns "error" when no local file exists, and the location is then passed
	 * through unchanged as the URL. The page opens over the main container and can be left with
	 * back.
	 */
	private void fullScreenImageRoute(String location){
		Fragment fragment;
		String imageURL = ImageStorage.getImageFullInternalPath(location);
		if(imageURL.equals("error")) imageURL=location;
				
		fragment = new WebViewFragment();
		WebViewFragment.url = imageURL;
		FragmentManager fragmentManager = this.getActivity().getSupportFragmentManager();
		fragmentManager.beginTransaction()
		.replace(R.id.containerView, fragment, "WebViewFragmentRoute")
		.addToBackStack("WebViewFragmentRoute")
		.commit();
	}

	/**
	 * Redraws the outer layout when a group expands, since the list height changes.
	 */
	@Override
	public void onGroupExpand(int groupPosition) {
		scrollView.refreshDrawableState();
	}

	@Override
	public void onGroupCollapse(int groupPosition) {
		scrollView.refreshDrawableState();
	}
	
	/**
	 * Row order is fixed: the click handler relies on row 2 being the client, row 10 the
	 * responsible person and row 14 the map link, and titles are matched by index.
	 */
	List<String> getMainList() {
		List<String> list = new ArrayList<String>();

		//Добавляем "Одобрен" в начало главного списка
		list.add("true".equals(message.getAdopted()) ? "Да" : "Нет");

		list.add(message.getViewCheckList());
		list.add(RunningParams.clientName);
		list.add(message.getContract());
		list.add(message.getStage());
		// A value shaped like YYYY-MM-DDThh:mm:ss becomes YYYY.MM.DD hh:mm:ss.
		list.add(message.getDate().replace("T", " ").replace("-", "."));
		list.add(message.getStartExploring());
		list.add(message.getEndExploring());
		list.add(message.getElapsedTime());
		list.add(message.getAddressObject());
		list.add(message.getResponsibleFIO());

		// Values longer than 10 characters keep only their first 10, the date part, with dots as
		// separators; shorter values are shown unchanged.
		if (message.getDateInfoList().length() > 10) {
			list.add(message.getDateInfoList().substring(0, 10).replace("-", "."));
		} else {
			list.add(message.getDateInfoList());
		}

		if (message.getDateNewspaper().length() > 10) {
			list.add(message.getDateNewspaper().substring(0, 10).replace("-", "."));
		} else {
			list.add(message.getDateNewspaper());
		}

		// A value other than "true" or "false" adds an empty row, so the map link stays at row 14.
		if (message.getBrigACNo().equals("true")) {
			list.add("Да");
		} else if (message.getBrigACNo().equals("false")) {
			list.add("Нет");
		} else list.add("");

		// With an empty link the list ends at 14 rows, so row 14 cannot be clicked.
		if (!message.getLinkLocationMap().equals(""))
			list.add(message.getLinkLocationMap());
		return list;
	}
	
	/**
	 * Besides building the results rows, this syncs the final checkbox with the record, so it must
	 * run after onCreateView has bound the checkbox.
	 */
	List<String> getMoreList() {
		
		List<String> list = new ArrayList<String>();
		
		list.add(message.getComment());
		list.add(message.getQuestionsContact());
		list.add(message.getWishesContact());
		list.add(message.getCommentsBuilders());
		list.add(message.getCommentsStage());
		
		// The checkbox is shown only for a real value; null, "null", "none" and an empty string
		// all hide it.
		if(message.getFinalCheckList()!=null && !message.getFinalCheckList().equals("null") && !message.getFinalCheckList().equals("none") && !message.getFinalCheckList().equals("")){
			mFinalCheckListCheckBox.setVisibility(View.VISIBLE);
			mFinalTitleCheckListTextView.setVisibility(View.VISIBLE);
			mFinalCheckListCheckBox.setOnCheckedChangeListener(null);
			if(message.getFinalCheckList().equals("true")){
				// The listener is detached while setChecked runs, so syncing the state does not
				// open the confirmation dialog.
				mFinalCheckListCheckBox.setChecked(true);
			}else{
				mFinalCheckListCheckBox.setChecked(false);
			}
			mFinalCheckListCheckBox.setOnCheckedChangeListener(mFinalListener);
		}else{
			mFinalCheckListCheckBox.setVisibility(View.GONE);
			mFinalTitleCheckListTextView.setVisibility(View.GONE);
		}
		
		return list;
	}


	List<String> getExtendCheckList(){
		List<String> list = new ArrayList<String>();
		
		if (message.getDateInfoList().length() > 10) {
			list.add(message.getDateInfoList().substring(0, 10).replace("-", "."));
		} else {
			list.add(message.getDateInfoList());
		}
		
		if (message.getDateNewspaper().length() > 10) {
			list.add(message.getDateNewspaper().substring(0, 10).replace("-", "."));
		} else {
			list.add(message.getDateNewspaper());
		}

		if (message.getBrigACNo().equals("true")) {
			list.add("Да");
		} else if (message.getBrigACNo().equals("false")) {
			list.add("Нет");
		}
		
		return list;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning true at the end marks the home and upload items as handled here.
		switch (item.getItemId()) {

		case android.R.id.home:
			// Clears the static flags before finishing, so a later opening does not inherit
			// polling or approval mode.
			openCheckList = false;
			CheckListActivity.FlagSoglCheckList = false;
			getActivity().finish();
			break;

		//Выбор "Добавить файлы" в меню
		case R.id.menu_upload_files_item:
			// The upload screen replaces only the photo container and goes on the back stack, so
			// back returns to the photo tab.
			Fragment fragment = new UploadBigSizeFilesFragment();
			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			fragmentManager.beginTransaction()
					.replace(R.id.containerViewPhoto, fragment, "UploadFilesFragment")
					.addToBackStack("UploadFilesFragment")
					.commit();
			break;

		default:
			return super.onOptionsItemSelected(item);

		}
		return true;
	}


	
    /**
     * Shows a title and value per row, with the row count taken from the values; the titles list
     * must be at least as long, or titles.get fails.
     */
    public class MessageArrayAdapter extends ArrayAdapter<String> {
		private List<String> list;
		private List<String> titles;
   	 
		public MessageArrayAdapter(List<String> _list, List<String> _titles) {
			super(getActivity(), R.layout.message_list_item, _list);
			list = _list;
			titles = _titles;
		}
 
		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			// Recycled rows are reused, so every field is set on each call, including the image
			// visibility.
			if (view == null) 
				view = (LayoutInflater.from(getContext())).inflate(R.layout.message_list_item, null);
			TextView textTitle = (TextView)view.findViewById(R.id.message_item_title);
			TextView textMain = (TextView)view.findViewById(R.id.message_item_text);
			ImageView image = (ImageView)view.findViewById(R.id.message_img);
			textTitle.setText(titles.get(position));
			if (list.get(position) != null) {

				// Any value containing "None" or "none" anywhere shows as blank, while a null
				// value shows the literal text "null".
				boolean noneFind = list.get(position).contains("none");
				
				if (list.get(position).contains("None") | noneFind) {
					textMain.setText("");
				} else {
					textMain.setText(list.get(position));
				}
				
			} else {
				
				textMain.setText("null");
			}
			
			// The phone icon appears for a title containing "Клиент", or for "Ответственное лицо"
			// with non-empty text. INVISIBLE keeps the icon's space so rows stay aligned.
			if (!titles.get(position).contains("Клиент") && (textMain.getText().equals("") || !titles.get(position).contains("Ответственное лицо"))){
				image.setVisibility(View.INVISIBLE);
			}else{
				image.setVisibility(View.VISIBLE);
				image.setImageResource(R.mipmap.ic_phone_new);
			}
			// The map row replaces its raw link with fixed link text and a picture icon.
			if(titles.get(position).equals("Схема проезда")){
				textMain.setText("Посмотреть схему проезда");
				image.setImageResource(R.mipmap.ic_fotos_new);
				image.setVisibility(View.VISIBLE);
			}
			
			return view;
 
		}
	}
	
}
