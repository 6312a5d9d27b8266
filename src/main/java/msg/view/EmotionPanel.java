/*
 * A two-tab smiley picker: a RadioGroup switches between a default set and an emoji set, each
 * shown as EmotionGrid pages inside a MyFlipper with a SlideDotView marking the current page. Grid
 * layout depends on the flipper's pixel size, so nothing is built until the flipper's size
 * callback, and the initialized flag lets that first build happen once per reset. Emoji pages are
 * built only on the first switch to that tab, and the page last shown in each tab is saved and
 * restored when switching. A portrait or landscape change clears the built state and runs reset()
 * again.
 */
package msg.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.Iterator;

import me.data.view.SlideDotView;
import me.weiwei.R;

public class EmotionPanel extends LinearLayout {
    /**
     * Cast from the constructor's context, so the panel must be inflated with an Activity; it
     * supplies the configuration and dimension resources.
     */
    private Activity activity = null;

    private MyFlipper flipper = null;
    private RadioGroup radioGroup = null;
    private SlideDotView dotview = null;

    private ArrayList<EmotionGrid> defaultSmileyList = null; // the default grid list
    private ArrayList<EmotionGrid> emojiSmileyList = null; // emoji grid list

    private boolean initialized = false; // initialized before use

    /**
     * Width and height are in pixels and stay 0 until the size callback; the page builders divide
     * them by a cell dimension.
     */
    private int width = 0; // flipper width

    private int height = 0; // flipper height

    private RadioButton tabDefSmile = null;

    private RadioButton tabEmojiSmile = null;

    /**
     * The tab checked before the current change, so the listener knows whose page index to save.
     */
    private int selectedTabId = 0; // selected tab id of the smile set

    private int list1Selection = 0; // last selection of defaultSmileyList

    private int list2Selection = 0;// last selection of emojiSmileyList

    private EmotionPanel.IonClickSmile onClickSmileListener = null;

    public EmotionPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor nothing is inflated or wired up.
        if (isInEditMode()) {
        } else {
            initialized = false;
            selectedTabId = R.id.button_emotion_def;
            activity = (Activity) context;
            inflate(context, R.layout.emotion_panel, this);

            radioGroup = (RadioGroup) findViewById(R.id.button_emotion_group);
            tabDefSmile = (RadioButton) findViewById(R.id.button_emotion_def);
            tabEmojiSmile = (RadioButton) findViewById(R.id.button_emotion_emoji);
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                // Runs on every check change, including the -1 sent from the size callback. It
                // saves the outgoing tab's page, empties the flipper, then refills it with the new
                // tab's pages and restores that tab's saved page; an id matching neither tab
                // leaves the flipper empty.
                @Override
                public final void onCheckedChanged(RadioGroup arg0, int itemid) {
                    if (flipper != null) {
                        // save last select index
                        switch (selectedTabId) {
                            case R.id.button_emotion_def:
                                list1Selection = flipper.getSelection();
                                break;
                            case R.id.button_emotion_emoji:
                                list2Selection = flipper.getSelection();
                                break;
                        }
                        // clear the old list
                        flipper.removeAllViews();
                        flipper.resetToInitialIndex();
                        // update the data and new selection
                        switch (itemid) {
                            case R.id.button_emotion_def:
                                // The selected tab gets black text and the other white text, and
                                // their shadow colours swap.
                                tabDefSmile.setShadowLayer(1, 1.2f, 1.2f, Color.parseColor("#c0c0c0"));
                                tabDefSmile.setTextColor(getResources().getColor(R.color.black));
                                tabEmojiSmile.setShadowLayer(1, 1.2f, 1.2f, Color.parseColor("#000000"));
                                tabEmojiSmile.setTextColor(getResources().getColor(R.color.white));
                                setSmileGridViews(defaultSmileyList);
                                flipper.setSelected(list1Selection);

                                break;
                            case R.id.button_emotion_emoji:
                                // The first visit to the emoji tab builds its pages from the width
                                // and height already recorded by the size callback.
                                if (emojiSmileyList == null) {
                                    initEmojiSmiles();
                                }
                                tabDefSmile.setShadowLayer(1, 1.2f, 1.2f, Color.parseColor("#000000"));
                                tabEmojiSmile.setShadowLayer(1, 1.2f, 1.2f, Color.parseColor("#c0c0c0"));
                                tabDefSmile.setTextColor(getResources().getColor(R.color.white));
                                tabEmojiSmile.setTextColor(getResources().getColor(R.color.black));
                                setSmileGridViews(emojiSmileyList);
                                flipper.setSelected(list2Selection);
                                break;
                        }
                        selectedTabId = itemid;
                        flipper.invalidate(); //强制刷新
                    }
                }

            });

            dotview = (SlideDotView) findViewById(R.id.emotion_dot);
            reset();
        }
    }

    private void reset() {
        flipper = (MyFlipper) findViewById(R.id.emotion_panel_switch);
        // The orientation chooses which dimension resource sets the panel height.
        int orientation = activity.getResources().getConfiguration().orientation;
        if (orientation != Configuration.ORIENTATION_LANDSCAPE) {

            View view = findViewById(R.id.emotion_panel_view);
            LinearLayout.LayoutParams layoutparams = (LinearLayout.LayoutParams) view.getLayoutParams();
            layoutparams.height = activity.getResources().getDimensionPixelSize(
                    R.dimen.input_panel_width);
            view.setLayoutParams(layoutparams);
        } else {

            View view = findViewById(R.id.emotion_panel_view);
            LinearLayout.LayoutParams layoutparams = (LinearLayout.LayoutParams) view.getLayoutParams();
            layoutparams.height = activity.getResources().getDimensionPixelSize(
                    R.dimen.input_panel_height);
            view.setLayoutParams(layoutparams);
        }

        // Views from an earlier build are dropped before the listener that rebuilds them is
        // installed.
        flipper.removeAllViews();

        flipper.setSizeListener(new PageChangeListener() {
            private boolean selectLast = false;
            // Grids are built here because column and row counts need the flipper's real size;
            // later size changes are ignored until a configuration change clears initialized.
            @Override
            public void onSizeChanged(int w, int h) {
                // callback from the flipper with its size
                if (!initialized) {
                    initialized = true;
                    height = h;
                    width = w;
                    // initialize smile grid list
                    initDefaultSmiles();
                    // add the grids into the ui
                    Iterator<EmotionGrid> smileyIterator = defaultSmileyList.iterator();
                    while (smileyIterator.hasNext()) {
                        EmotionGrid smileygrid = smileyIterator.next();
                        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT);
                        flipper.addView(smileygrid, linearParams);
                    }

                    // update the dot list
                    dotview.init(defaultSmileyList.size());
                    // default page selected
                    dotview.setSelected(0);
                    // ugly update
                    int id = radioGroup.getCheckedRadioButtonId();
                    // RadioGroup.check does nothing when the id is already checked, so checking -1
                    // first forces the listener to run twice: once to empty the flipper and once
                    // to refill it with the checked tab's pages, styling and saved page.
                    radioGroup.check(-1); // no selection
                    radioGroup.check(id);

                    if (selectLast) {
                        flipper.setSelected(flipper.getChildCount() - 1);
                    }
                }
            }
        });

        // Page changes in the flipper move the dot indicator.
        flipper.setCkDotview(new DotViewCallback() {
            @Override
            public void selected(int pos) {
                dotview.setSelected(pos);
            }
        });
    }

    /**
     * init emoji smile list
     */
    private void initEmojiSmiles() {
        emojiSmileyList = new ArrayList<EmotionGrid>();
        final int rowHeight = activity.getResources().getDimensionPixelSize(
                R.dimen.input_emoji_column_width); // row height
        // Integer division drops partial cells: a 720-pixel width with 96-pixel cells gives 7
        // columns, and the leftover 48 pixels stay empty.
        int columns = width / rowHeight; // columns
        int rows = height / rowHeight; // rows
        int total = SmileArray.getEmoji().size(); //表情的总量
        int gridsize = columns * rows; //每个gridview显示的条数
        // calculate how many EmotionGrid we need
        int spages = 0;
        // Each page holds gridsize - 1 items, which leaves one cell free. For example, 80 items in
        // 3x7 = 21 cells gives 20 per page, so 4 pages. A gridsize of 1 or less holds no item, so
        // it makes no page.
        while (total > 0 && gridsize > 1) {
            spages++;
            total -= gridsize - 1;
        }
        // initialize EmotionGrids
        for (int ig = 0; ig < spages; ig++) {
            EmotionGrid smileygrid = (EmotionGrid) LayoutInflater.from(activity).inflate(
                    R.layout.emotion_grid, null);
            // Every page gets the same full item count and cell count, and differs only by its
            // index ig.
            smileygrid.setParameters(1, ig, SmileArray.getEmoji()
                    .size(), gridsize, spages, columns);
            emojiSmileyList.add(smileygrid);
        }

        if (emojiSmileyList != null) {
            Iterator<EmotionGrid> iterator = emojiSmileyList.iterator();
            while (iterator.hasNext()) {
                EmotionGrid g = iterator.next();
                // The listener is copied into each grid as it is built, so setOnclickSmileListener
                // must be called before the grids exist for them to receive it.
                g.setOnClickSmile(onClickSmileListener);
            }
        }
    }

    /**
     * Same paging as the emoji set, but cells are sized by emotion_column_width; it also takes its
     * item count from SmileArray.getEmoji().
     */
    private void initDefaultSmiles() {
        defaultSmileyList = new ArrayList<EmotionGrid>();
        final int rowHeight = activity.getResources().getDimensionPixelSize(
                R.dimen.emotion_column_width); // row height
        int columns = width / rowHeight; // columns
        int rows = height / rowHeight; // rows
        int total = SmileArray.getEmoji().size(); //表情的总量
        int gridsize = columns * rows; //每个gridview显示的条数
        // calculate how many EmotionGrid we need
        int pages = 0;
        while (total > 0 && gridsize > 1) {
            pages++;
            total -= gridsize - 1;
        }
        // initialize EmotionGrids
        for (int i = 0; i < pages; i++) {
            EmotionGrid smileygrid = (EmotionGrid) LayoutInflater.from(activity).inflate(
                    R.layout.emotion_grid, null);
            smileygrid.setParameters(1, i, SmileArray.getEmoji()
                    .size(), gridsize, pages, columns);
            defaultSmileyList.add(smileygrid);
        }
        if (defaultSmileyList != null) {
            for (EmotionGrid g : defaultSmileyList) {
                g.setOnClickSmile(onClickSmileListener);
            }
        }
    }

    /**
     * Adds each page filling the flipper. The dot indicator is shown and reset to page 0 only with
     * more than one page; a single page hides it.
     */
    private void setSmileGridViews(ArrayList<EmotionGrid> grids) {
        Iterator<EmotionGrid> iterator = grids.iterator();
        while (iterator.hasNext()) {
            EmotionGrid smileygrid = iterator.next();
            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            flipper.addView(smileygrid, linearParams);
        }
        if (grids.size() > 1) {
            dotview.setVisibility(VISIBLE);
            dotview.init(grids.size());
            dotview.setSelected(0);
        } else {
            dotview.setVisibility(GONE);
        }
    }

    /**
     * Grids already built keep the listener they were given; only grids built later receive this
     * one.
     */
    public final void setOnclickSmileListener(EmotionPanel.IonClickSmile l) {
        onClickSmileListener = l;
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // Other orientation values, such as undefined, leave the panel as it is.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT
                || newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            // Clearing this flag lets the next size callback rebuild the grids at the new
            // dimensions; the emoji grids are dropped so the emoji tab builds them again too.
            this.initialized = false;
            this.emojiSmileyList = null;
            reset();
        }
    }

    /**
     * Receiver handed to each grid the panel builds.
     */
    public interface IonClickSmile {
        void onClickSmile(int smileType, int index, String content);
    }
}
