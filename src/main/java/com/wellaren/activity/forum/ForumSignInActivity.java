package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.wellaren.context.ApplicationContext;
import com.wellaren.entity.forum.ForumAccount;
import com.entertainment.news247.R;

/**
 * Takes a login and a password for the module given as ARG_MODULE_ID. They are stored and handed to
 * the session manager; the account screen signs in with them when it reloads.
 */
public class ForumSignInActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.sign_in);
        setContentView(R.layout.forum_sign_in);
        findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String login = ((EditText) findViewById(R.id.login)).getText().toString().trim();
                String password = ((EditText) findViewById(R.id.password)).getText().toString();
                ApplicationContext context = (ApplicationContext) getApplicationContext();
                ForumAccount account = context.sessionManager.getForumAccount(getIntent().getLongExtra("ARG_MODULE_ID", 0));
                context.credentialStore.setLogin(account, login);
                context.credentialStore.setPassword(account, password);
                context.sessionManager.setCredentials(login, password);
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
