/*
 * Runs a vertical A to Z plus "#" index bar that scrolls a ListView to the section for the touched
 * letter. The touch's Y position is split into 27 equal rows. The row's letter is looked up in
 * alphaIndexer, or the nearest indexed key is chosen, and the mapped position is passed to the
 * list. While the finger is down, every row turns gray, a popup shows the touched letter, and a
 * BarHandler hides that popup 1.5 s after the last touch. On release, a circle indicator built
 * once in setHeight slides to the final row, and that row turns white. rootLayout, popupText and
 * the letter views must be set before the first touch reaches the bar.
 */
package com.obvetro.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.util.ViewUtil;
import com.lz.qscanner.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class QuickAlphabeticBar extends ImageButton {
    /**
     * Maps index letters to list positions that onTouchEvent passes to setSelectionFromTop.
     * setAlphaIndexer replaces the whole map, and both places lock on the same object.
     */
    private HashMap<String, Integer> alphaIndexer;

    /**
     * Optional. When it is null, the delayed white highlight after a release is not applied.
     */
    Handler handler;
    private ListView listView;
    RelativeLayout rootLayout;
    private LinearLayout selectedLetterLayout;
    private ImageView indicatorImage;
    private BarHandler hideHandler;
    /**
     * Row the indicator circle last came to rest on. The next slide animation starts from here.
     */
    private int lastIndex;
    /**
     * Row under the finger at the last down or move event that resolved to a key.
     */
    private int currentIndex;
    /**
     * Height in pixels used to split touches into rows. The first setHeight call fixes it.
     */
    private float barHeight;
    /**
     * Row of the nearest indexed key when the touched letter has no entry, or -1 when the letter
     * has one.
     */
    private int pendingIndex;
    boolean scrolling;
    String[] indexLetters;
    /**
     * Fill color of the indicator circle. It is read only once, so it must be set before the first
     * setHeight call.
     */
    int indicatorColor;
    int savedHeight;
    /**
     * onTouchEvent does nothing beyond the superclass until both this flag and a list view are
     * set.
     */
    boolean touchEnabled;
    int letterCount;
    boolean highDensity;

    TextView popupText, hintText;
    Context context;
    /**
     * getLetterView returns these row views, and their getTop() values are the start and end
     * points of the indicator animations. They must therefore be assigned and laid out before a
     * touch arrives.
     */
    TextView letterM;
    TextView letterO;
    TextView letterL;
    TextView letterK;
    TextView letterJ;
    TextView letterI;
    TextView letterH;
    TextView letterF;
    TextView letterE;
    TextView letterD;
    TextView letterC;
    TextView letterB;
    TextView letterA;
    TextView letterP;
    TextView letterT;
    TextView letterS;
    TextView letterR;
    TextView letterQ;
    TextView letterZ;
    TextView letterY;
    TextView letterX;
    TextView letterW;
    TextView letterV;
    TextView letterU;
    TextView letterN;
    TextView letterG;
    TextView letterPound;
    private boolean hasListView;

    public QuickAlphabeticBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Order matters here: a letter's array index is its row number, which getLetterView and
        // setPressedTextColor switch on, and row 26 is "#".
        indexLetters = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
                "K", "L", "M", "N", "O", "P", "Q","R", "S", "T", "U", "V", "W", "X",
                "Y", "Z", "#"};
        alphaIndexer = new HashMap<String, Integer>();
        currentIndex = 0;
        touchEnabled = false;
        hasListView = false;
        scrolling = false;
        this.context = context;
        // Created in the constructor so the popup-hide message has a target from the very first
        // touch.
        hideHandler = new BarHandler(this);
    }

    /**
     * Hides popupText when its delayed message arrives. It holds the bar only weakly, so a pending
     * message does not keep the view alive.
     */
    static final class BarHandler extends Handler {
        private WeakReference<QuickAlphabeticBar> barRef;

        private BarHandler(QuickAlphabeticBar bar) {
            barRef = new WeakReference(bar);
        }

        @Override
        public final void handleMessage(android.os.Message message) {
            android.view.View view;
            super.handleMessage(message);
            QuickAlphabeticBar bar;
            // The bar may already be collected when the 1.5 s delay runs out. In that case the
            // message is dropped.
            if((bar = (QuickAlphabeticBar)barRef.get()) == null)
                return;
            view = bar.popupText;
            // 8 is View.GONE.
            view.setVisibility(8);
        }

    }

    @Override
    public void setPressed(boolean flag) {
        // Ignores a pressed state that arrives while the parent is already pressed. Un-pressing
        // always goes through.
        if (flag && ((View) getParent()).isPressed()) {
            return;
        }
        super.setPressed(flag);
        return;
    }

    /**
     * Touch handling stays off until this method has been called.
     */
    public void setListView(ListView lv) {
        hasListView = true;
        listView = lv;
    }

    /**
     * The body runs only while selectedLetterLayout is null, so only the first call has any
     * effect. Later calls, including the one made on every touch, change nothing, and barHeight
     * keeps the first height.
     */
    public void setHeight(float f) {
        if (selectedLetterLayout == null) {
            barHeight = f;
            selectedLetterLayout = (LinearLayout) rootLayout.findViewById(R.id.ll_showSelectedLetter);
            indicatorImage = new ImageView(context);

            GradientDrawable ciCle = new GradientDrawable();
            ciCle.setShape(GradientDrawable.OVAL);
            // The circle's diameter is one row height plus 1.5, truncated. For example, f = 540
            // gives 540 / 27 + 1.5 = 21.5, so 21 px.
            int size = (int) (f / 27.0F + 1.5);
            ciCle.setSize(size, size);
            ciCle.setColor(indicatorColor);
            ViewUtil.setBackground(indicatorImage, ciCle);

            // -2 is WRAP_CONTENT, so the image takes the size set on the drawable above.
            android.widget.LinearLayout.LayoutParams layoutparams =
                    new android.widget.LinearLayout.LayoutParams(-2, -2);
            layoutparams.topMargin = 0;
            selectedLetterLayout.addView(indicatorImage, layoutparams);
            // Starts with the current row shown in white.
            setPressedTextColor(currentIndex);
        }
    }

    public void setAlphaIndexer(HashMap<String, Integer> map) {
        // Locks on the interned string literal that onTouchEvent also locks on. A map swap
        // therefore waits for any touch that is being handled.
        synchronized ("alphaIndexer") {
            alphaIndexer = map;
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent motionEvent) {
        synchronized ("alphaIndexer") {
            // Both flags must be set. Otherwise the event goes straight to the superclass.
            if (hasListView && touchEnabled) {
                // Passes the measured height on every event, but only the first call takes effect.
                setHeight(getHeight());
                switch (motionEvent.getAction()) {
                    default:
                        break;

                    // 1 is ACTION_UP. This branch settles the highlight and moves the indicator to
                    // its final row.
                    case 1:
                        if (handler != null) {
                            // After 200 ms, turns the selected row white. That is the nearest
                            // key's row if the touched letter had no entry, otherwise the touched
                            // row.
                            handler.postDelayed(new Runnable() {
                                public final void run() {
                                    if (pendingIndex == -1) {
                                        setPressedTextColor(currentIndex);
                                        return;
                                    } else {
                                        setPressedTextColor(pendingIndex);
                                        return;
                                    }
                                }
                            }, 200L);
                        }
                        // With a nearest-key row, the circle slides from the touched row to that
                        // row in 100 ms. Otherwise it slides from the last resting row to the
                        // touched row in 200 ms. setFillAfter keeps the circle at the end point.
                        if(pendingIndex != -1)
                        {
                            android.view.animation.TranslateAnimation translateanimation = new android.view.animation.TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, getLetterView(currentIndex).getTop(), Animation.ABSOLUTE, getLetterView(pendingIndex).getTop());
                            translateanimation.setDuration(100L);
                            translateanimation.setRepeatCount(0);
                            translateanimation.setFillAfter(true);
                            indicatorImage.startAnimation(translateanimation);
                        } else {
                            android.view.animation.TranslateAnimation translateanimation1 = new android.view.animation.TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, getLetterView(lastIndex).getTop(), Animation.ABSOLUTE, getLetterView(currentIndex).getTop());
                            translateanimation1.setDuration(200L);
                            translateanimation1.setRepeatCount(0);
                            translateanimation1.setFillAfter(true);
                            indicatorImage.startAnimation(translateanimation1);
                        }
                        // Records where the circle now rests, so the next animation starts from
                        // there.
                        lastIndex = pendingIndex != -1 ? pendingIndex : currentIndex;
                        break;

                    // 0 is ACTION_DOWN and 2 is ACTION_MOVE. Both gray out every row and then
                    // resolve the row under the finger.
                    case 0:
                    case 2:
                        ((TextView)rootLayout.findViewById(R.id.v_pound)).setTextColor(0xff999999);
                        ((TextView)rootLayout.findViewById(R.id.v_a)).setTextColor(0xff999999);
                        ((TextView)rootLayout.findViewById(R.id.v_b)).setTextColor(0xff999999);
                        ((TextView)rootLayout.findViewById(R.id.v_c)).setTextColor(0xff999999);
                        ((TextView)rootLayout.findViewById(R.id.v_d)).setTextColor(0xff999999);
                        ((TextView)rootLayout.findViewById(R.id.v_e)).setTextColor(0xff999999);
                        ((TextView)rootLayout.findViewById(R.id.v_f)).setTextColor(0xff999999);
                        ((TextView)rootLayout.findViewById(R.id.v_g)).setTextColor(0xff999999);
                        ((TextView)rootLayout.findViewById(R.id.v_h)).setTextColor(0xff999999);
                        ((TextView)rootLayout.findViewById(R.id.v_i)).setTextColor(0xff999999);
                        ((TextView)rootLayout.findViewById(R.id.v_j)).setTextColor(0xff999999);
                        ((TextView)rootLayout.findViewById(R.id.v_k)).setTextColor(0xff999999);
                        ((TextView)rootLayout.findViewById(R.id.v_l)).setTextColor(0xff999999);
                        ((TextView)rootLayout.findViewById(R.id.v_m)).setTextColor(0xff999999);
                        ((TextView)rootLayout.findViewById(R.id.v_n)).setTextColor(0xff999999);
                        ((TextView)rootLayout.findViewById(R.id.v_o)).setTextColor(0xff999999);
                        ((TextView)rootLayout.findViewById(R.id.v_p)).setTextColor(0xff999999);
                        ((TextView)rootLayout.findViewById(R.id.v_q)).setTextColor(0xff999999);
                        ((TextView)rootLayout.findViewById(R.id.v_r)).setTextColor(0xff999999);
                        ((TextView)rootLayout.findViewById(R.id.v_s)).setTextColor(0xff999999);
                        ((TextView)rootLayout.findViewById(R.id.v_t)).setTextColor(0xff999999);
                        ((TextView)rootLayout.findViewById(R.id.v_u)).setTextColor(0xff999999);
                        ((TextView)rootLayout.findViewById(R.id.v_v)).setTextColor(0xff999999);
                        ((TextView)rootLayout.findViewById(R.id.v_w)).setTextColor(0xff999999);
                        ((TextView)rootLayout.findViewById(R.id.v_x)).setTextColor(0xff999999);
                        ((TextView)rootLayout.findViewById(R.id.v_y)).setTextColor(0xff999999);
                        ((TextView)rootLayout.findViewById(R.id.v_z)).setTextColor(0xff999999);
                        // Clamps touches above the bar to row 0.
                        float f = motionEvent.getY();
                        if (f < 0.0F) {
                            f = 0.0F;
                        }
                        // The row is y divided by the row height. With barHeight 540 each row is
                        // 20 px, so y = 45 gives row 2, "C". A touch below the bar gives 27 or
                        // more and is skipped.
                        int i = (int) (f / (barHeight / indexLetters.length));
                        if (i < indexLetters.length) {
                            String indexLetter = indexLetters[i];
                            // The "0" sentinel only starts the distance comparison. Any key that
                            // starts with a letter compares closer to the target than "0" does.
                            String nearestKey = "0";
                            if (alphaIndexer.containsKey(indexLetter)) {
                                currentIndex = i;
                                pendingIndex = -1;
                            } else {
                                // no entry for the touched letter: pick the closest indexed key
                                for (String key :alphaIndexer.keySet()) {
                                    int k;
                                    int m;
                                    // Distance is the absolute compareToIgnoreCase result, which
                                    // for keys whose first characters differ is the gap between
                                    // those lowercased characters. "#" is measured against "z", so
                                    // it resolves to the key nearest the end of the alphabet.
                                    if (indexLetter.equals("#")) {
                                        k = Math.abs(key.compareToIgnoreCase("z"));
                                        m = Math.abs(nearestKey.compareToIgnoreCase("z"));
                                    } else {
                                        k = Math.abs(key.compareToIgnoreCase(indexLetter));
                                        m = Math.abs(nearestKey.compareToIgnoreCase(indexLetter));
                                    }
                                    // Only a strictly closer key replaces the current pick. For
                                    // two keys at equal distance, such as "B" and "D" for "C", the
                                    // one the HashMap iterates first wins.
                                    if (k < m) {
                                        currentIndex = i;
                                        // For a single-letter key this gives its row: "d" compared
                                        // with "a" is 3, which is row D. currentIndex stays on the
                                        // touched row.
                                        pendingIndex = key.compareToIgnoreCase("a");
                                        nearestKey = key;
                                    }
                                }
                                // If no key was closer than "0", as with an empty map, the lookup
                                // below uses "0". currentIndex and pendingIndex then keep their
                                // earlier values.
                                indexLetter = nearestKey;
                            }
                            Integer n = alphaIndexer.get(indexLetter);
                            // Header views shift adapter positions, so their count is added. A
                            // null position leaves the list where it is. The -1 offset places the
                            // item's top one pixel above the list's top edge.
                            if (n != null && listView.getHeaderViewsCount() > 0) {
                                listView.setSelectionFromTop(n + listView.getHeaderViewsCount(), -1);
                            } else if (n != null) {
                                listView.setSelectionFromTop(n, -1);
                            }

                            // The popup shows the touched letter, even when the list was scrolled
                            // to a nearest key.
                            popupText.setText(indexLetters[i]);
                            popupText.setVisibility(0);
                            // Clears any pending hide, so each new touch restarts the 1.5 s timer.
                            hideHandler.removeMessages(0);
                            hideHandler.sendEmptyMessageDelayed(0, 1500L);
                        }
                        // On a down touch that needed a nearest key, the circle first slides to
                        // the touched row. The release animation then carries it on to the key's
                        // row.
                        if(motionEvent.getAction() == MotionEvent.ACTION_DOWN && pendingIndex != -1) {
                            android.view.animation.TranslateAnimation translateanimation2 = new android.view.animation.TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, getLetterView(lastIndex).getTop(), Animation.ABSOLUTE, getLetterView(currentIndex).getTop());
                            translateanimation2.setDuration(100L);
                            translateanimation2.setRepeatCount(0);
                            translateanimation2.setFillAfter(true);
                            indicatorImage.startAnimation(translateanimation2);
                        }
                }
            }
            // The superclass receives every event, including those ignored above.
            return super.onTouchEvent(motionEvent);
        }
    }

    /**
     * Rows 0 to 25 map to letterA through letterZ. Row 26 and any other value, including -1, fall
     * through to letterPound.
     */
    private TextView getLetterView(int index) {
        if (index == 26)
            return letterPound;
        if (index == 0)
            return letterA;
        else if (index == 1)
            return letterB;
        else if (index == 2)
            return letterC;
        else if (index == 3)
            return letterD;
        else if (index == 4)
            return letterE;
        else if (index == 5)
            return letterF;
        else if (index == 6)
            return letterG;
        else if (index == 7)
            return letterH;
        else if (index == 8)
            return letterI;
        else if (index == 9)
            return letterJ;
        else if (index == 10)
            return letterK;
        else if (index == 11)
            return letterL;
        else if (index == 12)
            return letterM;
        else if (index == 13)
            return letterN;
        else if (index == 14)
            return letterO;
        else if (index == 15)
            return letterP;
        else if (index == 16)
            return letterQ;
        else if (index == 17)
            return letterR;
        else if (index == 18)
            return letterS;
        else if (index == 19)
            return letterT;
        else if (index == 20)
            return letterU;
        else if (index == 21)
            return letterV;
        else if (index == 22)
            return letterW;
        else if (index == 23)
            return letterX;
        else if (index == 24)
            return letterY;
        else if (index == 25)
            return letterZ;

        return letterPound;
    }

    /**
     * Turns the row's text white. Unlike getLetterView, it looks up views by id in rootLayout, and
     * indices outside 0 to 26, such as -1, change nothing.
     */
    public void setPressedTextColor(int index) {
        if (index == 26) {
            ((TextView)rootLayout.findViewById(R.id.v_pound)).setTextColor(0xffffffff);
            return;
        } else if (index == 0) {
            ((TextView)rootLayout.findViewById(R.id.v_a)).setTextColor(0xffffffff);
            return;
        } else if (index == 1) {
            ((TextView)rootLayout.findViewById(R.id.v_b)).setTextColor(0xffffffff);
            return;
        } else if (index == 2) {
            ((TextView)rootLayout.findViewById(R.id.v_c)).setTextColor(0xffffffff);
            return;
        } else if (index == 3) {
            ((TextView)rootLayout.findViewById(R.id.v_d)).setTextColor(0xffffffff);
            return;
        } else if (index == 4) {
            ((TextView)rootLayout.findViewById(R.id.v_e)).setTextColor(0xffffffff);
            return;
        } else if (index == 5) {
            ((TextView)rootLayout.findViewById(R.id.v_f)).setTextColor(0xffffffff);
            return;
        } else if (index == 6) {
            ((TextView)rootLayout.findViewById(R.id.v_g)).setTextColor(0xffffffff);
            return;
        } else if (index == 7) {
            ((TextView)rootLayout.findViewById(R.id.v_h)).setTextColor(0xffffffff);
            return;
        } else if (index == 8) {
            ((TextView)rootLayout.findViewById(R.id.v_i)).setTextColor(0xffffffff);
            return;
        } else if (index == 9) {
            ((TextView)rootLayout.findViewById(R.id.v_j)).setTextColor(0xffffffff);
            return;
        } else if (index == 10) {
            ((TextView)rootLayout.findViewById(R.id.v_k)).setTextColor(0xffffffff);
            return;
        } else if (index == 11) {
            ((TextView)rootLayout.findViewById(R.id.v_l)).setTextColor(0xffffffff);
            return;
        } else if (index == 12) {
            ((TextView)rootLayout.findViewById(R.id.v_m)).setTextColor(0xffffffff);
            return;
        } else if (index == 13) {
            ((TextView)rootLayout.findViewById(R.id.v_n)).setTextColor(0xffffffff);
            return;
        } else if (index == 14) {
            ((TextView)rootLayout.findViewById(R.id.v_o)).setTextColor(0xffffffff);
            return;
        } else if (index == 15) {
            ((TextView)rootLayout.findViewById(R.id.v_p)).setTextColor(0xffffffff);
            return;
        } else if (index == 16) {
            ((TextView)rootLayout.findViewById(R.id.v_q)).setTextColor(0xffffffff);
            return;
        } else if (index == 17) {
            ((TextView)rootLayout.findViewById(R.id.v_r)).setTextColor(0xffffffff);
            return;
        } else if (index == 18) {
            ((TextView)rootLayout.findViewById(R.id.v_s)).setTextColor(0xffffffff);
            return;
        } else if (index == 19) {
            ((TextView)rootLayout.findViewById(R.id.v_t)).setTextColor(0xffffffff);
            return;
        } else if (index == 20) {
            ((TextView)rootLayout.findViewById(R.id.v_u)).setTextColor(0xffffffff);
            return;
        } else if (index == 21) {
            ((TextView)rootLayout.findViewById(R.id.v_v)).setTextColor(0xffffffff);
            return;
        } else if (index == 22) {
            ((TextView)rootLayout.findViewById(R.id.v_w)).setTextColor(0xffffffff);
            return;
        } else if (index == 23) {
            ((TextView)rootLayout.findViewById(R.id.v_x)).setTextColor(0xffffffff);
            return;
        } else if (index == 24) {
            ((TextView)rootLayout.findViewById(R.id.v_y)).setTextColor(0xffffffff);
            return;
        } else if (index == 25) {
            ((TextView)rootLayout.findViewById(R.id.v_z)).setTextColor(0xffffffff);
            return;
        }
    }
}
