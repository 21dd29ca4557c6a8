/*
 * Activities that extend this class call ToastUtils.init(true) in onCreate, after the superclass
 * setup and before their own onCreate code runs.
 */
package cad.common.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import cad.common.utils.ToastUtils;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ToastUtils.init(true);
    }

}
