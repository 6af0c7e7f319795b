/*
 * A fragment that drives one tab of a visit form. The user picks a checklist type fetched over
 * SOAP, and that type's positions are then fetched and shown in a CheckListViewITN. The tab also
 * gathers three ratings from a fixed four-item list, an on-object yes/no answer with a
 * brigadir-or-prorab choice, a project-code date and time, a business unit and a final flag.
 * onCreateView builds the view once and restores every value from the fragment arguments; the
 * checklist is restored through two chained async tasks, each sending a request and then using the
 * result. selectCheckType is the hub that both the restore path and the picker dialog go through:
 * it stores the type in the static SelectedCheckType and, through the static tabs adapter of
 * EditMessageFragmentCreateVisit, shows or hides layouts in sibling tabs 0, 2, 3 and 4. Other code
 * reads the results through the public getters and checks them with isValid or isValidSpecial.
 */
package ru.torledex.rszone.fragments;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import ru.torledex.rszone.Helper;
import ru.torledex.rszone.HttpHelper;
import ru.torledex.rszone.R;
import ru.torledex.rszone.RunningParams;
import ru.torledex.rszone.XMLCreationAK;
import ru.torledex.rszone.components.CheckListViewITN;
import ru.torledex.rszone.components.ListSelectDialog;
import ru.torledex.rszone.data.BusinesUnit;
import ru.torledex.rszone.data.CheckListItem;
import ru.torledex.rszone.data.CheckListTypeITN;
import ru.torledex.rszone.data.Contract;
import ru.torledex.rszone.data.QualityControl;
import ru.torledex.rszone.tasks.MaskDateEditText;
import ru.torledex.rszone.tasks.SimpleAsyncTask;

public class EditMessageFragmentCreateVisitITN extends Fragment {

    /**
     * Log tag for this class's messages; the header branch of the checklist picker writes the same
     * literal directly instead of using this field.
     */
    private final String TAG = "AK_EDIT_FMT_CREATE_ITN";

    /**
     * Both handout calendars start at the moment the fragment is constructed. onCreateView
     * overwrites them only when the "dateInfoList" or "dateCorpLetter" argument parses as
     * yyyy-MM-dd, so on a missing or bad argument the getters report the construction date.
     */
    private final GregorianCalendar _dateHandoutIl = new GregorianCalendar();
    private final GregorianCalendar _dateHandoutCp = new GregorianCalendar();
    private Button _selectCheckListTypeButton;
    /**
     * Static, so one value is shared by every instance and read by the structure requests built in
     * the async tasks. onCreate resets it to null. The restore path first puts an ID-only stub
     * here, and selectCheckType later replaces it with the full fetched object.
     */
    public static CheckListTypeITN SelectedCheckType = null;
    /**
     * Set only by selectCheckType and never cleared. Both isValid and isValidSpecial refuse to
     * pass while it is false.
     */
    private boolean isCheckListSelected = false;
    /**
     * Set by selectBusinesUnit and cleared by selectCheckType whenever the chosen type does not
     * use a business unit. isValidSpecial requires it for the business-unit checklist types.
     */
    private boolean isBusinessUnitSelected = false;
    private LinearLayout mBusinesUnitLayout;
    private BusinesUnit mSelectedBusinessUnit = null;
    private Button mSelectBusinessUnitTypeButton;

    private Button mCodeButton;
    /**
     * Null until a time is confirmed in the code dialog or restored from the "CodeProject"
     * argument. getCode returns "" while it is null.
     */
    private Calendar mCodeCalendar;
    /**
     * Display format for the code button; the dialog always sets seconds to zero, so a typed
     * "31.12.2017 23:59" shows as "31.12.2017 23:59:00".
     */
    private final SimpleDateFormat mCodeCalendarFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    /**
     * Exchange format used both to parse the "CodeProject" argument and to produce getCode, e.g.
     * "2017-12-31T23:59:00".
     */
    private final SimpleDateFormat mCodeDateOutputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    private Button mSpeedButton;
    private Button mQualityButton;
    private Button mCultureButton;
    RelativeLayout mBrigadirProrabLayout;
    /**
     * Three-state value: 0 means neither yes nor no is chosen (initial, or no "CheckOnTheObject"
     * argument), 1 means yes, 2 means no. isValid rejects 0 and, for 1, also demands brigadir or
     * prorab.
     */
    private int mCheckBoxOnObject = 0;
    /**
     * The brigadir and prorab flags are kept opposite to each other by the restore code and by the
     * two checkbox listeners.
     */
    private boolean mCheckBoxBrigadir = false;
    private boolean mCheckBoxProrab = false;
    private LinearLayout mCheckListITNMoreLayout;

    private CheckListViewITN _checkListView;

    private AppCompatCheckBox _checkboxNoBrigade;
    private AppCompatCheckBox _checkboxFinal;

    /**
     * The three chosen ratings. A special checklist (contract "000" or one of the listed type IDs)
     * sets all three to a placeholder with ID "0", so the getters then return "0" instead of "".
     */
    private QualityControl mSpeedQualityControl;
    private QualityControl mQualityQualityControl;
    private QualityControl mCultureQualityControl;

    /**
     * Public flag set true for contract "000" or for a type in selectCheckType's first ID set, and
     * false for any other selected type.
     */
    public boolean isSpecialCheckList = false;

    /**
     * Filled with the four ratings in onCreateView. Because the _view guard runs that setup only
     * once per instance, the list is filled only once. The rating dialogs map the clicked position
     * straight into this list, so its order must match the order shown.
     */
    private List<QualityControl> mQualityControlList = new ArrayList<QualityControl>();

    /**
     * Clears the shared static type on every new instance, so a new form does not start with the
     * checklist type chosen in an earlier one.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SelectedCheckType = null;
    }

    /**
     * Builds the tab on the first call only and returns the cached _view afterwards, so widget
     * state and fields survive later calls. getArguments() must be non-null: the bundle is read
     * throughout without a null check.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (_view == null) {
            _view = inflater.inflate(R.layout.fragment_edit_message_create_visit_as, container, false);
            Bundle bundle = getArguments();

            // These three texts from the inflated layout do not apply to this tab and are hidden;
            // the ITN-only block is shown instead.
            TextView mTextInfo = (TextView) _view.findViewById(R.id.check_information_text);
            mTextInfo.setVisibility(View.GONE);
            TextView mPaperText = (TextView) _view.findViewById(R.id.check_paper_text);
            mPaperText.setVisibility(View.GONE);
            TextView mCheckListText = (TextView) _view.findViewById(R.id.check_ch_list_text);
            mCheckListText.setVisibility(View.GONE);
            mCheckListITNMoreLayout = (LinearLayout) _view.findViewById(R.id.checklist_itn_more_layout);
            mCheckListITNMoreLayout.setVisibility(View.VISIBLE);

            mSpeedButton = (Button) _view.findViewById(R.id.fragment_edit_text_speed);
            mQualityButton = (Button) _view.findViewById(R.id.fragment_edit_text_quality);
            mCultureButton = (Button) _view.findViewById(R.id.fragment_edit_text_culture);
            mCodeButton = (Button) _view.findViewById(R.id.fragment_edit_text_code_project);

            // The four rating choices carry IDs "1" to "4". Those IDs are what the getters return
            // and what the "Speed", "Culture" and "Quality" arguments are matched against.
            QualityControl mQualityControl0 = new QualityControl();
            mQualityControl0.setID("1");
            mQualityControl0.setName("Неудовлетворительно (1)");

            QualityControl mQualityControl1 = new QualityControl();
            mQualityControl1.setID("2");
            mQualityControl1.setName("Удолетворительно (2)");

            QualityControl mQualityControl2 = new QualityControl();
            mQualityControl2.setID("3");
            mQualityControl2.setName("Хорошо (3)");

            QualityControl mQualityControl3 = new QualityControl();
            mQualityControl3.setID("4");
            mQualityControl3.setName("Отлично (4)");

            mQualityControlList.add(mQualityControl0);
            mQualityControlList.add(mQualityControl1);
            mQualityControlList.add(mQualityControl2);
            mQualityControlList.add(mQualityControl3);

            // Restores each rating by ID match. For example, Speed="3" selects the third entry and
            // the speed button shows its name. An argument that matches no ID, or is absent,
            // leaves that button untouched.
            for (QualityControl value : mQualityControlList) {
                if(bundle.getString("Speed")!=null){
                    if(value.getID().equals(bundle.getString("Speed"))){
                        selectSpeed(value);
                    }
                }
                if(bundle.getString("Culture")!=null){
                    if(value.getID().equals(bundle.getString("Culture"))){
                        selectCulture(value);
                    }
                }
                if (bundle.getString("Quality") != null) {
                    if (value.getID().equals(bundle.getString("Quality"))) {
                        selectQuality(value);
                    }
                }
            }

            mSpeedButton.setOnClickListener(onSelectSpeed);
            mQualityButton.setOnClickListener(onSelectQuality);
            mCultureButton.setOnClickListener(onSelectCulture);

            final AppCompatCheckBox switchPositionYes = (AppCompatCheckBox) _view.findViewById(R.id.fragment_edit_position_checkbox_yes);
            final AppCompatCheckBox switchPositionNo = (AppCompatCheckBox) _view.findViewById(R.id.fragment_edit_position_checkbox_no);

            final AppCompatCheckBox switchPositionBrigadir = (AppCompatCheckBox) _view.findViewById(R.id.fragment_edit_position_checkbox_brigadir);
            final AppCompatCheckBox switchPositionProrab = (AppCompatCheckBox) _view.findViewById(R.id.fragment_edit_position_checkbox_prorab);

            mBrigadirProrabLayout = (RelativeLayout) _view.findViewById(R.id.fragment_edit_layout_brigadir);
            mBrigadirProrabLayout.setVisibility(View.GONE);

            // Contract ID "000" marks a special case. It hides the brigadir/prorab layout of tab 0
            // (cast to EditMessageFragmentCreateVisitData, so the adapter's item order must match)
            // and this tab's extra ITN block, and it fills the ratings with the "0" placeholder so
            // validation does not ask for them.
            if(bundle.getParcelable("contract") != null) {
                Contract mContract = bundle.getParcelable("contract");
                if (mContract.getID().equals("000")) {
                    final EditMessageFragmentCreateVisitData fragment1 = (EditMessageFragmentCreateVisitData) EditMessageFragmentCreateVisit.fragmentCreateVisitITNTabsAdapter.getItem(0);
                    final EditMessageFragmentCreateVisitAS fragment2 = (EditMessageFragmentCreateVisitAS) EditMessageFragmentCreateVisit.fragmentCreateVisitITNTabsAdapter.getItem(2);
                    final EditMessageFragmentCreateVisitFiles fragment3 = (EditMessageFragmentCreateVisitFiles) EditMessageFragmentCreateVisit.fragmentCreateVisitITNTabsAdapter.getItem(3);
                    fragment1.prorabBrigadirLayout.setVisibility(View.GONE);
                    mCheckListITNMoreLayout.setVisibility(View.GONE);
                    isSpecialCheckList = true;
                    QualityControl mQualityControlNull = new QualityControl();
                    mQualityControlNull.setID("0");
                    mQualityQualityControl = mQualityControlNull;
                    mCultureQualityControl = mQualityControlNull;
                    mSpeedQualityControl = mQualityControlNull;
                }
            }

            // Restores the on-object answer: "1" means yes and any other non-null value means no.
            // The listeners are registered further down, so these setChecked calls notify nothing,
            // which is why mCheckBoxOnObject and the layout visibility are set by hand here. Both
            // blocks reach the same end state, e.g. "2" gives no checked, yes unchecked, layout
            // gone and state 2.
            boolean hasble_frag_1_if = true;
            boolean hasble_frag_2_if = false;
            if(bundle.getString("CheckOnTheObject")!= null) {
                if (bundle.getString("CheckOnTheObject").equals("1")) {
                    hasble_frag_1_if = true;
                    hasble_frag_2_if = false;
                } else {
                    hasble_frag_1_if = false;
                    hasble_frag_2_if = true;
                }
                switchPositionYes.setChecked(hasble_frag_1_if);
                if (switchPositionYes.isChecked()) {
                    mBrigadirProrabLayout.setVisibility(View.VISIBLE);
                    switchPositionNo.setChecked(false);
                    mCheckBoxOnObject = 1;
                } else {
                    mCheckBoxOnObject = 2;
                    switchPositionNo.setChecked(true);
                    mBrigadirProrabLayout.setVisibility(View.GONE);
                }

                switchPositionNo.setChecked(hasble_frag_2_if);
                if (switchPositionNo.isChecked()) {
                    mCheckBoxOnObject = 2;
                    switchPositionYes.setChecked(false);
                    mBrigadirProrabLayout.setVisibility(View.GONE);
                } else {
                    mCheckBoxOnObject = 1;
                    switchPositionYes.setChecked(true);
                    mBrigadirProrabLayout.setVisibility(View.VISIBLE);
                }
                // Brigadir/prorab are restored only for an on-object "1". The prorab read runs
                // second, so it decides the result: if its key is true, prorab is chosen;
                // otherwise brigadir is chosen, since getBoolean returns false for a missing key.
                if (bundle.getString("CheckOnTheObject").equals("1")) {
                    switchPositionBrigadir.setChecked(bundle.getBoolean("isProvidedBrigadir"));
                    if (switchPositionBrigadir.isChecked()) {
                        switchPositionProrab.setChecked(false);
                        mCheckBoxBrigadir = true;
                        mCheckBoxProrab = false;
                    } else {
                        switchPositionProrab.setChecked(true);
                        mCheckBoxBrigadir = false;
                        mCheckBoxProrab = true;
                    }

                    switchPositionProrab.setChecked(bundle.getBoolean("isProvidedProrab "));
                    if (switchPositionProrab.isChecked()) {
                        switchPositionBrigadir.setChecked(false);
                        mCheckBoxBrigadir = false;
                        mCheckBoxProrab = true;
                    } else {
                        switchPositionBrigadir.setChecked(true);
                        mCheckBoxBrigadir = true;
                        mCheckBoxProrab = false;
                    }
                }
            } else {
                // Without the argument both boxes stay unchecked and mCheckBoxOnObject stays 0, so
                // isValid will report the field as unset.
                switchPositionYes.setChecked(false);
                switchPositionNo.setChecked(false);
            }

            // Yes and no act as a radio pair. CompoundButton only notifies on a real state change,
            // so the ping-pong stops after one hop: unchecking yes checks no, and no's listener
            // then tries to uncheck yes, which is already unchecked. Both end with state 2 and the
            // layout hidden.
            switchPositionYes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (switchPositionYes.isChecked()) {
                        switchPositionNo.setChecked(false);
                        mBrigadirProrabLayout.setVisibility(View.VISIBLE);
                        mCheckBoxOnObject = 1;
                    } else {
                        switchPositionNo.setChecked(true);
                        mBrigadirProrabLayout.setVisibility(View.GONE);
                        mCheckBoxOnObject = 2;
                    }
                }
            });
            switchPositionNo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (switchPositionNo.isChecked()) {
                        switchPositionYes.setChecked(false);
                        mBrigadirProrabLayout.setVisibility(View.GONE);
                        mCheckBoxOnObject = 2;
                    } else {
                        switchPositionYes.setChecked(true);
                        mBrigadirProrabLayout.setVisibility(View.VISIBLE);
                        mCheckBoxOnObject = 1;
                    }
                }
            });

            // Same pairing for brigadir and prorab: unchecking one checks the other, so once the
            // user touches either box, exactly one flag is true.
            switchPositionBrigadir.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (switchPositionBrigadir.isChecked()) {
                        switchPositionProrab.setChecked(false);
                        mCheckBoxBrigadir = true;
                        mCheckBoxProrab = false;
                    } else {
                        switchPositionProrab.setChecked(true);
                        mCheckBoxBrigadir = false;
                        mCheckBoxProrab = true;
                    }
                }
            });
            switchPositionProrab.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (switchPositionProrab.isChecked()) {
                        switchPositionBrigadir.setChecked(false);
                        mCheckBoxBrigadir = false;
                        mCheckBoxProrab = true;
                    } else {
                        switchPositionBrigadir.setChecked(true);
                        mCheckBoxBrigadir = true;
                        mCheckBoxProrab = false;
                    }
                }
            });

            // The handout date views are hidden but still filled below, and their calendars still
            // feed getDateHandoutIl and getDateHandoutCp.
            final TextView editDateHandoutIl = (TextView) _view.findViewById(R.id.edit_handout_information_list);
            editDateHandoutIl.setVisibility(View.GONE);
            final TextView editDateHandoutCp = (TextView) _view.findViewById(R.id.edit_handout_corporate_paper);
            editDateHandoutCp.setVisibility(View.GONE);

            //Загружаем список чек-листов ITN
            _selectCheckListTypeButton = (Button) _view.findViewById(R.id.set_check_list_type);
            // The type button opens the async picker. The business unit block starts hidden, and
            // only selectCheckType reveals it, for the types that need it.
            _selectCheckListTypeButton.setVisibility(View.VISIBLE);
            _selectCheckListTypeButton.setOnClickListener(onSelectCheckListType);
            mBusinesUnitLayout = (LinearLayout) _view.findViewById(R.id.edit_message_crate_visit_business_unit_layout);
            mBusinesUnitLayout.setVisibility(View.GONE);
            mSelectBusinessUnitTypeButton = (Button) _view.findViewById(R.id.set_business_unit_type);
            mSelectBusinessUnitTypeButton.setOnClickListener(onSelectBusinessUnitType);

            _checkListView = (CheckListViewITN) _view.findViewById(R.id.expandable_checklistITN);

            //Не выявлено бригад
            _checkboxNoBrigade = (AppCompatCheckBox) _view.findViewById(R.id.checkbox_no_brigade);
            // The no-brigade box is hidden, yet its state is still restored from "isNoBrigade" and
            // still skips the position checks in both validators.
            _checkboxNoBrigade.setVisibility(View.GONE);

            // The final flag defaults to false when "isFinal" is missing.
            _checkboxFinal = (AppCompatCheckBox) _view.findViewById(R.id.checkbox_final);
            _checkboxFinal.setVisibility(View.VISIBLE);
            _checkboxFinal.setChecked(bundle.getBoolean("isFinal"));

            View view_dialog = View.inflate(RunningParams.getMainContext(), R.layout.date_time_picker_dialog, null);
            final AlertDialog alertDatePickerDialog = new AlertDialog.Builder(getActivity()).create();
            // One text dialog and its view are built here and reused on every tap of the code
            // button; each tap sets the same view again and replaces the OK and clear listeners.
            final View dialogTextView = View.inflate(RunningParams.getMainContext(), R.layout.date_time_textfield_dialog, null);
            final AlertDialog alertTextViewDialog = new AlertDialog.Builder(getActivity()).create();

            EditText editText = (EditText) dialogTextView.findViewById(R.id.date_time_textfield_dialog_maintext);
            // The mask is attached once to the dialog's edit text; clearData on every open empties
            // what was typed the previous time.
            final MaskDateEditText maskedit = new MaskDateEditText(editText);

            maskedit.MaskEdit();

            mCodeButton.setOnClickListener(new View.OnClickListener() {
                @RequiresApi(api = Build.VERSION_CODES.N)
                @Override
                public void onClick(View view) {
                    alertTextViewDialog.setView(dialogTextView);
                    alertTextViewDialog.show();
                    maskedit.clearData();

                    final TextView mainText = (TextView) dialogTextView.findViewById(R.id.date_time_textfield_dialog_maintext);
                    // Posts a synthetic down/up touch at (0,0) on the field 10 ms later, after
                    // show() has returned, so the tap lands on a field already inside the shown
                    // dialog. Any exception from the dispatch is ignored.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mainText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                                mainText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                            } catch (Exception e) {
                            }
                        }
                    }, 10);

                    // Splits the text on a space, then the date part on "." and the time part on
                    // ":". For example, "31.12.2017 23:59" gives day 31, month 12, year 2017, hour
                    // 23 and minute 59. A missing part or a non-number throws, which lands in the
                    // catch and shows the generic format toast. The finally block closes the
                    // dialog on every outcome.
                    dialogTextView.findViewById(R.id.date_time_textfield_dialog_ok).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                String dateAndTime = String.valueOf(mainText.getText());
                                String[] arrayDateAndTime = dateAndTime.split(" ");

                                String date = arrayDateAndTime[0];
                                String[] arrayDate = date.split("\\.");
                                String year = arrayDate[2];
                                String month = arrayDate[1];
                                String day = arrayDate[0];

                                String time = arrayDateAndTime[1];
                                String[] arrayTime = time.split(":");
                                String hour = arrayTime[0];
                                String min = arrayTime[1];

                                // Range checks run in order: day 1–31, month 1–12, year 1900–2100,
                                // hour up to 23, minute up to 59. The first failure shows a toast
                                // naming that field and keeps the previously chosen code. Day is
                                // not checked against the month's length here.
                                if (Integer.parseInt(day) > 31 || Integer.parseInt(day) == 0) {
                                    Toast.makeText(RunningParams.getMainContext(), "Ошибка в значение: день. Правильный формат 31-12-2017 23:59", Toast.LENGTH_LONG).show();
                                    Toast.makeText(RunningParams.getMainContext(), "Ошибка в значение: день. Правильный формат 31-12-2017 23:59", Toast.LENGTH_LONG).show();
                                } else if (Integer.parseInt(month) > 12 || Integer.parseInt(month) == 0) {
                                    Toast.makeText(RunningParams.getMainContext(), "Ошибка в значение: месяц. Правильный формат 31-12-2017 23:59", Toast.LENGTH_LONG).show();
                                    Toast.makeText(RunningParams.getMainContext(), "Ошибка в значение: месяц. Правильный формат 31-12-2017 23:59", Toast.LENGTH_LONG).show();
                                } else if (Integer.parseInt(year) > 2100 || Integer.parseInt(year) < 1900) {
                                    Toast.makeText(RunningParams.getMainContext(), "Ошибка в значение: год. Правильный формат 31-12-2017 23:59", Toast.LENGTH_LONG).show();
                                    Toast.makeText(RunningParams.getMainContext(), "Ошибка в значение: год. Правильный формат 31-12-2017 23:59", Toast.LENGTH_LONG).show();
                                } else if (Integer.parseInt(hour) > 23) {
                                    Toast.makeText(RunningParams.getMainContext(), "Ошибка в значение: час. Правильный формат 31-12-2017 23:59", Toast.LENGTH_LONG).show();
                                    Toast.makeText(RunningParams.getMainContext(), "Ошибка в значение: час. Правильный формат 31-12-2017 23:59", Toast.LENGTH_LONG).show();
                                } else if (Integer.parseInt(min) > 59) {
                                    Toast.makeText(RunningParams.getMainContext(), "Ошибка в значение: минуты. Правильный формат 31-12-2017 23:59", Toast.LENGTH_LONG).show();
                                    Toast.makeText(RunningParams.getMainContext(), "Ошибка в значение: минуты. Правильный формат 31-12-2017 23:59", Toast.LENGTH_LONG).show();
                                } else {
                                    // Calendar months are zero-based, hence month - 1; seconds are
                                    // fixed at 0. Because the calendar is non-lenient, getTime
                                    // throws for an impossible date such as "31.02.2017 10:00",
                                    // which passes the range checks above but ends in the catch
                                    // with the generic toast.
                                    GregorianCalendar codeCalendar = new GregorianCalendar(Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(day), Integer.parseInt(hour), Integer.parseInt(min), 0);
                                    codeCalendar.setLenient(false);
                                    String time_date = mCodeCalendarFormat.format(codeCalendar.getTime());
                                    mCodeCalendar = codeCalendar;
                                    mCodeButton.setText(time_date);
                                }
                            } catch (Exception ex) {
                                Helper.logException(ex);
                                Toast.makeText(RunningParams.getMainContext(), "Неверный формат даты или времени.", Toast.LENGTH_LONG).show();
                            } finally {
                                alertTextViewDialog.dismiss();
                            }
                        }
                    });
                    // Clear only empties the mask and leaves the dialog open.
                    dialogTextView.findViewById(R.id.date_time_textfield_dialog_clear).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            maskedit.clearData();
                        }
                    });


                }
            });

            // Dates arrive as yyyy-MM-dd; a parse failure is logged and the calendar keeps its
            // construction time.
            String dateIl = bundle.getString("dateInfoList");
            if (dateIl != null) {
                try {
                    _dateHandoutIl.setTime(_dateOutputFormat.parse(dateIl));
                } catch (Exception e) {
                    Helper.logException(e);
                }
            }

            String dateCp = bundle.getString("dateCorpLetter");
            if(dateCp != null) {
                try {
                    _dateHandoutCp.setTime(_dateOutputFormat.parse(dateCp));
                } catch (Exception e) {
                    Helper.logException(e);
                }
            }

            // Shown as dd.MM.yyyy, e.g. a stored "2017-12-31" displays as "31.12.2017".
            editDateHandoutIl.setText(_dateShowFormat.format(_dateHandoutIl.getTime()));
            editDateHandoutCp.setText(_dateShowFormat.format(_dateHandoutCp.getTime()));

            // The business unit is restored before the checklist type. When the async restore
            // later calls selectCheckType with a type that does not use a business unit, that call
            // clears the unit again.
            BusinesUnit businesUnit = bundle.getParcelable("BusinesUnit");
            if (businesUnit != null) {
                selectBusinesUnit(businesUnit);
            }
            Boolean isNoBrigade = bundle.getBoolean("isNoBrigade", false);
            _checkboxNoBrigade.setChecked(isNoBrigade);

            // mCodeCalendar is assigned only after a successful parse, so a malformed
            // "CodeProject" leaves it null and getCode returns "".
            if(bundle.getString("CodeProject")!= null){
                try {
                    Date mDate = mCodeDateOutputFormat.parse(bundle.getString("CodeProject"));
                    mCodeCalendar = new GregorianCalendar();
                    mCodeCalendar.setTime(mDate);
                    String time_date = mCodeCalendarFormat.format(mCodeCalendar.getTime());
                    mCodeButton.setText(time_date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            // Restores the checklist type with an ID-only stub, then fetches the full type list.
            // The second task, which loads the positions, is started from the first task's post
            // step, so the structure request sees the full type set by selectCheckType. If no
            // fetched type matches the ID, the stub stays in place and isCheckListSelected stays
            // false.
            if(bundle.getString("checkListTypeID")!= null){
                bundle.getParcelableArrayList("positionsITN");
                SelectedCheckType = new CheckListTypeITN();
                SelectedCheckType.setID(bundle.getString("checkListTypeID"));
                new SimpleAsyncTask(getContext(), true) {
                    final List<CheckListTypeITN> typeCheckList = new ArrayList<>();

                    @Override
                    protected void asyncWork() {
                        try {
                            XMLCreationAK xml = new XMLCreationAK();

                            String request = xml.getCheckListTypeRequest();
                            String response = HttpHelper.sendRequest("https://soap.backend.example/ws/archiveclientnew", request);
                            // On any failure the exception is logged and the list stays empty, so
                            // the post step matches nothing.
                            typeCheckList.addAll(xml.parseGetTypeListResponse(response));
                        } catch (Exception e) {
                            Helper.logException(e);
                        }
                    }

                    @Override
                    protected void doOnPreExecute() {

                    }

                    @Override
                    protected void doOnPostExecute() {
                        //Получаем список чек-листов и определяет текущий чек-лист
                        try {
                            // This list comes straight from the parser with no header rows, so
                            // every entry is a real type and can be matched by ID.
                            for (CheckListTypeITN selectedlist : typeCheckList) {
                                if(selectedlist.getID().equals(SelectedCheckType.getID())){
                                    selectCheckType(selectedlist);
                                }
                            }

                            // Positions saved in the arguments are merged by ID into whatever
                            // structure the server returns.
                            List<CheckListItem> savedCheckListItems = getArguments().getParcelableArrayList("positionsITN");
                            //Загружаем список позиций ITN
                            new SimpleAsyncTask(getContext(), true) {
                                // The second request uses SelectedCheckType as selectCheckType
                                // left it just before this task was created.
                                final List<CheckListItem> checkListItems = new ArrayList<>();

                                @Override
                                protected void asyncWork() {
                                    try {
                                        XMLCreationAK xml = new XMLCreationAK();

                                        String request = xml.createGetCheckListITNStructureRequest(SelectedCheckType);

                                        Log.e(TAG, "request \n " + request);

                                        String response = HttpHelper.sendRequest("https://soap.backend.example/ws/archiveclientnew", request);

                                        Log.e(TAG, "response \n " + response);

                                        // Cleared before filling, so the list holds only this
                                        // response's positions.
                                        checkListItems.clear();
                                        checkListItems.addAll(xml.parseGetCheckListStructureResponse(response));
                                    } catch (Exception e) {
                                        Helper.logException(e);
                                    }
                                }

                                @Override
                                protected void doOnPreExecute() {

                                }

                                @Override
                                protected void doOnPostExecute() {
                                    try {
                                        // Without saved positions the server defaults are shown as
                                        // they are; otherwise mergeCheckList copies the saved
                                        // state onto matching IDs first.
                                        if (savedCheckListItems != null) {
                                            mergeCheckList(checkListItems, savedCheckListItems);
                                        }
                                        // The old items are removed before the new set is handed
                                        // to the view, so switching types does not mix the two
                                        // structures.
                                        _checkListView.removeItems();
                                        _checkListView.setItems(checkListItems);
                                    } catch (Exception e) {
                                        Log.e(TAG, "e " + e);
                                    }
                                }
                            }.execute();
                        } catch (Exception e) {
                            Log.e(TAG, "e " + e);
                        }
                    }
                }.execute();
            }
        }
        return _view;
    }

    //Установка выбранной скорости
    public void selectSpeed(QualityControl speed) {
        // Used by the restore loop and the speed dialog. It needs mSpeedButton to be found already
        // and the fragment to be attached, since getContext supplies the text color.
        mSpeedQualityControl = speed;
        mSpeedButton.setText(mSpeedQualityControl.getName());
        mSpeedButton.setTextColor(ContextCompat.getColor(getContext(), R.color.text));
    }
    //Геттер метод для получения ID скорости
    public String getSelectedSpeed() {
        // Returns "" when nothing is chosen, "0" for the special placeholder, and otherwise "1" to
        // "4".
        return mSpeedQualityControl != null ? mSpeedQualityControl.getID() : "";
    }
    //Установка выбранного качества
    public void selectQuality(QualityControl quality) {
        // Same pattern as selectSpeed, for the quality button.
        mQualityQualityControl = quality;
        mQualityButton.setText(mQualityQualityControl.getName());
        mQualityButton.setTextColor(ContextCompat.getColor(getContext(), R.color.text));
    }
    //Геттер метод для получения ID Качества
    public String getSelectedQuality() {
        // Same result range as getSelectedSpeed: "", "0", or "1" to "4".
        return mQualityQualityControl != null ? mQualityQualityControl.getID() : "";
    }
    //Установка выбранной культуры
    public void selectCulture(QualityControl culture) {
        // Same pattern as selectSpeed, for the culture button.
        mCultureQualityControl = culture;
        mCultureButton.setText(mCultureQualityControl.getName());
        mCultureButton.setTextColor(ContextCompat.getColor(getContext(), R.color.text));
    }
    //Геттер метод для получения ID Культуры
    public String getSelectedCulture() {
        // Same result range as getSelectedSpeed: "", "0", or "1" to "4".
        return mCultureQualityControl != null ? mCultureQualityControl.getID() : "";
    }

    //Геттер метод получения чек бокса обнаружения на объекте
    public String getCheckBoxOnObject() {
        // Returns "0", "1" or "2" with the meanings given on mCheckBoxOnObject.
        return String.valueOf(mCheckBoxOnObject);
    }
    //Геттер метод получения значения чек бокса обнаружения Бригадир
    public boolean getCheckBoxBrigadir() {
        return mCheckBoxBrigadir;
    }
    //Геттер метод получения значения чек бокса обнаружения Прораб
    public boolean getCheckBoxProrab() {
        return mCheckBoxProrab;
    }
    //Геттер метод получения кода проекта
    public String getCode() {
        // Formats the chosen time for sending, e.g. a dialog entry "31.12.2017 23:59" becomes
        // "2017-12-31T23:59:00"; returns "" when none is set.
        return mCodeCalendar != null ? mCodeDateOutputFormat.format(mCodeCalendar.getTime()) : "";
    }

    /**
     * Declared below their first use, but instance initializers run when the fragment is
     * constructed, so both formats exist before onCreateView parses or shows any date.
     */
    private final SimpleDateFormat _dateShowFormat = new SimpleDateFormat("dd.MM.yyyy");
    private final SimpleDateFormat _dateOutputFormat = new SimpleDateFormat("yyyy-MM-dd");

    //Выбор скорости по нажатию на кнопку
    private final View.OnClickListener onSelectSpeed = new View.OnClickListener() {
        // Lists the rating names. The clicked position indexes mQualityControlList directly, e.g.
        // position 0 selects ID "1".
        @Override
        public void onClick(View v) {
            new ListSelectDialog<>(getContext(), mQualityControlList, new ListSelectDialog.ItemToString<QualityControl>() {
                @Override
                public String toString(QualityControl value) {
                    return value.getName();
                }
            }, new ListSelectDialog.OnItemSelect() {
                @Override
                public void itemSelect(int position) {
                    selectSpeed(mQualityControlList.get(position));
                }
            }, true).show();
        }
    };
    //Выбор качества по нажатию на кнопку
    private final View.OnClickListener onSelectQuality = new View.OnClickListener() {
        // Same dialog as for speed, storing the choice through selectQuality.
        @Override
        public void onClick(View v) {
            new ListSelectDialog<>(getContext(), mQualityControlList, new ListSelectDialog.ItemToString<QualityControl>() {
                @Override
                public String toString(QualityControl value) {
                    return value.getName();
                }
            }, new ListSelectDialog.OnItemSelect() {
                @Override
                public void itemSelect(int position) {
                    selectQuality(mQualityControlList.get(position));
                }
            }, true).show();
        }
    };
    //Выбор культуры по нажатию на кнопку
    private final View.OnClickListener onSelectCulture = new View.OnClickListener() {
        // Same dialog as for speed, storing the choice through selectCulture.
        @Override
        public void onClick(View v) {
            new ListSelectDialog<>(getContext(), mQualityControlList, new ListSelectDialog.ItemToString<QualityControl>() {
                @Override
                public String toString(QualityControl value) {
                    return value.getName();
                }
            }, new ListSelectDialog.OnItemSelect() {
                @Override
                public void itemSelect(int position) {
                    selectCulture(mQualityControlList.get(position));
                }
            }, true).show();
        }
    };

    //Выбор бизнес юнита по нажатию на кнопку
    private final View.OnClickListener onSelectBusinessUnitType = new View.OnClickListener() {
        // Fetches the business units afresh on every tap. If the request or parse fails, the list
        // stays empty and the dialog opens with nothing to choose.
        @Override
        public void onClick(View v) {
            new SimpleAsyncTask(getContext(), true) {
                final List<BusinesUnit> businesUnits = new ArrayList<>();

                @Override
                protected void asyncWork() {
                    try {
                        XMLCreationAK xml = new XMLCreationAK();
                        String request = xml.createGetBusinessUnitListRequest();
                        Log.e(TAG, "request \n " + request);
                        String response = HttpHelper.sendRequest("https://soap.backend.example/ws/archiveclientnew", request);
                        Log.e(TAG, "response \n " + response);
                        businesUnits.addAll(xml.parseGetBusinesUnitListResponse(response));
                    } catch (Exception e) {
                        Helper.logException(e);
                    }
                }

                @Override
                protected void doOnPreExecute() {
                }

                @Override
                protected void doOnPostExecute() {
                    try {
                        new ListSelectDialog<>(getContext(), businesUnits, new ListSelectDialog.ItemToString<BusinesUnit>() {
                            @Override
                            public String toString(BusinesUnit value) {
                                return value.getName();
                            }
                        }, new ListSelectDialog.OnItemSelect() {
                            @Override
                            public void itemSelect(int position) {
                                // The position refers to the list fetched for this very dialog, so
                                // it always indexes the same entries the user saw.
                                selectBusinesUnit(businesUnits.get(position));
                            }
                        }, true).show();
                    } catch (Exception e) {
                        Log.e(TAG, "e " + e);
                    }
                }
            }.execute();
        }
    };

    private boolean isDayBefore(GregorianCalendar date1, GregorianCalendar date2) {
        // True when date1 falls on an earlier calendar day, comparing year first and then day of
        // year. For example, 31 Dec 2017 against 1 Jan 2018 is true because of the year, while two
        // times on the same day give false.
        return date1.get(Calendar.YEAR) < date2.get(Calendar.YEAR) || date1.get(Calendar.YEAR) == date2.get(Calendar.YEAR) && date1.get(Calendar.DAY_OF_YEAR) < date2.get(Calendar.DAY_OF_YEAR);
    }

    //выбор бизнес юнита
    private void selectBusinesUnit(BusinesUnit item) {
        // Besides storing the unit, this sets the flag that isValidSpecial checks and shows the
        // unit's name on the button.
        mSelectedBusinessUnit = item;
        isBusinessUnitSelected = true;
        mSelectBusinessUnitTypeButton.setText(mSelectedBusinessUnit.getName());
        mSelectBusinessUnitTypeButton.setTextColor(ContextCompat.getColor(getContext(), R.color.text));
    }

    //выбор чек-листа
    private void selectCheckType(CheckListTypeITN item) {
        // Shared by the restore path and the picker. It assumes the adapter items 0, 2, 3 and 4
        // are the data, AS, files and result fragments and that their layout fields exist, so the
        // casts and visibility calls depend on that tab order.
        SelectedCheckType = item;
        isCheckListSelected = true;
        _selectCheckListTypeButton.setText(SelectedCheckType.getName());
        _selectCheckListTypeButton.setTextColor(ContextCompat.getColor(getContext(), R.color.text));

        final EditMessageFragmentCreateVisitData fragment1 = (EditMessageFragmentCreateVisitData) EditMessageFragmentCreateVisit.fragmentCreateVisitITNTabsAdapter.getItem(0);
        final EditMessageFragmentCreateVisitAS fragment2 = (EditMessageFragmentCreateVisitAS) EditMessageFragmentCreateVisit.fragmentCreateVisitITNTabsAdapter.getItem(2);
        final EditMessageFragmentCreateVisitFiles fragment3 = (EditMessageFragmentCreateVisitFiles) EditMessageFragmentCreateVisit.fragmentCreateVisitITNTabsAdapter.getItem(3);
        final EditMessageFragmentCreateVisitResult fragment_result = (EditMessageFragmentCreateVisitResult) EditMessageFragmentCreateVisit.fragmentCreateVisitITNTabsAdapter.getItem(4);

        // Called on every type selection, before any of the sibling layouts are switched.
        fragment2.getCheckListAS();

        // Types in this set need no technology check. For them this hides tab 0's brigadir/prorab
        // block and tab 2's main layout, shows a notice naming the type, hides this tab's extra
        // ITN block, sets the three ratings to the "0" placeholder and shows the files tab's spot
        // layout.
        if (
                SelectedCheckType.getID().equals("b2669db8-6f81-11e6-80ee-005056bc9ca9")
                        || SelectedCheckType.getID().equals("e00838e6-4cb1-11e6-80e9-005056bc9ca9")
                        || SelectedCheckType.getID().equals("9963c81d-1e97-44f5-a8e5-92cb4b5d6c30")
                        || SelectedCheckType.getID().equals("29bdeb38-e6aa-11e5-80e3-005056bc9ca9")
                        || SelectedCheckType.getID().equals("3d0a20ce-f0b3-461d-bf40-17a43e4d0008")
                        || SelectedCheckType.getID().equals("c22a2f98-295c-11e6-80e8-005056bc9ca9")
                        || SelectedCheckType.getID().equals("cb52a476-4d2b-11e4-80c2-005056b497c0")
                ) {
            fragment1.prorabBrigadirLayout.setVisibility(View.GONE);

            fragment2.mainTextLayout.setVisibility(View.VISIBLE);
            fragment2.mainTextInfo.setText("Для чек-листа: \"" + SelectedCheckType.getName() + "\" Проверка технологии не требуется.");
            fragment2.mainLayout.setVisibility(View.GONE);

            mCheckListITNMoreLayout.setVisibility(View.GONE);

            isSpecialCheckList = true;

            QualityControl mQualityControlNull = new QualityControl();
            mQualityControlNull.setID("0");
            mQualityQualityControl = mQualityControlNull;
            mCultureQualityControl = mQualityControlNull;
            mSpeedQualityControl = mQualityControlNull;

            fragment3.spotLinearLayout.setVisibility(View.VISIBLE);

            //Чек-листы, для которых нужен выбор бизнес юнита
            if (
                    SelectedCheckType.getID().equals("c22a2f98-295c-11e6-80e8-005056bc9ca9")
                            || SelectedCheckType.getID().equals("b2669db8-6f81-11e6-80ee-005056bc9ca9")
                            || SelectedCheckType.getID().equals("cb52a476-4d2b-11e4-80c2-005056b497c0")
                            || SelectedCheckType.getID().equals("9963c81d-1e97-44f5-a8e5-92cb4b5d6c30")
                            || SelectedCheckType.getID().equals("29bdeb38-e6aa-11e5-80e3-005056bc9ca9")
                            || SelectedCheckType.getID().equals("c22a2f98-295c-11e6-80e8-005056bc9ca9")
                            || SelectedCheckType.getID().equals("e00838e6-4cb1-11e6-80e9-005056bc9ca9")
                    ) {
                // Every ID in the outer set except "3d0a20ce-f0b3-461d-bf40-17a43e4d0008" also
                // appears in this check. That one type therefore hides the business unit block and
                // clears any unit chosen earlier.
                mBusinesUnitLayout.setVisibility(View.VISIBLE);
            } else {
                mBusinesUnitLayout.setVisibility(View.GONE);
                mSelectedBusinessUnit = null;
                mSelectBusinessUnitTypeButton.setText("");
                isBusinessUnitSelected = false;
            }
        } else {
            // Any other type restores the sibling layouts, leaves isSpecialCheckList false and
            // hides the business unit block. The spot layout is made INVISIBLE rather than GONE,
            // so it keeps its space.
            fragment1.prorabBrigadirLayout.setVisibility(View.VISIBLE);
            fragment2.mainTextLayout.setVisibility(View.GONE);
            fragment2.mainLayout.setVisibility(View.VISIBLE);
            mCheckListITNMoreLayout.setVisibility(View.VISIBLE);

            isSpecialCheckList = false;

            fragment3.spotLinearLayout.setVisibility(View.INVISIBLE);
            mBusinesUnitLayout.setVisibility(View.GONE);
            mSelectedBusinessUnit = null;
            mSelectBusinessUnitTypeButton.setText("");
            isBusinessUnitSelected = false;
        }
        // Checked after both branches. This ID is not in the special set, so it first goes through
        // the else branch (spot INVISIBLE) and then has the spot layout turned VISIBLE here.
        if (
                SelectedCheckType.getID().equals("6f7b7832-8efd-46f1-80f3-0c22818019fa")
                ) {
            fragment3.spotLinearLayout.setVisibility(View.VISIBLE);
        }

        // The flag is compared as the text "true". Header rows from the picker never reach this
        // method, because the picker filters them out before calling it.
        if(SelectedCheckType.getShowMaterialsEconomy().equals("true")){
            fragment_result.MaterialsLayout.setVisibility(View.VISIBLE);
        } else {
            fragment_result.MaterialsLayout.setVisibility(View.GONE);
        }
    }

    public boolean isValid() {
        // Returns false without a warning when the view was never built. Otherwise it shows at
        // most one warning and returns true only when every check below passes.
        if (_view != null) {
            GregorianCalendar todayStart = new GregorianCalendar();
            todayStart.set(GregorianCalendar.HOUR, 0);
            todayStart.set(GregorianCalendar.MINUTE, 0);
            todayStart.set(GregorianCalendar.SECOND, 0);

            if (!isCheckListSelected) {
                Helper.showWarningDialog(getContext(), "Чек-лист ИТН не выбран");
            } else {
                //Проверка указания бригад
                if(!_checkboxNoBrigade.isChecked()) {
                    // Unless no-brigade is ticked, every used group must have all its children
                    // used, where a child is any item whose parentId equals the group's ID, and
                    // every ungrouped non-group item must be used. For example, a used group G
                    // with an unused child C warns with both names and returns false.
                    for (CheckListItem item : _checkListView.getItems()) {
                        if (item.isGroup() && item.isUsing()) {
                            for (CheckListItem subItem : _checkListView.getItems()) {
                                if (subItem.getParentId().equals(item.getId()) && !subItem.isUsing()) {
                                    Helper.showWarningDialog(getContext(), Html.fromHtml("Группа позиций <i>\"" + item.getName() + "\"</i> используется, но позиция <i>\"" + subItem.getName() + "\"</i> не используется "));
                                    return false;
                                }
                            }
                        } else if (!item.isGroup() && item.getParentId().isEmpty()) {
                            try {
                                if (!item.isUsing()) {
                                    Helper.showWarningDialog(getContext(), Html.fromHtml("Позиция <i>\"" + item.getName() + "\"</i> не используется "));
                                    return false;
                                }
                            } catch (Exception ex) {
                                Helper.logException(ex);
                                return false;
                            }
                        }
                    }
                }
                // Required fields are checked in order: project code, speed, culture, quality,
                // then the on-object answer. State 1 additionally needs brigadir or prorab; state
                // 2 passes. A special checklist leaves the rating buttons empty, so this check
                // stops at speed for it.
                if (mCodeButton.getText().equals("")) {
                    Helper.showWarningDialog(getContext(), "Не заполнено поле: Код проекта");
                } else if (mSpeedButton.getText().equals("")) {
                    Helper.showWarningDialog(getContext(), "Не заполнено поле: Скорость");
                } else if (mCultureButton.getText().equals("")) {
                    Helper.showWarningDialog(getContext(), "Не заполнено поле: Культура");
                } else if (mQualityButton.getText().equals("")) {
                    Helper.showWarningDialog(getContext(), "Не заполнено поле: Качество");
                } else if (mCheckBoxOnObject == 0) {
                    Helper.showWarningDialog(getContext(), "Не установленна позиция в поле: Чек-лист предоставлена на объекте");
                } else if (mCheckBoxOnObject == 1) {
                    if (!(mCheckBoxBrigadir || mCheckBoxProrab)) {
                        Helper.showWarningDialog(getContext(), "Не установленна позиция в поле: Чек-лист предоставлена на объекте Бригадиром или Прорабом");
                    } else {
                        return true;
                    }
                } else {

                    return true;
                }
            }
        }
        return false;
    }
    public boolean isValidSpecial() {
        // Same position rules as isValid, run before anything else. With an empty item list
        // nothing is checked, and the method goes straight to the checklist check.
        for (CheckListItem item : _checkListView.getItems()) {
            if (!_checkboxNoBrigade.isChecked()) {
                if (item.isGroup() && item.isUsing()) {
                    for (CheckListItem subItem : _checkListView.getItems()) {
                        if (subItem.getParentId().equals(item.getId()) && !subItem.isUsing()) {
                            Helper.showWarningDialog(getContext(), Html.fromHtml("Группа позиций <i>\"" + item.getName() + "\"</i> используется, но позиция <i>\"" + subItem.getName() + "\"</i> не используется "));
                            return false;
                        }
                    }
                } else if (!item.isGroup() && item.getParentId().isEmpty() && !item.isUsing()) {
                    Helper.showWarningDialog(getContext(), Html.fromHtml("Позиция <i>\"" + item.getName() + "\"</i> не используется "));
                    return false;
                }
            }
        }
        if (!isCheckListSelected) {
            Helper.showWarningDialog(getContext(), "Чек-лист ИТН не выбран");
        } else if (
                SelectedCheckType.getID().equals("c22a2f98-295c-11e6-80e8-005056bc9ca9")
                        || SelectedCheckType.getID().equals("b2669db8-6f81-11e6-80ee-005056bc9ca9")
                        || SelectedCheckType.getID().equals("cb52a476-4d2b-11e4-80c2-005056b497c0")
                        || SelectedCheckType.getID().equals("9963c81d-1e97-44f5-a8e5-92cb4b5d6c30")
                        || SelectedCheckType.getID().equals("29bdeb38-e6aa-11e5-80e3-005056bc9ca9")
                        || SelectedCheckType.getID().equals("c22a2f98-295c-11e6-80e8-005056bc9ca9")
                        || SelectedCheckType.getID().equals("e00838e6-4cb1-11e6-80e9-005056bc9ca9")
                ) {
            // Only the business-unit types demand a unit; every other selected type passes once
            // the position rules hold.
            if(!isBusinessUnitSelected){
                Helper.showWarningDialog(getContext(), "Бизнес юнит не выбран");
            }else {
                return true;
            }
        } else {

            return true;
        }
        return false;
    }

    /**
     * Returns null when no unit is chosen or when selectCheckType cleared it.
     */
    public BusinesUnit getSelectedBusinesUnit() {
        return mSelectedBusinessUnit;
    }

    public String getDateHandoutIl() {
        // yyyy-MM-dd of the restored date, or of the construction date when none was restored.
        return _dateOutputFormat.format(_dateHandoutIl.getTime());
    }

    public String getDateHandoutCp() {
        // yyyy-MM-dd of the restored date, or of the construction date when none was restored.
        return _dateOutputFormat.format(_dateHandoutCp.getTime());
    }

    public boolean isNoBrigade() {
        // Requires onCreateView to have run, since the checkbox is only found there.
        return _checkboxNoBrigade.isChecked();
    }

    public List<CheckListItem> getCheckList() {
        // Returns the items held by the view, i.e. the structure list after mergeCheckList applied
        // any saved state.
        return _checkListView.getItems();
    }

    public boolean getFinal() {
        return _checkboxFinal.isChecked();
    }

    /**
     * Null until the first onCreateView. isValid checks it; the other getters assume it is already
     * set.
     */
    private View _view;

    private void mergeCheckList(List<CheckListItem> to, List<CheckListItem> from) {
        // For each fresh item, the first saved item with the same ID supplies checked, using, qty
        // and comment, and break stops at that first match. Fresh items with no saved match keep
        // the server values, and saved items with no fresh match are dropped. For example, saved
        // {A: qty 5} and fresh {A, B} give A with qty 5 and B unchanged.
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

    private final View.OnClickListener onSelectCheckListType = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Requests the marketing type list for contract "000" and the normal list otherwise.
            // If the contract argument is missing, the exception is caught and the dialog opens
            // empty.
            new SimpleAsyncTask(getContext(), true) {
                final List<CheckListTypeITN> typeCheckList = new ArrayList<>();
                final List<CheckListTypeITN> typeCheckListNew = new ArrayList<>();

                @Override
                protected void asyncWork() {
                    try {
                        XMLCreationAK xml = new XMLCreationAK();
                        String request;
                        Contract mContract = getArguments().getParcelable("contract");
                        if(mContract.getID().equals("000")){
                            request = xml.GetCheckListTypeMarketing();
                        } else {
                            request = xml.getCheckListTypeRequest();
                        }
                        String response = HttpHelper.sendRequest("https://soap.backend.example/ws/archiveclientnew", request);
                        // Groups the flat list for the dialog. A header row named after the parent
                        // (or "Без группы:" for a blank parent) is inserted whenever the parent
                        // changes between consecutive entries. Groups therefore follow runs:
                        // parents A, A, B, A produce header A, a1, a2, header B, b1, header A, a3.
                        CheckListTypeITN element = new CheckListTypeITN();
                        typeCheckList.addAll(xml.parseGetTypeListResponse(response));
                        element.setParent("");

                        if(!typeCheckList.get(0).getParent().trim().equals("")) {
                            element.setName(typeCheckList.get(0).getParent() + ":");
                        } else {
                            element.setName("Без группы:");
                        }
                        typeCheckListNew.add(element);
                        String lastguid = typeCheckList.get(0).getParent();
                        for (int i = 0; i < typeCheckList.size(); i++) {
                            if(lastguid.equals(typeCheckList.get(i).getParent())) {
                                CheckListTypeITN element1 = new CheckListTypeITN();
                                element1.setParent(typeCheckList.get(i).getParent());
                                element1.setName(typeCheckList.get(i).getName());
                                element1.setID(typeCheckList.get(i).getID());
                                element1.setShowMaterialsEconomy(typeCheckList.get(i).getShowMaterialsEconomy());
                                typeCheckListNew.add(element1);
                            } else {
                                CheckListTypeITN element1 = new CheckListTypeITN();
                                element1.setParent("");
                                if(!typeCheckList.get(i).getParent().trim().equals("")) {
                                    element1.setName(typeCheckList.get(i).getParent() + ":");
                                } else {
                                    element1.setName("Без группы:");
                                }
                                // Later headers get the ID "header". The first header, built
                                // above, never gets an ID, so its ID stays null; the dialog treats
                                // both as non-selectable.
                                element1.setID("header");
                                lastguid = typeCheckList.get(i).getParent();
                                typeCheckListNew.add(element1);

                                element1 = new CheckListTypeITN();
                                element1.setParent(typeCheckList.get(i).getParent());
                                element1.setName(typeCheckList.get(i).getName());
                                element1.setID(typeCheckList.get(i).getID());
                                element1.setShowMaterialsEconomy(typeCheckList.get(i).getShowMaterialsEconomy());
                                typeCheckListNew.add(element1);
                            }
                        }

                        // The raw list is replaced only after the whole grouping loop succeeds, so
                        // the dialog either shows the full grouped list or the raw one.
                        typeCheckList.clear();
                        typeCheckList.addAll(typeCheckListNew);
                    } catch (Exception e) {
                        Helper.logException(e);
                    }
                }

                @Override
                protected void doOnPreExecute() {
                }

                @Override
                protected void doOnPostExecute() {
                    //Показываем список чек-листов для выбора
                    try {
                        new ListSelectDialog<>(getContext(), typeCheckList, new ListSelectDialog.ItemToString<CheckListTypeITN>() {
                            @Override
                            public String toString(CheckListTypeITN value) {
                                return value.getName();
                            }
                        }, new ListSelectDialog.OnItemSelect() {
                            @Override
                            public void itemSelect(int position) {
                                // Header rows are skipped here (null ID for the first one,
                                // "header" for the rest), so only real types reach
                                // selectCheckType.
                                if(typeCheckList.get(position).getID() != null && !typeCheckList.get(position).getID().equals("header")) {
                                    selectCheckType(typeCheckList.get(position));

                                    // Saved positions are merged for whichever type is picked;
                                    // because merging goes by ID, only positions whose IDs occur
                                    // in the new structure take saved values.
                                    List<CheckListItem> savedCheckListItems = getArguments().getParcelableArrayList("positionsITN");
                                    //Загружаем список позиций ITN
                                    new SimpleAsyncTask(getContext(), true) {
                                        // Runs after selectCheckType has stored the picked type,
                                        // so the structure request is built for that type.
                                        final List<CheckListItem> checkListItems = new ArrayList<>();

                                        @Override
                                        protected void asyncWork() {
                                            try {
                                                XMLCreationAK xml = new XMLCreationAK();

                                                String request = xml.createGetCheckListITNStructureRequest(SelectedCheckType);

                                                Log.e(TAG, "request \n " + request);

                                                String response = HttpHelper.sendRequest("https://soap.backend.example/ws/archiveclientnew", request);

                                                Log.e(TAG, "response \n " + response);

                                                checkListItems.clear();
                                                checkListItems.addAll(xml.parseGetCheckListStructureResponse(response));
                                            } catch (Exception e) {
                                                Helper.logException(e);
                                            }
                                        }

                                        @Override
                                        protected void doOnPreExecute() {

                                        }

                                        @Override
                                        protected void doOnPostExecute() {
                                            try {
                                                // Merges saved state if there is any, then replaces
                                                // the view's items, as in the restore path.
                                                if (savedCheckListItems != null) {
                                                    mergeCheckList(checkListItems, savedCheckListItems);
                                                }
                                                _checkListView.removeItems();
                                                _checkListView.setItems(checkListItems);
                                            } catch (Exception e) {
                                                Log.e(TAG, "e " + e);
                                            }
                                        }
                                    }.execute();
                                } else {
                                    Log.i("AK_EDIT_FMT_CREATE_ITN", "This is Header");
                                }
                            }
                        }).show();
                    } catch (Exception e) {
                        Log.e(TAG, "e " + e);
                    }
                }
            }.execute();
        }
    };
}
