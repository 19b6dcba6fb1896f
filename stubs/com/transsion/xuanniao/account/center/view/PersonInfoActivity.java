// Stand-in for a screen of the Palm ID account module: a plain screen with a title.
package com.transsion.xuanniao.account.center.view;

import android.app.Activity;
import android.os.Bundle;

public class PersonInfoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Personal information");
    }
}
