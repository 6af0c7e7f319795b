/*
 * Shows one work stage's summary screen. It fills header fields from the static KDE records and
 * status fields from a StageInfo, colouring each status accent or red, and lets taps open detail
 * fragments or upload a missing document. Callers set kdeStage before the view is created.
 * onCreateView loads StageInfo through updateView, then either reuses kdeObject and kdeContract or
 * fetches them in getStage. Uploads run in SimpleAsyncTask: loadDocument sends an act or run list
 * and stores the returned link, while loadProfile sends a questionnaire scan and chains into
 * recognizeProfileConfirmation. The stageInfo field is shared by every listener and task, and the
 * tasks change it in place.
 */
package ru.torledex.rszone.fragments;

import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.torledex.rszone.ContentProvider;
import ru.torledex.rszone.Helper;
import ru.torledex.rszone.HttpHelper;
import ru.torledex.rszone.ListUtils;
import ru.torledex.rszone.R;
import ru.torledex.rszone.RunningParams;
import ru.torledex.rszone.components.CustomLoadProgressDialog;
import ru.torledex.rszone.components.SelectImageDialogFragment;
import ru.torledex.rszone.data.FireBaseLoader;
import ru.torledex.rszone.data.Item;
import ru.torledex.rszone.data.KDE;
import ru.torledex.rszone.data.MessagePhoto;
import ru.torledex.rszone.data.StageInfo;
import ru.torledex.rszone.tasks.PhotosSending;
import ru.torledex.rszone.tasks.SimpleAsyncTask;

//этап <-список данных-> интерфейс
public class KDEStageFragment extends Fragment {

    public String TAG="KDEStageFragment";
    /**
     * Static, so the opening screen can set it before this fragment is shown. Every request here
     * is keyed on its id, so it must be non-null before onCreateView runs.
     */
    public static KDE kdeStage; //данные этапа - id,name
    /**
     * Static and kept across instances of this fragment. When it is null, onCreateView calls
     * getStage to fetch it. When it is non-null, onCreateView reuses it as it stands.
     */
    public static KDE kdeObject; //данные объекта - id,name
    /**
     * Filled together with kdeObject in getStage. onCreateView reads it only when kdeObject is
     * non-null, so the two are treated as a pair that is set at the same time.
     */
    public static KDE kdeContract; //данные дог подряд- id,name
    /**
     * Loaded in updateView and read when a click happens by every listener set in onCreateView.
     * The upload and recognition tasks change its links and score in place and then pass it to
     * ContentProvider.setStageInfo.
     */
    StageInfo stageInfo; //дополнительная общая информация о этапе

    /**
     * task1 holds the stage fetch started in getStage.
     */
    AsyncTask task1, task2; //вместо лоадера задачи
    ExpandableListView expandableListView;

    /**
     * Bound in onCreateView. updateView, getStage and the upload tasks later write text and
     * colours into these views.
     */
    TextView txtClient,txtObject,txtContract,txtStage, txtName,txtCostClient,txtCostInternal,
            txtForeman, txtBrigadir,txtFact,txtComment, txtAnketa, txtAct,txtRunList, txtCheckList,txtPayment,txtWorks,
            txtForeperson, txtDocs, txtExpense, txtFiles;
    String anketaLink;
    ScrollView scrollview;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called for this fragment and can hide the
        // activity's tool, filter and search items while the stage screen is shown.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        Log.e(TAG,"onResume ");
        // Set on every resume so the title comes back when the user returns here from a detail
        // fragment on the back stack.
        Helper.getSupportActionBar(getActivity()).setTitle(getResources().getString(R.string.stage));
        super.onResume();
    }
    @Override
    public void onStop() {
        super.onStop();
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // findItem returns null for an id that is not in the menu, so all three ids must already
        // be present in the menu inflated for the activity.
        menu.findItem(R.id.main_menu_tool).setVisible(false);
        menu.findItem(R.id.main_menu_filter).setVisible(false);
        menu.findItem(R.id.main_menu_search).setVisible(false);
    }

    /**
     * Fetches the records linked to kdeStage in the background, then fills the header.
     * ContentProvider.getKDE must return at least three entries in this order: the object, the
     * contract, and a record whose name becomes the stage name.
     */
    void getStage(){
        task1 = new SimpleAsyncTask(getContext(), false) {
            List<KDE> list=new ArrayList<>();
            @Override
            protected void asyncWork() {
                try {
                    // If this throws, the exception is only logged and list stays the empty list
                    // created above.
                    list =  ContentProvider.getKDE(kdeStage.getId());
                } catch (Exception e) {Helper.logException(e); }
            }
            @Override
            protected void doOnPreExecute() {}
            @Override
            protected void doOnPostExecute() {
                // Entries are read by position. A list shorter than three leaves the header as
                // laid out.
                if (list.size()<3) return;
                kdeObject=list.get(0);
                kdeContract=list.get(1);
                kdeStage.setName(list.get(2).getName());

                txtObject.setText(kdeObject.getName());
                // The client name comes from the global RunningParams, not from the fetched list.
                txtClient.setText(RunningParams.clientName);
                txtContract.setText(kdeContract.getName());
                txtName.setText(kdeStage.getName());
                txtStage.setText(kdeStage.getName());
            }}.execute();
    }
    /**
     * Reads StageInfo for kdeStage on the calling thread (the UI thread, from onCreateView) and
     * sets every status text and colour. All of it is gated on a non-empty customer cost: when
     * that is empty, the views keep their layout defaults. Each field is a string with its own
     * presence test: a length over 4, 5 or 10, the substring "1" or "0", or the sentinel "none".
     */
    void updateView(){
        stageInfo = ContentProvider.getStageInfoDB(kdeStage.getId());
        //обновление зеленого текста
        if (stageInfo.getCustomerCost().length()>0) {
            txtCostClient.setText(stageInfo.getCustomerCost());
            txtCostInternal.setText(stageInfo.getInnerCost());
            txtFact.setText(stageInfo.getActualExpenses());

            // A producer id of 4 characters or fewer counts as unassigned. For example "none" (4)
            // or "" shows "не назначен" instead of calling getContactByID.
            if (stageInfo.getProducer().length()>4) {
                txtForeman.setText(ContentProvider.getContactByID("employees", stageInfo.getProducer()).getFio());
            }else{txtForeman.setText("не назначен");}
            if (stageInfo.getBrigadier().length()>4) {
                txtBrigadir.setText(ContentProvider.getContactByID("brigadirs", stageInfo.getBrigadier()).getFio());
            }else{txtBrigadir.setText("не назначен");}

            FireBaseLoader.getInstance(); // инициализация лоадера

            //акт выполнения работ
            if (stageInfo.getActLink().length()>10 ){
                // A link longer than 10 characters counts as present and gets the accent colour
                // with the view label. Anything shorter, e.g. "none", turns red with the upload
                // prompt.
                txtAct.setTextColor(ContextCompat.getColor(RunningParams.getMainContext(), R.color.colorAccent));
                txtAct.setText(getActivity().getResources().getText(R.string.act));
            }else{
                txtAct.setTextColor(Color.RED);
                txtAct.setText(getActivity().getResources().getText(R.string.load_act));
            }

            //анкета голосующего и средний балл ответов
            if (stageInfo.getAnketaLink().length()>10 ){
                txtAnketa.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
                // The average score is added in parentheses. For example, score 4.5 gives the
                // anketa label followed by " (средний балл 4.5)".
                txtAnketa.setText(getActivity().getResources().getText(R.string.anketa) +" (средний балл "+stageInfo.getAvarageScore()+")");
            }else{
                txtAnketa.setTextColor(Color.RED);
                txtAnketa.setText(getActivity().getResources().getText(R.string.load_anketa));
            }

            // лист приемки (заявка на исполнение)
            if (stageInfo.getRunListLink().length()>10 ){
                // Uses the same 10-character presence rule as the act. Below it, the text changes
                // to the load prompt and the colour to red.
                txtRunList.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
                txtRunList.setText(getActivity().getResources().getText(R.string.run_list));
            }else{
                txtRunList.setText(getActivity().getResources().getText(R.string.load_run));
                txtRunList.setTextColor(Color.RED);}

            // баланс покрывает расходы подрядчика - зеленый признак
            if (stageInfo.getPaymentEnough().contains("1")){
                // Tested with contains, so any value holding the character "1" turns accent.
                // Anything else, including an empty string, is red.
                txtPayment.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
            }else{txtPayment.setTextColor(Color.RED);}

            // неоплаченые этапы выполненых работ
            if (stageInfo.getPaidApplicationsForPayment().contains("0")){
                // Accent when the value contains "0". Any other value, including an empty string,
                // is red.
                txtWorks.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
            }else{txtWorks.setTextColor(Color.RED);}

            // работа начата - прораб назначен
            if (stageInfo.getProducer().length()>4){
                // Uses the same over-4-characters rule as the foreman text above, so the colour
                // agrees with whether a name or "не назначен" is shown.
                txtForeperson.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));}
            else{txtForeperson.setTextColor(Color.RED);}

            // список заказ-нарядов не оплаченных
            if (!stageInfo.getUnpaidZNRNumbers().contains("none")){
                // "none" is the sentinel for an empty list. Any other content, even an empty
                // string, is treated as a list of unpaid orders and shown red.
                txtExpense.setText(getString(R.string.unpaid_znr));
                txtExpense.setTextColor(Color.RED);
            }else{
                txtExpense.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
                txtExpense.setText(getString(R.string.no_znr_list));}

            // список не реализованных документов
            if (!stageInfo.getUnrealizedWarehouseDocumentsNumbers().contains("none")){
                // Uses the same "none" sentinel as the unpaid orders above. Without it, unfinished
                // warehouse documents are reported in red.
                txtDocs.setText(getString(R.string.unfinished_docs));
                txtDocs.setTextColor(Color.RED);
            }else{
                txtDocs.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
                txtDocs.setText(getString(R.string.no_docs));}

            // чек лист завершения на подряд
            if (!stageInfo.getFinalCheckListNumber().contains("none")){
                // A check list number without "none" counts as present. Only the colour changes,
                // and the text stays as laid out.
                txtCheckList.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
            } else{txtCheckList.setTextColor(Color.RED);}

            // строка присоединеных фоток
            if (stageInfo.getFileLinks().length()>5){
                // The count is the number of "!;!"-separated parts. For example "a.jpg!;!b.jpg"
                // gives 2. Values of 5 characters or fewer show (0).
                txtFiles.setText(getString(R.string.attaches_photo)+" ("+stageInfo.getFileLinks().split("!;!").length+")");
            } else txtFiles.setText(getString(R.string.attaches_photo)+" (0)");
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.kde_stage_fragment, container, false);

        txtClient = (TextView) view.findViewById(R.id.kde_stage_client);
        txtObject = (TextView) view.findViewById(R.id.kde_stage_object);
        txtContract= (TextView) view.findViewById(R.id.kde_stage_contract);
        txtStage = (TextView) view.findViewById(R.id.kde_stage_stage);
        txtName = (TextView) view.findViewById(R.id.kde_stage_name);
        txtCostClient = (TextView) view.findViewById(R.id.kde_stage_cost);
        txtCostInternal = (TextView) view.findViewById(R.id.kde_stage_internal);
        txtForeman = (TextView) view.findViewById(R.id.kde_stage_foreman);
        txtBrigadir = (TextView) view.findViewById(R.id.kde_stage_brigadir);
        txtFact = (TextView) view.findViewById(R.id.kde_stage_fact);
        txtComment = (TextView) view.findViewById(R.id.kde_stage_comment);
        txtAnketa = (TextView) view.findViewById(R.id.kde_stage_anketa);
        txtAct = (TextView) view.findViewById(R.id.kde_stage_act);
        txtRunList = (TextView) view.findViewById(R.id.kde_stage_run);
        txtCheckList= (TextView) view.findViewById(R.id.kde_stage_check);
        txtPayment= (TextView) view.findViewById(R.id.kde_stage_payment);
        txtWorks= (TextView) view.findViewById(R.id.kde_stage_works);
        txtForeperson= (TextView) view.findViewById(R.id.kde_stage_foreperson);
        txtDocs= (TextView) view.findViewById(R.id.kde_stage_docs);
        txtExpense= (TextView) view.findViewById(R.id.kde_stage_expenses);
        txtFiles = (TextView) view.findViewById(R.id.kde_stage_files);

        // Must run after the views are bound and before the listeners below, which read stageInfo
        // when clicked. It also needs kdeStage to be set.
        updateView();

        scrollview= (ScrollView) view.findViewById(R.id.scroll);

        // kdeObject is static, so once getStage has filled it, later instances skip the fetch and
        // fill the header straight away.
        if (kdeObject==null){ // если данные пусты - перезаходим за ними
            getStage();
        }
        else {
            txtObject.setText(kdeObject.getName());
            txtClient.setText(RunningParams.clientName);
            txtContract.setText(kdeContract.getName());
            txtName.setText(kdeStage.getName());
            txtStage.setText(kdeStage.getName());
        }

        //при нажатии на комментарий - выбираем фрагмент показа комментария
        txtComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "none" marks a missing comment, and then a tap does nothing. Otherwise the
                // comment and stage id go to EditCommentFragment through its static fields, which
                // must be set before the transaction commits.
                if(!stageInfo.getComment().contains("none")){
                    Fragment fragment =new EditCommentFragment();
                    EditCommentFragment.comment=stageInfo.getComment();
                    EditCommentFragment.objectID=kdeStage.getId();

                    // replace plus addToBackStack lets back return to this screen. The view is
                    // then rebuilt, so onCreateView and updateView run again with fresh data.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.containerView,fragment, "EditCommentFragment")
                            .addToBackStack("EditCommentFragment")
                            .commit();
                }}});

        // при нажатии на ведомость - выбираем фрагмент просмотра ведомости неоплаченных расходов
        txtExpense.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same "none" sentinel as updateView. The raw numbers string is passed
                // unchanged through ListNumbersFragment's static field, which the documents
                // listener below also writes.
                if(!stageInfo.getUnpaidZNRNumbers().contains("none")){
                    Fragment fragment =new ListNumbersFragment();
                    ListNumbersFragment.numbers=stageInfo.getUnpaidZNRNumbers();
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.containerView,fragment, "ListNumbersFragment")
                            .addToBackStack("ListNumbersFragment")
                            .commit();
                }
                else{ Toast.makeText(getActivity(), getString(R.string.list_empty), Toast.LENGTH_SHORT).show(); }
            }});

        // при нажатии на список не реализованых документов выбираем фрагмент просмотра списка документов
        txtDocs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unrealized warehouse document numbers use the same ListNumbersFragment and
                // static field as the expenses listener. Whichever tap happened last decides what
                // it shows.
                if(!stageInfo.getUnrealizedWarehouseDocumentsNumbers().contains("none")){
                    Fragment fragment =new ListNumbersFragment();
                    ListNumbersFragment.numbers=stageInfo.getUnrealizedWarehouseDocumentsNumbers();
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.containerView,fragment, "ListNumbersFragment")
                            .addToBackStack("ListNumbersFragment")
                            .commit();
                }
                else{ Toast.makeText(getActivity(), getString(R.string.list_empty), Toast.LENGTH_SHORT).show(); }
            }});

        // при нажатии на список файлов
        txtFiles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG,"txtFiles on click"+stageInfo.getFileLinks());
                // Uses the same over-5-characters rule as the count in updateView. The links
                // string and the activity's fragment manager are both handed to ImagesFragment
                // through static fields before the commit.
                if (stageInfo.getFileLinks().length()>5) {
                    Fragment fragment = new ImagesFragment();
                    ImagesFragment.message = stageInfo.getFileLinks();
                    ImagesFragment.fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                    fragmentManager.beginTransaction()
                            .replace(R.id.containerView, fragment, "ImagesFragment")
                            .addToBackStack("ImagesFragment")
                            .commit();
                }else{ Toast.makeText(getActivity(), getActivity().getString(R.string.list_empty), Toast.LENGTH_SHORT).show();}
            }});

        //при нажатии на лист приемки дефолтный
        txtRunList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A link without "none" is opened only if ListUtils.URLFormat accepts it. A
                // rejected link shows the not_format toast and is logged. A "none" link opens the
                // picker so the user can upload one.
                if (!stageInfo.getRunListLink().contains("none") ) { //показываем файл заявки

                    if (ListUtils.URLFormat(stageInfo.getRunListLink())) {
                        Fragment fragment = new WebViewFragment();
                        WebViewFragment.url = stageInfo.getRunListLink();

                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.containerView, fragment, "WebViewFragment")
                                .addToBackStack("WebViewFragment")
                                .commit();
                    }
                    else {Toast.makeText(getActivity(),getActivity().getString(R.string.not_format), Toast.LENGTH_SHORT).show();
                        Log.e(TAG,"url "+ stageInfo.getRunListLink());}
                }
                else { //открываем выбор образа для сохранения
                // The picker's options are static fields shared by all instances, so every caller
                // sets all three before adding it. The run list keeps isAnketa false.
                SelectImageDialogFragment selectImageDialogFragment = new SelectImageDialogFragment();
                SelectImageDialogFragment.FeedFragmentAttach=false;
                SelectImageDialogFragment.singlePhoto=true;
                SelectImageDialogFragment.isAnketa=false;
                selectImageDialogFragment.setOnImageSelectListener(new SelectImageDialogFragment.OnImageSelectListener() {
                    @Override
                    public void onImage(Uri uri) {

                        MessagePhoto photo = new MessagePhoto();
                        // The run list upload gets a generated name from randomImageName, while
                        // the act and anketa keep the picked file's name from getFileNameType.
                        photo.setName(Helper.randomImageName());
                        photo.setLocalUrl(uri.toString());
                        // "3" tells loadDocument this is a run list. "0" is the switch parameter
                        // passed through to the server request.
                        loadDocument(photo,"0","3");
                    }
                });
                // Added with a tag but no container view, so the picker does not replace the stage
                // screen.
                getFragmentManager().beginTransaction().add(selectImageDialogFragment, SelectImageDialogFragment.class.getName()).commit();
                }
            }});

        //при нажатии на акт выполнения работ дефолтный
        txtAct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same view-or-upload choice as the run list, driven by the "none" sentinel in the
                // act link.
                if ( !stageInfo.getActLink().contains("none") ) { //показываем файл Акта

                    if (ListUtils.URLFormat(stageInfo.getActLink())) {
                        Fragment fragment = new WebViewFragment();
                        WebViewFragment.url = stageInfo.getActLink();

                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.containerView, fragment, "WebViewFragment")
                                .addToBackStack("WebViewFragment")
                                .commit();
                    }
                    else {Toast.makeText(getActivity(),getActivity().getString(R.string.not_format), Toast.LENGTH_SHORT).show();
                        Log.e(TAG,"url "+ stageInfo.getActLink());}
                }
                else { //открываем выбор образа для сохранения
                    // Unlike the run list, the act picker sets isAnketa true.
                    SelectImageDialogFragment selectImageDialogFragment = new SelectImageDialogFragment();
                    SelectImageDialogFragment.FeedFragmentAttach=false;
                    SelectImageDialogFragment.singlePhoto=true;
                    SelectImageDialogFragment.isAnketa=true;
                    selectImageDialogFragment.setOnImageSelectListener(new SelectImageDialogFragment.OnImageSelectListener() {
                        @Override
                        public void onImage(Uri uri) {
                            MessagePhoto photo = new MessagePhoto();
                            photo.setName(Helper.getFileNameType(uri));
                            photo.setLocalUrl(uri.toString());
                            // "1" marks an act. loadDocument treats any kind other than "3" as an
                            // act.
                            loadDocument(photo,"0","1");
                        }
                    });
                    getFragmentManager().beginTransaction().add(selectImageDialogFragment, SelectImageDialogFragment.class.getName()).commit();
                }
            }});

        //при нажатии на анкету дефолтный
        txtAnketa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses a different rule from updateView: an anketa link longer than 5 characters
                // is opened, and a shorter one opens the picker for a new scan.
                if (stageInfo.getAnketaLink().length()>5 ) { //показываем скан анкеты опрошенного
                    if (ListUtils.URLFormat(stageInfo.getAnketaLink())) {
                        Fragment fragment = new WebViewFragment();
                        WebViewFragment.url = stageInfo.getAnketaLink();

                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.containerView, fragment, "WebViewFragment")
                                .addToBackStack("WebViewFragment")
                                .commit();
                    }
                    else {Toast.makeText(getActivity(),getActivity().getString(R.string.not_format), Toast.LENGTH_SHORT).show();
                        Log.e(TAG,"url "+ stageInfo.getAnketaLink());}
                }
                else { //открываем выбор образа для сохранения
                    SelectImageDialogFragment selectImageDialogFragment = new SelectImageDialogFragment();
                    SelectImageDialogFragment.FeedFragmentAttach=false;
                    SelectImageDialogFragment.singlePhoto=true;
                    SelectImageDialogFragment.isAnketa=true;
                    selectImageDialogFragment.setOnImageSelectListener(new SelectImageDialogFragment.OnImageSelectListener() {
                        @Override
                        public void onImage(Uri uri) {

                            MessagePhoto photo = new MessagePhoto();
                            photo.setName(Helper.getFileNameType(uri));
                            photo.setLocalUrl(uri.toString());

                            // Checked before uploading because loadProfile chains into server
                            // recognition. When offline, only a toast is shown and nothing is
                            // sent.
                            if (HttpHelper.isOnline()) {
                                // 100 is passed as the compress argument to
                                // PhotosSending.sendPhotos.
                                loadProfile(photo,100); //загрузка на сервер и распознавание
                            } else
                                Toast.makeText(getActivity(), "Отсутствует подключение к интернету. Подключитесь к сети и повторите попытку", Toast.LENGTH_SHORT).show();
                        }
                    });
                    getFragmentManager().beginTransaction().add(selectImageDialogFragment, SelectImageDialogFragment.class.getName()).commit();
                }
            }});

        // настройка прокрутки разных ТектВью
        txtAnketa.setMovementMethod(new ScrollingMovementMethod());
        // ScrollingMovementMethod lets each of these texts scroll inside its own view when it is
        // longer than the view.
        txtAct.setMovementMethod(new ScrollingMovementMethod());
        txtRunList.setMovementMethod(new ScrollingMovementMethod());
        txtFiles.setMovementMethod(new ScrollingMovementMethod());
        txtDocs.setMovementMethod(new ScrollingMovementMethod());
        txtComment.setMovementMethod(new ScrollingMovementMethod());
        txtExpense.setMovementMethod(new ScrollingMovementMethod());

        return view;
    }

    //--------------- загрузка заявки анкеты с сохранениен ссылок и распозванием--------------------------------------------------------
    void loadProfile(final MessagePhoto messagePhoto, final int compress) {
        // Uploads one questionnaire image and registers its URL for kdeStage with the server. Only
        // the first returned URL is used. response is set only if both calls succeed. If either
        // throws, response stays null, response.contains throws in doOnPostExecute, and the catch
        // there shows the load-error toast.
        new SimpleAsyncTask(getContext(), true) {
            String response;
            @Override
            protected void asyncWork() {
                try {
                    List<MessagePhoto>  list = new ArrayList<>();
                    list.add(messagePhoto);
                    List<String> listURL = PhotosSending.sendPhotos(list,compress);

                        Log.e(TAG,"listURL "+listURL.get(0));
                        Log.e(TAG,"--------------------------------------------------------------");

                        // "0" is passed as a fixed argument together with the uploaded URL and the
                        // stage id.
                        response = ContentProvider.requestLoadProfileConfirmation(listURL.get(0),"0",kdeStage.getId());

                } catch (Exception e) {//записать в отчет
                    Log.e(TAG,"Exception "+e);
                    Helper.logException(e);//записать в отчет
                }}
            @Override
            protected void doOnPostExecute() {
                if (getActivity()==null) return;
                try {
                        Log.e(TAG,"response "+response);
                        // The reply must contain the marker "ОК" to start
                        // recognizeProfileConfirmation. Any other reply shows the load-error
                        // toast, and recognition does not start.
                        if (response.contains("ОК")){
                            recognizeProfileConfirmation();
                        }
                        else{
                            Toast.makeText(getActivity(),"Ошибка загрузки файла",Toast.LENGTH_SHORT).show();
                        }
                } catch (Exception e ) {//записать в отчет
                    Helper.logException(e);
                    Toast.makeText(getActivity(), "Ошибка загрузки файла", Toast.LENGTH_SHORT).show();
                }
            }}.execute();
    }

    //--------------- загрузка файла или картинки акт - 1, runList - 3 --------------------------------------------------------
    void loadDocument(final MessagePhoto messagePhoto, final String switchParam, final String fileKind) {
        // Uploads one file and asks the server to attach it as fileKind ("1" act, "3" run list). A
        // reply containing "http" is treated as the stored link: stageInfo is updated and saved in
        // the background, then the matching text turns accent. response starts as "", so a thrown
        // exception ends in an empty toast rather than a null dereference.
        new SimpleAsyncTask(getContext(), true) {
            String response="";
            @Override
            protected void asyncWork() {
                try {
                    List<MessagePhoto>  list = new ArrayList<>();
                    list.add(messagePhoto);
                    // Unlike loadProfile, no compression argument is passed here.
                    List<String> listURL = PhotosSending.sendPhotos(list);

                    Log.e(TAG,"listURL "+listURL.get(0));
                    Log.e(TAG,"--------------------------------------------------------------");

                    response = ContentProvider.requestLoadDocument(listURL.get(0),switchParam,fileKind,kdeStage.getId());

                    if (response.contains("http")){
                        // Only "3" selects the run list. Every other kind, e.g. "1", writes the
                        // act link.
                        if (fileKind.equals("3")) stageInfo.setRunListLink(response); //лист приемки (заявка на исполнение)
                        else stageInfo.setActLink(response); //Акт выполенных работ
                        //сохраняем информацию об этапе
                        ContentProvider.setStageInfo(stageInfo,kdeStage.getId());
                    }
                } catch (Exception e) {Log.e(TAG,"Exception "+e); Helper.logException(e); }}
            protected void doOnPostExecute() {
                Log.e(TAG,"response "+response);
                if (getActivity()==null) return;
                // Uses the same "http" test as asyncWork, so the text changes only when the link
                // was saved. Any other reply, such as a server message, is shown word for word as
                // a long toast.
                if (response.contains("http")){
                    if (fileKind.equals("3")){ //лист приемки (заявка на исполнение)
                        txtRunList.setTextColor(ContextCompat.getColor(RunningParams.getMainContext(), R.color.colorAccent));
                        txtRunList.setText(getActivity().getResources().getText(R.string.run_list));
                    }
                    else{ //Акт выполенных работ
                        txtAct.setTextColor(ContextCompat.getColor(RunningParams.getMainContext(), R.color.colorAccent));
                        txtAct.setText(getActivity().getResources().getText(R.string.act));
                    }


                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle(getString(R.string.link_success_anketa));
                    final AlertDialog alertDialog = alert.create();
                    alert.setPositiveButton(getString(R.string.approve), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            alertDialog.cancel();

                        }});
                    alert.show();
                }
                else Toast.makeText(getActivity(), response, Toast.LENGTH_LONG).show();
            }}.execute();
    }

    /**
     * Recognises the questionnaire already uploaded for kdeStage after a fixed pause and saves the
     * result at once, without asking the user to confirm. The progress dialog stays up until the
     * task's post-execute step dismisses it.
     */
    void recognizeProfile(){
        final CustomLoadProgressDialog loadProgressDialog =
                new CustomLoadProgressDialog(getActivity(), "Распознавание анкеты...");
        loadProgressDialog.show();

        Thread thread=new Thread() {
            public void run() {
                // wait(10000) on the thread's own monitor works as a delay of up to 10 seconds
                // before the request. An interrupt ends it early and is ignored.
                try { synchronized (this) { wait(10000); } }
                catch (InterruptedException e) { }
                new SimpleAsyncTask(getContext(), false) {
                    Item item;

                    @Override
                    protected void asyncWork() {
                        // The returned Item holds the average score in its id, the questionnaire
                        // link in its name, and any server message in its error.
                        try { item = ContentProvider.requestRecognizeProfile("0",kdeStage.getId());

                            // Only a non-empty id changes stageInfo, and the change is saved right
                            // away with setStageInfo.
                            if (!TextUtils.isEmpty(item.getId())){ //ненулевой ответ
                                stageInfo.setAvarageScore(item.getId());
                                stageInfo.setAnketaLink(item.getName());
                                ContentProvider.setStageInfo(stageInfo,kdeStage.getId());
                            }} catch (Exception e) { Log.e(TAG, "Exception " + e);Helper.logException(e); }}
                    @Override
                    protected void doOnPostExecute() {
                        loadProgressDialog.dismiss();

                        try {
                            if (!TextUtils.isEmpty(item.getId())){ //ненулевой ответ
                                // An id of "0" means no score. The server error is shown if there
                                // is one; otherwise the wrong-stage-kind message is shown. Any
                                // other id is the score and is shown in the alert.
                                if (!item.getId().equals("0")) {
                                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                                    alert.setMessage(getString(R.string.average_point) + " " + item.getId());
                                    alert.setTitle(getString(R.string.link_success_anketa));
                                    final AlertDialog alertDialog = alert.create();
                                    alert.setPositiveButton(getString(R.string.approve), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // The anketa text and colour change only when the user
                                            // taps approve, not when the alert opens.
                                            alertDialog.cancel();

                                            //обновление зеленого текста
                                            txtAnketa.setText(getActivity().getResources().getText(R.string.anketa) + " (средний балл "+item.getId()+")");
                                            txtAnketa.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
                                        }});
                                    alert.show();
                                } else {
                                    if (!TextUtils.isEmpty(item.getError())){ //пришла ошибка
                                        Toast.makeText(getActivity(), item.getError(), Toast.LENGTH_LONG).show();
                                        Toast.makeText(getActivity(), item.getError(), Toast.LENGTH_LONG).show();
                                    }
                                    else Toast.makeText(getActivity(), "Ошибка при прикреплении анкеты. Вы прикрепляете анкету не к тому виду этапа", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                if (!TextUtils.isEmpty(item.getError())){//пришла ошибка
                                    Toast.makeText(getActivity(), item.getError(), Toast.LENGTH_LONG).show();
                                    Toast.makeText(getActivity(), item.getError(), Toast.LENGTH_LONG).show();
                                }
                                else  //item.getId() - пуст
                                    Toast.makeText(getActivity(), "Ошибка при прикреплении анкеты.", Toast.LENGTH_SHORT).show();
                            }
                        }catch(Exception e ){//записать в отчет
                            // Also reached when item is null because the request threw in
                            // asyncWork.
                            Log.e(TAG, "Exception " + e);Helper.logException(e);
                            Toast.makeText(getActivity(),"Сервис распознавания недоступен. Ошибка при прикреплении анкеты.", Toast.LENGTH_SHORT).show();
                        }
                    }}
                        .execute();
            }
        };
        // The delay and the creation of the task run on this new thread, so the UI thread is not
        // blocked during the wait.
        thread.start();
    }

    /**
     * Recognition in two steps after loadProfile. First the server returns a preliminary result,
     * which is kept in stageInfo without saving. The user then approves or rejects it. Approve
     * runs the same saving request as recognizeProfile. Reject deletes the uploaded questionnaire
     * by its link, clears the score and link, and reopens the picker, which goes through
     * loadProfile and back into this method.
     */
    void recognizeProfileConfirmation(){
        final CustomLoadProgressDialog loadProgressDialog =
                new CustomLoadProgressDialog(getActivity(), "Распознавание анкеты...");
        loadProgressDialog.show();

        Thread thread=new Thread() {
            public void run() {
                // Same delay of up to 10 seconds as in recognizeProfile, taken on this new thread.
                // An interrupt ends it early.
                try { synchronized (this) { wait(10000); } }
                catch (InterruptedException e) { }
                new SimpleAsyncTask(getContext(), false) {
                    Item item;
                    @Override
                    protected void asyncWork() {
                        // Unlike the approve step below, this only stores the score and link in
                        // memory. setStageInfo is not called, so nothing is saved yet.
                        try { item = ContentProvider.requestRecognizeProfileConfirmation("0",kdeStage.getId());

                            if (!TextUtils.isEmpty(item.getId())){ //ненулевой ответ
                                stageInfo.setAvarageScore(item.getId());
                                stageInfo.setAnketaLink(item.getName());
                            }} catch (Exception e) { Log.e(TAG, "Exception " + e); Helper.logException(e);}}
                    @Override
                    protected void doOnPostExecute() {
                        loadProgressDialog.dismiss();
                        if (getActivity()==null) return;
                        try {
                            if (!TextUtils.isEmpty(item.getId())){ //ненулевой ответ
                                if (!item.getId().equals("0")) {
                                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                                    // Not cancelable, so the dialog closes only through the
                                    // approve or reject button, and one of the two follow-ups
                                    // below is started.
                                    alert.setCancelable(false);
                                    alert.setMessage(getString(R.string.average_point) + " " + item.getId());
                                    alert.setTitle(getString(R.string.link_success_confirm_anketa));
                                    final AlertDialog alertDialog = alert.create();
                                    alert.setPositiveButton(getString(R.string.approve), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            alertDialog.cancel();
                                            //после подтверждения - распознавание и сохранение анкеты
                                            new SimpleAsyncTask(getContext(), false) {
                                                // Shadows the outer item. This one holds the saving
                                                // request's result, and the alert and anketa text
                                                // below read it.
                                                Item item;
                                                @Override
                                                protected void asyncWork() {
                                                    // Same request as in recognizeProfile. A non-empty
                                                    // id is saved with setStageInfo.
                                                    try { item = ContentProvider.requestRecognizeProfile("0",kdeStage.getId());
                                                        if (!TextUtils.isEmpty(item.getId())){ //ненулевой ответ
                                                            stageInfo.setAvarageScore(item.getId());
                                                            stageInfo.setAnketaLink(item.getName());
                                                            ContentProvider.setStageInfo(stageInfo,kdeStage.getId());
                                                        }} catch (Exception e) { Log.e(TAG, "Exception " + e); Helper.logException(e);}}
                                                @Override
                                                protected void doOnPostExecute() {
                                                    loadProgressDialog.dismiss();
                                                    try {
                                                        if (!TextUtils.isEmpty(item.getId())){ //ненулевой ответ
                                                            // "0" again means no score, with the same error
                                                            // messages as the first step.
                                                            if (!item.getId().equals("0")) {
                                                                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                                                                alert.setMessage(getString(R.string.average_point) + " " + item.getId());
                                                                alert.setTitle(getString(R.string.link_success_save_anketa));
                                                                final AlertDialog alertDialog = alert.create();
                                                                alert.setPositiveButton(getString(R.string.approve), new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                                        alertDialog.cancel();

                                                                        //обновление зеленого текста
                                                                        txtAnketa.setText(getActivity().getResources().getText(R.string.anketa) + " (средний балл "+item.getId()+")");
                                                                        // The anketa text and colour change only after the
                                                                        // user taps approve on this second alert.
                                                                        txtAnketa.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
                                                                    }});
                                                                alert.show();
                                                            } else {
                                                                if (!TextUtils.isEmpty(item.getError())){ //пришла ошибка
                                                                    Toast.makeText(getActivity(), item.getError(), Toast.LENGTH_LONG).show();
                                                                    Toast.makeText(getActivity(), item.getError(), Toast.LENGTH_LONG).show();
                                                                }
                                                                else Toast.makeText(getActivity(), "Ошибка при прикреплении анкеты. Вы прикрепляете анкету не к тому виду этапа", Toast.LENGTH_LONG).show();
                                                            }
                                                        } else {
                                                            if (!TextUtils.isEmpty(item.getError())){//пришла ошибка
                                                                Toast.makeText(getActivity(), item.getError(), Toast.LENGTH_LONG).show();
                                                                Toast.makeText(getActivity(), item.getError(), Toast.LENGTH_LONG).show();
                                                            }
                                                            else  //item.getId() - пуст
                                                                Toast.makeText(getActivity(), "Ошибка при прикреплении анкеты.", Toast.LENGTH_SHORT).show();
                                                        }
                                                    }catch(Exception e ){//записать в отчет
                                                        Log.e(TAG, "Exception " + e);Helper.logException(e);
                                                        Toast.makeText(getActivity(),"Сервис распознавания недоступен. Ошибка при прикреплении анкеты.", Toast.LENGTH_SHORT).show();
                                                    }
                                                }}
                                                    .execute();
                                        }});
                                    alert.setNegativeButton(getString(R.string.negative), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int whichButton) {

                                            // Reject path. It deletes the preliminary
                                            // questionnaire and then restarts the upload.
                                            new SimpleAsyncTask(getContext(), false) {
                                                String response;
                                                @Override
                                                protected void asyncWork() {
                                                    try { //удаляем ненужную анкету с сервера
                                                        // The outer item's name, which holds the preliminary
                                                        // questionnaire link, identifies what to delete.
                                                        response = ContentProvider.requestDeleteProfile(item.getName());
                                                    } catch (Exception e) { Log.e(TAG, "Exception " + e); Helper.logException(e);}}
                                                @Override
                                                protected void doOnPostExecute() {
                                                    loadProgressDialog.dismiss();
                                                    try {
                                                        // The delete reply is only logged. The reset and the
                                                        // new picker follow no matter what it says.
                                                        Log.e(TAG,"DeleteResponce "+response);

                                                        //Сбрасываем прошлые результаты
                                                        stageInfo.setAvarageScore("");
                                                        stageInfo.setAnketaLink("");

                                                        // Same picker set-up as the anketa listener in
                                                        // onCreateView, so a newly picked image goes through
                                                        // loadProfile and then into this method again.
                                                        SelectImageDialogFragment selectImageDialogFragment = new SelectImageDialogFragment();
                                                        SelectImageDialogFragment.FeedFragmentAttach=false;
                                                        SelectImageDialogFragment.singlePhoto=true;
                                                        SelectImageDialogFragment.isAnketa=true;

                                                        selectImageDialogFragment.setOnImageSelectListener(new SelectImageDialogFragment.OnImageSelectListener() {
                                                            @Override
                                                            public void onImage(Uri uri) {
                                                                MessagePhoto photo = new MessagePhoto();
                                                                photo.setName(Helper.getFileNameType(uri));
                                                                photo.setLocalUrl(uri.toString());

                                                                // Offline, only a toast is shown. The score and link
                                                                // stay cleared and no upload is made.
                                                                if (HttpHelper.isOnline()) {

                                                                    loadProfile(photo,100);

                                                                } else
                                                                    Toast.makeText(getActivity(), "Отсутствует подключение к интернету. Подключитесь к сети и повторите попытку", Toast.LENGTH_SHORT).show();
                                                            }
                                                        });
                                                        getFragmentManager().beginTransaction().add(selectImageDialogFragment, SelectImageDialogFragment.class.getName()).commit();
                                                    } catch (Exception e ) {Log.e(TAG, "Exception " + e); Helper.logException(e);
                                                        Toast.makeText(getActivity(),"Сервис распознавания недоступен. Ошибка при прикреплении анкеты.", Toast.LENGTH_SHORT).show();}}}
                                                    .execute();

                                        }});

                                    // Shows the preliminary score with approve and reject buttons.
                                    alert.show();
                                } else {
                                    // The first step uses the same "0" and empty-id error handling
                                    // as the other recognition tasks.
                                    if (!TextUtils.isEmpty(item.getError())){ //пришла ошибка
                                        Toast.makeText(getActivity(), item.getError(), Toast.LENGTH_LONG).show();
                                        Toast.makeText(getActivity(), item.getError(), Toast.LENGTH_LONG).show();
                                    }
                                    else Toast.makeText(getActivity(), "Ошибка при прикреплении анкеты. Вы прикрепляете анкету не к тому виду этапа", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                // An empty id with no error text gets the generic attach-error
                                // toast.
                                if (!TextUtils.isEmpty(item.getError())){//пришла ошибка
                                    Toast.makeText(getActivity(), item.getError(), Toast.LENGTH_LONG).show();
                                    Toast.makeText(getActivity(), item.getError(), Toast.LENGTH_LONG).show();
                                }
                                else  //item.getId() - пуст
                                    Toast.makeText(getActivity(), "Ошибка при прикреплении анкеты.", Toast.LENGTH_SHORT).show();
                            }
                        }catch(Exception e ){ Log.e(TAG, "Exception " + e); Helper.logException(e);
                            Toast.makeText(getActivity(),"Сервис распознавания недоступен. Ошибка при прикреплении анкеты.", Toast.LENGTH_SHORT).show();
                        }
                    }}
                        .execute();
            }
        };
        // Started from the UI thread. The dialog shown above stays up while this thread waits.
        thread.start();
    }


    //------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button is handed to the activity's back handling. Any other item goes to
        // the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            default:   return super.onOptionsItemSelected(item);
        }}}
