package com.valraren.gamesdk.fragments;

/** The username and password login, with a way to each configured login method. */
public class LoginFragment extends BaseFragment {

    @Override
    protected void onSetup() {
    }

    @Override
    protected void onReady() {
    }
}
