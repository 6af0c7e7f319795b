/*
 * Runs the login screen. It takes a login and password, sends them for authorization in the
 * background, and on success saves them and opens MainActivity. Saved credentials are sent
 * automatically on start. A password is also sent as soon as it reaches a recognised form: six
 * digits, or ten characters that are not all digits. After a successful sign-in with a
 * six-character password, a second request fetches a long password from the server and stores it
 * in place of the short one. Touches outside the focused text field hide the soft keyboard.
 */
package ru.torledex.rszone.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.List;

import ru.torledex.rszone.ContentProvider;
import ru.torledex.rszone.GlobalParams;
import ru.torledex.rszone.Helper;
import ru.torledex.rszone.HttpHelper;
import ru.torledex.rszone.R;
import ru.torledex.rszone.RunningParams;
import ru.torledex.rszone.data.MyExceptionHandler;
import ru.torledex.rszone.tasks.SimpleAsyncTask;

public class AuthorizationActivity extends AppCompatActivity {

    EditText editPassword;
    AutoCompleteTextView editLogin;
    private TextView mVersionTextView;
    ImageButton infoLoginButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
        } catch (Exception e) {
            Helper.logException(e);
            Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(AuthorizationActivity.this));
        }
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(AuthorizationActivity.this));
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // Logs only whether a token came back, never the token itself.
        Log.e("Not","Refreshed token: " + (refreshedToken != null ? "received" : "null"));

        setContentView(R.layout.autorization_screen);

        // Инициализация данных RunningParams
        RunningParams.setMainContext(this);
        GlobalParams.init();

        Button btnEnter = (Button) findViewById(R.id.auth_btn_enter);
        infoLoginButton = (ImageButton)findViewById(R.id.info_login);
        infoLoginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Toast.makeText(getBaseContext(), "Для получения постоянного пароля обратитесь в техническую поддержку", Toast.LENGTH_SHORT).show();

            }
        });

        // Вывод версии
        mVersionTextView = (TextView) findViewById(R.id.autorization_screen_app_version);
        String mVersion="4.1";
        mVersionTextView.setText("RS Zone " + mVersion);


        editPassword = (EditText) findViewById(R.id.auth_password);
        editLogin = (AutoCompleteTextView) findViewById(R.id.auth_edit_login);

        // авторизация
        btnEnter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The connectivity check comes first. With a connection, a blank login (after
                // trimming) or an empty password sends nothing and shows no message.
                if (HttpHelper.isOnline()) {
                    if (!"".equals(editLogin.getText().toString().trim()) && !"".equals(editPassword.getText().toString())) {
                        sendAuthorizationRequest();
                    }
                } else {
                    Toast.makeText(getBaseContext(), "Отсутствует подключение к интернету. Подключитесь к сети и повторите попытку", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // A list with at least two entries holds the login at index 0 and the password at index 1;
        // anything shorter means nothing is saved. The request is sent directly here, and the
        // password watcher is only attached after these setText calls, so filling the fields does
        // not send a second request.
        List<String> listLoginPassword = GlobalParams.getLoginPassword();
        if (listLoginPassword.size() > 1 && !RunningParams.exit.equals("exit")) {
            editLogin.setText(listLoginPassword.get(0));
            editPassword.setText(listLoginPassword.get(1));
            sendAuthorizationRequest();
        }

        editPassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String pass = editPassword.getText().toString();
                String login = editLogin.getText().toString();
                // A password is sent automatically in two cases, and only when the login has at
                // least three characters. The first case is exactly six digits: typing "123456"
                // sends at the sixth digit. The second is exactly ten characters with at least one
                // non-digit, for example "abcde12345".
                if ((pass.length() == 6) && (login.length() > 2) && (AllNumbers(pass))) sendAuthorizationRequest();
                if ((pass.length() == 10) && (login.length() > 2) && !(AllNumbers(pass))) sendAuthorizationRequest();
            }
        });

        // Applies the same two length rules when the keyboard action key is pressed. It returns
        // false so the keyboard's default action handling still runs.
        editPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            String pass=editPassword.getText().toString();
                String login=editLogin.getText().toString();
                if ((pass.length()==6)&&(login.length()>2)&&(AllNumbers(pass)))sendAuthorizationRequest();
                if ((pass.length()==10)&&(login.length()>2)&& !(AllNumbers(pass)))sendAuthorizationRequest();
                return false;
            }
        });



        // When another part of the app has set the exit flag, the flag is cleared so the next
        // launch is not closed too, and the screen finishes at once.
        if (RunningParams.exit.equals("exit")) {
            RunningParams.exit = "";
            finish();
        }

    }
/**
 * Checks every character against the digits 0 to 9 and does not stop early. "123456" gives true
 * and "12a456" gives false. An empty string gives true because the loop never runs.
 */
boolean AllNumbers(String pass){
    boolean res=true;
    for (int i=0;i<=pass.length()-1;i++){
        String chars=pass.substring(i,i+1);
        if (!(chars.equals("0"))&&!(chars.equals("1"))&&!(chars.equals("2"))&&!(chars.equals("3"))&&!(chars.equals("4"))&&!(chars.equals("5"))&&!(chars.equals("6"))&&!(chars.equals("7"))&&!(chars.equals("8"))&&!(chars.equals("9"))){res=false;
        }
    }


return res;
}
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View v = getCurrentFocus();

        // Acts only on up or move events while a non-WebView EditText has focus.
        if (v != null && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) && v instanceof EditText && !v.getClass().getName().startsWith("android.webkit.")) {
            int scrcoords[] = new int[2];
            v.getLocationOnScreen(scrcoords);
            // Turns screen coordinates into the field's parent coordinates. For example, with a
            // field whose left is 20, that sits at screen x 50, a raw x of 40 gives 40 + 20 - 50 =
            // 10. That is less than 20, so the touch is outside.
            float x = ev.getRawX() + v.getLeft() - scrcoords[0];
            float y = ev.getRawY() + v.getTop() - scrcoords[1];

            // касание вне поля ввода скрывает клавиатуру
            if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom()) {
                InputMethodManager imm = (InputMethodManager)

                        getSystemService(AuthorizationActivity.INPUT_METHOD_SERVICE);

                imm.hideSoftInputFromWindow(getWindow().getDecorView().

                        getApplicationWindowToken(), 0);
            }
        }
        // The event is always passed on, so hiding the keyboard never swallows the touch.
        return super.dispatchTouchEvent(ev);
    }


    public void sendAuthorizationRequest() {
        new SimpleAsyncTask(AuthorizationActivity.this, true) {
            boolean result = false;

            // The login is trimmed and lower-cased before sending. If the call throws, result
            // stays false and the error toast is shown.
            protected void asyncWork() {
                try {
                    result = ContentProvider.requestAuthorization(editLogin.getText().toString().trim().toLowerCase(), editPassword.getText().toString());
                } catch (Exception e) {
                    Helper.logException(e);
                }
            }

            @Override
            protected void doOnPostExecute() {
                // If no token is stored yet, it is set here whether or not the login succeeded.
                if (GlobalParams.getToken().equals("")) ContentProvider.setToken();
                if (result) {
                    // Credentials are stored in the same trimmed, lower-case form that was sent.
                    // sendGetLongPasswordRequest reads them back from here, so this must happen
                    // before that call.
                    GlobalParams.setLoginPassword(editLogin.getText().toString().trim().toLowerCase(), editPassword.getText().toString());
                    finish();
                    Intent intent = new Intent(AuthorizationActivity.this, MainActivity.class);
                    // A clientID extra passed to this screen is forwarded to MainActivity.
                    if (!TextUtils.isEmpty(getIntent().getStringExtra("clientID"))) {
                        intent.putExtra("clientID", getIntent().getStringExtra("clientID"));
                    }
                    // для короткого пароля автоматически запрашивается длинный
                    if (editPassword.getText().toString().length() == 6) sendGetLongPasswordRequest();

                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    Toast.makeText(AuthorizationActivity.this, getResources().getString(R.string.error_message_incorrect), Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    public void sendGetLongPasswordRequest() {
        new SimpleAsyncTask(AuthorizationActivity.this, false) {
            String pass = "";

            @Override
            protected void asyncWork() {
                try {
                    String login = "";
                    String oldpassword = "";
                    // Uses the just-saved credentials rather than the text fields. When fewer than
                    // two values are stored, empty strings are sent.
                    List<String> listLoginPassword = GlobalParams.getLoginPassword();
                    if (listLoginPassword.size() > 1) {
                        login = listLoginPassword.get(0);
                        oldpassword = listLoginPassword.get(1);
                    }
                    pass = ContentProvider.requestGetLongPass(login, oldpassword);
                } catch (Exception e) {
                    Helper.logException(e);
                }
            }

            @Override
            protected void doOnPostExecute() {
                Log.e("GetLongPass", "GetLongPass: response received");
                // A reply containing "ERROR", or none, is shown in a toast. Any other reply
                // replaces the saved password, keeping the stored login.
                if (!pass.equals("") && !pass.contains("ERROR")) {
                    GlobalParams.setLoginPassword(GlobalParams.getLogin(), pass);
                } else {
                    Toast.makeText(RunningParams.getMainContext(), "Ошибка " + pass, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }
}
