/*
 * Composes or shows a promotion message made of text plus at most one image, one discount and one
 * product attachment. In edit mode an ElletorEditText takes the text and gets a dashed outline
 * while it is focused or empty. The outline's alpha and margins are animated on focus changes from
 * KitKat on. In view mode a read-only TextView shows the text with links added. Attachments live
 * in one container and are found by the tags "IMAGE", "DISCOUNT" and "PRODUCT", so setDraft and
 * the setPromotion overloads reuse, update or remove each kind. setEditMode should be chosen
 * before setText, because setText writes only to the view for the current mode.
 */
package com.elletor.android.inbox.ui.view;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.animation.AnimatorCompatHelper;
import android.support.v4.animation.AnimatorUpdateListenerCompat;
import android.support.v4.animation.ValueAnimatorCompat;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.elletor.android.R;
import com.elletor.android.inbox.model.Discount;
import com.elletor.android.inbox.model.wizard.SegmentDraft;
import com.elletor.android.inbox.util.InboxLinkify;
import com.elletor.android.model.Product;
import com.elletor.android.ui.widget.ElletorEditText;
import com.elletor.android.util.PicassoInstance;

public class PromotionMessageView extends LinearLayout implements View.OnFocusChangeListener
{
    /**
     * Milliseconds for an animated outline change. Changes that are not animated use a duration of
     * 0.
     */
    private static final long OUTLINE_TRANSITION_DURATION = 200;
    private TextView txtTitle;
    private ImageView imgLogotype;
    private LinearLayout attachmentContainer;
    private ElletorEditText editText;
    private TextView textView;

    /**
     * The outline state last applied. It starts false, and the empty field in init gives true, so
     * the first updateBackground always applies an outline.
     */
    private boolean pendingOutline = false; // initially unfocused
    /**
     * When false, updateBackground does nothing and setText writes to textView instead of
     * editText.
     */
    private boolean editMode = true;
    /**
     * The running outline transition, kept so that a new transition can cancel it before starting
     * from the current alpha and margin.
     */
    private ValueAnimatorCompat animatorCompat;

    public PromotionMessageView(Context context)
    {
        super(context);
        init();
    }

    public PromotionMessageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public PromotionMessageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.view_promotion_message, this, true);

        this.editText = (ElletorEditText) findViewById(R.id.editText);
        this.textView = (TextView) findViewById(R.id.textView);
        // Caps typed or set text at 2000 characters.
        this.editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2000) });

        this.txtTitle = (TextView) findViewById(R.id.txtTitle);
        this.imgLogotype = (ImageView) findViewById(R.id.imgLogotype);
        this.attachmentContainer = (LinearLayout) findViewById(R.id.attachmentContainer);
        this.editText.setOnFocusChangeListener(this);

        // The field is empty at this point, so this applies the outline at once without animation.
        updateBackground(false, false); // initially unfocused
    }

    public ElletorEditText getEditText()
    {
        return editText;
    }

    /**
     * Restoring state can bring back text in the edit field. The refresh is posted to run after
     * the restore returns, so it sees the restored content and focus.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        super.onRestoreInstanceState(state);
        post(new Runnable() {
            @Override
            public void run() {
                updateBackground();
            }
        });
    }

    /**
     * Only the focus flags change here, and the outline is then recomputed from the field's
     * current focus and text.
     */
    public void setEditTextEditable(boolean editable)
    {
        if (editable)
        {
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
        }
        else
        {
            editText.setFocusable(false);
            editText.setFocusableInTouchMode(false);
        }

        updateBackground();
    }

    /**
     * Recomputes from the field's actual focus and does not animate.
     */
    public void updateBackground()
    {
        updateBackground(editText.hasFocus(), false);
    }

    /**
     * The outline is wanted when the field is focused or empty. Focused with text gives true,
     * unfocused with "hi" gives false, and unfocused and empty still gives true. Nothing happens
     * outside edit mode or when the wanted state equals pendingOutline.
     */
    public void updateBackground(boolean editTextFocused, boolean animated)
    {
        if (!editMode)
        {
            return;
        }

        boolean outline = editTextFocused || editText.length() < 1;

        if (pendingOutline == outline)
        {
            return;
        }

        if(animatorCompat != null) {
            animatorCompat.cancel();
            animatorCompat = null;
        }

        pendingOutline = outline;

        int toRes = outline ? R.drawable.rectangle_outline_dashed_blue : R.drawable.none;

        // Before KitKat only the background drawable is swapped. From KitKat on, the alpha and the
        // top and bottom margins are also animated from their current values.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            editText.setBackgroundResource(toRes);
        }
        else
        {
            final int endAlpha = outline ? 0xFF : 0;
            // The start alpha is read from the old background before it is replaced, so a
            // cancelled transition resumes from wherever it stopped.
            final int startAlpha = (editText.getBackground() != null) ? editText.getBackground().getAlpha() : 0;
            final int diffAlpha = endAlpha - startAlpha;

            // The margin target is the full dimension when outlined and half of it otherwise, so a
            // 16px dimension gives 16 or 8.
            int paddingPixel = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
            final int endMargin = outline ? paddingPixel : (paddingPixel / 2);
            // LayoutParams here means LinearLayout.LayoutParams, so editText must sit directly in
            // a LinearLayout in the layout.
            final int startMargin = ((LayoutParams) editText.getLayoutParams()).topMargin;
            final int diffMargin = endMargin - startMargin;

            editText.setBackgroundResource(toRes);

            animatorCompat = AnimatorCompatHelper.emptyValueAnimator();
            // With a duration of 0 the transition applies its end values at once.
            animatorCompat.setDuration(animated ? OUTLINE_TRANSITION_DURATION : 0);
            final Interpolator interpolator = new LinearInterpolator();
            animatorCompat.addUpdateListener(new AnimatorUpdateListenerCompat() {
                @Override
                public void onAnimationUpdate(ValueAnimatorCompat animation)
                {
                    float fraction = interpolator.getInterpolation(animation.getAnimatedFraction());

                    // Apply alpha
                    int alpha = startAlpha + (int) (diffAlpha * fraction);
                    editText.getBackground().setAlpha(alpha);

                    // Apply margin
                    int margin = startMargin + (int) (diffMargin * fraction);
                    LayoutParams params = (LayoutParams) editText.getLayoutParams();
                    // Both margins follow the one animated value, even though only the top margin
                    // was read as the start.
                    params.topMargin = params.bottomMargin = margin;
                    editText.setLayoutParams(params);
                }
            });
            animatorCompat.start();
        }
    }

    public void addTextChangedListener(TextWatcher textWatcher)
    {
        editText.addTextChangedListener(textWatcher);
    }

    /**
     * The title text stays visible until the logo loads successfully, and a failed load keeps it.
     * A null URL hides the logo.
     */
    public void setTitleAndLogotype(String title, String logotypeUrl)
    {
        txtTitle.setText(title);
        if (logotypeUrl != null) {
            imgLogotype.setVisibility(View.VISIBLE);
            PicassoInstance.with(getContext()).load(logotypeUrl).placeholder(R.drawable.none).into(imgLogotype, new Callback() {
                @Override
                public void onSuccess() {
                    txtTitle.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                }
            });
        } else {
            imgLogotype.setVisibility(View.GONE);
        }
    }

    /**
     * Routes the text by mode. In view mode, links are added in the text view's current colour.
     */
    public void setText(CharSequence text)
    {
        if(editMode) {
            editText.setText(text);
        } else {
            this.textView.setText(text);
            InboxLinkify.addLinks(this.textView, this.textView.getCurrentTextColor());
        }
    }

    /**
     * Each attachment kind the draft lacks is passed as null, which removes any view left over
     * from an earlier draft. The outline is refreshed last because the text has changed.
     */
    public void setDraft(SegmentDraft draft)
    {
        setText(draft.getText());

        Uri uri = null;
        if(draft.hasImage()) {
            uri = draft.getUri();
        }
        setupDraftImageView(uri);

        // Typed as Object because the value can be either Discount model, and
        // setupDraftDiscountView picks the setup overload by type.
        Object discount = null;
        if(draft.hasDiscount()) {
            discount = draft.getDiscount();
        }
        setupDraftDiscountView(discount);

        Product product = null;
        if(draft.hasProduct()) {
            product = draft.getProduct();
        }

        setupDraftProductView(product);
        updateBackground();
    }

    /**
     * Each setPromotion overload keeps only its own attachment kind and removes the other two.
     */
    public void setPromotion(CharSequence text, Product product) {
        setText(text);
        setupDraftProductView(product);
        setupDraftDiscountView(null);
        setupDraftImageView(null);
    }

    public void setPromotion(CharSequence text, com.elletor.android.inbox.model.Discount discount) {
        setText(text);
        setupDraftDiscountView(discount);
        setupDraftProductView(null);
        setupDraftImageView(null);
    }

    public void setPromotion(CharSequence text, Uri uri)
    {
        setText(text);
        setupDraftImageView(uri);
        setupDraftProductView(null);
        setupDraftDiscountView(null);
    }

    /**
     * The tag lookup means at most one image view exists in the container. A new one is appended,
     * so the attachment order follows the order in which views were first created.
     */
    private void setupDraftImageView(Uri uri)
    {
        PromotionImageView imageView = (PromotionImageView) attachmentContainer.findViewWithTag("IMAGE");

        if (uri != null)
        {
            if (imageView == null)
            {
                imageView = new PromotionImageView(getContext());
                imageView.setTag("IMAGE");
                attachmentContainer.addView(imageView);
            }

            imageView.loadImage(uri);
        }
        else if (imageView != null)
        {
            attachmentContainer.removeView(imageView);
        }
    }

    private void setupDraftDiscountView(Object discount)
    {
        PromotionDiscountView discountView = (PromotionDiscountView) attachmentContainer.findViewWithTag("DISCOUNT");

        if (discount != null)
        {
            if (discountView == null)
            {
                discountView = new PromotionDiscountView(getContext());
                discountView.setTag("DISCOUNT");
                attachmentContainer.addView(discountView);
            }

            // A value of any other type still gets an added view, but that view keeps whatever it
            // showed before.
            if(discount instanceof com.elletor.android.merchant.model.Discount) {
                discountView.setup((com.elletor.android.merchant.model.Discount)discount);
            } else if(discount instanceof Discount) {
                discountView.setup((Discount)discount);
            }
        }
        else if (discountView != null)
        {
            attachmentContainer.removeView(discountView);
        }
    }

    private void setupDraftProductView(Product product)
    {
        PromotionProductView productView = (PromotionProductView) attachmentContainer.findViewWithTag("PRODUCT");

        if (product != null)
        {
            if (productView == null)
            {
                productView = new PromotionProductView(getContext());
                productView.setTag("PRODUCT");
                attachmentContainer.addView(productView);
            }

            productView.setup(product);
        }
        else if (productView != null)
        {
            attachmentContainer.removeView(productView);
        }
    }

    /**
     * These listeners act on the read-only text, which is visible only outside edit mode.
     */
    public void setTextViewListeners(OnClickListener onClickListener, OnLongClickListener onLongClickListener) {
        textView.setOnClickListener(onClickListener);
        textView.setOnLongClickListener(onLongClickListener);
    }

    public void setAttachmentListeners(OnClickListener onClickListener, OnLongClickListener onLongClickListener) {
        attachmentContainer.setOnClickListener(onClickListener);
        attachmentContainer.setOnLongClickListener(onLongClickListener);
    }

    /**
     * Only visibility is switched here. The outline is not recomputed until the next
     * updateBackground or focus change.
     */
    public void setEditMode(boolean isEditMode) {
        editMode = isEditMode;
        editText.setVisibility(isEditMode ? VISIBLE : GONE);
        textView.setVisibility(isEditMode ? GONE : VISIBLE);
    }

    /**
     * Focus changes on the edit field animate the outline using the new focus value.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        if (v == editText)
        {
            updateBackground(hasFocus, true);
        }
    }
}
