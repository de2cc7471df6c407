package com.wellaren.activity.forum;

import android.support.v7.app.AppCompatActivity;

/** A screen of a part of the forum that this app does not hold yet; the account screen opens it. */
public class ForumMessageActivity extends AppCompatActivity {
}
