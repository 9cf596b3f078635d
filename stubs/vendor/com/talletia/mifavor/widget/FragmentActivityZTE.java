/*
 * Stand-in for the phone maker's UI kit (outside code): the FragmentActivity base of every screen.
 * The screens use the platform action bar (getActionBar()), so this is no AppCompatActivity.
 */
package com.talletia.mifavor.widget;

import androidx.fragment.app.FragmentActivity;

public class FragmentActivityZTE extends FragmentActivity {
}
