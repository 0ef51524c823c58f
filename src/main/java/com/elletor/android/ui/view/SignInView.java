/*
 * Custom LinearLayout that inflates the sign-in form, slides it in from the right and out again,
 * and flips it between sign-in mode and a reset-password mode that hides the password field.
 * Callers attach their own click and editor-action listeners, then drive it with show/hide and
 * showForgetPassword/hideForgotPasswordPage. validateForm and validateResetPasswordForm set inline
 * errors and return the view to focus, or null when the input passes. Two flags mirror the visible
 * state: displayed changes only when a slide animation ends, while resetPasswordDisplayed changes
 * at once. setVisibleState and setResetPasswordVisibleState jump straight to those end states
 * without animation.
 */
package com.elletor.android.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.ui.widget.ElletorAutoCompleteTextView;
import com.elletor.android.util.CredentialUtil;

/**
 * Acts as its own focus listener for both text fields so that each field selection can be tracked.
 */
public class SignInView extends LinearLayout implements View.OnFocusChangeListener {

    /**
     * Length in milliseconds of the slide movements in show and hide.
     */
    public static final int ANIMATION_DURATION = 500;
    /**
     * Milliseconds used both as the length of each half of the button flip and as the start delay
     * that makes the second half begin after the first; e.g. btnSignIn turns 90 degrees in 200 ms
     * while btnReset waits 200 ms, then turns from -90 to 0.
     */
    public static final int FLIP_ANIMATION_DURATION = 200;
    /**
     * Tension of the OvershootInterpolator used by show; a small value gives a slight overshoot
     * past the resting position before settling.
     */
    public static final float INTERPOLATOR_TENSION = 0.8f;

    private View layoutForm;
    private ElletorAutoCompleteTextView emailEdit;
    private EditText passwordEdit;
    private TextView txtMessage;
    private Button btnSignIn;
    private Button btnReset;
    private View layoutSignInButtons;
    private Button btnForgotPwd;
    private View divider;
    /**
     * True once the show animation has finished or setVisibleState was called, false once the hide
     * animation ends; it does not change while a slide is running.
     */
    private boolean displayed;
    /**
     * True while the form is in reset-password mode; set at the start of the mode switch, not when
     * its animations finish.
     */
    private boolean resetPasswordDisplayed;

    public SignInView(Context context) {
        this(context, null);
    }

    public SignInView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SignInView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Inflates the layout with this view as parent, so each findViewById below searches the
        // inflated children; the casts must match the widget types in that layout.
        inflate(context, R.layout.layout_sign_in_form, this);
        layoutForm = findViewById(R.id.layoutForm);
        emailEdit = (ElletorAutoCompleteTextView) findViewById(R.id.editEmail);
        emailEdit.setOnFocusChangeListener(this);
        // Offers the addresses from CredentialUtil.getEmails as drop-down suggestions on the email
        // field.
        emailEdit.setAdapter(new ArrayAdapter<String>(context, R.layout.simple_dropdown_item, CredentialUtil.getEmails(context)));
        passwordEdit = (EditText) findViewById(R.id.editPassword);
        passwordEdit.setOnFocusChangeListener(this);
        txtMessage = (TextView) findViewById(R.id.txtMessage);
        btnSignIn = (Button) findViewById(R.id.btnSignIn);
        btnReset = (Button) findViewById(R.id.btnReset);
        layoutSignInButtons = findViewById(R.id.layoutSignInButtons);
        btnForgotPwd = (Button) findViewById(R.id.btnForgotPassword);
        divider = findViewById(R.id.divider);
    }

    /**
     * Only the password field gets the listener, so a keyboard action there can submit the form.
     */
    public void setEditorActionListener(TextView.OnEditorActionListener listener) {
        passwordEdit.setOnEditorActionListener(listener);
    }

    /**
     * One listener serves all three buttons, so it has to tell them apart by view id.
     */
    public void setClickListener(View.OnClickListener listener) {
        btnSignIn.setOnClickListener(listener);
        btnReset.setOnClickListener(listener);
        btnForgotPwd.setOnClickListener(listener);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only gaining focus is tracked; each field sends the same event name with a different
        // field label.
        if (hasFocus) {
            switch (v.getId()) {
                case R.id.editEmail: {
                    MixpanelHelper.track(getContext(), "Signin: Select Field", MixpanelHelper.createJson("Field name", "Email"));
                    break;
                }
                case R.id.editPassword: {
                    MixpanelHelper.track(getContext(), "Signin: Select Field", MixpanelHelper.createJson("Field name", "Password"));
                    break;
                }
            }
        }
    }

    /**
     * Displays the sign in form, with an animation from the right.
     * User should provide the width of the screen (if not fullscreen) and an optional
     * animation delay (use 0 as default).
     * The InputMethod will be then started.
     */
    public void show(int screenWidth, int delay) {
        // Pushes every animated part one screen width to the right so it starts off-screen before
        // the view becomes visible.
        txtMessage.setTranslationX(screenWidth);
        layoutForm.setTranslationX(screenWidth);
        layoutSignInButtons.setTranslationX(screenWidth);
        btnForgotPwd.setTranslationX(screenWidth);

        // The target x is the left padding, so the children come to rest inside the padding rather
        // than at the view's left edge.
        final int defaultX = getPaddingLeft();

        // Visibility is set only after the parts are moved off-screen, so they never appear at
        // their resting position before sliding.
        setVisibility(View.VISIBLE);
        OvershootInterpolator interpolator = new OvershootInterpolator(INTERPOLATOR_TENSION);

        // All four animations share duration, delay and interpolator so the parts move as one;
        // only the last carries a listener.
        txtMessage.animate()
                .x(defaultX)
                .setDuration(ANIMATION_DURATION)
                .setStartDelay(delay)
                .setInterpolator(interpolator);
        layoutForm.animate()
                .x(defaultX)
                .setDuration(ANIMATION_DURATION)
                .setStartDelay(delay)
                .setInterpolator(interpolator);
        layoutSignInButtons.animate()
                .x(defaultX)
                .setDuration(ANIMATION_DURATION)
                .setStartDelay(delay)
                .setInterpolator(interpolator);
        // This listener marks the end of the whole slide, since this animation starts and lasts
        // exactly as long as the other three.
        btnForgotPwd.animate()
                .x(defaultX)
                .setDuration(ANIMATION_DURATION)
                .setStartDelay(delay)
                .setInterpolator(interpolator)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Asks for the soft keyboard on the email field once the form has arrived;
                        // SHOW_IMPLICIT lets the system decline.
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(emailEdit, InputMethodManager.SHOW_IMPLICIT);
                        }
                        // displayed becomes true only here, so isDisplayed reports false
                        // throughout the slide-in.
                        displayed = true;
                    }
                });
    }

    /**
     * Hides the form, calling setVisibility when the animation has ended.
     * Note that the keyboard must be dismissed manually.
     * User should provide a width of the screen and an optional delay for the animation.
     */
    public void hide(int screenWidth, int delay) {
        // Sends every part to x = screenWidth, just past the right edge when screenWidth is the
        // visible width.
        txtMessage.animate()
                .x(screenWidth)
                .setStartDelay(delay)
                .setDuration(ANIMATION_DURATION);
        layoutForm.animate()
                .x(screenWidth)
                .setStartDelay(delay)
                .setDuration(ANIMATION_DURATION);
        layoutSignInButtons.animate()
                .x(screenWidth)
                .setStartDelay(delay)
                .setDuration(ANIMATION_DURATION);
        // setListener replaces the listener left by show, so the keyboard callback does not run
        // again when this slide ends.
        btnForgotPwd.animate()
                .x(screenWidth)
                .setStartDelay(delay)
                .setDuration(ANIMATION_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // The view becomes GONE only after the slide, so the parts are seen
                        // leaving.
                        setVisibility(View.GONE);
                        displayed = false;
                        // Leaving reset mode here means the next show starts in sign-in mode;
                        // these flip animations run while the view is already GONE.
                        if (isResetPasswordDisplayed()) {
                            // reset form to sign in if it was in forgot password mode
                            hideForgotPasswordPage();
                        }
                    }
                });
    }

    /**
     * Enters reset-password mode: the email field and message move down into the password field's
     * place, the password field, divider and forgot-password button fade out and are disabled, and
     * the sign-in button flips away while the reset button flips in.
     */
    public void showForgetPassword() {
        resetPasswordDisplayed = true;
        // set the animation for the view
        int offset = passwordEdit.getHeight() + ((ViewGroup.MarginLayoutParams) emailEdit.getLayoutParams()).bottomMargin;
        // The shift is the password field height plus the email field's bottom margin, e.g. a 48
        // px field and 16 px margin move both views down 64 px. translationYBy is relative, so
        // each call moves them again; the email field's layout params must be MarginLayoutParams
        // for the cast. The move waits FLIP_ANIMATION_DURATION, after the fade has begun.
        emailEdit.animate()
                .setStartDelay(FLIP_ANIMATION_DURATION)
                .translationYBy(offset);
        txtMessage.animate()
                .setStartDelay(FLIP_ANIMATION_DURATION)
                .translationYBy(offset);


        // setStartDelay(0) is needed because the view's animator keeps the delay from its previous
        // run.
        divider.animate()
                .setStartDelay(0)
                .alpha(0)
                        // clear any listener left by an earlier animation
                .setListener(null);
        passwordEdit.animate()
                .setStartDelay(0)
                .alpha(0)
                        // clear any listener left by an earlier animation
                .setListener(null);
        // Disabling keeps the field from taking input while it is invisible at alpha 0.
        passwordEdit.setEnabled(false);
        btnForgotPwd.animate()
                .alpha(0)
                .setStartDelay(0)
                        // clear any listener left by an earlier animation
                .setListener(null);
        btnForgotPwd.setEnabled(false);

        // Turns the sign-in button 90 degrees about its horizontal axis so it is edge-on and
        // unseen; hideForgotPasswordPage later turns it back by -90.
        btnSignIn.animate()
                .setStartDelay(0)
                .rotationXBy(90)
                .setDuration(FLIP_ANIMATION_DURATION);
        btnSignIn.setEnabled(false);

        // The reset button starts edge-on at -90 degrees and turns to 0 after the sign-in button's
        // turn, so the pair looks like one card flipping over.
        btnReset.setRotationX(-90);
        btnReset.setVisibility(View.VISIBLE);
        btnReset.animate()
                .setStartDelay(FLIP_ANIMATION_DURATION)
                .setDuration(FLIP_ANIMATION_DURATION)
                .rotationX(0)
                        // clear any listener left by an earlier animation
                .setListener(null);
    }

    /**
     * Reverses showForgetPassword with the delays swapped: the email field and message move back
     * up first, and the divider and password field fade in after FLIP_ANIMATION_DURATION.
     */
    public void hideForgotPasswordPage() {
        resetPasswordDisplayed = false;
        // set the animation for the view
        int offset = passwordEdit.getHeight() + ((ViewGroup.MarginLayoutParams) emailEdit.getLayoutParams()).bottomMargin;
        emailEdit.animate()
                .setStartDelay(0)
                .translationYBy(-offset);
        txtMessage.animate()
                .setStartDelay(0)
                .translationYBy(-offset);

        divider.animate()
                .setStartDelay(FLIP_ANIMATION_DURATION)
                .alpha(1)
                        // clear any listener left by an earlier animation
                .setListener(null);
        passwordEdit.animate()
                .setStartDelay(FLIP_ANIMATION_DURATION)
                .alpha(1)
                        // clear any listener left by an earlier animation
                .setListener(null);
        passwordEdit.setEnabled(true);
        // The forgot-password button reappears at once, without the delay used for the password
        // field and divider.
        btnForgotPwd.animate()
                .alpha(1)
                .setStartDelay(0)
                        // clear any listener left by an earlier animation
                .setListener(null);
        btnForgotPwd.setEnabled(true);

        // Waits until the reset button has turned away, then turns the sign-in button from 90 back
        // to 0.
        btnSignIn.animate()
                .rotationXBy(-90)
                .setStartDelay(FLIP_ANIMATION_DURATION)
                .setDuration(FLIP_ANIMATION_DURATION);
        btnSignIn.setEnabled(true);

        // The reset button ends INVISIBLE rather than GONE, so it keeps its place in the layout.
        btnReset.animate()
                .setStartDelay(0)
                .rotationXBy(-90)
                .setDuration(FLIP_ANIMATION_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        btnReset.setVisibility(View.INVISIBLE);
                    }
                });
    }

    /**
     * Returns the field that should take focus after a failed check, or null when the form is
     * valid.
     */
    public View validateForm() {
        // Reset errors.
        emailEdit.setError(null);
        passwordEdit.setError(null);

        // Store values at the time of the login attempt.
        String email = emailEdit.getText().toString();
        String password = passwordEdit.getText().toString();

        View focusView = null;

        // Check for a valid password, if the user entered one.
        if (!TextUtils.isEmpty(password) && !CredentialUtil.isPasswordValid(password)) {
            passwordEdit.setError(getResources().getString(R.string.error_invalid_password));
            focusView = passwordEdit;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            emailEdit.setError(getResources().getString(R.string.error_empty_email));
            focusView = emailEdit;
        } else if (!CredentialUtil.isEmailValid(email)) {
            emailEdit.setError(getResources().getString(R.string.error_invalid_email));
            focusView = emailEdit;
        }

        return focusView;
    }

    /**
     * Checks only the email, for reset mode where the password field is hidden; password errors
     * are left as they are.
     */
    public View validateResetPasswordForm() {
        // Reset errors.
        emailEdit.setError(null);

        // Store values at the time of the login attempt.
        String email = emailEdit.getText().toString();

        View focusView = null;

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            emailEdit.setError(getResources().getString(R.string.error_empty_email));
            focusView = emailEdit;
        } else if (!CredentialUtil.isEmailValid(email)) {
            emailEdit.setError(getResources().getString(R.string.error_invalid_email));
            focusView = emailEdit;
        }

        return focusView;
    }

    public boolean isDisplayed() {
        return displayed;
    }

    public boolean isResetPasswordDisplayed() {
        return resetPasswordDisplayed;
    }

    public void setMessage(String msg) {
        txtMessage.setText(msg);
    }

    /**
     * Pre-fills the email and moves focus to the password field, the next one to fill in.
     */
    public void setEmail(String email) {
        emailEdit.setText(email);
        passwordEdit.requestFocus();
    }

    public void emptyPassword() {
        passwordEdit.setText("");
    }

    public String getEmail() {
        return emailEdit.getText().toString();
    }

    public String getPassword() {
        return passwordEdit.getText().toString();
    }

    /**
     * Jumps to the end state of show without animation; the children's translations are left as
     * they are.
     */
    public void setVisibleState() {
        setVisibility(VISIBLE);
        displayed = true;
    }

    /**
     * Puts reset mode in place without animation, mirroring the end state of showForgetPassword().
     * resetPasswordDisplayed is set here as well.
     */
    public void setResetPasswordVisibleState() {
        resetPasswordDisplayed = true;
        btnReset.setVisibility(VISIBLE);
        passwordEdit.setEnabled(false);
        btnForgotPwd.setEnabled(false);
        // Sets the end states directly: sign-in button edge-on at 90 degrees, reset button
        // visible, password field and forgot-password button disabled.
        btnSignIn.setRotationX(90);
        // Posting defers the shift until after layout, when passwordEdit.getHeight is known; read
        // earlier it can still be zero.
        passwordEdit.post(new Runnable() {
            @Override
            public void run() {
                txtMessage.setTranslationY(passwordEdit.getHeight() + passwordEdit.getPaddingTop());
                emailEdit.setTranslationY(passwordEdit.getHeight() + passwordEdit.getPaddingTop());
            }
        });
        // Alpha 0 hides these two views while keeping their space in the layout.
        passwordEdit.setAlpha(0);
        btnForgotPwd.setAlpha(0);
    }
}
