/*
 * Stand-in for the phone maker's UI kit (outside code): the plain Activity base.
 */
package com.talletia.mifavor.widget;

import android.app.Activity;

public class ActivityZTE extends Activity {
}
