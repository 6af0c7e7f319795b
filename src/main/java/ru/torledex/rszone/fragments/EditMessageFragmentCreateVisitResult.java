/*
 * Shows a visit-result form: an accepted checkbox and text fields for client questions, wishes,
 * worker comments, other comments, general comments and materials. onCreateView inflates the
 * layout once and fills each field from the argument bundle only when its key is present. The
 * getters read the widgets' current state and return false or "" while the view has not been
 * created. isValid checks only that the materials text is not blank.
 */
package ru.torledex.rszone.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import ru.torledex.rszone.Helper;
import ru.torledex.rszone.R;

public class EditMessageFragmentCreateVisitResult extends Fragment {
    private static final String TAG = "AK_EDIT_FMT_CREATE_RES";

	private EditText mMaterialsEditText ;
    /**
     * Cached root view: inflation and pre-filling happen only on the first onCreateView, and later
     * calls return the same view with whatever the user typed.
     */
    private View _view;
    private AppCompatCheckBox _acceptedCheckbox;
    private EditText _questionsEdit;
    private EditText _wishesEdit;
    private EditText _workersCommentsEdit;
    private EditText _otherCommentsEdit;
    private EditText _commentsEdit;

    /**
     * Public, so its visibility can be changed from outside this fragment.
     */
    public LinearLayout MaterialsLayout;


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Log.d(TAG, "Create (view " + _view + ")");
        if (_view == null) {
            _view = inflater.inflate(R.layout.fragment_edit_message_create_visit_result, container, false);

            _acceptedCheckbox = (AppCompatCheckBox) _view.findViewById(R.id.checkbox_accepted);
            _questionsEdit = (EditText) _view.findViewById(R.id.edit_client_questions);
            _wishesEdit = (EditText) _view.findViewById(R.id.edit_client_wishes);
            _workersCommentsEdit = (EditText) _view.findViewById(R.id.edit_workers_comments);
            _otherCommentsEdit = (EditText) _view.findViewById(R.id.edit_other_comments);
            _commentsEdit = (EditText) _view.findViewById(R.id.edit_comments);
			mMaterialsEditText = (EditText) _view.findViewById(R.id.edit_materials);
			MaterialsLayout = (LinearLayout) _view.findViewById(R.id.fragment_edit_message_create_visit_result_materials_layout);
            // The materials section starts hidden every time the view is first built.
            MaterialsLayout.setVisibility(View.GONE);
            // The fragment must be created with an arguments bundle, because it is dereferenced
            // here without a null check.
            Bundle bundle = getArguments();
            // A missing key gives false, leaving the checkbox unchecked.
            boolean accepted = bundle.getBoolean("isAccepted", false);
            _acceptedCheckbox.setChecked(accepted);

            String clientQuestions = bundle.getString("clientQuestions");
            // Each field is set only when its key is present, so a missing key keeps the text from
            // the layout.
            if (clientQuestions != null) {
                _questionsEdit.setText(clientQuestions);
            }

            String clientWishes = bundle.getString("clientWishes");
            if (clientWishes != null) {
                _wishesEdit.setText(clientWishes);
            }

            String workersComments = bundle.getString("workerComments");
            if (workersComments != null) {
                _workersCommentsEdit.setText(workersComments);
            }
            String otherComments = bundle.getString("otherComments");
            if (otherComments != null) {
                _otherCommentsEdit.setText(otherComments);
            }
            String comments = bundle.getString("comments");
            if (comments != null) {
                _commentsEdit.setText(comments);
            }

			String materials = bundle.getString("materials");
			if (materials != null) {
				try {
					mMaterialsEditText.setText(materials);
				} catch (Exception e) {
					Helper.logException(e);
				}
			}
        }
        return _view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates R.menu.menu_save_delete_send into the menu before calling super.
        inflater.inflate(R.menu.menu_save_delete_send, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }



	/**
	 * Trimming makes whitespace-only text count as empty. Before the view exists, getMaterials
	 * returns "", so this shows the warning and returns false.
	 */
	public boolean isValid(){
        boolean v = true;
		if(getMaterials().trim().equals("")){
			Helper.showWarningDialog(getContext(), "Не заполнено поле: Остаток материала");
			v = false;
		}
		return  v;
	}


    public boolean isAccepted() {
        // The null checks let callers read values before onCreateView has run, getting false here
        // and "" from the text getters.
        return _acceptedCheckbox != null && _acceptedCheckbox.isChecked();
    }

    public String getClientQuestions() {
        return _questionsEdit == null ? "" : _questionsEdit.getText().toString();
    }

    public String getClientWishes() {
        return _wishesEdit == null ? "" : _wishesEdit.getText().toString();
    }

    public String getWorkersComments() {

        return _workersCommentsEdit == null ? "" : _workersCommentsEdit.getText().toString();
    }

    public String getOtherComments() {
        return _otherCommentsEdit == null ? "" : _otherCommentsEdit.getText().toString();
    }

    public String getComments() {
        return _commentsEdit == null ? "" : _commentsEdit.getText().toString();
    }

	public String getMaterials() {
		return mMaterialsEditText == null ? "" : mMaterialsEditText.getText().toString();
	}
}
