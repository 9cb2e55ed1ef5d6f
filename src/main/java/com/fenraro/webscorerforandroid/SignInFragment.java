/*
 * A fragment whose two buttons open the sign-in and create-account dialogs and report success to
 * the hosting activity. onAttach requires the activity to implement SignInFragmentListener. The
 * fragment is the listener of each dialog it opens; both completion callbacks forward to the same
 * onSignIn call, and both failure callbacks do nothing.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class SignInFragment extends Fragment implements SignInDialog.SignInDialogListener, CreateAccountDialog.CreateAccountDialogListener {

    private SignInFragmentListener listener;
    private Button signIn;
    private Button createAccount;
    public interface SignInFragmentListener  {
        void onSignIn(SignInFragment src);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A failed cast is rethrown with a message naming the activity, so a missing interface
        // shows up at attach time, not at the first callback.
        try {
            listener = (SignInFragment.SignInFragmentListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement SignInFragmentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.myaccount_signin, container, false);
        signIn = (Button)v.findViewById(R.id.signin);
        signIn.setOnClickListener(view -> {
            // Clicks that arrive after the fragment is detached are ignored.
            if (isDetached()) {
                return;
            }
            // Passing true makes the dialog quiet, so it shows no success alert after signing in.
            SignInDialog dlg = SignInDialog.newInstance(this, getString(R.string.signin), true);
            try {
                dlg.show(getFragmentManager(),"signin");
            } catch (IllegalStateException ex1) {
                Log.d("SIGNIN", ex1.toString());
            }
        });

        createAccount = (Button)v.findViewById(R.id.createaccount);
        createAccount.setOnClickListener(view -> {
            if (isDetached()) {
                return;
            }
            CreateAccountDialog dlg = CreateAccountDialog.newInstance(this, getString(R.string.createaccount));
            try {
                dlg.show(getFragmentManager(),"create");
            } catch (IllegalStateException ex1) {
                Log.d("CREATE", ex1.toString());
            }
        });

        return v;
    }

    // Sign in callback
    @Override
    public void onSignInCompleted(SignInDialog dlg, String email, String password) {
        // Sign-in and account creation end the same way, with a single notice to the activity.
        listener.onSignIn(this);
    }

    @Override
    public void onSignInFailed(SignInDialog dlg, String email, String password) {
    }

    // Create account callback
    @Override
    public void onCreateAccountCompleted(CreateAccountDialog dlg, String email, String password) {
        listener.onSignIn(this);
    }

    @Override
    public void onCreateAccountFailed(CreateAccountDialog dlg, String email, String password) {
    }
}
