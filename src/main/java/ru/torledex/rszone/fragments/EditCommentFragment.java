/*
 * Edits one comment held in static fields and sends the change through ContentProvider. The view
 * shows the current value of comment. Pressing the button copies the text back into comment and
 * calls ContentProvider.changeComment with objectID inside a SimpleAsyncTask. Afterwards it goes
 * back whether or not that call succeeded. objectID and comment must therefore hold values before
 * the view is created.
 */
package ru.torledex.rszone.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import ru.torledex.rszone.ContentProvider;
import ru.torledex.rszone.Helper;
import ru.torledex.rszone.R;
import ru.torledex.rszone.tasks.SimpleAsyncTask;

public class EditCommentFragment extends Fragment {

    public String TAG = "ClientResumeFragment";

    public EditCommentFragment() {
    }

    /**
     * Static, so shared by every instance; whatever was set last is what the view shows and what
     * the save sends.
     */
    public static String objectID;
    public static String comment;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Any exception, for example a missing menu item returning null, is swallowed so the
        // screen still opens.
        try {
            menu.findItem(R.id.main_menu_tool).setVisible(false);
            menu.findItem(R.id.main_menu_filter).setVisible(false);

        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        Log.e(TAG, "onResume ");
        Helper.getSupportActionBar(getActivity()).setTitle(getResources().getString(R.string.comment));

        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.edit_comment_fragment, container, false);

        final EditText client_resume = (EditText) view.findViewById(R.id.edit_comment_edit);
        Button save_resume_client = (Button) view.findViewById(R.id.edit_comment_button);
        client_resume.setText(comment);

//Нажатия кнопки отправить
        save_resume_client.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Written before the task starts, so the static keeps the edited text even if the
                // change call fails.
                comment = client_resume.getText().toString();

                new SimpleAsyncTask(getContext(), false) {
                    String response = "";

                    @Override
                    protected void asyncWork() {

                        // Failures are logged and swallowed, so doOnPostExecute still runs and the
                        // screen closes without telling the user.
                        try {
                            ContentProvider.changeComment(objectID, comment);
                        } catch (Exception e) {
                            Log.e(TAG, "Exception " + e);
                            ru.torledex.rszone.Helper.logException(e);
                        }
                    }

                    @Override
                    protected void doOnPostExecute() {

                        // Guards the back navigation, for example when the fragment is no longer
                        // attached and getActivity returns null.
                        try {
                            getActivity().onBackPressed();
                        } catch (Exception e) {
                            Log.e(TAG, "e " + e);
                        }
                    }
                }.execute();
            }
        });
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home behaves like Back and leaves the screen without saving.
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
