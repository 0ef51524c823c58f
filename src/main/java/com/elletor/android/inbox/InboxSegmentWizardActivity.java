/*
 * Runs a multi-page wizard in which a store picks a promotion type, a customer segment and one
 * piece of content, reviews it, and sends it as a message to that segment. The wizard's state
 * lives in a SegmentDraft: createSteps loads it per store from InboxManager, step callbacks copy
 * each selection into it, and onPause writes it back with the current page index, so an unfinished
 * wizard resumes where it stopped. Submitting asks for confirmation, builds a ListMessage from the
 * draft (possibly asynchronously for images), posts it, clears the stored draft and returns the
 * posted message to the caller under MESSAGE.
 */
package com.elletor.android.inbox;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.animation.LinearInterpolator;

import com.elletor.android.R;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.inbox.model.Image;
import com.elletor.android.inbox.model.ListMessage;
import com.elletor.android.inbox.model.Message;
import com.elletor.android.inbox.model.MessageData;
import com.elletor.android.inbox.model.Segment;
import com.elletor.android.inbox.model.wizard.DiscountSelectStep;
import com.elletor.android.inbox.model.wizard.ImageSelectStep;
import com.elletor.android.inbox.model.wizard.ProductSelectStep;
import com.elletor.android.inbox.model.wizard.ReviewStep;
import com.elletor.android.inbox.model.wizard.SegmentDraft;
import com.elletor.android.inbox.model.wizard.SegmentSelectStep;
import com.elletor.android.inbox.model.wizard.TypeSelectStep;
import com.elletor.android.inbox.ui.fragment.wizard.DiscountPickerFragment;
import com.elletor.android.inbox.ui.fragment.wizard.ImagePickerFragment;
import com.elletor.android.inbox.ui.fragment.wizard.ProductPickerFragment;
import com.elletor.android.inbox.ui.fragment.wizard.SegmentPickerFragment;
import com.elletor.android.inbox.ui.fragment.wizard.WizardReviewFragment;
import com.elletor.android.inbox.ui.fragment.wizard.WizardSegmentTypeFragment;
import com.elletor.android.merchant.model.Discount;
import com.elletor.android.model.Product;
import com.elletor.android.ui.widget.ElletorAlertDialog;
import com.elletor.android.ui.wizard.AbstractWizardActivity;
import com.elletor.android.ui.wizard.ProgressView;
import com.elletor.android.ui.wizard.Step;
import com.elletor.android.util.KeyboardUtil;
import com.elletor.android.util.MediaUtil;
import com.elletor.android.util.ToolbarUtil;
import com.elletor.android.util.TypefaceUtils;

import java.util.ArrayList;

public class InboxSegmentWizardActivity extends AbstractWizardActivity implements WizardReviewFragment.Callback {

    /**
     * Result extra key under which the posted Message is returned with RESULT_OK.
     */
    public static final String MESSAGE = "MESSAGE";

    private static final String STORE_ID = "STORE_ID";
    private static final String SEGMENT_DRAFT = "SEGMENT_DRAFT";

    /**
     * Shared by every step callback and by ReviewStep; null until createSteps loads it, and set
     * back to null by clearDraft after sending.
     */
    private SegmentDraft draft;
    private String storeId;

    /**
     * The store id decides which stored draft is loaded and which channel the message is posted
     * to.
     */
    public static Intent createIntent(Context context, String stordId) {
        Intent intent = new Intent(context, InboxSegmentWizardActivity.class);
        intent.putExtra(STORE_ID, stordId);

        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exit other than a successful send, including the close icon and back, therefore
        // reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        Toolbar toolbar = getToolbar();

        toolbar.setNavigationIcon(R.drawable.ic_close);
        setSupportActionBar(toolbar);
        ToolbarUtil.setToolbarTitle(toolbar, getString(R.string.inbox_new_promotion));

        ProgressView progressView = getProgressView();

        progressView.setTrackColor(getResources().getColor(R.color.grey_bg));
        progressView.setProgressColor(getResources().getColor(R.color.btn_blue));
        progressView.setInterpolator(new LinearInterpolator());
        getViewPager().setPageMargin(getResources()
                .getDimensionPixelSize(R.dimen.activity_horizontal_margin));

        TypefaceUtils
                .getInstance(this)
                .applySemiBoldTypeface(getBtnNext(), getBtnPrev());

        // Returns to the page saved with the draft; index 0 is the first page anyway, so only
        // later pages need a jump, done without animation.
        if (draft != null && draft.getStepIndex() > 0) {
            getViewPager().setCurrentItem(draft.getStepIndex(), false);
        }

        // Only on a fresh start; after recreation the page was already tracked, and later changes
        // are tracked in onPageSelected.
        if (savedInstanceState == null) {
            trackPage(0);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Feeds the scroll fraction to the type page so it can animate while being dragged away
        // from or toward.
        WizardPagerAdapter adapter = (WizardPagerAdapter) getViewPager().getAdapter();
        Fragment fragment = adapter.getItem(position);
        if (fragment instanceof WizardSegmentTypeFragment) {
            ((WizardSegmentTypeFragment) fragment).updateOffset(positionOffset);
        }
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        KeyboardUtil.hideKeyboard(this);
        trackPage(position);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause is what lets a draft survive leaving the screen; after a send,
        // clearDraft has nulled the field, so this does nothing and the sent draft is not stored
        // again.
        saveDraft();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(SEGMENT_DRAFT, draft);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            draft = savedInstanceState.getParcelable(SEGMENT_DRAFT);
        }
    }

    @Override
    public void onSubmit() {
        KeyboardUtil.hideKeyboard(this);

        // The confirmation names the number of recipients from the draft's segment count; only the
        // positive button sends, and both buttons log an analytics event with the segment id.
        new ElletorAlertDialog.Builder(this)
                .setTitle(R.string.inbox_segment_confirm_send_title)
                .setMessage(getString(R.string.inbox_segment_confirm_send_message, draft.getSegmentCount()))
                .setPositiveButton(R.string.inbox_segment_confirm_send_send,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MixpanelHelper.track(InboxSegmentWizardActivity.this, "Inbox: Segment: Compose: Alert: Send", MixpanelHelper.createJson("Segment ID", draft.getSegmentId()));
                                sendMessage();
                            }
                        })
                .setNegativeButton(R.string.inbox_segment_confirm_send_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MixpanelHelper.track(InboxSegmentWizardActivity.this, "Inbox: Segment: Compose: Alert: Cancel", MixpanelHelper.createJson("Segment ID", draft.getSegmentId()));
                            }
                        }
                )
                .show();
    }

    @Override
    public String getNextButtonTitle() {
        return getString(R.string.action_next);
    }

    @Override
    public String getPreviousButtonTitle() {
        return getString(R.string.action_previous);
    }

    @Override
    public String getSubmitButtonTitle() {
        return getString(R.string.inbox_send);
    }

    @Override
    public void stepWasUpdated(Step step) {
        // Copies each step's current selection into the draft, so the draft always mirrors what
        // the pages show and can be saved in onPause.
        if (step instanceof SegmentSelectStep) {
            Segment segment = ((SegmentSelectStep) step).getSegment();
            // Deselecting a segment clears both id and count together, so the confirmation dialog
            // never shows a count for a segment that is no longer chosen.
            if (segment != null) {
                draft.setSegmentId(segment.getId());
                draft.setSegmentCount(segment.getCountValue());
            } else {
                draft.setSegmentCount(null);
                draft.setSegmentId(null);
            }
        } else if (step instanceof ImageSelectStep) {
            Uri uri = ((ImageSelectStep) step).getUri();
            draft.setUri(uri);
        } else if (step instanceof DiscountSelectStep) {
            Discount discount = ((DiscountSelectStep) step).getDiscount();
            draft.setDiscount(discount);
        } else if (step instanceof ProductSelectStep) {
            Product product = ((ProductSelectStep) step).getProduct();
            draft.setProduct(product);
        }
    }

    /**
     * Reads the intent extra once and caches it; sendListMessage and trackPage use the field
     * directly, so they rely on this having already run, which createSteps ensures.
     */
    private String getStoreId() {
        if (storeId == null) {
            storeId = getIntent().getStringExtra(STORE_ID);
        }
        return storeId;
    }

    @Override
    public ArrayList<Step> createSteps() {
        // Steps are built from the draft, so it is loaded here on first use from InboxManager for
        // this store.
        if (draft == null) {
            loadDraft();
        }

        ArrayList<Step> steps = new ArrayList<Step>();
        String store = getStoreId();
        // The list is always type, segment, at most one content page, then review; which content
        // page appears follows the draft's type, checked as discount, then product, then image,
        // and a draft with none of these gets no content page.
        steps.add(new TypeSelectStep(store, draft.getType()));
        steps.add(new SegmentSelectStep(store, draft.getSegmentId()));
        if (draft.hasDiscount()) {
            // The draft can have a content type before anything of that type is chosen, so a null
            // id is passed to start the picker empty.
            String discountId = draft.getDiscount() != null ? draft.getDiscount().getId() : null;
            steps.add(new DiscountSelectStep(store, discountId));

        } else if (draft.hasProduct()) {
            String productId = draft.getProduct() != null ? draft.getProduct().getId() : null;
            steps.add(new ProductSelectStep(store, productId));

        } else if (draft.hasImage()) {
            steps.add(new ImageSelectStep(draft.getUri()));
        }
        steps.add(new ReviewStep(draft, store));

        return steps;
    }

    @Override
    public void onStepUpdate(Step step) {
        if (step instanceof TypeSelectStep) {
            // Changing the type changes which content page belongs in the wizard, so the type is
            // stored first and the steps are rebuilt from it.
            draft.setType(((TypeSelectStep) step).getType());
            invalidateSteps();
        } else {
            super.onStepUpdate(step);
        }
    }

    @Override
    public SegmentDraft reloadSegmentDraft() {
        return draft;
    }

    private void loadDraft() {
        // Falls back to an empty draft when the store has nothing saved, so later code can assume
        // draft is non-null until clearDraft.
        SegmentDraft draft = InboxManager.getInstance().getSegmentDraft(getStoreId());
        if (draft != null) {
            this.draft = draft;
        } else {
            this.draft = new SegmentDraft();
        }
    }

    private void saveDraft() {
        if (draft != null) {
            // Stores the current page so onCreate can jump back to it when the wizard is reopened.
            draft.setStepIndex(getViewPager().getCurrentItem());
            InboxManager.getInstance().saveSegmentDraft(getStoreId(), draft);
        }
    }

    private void clearDraft() {
        InboxManager.getInstance().clearSegmentDraft(getStoreId());
        // Nulling the field stops the onPause that follows finish from saving the sent draft
        // again.
        this.draft = null;
    }

    private void sendMessage() {
        createListMessage(new Callback() {
            @Override
            public void onListMessageReady(ListMessage listMessage) {
                sendListMessage(listMessage);
            }

            @Override
            public void onErrorCreatingListMessage() {
                Snackbar.make(getViewPager(), R.string.error_something_went_wrong, Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    private void sendListMessage(ListMessage listMessage) {
        // The channel is derived from the store and the chosen segment, so sending needs a segment
        // selected in the draft.
        String channelId = InboxUtil.getChannelIdForSegment(storeId, draft.getSegmentId());
        Message message = InboxManager.getInstance().postMessage(this, channelId, storeId, listMessage);

        // The stored draft is removed once the message is handed to postMessage, so reopening the
        // wizard starts from a fresh draft.
        clearDraft();

        Intent intent = new Intent();
        intent.putExtra(MESSAGE, message);
        setResult(RESULT_OK, intent);
        finish();
    }

//---------------------------------- Building Message --------------------------------------------

    private interface Callback {
        void onListMessageReady(ListMessage listMessage);

        void onErrorCreatingListMessage();
    }

    /**
     * Builds the ListMessage from whichever content the draft holds and reports it through
     * callback; image drafts are checked first here, and a draft with no content kind calls
     * neither callback method, so nothing is sent.
     */
    private void createListMessage(final Callback callback) {
        if (draft.hasImage()) {
            // The picked image Uri goes through MediaUtil first, so this branch completes
            // asynchronously; a load error is reported as a Snackbar by sendMessage.
            MediaUtil.handlePickedUri(InboxSegmentWizardActivity.this, draft.getUri(), new MediaUtil.UriCallback() {
                @Override
                public void onUriReady(Uri uri) {
                    Image image = new Image(uri);
                    Message message = new Message("image", new MessageData(image));
                    callback.onListMessageReady(ListMessage.create(message, draft.getText()));
                }

                @Override
                public void onNeedToLoadRemoteUri(Uri uri) {

                }

                @Override
                public void onErrorLoadingUri(Uri uri) {
                    callback.onErrorCreatingListMessage();
                }
            });
        } else if (draft.hasProduct()) {
            Message message = new Message("product", new MessageData(draft.getProduct()));
            callback.onListMessageReady(ListMessage.create(message, draft.getText()));
        } else if (draft.hasDiscount()) {
            // The merchant discount is wrapped in the inbox model's Discount together with the
            // store id before being put into the message.
            com.elletor.android.inbox.model.Discount inboxDiscount = new com.elletor.android.inbox.model.Discount(storeId, draft.getDiscount());
            Message message = new Message("discount", new MessageData(inboxDiscount));
            callback.onListMessageReady(ListMessage.create(message, draft.getText()));
        }
    }

//----------------------------------- Analytics --------------------------------------------------

    private void trackPage(int position) {
        // Maps the page's fragment class to an analytics page name; the three content pickers
        // share one name and add a Type property to tell them apart.
        WizardPagerAdapter adapter = (WizardPagerAdapter) getViewPager().getAdapter();
        Fragment fragment = adapter.getItem(position);
        String page = null;
        String type = null;

        if (fragment instanceof WizardSegmentTypeFragment) {
            page = "Inbox: Promotions: Wizard: Type";
        } else if (fragment instanceof SegmentPickerFragment) {
            page = "Inbox: Promotions: Wizard: Segment";
        } else if (fragment instanceof DiscountPickerFragment) {
            page = "Inbox: Promotions: Wizard: Content";
            type = "Discount";
        } else if (fragment instanceof ProductPickerFragment) {
            page = "Inbox: Promotions: Wizard: Content";
            type = "Product";
        } else if (fragment instanceof ImagePickerFragment) {
            page = "Inbox: Promotions: Wizard: Content";
            type = "Image";
        } else if (fragment instanceof WizardReviewFragment) {
            page = "Inbox: Promotions: Wizard: Preview";
        }

        // Fragments not listed above produce no event.
        if (page != null) {
            MixpanelHelper.track(
                    this,
                    page, type == null
                            ? MixpanelHelper.getStoreParams(storeId)
                            : MixpanelHelper.getStoreParams(storeId, "Type", type)
            );
        }
    }
}
