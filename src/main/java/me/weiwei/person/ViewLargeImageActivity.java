package me.weiwei.person;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import me.data.view.SlideImageView;
import me.data.view.SlideView;
import me.weiwei.R;
import me.weiwei.activity.BaseActivity;

import util.misc.JsonUtils;

/**
 * Full-screen pictures of a list (rows with "url"), swiped through from a given one; a tap closes.
 */
public class ViewLargeImageActivity extends BaseActivity implements SlideView.PageItemClickListener {
    private static final String EXTRA_LIST = "list";
    private static final String EXTRA_INDEX = "index";

    /** Opens list at index; the pager fetches every URL as a full picture, whatever type it is. */
    public static void launch(Context context, Object logoList, int index, int type) {
        Intent intent = new Intent(context, ViewLargeImageActivity.class);
        // The list travels as encoded JSON text and is parsed back in onCreate, so it must be
        // something JsonUtils can encode.
        intent.putExtra(EXTRA_LIST, JsonUtils.Encode(logoList));
        intent.putExtra(EXTRA_INDEX, index);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_large_image);
        SlideImageView pager = (SlideImageView) findViewById(R.id.viewPager);
        pager.setPicList(JsonUtils.Parse(getIntent().getStringExtra(EXTRA_LIST)));
        // Without an index extra the first picture opens.
        pager.setCurrentPage(getIntent().getIntExtra(EXTRA_INDEX, 0));
        pager.setOnItemClickListener(this);
    }

    @Override
    public void onPageItemClicked(SlideView pagedView, View child, int currentPage, int x, int y) {
        // A tap anywhere on any page closes the viewer.
        finish();
    }
}
