/*
 * Empty AppCompatActivity subclass that both activities shown here extend.
 */
package net.elbenia.sermonnet.ui;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
