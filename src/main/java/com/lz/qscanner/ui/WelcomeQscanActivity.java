/*
 * Shows a six-page horizontal onboarding pager with a row of small dots that tracks the current
 * page. Each page has a title, a subtitle, an image and an action button. The button moves to the
 * next page, and on the last page it records in preferences that the welcome was seen. It then
 * picks the next screen from a system parameter and the account's membership and finishes with a
 * fade. Each bind decodes its page image on a new thread, and the ImageView's tag holds the most
 * recent thread so a stale one can skip its result.
 */
package com.lz.qscanner.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvetro.util.AppPrefs;
import com.obvetro.util.DeviceUtils;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.ScannerApiClient;
import com.obvetro.util.ThemeColors;
import com.obvetro.widget.PageRecyclerViewH;
import com.lz.qscanner.R;
import com.lz.qscanner.model.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class WelcomeQscanActivity extends BaseActivity {
    /**
     * Read by the action-button listeners to find and advance the current page.
     */
    private PageRecyclerViewH pageRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcomeqscan);
        RelativeLayout parent = findViewById(R.id.rl_parent);
        parent.setBackgroundColor(ThemeColors.getThemeColor());

        PageAdapter adapter = new PageAdapter();
        final RadioGroup radioGroup = findViewById(R.id.rg_switch);
        // Builds one dot per page, so the dot count always equals the adapter's item count that
        // onPageChange indexes into.
        for (int index = 0; index < adapter.topTitles.length; index++) {
            RadioButton radioButton = (RadioButton) View.inflate(this, R.layout.welcome_radio_rutton, null);
            // RadioGroup keeps only one button checked by tracking child ids, so each dot gets a
            // distinct id, here its page index 0 to 5.
            radioButton.setId(index);
            if (index == 0) {
                radioButton.setChecked(true);
            }
            // Inserting at index keeps child order equal to page order, which onPageChange relies
            // on through getChildAt.
            radioGroup.addView(radioButton, index);

            if (index != 0) {
                // The cast works only after addView, because the group gives the child
                // RadioGroup.LayoutParams when it is added; every dot after the first gets a 6dp
                // gap on its left.
                RadioGroup.LayoutParams params = (RadioGroup.LayoutParams) radioButton.getLayoutParams();
                params.leftMargin = DeviceUtils.dpToPx(6.0F);
                radioButton.setLayoutParams(params);
            }
            RadioGroup.LayoutParams layoutParams = (RadioGroup.LayoutParams) radioButton.getLayoutParams();
            // Each dot is a 6dp square, whatever size the inflated layout declares.
            layoutParams.width = DeviceUtils.dpToPx(6.0F);
            layoutParams.height = DeviceUtils.dpToPx(6.0F);
            radioButton.setLayoutParams(layoutParams);
        }

        pageRecyclerView = findViewById(R.id.pageRecyclerViewH);
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

        pageRecyclerView.setAdapter(adapter);
        pageRecyclerView.setLayoutManager(mLayoutManager);
        pageRecyclerView.setCustomListener(new PageRecyclerViewH.CustomListener() {
            @Override
            public void onLoadMore(boolean err) {

            }

            // Called with the settled page index and checks the matching dot, which unchecks the
            // previous one within the group.
            @Override
            public void onPageChange(int index) {
                ((RadioButton) radioGroup.getChildAt(index)).setChecked(true);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only asks the runtime to collect garbage after the pager and its bitmaps are released;
        // the runtime may ignore it.
        System.gc();
    }


    /**
     * Pages come from three parallel arrays indexed by position, and the item count is read from
     * topTitles, so all three arrays must keep the same length (six) or binding goes out of range.
     */
    final class PageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        int[] topTitles = {R.string.welcomescan_one_top, R.string.welcomescan_two_top, R.string.welcomescan_thr_top
                , R.string.welcomescan_four_top, R.string.welcomescan_five_top, R.string.welcomescan_six_top};
        int[] bottomTitles = {R.string.welcomescan_one_bot, R.string.welcomescan_two_bot, R.string.welcomescan_thr_bot
                , R.string.welcomescan_four_bot, R.string.welcomescan_five_bot, R.string.welcomescan_six_bot};

        int[] imageResIds = {R.drawable.welcomescan_one, R.drawable.welcomescan_two, R.drawable.welcomescan_three,
                R.drawable.welcomescan_four, R.drawable.welcomescan_five, R.drawable.welcomescan_six};

        @Override
        public int getItemViewType(int position) {
            // A single view type, so onCreateViewHolder always takes its inflate branch.
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            if (viewType == 0) {
                View view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.recycler_welcomeqscan, parent, false);
                holder = new IconViewHolder(view);
            }

            // IconViewHolder extends TextViewHolder, so the holder made above can be used as
            // either type.
            TextViewHolder textViewHolder = (TextViewHolder) holder;

            textViewHolder.actionView.getPaint().setFakeBoldText(true);// 加粗

            // The button text uses opaque white and a mostly transparent white, chosen by the
            // pressed state, so a press is visible without a background.
            ColorStateList colorStateList = ImageUtils.createColorStateList(0xffffffff, 0x22ffffff, android.R.attr.state_pressed);
            textViewHolder.actionView.setTextColor(colorStateList);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TextViewHolder textViewHolder = (TextViewHolder) holder;
            textViewHolder.titleView.setText(topTitles[position]);
            textViewHolder.subtitleView.setText(bottomTitles[position]);

            // The last page (position 5 of 6) ends the welcome; every other page's button only
            // advances.
            if (position == topTitles.length - 1) {
                textViewHolder.actionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            AppPrefs.getInstance().putBoolean("KEY_BOL_WELCOME_ENTERED", true);
                            // If the package lookup throws, the entered flag is already saved and
                            // only the version entry is skipped.
                            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                            AppPrefs.getInstance().putString("KEY_STR_WELCOME_ENTERED_VERSION", versionName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                        ArrayList<String> errMsg = new ArrayList<>();
                        // Any load errors go into errMsg; a null map leaves showPay null, which
                        // falls through to the membership check.
                        HashMap<String, String> sysParams = ScannerApiClient.getInstance().loadSysParams(errMsg, false);
                        String showPay = null;
                        if (sysParams != null) {
                            showPay = sysParams.get("ADR_SHOW_PAY_AFTER_WELCOME");
                        }

                        // Only the exact value "0" goes straight to the camera; a missing, empty
                        // or other value leads to the membership check.
                        if (!TextUtils.isEmpty(showPay) && showPay.equals("0")) {
                            Intent intent = new Intent(WelcomeQscanActivity.this, CameraActivity.class);
                            startActivity(intent);
                        } else {
                            ArrayList<String> errMsgs = new ArrayList<>();
                            UserInfo userInfo = ScannerApiClient.getInstance().loadAccount(errMsgs, false);
                            // Any non-empty VIP expiry date counts as a member; the date itself is
                            // not compared with today.
                            boolean isMember = userInfo != null && !TextUtils.isEmpty(userInfo.getVipExpireDate());
                            if (isMember) {
                                Intent intent = new Intent(WelcomeQscanActivity.this, CameraActivity.class);
                                startActivity(intent);

                            } else {
                                Intent intent = new Intent(WelcomeQscanActivity.this, MemberActivity.class);
                                // These extras tell MemberActivity which screen opened it and
                                // which paid feature the order is credited to.
                                intent.putExtra("EXTRA_STR_SOURCE", MemberActivity.EntrySource.WelcomeActivity.name());
                                intent.putExtra("EXTRA_STRING_ORDER_FROM", ScannerApiClient.PaidFeature.WELCOME_PROMPT.name());
                                startActivity(intent);
                            }
                        }

                        // The transition override must follow finish so it replaces the default
                        // exit animation for this activity.
                        finish();
                        // 出现方式。减缓出现又缓慢消失
                        overridePendingTransition(R.anim.welcome_gradually_appear, R.anim.welcome_fade_away);
                    }
                });
            } else {
                textViewHolder.actionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int currentItem = pageRecyclerView.getCurrentItem();
                        // On the last page the button has its own listener, but this guard still
                        // stops the index from passing 5.
                        if (currentItem < topTitles.length - 1) {
                            currentItem++;
                            pageRecyclerView.setCurrentItem(currentItem);
                            // setCurrentItem updates the pager's own index before the smooth
                            // scroll animates to the same page.
                            pageRecyclerView.smoothScrollToPosition(currentItem);
                        }
                    }
                });
            }

            // Every holder is an IconViewHolder, so this cast holds for every position.
            IconViewHolder iconViewHolder = (IconViewHolder) holder;
            BitmapLoadThread bitmapLoadThread = new BitmapLoadThread(iconViewHolder.iconView, imageResIds[position]);
            // The tag is set before start so the new thread, and any older thread still decoding
            // for this view, sees the latest request.
            iconViewHolder.iconView.setTag(bitmapLoadThread);
            bitmapLoadThread.start();

        }

        @Override
        public int getItemCount() {
            return topTitles.length;
        }

        class TextViewHolder extends RecyclerView.ViewHolder {
            private TextView titleView;
            private TextView subtitleView;
            private TextView actionView;

            private TextViewHolder(View item) {
                super(item);
                titleView = item.findViewById(R.id.tv_firstTitle);
                subtitleView = item.findViewById(R.id.tv_secondTitle);
                actionView = item.findViewById(R.id.tv_begin);
            }
        }

        final class IconViewHolder extends TextViewHolder {
            private ImageView iconView;

            private IconViewHolder(View item) {
                super(item);
                iconView = item.findViewById(R.id.iv_icon);
            }

        }
    }

    /**
     * Decodes one drawable off the UI thread and then posts it to the ImageView that was bound.
     */
    final class BitmapLoadThread extends Thread {
        private ImageView imageView;
        private int index;

        public BitmapLoadThread(ImageView imageView, int index) {
            this.imageView = imageView;
            this.index = index;
            // Runs on the UI thread during binding and clears a recycled view's old image while
            // the new one decodes.
            imageView.setImageBitmap(null);
        }

        @Override
        public void run() {
            final Bitmap bitmap = ImageUtils.decodeResourceSampled(index, 0);
            // Skip if the view has since been bound to another image
            BitmapLoadThread bitmapLoadThread = (BitmapLoadThread) imageView.getTag();
            // A later bind with a different drawable id has replaced the tag, so this thread drops
            // its bitmap instead of overwriting the newer page.
            if (bitmapLoadThread != null && bitmapLoadThread.index != index) {
                return;
            }

            // View changes must happen on the UI thread, so the decoded bitmap is posted there.
            runOnUiThread(new Runnable() {
                public void run() {
                    imageView.setImageBitmap(bitmap);
                }
            });
        }
    }

}
