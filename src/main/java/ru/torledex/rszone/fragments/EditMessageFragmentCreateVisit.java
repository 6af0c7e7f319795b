/*
 * Hosts a tabbed editor for one visit check-list message and turns its tab contents into a stored,
 * and optionally sent, message. onCreateView reads the "titleName" argument and chooses between
 * two tab adapters, recording the choice in _title. saveDraft, isValid and sendTask all branch on
 * _title, so they depend on onCreateView having run first. The collect methods read every tab
 * fragment by its fixed adapter index and copy the values into a CheckListMessage or
 * CheckListMessageITN. That message then goes to LocalStorage as a draft, or is handed to a send
 * task after validation and a confirmation dialog. Before this screen closes itself through
 * onBackPressed, most close paths set isSave to true.
 */
package ru.torledex.rszone.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;
import java.util.UUID;

import ru.torledex.rszone.App;
import ru.torledex.rszone.Helper;
import ru.torledex.rszone.HttpHelper;
import ru.torledex.rszone.LocalStorage;
import ru.torledex.rszone.R;
import ru.torledex.rszone.activities.MainActivity;
import ru.torledex.rszone.adapters.EditMessageFragmentCreateVisitITNTabsAdapter;
import ru.torledex.rszone.adapters.EditMessageFragmentCreateVisitTabsAdapter;
import ru.torledex.rszone.data.CheckListMessage;
import ru.torledex.rszone.data.CheckListMessageITN;
import ru.torledex.rszone.data.Client;
import ru.torledex.rszone.data.Contract;
import ru.torledex.rszone.data.Stage;
import ru.torledex.rszone.data.Type;
import ru.torledex.rszone.tasks.AsyncTaskSendMessages;
import ru.torledex.rszone.tasks.AsyncTaskSendMessagesITN;

public class EditMessageFragmentCreateVisit extends Fragment{
	
	private static final String TAG = "AK_EDIT_FMT_CREATE";
	/**
	 * Caches the inflated layout. Later onCreateView calls return this same view, so the adapter
	 * and tab setup happen only once per fragment instance.
	 */
	private View _view;
	/**
	 * Holds one of three labels chosen in onCreateView. Any titleName other than the first two
	 * labels falls through to "Выезд ИТН", so that branch is the default for every other value.
	 */
	private String _title;
	/**
	 * Random UUID created lazily by the collect methods when no draft UUID is available, then
	 * reused for every later collect on this fragment instance.
	 */
	private String _uuid;
	/**
	 * Set to true on the delete, back-button, send and confirmSaveDraftHardware close paths just
	 * before the screen closes. confirmSaveDraft leaves it unchanged. It is public, so code
	 * holding this fragment can read it.
	 */
	public boolean isSave = false;

	/**
	 * These adapters are static, so the collect and validation methods read whichever adapter the
	 * most recently created view assigned. Each view creation assigns only one of the two, and the
	 * other keeps its earlier value.
	 */
	public static EditMessageFragmentCreateVisitTabsAdapter fragmentCreateVisitTabsAdapter;
	public static EditMessageFragmentCreateVisitITNTabsAdapter fragmentCreateVisitITNTabsAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "Create (view " + _view + ")");
		if( _view == null ){
			_view = inflater.inflate(R.layout.fragment_edit_message_create_visit, container, false);
			// Requires a non-null "titleName" argument, because the equals calls below are made on
			// it.
			getActivity().setTitle(getArguments().getString("titleName"));
			String titleName = getArguments().getString("titleName");
		    ViewPager viewPager = (ViewPager)_view.findViewById(R.id.viewpager);
		    // Keeps up to five pages on each side of the current page attached. That covers every
		    // tab index used below: 0 to 3 for the regular layout and 0 to 4 for the ITN layout.
		    viewPager.setOffscreenPageLimit(5);
		    // For the first two labels, the same adapter class is built and only its last argument
		    // differs, "СЭБ" or "ПТ". The ITN adapter takes no such argument.
		    if(titleName.equals("Выезд СЭБ")) {
		    	_title = "Выезд СЭБ";
		    	fragmentCreateVisitTabsAdapter = new EditMessageFragmentCreateVisitTabsAdapter(getChildFragmentManager(), getContext(), getArguments(), "СЭБ");
		    	viewPager.setAdapter(fragmentCreateVisitTabsAdapter);
		    } else if(titleName.equals("Проверка технологии")){
		    	_title = "Проверка технологии";
		    	fragmentCreateVisitTabsAdapter = new EditMessageFragmentCreateVisitTabsAdapter(getChildFragmentManager(), getContext(), getArguments(), "ПТ");
		    	viewPager.setAdapter(fragmentCreateVisitTabsAdapter);
		    } else {
		    	_title = "Выезд ИТН";
		    	fragmentCreateVisitITNTabsAdapter = new EditMessageFragmentCreateVisitITNTabsAdapter(getChildFragmentManager(), getContext(), getArguments());
		    	viewPager.setAdapter(fragmentCreateVisitITNTabsAdapter);
		    }
		    TabLayout tabLayout = (TabLayout) _view.findViewById(R.id.tabs);
		    // Binds the tab strip to the pager, so that tab labels and swipes stay in step.
		    tabLayout.setupWithViewPager(viewPager);
		}
		return _view;
		
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d(TAG, "Destroy");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call, the fragment never receives onCreateOptionsMenu or
		// onOptionsItemSelected, so the save, delete and send items would do nothing.
		setHasOptionsMenu(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		// Each of the four items handled here returns true, which consumes the event. Any other
		// item is passed up to the superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			BackButtonTouch();
			result = true;
			break;
		case R.id.menu_save:
			saveDraft();
			result = true;
			break;
		case R.id.menu_delete:
			onDeleteClick();
			result = true;
			break;
		case R.id.menu_send:
			sendTask();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// If the host already put menu_search into the menu, only the visibility of two items is
		// changed. If it did not, findItem returns null and setVisible throws
		// NullPointerException. The catch then inflates the save/delete/send menu and repeats the
		// same visibility changes.
		try{
			menu.findItem(R.id.menu_search).setVisible(false);
			menu.findItem(R.id.menu_send).setVisible(true);
		} catch (NullPointerException ex){
			inflater.inflate(R.menu.menu_save_delete_send, menu);
			super.onCreateOptionsMenu(menu, inflater);
			menu.findItem(R.id.menu_search).setVisible(false);
			menu.findItem(R.id.menu_send).setVisible(true);
		}
	}
	
	/**
	 * Asks for confirmation before deleting. The "no" button has a null listener, so it only
	 * dismisses the dialog. Outside MainActivity, "yes" just finishes the activity and does not
	 * touch LocalStorage.
	 */
	private void onDeleteClick(){
		AlertDialog.Builder deleteDialog = new AlertDialog.Builder(getContext(), R.style.GWDDialogTheme);
		deleteDialog.setTitle(R.string.delete);
		deleteDialog.setMessage(R.string.sure_to_delete);
		deleteDialog.setNegativeButton(R.string.no, null);
		deleteDialog.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Inside MainActivity (opened from the drafts) the draft goes and only this screen closes.
						if (getActivity() instanceof MainActivity) {
							LocalStorage.removeMessage(getArguments().getString("UUID"));
							isSave = true;
							getActivity().onBackPressed();
						} else getActivity().finish();
					}

				});
		deleteDialog.show();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Called on every resume, so coming back to this screen from another activity enables the
		// location manager again.
		App.enableLocationManager(getActivity());
	}
	
	/**
	 * Tab order assumed by the regular adapter: 0 data, 1 AS, 2 files, 3 result. Requires
	 * fragmentCreateVisitTabsAdapter, which onCreateView sets only for the first two titles; the
	 * casts fail if the adapter returns other fragment types at these indices.
	 */
	private CheckListMessage collectMessage() { //метод для сбора данных на форму сообщения
		EditMessageFragmentCreateVisitData fragmentData = (EditMessageFragmentCreateVisitData) fragmentCreateVisitTabsAdapter.getItem(0);
		EditMessageFragmentCreateVisitAS fragmentAS = (EditMessageFragmentCreateVisitAS) fragmentCreateVisitTabsAdapter.getItem(1);
		EditMessageFragmentCreateVisitFiles fragmentFiles = (EditMessageFragmentCreateVisitFiles) fragmentCreateVisitTabsAdapter.getItem(2);
		EditMessageFragmentCreateVisitResult fragmentResult = (EditMessageFragmentCreateVisitResult) fragmentCreateVisitTabsAdapter.getItem(3);
		Bundle b = getArguments();
		Client client = b.getParcelable("client");
		Contract contract = b.getParcelable("contract");
		Stage stage = b.getParcelable("stage");
		Type type = b.getParcelable("type");
		// A draft keeps its stored UUID, so saving or sending it again updates the same record in
		// LocalStorage instead of adding a copy. A new visit, or a draft whose arguments carry no
		// UUID, gets one random UUID that is kept for this screen.
		String uuid = b.getBoolean("isDraft") ? b.getString("UUID") : null;
		if (uuid == null) {
			// Example: on a new visit, a save creates the UUID, and a later send reuses it, so
			// both LocalStorage calls receive the same id.
			if (_uuid == null) _uuid = UUID.randomUUID().toString();
			uuid = _uuid;
		}

		CheckListMessage res = new CheckListMessage();

		res.setUuid(uuid);
		res.setClient(client);
		res.setContract(contract);
		res.setStage(stage);
		res.setType(type);

		// The timestamp is the moment of collection, not of creation, so every save or send stamps
		// the current time.
		res.setDate(new Date(System.currentTimeMillis()));
		res.setDateStart(fragmentData.getDateStart());
		res.setDateEnd(fragmentData.getDateEnd());
		res.setConditions(fragmentData.getVisitConditions());
		res.setCoordinatesLatitude(fragmentData.getCoordinateLatitude());
		res.setCoordinatesLongitude(fragmentData.getCoordinateLongitude());
		res.setProrab(fragmentData.getSelectedProrab());
		res.setBrigadir(fragmentData.getSelectedBrigadir());


		res.setNoBrigade(fragmentAS.isNoBrigade());
		res.setDateInfoList(fragmentAS.getDateHandoutIl());
		res.setDateCorpLetter(fragmentAS.getDateHandoutCp());
		res.setPositions(fragmentAS.getCheckList());

		res.setAccepted(fragmentResult.isAccepted());
		res.setComments(fragmentResult.getComments());
		res.setClientQuestions(fragmentResult.getClientQuestions());
		res.setClientWishes(fragmentResult.getClientWishes());
		res.setWorkerComments(fragmentResult.getWorkersComments());
		res.setOtherComments(fragmentResult.getOtherComments());
		
		res.setPhotos(fragmentFiles.getPhotos());

		return res;
	}

	/**
	 * The ITN adapter orders its tabs differently from the regular one: 0 data, 1 ITN, 2 AS, 3
	 * files, 4 result. The indices must match that adapter, or the casts throw ClassCastException.
	 */
	private CheckListMessageITN collectMessageITN() { //метод для сбора данных на форму сообщения
		EditMessageFragmentCreateVisitData fragmentData = (EditMessageFragmentCreateVisitData) fragmentCreateVisitITNTabsAdapter.getItem(0);
		EditMessageFragmentCreateVisitAS fragmentAS = (EditMessageFragmentCreateVisitAS) fragmentCreateVisitITNTabsAdapter.getItem(2);
		EditMessageFragmentCreateVisitFiles fragmentFiles = (EditMessageFragmentCreateVisitFiles) fragmentCreateVisitITNTabsAdapter.getItem(3);
		EditMessageFragmentCreateVisitResult fragmentResult = (EditMessageFragmentCreateVisitResult) fragmentCreateVisitITNTabsAdapter.getItem(4);
		EditMessageFragmentCreateVisitITN fragmentITN = (EditMessageFragmentCreateVisitITN) fragmentCreateVisitITNTabsAdapter.getItem(1);
		Bundle b = getArguments();
		Client client = b.getParcelable("client");
		Contract contract = b.getParcelable("contract");
		Stage stage = b.getParcelable("stage");
		Type type = b.getParcelable("type");
		// Same UUID rule as the regular message: draft UUID if present, otherwise this screen's
		// random one.
		String uuid = b.getBoolean("isDraft") ? b.getString("UUID") : null;
		if (uuid == null) {
			if (_uuid == null) _uuid = UUID.randomUUID().toString();
			uuid = _uuid;
		}
		CheckListMessageITN res = new CheckListMessageITN();

		// SelectedCheckType is a static field on the ITN tab class. When it is null,
		// setCheckListTypeID is skipped and the message keeps whatever value it had when
		// constructed.
		if(EditMessageFragmentCreateVisitITN.SelectedCheckType != null) {
			res.setCheckListTypeID(EditMessageFragmentCreateVisitITN.SelectedCheckType.getID());
		}
		res.setUuid(uuid);
		res.setClient(client);
		res.setContract(contract);
		res.setStage(stage);
		res.setType(type);

		res.setDate(new Date(System.currentTimeMillis()));
		res.setDateStart(fragmentData.getDateStart());
		res.setDateEnd(fragmentData.getDateEnd());
		res.setConditions(fragmentData.getVisitConditions());
		res.setCoordinatesLatitude(fragmentData.getCoordinateLatitude());
		res.setCoordinatesLongitude(fragmentData.getCoordinateLongitude());
		res.setProrab(fragmentData.getSelectedProrab());
		res.setBrigadir(fragmentData.getSelectedBrigadir());


		res.setNoBrigade(fragmentAS.isNoBrigade());
		// Unlike the regular message, the info-list and corporate-letter dates come from the ITN
		// tab, not the AS tab. The AS tab still supplies the no-brigade flag and the general
		// positions.
		res.setDateInfoList(fragmentITN.getDateHandoutIl());
		res.setFinal(fragmentITN.getFinal());
		res.setDateCorpLetter(fragmentITN.getDateHandoutCp());
		res.setPositions(fragmentAS.getCheckList());
		res.setPositionsITN(fragmentITN.getCheckList());

		res.setAccepted(fragmentResult.isAccepted());
		res.setComments(fragmentResult.getComments());
		res.setClientQuestions(fragmentResult.getClientQuestions());
		res.setClientWishes(fragmentResult.getClientWishes());
		res.setWorkerComments(fragmentResult.getWorkersComments());
		res.setOtherComments(fragmentResult.getOtherComments());

		res.setPhotos(fragmentFiles.getPhotos());
		// Only the ITN message carries route photos, spot photos and materials, which come from
		// the files and result tabs.
		res.setRoutePhotos(fragmentFiles.getRoutePhotos());

		res.setCodeProject(fragmentITN.getCode());
		res.setSpeed(fragmentITN.getSelectedSpeed());
		res.setQuality(fragmentITN.getSelectedQuality());
		res.setCulture(fragmentITN.getSelectedCulture());
		res.setCheckOnTheObject(fragmentITN.getCheckBoxOnObject());
		res.setProvidedProrab(fragmentITN.getCheckBoxProrab());
		res.setProvidedBrigadir(fragmentITN.getCheckBoxBrigadir());
		res.setBusinesUnit(fragmentITN.getSelectedBusinesUnit());
		res.setSpotPhotos(fragmentFiles.getSpotPhotos());
		res.setMaterials(fragmentResult.getMaterials());
		return res;
	}
	
	private void saveDraft(){
		// The first two branches are identical. Both store a CheckListMessage, while the ITN
		// branch uses the ITN collector and updateOrAddMessageITN. In every branch the draft flag
		// is set before storing, so the saved record is marked as a draft.
		if(_title.equals("Выезд СЭБ")){
			CheckListMessage mMessage = collectMessage();
			mMessage.setDraft(true);
			LocalStorage.updateOrAddMessage(mMessage);
			Toast.makeText(getContext(), R.string.saved_to_drafts, Toast.LENGTH_SHORT).show();
		} else if(_title.equals("Проверка технологии")){
			CheckListMessage mMessage = collectMessage();
			mMessage.setDraft(true);
			LocalStorage.updateOrAddMessage(mMessage);
			Toast.makeText(getContext(), R.string.saved_to_drafts, Toast.LENGTH_SHORT).show();
		} else{
			CheckListMessageITN mMessage = collectMessageITN();
			mMessage.setDraft(true);
			LocalStorage.updateOrAddMessageITN(mMessage);
			Toast.makeText(getContext(), R.string.saved_to_drafts, Toast.LENGTH_SHORT).show();
		}
	}
	
	public void hideKeyboard(){
		try {
			// If the activity or the view is already gone, a NullPointerException is thrown. It is
			// logged as a warning and then swallowed, so closing continues.
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		} catch (NullPointerException ex){
			Log.w(TAG, ex);
		}
	}
	
	public void BackButtonTouch(){
		// An existing draft is saved automatically and the screen closes without asking. A new
		// message goes through the save-or-discard dialog.
		boolean isDraft = getArguments().getBoolean("isDraft");
		if(isDraft){
			saveDraft();
			isSave = true;
			getActivity().onBackPressed();
		}else{
			confirmSaveDraftHardware();
		}
	}
	
	/**
	 * Both buttons close the screen and set isSave. Only the positive button saves first. The
	 * dialog is dismissed and the keyboard hidden before onBackPressed runs.
	 */
	public void confirmSaveDraftHardware(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.GWDDialogTheme);
		builder.setTitle("Сохранение изменений");
		builder.setMessage("Сохранить изменения в черновик");
		builder.setPositiveButton(R.string.save_draft_positive, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveDraft();
				dialog.dismiss();
				hideKeyboard();
				isSave = true;
				getActivity().onBackPressed();
			}
		});
		builder.setNegativeButton(R.string.save_draft_negative, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				hideKeyboard();
				isSave = true;
				getActivity().onBackPressed();
			}
		});
		builder.show();
	}
	
	/**
	 * Behaves like confirmSaveDraftHardware, except that neither button sets isSave before calling
	 * onBackPressed.
	 */
	public void confirmSaveDraft(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.GWDDialogTheme);
		builder.setTitle("Сохранение изменений");
		builder.setMessage("Сохранить изменения в черновик");
		builder.setPositiveButton(R.string.save_draft_positive, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveDraft();
				dialog.dismiss();
				hideKeyboard();
				getActivity().onBackPressed();
			}
		});
		builder.setNegativeButton(R.string.save_draft_negative, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				hideKeyboard();
				getActivity().onBackPressed();
			}
		});
		builder.show();
	}
	
	private void sendTask(){
			// Validation runs before anything else, so an invalid form opens no dialog and stores
			// nothing.
			if(!isValid()){
				return;
			}
			EditMessageFragmentCreateVisitResult fragmentResult;
			// The result tab sits at index 3 in the regular adapter and at index 4 in the ITN
			// adapter. It is needed here only to read the accepted flag.
			if(_title.equals("Выезд СЭБ") || _title.equals("Проверка технологии")){
				fragmentResult = (EditMessageFragmentCreateVisitResult) fragmentCreateVisitTabsAdapter.getItem(3);
			} else{
				fragmentResult = (EditMessageFragmentCreateVisitResult) fragmentCreateVisitITNTabsAdapter.getItem(4);
			}
			AlertDialog.Builder sendDialog = new AlertDialog.Builder(getContext(), R.style.GWDDialogTheme);
			sendDialog.setTitle(R.string.confirm_sending);
			// The client, contract, stage and type parcelables must all be present, because their
			// names are shown in the confirmation view.
			Bundle b = getArguments();
			Client client = b.getParcelable("client");
			Contract contract = b.getParcelable("contract");
			Stage stage = b.getParcelable("stage");
			Type type = b.getParcelable("type");

			// The two branches build the same view and differ only in whether the not-accepted
			// notice is GONE or VISIBLE. Example: an accepted result hides the notice and shows
			// the four names alone.
			if(fragmentResult.isAccepted()){
				LayoutInflater factory = getLayoutInflater(null);
				final View textEntryView = factory.inflate(R.layout.alert_send_checklist_not_accepted, null);
				TextView tvAccepted = (TextView) textEntryView.findViewById(R.id.alert_send_checklist_not_accepted);
				tvAccepted.setVisibility(View.GONE);
				TextView clientTextView = (TextView) textEntryView.findViewById(R.id.alert_send_checklist_client_text);
				clientTextView.setText(client.getName());
				TextView contractTextView = (TextView) textEntryView.findViewById(R.id.alert_send_checklist_contract_text);
				contractTextView.setText(contract.getName());
				TextView stageTextView = (TextView) textEntryView.findViewById(R.id.alert_send_checklist_stage_text);
				stageTextView.setText(stage.getName());
				TextView typeTextView = (TextView) textEntryView.findViewById(R.id.alert_send_checklist_type_text);
				typeTextView.setText(type.getName());
				sendDialog.setView(textEntryView);
			} else{
				LayoutInflater factory = getLayoutInflater(null);
				final View textEntryView = factory.inflate(R.layout.alert_send_checklist_not_accepted, null);
				TextView tvAccepted = (TextView) textEntryView.findViewById(R.id.alert_send_checklist_not_accepted);
				tvAccepted.setVisibility(View.VISIBLE);
				TextView clientTextView = (TextView) textEntryView.findViewById(R.id.alert_send_checklist_client_text);
				clientTextView.setText(client.getName());
				TextView contractTextView = (TextView) textEntryView.findViewById(R.id.alert_send_checklist_contract_text);
				contractTextView.setText(contract.getName());
				TextView stageTextView = (TextView) textEntryView.findViewById(R.id.alert_send_checklist_stage_text);
				stageTextView.setText(stage.getName());
				TextView typeTextView = (TextView) textEntryView.findViewById(R.id.alert_send_checklist_type_text);
				typeTextView.setText(type.getName());
				sendDialog.setView(textEntryView);
			}

			
			sendDialog.setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The message is written to LocalStorage before the network check, so it is
					// stored whether or not a send starts. When offline, no task is started and
					// the toast reports that the message is waiting.
					if(_title.equals("Выезд СЭБ") || _title.equals("Проверка технологии")){
						CheckListMessage message = collectMessage();
						LocalStorage.updateOrAddMessage(message);
						if (HttpHelper.isOnline()) {
							AsyncTaskSendMessages.startTask(getContext());
							try {
								// If showing the toast throws NullPointerException, it is passed
								// to Helper.logException and execution still reaches the close
								// step below.
								Toast.makeText(getActivity(), R.string.message_sending, Toast.LENGTH_LONG).show();
							} catch (NullPointerException ex) {
								Helper.logException(ex);
							}
						} else {
							try {
								Toast.makeText(getActivity(), R.string.network_offline_message_added_to_waiting_list, Toast.LENGTH_LONG).show();
							} catch (NullPointerException ex) {
								Helper.logException(ex);
							}
						}
						// In MainActivity only this screen is popped, after isSave is set. In any
						// other activity the whole activity is finished.
						if(getActivity() instanceof MainActivity){
							isSave = true;
							getActivity().onBackPressed();
						} else{
							getActivity().finish();
						}
					} else{
						// This ITN branch mirrors the branch above, but it uses the ITN collector,
						// the ITN storage call and AsyncTaskSendMessagesITN.
						CheckListMessageITN message = collectMessageITN();
						LocalStorage.updateOrAddMessageITN(message);
						if (HttpHelper.isOnline()) {
							AsyncTaskSendMessagesITN.startTask(getContext());
							try {
								Toast.makeText(getActivity(), R.string.message_sending, Toast.LENGTH_LONG).show();
							} catch (NullPointerException ex) {
								Helper.logException(ex);
							}
						} else {
							try {
								Toast.makeText(getActivity(), R.string.network_offline_message_added_to_waiting_list, Toast.LENGTH_LONG).show();
							} catch (NullPointerException ex) {
								Helper.logException(ex);
							}
						}
						if(getActivity() instanceof MainActivity){
							isSave = true;
							getActivity().onBackPressed();
						} else{
							getActivity().finish();
						}
					}
				}
			});
			// Cancelling only dismisses the dialog. Nothing is collected or stored, and the screen
			// stays open.
			sendDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			sendDialog.show();
		
	}
	
	/**
	 * Each chain of isValid calls uses ||, so evaluation stops at the first tab that fails.
	 * Example: if the data tab is invalid, the files tab is never checked. The result tab is never
	 * validated for the first two titles.
	 */
	private boolean isValid(){
		boolean result = true;
		if(_title.equals("Выезд СЭБ") || _title.equals("Проверка технологии")){
			EditMessageFragmentCreateVisitData fragmentData = (EditMessageFragmentCreateVisitData) fragmentCreateVisitTabsAdapter.getItem(0);
			EditMessageFragmentCreateVisitAS fragmentAS = (EditMessageFragmentCreateVisitAS) fragmentCreateVisitTabsAdapter.getItem(1);
			EditMessageFragmentCreateVisitFiles fragmentFiles = (EditMessageFragmentCreateVisitFiles) fragmentCreateVisitTabsAdapter.getItem(2);
			if (!fragmentData.isValid() || !fragmentAS.isValid() || !fragmentFiles.isValid()) {
				result = false;
			}
		} else{
			EditMessageFragmentCreateVisitData fragmentData = (EditMessageFragmentCreateVisitData) fragmentCreateVisitITNTabsAdapter.getItem(0);
			EditMessageFragmentCreateVisitAS fragmentAS = (EditMessageFragmentCreateVisitAS) fragmentCreateVisitITNTabsAdapter.getItem(2);
			EditMessageFragmentCreateVisitITN fragmentITN = (EditMessageFragmentCreateVisitITN) fragmentCreateVisitITNTabsAdapter.getItem(1);
			EditMessageFragmentCreateVisitFiles fragmentFiles = (EditMessageFragmentCreateVisitFiles) fragmentCreateVisitITNTabsAdapter.getItem(3);
			EditMessageFragmentCreateVisitResult fragmentResult = (EditMessageFragmentCreateVisitResult) fragmentCreateVisitITNTabsAdapter.getItem(4);
			// A special ITN check list uses isValidSpecial on the data and ITN tabs, checks files
			// normally, and skips both the AS and result tabs.
			if(fragmentITN.isSpecialCheckList){
				if (!fragmentData.isValidSpecial() || !fragmentFiles.isValid() || !fragmentITN.isValidSpecial()) {
					result = false;
				}
			} else{
				// The result tab joins validation only when a check type is selected and its
				// getShowMaterialsEconomy value equals the string "true". With no type selected,
				// only data, ITN, files and AS are checked.
				if (EditMessageFragmentCreateVisitITN.SelectedCheckType != null &&
						EditMessageFragmentCreateVisitITN.SelectedCheckType.getShowMaterialsEconomy().equals("true")) {
					if (!fragmentData.isValid() || !fragmentITN.isValid() || !fragmentFiles.isValid() ||
							!fragmentResult.isValid() || !fragmentAS.isValid()) {
						result = false;
					}
				} else {
					if (!fragmentData.isValid() || !fragmentITN.isValid() || !fragmentFiles.isValid() || !fragmentAS.isValid()) {
						result = false;
					}
				}
			}
		}
		return result;
	}
}
