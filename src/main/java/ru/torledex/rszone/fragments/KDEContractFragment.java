/*
 * Shows one contract of an object and lets the user open or upload its documents: the act, the
 * questionnaire and the attached photos. onCreateView binds the labels, fills them from the
 * locally stored ContractInfo through updateView, and attaches click handlers. A present link
 * opens WebViewFragment, or ImagesFragment for photos, while a "none" act or questionnaire link
 * opens SelectImageDialogFragment so an image can be uploaded. Act images go through loadDocument;
 * questionnaire images go through loadProfile and then recognizeProfileConfirmation, where the
 * user accepts or rejects the recognised score. Every step reads and writes the shared
 * contractInfo field, which updateView replaces with a fresh copy from storage.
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
import ru.torledex.rszone.data.ContractInfo;
import ru.torledex.rszone.data.Item;
import ru.torledex.rszone.data.KDE;
import ru.torledex.rszone.data.MessagePhoto;
import ru.torledex.rszone.tasks.PhotosSending;
import ru.torledex.rszone.tasks.SimpleAsyncTask;

/**
 * Fragment that takes its input through the static fields below rather than arguments, so those
 * fields must hold the wanted object and contract before the view is created.
 */
public class KDEContractFragment extends Fragment {
    /**
     * Shared by every instance of this fragment; only its name is read here. The default instance
     * lets onCreateView call getName even if nothing was assigned.
     */
    public static KDE kdeObject = new KDE();
    /**
     * Has no default, yet onCreateView and updateView dereference it, so it must be assigned
     * before the fragment is shown. Its id keys every storage read and write and every server
     * request in this fragment.
     */
    public static KDE kdeContract;
    public String TAG = "KDEContractFragment";
    TextView txtAct;
    TextView txtAnketa;
    TextView txtContract;
    TextView txtContractLink;
    TextView txtVicarious;
    TextView txtSmeta;
    TextView txtClient;
    TextView txtObject;
    TextView txtStart;
    TextView txtEnd;
    TextView txtCost;
    TextView txtPayment;
    TextView txtDept;
    TextView txtExpenses;
    TextView txtName;
    TextView txtFiles;

    ExpandableListView expandableListView;
    ScrollView scrollview;
    /**
     * Current contract details, shared by updateView, all click handlers and the upload and
     * recognition tasks. Tasks change its links and score in place, and some of them also persist
     * it through ContentProvider.setContractInfo.
     */
    ContractInfo contractInfo;
    AsyncTask task;


    /**
     * Empty public constructor, which the fragment framework needs in order to re-create the
     * fragment.
     */
    public KDEContractFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu and onOptionsItemSelected below are never invoked
        // for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        Log.e(TAG, "onResume ");
        // Set in onResume rather than onCreateView so the title comes back when the user returns
        // here from a WebViewFragment or ImagesFragment on the back stack.
        Helper.getSupportActionBar(getActivity()).setTitle(getResources().getString(R.string.contract));
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // findItem results are used without a null check, so the activity's menu must already
        // contain all three items when this runs.
        menu.findItem(R.id.main_menu_tool).setVisible(false);
        menu.findItem(R.id.main_menu_filter).setVisible(false);
        menu.findItem(R.id.main_menu_search).setVisible(false);
    }

    /**
     * Reloads contractInfo from local storage for the current contract and refreshes the date,
     * money and document labels. Must run after onCreateView has bound every TextView, since it
     * writes to them directly.
     */
    void updateView() {
        contractInfo = ContentProvider.getContractInfoDB(kdeContract.getId());
        // An empty begin date skips all updates, so the labels keep their layout text.
        // contractInfo is still replaced, and the click handlers use whatever it holds.
        if (contractInfo.getBeginDate().length() > 0) {
            txtStart.setText(contractInfo.getBeginDate());
            txtEnd.setText(contractInfo.getEndDate());
            txtCost.setText(contractInfo.getCost());
            txtPayment.setText(contractInfo.getPayment());
            txtDept.setText(contractInfo.getDebt());
            txtExpenses.setText(contractInfo.getExpenses());

            // A link counts as present only when longer than 10 characters. Present links get the
            // accent colour and missing ones red; for example "none" (4 characters) is red, while
            // a full web address is accented.
            if (contractInfo.getVicariousLink().length() > 10) {
                txtVicarious.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
            } else txtVicarious.setTextColor(Color.RED);
            if (contractInfo.getContractLink().length() > 10) {
                txtContractLink.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
            } else txtContractLink.setTextColor(Color.RED);
            if (contractInfo.getSmetaLink().length() > 10) {
                txtSmeta.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
            } else txtSmeta.setTextColor(Color.RED);
            if (contractInfo.getActLink().length() > 10) {
                txtAct.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
                // The act and questionnaire labels also change wording, from the load_act or
                // load_anketa prompt to the plain name, because clicking a missing one starts an
                // upload.
                txtAct.setText(getResources().getText(R.string.act));
            } else {
                txtAct.setTextColor(Color.RED);
                txtAct.setText(getResources().getText(R.string.load_act));
            }
            if (contractInfo.getAnketaLink().length() > 10) {
                txtAnketa.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
                // Appends the stored average score in parentheses, the same format the recognition
                // dialogs use when they update this label.
                txtAnketa.setText(getResources().getText(R.string.anketa) + " (средний балл " + contractInfo.getAvarageScore() + ")");
            } else {
                txtAnketa.setTextColor(Color.RED);
                txtAnketa.setText(getResources().getText(R.string.load_anketa));
            }
            if (contractInfo.getFileLinks().length() > 10) {
                String imagesList = contractInfo.getFileLinks();
                // The file links are one string joined by "!;!". For example
                // "a.jpg!;!b.jpg!;!c.jpg" yields 3, and a single link longer than 10 characters
                // with no separator yields 1.
                String[] array = imagesList.split("!;!");
                txtFiles.setText(getString(R.string.attaches_photo) + " (" + array.length + ")");
            } else txtFiles.setText(getString(R.string.attaches_photo) + " (0)");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, as onCreateView requires; the framework adds the returned
        // view to the container itself.
        final View view = inflater.inflate(R.layout.kde_contract_fragment, container, false);

        txtClient = (TextView) view.findViewById(R.id.kde_contract_client);
        txtObject = (TextView) view.findViewById(R.id.kde_contract_object);
        txtContract = (TextView) view.findViewById(R.id.kde_object_contract);
        txtName = (TextView) view.findViewById(R.id.kde_contract_name);
        txtStart = (TextView) view.findViewById(R.id.kde_contract_start);
        txtEnd = (TextView) view.findViewById(R.id.kde_contract_end);
        txtCost = (TextView) view.findViewById(R.id.kde_contract_cost);
        txtPayment = (TextView) view.findViewById(R.id.kde_contract_payment);
        txtDept = (TextView) view.findViewById(R.id.kde_contract_dept);
        txtExpenses = (TextView) view.findViewById(R.id.kde_contract_expenses);
        txtVicarious = (TextView) view.findViewById(R.id.kde_contract_vicarious);
        txtContractLink = (TextView) view.findViewById(R.id.kde_contract_contract);
        txtAct = (TextView) view.findViewById(R.id.kde_contract_act);
        txtAnketa = (TextView) view.findViewById(R.id.kde_contract_anketa);
        txtSmeta = (TextView) view.findViewById(R.id.kde_contract_smeta);
        txtFiles = (TextView) view.findViewById(R.id.kde_contract_files);
        scrollview = (ScrollView) view.findViewById(R.id.scroll);
        // The object, client and contract names are set once here from static state and are not
        // refreshed by updateView.
        txtObject.setText(kdeObject.getName());
        txtClient.setText(RunningParams.clientName);
        txtContract.setText(kdeContract.getName());
        txtName.setText(kdeContract.getName());
        // Must come after all findViewById calls, and before any click, so that contractInfo is
        // loaded when a handler reads it.
        updateView();

        // The three plain document labels share one rule. A link containing "none" means no
        // document, and the click does nothing. Any other value must pass ListUtils.URLFormat to
        // be opened; otherwise the not_format toast is shown and the value logged. This differs
        // from updateView's length check, so a short value other than "none" is painted red but
        // still reaches the format check.
        txtVicarious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!contractInfo.getVicariousLink().contains("none")) {
                    if (ListUtils.URLFormat(contractInfo.getVicariousLink())) {
                        Fragment fragment = new WebViewFragment();
                        // The address travels to WebViewFragment through its static url field, set
                        // before the transaction is committed.
                        WebViewFragment.url = contractInfo.getVicariousLink();
                        // Replacing the main container and adding to the back stack lets the back
                        // button return to this contract screen.
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.containerView, fragment, "WebViewFragment")
                                .addToBackStack("WebViewFragment")
                                .commit();
                    } else {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.not_format), Toast.LENGTH_SHORT).show();
                        Log.e(TAG, "url " + contractInfo.getVicariousLink());
                    }
                }
            }
        });
        txtContractLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same open-or-ignore rule as the vicarious label, applied to the contract link.
                if (!contractInfo.getContractLink().contains("none")) {
                    if (ListUtils.URLFormat(contractInfo.getContractLink())) {
                        Fragment fragment = new WebViewFragment();
                        WebViewFragment.url = contractInfo.getContractLink();
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.containerView, fragment, "WebViewFragment")
                                .addToBackStack("WebViewFragment")
                                .commit();
                    } else {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.not_format), Toast.LENGTH_SHORT).show();
                        Log.e(TAG, "url " + contractInfo.getContractLink());
                    }
                }
            }
        });
        txtSmeta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same open-or-ignore rule, applied to the estimate link.
                if (!contractInfo.getSmetaLink().contains("none")) {
                    if (ListUtils.URLFormat(contractInfo.getSmetaLink())) {
                        Fragment fragment = new WebViewFragment();
                        WebViewFragment.url = contractInfo.getSmetaLink();
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.containerView, fragment, "WebViewFragment")
                                .addToBackStack("WebViewFragment")
                                .commit();
                    } else {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.not_format), Toast.LENGTH_SHORT).show();
                        Log.e(TAG, "url " + contractInfo.getSmetaLink());
                    }
                }
            }
        });
        txtAct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Unlike the three labels above, a "none" act link does not leave the click idle;
                // it opens the image picker so an act can be uploaded.
                if (!contractInfo.getActLink().contains("none")) {
                    if (ListUtils.URLFormat(contractInfo.getActLink())) {
                        Fragment fragment = new WebViewFragment();
                        WebViewFragment.url = contractInfo.getActLink();
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.containerView, fragment, "WebViewFragment")
                                .addToBackStack("WebViewFragment")
                                .commit();
                    } else {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.not_format), Toast.LENGTH_SHORT).show();
                        Log.e(TAG, "url " + contractInfo.getActLink());
                    }
                } else {
                    SelectImageDialogFragment selectImageDialogFragment = new SelectImageDialogFragment();
                    // These flags are static, so they configure every later
                    // SelectImageDialogFragment until changed again. Each opener in this fragment
                    // sets them just before adding its picker.
                    SelectImageDialogFragment.FeedFragmentAttach = false;
                    SelectImageDialogFragment.singlePhoto = true;
                    SelectImageDialogFragment.isAnketa = true;

                    // The listener turns the chosen Uri into a MessagePhoto holding the file name
                    // and the local Uri string, which the upload tasks send.
                    selectImageDialogFragment.setOnImageSelectListener(new SelectImageDialogFragment.OnImageSelectListener() {
                        @Override
                        public void onImage(Uri uriImage) {
                            MessagePhoto photo = new MessagePhoto();
                            photo.setName(Helper.getFileNameType(uriImage));
                            photo.setLocalUrl(uriImage.toString());
                            // Act uploads go straight to loadDocument, without the online check
                            // that the questionnaire path makes.
                            loadDocument(photo);
                        }
                    });
                    // The picker is added by tag only, with no container view, through this
                    // fragment's own FragmentManager.
                    getFragmentManager().beginTransaction()
                            .add(selectImageDialogFragment, SelectImageDialogFragment.class.getName())
                            .commit();
                }
            }
        });
        txtAnketa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opening follows the same rule as the other labels; a "none" questionnaire link
                // starts the upload and recognition flow instead.
                if (!contractInfo.getAnketaLink().contains("none")) {
                    if (ListUtils.URLFormat(contractInfo.getAnketaLink())) {
                        Fragment fragment = new WebViewFragment();
                        WebViewFragment.url = contractInfo.getAnketaLink();
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.containerView, fragment, "WebViewFragment")
                                .addToBackStack("WebViewFragment")
                                .commit();
                    } else {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.not_format), Toast.LENGTH_SHORT).show();
                        Log.e(TAG, "url " + contractInfo.getAnketaLink());
                    }
                } else {

                    SelectImageDialogFragment selectImageDialogFragment = new SelectImageDialogFragment();
                    SelectImageDialogFragment.FeedFragmentAttach = false;
                    SelectImageDialogFragment.singlePhoto = true;
                    SelectImageDialogFragment.isAnketa = true;

                    selectImageDialogFragment.setOnImageSelectListener(new SelectImageDialogFragment.OnImageSelectListener() {
                        @Override
                        public void onImage(Uri uriImage) {
                            MessagePhoto photo = new MessagePhoto();
                            photo.setName(Helper.getFileNameType(uriImage));
                            photo.setLocalUrl(uriImage.toString());
                            // When offline, the chosen image is dropped and only the no-connection
                            // toast appears; the user has to pick it again.
                            if (HttpHelper.isOnline()) {
                                // The value 100 is passed to PhotosSending.sendPhotos as the
                                // compress argument.
                                loadProfile(photo, 100);
                            } else
                                Toast.makeText(getActivity(), "Отсутствует подключение к интернету. Подключитесь к сети и повторите попытку", Toast.LENGTH_SHORT).show();

                        }
                    });

                    getFragmentManager().beginTransaction()
                            .add(selectImageDialogFragment, SelectImageDialogFragment.class.getName())
                            .commit();

                }
            }
        });
        txtFiles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "txtFiles on click" + contractInfo.getFileLinks() + " " + contractInfo.getFileLinks().length());
                // Uses the same over-10-characters test as updateView, so a label showing "(0)"
                // always leads to the list_empty toast.
                if (contractInfo.getFileLinks().length() > 10) {
                    Fragment fragment = new ImagesFragment();
                    // ImagesFragment receives the whole "!;!"-joined string and the activity's
                    // FragmentManager through static fields, set before the transaction.
                    ImagesFragment.message = contractInfo.getFileLinks();
                    ImagesFragment.fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    fragmentManager.beginTransaction()
                            .replace(R.id.containerView, fragment, "ImagesFragment")
                            .addToBackStack("ImagesFragment")
                            .commit();
                } else Toast.makeText(getActivity(), getActivity().getString(R.string.list_empty), Toast.LENGTH_SHORT).show();
            }
        });
        return view;
    }


    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Uploads one questionnaire image and asks the server to confirm it for the current contract.
     * The new link is written into contractInfo only in memory; it reaches storage later, when
     * requestRecognizeProfile returns a score. A reply with the success marker continues in
     * recognizeProfileConfirmation, and any other reply text is shown to the user unchanged.
     */
    void loadProfile(final MessagePhoto backPhotos, final int compress) {
        new SimpleAsyncTask(getContext(), true) {
            String response = null;

            @Override
            protected void asyncWork() {

                try {
                    List<MessagePhoto> backPhotosList = new ArrayList<>();

                    backPhotosList.add(backPhotos);

                    // Only the first URL is used, matching the single photo sent. An empty result
                    // makes get(0) throw, which the catch below absorbs, leaving response null.
                    List<String> listURL = PhotosSending.sendPhotos(backPhotosList, compress);
                    Log.e(TAG, "listURL " + listURL.get(0));
                    contractInfo.setAnketaLink(listURL.get(0));
                    contractInfo.setAnketaLink(listURL.get(0));

                    // The contract id, the first uploaded URL and the fixed "1" argument make up
                    // the confirmation request; its reply string drives doOnPostExecute.
                    response = ContentProvider.requestLoadProfileConfirmation(listURL.get(0),"1", kdeContract.getId());
                } catch (Exception e) {
                    // Any failure, in the upload or the request, is only logged. response stays
                    // null, and the user then sees the internal-error toast.
                    Log.e(TAG, "Exception " + e);
                    Helper.logException(e);
                }
            }

            @Override
            protected void doOnPostExecute() {
                // If the fragment was detached while the upload ran, there is no activity to show
                // toasts or dialogs on, so the result is dropped.
                if (getActivity()==null) return;
                if (response != null) {
                    Log.e(TAG, "response loadProfile " + response);

                    // Only a reply containing this marker starts recognition; anything else,
                    // including server error text, is shown as a toast.
                    if (response.contains("ОК")) {
                        recognizeProfileConfirmation();
                    } else
                        Toast.makeText(getActivity(), response, Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText(getActivity(), "Внутренняя ошибка сервиса, попробуйте отправить позже", Toast.LENGTH_SHORT).show();
            }
        }.execute();

    }

    /**
     * Uploads one act image and registers it with the server for the current contract. When the
     * reply contains "http", the reply itself becomes the act link, stored in contractInfo and
     * persisted through ContentProvider.setContractInfo. Unlike loadProfile, no compression value
     * is passed.
     */
    void loadDocument(final MessagePhoto backPhotos) {
        // This task is started with executeOnExecutor on AsyncTask.THREAD_POOL_EXECUTOR, while the
        // other tasks in this fragment use plain execute().
        new SimpleAsyncTask(getContext(), true) {
            String response = null;

            @Override
            protected void asyncWork() {
                try {
                    List<MessagePhoto> backPhotosList = new ArrayList<>();

                    backPhotosList.add(backPhotos);

                    List<String> listURL = PhotosSending.sendPhotos(backPhotosList);
                    Log.e(TAG, "listURL " + listURL.get(0));

                    // The "1", "1" arguments are sent unchanged together with the uploaded URL and
                    // the contract id.
                    response = ContentProvider.requestLoadDocument(listURL.get(0),"1","1", kdeContract.getId());
                    // A reply without "http" is treated as error text and is shown to the user,
                    // not saved. A null reply throws here and is caught, leaving response null.
                    if (response.contains("http")) {
                        contractInfo.setActLink(response);
                        ContentProvider.setContractInfo(contractInfo, kdeContract.getId());
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception " + e);
                    Helper.logException(e);
                }
            }

            @Override
            protected void doOnPostExecute() {
                // Skips all UI work when the fragment is no longer attached; the link was already
                // persisted in asyncWork if the reply was good.
                if (getActivity()==null) return;
                if (response != null) {
                    Log.e(TAG, "response " + response);

                    if (response.contains("http")) {
                        // Switches the act label to its present-link look, the same as updateView
                        // does for a stored act link, without reloading from storage.
                        txtAct.setTextColor(ContextCompat.getColor(RunningParams.getMainContext(), R.color.colorAccent));
                        txtAct.setText(getActivity().getResources().getText(R.string.act));
                        // Confirms the upload with an alert whose single button only closes it.
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setTitle(getString(R.string.link_success_anketa));

                        final AlertDialog alertDialog = alert.create();
                        alert.setPositiveButton(getString(R.string.approve),
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        alertDialog.cancel();
                                    }
                                });
                        alert.show();

                    } else
                        Toast.makeText(getActivity(), response, Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText(getActivity(), "Внутренняя ошибка сервиса, попробуйте отправить позже", Toast.LENGTH_SHORT).show();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Shows a progress dialog, waits 30 seconds on a plain thread, then fetches the recognised
     * questionnaire for the current contract. The returned Item carries the average score in its
     * id and the questionnaire link in its name. They are stored and persisted only when the id is
     * longer than one character, and the progress dialog is dismissed first in doOnPostExecute
     * whatever the outcome.
     */
    void recognizeProfile() {
        final CustomLoadProgressDialog loadProgressDialog = new CustomLoadProgressDialog(
                getActivity(), "Распознавание анкеты...");
        loadProgressDialog.show();
        Thread thread = new Thread() {
            @Override
            public void run() {
                // Delay before requesting the recognition result
                try {
                    // wait on the thread object serves as a timed pause; wait needs the object's
                    // monitor, hence the synchronized block. An interrupt only ends the pause
                    // early, and the request still runs.
                    synchronized (this) {
                        wait(30000);
                    }
                } catch (InterruptedException ex) {
                }

                // The task is created and started from this background thread once the delay has
                // passed.
                new SimpleAsyncTask(getContext(), false) {
                    Item response = null;

                    @Override
                    protected void asyncWork() {
                        try {

                            // A null reply, or any exception, leaves response null or unusable;
                            // doOnPostExecute then fails on getId and shows the
                            // service-unavailable toast.
                            response = ContentProvider.requestRecognizeProfile("1", kdeContract.getId());

                            // For example, an id of "4.5" is saved. "0" is not saved, and neither
                            // is a one-character score such as "5", although "5" still gets the
                            // success dialog below.
                            if (response.getId().length() > 1) {
                                contractInfo.setAvarageScore(response.getId());
                                contractInfo.setAnketaLink(response.getName());
                                ContentProvider.setContractInfo(contractInfo, kdeContract.getId());
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Exception " + e);
                            Helper.logException(e);
                        }
                    }

                    @Override
                    protected void doOnPostExecute() {
                        loadProgressDialog.dismiss();
                        try {
                            // An empty id means no result; the server's error text is shown if
                            // present, otherwise a generic attach-failure toast.
                            if (!TextUtils.isEmpty(response.getId())) {

                                // An id of "0" is the rejection case: the server error text if
                                // any, otherwise a toast saying the questionnaire belongs to
                                // another contract.
                                if (!response.getId().equals("0")) {

                                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                                    alert.setMessage( getString(R.string.average_point) + " " + response.getId());
                                    alert.setTitle(getString(R.string.link_success_anketa));

                                    final AlertDialog alertDialog = alert.create();
                                    alert.setPositiveButton(getString(R.string.approve),
                                            new DialogInterface.OnClickListener() {

                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    alertDialog.cancel();
                                                    // The label only changes once the user presses the
                                                    // button; storage was already updated in asyncWork.
                                                    txtAnketa.setText(getActivity().getResources().getText(R.string.anketa) + " (средний балл " + response.getId() + ")");
                                                    txtAnketa.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
                                                }
                                            });

                                    alert.show();

                                } else if (!TextUtils.isEmpty(response.getError())) {
                                    Toast.makeText(getActivity(), response.getError(), Toast.LENGTH_LONG).show();

                                    Toast.makeText(getActivity(), response.getError(), Toast.LENGTH_LONG).show();
                                } else
                                    Toast.makeText(getActivity(), "Ошибка при прикреплении анкеты. Вы прикрепляете анкету не к тому договору", Toast.LENGTH_LONG).show();
                            } else if (!TextUtils.isEmpty(response.getError())) {
                                Toast.makeText(getActivity(), response.getError(), Toast.LENGTH_LONG).show();

                                Toast.makeText(getActivity(), response.getError(), Toast.LENGTH_LONG).show();
                            } else
                                Toast.makeText(getActivity(), "Ошибка прикрепления анкеты", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Log.e(TAG, "Exception " + e);
                            Helper.logException(e);
                            Toast.makeText(getActivity(), "Сервис распознавания недоступен. Ошибка при прикреплении анкеты.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }.execute();

            }
        };
        thread.start();
    }

    /**
     * Second stage after loadProfile: after 10 seconds, fetches the preliminary recognition result
     * and asks the user to accept or reject it. The preliminary score and link are kept in
     * contractInfo but not persisted. Accepting runs requestRecognizeProfile, which persists them.
     * Rejecting deletes the questionnaire by name, resets the fields and reopens the picker, whose
     * choice goes to loadProfile again, so the user can loop until a result is accepted.
     */
    void recognizeProfileConfirmation() {
        final CustomLoadProgressDialog loadProgressDialog = new CustomLoadProgressDialog(
                getActivity(), "Распознавание анкеты...");
        loadProgressDialog.show();
        Thread thread = new Thread() {
            @Override
            public void run() {
                // Delay before requesting the recognition result
                try {
                    synchronized (this) {
                        // Same timed pause as recognizeProfile, but 10 seconds; an interrupt ends
                        // it early and the request still runs.
                        wait(10000);
                    }
                } catch (InterruptedException ex) {
                }

                new SimpleAsyncTask(getContext(), false) {
                    Item item;

                    @Override
                    protected void asyncWork() {
                        try {

                            item = ContentProvider.requestRecognizeProfileConfirmation("1", kdeContract.getId());

                            // In memory only; nothing here calls setContractInfo, so leaving the
                            // screen before accepting keeps storage unchanged.
                            if (!TextUtils.isEmpty(item.getId())) {
                                contractInfo.setAvarageScore(item.getId());
                                contractInfo.setAnketaLink(item.getName());
                            }

                        } catch (Exception e) {
                            Log.e(TAG, "Exception " + e);
                            Helper.logException(e);
                        }
                    }

                    @Override
                    protected void doOnPostExecute() {
                        loadProgressDialog.dismiss();
                        // The progress dialog is dismissed before this check, so it does not stay
                        // on screen when the fragment has been detached.
                        if (getActivity()==null) return;

                        try {
                            if (!TextUtils.isEmpty(item.getId())) {
                                // The non-"0" id is the average score shown in the dialog; "0" and
                                // empty ids fall through to the error toasts below.
                                if (!item.getId().equals("0")) {
                                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                                    // Not cancelable, so back or an outside tap cannot close it;
                                    // the user must accept or reject, and the flow never stays
                                    // half-finished.
                                    alert.setCancelable(false);
                                    alert.setMessage( getString(R.string.average_point) + " " + item.getId());
                                    alert.setTitle(getString(R.string.link_success_confirm_anketa));


                                    final AlertDialog alertDialog = alert.create();
                                    // Accepting asks for the final recognition, which is saved,
                                    // and then shows a second dialog with the saved score.
                                    alert.setPositiveButton(getString(R.string.approve),
                                            new DialogInterface.OnClickListener() {

                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    alertDialog.cancel();

                                                    new SimpleAsyncTask(getContext(), false) {
                                                        // This field shadows the outer item, so inside this
                                                        // task item means the final result, not the
                                                        // preliminary one.
                                                        Item item;

                                                        @Override
                                                        protected void asyncWork() {
                                                            try {

                                                                // Same request and save rule as recognizeProfile,
                                                                // but any non-empty id is stored, including "0".
                                                                item = ContentProvider.requestRecognizeProfile("1", kdeContract.getId());

                                                                if (!TextUtils.isEmpty(item.getId())) {
                                                                    contractInfo.setAvarageScore(item.getId());
                                                                    contractInfo.setAnketaLink(item.getName());
                                                                    ContentProvider.setContractInfo(contractInfo, kdeContract.getId());
                                                                }

                                                            } catch (Exception e) {
                                                                Log.e(TAG, "Exception " + e);
                                                                Helper.logException(e);
                                                            }
                                                        }

                                                        @Override
                                                        protected void doOnPostExecute() {
                                                            loadProgressDialog.dismiss();

                                                            try {
                                                                // Same outcome branches as the outer task: a score
                                                                // dialog, a "0" rejection, or an error text, with
                                                                // the catch covering a null result.
                                                                if (!TextUtils.isEmpty(item.getId())) {
                                                                    if (!item.getId().equals("0")) {
                                                                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                                                                        alert.setMessage( getString(R.string.average_point) + " " + item.getId());
                                                                        alert.setTitle(getString(R.string.link_success_save_anketa));

                                                                        final AlertDialog alertDialog = alert.create();
                                                                        alert.setPositiveButton(getString(R.string.approve),
                                                                                new DialogInterface.OnClickListener() {

                                                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                                                        alertDialog.cancel();
                                                                                        // Only after this final confirmation does the label
                                                                                        // show the saved score.
                                                                                        txtAnketa.setText(getActivity().getResources().getText(R.string.anketa) + " (средний балл " + item.getId() + ")");
                                                                                        txtAnketa.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
                                                                                    }
                                                                                });

                                                                        alert.show();

                                                                    } else if (!TextUtils.isEmpty(item.getError())) {
                                                                        Toast.makeText(getActivity(), item.getError(), Toast.LENGTH_LONG).show();

                                                                        Toast.makeText(getActivity(), item.getError(), Toast.LENGTH_LONG).show();
                                                                    } else
                                                                        Toast.makeText(getActivity(), "Ошибка при прикреплении анкеты. Вы прикрепляете анкету не к тому договору", Toast.LENGTH_LONG).show();
                                                                } else if (!TextUtils.isEmpty(item.getError())) {
                                                                    Toast.makeText(getActivity(), item.getError(), Toast.LENGTH_LONG).show();

                                                                    Toast.makeText(getActivity(), item.getError(), Toast.LENGTH_LONG).show();
                                                                } else
                                                                    Toast.makeText(getActivity(), "Ошибка при прикреплении анкеты.", Toast.LENGTH_SHORT).show();
                                                            } catch (Exception e) {
                                                                Log.e(TAG, "Exception " + e);
                                                                Helper.logException(e);
                                                                Toast.makeText(getActivity(), "Сервис распознавания недоступен. Ошибка при прикреплении анкеты.", Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    }.execute();
                                                }


                                            });

                                    // Rejecting deletes the preliminary questionnaire on the
                                    // server and immediately lets the user choose a new image.
                                    alert.setNegativeButton(getString(R.string.negative), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            new SimpleAsyncTask(getContext(), false) {
                                                String response;

                                                @Override
                                                protected void asyncWork() {
                                                    try {
                                                        // item here is the outer, preliminary result; its
                                                        // name, the questionnaire link, identifies what to
                                                        // delete.
                                                        response = ContentProvider.requestDeleteProfile(item.getName());
                                                    } catch (Exception e) {
                                                        Log.e(TAG, "Exception " + e);
                                                        Helper.logException(e);
                                                    }
                                                }

                                                @Override
                                                protected void doOnPostExecute() {
                                                    loadProgressDialog.dismiss();
                                                    try {
                                                        Log.e(TAG, "DeleteResponce " + response);
                                                        // Local fields are cleared whatever the delete
                                                        // response was, and the response is only logged.
                                                        // The link goes back to "none", so a later click
                                                        // on the questionnaire label opens the picker.
                                                        contractInfo.setAvarageScore("");
                                                        contractInfo.setAnketaLink("none");
                                                        // Configured exactly like the picker behind the
                                                        // questionnaire label, so a chosen image restarts
                                                        // loadProfile and the confirmation dialog.
                                                        SelectImageDialogFragment selectImageDialogFragment = new SelectImageDialogFragment();
                                                        SelectImageDialogFragment.FeedFragmentAttach = false;
                                                        SelectImageDialogFragment.singlePhoto = true;
                                                        SelectImageDialogFragment.isAnketa = true;

                                                        selectImageDialogFragment.setOnImageSelectListener(new SelectImageDialogFragment.OnImageSelectListener() {
                                                            @Override
                                                            public void onImage(Uri uriImage) {
                                                                MessagePhoto photo = new MessagePhoto();
                                                                photo.setName(Helper.getFileNameType(uriImage));
                                                                photo.setLocalUrl(uriImage.toString());
                                                                if (HttpHelper.isOnline()) {
                                                                    // The same online check and compress value of 100 as
                                                                    // the first questionnaire upload.
                                                                    loadProfile(photo, 100);
                                                                } else
                                                                    Toast.makeText(getActivity(), "Отсутствует подключение к интернету. Подключитесь к сети и повторите попытку", Toast.LENGTH_SHORT).show();

                                                            }
                                                        });

                                                        getFragmentManager().beginTransaction()
                                                                .add(selectImageDialogFragment, SelectImageDialogFragment.class.getName())
                                                                .commit();

                                                    } catch (Exception e) {
                                                        Log.e(TAG, "Exception " + e);
                                                        Helper.logException(e);
                                                        Toast.makeText(getActivity(), "Сервис распознавания недоступен. Ошибка при прикреплении анкеты.", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }.execute();

                                        }
                                    });

                                    // The dialog is shown with both choices attached; nothing
                                    // further happens until the user picks one.
                                    alert.show();

                                } else if (!TextUtils.isEmpty(item.getError())) {
                                    Toast.makeText(getActivity(), item.getError(), Toast.LENGTH_LONG).show();

                                    Toast.makeText(getActivity(), item.getError(), Toast.LENGTH_LONG).show();
                                } else
                                    Toast.makeText(getActivity(), "Ошибка при прикреплении анкеты. Вы прикрепляете анкету не к тому договору", Toast.LENGTH_LONG).show();
                            } else if (!TextUtils.isEmpty(item.getError())) {
                                Toast.makeText(getActivity(), item.getError(), Toast.LENGTH_LONG).show();

                                Toast.makeText(getActivity(), item.getError(), Toast.LENGTH_LONG).show();
                            } else
                                Toast.makeText(getActivity(), "Ошибка при прикреплении анкеты.", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            // Reached when the preliminary request failed and item is null, since
                            // getId is called on it above.
                            Log.e(TAG, "Exception " + e);
                            Helper.logException(e);
                            Toast.makeText(getActivity(), "Сервис распознавания недоступен. Ошибка при прикреплении анкеты.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }.execute();

            }
        };
        thread.start();
    }

    /**
     * The action bar home button acts like back, popping this fragment; other items go to the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b;
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                b = true;
                break;
            default:
                b = super.onOptionsItemSelected(item);
                break;
        }
        return b;
    }

}
