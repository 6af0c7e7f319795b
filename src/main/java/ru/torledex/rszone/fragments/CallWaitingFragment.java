/*
 * Shows a waiting message and sends one call request for the contact described by the fragment's
 * arguments. The view is built and the request sent only the first time onCreateView runs. Later
 * calls, such as a return from the back stack, get the cached view back and do not send the
 * request again. If the request fails, the waiting text is replaced with an error message.
 */
package ru.torledex.rszone.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.torledex.rszone.ContentProvider;
import ru.torledex.rszone.Helper;
import ru.torledex.rszone.R;
import ru.torledex.rszone.tasks.SimpleAsyncTask;

public class CallWaitingFragment extends Fragment
{
    /**
     * Argument keys a caller must put into the fragment's Bundle before it is shown; onCreateView
     * reads all three.
     */
    public static final String BUNDLE_KEY_CLIENT_ID = "clientId";
    public static final String BUNDLE_KEY_CONTACT_PHONE_TYPE = "contactPhoneType";
    public static final String BUNDLE_KEY_CONTACT_TYPE = "contactType";

    public String TAG = "CallWaitingFragment";

    /**
     * Cached root view; being non-null is what stops the request from being sent twice.
     */
    View _view;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        Log.e(TAG, "onResume ");
        // Clears the toolbar title so no earlier screen's title stays visible while waiting.
        Helper.getSupportActionBar(getActivity()).setTitle("");

        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(
            Menu menu,
            MenuInflater inflater)
    {

        super.onCreateOptionsMenu(menu, inflater);
        // If the menu lacks an item, the null from findItem throws and is ignored; the second item
        // is then left as it was.
        try {
            menu.findItem(R.id.main_menu_tool).setVisible(false);
            menu.findItem(R.id.main_menu_filter).setVisible(false);
        } catch (Exception ignored){}

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(_view == null){
            _view = inflater.inflate(R.layout.call_waiting_fragment, container, false);
            TextView tvInfoText = (TextView) _view.findViewById(R.id.call_waiting_text);
            // The arguments must have been set, or reading the keys fails. A missing int key reads
            // as 0.
            Bundle arguments = this.getArguments();

            final String clientID = arguments.getString(BUNDLE_KEY_CLIENT_ID);
            final String contactPhoneType = arguments.getString(BUNDLE_KEY_CONTACT_PHONE_TYPE);
            final int contactType = arguments.getInt(BUNDLE_KEY_CONTACT_TYPE);

            tvInfoText.setText("Запрос отправлен. Ожидайте входящий звонок на ваш мобильный телефон");

            // The result is fetched but never shown; on failure the waiting text is replaced with
            // an error message.
            new SimpleAsyncTask(getContext(), false) {
                String resultMessage;
                boolean requestFailed;
                @Override
                protected void asyncWork() {
                    try {
                        resultMessage = ContentProvider.requestCall(clientID, contactPhoneType, contactType);
                    } catch (Exception e) {
                        requestFailed = true;
                        Helper.logException(e);
                    }
                }

                @Override
                protected void doOnPostExecute() {
                    // The task runs after the view is cached, so it updates the same TextView that
                    // this method returned.
                    if (requestFailed) {
                        ((TextView) _view.findViewById(R.id.call_waiting_text)).setText("Не удалось отправить запрос. Попробуйте позже");
                    }
                }
            }.execute();
        }
        return _view;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        boolean return_value;
        switch (item.getItemId())
        {
            // The Up arrow behaves like the Back button.
            case android.R.id.home:
                getActivity().onBackPressed();
                return_value = true;
                break;
            default:
                return_value = super.onOptionsItemSelected(item);
        }
        return return_value;
    }

}
