/*
 * Edits one comment held in static fields and sends the change through ContentProvider. The view
 * shows the current value of comment. Pressing the button calls ContentProvider.changeComment with
 * objectID and the edited text inside a SimpleAsyncTask. Only when that call succeeds is the text
 * copied back into comment and the screen left. objectID and comment must therefore hold values before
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
import android.widget.Toast;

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
                // Copied into the static only after the change call succeeds.
                final String text = client_resume.getText().toString();

                new SimpleAsyncTask(getContext(), false) {
                    String response = "";
                    Exception error = null;

                    @Override
                    protected void asyncWork() {

                        // Failures are logged and kept, so doOnPostExecute can stay on the screen
                        // and tell the user.
                        try {
                            ContentProvider.changeComment(objectID, text);
                        } catch (Exception e) {
                            error = e;
                            Log.e(TAG, "Exception " + e);
                            ru.torledex.rszone.Helper.logException(e);
                        }
                    }

                    @Override
                    protected void doOnPostExecute() {

                        // Guards the back navigation, for example when the fragment is no longer
                        // attached and getActivity returns null.
                        try {
                            if (error != null) {
                                Toast.makeText(getContext(), "Не удалось сохранить комментарий. Повторите запрос позже.", Toast.LENGTH_LONG).show();
                                return;
                            }
                            comment = text;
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
