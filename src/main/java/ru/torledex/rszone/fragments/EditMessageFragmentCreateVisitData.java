/*
 * Shows and collects the data of one visit: the visit date, start and end time, a chosen Prorab
 * and Brigadir, free-text conditions, and latitude and longitude. onCreateView builds the view
 * once and fills it from the fragment arguments and the last known location. It also starts SOAP
 * list requests whose results pre-select the Prorab and Brigadir that match the stored stage
 * record. Times are kept as minutes after midnight in _timeStart and _timeEnd, and every time
 * change goes through updateTime, which redraws both times and the elapsed span. The owning code
 * calls isValid or isValidSpecial and then the getters, which turn the minute counts and the
 * chosen date into "yyyy-MM-dd'T'HH:mm:ss" text.
 */
package ru.torledex.rszone.fragments;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import ru.torledex.rszone.App;
import ru.torledex.rszone.ContentProvider;
import ru.torledex.rszone.Helper;
import ru.torledex.rszone.HttpHelper;
import ru.torledex.rszone.R;
import ru.torledex.rszone.XMLCreationAK;
import ru.torledex.rszone.components.ListSelectDialog;
import ru.torledex.rszone.data.Brigadir;
import ru.torledex.rszone.data.Client;
import ru.torledex.rszone.data.ClientInfo;
import ru.torledex.rszone.data.Contract;
import ru.torledex.rszone.data.Prorab;
import ru.torledex.rszone.data.Stage;
import ru.torledex.rszone.data.StageInfo;
import ru.torledex.rszone.data.Type;
import ru.torledex.rszone.tasks.SimpleAsyncTask;

/**
 * The arguments must hold Parcelables under "stage", "client" and "contract", and "type" is needed
 * for the info dialog. The keys "dateStart", "dateEnd", "prorab", "brigadir", "conditions",
 * "coordinatesLatitude" and "coordinatesLongitude" are optional; when one is present it overrides
 * the matching default.
 */
public class EditMessageFragmentCreateVisitData extends Fragment {
    private static final String TAG = "AK_EDIT_FMT_CREATE_DATA";

    /**
     * The inflated view is kept across onCreateView calls. A fragment that comes back from the
     * back stack therefore gets the same widgets, listeners and typed values, not a fresh form.
     */
    private View _view;

    private RelativeLayout mCallLayout;

    private TextView _editTimeStart;

    private TextView _editTimeEnd;

    private TextView _editTimeElapsed;

    /**
     * Start of the visit in minutes after midnight, from 0 to 1439; for example 09:30 is 9 * 60 +
     * 30 = 570. It is set from the current clock, from the "dateStart" argument or from the time
     * picker.
     */
    private int _timeStart = 0;

    /**
     * End of the visit, in the same minutes-after-midnight units as _timeStart. Both validators
     * accept the form only when this value is strictly greater than _timeStart.
     */
    private int _timeEnd = 0;

    /**
     * Stays null until a choice arrives from the arguments, the stage lookup or the list dialog;
     * isValid refuses the form while it is null.
     */
    private Prorab _selectedProrab = null;

    private Button _selectProrabButton;

    private Brigadir _selectedBrigadir = null;

    private Button _selectBrigadirButton;

    private EditText _visitConditionsEdit;

    /**
     * Format of the "dateStart" and "dateEnd" arguments, also used by the getters when no visit
     * date has been chosen.
     */
    private final SimpleDateFormat _dateOutputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * Date half of the value that the getters build once a visit date is known.
     */
    private final SimpleDateFormat _dateOfVisitFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Time half with a literal T. Joining it to _dateOfVisitFormat output gives the date followed
     * by, for example, "T09:30:00", which matches _dateOutputFormat.
     */
    private final SimpleDateFormat _dateStartEndFormat = new SimpleDateFormat("'T'HH:mm:ss");

    /**
     * Display format for the start, end and elapsed fields. updateTime always sets seconds to 0,
     * so shown values end in ":00".
     */
    private final SimpleDateFormat _timeShowFormat = new SimpleDateFormat("HH:mm:ss");

    private final SimpleDateFormat _dateShowFormat = new SimpleDateFormat("dd.MM.yyyy");

    private EditText _editCoordinateLatitude;

    private EditText _editCoordinateLongitude;

    public LinearLayout prorabBrigadirLayout;

    private Calendar calendarStart;

    private Calendar calendarEnd;

    /**
     * Null until the date dialog is opened or "dateStart" is parsed. While it is null, the getters
     * fall back to today's date.
     */
    private Calendar mDateCalendar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "Create (view " + _view + ")");

        // Only the first call builds the view, so the setup below, including reading the arguments
        // and starting the lookups, runs once per fragment instance.
        if (_view == null) {

            _view = inflater.inflate(R.layout.fragment_edit_message_create_visit_data,
                    container, false);

            prorabBrigadirLayout = (LinearLayout) _view.findViewById(R.id.edit_message_create_visit_data_prorab_brigadir_layout);

            mCallLayout = (RelativeLayout) _view.findViewById(R.id.edit_message_create_visit_data_prorab_brigadir_layout_call_layout);
            // Opens CallFragment in containerView and adds it to the back stack, so Back returns
            // to this form with its view kept in _view.
            mCallLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final Fragment callFragment = new CallFragment();

                    ClientInfo clientInfo = new ClientInfo();
                    clientInfo.setClientID("00000000-0000-0000-0000-000000000000");
                    clientInfo.setClientName("Иванова Анна Петровна");

                    // CallFragment takes its client from a static field, so the field is set
                    // before the transaction is committed.
                    CallFragment.clientInfo = clientInfo;
                    FragmentManager manager = getActivity().getSupportFragmentManager();
                    FragmentTransaction transaction = manager.beginTransaction();

                    transaction.replace(R.id.containerView, callFragment, "CallFragment").addToBackStack("CallFragment").commit();

                }
            });


            //Поле даты осмотра
            final TextView editDateOfVisit = (TextView) _view.findViewById(R.id.edit_date_of_visit);
            // The visit date shown by default is today. mDateCalendar stays null, so the getters
            // also use today's date until a date is picked.
            editDateOfVisit.setText(_dateShowFormat.format(System.currentTimeMillis()));

            // The picker layout and the dialog are built once and reused on every tap, so the
            // DatePicker keeps the last picked day between openings.
            final View dialogView = View.inflate(getContext(), R.layout.date_picker_dialog, null);
            final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();

            editDateOfVisit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.date_picker_dialog);
                    // Days after the present moment cannot be picked.
                    datePicker.setMaxDate(System.currentTimeMillis());
                    // Opening the dialog already stores the picker's current day in mDateCalendar,
                    // even if the dialog is then left without OK. From then on the getters use the
                    // picker's day instead of today's date.
                    mDateCalendar = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());

                    alertDialog.setView(dialogView);
                    alertDialog.show();

                    // The OK listener is set again on each opening. Setting it replaces the
                    // previous one, so only one handler runs per tap.
                    dialogView.findViewById(R.id.date_time_ok_dialog).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // DatePicker.getMonth and GregorianCalendar both count months from
                            // zero, so the values pass through unchanged. The time of day is
                            // midnight; only the date part is used later.
                            mDateCalendar = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                            String date = _dateShowFormat.format(mDateCalendar.getTime());
                            editDateOfVisit.setText(date);
                            alertDialog.dismiss();
                        }
                    });

                }
            });

            //Поле времени начала визита
            _editTimeStart = (TextView) _view.findViewById(R.id.edit_time_start);
            calendarStart = Calendar.getInstance();
            calendarEnd = calendarStart;
            // Both times start at the current hour and minute. A new form therefore shows the
            // invalid text for elapsed time until the end is moved later.
            _timeStart = calendarStart.get(Calendar.HOUR_OF_DAY) * 60 + calendarStart.get(Calendar.MINUTE);
            _timeEnd = calendarStart.get(Calendar.HOUR_OF_DAY) * 60 + calendarStart.get(Calendar.MINUTE);
            // The seconds here come from the clock; updateTime later rewrites this text with
            // seconds set to 00.
            _editTimeStart.setText(Helper.formatDate(new Date(), "HH:mm:ss"));

            //По клику на поле Время Начала визита
            _editTimeStart.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Создаем диалоговое окно TimePickerDialog и устанавливаем обработчик
                    TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(),
                            new TimePickerDialog.OnTimeSetListener() {

                                @Override
                                public void onTimeSet(TimePicker view, int hourOfDay,
                                                      int minute) {
                                    // устанавливаем
                                    _timeStart = hourOfDay * 60 + minute;
                                    calendarStart.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                    calendarStart.set(Calendar.MINUTE, minute);
                                    Log.e(TAG, "calendarStart set " + calendarStart.get(Calendar.HOUR_OF_DAY) + " " + calendarStart.get(Calendar.MINUTE));
                                    // Redraws both time fields and the elapsed span from the
                                    // minute counts.
                                    updateTime(); // обработчик для поля Время в интерфейсе

                                }
                            },

                            _timeStart / 60,
                            _timeStart % 60,
                            true

                    );

                    /// заголовок
                    timePickerDialog.setTitle(R.string.visit_start_time);

                    Log.e(TAG, "_editTimeStart " + calendarStart.get(Calendar.HOUR_OF_DAY) + " " + calendarStart.get(Calendar.MINUTE));
                    // Replaces that preset with the time read back from the field text: hours from
                    // characters 0-1 and minutes from characters 3-4, so "09:45:00" gives 9 and
                    // 45. Text that is not in HH:mm:ss form throws NumberFormatException here,
                    // before the dialog opens.
                    timePickerDialog.updateTime(Integer.parseInt(_editTimeStart.getText().toString().substring(0, 2)), Integer.parseInt(_editTimeStart.getText().toString().substring(3, 5)));

                    // показываем диалоговое окно
                    timePickerDialog.show();

                }
            });


            //Поле времени окончания визита
            _editTimeEnd = (TextView) _view.findViewById(R.id.edit_time_end);
            // The end field starts at the same current time as the start field.
            _editTimeEnd.setText(Helper.formatDate(new Date(), "HH:mm:ss"));

            //По клику на поле Время Окончания визита
            _editTimeEnd.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Создаем диалоговое окно TimePickerDialog и устанавливаем обработчик
                    TimePickerDialog timePickerDialog = new TimePickerDialog(
                            getContext(),
                            new TimePickerDialog.OnTimeSetListener() {

                                @Override
                                public void onTimeSet(TimePicker view, int hourOfDay,
                                                      int minute) {
                                    // устанавливаем
                                    _timeEnd = hourOfDay * 60 + minute;
                                    calendarEnd.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                    calendarEnd.set(Calendar.MINUTE, minute);
                                    Log.e(TAG, "calendarEnd set " + calendarEnd.get(Calendar.HOUR_OF_DAY) + " " + calendarEnd.get(Calendar.MINUTE));
                                    updateTime(); // обработчик для поля Время в интерфейсе

                                }
                            },

                            _timeEnd / 60,
                            _timeEnd % 60,
                            true

                    );
                    /// заголовок
                    timePickerDialog.setTitle(R.string.visit_end_time);

                    Log.e(TAG, "_editTimeEnd " + calendarEnd.get(Calendar.HOUR_OF_DAY) + " " + calendarEnd.get(Calendar.MINUTE));
                    // Reads the end field text the same way as the start field, so it must also be
                    // in HH:mm:ss form.
                    timePickerDialog.updateTime(Integer.parseInt(_editTimeEnd.getText().toString().substring(0, 2)), Integer.parseInt(_editTimeEnd.getText().toString().substring(3, 5)));

                    timePickerDialog.show();

                }
            });


            //Поле затраченного времени
            _editTimeElapsed = (TextView) _view.findViewById(R.id.edit_time_elapsed);


            //Поле условий визита
            _visitConditionsEdit = (EditText) _view.findViewById(R.id.edit_visit_conditions);


            // The arguments and the "stage" entry are used without a null check, so both must be
            // present.
            final Bundle bundle = getArguments();
            //Полученяем объекты из онсновного фрагмента
            Stage stage = bundle.getParcelable("stage");

            //получаем доп информацию о клиенте
            final StageInfo stageInfo = ContentProvider.getStageInfoDB(stage.getID());
            //Выбор прораба по клику на нее

            final View.OnClickListener onSelectProrab = new View.OnClickListener() {

                @Override
                public void onClick(final View v) {

                    new SimpleAsyncTask(getContext(), true) {
                        // The list is filled in asyncWork and read in doOnPostExecute. If the
                        // request or the parsing throws, addAll is never reached and the list
                        // stays empty.
                        final List<Prorab> prorabs = new ArrayList<>();

                        @Override
                        protected void asyncWork() {
                            try {
                                XMLCreationAK xmlCreation = new XMLCreationAK();
                                String requestBody = xmlCreation.createGetProrabListRequest();
                                Log.e(TAG, "request \n " + requestBody);
                                String response = HttpHelper.sendRequest("https://soap-gateway.example/rst_upp_services/ws/archiveclientnew", requestBody);

                                Log.e(TAG, "response \n " + response);
                                prorabs.addAll(xmlCreation.parseGetProrabListResponse(response));

                            } catch (Exception ex) {
                                Helper.logException(ex);
                            }
                        }

                        @Override
                        protected void doOnPreExecute() {
                        }

                        @Override
                        protected void doOnPostExecute() {

                            try {

                                final ListSelectDialog<Prorab> dialog;
                                // The index given to OnItemSelect is a position in prorabs, so the
                                // same list object is indexed when an item is picked.
                                dialog = new ListSelectDialog<>(
                                        getContext()
                                        , prorabs
                                        , new ListSelectDialog.ItemToString<Prorab>() {
                                    @Override
                                    public String toString(Prorab value) {
                                        return value.getName();
                                    }
                                }
                                        , new ListSelectDialog.OnItemSelect() {
                                    @Override
                                    public void itemSelect(int index) {
                                        selectProrab(prorabs.get(index));
                                    }
                                }
                                );
                                dialog.show();
                            } catch (Exception ex) {
                                // An error while building or showing the dialog is only logged,
                                // and no dialog appears.
                                Log.e(TAG, "e " + ex);
                            }
                        }
                    }.execute();
                }
            };


            //Выбор бригадира по клику на нее
            final View.OnClickListener onSelectBrigadir = new View.OnClickListener() {

                @Override
                public void onClick(final View v) {

                    new SimpleAsyncTask(getContext(), true) {
                        final List<Brigadir> brigadirs = new ArrayList<>();

                        @Override
                        protected void asyncWork() {
                            try {
                                XMLCreationAK xmlCreation = new XMLCreationAK();
                                String requestBody = xmlCreation.createGetBrigadirListRequest();
                                Log.e(TAG, "request \n " + requestBody);
                                String response = HttpHelper.sendRequest("https://soap-gateway.example/rst_upp_services/ws/archiveclientnew", requestBody);

                                Log.e(TAG, "response \n " + response);
                                brigadirs.addAll(xmlCreation.parseGetBrigadirListResponse(response));

                            } catch (Exception ex) {
                                Helper.logException(ex);
                            }
                        }

                        @Override
                        protected void doOnPreExecute() {
                        }

                        @Override
                        protected void doOnPostExecute() {


                            try {

                                final ListSelectDialog<Brigadir> dialog;
                                dialog = new ListSelectDialog<>(
                                        getContext()
                                        , brigadirs
                                        , new ListSelectDialog.ItemToString<Brigadir>() {
                                    @Override
                                    public String toString(Brigadir value) {
                                        return value.getName();
                                    }
                                }
                                        , new ListSelectDialog.OnItemSelect() {
                                    @Override
                                    public void itemSelect(int index) {
                                        selectBrigadir(brigadirs.get(index));
                                    }
                                }
                                );
                                dialog.show();
                            } catch (Exception ex) {
                                Log.e(TAG, "e " + ex);
                            }
                        }
                    }.execute();

                }
            };

            //Делаем запрос получения прорабов
            new SimpleAsyncTask(getContext(), false) {
                final List<Prorab> prorabs = new ArrayList<>();

                @Override
                protected void asyncWork() {
                    try {
                        XMLCreationAK xmlCreation = new XMLCreationAK();
                        String requestBody = xmlCreation.createGetProrabListRequest();
                        Log.e(TAG, "request \n " + requestBody);
                        String response = HttpHelper.sendRequest("https://soap-gateway.example/rst_upp_services/ws/archiveclientnew", requestBody);

                        Log.e(TAG, "response \n " + response);
                        prorabs.addAll(xmlCreation.parseGetProrabListResponse(response));

                    } catch (Exception ex) {
                        Helper.logException(ex);
                    }
                }

                @Override
                protected void doOnPostExecute() {

                    try {
                        // The first Prorab whose ID equals the stage producer wins; if none
                        // matches, the current selection is left as it is. A null stageInfo throws
                        // here and is caught by the handler below.
                        for (Prorab prorab : prorabs) {
                            if (prorab.getID().equals(stageInfo.getProducer())) {
                                // If this runs after the "prorab" argument has been applied
                                // further down, it replaces that choice, because the last
                                // selectProrab call decides.
                                selectProrab(prorab);
                                break;
                            }
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "e " + ex);
                    }
                }
            }.execute();

            //Делаем запрос получения бригадиров
            new SimpleAsyncTask(getContext(), false) {
                final List<Brigadir> brigadirs = new ArrayList<>();

                @Override
                protected void asyncWork() {
                    try {
                        XMLCreationAK xmlCreation = new XMLCreationAK();
                        String requestBody = xmlCreation.createGetBrigadirListRequest();
                        Log.e(TAG, "request \n " + requestBody);
                        String response = HttpHelper.sendRequest("https://soap-gateway.example/rst_upp_services/ws/archiveclientnew", requestBody);
                        Log.e(TAG, "response \n " + response);
                        brigadirs.addAll(xmlCreation.parseGetBrigadirListResponse(response));

                    } catch (Exception ex) {
                        Helper.logException(ex);
                    }
                }

                @Override
                protected void doOnPostExecute() {

                    try {
                        for (Brigadir brigadir : brigadirs) {
                            if (brigadir.getID().equals(stageInfo.getBrigadier())) {
                                selectBrigadir(brigadir);
                                break;
                            }
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "e " + ex);
                    }
                }
            }.execute();


            //Поле ввода Прораб
            _selectProrabButton = (Button) _view.findViewById(R.id.set_prorab_name);
            // The buttons are looked up only here, after the lookups above have been started.
            // selectProrab and selectBrigadir write to these buttons, so they depend on this step.
            _selectProrabButton.setOnClickListener(onSelectProrab);

            //Поле ввода Бригадир
            _selectBrigadirButton = (Button)_view.findViewById(R.id.set_brigadir_name);
            _selectBrigadirButton.setOnClickListener(onSelectBrigadir);

            //Коородинаты
            _editCoordinateLatitude = (EditText)_view.findViewById(R.id.edit_coordinates_latitude);
            // A single watcher instance serves both fields; it tells them apart by comparing
            // Editable objects.
            _editCoordinateLatitude.addTextChangedListener(coordinatesValidator);

            _editCoordinateLongitude = (EditText)_view.findViewById(R.id.edit_coordinates_longitude);
            _editCoordinateLongitude.addTextChangedListener(coordinatesValidator);

            //Эвент при нажатии на i
            ImageView buttonInfo = (ImageView)_view.findViewById(R.id.button_info);
            final RelativeLayout clientInfoLayout = (RelativeLayout)_view.findViewById(R.id.edit_message_create_visit_data_client_info_layout);
            // Tapping the client block shows a read-only summary of the client, contract, stage
            // and type taken from the arguments.
            clientInfoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final android.support.v7.app.AlertDialog.Builder sendDialog = new android.support.v7.app.AlertDialog.Builder(
                            getContext(), R.style.GWDDialogTheme);
                    try {
                        final Bundle bundle = getArguments();
                        //Полученяем объекты из онсновного фрагмента
                        Client client = bundle.getParcelable("client");
                        Contract contract = bundle.getParcelable("contract");
                        Stage stage = bundle.getParcelable("stage");
                        Type type = bundle.getParcelable("type");


                        sendDialog.setTitle("Информация о клиенте");

                        LayoutInflater layoutInflaterAndroid = EditMessageFragmentCreateVisitData.this.getLayoutInflater(null);

                        // Reuses the checklist alert layout and hides its "not accepted" line,
                        // which does not apply to this summary.
                        View layout = layoutInflaterAndroid.inflate(R.layout.alert_send_checklist_not_accepted, null);

                        TextView textNotAccepted = (TextView) layout.findViewById(R.id.alert_send_checklist_not_accepted);
                        textNotAccepted.setVisibility(View.GONE);

                        TextView clientTextView = (TextView) layout.findViewById(R.id.alert_send_checklist_client_text);
                        clientTextView.setText(client.getName());

                        TextView contractTextView = (TextView) layout.findViewById(R.id.alert_send_checklist_contract_text);
                        contractTextView.setText(contract.getName());

                        TextView stageTextView = (TextView) layout.findViewById(R.id.alert_send_checklist_stage_text);
                        stageTextView.setText(stage.getName());

                        TextView typeTextView = (TextView) layout.findViewById(R.id.alert_send_checklist_type_text);
                        typeTextView.setText(type.getName());

                        sendDialog.setView(layout);

                    } catch (Exception ex) {
                        // If an argument is missing, the exception is logged and the dialog still
                        // opens, with only its title and OK button.
                        Helper.logException(ex);
                    }

                    sendDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    sendDialog.show();
                }
            });


            //Полученяем объекты из онсновного фрагмента
            Client client = bundle.getParcelable("client");
            Contract contract = bundle.getParcelable("contract");
            //Устанавливаем текст в контроль Клиент
            TextView textClient = (TextView) _view.findViewById(R.id.edit_message_create_visit_data_client_name);
            textClient.setText(client.getName());
            //Устанавливаем текст в контроль Договор
            TextView textContract = (TextView) _view.findViewById(R.id.edit_message_create_visit_data_client_contract);

            // For a contract with exactly this name, the contract line is hidden instead of
            // filled.
            if (contract.getName().equals("Маркетинговый выезд")) {
                //Скрываем поле выбора договора
                textContract.setVisibility(View.GONE);
            } else {
                textContract.setText(contract.getName());
            }
            //Устанавливаем текст в контроль Объект
            TextView textStage = (TextView) _view.findViewById(R.id.edit_message_create_visit_data_client_stage);
            textStage.setText(stage.getName());

            final String dateStart = getArguments().getString("dateStart");
            // Overrides the current-time default. The argument is parsed with the wire format to
            // get the start minutes, the shown time and the visit date. mDateCalendar is set so
            // that the getters keep this date. If parsing fails, the error is logged and the
            // defaults stay.
            if (dateStart != null) {
                try {
                    final Date date = _dateOutputFormat.parse(dateStart);
                    // Date.getHours and getMinutes use the default time zone, as the formatters
                    // do; a value ending in "T14:05:00" gives 14 * 60 + 5 = 845.
                    _timeStart = date.getHours() * 60 + date.getMinutes();
                    _editTimeStart.setText(Helper.formatDate(date, "HH:mm:ss"));
                    mDateCalendar = new GregorianCalendar();
                    mDateCalendar.setTime(date);
                    editDateOfVisit.setText(Helper.formatDate(date, "dd.MM.yyyy"));
                } catch (Exception ex) {
                    Helper.logException(ex);
                }
            }

            final String dateEnd = getArguments().getString("dateEnd");
            // Only the time is taken from "dateEnd"; its date part is ignored, and getDateEnd uses
            // the same visit date as the start.
            if (dateEnd != null) {
                try {
                    final Date date = _dateOutputFormat.parse(dateEnd);
                    _timeEnd = date.getHours() * 60 + date.getMinutes();
                    _editTimeEnd.setText(Helper.formatDate(date, "HH:mm:ss"));
                } catch (Exception ex) {
                    Helper.logException(ex);
                }
            }
            // Redraws both times from the minute counts with seconds 00, and fills the elapsed
            // field, which nothing set before this point.
            updateTime();

            // Argument choices are applied only here, after the buttons have been found, because
            // selectProrab and selectBrigadir write to them.
            final Prorab prorab = getArguments().getParcelable("prorab");
            if (prorab != null) {
                selectProrab(prorab);
            }
            final Brigadir brigadir = getArguments().getParcelable("brigadir");
            if (brigadir != null) {
                selectBrigadir(brigadir);
            }

            // Without this argument the field stays empty, and getVisitConditions returns "".
            final String conditions = getArguments().getString("conditions");
            if (conditions != null) {
                _visitConditionsEdit.setText(conditions);
            }

            final String coordinateLatitude = getArguments().getString("coordinatesLatitude");
            // A value from the arguments wins; otherwise the last known location is used. If
            // App.getLastLocation returns null, the field stays empty and isValidSpecial will
            // refuse it. Setting the text runs the watcher, which caps out-of-range values.
            if (coordinateLatitude != null ) {
                _editCoordinateLatitude.setText(coordinateLatitude);
            } else {
                Location location = App.getLastLocation();
                if (location != null) {
                    _editCoordinateLatitude.setText(String.valueOf(location.getLatitude()));
                }
            }

            final String coordinateLongitude = getArguments().getString("coordinatesLongitude");
            if (coordinateLongitude != null) {
                _editCoordinateLongitude.setText(coordinateLongitude);
            } else {
                Location location = App.getLastLocation();
                if (location != null) {
                    _editCoordinateLongitude.setText(String.valueOf(location.getLongitude()));
                }
            }
        }
        return _view;
    }



    /**
     * Records the choice, shows its name on the button and switches the button's text colour to
     * R.color.text. _selectProrabButton must already have been found in onCreateView.
     */
    private void selectProrab(Prorab prorab){
        _selectedProrab = prorab;
        _selectProrabButton.setText(_selectedProrab.getName());
        _selectProrabButton.setTextColor(ContextCompat.getColor(getContext(), R.color.text));
    }

    /**
     * Same as selectProrab, for the Brigadir button.
     */
    private void selectBrigadir(Brigadir brigadir){
        _selectedBrigadir = brigadir;
        _selectBrigadirButton.setText(_selectedBrigadir.getName());
        _selectBrigadirButton.setTextColor(ContextCompat.getColor(getContext(), R.color.text));
    }

    /**
     * Turns the minute counts into HH:mm:ss text through a calendar set to the current day. Only
     * the hour, minute and second fields reach the output.
     */
    private void updateTime(){
        final GregorianCalendar gc = new GregorianCalendar();
        gc.set(Calendar.HOUR_OF_DAY, _timeStart/60);
        gc.set(Calendar.MINUTE, _timeStart%60);
        // Seconds are cleared once. The later hour and minute sets leave them at 0, so all three
        // shown values end in ":00".
        gc.set(Calendar.SECOND, 0);

        _editTimeStart.setText(_timeShowFormat.format(gc.getTime()));

        gc.set(Calendar.HOUR_OF_DAY, _timeEnd/60);
        gc.set(Calendar.MINUTE, _timeEnd%60);
        _editTimeEnd.setText(_timeShowFormat.format(gc.getTime()));

        // Equal or reversed times show the invalid text. There is no wrap past midnight, so 23:00
        // to 01:00 shows invalid, not two hours.
        if(_timeStart >= _timeEnd) {
            _editTimeElapsed.setText(R.string.invalid);
        } else {
            // The difference is formatted as a time of day: 570 to 675 gives 105 minutes, shown as
            // "01:45:00". Both counts are below 1440, so the hour stays within 0 to 23.
            final int time=_timeEnd - _timeStart;
            gc.set(Calendar.HOUR_OF_DAY, time/60);
            gc.set(Calendar.MINUTE, time%60);
            _editTimeElapsed.setText(_timeShowFormat.format(gc.getTime()));
        }
    }

    /**
     * Checks the time order, then the Prorab, then the Brigadir, and shows a warning dialog only
     * for the first failure. It returns true only when all three checks pass. Coordinates are not
     * checked here.
     */
    public boolean isValid() {
        boolean result = true;
        //Проверяем время осмотра
        if (_timeEnd <= _timeStart) {
            Helper.showWarningDialog(getContext(), "Время окончания осмотра больше времени начала");
            result = false;
        } else {
            //Проверяем Прораба
            if (_selectedProrab == null) {
                Helper.showWarningDialog(getContext(), "Не выбран прораб");
                result = false;
            } else {
                //Проверяем бригадира
                if (_selectedBrigadir == null) {
                    Helper.showWarningDialog(getContext(), "Не выбран бригадир");
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Checks the time order, then the latitude, then the longitude, and stops at the first failure
     * with one warning. Prorab and Brigadir are not checked here. Only text that is exactly "" or
     * "0" is refused, so "0.0" or "-0" pass this test.
     */
    public boolean isValidSpecial() {
        boolean result = true;
        //Проверяем время осмотра
        if (_timeEnd <= _timeStart) {
            Helper.showWarningDialog(getContext(), "Время окончания осмотра больше времени начала");
            result = false;
        } else {
            //Проверяем время осмотра
            if (_timeEnd <= _timeStart) {
                Helper.showWarningDialog(getContext(), "Время окончания осмотра больше времени начала");
                result = false;
            } else {
                //Проверяем Координату ширину
                if (_editCoordinateLatitude!= null) {
                    boolean isTextNull = _editCoordinateLatitude.getText().toString().equals("");
                    boolean isNull = _editCoordinateLatitude.getText().toString().equals("0");

                    if (isTextNull) {
                        Helper.showWarningDialog(getContext(), "Не заполнена широта");
                        result = false;
                    } else {
                        if (isNull) {
                            Helper.showWarningDialog(getContext(), "Широта не может быть равной 0");
                            result = false;
                        } else {
                            //Проверяем Координату долготу
                            if (_editCoordinateLongitude != null) {
                                boolean isTexLongitudetNull = _editCoordinateLongitude.getText().toString().equals("");
                                boolean isLongitudeNull = _editCoordinateLongitude.getText().toString().equals("0");

                                if (isTexLongitudetNull) {
                                    Helper.showWarningDialog(getContext(), "Не заполнена долгота");
                                    result = false;
                                } else {
                                    if (isLongitudeNull) {
                                        Helper.showWarningDialog(getContext(), "Долгота не может быть равной 0");
                                        result = false;
                                    }
                                }
                            } else {
                                Helper.showWarningDialog(getContext(), " Не заполнены координаты");
                                result = false;
                            }
                        }
                    }

                } else {
                    Helper.showWarningDialog(getContext(), "Не заполнены координаты");
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Joins the chosen visit date with the start time; a start of 570 adds "T09:30:00" after the
     * date. With no chosen date, gc's own date, which is today, is formatted instead. Milliseconds
     * left over from the clock are not part of either format.
     */
    public String getDateStart(){
        final GregorianCalendar gc = new GregorianCalendar();
        gc.set(Calendar.HOUR_OF_DAY, _timeStart/60);
        gc.set(Calendar.MINUTE, _timeStart%60);
        gc.set(Calendar.SECOND, 0);
        return mDateCalendar == null ?
                _dateOutputFormat.format(gc.getTime())
            :
                _dateOfVisitFormat.format(mDateCalendar.getTime()) + _dateStartEndFormat.format(gc.getTime());
    }

    /**
     * Works the same way as getDateStart, but with _timeEnd, so the end always carries the same
     * visit date as the start.
     */
    public String getDateEnd(){
        final GregorianCalendar gc = new GregorianCalendar();
        gc.set(Calendar.HOUR_OF_DAY, _timeEnd/60);
        gc.set(Calendar.MINUTE, _timeEnd%60);
        gc.set(Calendar.SECOND, 0);
        return mDateCalendar == null ?
                _dateOutputFormat.format(gc.getTime())
            :
                _dateOfVisitFormat.format(mDateCalendar.getTime()) + _dateStartEndFormat.format(gc.getTime());
    }

    public Prorab getSelectedProrab(){
        return _selectedProrab;
    }

    public Brigadir getSelectedBrigadir(){
        return _selectedBrigadir;
    }

    /**
     * Returns an empty string before the view exists, so callers need no null check.
     */
    public String getVisitConditions(){
        return _visitConditionsEdit == null ? "" : _visitConditionsEdit.getText().toString();
    }

    /**
     * An empty string is returned until the view is built. Otherwise the raw text is returned,
     * already capped at ±90 by the watcher.
     */
    public String getCoordinateLatitude(){
        return _editCoordinateLatitude == null ? "" : _editCoordinateLatitude.getText().toString();
    }

    /**
     * Same contract as getCoordinateLatitude, with the watcher capping the value at 180 instead of
     * 90.
     */
    public String getCoordinateLongitude(){
        return _editCoordinateLongitude == null ? "" : _editCoordinateLongitude.getText().toString();
    }

    /**
     * One watcher is shared by latitude and longitude. Any value whose absolute size is over the
     * cap (90 for latitude, 180 for longitude) is replaced by the cap, keeping its sign. Text
     * that does not parse, such as "", "-" or ".", is left as typed. Replacing the text fires this
     * method again, but the cap passes, so it stops after one round.
     */
    private final TextWatcher coordinatesValidator = new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            try {
                final double b = Double.parseDouble(s.toString());
                // Chooses the cap by object identity: the latitude field's current Editable gets
                // 90, and any other Editable gets 180. For example, "-200" typed into longitude
                // becomes "-180", and "95.5" in latitude becomes "90".
                final int limit = _editCoordinateLatitude != null && s == _editCoordinateLatitude.getText() ? 90 : 180;
                if(Math.abs(b) > limit) {
                    s.clear();
                    // Zero never gets here, because its absolute value never exceeds the cap, so
                    // the sign test only sees non-zero values.
                    s.insert(0, (b > 0 ? "" : "-") + limit);
                }
            } catch (Exception ex){}
        }
    };

}
