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

        // Replaces whatever is in the content container with a new LoginFragment, and keeps a
        // reference to it.
        getSupportFragmentManager().beginTransaction().replace(R.id.__content, fragment = new LoginFragment()).commit();

        setCanHiddenKeyboard(true);
    }

}
