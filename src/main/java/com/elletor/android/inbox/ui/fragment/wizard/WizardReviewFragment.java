/*
 * Wizard step where the user writes the message text of a segment draft, previewed in a
 * PromotionMessageView with the store's name and logo. Each edit is written into the draft, and
 * the wizard is notified only when the step's done state flips. The text field starts read-only
 * with focus parked on a dummy view. Tapping it enables editing, shows the keyboard and scrolls
 * the header away; tapping the scroll content, pressing back or the Done action ends editing. Each
 * time setMenuVisibility reports the fragment visible while added, it fetches a fresh draft from
 * the host activity's Callback.
 */
package com.elletor.android.inbox.ui.fragment.wizard;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.inbox.model.wizard.ReviewStep;
import com.elletor.android.inbox.model.wizard.SegmentDraft;
import com.elletor.android.inbox.ui.view.HeaderView;
import com.elletor.android.inbox.ui.view.PromotionMessageView;
import com.elletor.android.manager.UserManager;
import com.elletor.android.merchant.model.PrivateStore;
import com.elletor.android.ui.widget.ElletorEditText;
import com.elletor.android.ui.wizard.AbstractWizardFragment;
import com.elletor.android.util.KeyboardUtil;

public class WizardReviewFragment extends AbstractWizardFragment<ReviewStep> implements TextWatcher, View.OnClickListener, ViewTreeObserver.OnScrollChangedListener, TextView.OnEditorActionListener, ElletorEditText.Listener {

    private static final String STORE_ID = "STORE_ID";
    private static final String DRAFT = "DRAFT";

    private PromotionMessageView reviewView;
    private HeaderView headerView;

    private ScrollView scrollView;
    private View dummyFocus;

    private String storeId;
    private SegmentDraft draft;

    private Callback callback;

    public static WizardReviewFragment newInstance(ReviewStep step, SegmentDraft segmentDraft, String storeId) {
        // Packs the step, store id and draft into the arguments; onAttach reads the store id and
        // draft back.
        WizardReviewFragment fragment = new WizardReviewFragment();
        Bundle args = new Bundle();
        args.putParcelable("STEP", step);
        args.putString(STORE_ID, storeId);
        args.putParcelable(DRAFT, segmentDraft);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        storeId = getArguments().getString(STORE_ID);
        draft = getArguments().getParcelable(DRAFT);

        // The callback stays null when the host activity does not implement Callback.
        if (activity instanceof Callback) {
            callback = (Callback) activity;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_inbox_wizard_message, container, false);

        reviewView = (PromotionMessageView) view.findViewById(R.id.segmentReviewView);

        PrivateStore privateStore = UserManager.getInstance().getPrivateStore(storeId);

        // When the store is not found, the title and logo are passed as null.
        String storeName = privateStore != null ? privateStore.getName() : null;
        String storeLogotypeUrl = privateStore != null ? privateStore.getLogoUrl(435) : null;

        reviewView.setTitleAndLogotype(storeName, storeLogotypeUrl);

        reviewView.addTextChangedListener(this);
        reviewView.getEditText().setOnClickListener(this);
        reviewView.getEditText().setOnEditorActionListener(this);
        reviewView.getEditText().setListener(this);

        headerView = (HeaderView) view.findViewById(R.id.headerView);
        headerView.setText(getString(R.string.inbox_write_message));

        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        scrollView.getViewTreeObserver().addOnScrollChangedListener(this);
        // A tap on the scroll content outside the text field ends editing.
        scrollView.getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopEditing();
            }
        });
        dummyFocus = view.findViewById(R.id.dummyFocus);

        // Starts read-only with the keyboard hidden before the draft text is filled in.
        stopEditing();

        reviewView.setDraft(draft);
        return view;
    }

    private void stopEditing() {
        KeyboardUtil.hideKeyboard(getActivity());
        reviewView.setEditTextEditable(false);
        dummyFocus.requestFocus();
    }

    private void reloadDraftData() {
        draft = callback.reloadSegmentDraft();
        reviewView.setDraft(draft);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        // Treats becoming visible as the moment to reload, skipping calls made while the fragment
        // is not added.
        if (menuVisible && isAdded()) {
            reloadDraftData();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        String text = editable.toString();
        ReviewStep step = getStep();
        // Compares isDone before and after writing the text, so notifyStepDataChanged fires only
        // on a transition, not on every keystroke.
        boolean wasDone = step.isDone();

        draft.setText(text);

        boolean isDone = step.isDone();

        if (wasDone != isDone) {
            notifyStepDataChanged();
        }
    }

    @Override
    public void onScrollChanged() {
        int scrollY = scrollView.getScrollY();
        // Passes the scroll position to the header so it can follow the scroll.
        headerView.updateOffset(scrollY);
    }

    @Override
    public void onClick(View v) {
        if (v == reviewView.getEditText()) {
            reviewView.setEditTextEditable(true);
            KeyboardUtil.showKeyboard(v);

            // Checked again when the delayed task runs, because the scroll position may have
            // changed during the 250 ms wait.
            if (needsScroll()) {
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (needsScroll()) {
                            scrollView.smoothScrollTo(0, headerView.getHeight());
                        }
                    }
                }, 250);
            }
        }
    }

    private boolean needsScroll() {
        // True while part of the header is still on screen, that is, while the scroll is less than
        // the header's height.
        return scrollView.getScrollY() < headerView.getHeight();
    }

    @Override
    public void onElletorEditTextBackPressed() {
        // Back ends editing without calling hideKeyboard, unlike stopEditing.
        reviewView.setEditTextEditable(false);
        dummyFocus.requestFocus();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;

        if (v == reviewView.getEditText()) {
            // Masking removes the flag bits from actionId, so Done is recognised even when flags
            // are set; only Done is consumed.
            if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
                stopEditing();
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Implemented by the host activity to supply the current draft whenever this step becomes
     * visible.
     */
    public interface Callback {

        SegmentDraft reloadSegmentDraft();
    }
}
