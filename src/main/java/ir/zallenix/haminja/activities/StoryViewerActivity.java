/*
 * Plays a full-screen sequence of story pages from the "orgs" list, starting at the "index" extra,
 * and advances them on a timer. Each page selection cancels the previous CountDownTimerPausable
 * and starts a 15-second one that drains the progress bar, then moves to the next page or finishes
 * after the last. Tapping a page, onPause, onResume and onDestroy pause, restart or cancel that
 * one shared timer.
 */
package ir.zallenix.haminja.activities;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.viewpager.widget.ViewPager;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.adapers.StoryPagerAdapter;
import ir.zallenix.haminja.common.ClickableViewPager;
import ir.zallenix.haminja.common.CountDownTimerPausable;
import ir.zallenix.haminja.core.BaseActivity;

import java.util.List;

public class StoryViewerActivity extends BaseActivity {

    private CountDownTimerPausable nexStoryTimer;
    private int index;
    /**
     * Set only when the start index is 0, where setCurrentItem selects no new page; cleared once
     * onPageScrolled has started the first timer.
     */
    private boolean first;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story_viewer);
        getSupportActionBar().hide();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final List data = (List) getIntent().getSerializableExtra("orgs");
        index = getIntent().getIntExtra("index", 0);
        if (data == null || data.size() == 0) {
            finish();
            return;
        }
        ClickableViewPager stories = findViewById(R.id.story_pager);
        final ProgressBar progress = findViewById(R.id.story_progress);
        // The maximum equals the 15000 ms duration so onTick can set the remaining milliseconds
        // directly; with 1000 ms ticks the bar steps down, e.g. to 12000 after three seconds.
        progress.setMax(15000);
        StoryPagerAdapter adapter = new StoryPagerAdapter(this, data);
        stories.setAdapter(adapter);
        stories.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // the first page gets no onPageSelected call, so start its timer here once
                if (first && positionOffset == 0 && positionOffsetPixels == 0) {
                    onPageSelected(0);
                    first = false;
                }
            }

            @Override
            public void onPageSelected(final int position) {
                super.onPageSelected(position);
                index = position;
                if (nexStoryTimer != null)
                    nexStoryTimer.cancel();
                nexStoryTimer = new CountDownTimerPausable(15000L, 1000L) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        progress.setProgress((int) millisUntilFinished);
                    }

                    @Override
                    public void onFinish() {
                        // position is the page this timer was made for; on the last page, e.g.
                        // position 4 of 5 items, the viewer closes instead.
                        if (position + 1 < data.size()) {
                            stories.setCurrentItem(position + 1, true);
                        } else {
                            finish();
                        }
                    }
                };
                nexStoryTimer.start();
            }
        });
        // Set after the listener is added and before setCurrentItem, so only a start at page 0
        // relies on the onPageScrolled path.
        first = (index == 0);
        stories.setCurrentItem(index, true);
        stories.setOnItemClickListener(new ClickableViewPager.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // No timer exists until a page is selected, so taps before then are ignored.
                if (nexStoryTimer == null) return;
                else if (nexStoryTimer.isPaused()) nexStoryTimer.start();
                else nexStoryTimer.pause();
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nexStoryTimer != null)
            nexStoryTimer.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a paused timer is restarted, and that includes one paused by a tap before the
        // activity left the screen.
        if (nexStoryTimer != null && nexStoryTimer.isPaused())
            nexStoryTimer.start();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling keeps a pending onFinish from changing pages or finishing an activity that is
        // already destroyed.
        if (nexStoryTimer != null)
            nexStoryTimer.cancel();
    }
}
