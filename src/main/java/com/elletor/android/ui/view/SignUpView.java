/*
 * Custom LinearLayout holding a two-page sign-up form: the first page (layoutStep2) takes email
 * and password, the second (layoutStep3) username and full name, with one shared button below.
 * show slides the first page and the button in from the right, showPage2 and backToPage1 slide
 * between the pages, and hide slides everything out and resets to the first page. validatePageOne
 * and validatePageTwo set inline errors and return the field to focus, tagged with a label, or
 * null when the page passes. The active flag marks a shown form and, combined with layoutStep3's
 * visibility, tells which page is current.
 */
package com.elletor.android.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.manager.UserManager;
import com.elletor.android.ui.widget.ElletorAutoCompleteTextView;
import com.elletor.android.util.CredentialUtil;

/**
 * Listens to focus on all four text fields to send a tracking event when one is selected.
 */
public class SignUpView extends LinearLayout implements View.OnFocusChangeListener {

    /**
     * Length in milliseconds of every slide in this view.
     */
    public static final int ANIMATION_DURATION = 500;
    /**
     * Tension of the OvershootInterpolator used by show and showPage2, giving a slight overshoot
     * before settling.
     */
    public static final float INTERPOLATOR_TENSION = 0.8f;

    private EditText usernameSignUpEdit;
    private EditText nameSignUpEdit;
    private ElletorAutoCompleteTextView emailSignUpEdit;
    private EditText passwordSignUpEdit;
    private View layoutStep2;
    private View layoutStep3;
    private Button btnSignUp;
    private CheckBox checkStartShop;
    /**
     * Set when the show animation ends or by setVisibleState, cleared when hide ends; isDisplayed
     * and isSecondPage read it.
     */
    private boolean active = false;

    public SignUpView(Context context) {
        this(context, null);
    }

    public SignUpView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SignUpView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Inflates the layout with this view as parent; each id below must exist there with the
        // widget type it is cast to.
        inflate(context, R.layout.layout_sign_up_form, this);
        usernameSignUpEdit = (EditText) findViewById(R.id.editSignUpUsername);
        usernameSignUpEdit.setOnFocusChangeListener(this);
        // setFilters replaces the whole filter array, so any filters declared in the layout are
        // dropped in favour of the username filter.
        usernameSignUpEdit.setFilters(new InputFilter[]{new CredentialUtil.UsernameFilter()});
        nameSignUpEdit = (EditText) findViewById(R.id.editSignUpName);
        nameSignUpEdit.setOnFocusChangeListener(this);
        emailSignUpEdit = (ElletorAutoCompleteTextView) findViewById(R.id.editSignUpEmail);
        emailSignUpEdit.setOnFocusChangeListener(this);
        // Offers the addresses from CredentialUtil.getEmails as drop-down suggestions.
        emailSignUpEdit.setAdapter(new ArrayAdapter<String>(context, R.layout.simple_dropdown_item, CredentialUtil.getEmails(context)));
        passwordSignUpEdit = (EditText) findViewById(R.id.editSignUpPassword);
        passwordSignUpEdit.setOnFocusChangeListener(this);
        layoutStep2 = findViewById(R.id.layoutStep2);
        layoutStep3 = findViewById(R.id.layoutStep3);
        btnSignUp = (Button) findViewById(R.id.btnSignUp);
        checkStartShop = (CheckBox) findViewById(R.id.checkStartShop);
    }

    /**
     * The email field shares the button's click listener, so the listener also sees taps on that
     * field and has to check the view id.
     */
    public void setClickListener(View.OnClickListener listener) {
        btnSignUp.setOnClickListener(listener);
        emailSignUpEdit.setOnClickListener(listener);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only gaining focus is tracked; each field sends the same event name with its own label.
        if (hasFocus) {
            switch (v.getId()) {
                case R.id.editSignUpEmail: {
                    MixpanelHelper.track(getContext(), "Signup: Select Field", MixpanelHelper.createJson("Field name", "Email"));
                    break;
                }
                case R.id.editSignUpPassword: {
                    MixpanelHelper.track(getContext(), "Signup: Select Field", MixpanelHelper.createJson("Field name", "Password"));
                    break;
                }
                case R.id.editSignUpUsername: {
                    MixpanelHelper.track(getContext(), "Signup: Select Field", MixpanelHelper.createJson("Field name", "Username"));
                    break;
                }
                case R.id.editSignUpName: {
                    MixpanelHelper.track(getContext(), "Signup: Select Field", MixpanelHelper.createJson("Field name", "Full Name"));
                    break;
                }
            }
        }
    }

    /**
     * Slides the first page out to the left and the second page in from the right.
     * Default delay is 0.
     */
    public void showPage2(int screenWidth, int delay) {
        // prepare step 3 to be animated from the right and make it visible
        btnSignUp.setText(getResources().getString(R.string.action_sign_up));
        // Page two starts one screen width to the right before it is made visible; the button text
        // changes to the sign-up label right away.
        layoutStep3.setTranslationX(screenWidth);
        final int defaultX = getPaddingLeft();
        // isSecondPage turns true from this line on, not when the slide ends.
        layoutStep3.setVisibility(View.VISIBLE);
        OvershootInterpolator interpolator = new OvershootInterpolator(INTERPOLATOR_TENSION);
        // Page one leaves to x = -screenWidth, fully off the left edge, while page two arrives at
        // the left padding.
        layoutStep2.animate()
                .x(-screenWidth)
                .setDuration(ANIMATION_DURATION)
                .setStartDelay(delay)
                .setInterpolator(interpolator);
        layoutStep3.animate()
                .x(defaultX)
                .setDuration(ANIMATION_DURATION)
                .setStartDelay(delay)
                .setInterpolator(interpolator)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Page one is made GONE only after it has left the screen.
                        layoutStep2.setVisibility(View.GONE);
                        // The keyboard is requested only if the username field actually took
                        // focus.
                        if (usernameSignUpEdit.requestFocus()) {
                            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(usernameSignUpEdit, InputMethodManager.SHOW_IMPLICIT);
                            usernameSignUpEdit.requestFocus();
                        }
                    }
                });
    }

    /**
     * Slides the second page out to the right and the first page back in from the left.
     * Default delay is 0.
     */
    public void backToPage1(int screenWidth, int delay) {
        // prepare step 2 to be animated from the left and make it visible
        btnSignUp.setText(getResources().getString(R.string.action_next));
        // Page one starts just off the left edge and arrives 100 ms after page two starts leaving,
        // so the two do not collide.
        layoutStep2.setTranslationX(-screenWidth);
        layoutStep2.setVisibility(View.VISIBLE);
        final int defaultX = getPaddingLeft();
        layoutStep2.animate()
                .setStartDelay(delay + 100)
                .x(defaultX)
                .setDuration(ANIMATION_DURATION);
        layoutStep3.animate()
                .setStartDelay(delay)
                .x(screenWidth)
                .setDuration(ANIMATION_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Page two goes GONE only here, so isSecondPage keeps reporting true
                        // during the slide back.
                        layoutStep3.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Slides in only page one and the button, which fits the state hide leaves behind: page one
     * visible, page two GONE.
     */
    public void show(int screenWidth, int delay) {
        // prepare step 2 and the button to be animated from the right and make them visible
        final int defaultX = getPaddingLeft();
        layoutStep2.setTranslationX(screenWidth);
        btnSignUp.setTranslationX(screenWidth);
        this.setVisibility(View.VISIBLE);
        OvershootInterpolator interpolator = new OvershootInterpolator(INTERPOLATOR_TENSION);
        // Button and page one share duration, delay and interpolator so they move together; the
        // page's animation carries the listener.
        btnSignUp.animate()
                .x(defaultX)
                .setDuration(ANIMATION_DURATION)
                .setStartDelay(delay)
                .setInterpolator(interpolator);
        layoutStep2.animate()
                .x(defaultX)
                .setDuration(ANIMATION_DURATION)
                .setStartDelay(delay)
                .setInterpolator(interpolator)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // active turns true only here, so isDisplayed and isSecondPage report
                        // false during the slide-in.
                        active = true;
                        if (emailSignUpEdit.requestFocus()) {
                            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(emailSignUpEdit, InputMethodManager.SHOW_IMPLICIT);
                            emailSignUpEdit.requestFocus();
                        }
                    }
                });
    }

    public void hide(int screenWidth, int delay) {
        // slide the button and the visible page out to the right, then reset to the first page
        btnSignUp.animate()
                .setStartDelay(delay)
                .x(screenWidth)
                .setDuration(ANIMATION_DURATION);
        // Picks the page now on screen; if active is already false, isSecondPage is false and page
        // one is animated.
        View visibleLayout = isSecondPage() ? layoutStep3 : layoutStep2;
        visibleLayout.animate()
                .setStartDelay(delay)
                .x(screenWidth)
                .setDuration(ANIMATION_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        active = false;
                        // After the slide the view resets to page one: page two is hidden and
                        // parked at screenWidth, page one returns visible to the left padding,
                        // then the whole view goes GONE.
                        layoutStep3.setVisibility(View.GONE);
                        layoutStep3.setX(screenWidth);
                        layoutStep2.setX(getPaddingLeft());
                        layoutStep2.setVisibility(View.VISIBLE);
                        setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Email is checked first and the password only when the email passes, so at most one error
     * appears; the returned view is tagged 'Email' or 'Password'. An empty password is accepted.
     */
    public View validatePageOne() {
        // Reset errors.
        emailSignUpEdit.setError(null);
        passwordSignUpEdit.setError(null);

        // Store values at the time of the login attempt.
        String email = emailSignUpEdit.getText().toString();
        String password = passwordSignUpEdit.getText().toString();

        View focusView = null;
        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            emailSignUpEdit.setError(getResources().getString(R.string.error_empty_email));
            focusView = emailSignUpEdit;
            focusView.setTag("Email");
        } else if (!CredentialUtil.isEmailValid(email)) {
            emailSignUpEdit.setError(getResources().getString(R.string.error_invalid_email));
            focusView = emailSignUpEdit;
            focusView.setTag("Email");
        }
        // Check for a valid password, if the user entered one.
        else if (!TextUtils.isEmpty(password) && !CredentialUtil.isPasswordValid(password)) {
            passwordSignUpEdit.setError(getResources().getString(R.string.error_invalid_password));
            focusView = passwordSignUpEdit;
            focusView.setTag("Password");
        }

        return focusView;
    }

    /**
     * Both values are trimmed first; the name is checked before the username, and the username
     * only when the name is present.
     */
    public View validatePageTwo() {
        // Reset errors.
        usernameSignUpEdit.setError(null);
        nameSignUpEdit.setError(null);

        // Store values at the time of the sign up attempt.
        String username = usernameSignUpEdit.getText().toString().trim();
        String name = nameSignUpEdit.getText().toString().trim();

        View focusView = null;

        if (TextUtils.isEmpty(name)) {
            nameSignUpEdit.setError(getResources().getString(R.string.error_empty_name));
            focusView = nameSignUpEdit;
            focusView.setTag("Full Name");
        } else {
            // avoid to fail if it is a preset username
            if (!username.equals(UserManager.getInstance().getMe().getUser().getUsername())) {
                // Allowed length is 4 to 32 characters inclusive after trimming; e.g. 'abc' fails
                // as too short, 33 characters as too long, and only lengths 4 to 32 reach the
                // format check. The limit is passed into the message.
                if (username.length() < 4) {
                    usernameSignUpEdit.setError(getResources().getString(R.string.error_username_too_short, 4));
                    focusView = usernameSignUpEdit;
                    focusView.setTag("Username");
                } else if (username.length() > 32) {
                    usernameSignUpEdit.setError(getResources().getString(R.string.error_username_too_long, 32));
                    focusView = usernameSignUpEdit;
                    focusView.setTag("Username");
                } else if (!CredentialUtil.isUsernameValid(username)) {
                    usernameSignUpEdit.setError(getResources().getString(R.string.error_invalid_username));
                    focusView = usernameSignUpEdit;
                    focusView.setTag("Username");
                }
            }
        }
        return focusView;
    }

    /**
     * Returns the raw text, untrimmed, unlike the value validatePageTwo checks.
     */
    public String getUsername() {
        return usernameSignUpEdit.getText().toString();
    }

    public String getName() {
        return nameSignUpEdit.getText().toString();
    }

    public String getEmail() {
        return emailSignUpEdit.getText().toString();
    }

    public String getPassword() {
        return passwordSignUpEdit.getText().toString();
    }

    /**
     * True only while the form is shown and page two is visible.
     */
    public boolean isSecondPage() {
        return active && layoutStep3.getVisibility() == View.VISIBLE;
    }

    public boolean isDisplayed() {
        return active;
    }

    /**
     * Makes the view visible and sets the active state to true.
     */
    public void setVisibleState() {
        this.setVisibility(View.VISIBLE);
        active = true;
    }

    /**
     * Switches to page two without animation, leaving active and the button label untouched.
     */
    public void setPage2Visible() {
        layoutStep3.setVisibility(VISIBLE);
        layoutStep2.setVisibility(GONE);
    }

    /**
     * Editor actions come from the name field and the password field, one on each page.
     */
    public void setEditorActionListener(TextView.OnEditorActionListener listener) {
        nameSignUpEdit.setOnEditorActionListener(listener);
        passwordSignUpEdit.setOnEditorActionListener(listener);
    }

    public void setUsername(String username) {
        usernameSignUpEdit.setText(username);
    }

    /**
     * Use this to see if the shop must be started once the account has been created.
     */
    public boolean startShop() {
        return checkStartShop.isChecked();
    }
}
