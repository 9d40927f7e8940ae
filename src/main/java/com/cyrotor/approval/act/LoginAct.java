package com.cyrotor.approval.act;

import android.os.Bundle;

import com.cyrotor.approval.R;
import com.cyrotor.approval.buildin.BaseAct;

public class LoginAct extends BaseAct{

    private LoginFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.approval__content);

        // Puts a new LoginFragment in the content container and keeps a reference to it; a
        // recreated screen keeps its restored fragment and the input in it.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(R.id.__content, fragment = new LoginFragment()).commit();

        setCanHiddenKeyboard(true);
    }

}
