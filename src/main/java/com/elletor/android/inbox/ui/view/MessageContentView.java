/*
 * Renders one inbox message as a chat bubble holding text, an oversized emoji, an image, or a
 * product, order or discount card, aligned left or right by the ltr flag. setup drives everything.
 * It first picks the text, then runs the bubble, text, image and card steps in that order, so
 * later steps can override tail colors and backgrounds set by earlier ones. The view is meant to
 * be rebound, so each step resets what a previous message may have left, and helpers skip
 * visibility and layout changes that would not alter anything. Click, long-click and touch
 * callbacks read the message id stored as the bubble's tag and forward it to a Listener, while
 * touches dim the bubble and tails during a press.
 */
package com.elletor.android.inbox.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.elletor.android.R;
import com.elletor.android.inbox.model.BaseMessage;
import com.elletor.android.inbox.model.Discount;
import com.elletor.android.inbox.model.Image;
import com.elletor.android.inbox.model.Order;
import com.elletor.android.inbox.model.OrderItem;
import com.elletor.android.inbox.ui.transform.GlideMessageBubbleTransformation;
import com.elletor.android.inbox.ui.transform.MessageBubbleTransformation;
import com.elletor.android.inbox.ui.transform.PicassoMessageBubbleTransformation;
import com.elletor.android.inbox.util.InboxLinkify;
import com.elletor.android.model.Product;
import com.elletor.android.model.ProductImage;
import com.elletor.android.model.ElletorImage;
import com.elletor.android.tracking.model.tracking.Tracking;
import com.elletor.android.ui.widget.ElletorTextView;
import com.elletor.android.util.BitmapUtil;
import com.elletor.android.util.EmojiUtil;
import com.elletor.android.util.PicassoInstance;

import java.io.File;

public class MessageContentView extends LinearLayout implements View.OnClickListener,
        View.OnLongClickListener, View.OnTouchListener {

    /**
     * Tags used to find card views added to bubbleContent by an earlier setup, so each card type
     * is created at most once per view and then reused.
     */
    private static final String TAG_ORDER = "TAG_ORDER";
    private static final String TAG_PRODUCT = "TAG_PRODUCT";
    private static final String TAG_DISCOUNT = "TAG_DISCOUNT";

    /**
     * Alpha applied to the bubble and visible tails while pressed; resetPressedColor puts back
     * ALPHA_DEFAULT.
     */
    private static final float ALPHA_PRESSED = 0.5f;
    private static final float ALPHA_DEFAULT = 1f;

    private FrameLayout bubbleContent;
    private ElletorTextView textView;
    private ElletorTextView textViewEmoji;
    private ImageView imageView;
    private BubbleTailView tailLeft;
    private BubbleTailView tailRight;

    /**
     * True selects the left side with participant colors, false the right side with sender colors;
     * set by setup and read by the later setup steps and layout helpers.
     */
    private boolean ltr;

    private int leftBackgroundColor;
    private int leftTextColor;
    private int rightBackgroundColor;
    private int rightTextColor;
    /**
     * Last color given to textView, so setupText calls setTextColor only when the side changes; it
     * starts at 0, so the first text always gets a color unless the resource color is 0 itself.
     */
    private int currentTextColor;

    private float cornerRadius;
    private float tailHeight;
    private float tailWidth;
    private float tailBottomMargin;

    /**
     * Pixel size of the placeholder bitmap drawn in setupImage, truncated from the dimension
     * resource.
     */
    private int imageWidth;
    private int imageHeight;

    /**
     * Replaced on each setup call; when null, clicks still reset the pressed state but notify
     * nobody.
     */
    private Listener listener;
    /**
     * True for one long-press timeout after a handled long click; see temporarilyDisableLongPress.
     */
    private boolean longPressDisabled;

    /**
     * The id passed to every callback is the tag set on bubbleContent, which is the id of the
     * message given to the last setup.
     */
    public interface Listener {
        public void onImageViewClicked(ImageView imageView, String internalMessageId);

        public void onImageViewLongClicked(ImageView imageView, String internalMessageId);

        public void onBubbleClicked(View bubble, String internalMessageId);

        public void onBubbleLongClicked(View bubble, String internalMessageId);
    }

    public MessageContentView(Context context) {
        super(context);
        init();
    }

    public MessageContentView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public MessageContentView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        init();
    }

    /**
     * Inflates the layout into this view, caches the child views, and reads colors and dimensions
     * once for reuse by setup. The bubble and the image get click and long-click handlers, while
     * textView gets only the touch handler, so taps on the text still drive the bubble's pressed
     * state.
     */
    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.view_inbox_message_content, this, true);

        bubbleContent = (FrameLayout) findViewById(R.id.bubbleContent);
        textView = (ElletorTextView) findViewById(R.id.text);
        textViewEmoji = (ElletorTextView) findViewById(R.id.textEmoji);
        imageView = (ImageView) findViewById(R.id.image);
        tailLeft = (BubbleTailView) findViewById(R.id.viewBubbleTailLeft);
        tailRight = (BubbleTailView) findViewById(R.id.viewBubbleTailRight);

        Resources res = getResources();
        leftBackgroundColor = res.getColor(R.color.inbox_message_participant_background);
        leftTextColor = res.getColor(R.color.inbox_message_participant_text);
        rightBackgroundColor = res.getColor(R.color.inbox_message_sender_background);
        rightTextColor = res.getColor(R.color.inbox_message_sender_text);

        cornerRadius = res.getDimension(R.dimen.inbox_message_content_radius);
        tailHeight = res.getDimension(R.dimen.inbox_bubble_tail_height);
        tailWidth = res.getDimension(R.dimen.inbox_bubble_tail_width);
        tailBottomMargin = res.getDimension(R.dimen.inbox_bubble_tail_bottom_margin);

        imageWidth = (int) res.getDimension(R.dimen.inbox_message_image_width);
        imageHeight = (int) res.getDimension(R.dimen.inbox_message_image_height);

        bubbleContent.setOnClickListener(this);
        bubbleContent.setOnLongClickListener(this);
        bubbleContent.setOnTouchListener(this);

        imageView.setOnClickListener(this);
        imageView.setOnLongClickListener(this);

        textView.setOnTouchListener(this);
    }

    /**
     * Must run before any click reaches onClick or onLongClick, because they read the bubble tag
     * set here. Text messages use their text. Unknown types use the message text or a generic
     * string, with the tail forced off. Known non-text types get null, which hides the text views;
     * for example, an unknown type with no text shows the unknown-type string in a bubble without
     * a tail.
     */
    public void setup(String creatorId, BaseMessage msg, boolean ltr, boolean displayTail, Listener listener) {
        this.listener = listener;
        this.ltr = ltr;

        String text;
        boolean hasKnownType = msg.hasKnownType();
        if (msg.isTypeText()) {
            text = msg.getData().getText();

        } else {
            if (!hasKnownType) {
                // Fall back to the message text or a generic text for unknown message types
                if (msg.hasText()) {
                    text = msg.getData().getText();
                } else {
                    text = getResources().getString(R.string.inbox_message_type_unknown);
                }

                displayTail = false;
            } else {
                text = null;
            }
        }

        // Image
        boolean isEmptyImage = !msg.hasImage();
        // The bubble is shown only when the message has no image, since the image view draws its
        // own bubble shape and tail. setupBubble restores the default drawable first, and
        // setupText and the card steps may then clear it or recolor the tails.
        setupBubble(isEmptyImage, displayTail);
        setupText(text);
        setupImage(msg, displayTail);

        // Special contents
        setupProduct(msg, creatorId);
        // Like setupProduct, the order and discount steps run after text and image so their colors
        // win, and each one hides its card when the message lacks that content.
        setupOrder(msg);
        setupDiscount(msg);

        // ID
        bubbleContent.setTag(msg.getId());

        // Clears any dimming left by a press on the message previously bound to this view.
        resetPressedColor();
    }

    /**
     * isVisible is true when the message has no image. Gravity goes on the bubble's parent. An
     * unwanted tail on the message's side is INVISIBLE rather than GONE, so it keeps taking up its
     * space, while the other side's tail is GONE.
     */
    private void setupBubble(boolean isVisible, boolean displayTail) {
        if (isVisible) {
            setLayoutGravity((View) bubbleContent.getParent(), ltr);

            // Content
            bubbleContent.setBackgroundResource(
                    ltr ? R.drawable.inbox_message_left : R.drawable.inbox_message_right);

            // Tail
            if (ltr) {
                tailLeft.setColor(leftBackgroundColor);
                setVisibility(tailLeft, displayTail ? VISIBLE : INVISIBLE);
                setVisibility(tailRight, GONE);
                tailLeft.setLtr(true);
            } else {
                tailRight.setColor(rightBackgroundColor);
                setVisibility(tailLeft, GONE);
                setVisibility(tailRight, displayTail ? VISIBLE : INVISIBLE);
                tailRight.setLtr(false);
            }

            setVisibility(bubbleContent, VISIBLE);
        } else {
            setVisibility(bubbleContent, GONE);
            // With the bubble hidden, both tails go too, because the image draws its own tail.
            removeTails();
        }
    }

    /**
     * Used by the product and order cards. When the image has colors, the visible tails take
     * either the default background color (alternative) or the image's dominant color, and the
     * bubble drawable is removed. Without colors, the left bubble drawable and left tail color are
     * restored, whatever the ltr side.
     */
    private void setupBubbleColor(ElletorImage image, boolean displayAlternativeBackground) {
        if (image != null && image.hasColors()) {
            setTailColors(displayAlternativeBackground ? image.getColors().getDefaultBackgroundColor()
                    :image.getColors().getParsedDominantColor());

            // Remove default background
            clearBubbleBackground();
        } else {
            bubbleContent.setBackgroundResource(R.drawable.inbox_message_left);
            setTailColors(leftBackgroundColor);
        }
    }

    /**
     * String.valueOf turns a null translation into the text "null" instead of hiding the text.
     */
    public void setupTranslation(CharSequence translation) {
        setupText(String.valueOf(translation));
    }

    /**
     * Emoji-only text goes into the large emoji view with no background and no tails. Other text
     * gets its side's text color and default tail colors. setText and link detection are skipped
     * when the shown text already equals the new text, so rebinding an identical message does not
     * redo InboxLinkify.
     */
    private void setupText(String text) {
        // Text
        if (text != null) {
            if (EmojiUtil.isEmoji(text)) {
                // Show oversized emoji
                clearBubbleBackground();
                removeTails();
                textViewEmoji.setText(text);
                setVisibility(textView, GONE);
                setVisibility(textViewEmoji, VISIBLE);

            } else {
                // Text
                int textColor = ltr ? leftTextColor : rightTextColor;
                if (textColor != currentTextColor) {
                    textView.setTextColor(textColor);
                    currentTextColor = textColor;
                }

                // Restore default tail color
                resetTailColors();

                setVisibility(textView, VISIBLE);
                setVisibility(textViewEmoji, GONE);

                // Set text and handle links, only if the text has changed
                if (!TextUtils.equals(textView.getText().toString(), text)) {
                    textView.setText(text);

                    // Add clickable links.
                    InboxLinkify.addLinks(textView, textColor);
                }
            }
        } else {
            setVisibility(textView, GONE);
            setVisibility(textViewEmoji, GONE);
        }
    }

    /**
     * Only visible tails are recolored, so GONE or INVISIBLE tails keep their old color; this
     * restores each side's default, while setTailColors paints both visible tails one color.
     */
    private void resetTailColors() {
        if (tailLeft.getVisibility() == VISIBLE) {
            tailLeft.setColor(leftBackgroundColor);
        }

        if (tailRight.getVisibility() == VISIBLE) {
            tailRight.setColor(rightBackgroundColor);
        }
    }

    private void setTailColors(int color) {
        if (tailLeft.getVisibility() == VISIBLE) {
            tailLeft.setColor(color);
        }

        if (tailRight.getVisibility() == VISIBLE) {
            tailRight.setColor(color);
        }
    }

    /**
     * Used when the emoji view or the image draws the content without a separate tail.
     */
    private void removeTails() {
        setVisibility(tailRight, GONE);
        setVisibility(tailLeft, GONE);
    }

    /**
     * Builds or reuses a solid bubble-shaped placeholder in the image's dominant color (or the
     * side's default), then loads the real image into imageView with the same shape and tail. The
     * cache key joins the class, color, tail flag and side; for example, color -1 with a tail on
     * the right side gives "class ...MessageContentView-1truefalse", so one placeholder is shared
     * by every message with that combination.
     */
    private void setupImage(BaseMessage msg, boolean displayTail) {
        if (msg.hasImage()) {
            Image image = msg.getData().getImage();

            int defaultColor = ltr ? leftBackgroundColor : rightBackgroundColor;
            int color = image.hasColors() ? image.getColors().getParsedDominantColor() : defaultColor;
            String cacheKey = getClass() + "" + color + displayTail + ltr;

            Bitmap bitmap = BitmapUtil.getBitmapCache().get(cacheKey);
            if (bitmap == null) {
                // ARGB_4444 uses half the memory of ARGB_8888 for this single-color placeholder.
                bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_4444);
                Paint paint = new Paint();
                paint.setColor(color);
                paint.setAntiAlias(true);

                bitmap = MessageBubbleTransformation.transform(bitmap, paint,
                        imageWidth, imageHeight,
                        cornerRadius, displayTail, ltr,
                        tailWidth, tailHeight, tailBottomMargin);

                BitmapUtil.getBitmapCache().put(cacheKey, bitmap);
            }

            // A file with a local Uri goes through Glide with CenterCrop and then the bubble
            // transformation, which also receives the message id. Other images go through Picasso
            // with fit and centerCrop and the same shape. Both show the cached placeholder while
            // loading.
            if (image.hasInternalUri()) {
                // Images saved to a local Uri are loaded with Glide

                BitmapPool bitmapPool = Glide.get(getContext()).getBitmapPool();

                DrawableRequestBuilder builder = Glide.with(getContext())

                        .load(new File(image.getInternalUri().getPath()))

                        .placeholder(new BitmapDrawable(getResources(), bitmap))

                        .bitmapTransform(
                                new CenterCrop(bitmapPool),
                                new GlideMessageBubbleTransformation(msg.getId(), cornerRadius, displayTail, ltr, tailWidth, tailHeight,
                                        tailBottomMargin, bitmapPool));

                builder.into(imageView);

            } else {
                // Images without a local Uri are loaded from their URL with Picasso

                PicassoInstance.with(getContext())
                        .load(image.getUrl(584))
                        .fit()
                        .placeholder(new BitmapDrawable(getResources(), bitmap))
                        .centerCrop()
                        .transform(new PicassoMessageBubbleTransformation(
                                cornerRadius, displayTail,
                                ltr, tailWidth, tailHeight, tailBottomMargin
                        ))
                        .into(imageView);
            }

            // The image aligns to the message's side, just as the bubble row does in setupBubble.
            setLayoutGravity(imageView, ltr);
            setVisibility(imageView, VISIBLE);
        } else {
            setVisibility(imageView, GONE);
        }
    }

    /**
     * The card is created once, tagged, and found again on reuse. Add-to-cart shows only when the
     * product's store id differs from creatorId, so a product from the creator's own store hides
     * it. Bubble color comes from the first product image, using the default-background variant.
     */
    private void setupProduct(BaseMessage msg, String creatorId) {
        ProductCardView productCardView = (ProductCardView) bubbleContent.findViewWithTag(TAG_PRODUCT);
        if (msg.hasProduct()) {
            if (productCardView == null) {
                productCardView = new ProductCardView(getContext());
                productCardView.setTag(TAG_PRODUCT);
                bubbleContent.addView(productCardView);
            }

            Product product = msg.getData().getProduct();
            boolean displayAddToCart = !TextUtils.equals(product.getStoreId(), creatorId);

            setVisibility(productCardView, VISIBLE);
            productCardView.setup(product, displayAddToCart);

            ProductImage image = product.hasImages() ? product.getImages().get(0) : null;
            setupBubbleColor(image, true);
        } else if (productCardView != null) {
            setVisibility(productCardView, GONE);
        }
    }

    /**
     * The order card also shows for tracking messages. orderCardView.setup returns whether
     * tracking is shown, and that choice picks the default background over the dominant color in
     * setupBubbleColor. The top item's image is read only when the order reports a first image
     * URL; otherwise null restores the default left bubble.
     */
    private void setupOrder(BaseMessage msg) {
        OrderCardView orderCardView = (OrderCardView) bubbleContent.findViewWithTag(TAG_ORDER);
        if (msg.hasOrder() || msg.isTypeTracking()) {
            if (orderCardView == null) {
                orderCardView = new OrderCardView(getContext());
                orderCardView.setTag(TAG_ORDER);
                bubbleContent.addView(orderCardView);
            }

            Order order = msg.getData().getOrder();
            Tracking tracking = msg.getData().getTracking();

            setVisibility(orderCardView, VISIBLE);
            boolean hasTracking = orderCardView.setup(order, msg.getType(), tracking);

            OrderItem topOrderItem = null;
            ElletorImage image;
            if (order.hasFirstImageUrl()) {
                topOrderItem = order.getTopItems().get(0);
                image = topOrderItem.getImage();
            } else {
                image = null;
            }

            setupBubbleColor(image, hasTracking);

        } else if (orderCardView != null) {
            setVisibility(orderCardView, GONE);
        }
    }

    /**
     * The tails take the discount color and the bubble background is removed, so the card itself
     * forms the bubble.
     */
    private void setupDiscount(BaseMessage msg) {
        DiscountCardView discountCardView = (DiscountCardView) bubbleContent.findViewWithTag(TAG_DISCOUNT);
        if (msg.hasDiscount()) {
            if (discountCardView == null) {
                discountCardView = new DiscountCardView(getContext());
                discountCardView.setTag(TAG_DISCOUNT);
                bubbleContent.addView(discountCardView);
            }

            Discount discount = msg.getData().getDiscount();

            setVisibility(discountCardView, VISIBLE);
            discountCardView.setup(discount);

            setTailColors(getResources().getColor(R.color.inbox_discount_sub));
            clearBubbleBackground();

        } else if (discountCardView != null) {
            setVisibility(discountCardView, GONE);
        }
    }

    /**
     * Both branches pass the message id from the bubble tag; a bubble click also restores full
     * alpha before notifying the listener.
     */
    @Override
    public void onClick(View v) {
        String id = bubbleContent.getTag().toString();

        if (v == imageView) {
            if (listener != null) {
                listener.onImageViewClicked(imageView, id);
            }
        } else if (v == bubbleContent) {
            resetPressedColor();

            if (listener != null) {
                listener.onBubbleClicked(bubbleContent, id);
            }
        }
    }

    /**
     * Returns true for the image and the bubble even while disabled, so the long click is consumed
     * and no click follows it; other views return false. After handling one, further long clicks
     * are blocked for one long-press timeout.
     */
    @Override
    public boolean onLongClick(View v) {
        boolean ret = true;
        if (longPressDisabled) {
            return ret;
        }

        String id;
        if (v == imageView) {
            id = bubbleContent.getTag().toString();
            if (listener != null) {
                listener.onImageViewLongClicked(imageView, id);
            }

            temporarilyDisableLongPress(v);
        } else if (v == bubbleContent) {
            resetPressedColor();

            id = bubbleContent.getTag().toString();
            if (listener != null) {
                listener.onBubbleLongClicked(bubbleContent, id);
            }

            temporarilyDisableLongPress(v);
        } else {
            ret = false;
        }

        return ret;
    }

    /**
     * The flag is cleared by a Runnable posted on the clicked view after ViewConfiguration's
     * long-press timeout.
     */
    private void temporarilyDisableLongPress(View v) {
        longPressDisabled = true;
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                longPressDisabled = false;
            }
        }, ViewConfiguration.getLongPressTimeout());
    }

    /**
     * Touches on the bubble or the text are forwarded to bubbleContent, so it tracks pressed state
     * and click detection for both. On down, dimming waits one tap timeout and applies only if the
     * bubble is still pressed, so quick taps and scroll starts do not flash. Move dims while
     * pressed; up, cancel and other actions restore. Returns true only for the bubble, leaving
     * textView to handle its own link touches.
     */
    @Override
    public boolean onTouch(View view, final MotionEvent event) {
        boolean result = false;
        if (view == bubbleContent || view == textView) {
            bubbleContent.onTouchEvent(event);

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                bubbleContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (bubbleContent.isPressed()) {
                            setPressedColor();
                        }
                    }
                }, ViewConfiguration.getTapTimeout());
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (bubbleContent.isPressed()) {
                    setPressedColor();
                }
            } else {
                resetPressedColor();
            }

            if (view == bubbleContent) {
                result = true;
            }
        }

        return result;
    }

    /**
     * setBackground exists from API 16 on; older versions use setBackgroundDrawable.
     */
    private void clearBubbleBackground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            bubbleContent.setBackground(null);
        } else {
            bubbleContent.setBackgroundDrawable(null);
        }
    }

    private void setPressedColor() {
        updateTailColor(tailRight, ALPHA_PRESSED);
        updateTailColor(tailLeft, ALPHA_PRESSED);
        bubbleContent.setAlpha(ALPHA_PRESSED);
    }

    private void resetPressedColor() {
        updateTailColor(tailRight, ALPHA_DEFAULT);
        updateTailColor(tailLeft, ALPHA_DEFAULT);
        bubbleContent.setAlpha(ALPHA_DEFAULT);
    }

    /**
     * Only visible tails change alpha, so hidden tails keep their last alpha until shown and
     * pressed again.
     */
    private void updateTailColor(BubbleTailView tail, float alpha) {
        if (tail.getVisibility() == VISIBLE) {
            tail.setAlpha(alpha);
        }
    }

    /**
     * Expects FrameLayout.LayoutParams, so the view must sit in a FrameLayout. The params are
     * reassigned only when the gravity changes, which avoids requesting a layout for nothing.
     */
    private void setLayoutGravity(View view, boolean ltr) {
        int gravity = ltr ? Gravity.LEFT : Gravity.RIGHT;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        if (lp.gravity != gravity) {
            lp.gravity = gravity;
            view.setLayoutParams(lp);
        }
    }

    /**
     * Skips setVisibility when the state already matches; used throughout so rebinding a view does
     * no redundant work.
     */
    private void setVisibility(View view, int visibility) {
        if (view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }
}
