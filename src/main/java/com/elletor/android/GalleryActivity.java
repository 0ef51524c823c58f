package com.elletor.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.elletor.android.ui.view.GalleryItemView;
import com.elletor.android.util.ToolbarUtil;

import java.util.ArrayList;

/**
 * Full-screen, zoomable pages of image urls, opened at a start index.
 */
public class GalleryActivity extends AppCompatActivity {

    private static final String URLS = "URLS";
    private static final String TITLE = "TITLE";
    private static final String START_INDEX = "START_INDEX";

    /**
     * title may be null or empty, which leaves the toolbar without a title.
     */
    public static Intent createIntent(Context context, ArrayList<String> urls, String title, int startIndex) {
        Intent intent = new Intent(context, GalleryActivity.class);
        intent.putStringArrayListExtra(URLS, urls);
        intent.putExtra(TITLE, title);
        intent.putExtra(START_INDEX, startIndex);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarUtil.setToolbarTitle(toolbar, getIntent().getStringExtra(TITLE));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final ArrayList<String> urls = getIntent().getStringArrayListExtra(URLS);
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return urls == null ? 0 : urls.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                GalleryItemView itemView = new GalleryItemView(container.getContext());
                itemView.loadUrl(urls.get(position));
                container.addView(itemView);
                return itemView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        // The pager restores its own page after recreation.
        if (savedInstanceState == null) {
            viewPager.setCurrentItem(getIntent().getIntExtra(START_INDEX, 0), false);
        }
    }
}
