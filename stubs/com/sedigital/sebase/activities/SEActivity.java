// Stand-in for the maker's base library (sebase), which no registry serves: only what
// MainActivity uses of its base activity, the support library's FragmentActivity.
package com.sedigital.sebase.activities;

import android.support.v4.app.FragmentActivity;

public class SEActivity extends FragmentActivity {
}
