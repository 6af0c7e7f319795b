/*
 * Builds a visit form with two handout dates, a "no brigade" checkbox and a checklist fetched from
 * a web service. onCreateView inflates the layout once and fills it from the argument bundle:
 * contract, both dates, isNoBrigade, type, and saved "positions". For the PT and SEB types it
 * calls getCheckListAS, which loads the checklist structure in the background, overlays the saved
 * positions and fills two CheckListViews: the full grouped list and a flat list of its non-group
 * items. The checkbox switches which list is shown, and isValid and getCheckList read from the
 * matching list. Dates live in two calendars, are shown as dd.MM.yyyy and are exchanged as
 * yyyy-MM-dd.
 */
package ru.torledex.rszone.fragments;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import ru.torledex.rszone.Helper;
import ru.torledex.rszone.HttpHelper;
import ru.torledex.rszone.R;
import ru.torledex.rszone.XMLCreationAK;
import ru.torledex.rszone.components.CheckListView;
import ru.torledex.rszone.data.CheckListItem;
import ru.torledex.rszone.data.Contract;
import ru.torledex.rszone.data.Type;
import ru.torledex.rszone.tasks.SimpleAsyncTask;

public class EditMessageFragmentCreateVisitAS extends Fragment {
	private final String TAG = "AK_EDIT_FMT_CREATE_AS";
	/**
	 * Cached root view: onCreateView inflates and wires everything only while this is null, so
	 * later calls return the same widgets with their current state.
	 */
	private View _view;

	private LinearLayout mCheckListITNMoreLayout;
	private Button _selectCheckListTypeButton;
	/**
	 * Both dates start at the current date and time and are replaced only by a parseable bundle
	 * value or a picker choice.
	 */
	private final GregorianCalendar _dateHandoutIl = new GregorianCalendar();
	private final GregorianCalendar _dateHandoutCp = new GregorianCalendar();
	/**
	 * Written on the background thread in asyncWork and read in doOnPostExecute; it is cleared
	 * before each refill.
	 */
	final List<CheckListItem> checkListItems = new ArrayList<>();
	/**
	 * Holds only the non-group items of the loaded list. getCheckListAS clears it before each
	 * reload so repeated loads do not add the same items twice.
	 */
	final List<CheckListItem> mCheckListItemsWithoutGroup = new ArrayList<>();

    private final SimpleDateFormat _dateShowFormat = new SimpleDateFormat("dd.MM.yyyy");
	private final SimpleDateFormat _dateOutputFormat = new SimpleDateFormat("yyyy-MM-dd");
	private AppCompatCheckBox _checkboxFinal;
	private AppCompatCheckBox _checkboxNoBrigade;
	private CheckListView mCheckListView;
	public LinearLayout mainLayout;
	private CheckListView mCheckListViewWithoutGroup;
	public LinearLayout mainTextLayout;
	public TextView mainTextInfo ;


	@Override
	public void onResume() {
		super.onResume();
		Toast.makeText(getContext(), "OnResume", Toast.LENGTH_SHORT);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Log.d(TAG, "Create (view " + _view + ")");
        if (_view == null) {
            _view = inflater.inflate(R.layout.fragment_edit_message_create_visit_as, container, false);


			mainLayout  = (LinearLayout) _view.findViewById(R.id.edit_message_create_visit_as_main_layout);
			mainTextLayout = (LinearLayout) _view.findViewById(R.id.edit_message_create_visit_as_main_text_layout);
            mainTextLayout.setVisibility(View.GONE);
			mainTextInfo = (TextView) _view.findViewById(R.id.edit_message_create_visit_as_main_text_info);

			_selectCheckListTypeButton = ((Button) _view.findViewById(R.id.set_check_list_type)) ;
			_selectCheckListTypeButton.setVisibility(View.GONE);
			_checkboxFinal = (AppCompatCheckBox) _view.findViewById(R.id.checkbox_final);
			_checkboxFinal.setVisibility(View.GONE);
			mCheckListITNMoreLayout = (LinearLayout) _view.findViewById(R.id.checklist_itn_more_layout);
			mCheckListITNMoreLayout.setVisibility(View.GONE);
			final TextView editDateHandoutIl = (TextView) _view.findViewById(R.id.edit_handout_information_list);
			editDateHandoutIl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The picker opens at the stored date, so reopening it shows the last choice.
					// onDateSet changes only year, month and day and leaves the time of day as it
					// was.
					DatePickerDialog dialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							_dateHandoutIl.set(Calendar.YEAR, year);
							_dateHandoutIl.set(Calendar.MONTH, monthOfYear);
							_dateHandoutIl.set(Calendar.DAY_OF_MONTH, dayOfMonth);
							editDateHandoutIl.setText(_dateShowFormat.format(_dateHandoutIl.getTime()));
						}
					},  _dateHandoutIl.get(Calendar.YEAR), _dateHandoutIl.get(Calendar.MONTH), _dateHandoutIl.get(Calendar.DAY_OF_MONTH));
					dialog.setTitle(R.string.date_of_handout_information_list_);
					dialog.show();
				}
			});


			final TextView editDateHandoutCp = (TextView) _view.findViewById(R.id.edit_handout_corporate_paper);
			editDateHandoutCp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DatePickerDialog dialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							_dateHandoutCp.set(Calendar.YEAR, year);
							_dateHandoutCp.set(Calendar.MONTH, monthOfYear);
							_dateHandoutCp.set(Calendar.DAY_OF_MONTH, dayOfMonth);
							editDateHandoutCp.setText(_dateShowFormat.format(_dateHandoutCp.getTime()));
						}
					},  _dateHandoutCp.get(Calendar.YEAR), _dateHandoutCp.get(Calendar.MONTH), _dateHandoutCp.get(Calendar.DAY_OF_MONTH));
					dialog.setTitle(R.string.date_of_handout_corporate_paper_);
					dialog.show();
				}
			});
			mCheckListView = (CheckListView) _view.findViewById(R.id.expandable_checklist);
			mCheckListViewWithoutGroup = (CheckListView) _view.findViewById(R.id.expandable_checklist_without_group);

			_checkboxNoBrigade = (AppCompatCheckBox) _view.findViewById(R.id.checkbox_no_brigade);
			// Checked shows the flat list and hides the grouped one; unchecked does the reverse.
			// The listener runs only when the checked state actually changes.
			_checkboxNoBrigade.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					mCheckListView.setVisibility(isChecked? View.GONE : View.VISIBLE);
					mCheckListViewWithoutGroup.setVisibility(isChecked? View.VISIBLE : View.GONE);
				}
			});


			// The fragment must be created with an arguments bundle, because every read below
			// dereferences it without a null check.
			Bundle bundle = getArguments();
			if(bundle.getParcelable("contract") != null) {
				Contract contract = (Contract) bundle.getParcelable("contract");
				// Contract ID "000" hides the whole form and shows only the info text; isValid
				// skips its checklist checks while the form is hidden.
				if (contract.getID().equals("000")){
				    mainTextLayout.setVisibility(View.VISIBLE);
					mainTextInfo.setText ("Для Маркетингового выезда проверка технологии не требуется.");
					mainLayout.setVisibility(View.GONE);
				}
            }
			// The date is parsed as yyyy-MM-dd. If parsing fails the error is logged and the
			// calendar keeps its earlier value, which is the current date.
			final String dateIl = bundle.getString("dateInfoList");
			if (dateIl != null) {
				try {
					_dateHandoutIl.setTime(_dateOutputFormat.parse(dateIl));
				} catch (Exception e) {
					Helper.logException(e);
				}
			}
			final String dateCp = bundle.getString("dateCorpLetter");
			if (dateCp != null) {
				try {
					_dateHandoutCp.setTime(_dateOutputFormat.parse(dateCp));
				} catch (Exception e) {
					Helper.logException(e);
				}
			}
			editDateHandoutIl.setText(_dateShowFormat.format(_dateHandoutIl.getTime()));
			editDateHandoutCp.setText(_dateShowFormat.format(_dateHandoutCp.getTime()));

            // Set after the listener is attached, so a saved true value fires it and applies the
            // matching list visibility.
            Boolean isNoBrigade =  bundle.getBoolean("isNoBrigade", false);
			_checkboxNoBrigade.setChecked(isNoBrigade);
			if(bundle.getParcelable("type") != null){
                Type type = (Type) bundle.getParcelable("type");
			    // The checklist is loaded only for these two types. For any other type both lists
			    // stay empty, and isValid then reports the form as unavailable unless the main
			    // layout is hidden.
			    if(type.getID().equals("SPECIAL_TYPE_CREATE_VISIT_PT") || type.getID().equals("SPECIAL_TYPE_CREATE_VISIT_SEB")) {
					getCheckListAS();
				}
            }
        }

        return _view;
    }


	/**
	 * Reloads the checklist asynchronously and returns at once. Both views are filled later, in
	 * doOnPostExecute on the UI thread, from the "type" and "positions" arguments.
	 */
	public void getCheckListAS() {
		final Bundle bundle = getArguments();
		final List<CheckListItem> savedCheckListItems = bundle.getParcelableArrayList("positions");
		try {
			// Old views and the flat list are cleared before the new load starts. A failure here
			// is logged and the load still goes ahead.
			mCheckListView.removeAllViews();
			mCheckListItemsWithoutGroup.clear();
			mCheckListViewWithoutGroup.removeAllViews();
		}
		catch (Exception ex){
			Helper.logException(ex);
			Log.w(TAG, "EXCEPTION: " + ex);
		}

		SimpleAsyncTask mAsyncTask = new SimpleAsyncTask(getContext(), false) {
			@Override
			protected void doOnPreExecute() {

			}

			@Override
			protected void asyncWork() {
				try {
					// "000" means no check type was found. In that case no request body is built,
					// and the request sent is the empty string.
					String checkType = "000";
					if(bundle.getParcelable("type") != null) {
						Type type = (Type) bundle.getParcelable("type");
						if (type.getID().equals("SPECIAL_TYPE_CREATE_VISIT_PT")) {
							checkType = "ПТ";
						} else if (type.getID().equals("SPECIAL_TYPE_CREATE_VISIT_SEB")) {
							checkType = "СЭБ";
						} else if(type.getID().equals("SPECIAL_TYPE_CREATE_VISIT_UTN")){
                            // For the UTN type the check type is taken from a static field of
                            // EditMessageFragmentCreateVisitITN. If that field is null, checkType
                            // stays "000".
                            if(EditMessageFragmentCreateVisitITN.SelectedCheckType != null) {
								checkType = EditMessageFragmentCreateVisitITN.SelectedCheckType.getID();
							}
                        }
					}

					XMLCreationAK xmlCreation = new XMLCreationAK();
					String request = "";
					if(!checkType.equals("000")){
						request = xmlCreation.createGetCheckListStructureWithTypeRequest(checkType);
					}
					Log.e(TAG, "request \n " + request);
					String response = HttpHelper.sendRequest("https://1c.service.example/upp_services/ws/archiveclientnew", request);
					Log.e(TAG, "response \n " + response);

					// The list is cleared before parsing. If parsing throws after the clear, the
					// exception is logged and the list stays empty, and doOnPostExecute then shows
					// an empty list.
					checkListItems.clear();
					checkListItems.addAll(xmlCreation.parseGetCheckListStructureResponse(response));

				} catch (Exception e){
					Helper.logException(e);
				}
			}
			@Override
			protected void doOnPostExecute() {
				try {
					// Saved positions from the arguments are copied onto the freshly fetched
					// structure so that earlier answers survive a reload.
					if (savedCheckListItems != null) {
						mergeCheckList(checkListItems, savedCheckListItems);
					}

					mCheckListView.setItems(checkListItems);

					// The flat list is built from what the grouped view reports after setItems,
					// keeping only items whose isGroup() is false.
					for (CheckListItem item: mCheckListView.getItems()) {
						if(!item.isGroup()) {
							mCheckListItemsWithoutGroup.add(item);
						}
					}
					mCheckListViewWithoutGroup.setItems(mCheckListItemsWithoutGroup);

				} catch (Exception e) {
					Log.e(TAG, "e " + e);
				}
			}
		};
		mAsyncTask.execute();
	}



    /**
     * Compares by year first and then by day of year, ignoring the time of day. For example, day
     * 365 of one year against day 1 of the next year gives true through the year test.
     */
    private boolean isDayBefore(GregorianCalendar c1, GregorianCalendar c2) {
        return c1.get(Calendar.YEAR) < c2.get(Calendar.YEAR) || (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.DAY_OF_YEAR) < c2.get(Calendar.DAY_OF_YEAR));
    }

    /**
     * Returns false before the view exists, and true when the main layout is hidden. Otherwise it
     * checks the list that matches the checkbox, and the first rule broken shows a warning dialog
     * and returns false.
     */
    public boolean isValid() {
        if (_view != null) {
            GregorianCalendar today = new GregorianCalendar();
            today.set(Calendar.HOUR, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);

            if (mainLayout.getVisibility() == View.GONE) {
                return true;
            }

            // проверки по чеклистам
			if(!(_checkboxNoBrigade.isChecked())) {
				// An empty list is treated as a failed load, and the warning asks the user to
				// check the internet connection.
				if (mCheckListView.getItems().size() == 0) {
					Helper.showWarningDialog(getContext(), "Форма АС недоступна, проверьте соединение с интернетом");
					return false;
				}

				// Two rules apply. A group marked as used requires every item whose parent id
				// equals the group id to be used, and a non-group item with an empty parent id
				// must be used. Children of unused groups are never checked.
				for (CheckListItem checkListItem : mCheckListView.getItems()) {
					if (checkListItem.isGroup() && checkListItem.isUsing()) {
						// группа используется. Проверим позиции
						for (CheckListItem item : mCheckListView.getItems()) {
							if (item.getParentId().equals(checkListItem.getId())) {
								if (!item.isUsing()) {
									// в группе есть неиспользуемая позиция. Это недопустимо
									Helper.showWarningDialog(getContext(), Html.fromHtml("Группа позиций <i>\"" + checkListItem.getName() + "\"</i> используется, но позиция <i>\"" + item.getName() + "\"</i> не используется "));
									return false;
								}
							}
						}
					}
					else if (!checkListItem.isGroup() && checkListItem.getParentId().isEmpty() && !checkListItem.isUsing()) {
						Helper.showWarningDialog(getContext(), Html.fromHtml("Позиция <i>\"" + checkListItem.getName() + "\"</i> не используется "));
						return false;
					}
				}
			}

			else {
				// проверки по чеклистам
				if (mCheckListViewWithoutGroup.getItems().size() == 0) {
					Helper.showWarningDialog(getContext(), "Форма АС недоступна, проверьте соединение с интернетом");
					return false;
				}

				for (CheckListItem checkListItem : mCheckListViewWithoutGroup.getItems()) {
					if (checkListItem.isGroup() && checkListItem.isUsing()) {
						// группа используется. Проверим позиции
						for (CheckListItem item : mCheckListViewWithoutGroup.getItems()) {
							if (item.getParentId().equals(checkListItem.getId())) {
								if (!item.isUsing()) {
									// в группе есть неиспользуемая позиция. Это недопустимо
									Helper.showWarningDialog(getContext(), Html.fromHtml("Группа позиций <i>\"" + checkListItem.getName() + "\"</i> используется, но позиция <i>\"" + item.getName() + "\"</i> не используется "));
									return false;
								}
							}
						}
					}
					else if (!checkListItem.isGroup() && checkListItem.getParentId().isEmpty() && !checkListItem.isUsing()) {
						Helper.showWarningDialog(getContext(), Html.fromHtml("Позиция <i>\"" + checkListItem.getName() + "\"</i> не используется "));
						return false;
					}
				}
			}

            return true;
        }
        return false;
    }

    /**
     * Formats the date as yyyy-MM-dd, the same pattern the bundle dates are parsed with, so a
     * saved value reads back to the same day.
     */
    public String getDateHandoutIl() {
        return _dateOutputFormat.format(_dateHandoutIl.getTime());
    }

    public String getDateHandoutCp() {
        return _dateOutputFormat.format(_dateHandoutCp.getTime());
    }

    public boolean isNoBrigade() {
        return _checkboxNoBrigade.isChecked();
    }

	/**
	 * Chooses the list by the grouped view's visibility rather than by reading the checkbox
	 * directly.
	 */
	public List<CheckListItem> getCheckList() {
		return mCheckListView.getVisibility() == View.VISIBLE ? mCheckListView.getItems() : mCheckListViewWithoutGroup.getItems();
	}

	/**
	 * Each item in `to` takes four fields from the first item in `from` with an equal id, then
	 * stops searching. Items with no match keep their fetched values, and items in `from` with no
	 * match are ignored.
	 */
	private void mergeCheckList(List<CheckListItem> to, List<CheckListItem> from){
        for (CheckListItem itemTo : to) {
            for (CheckListItem itemFrom : from) {
                if (itemTo.getId().equals(itemFrom.getId())) {
                    itemTo.setChecked(itemFrom.isChecked());
					itemTo.setUsing(itemFrom.isUsing());
					itemTo.setQty(itemFrom.getQty());
					itemTo.setComment(itemFrom.getComment());
					break;
				}
			}
		}
	}



}
